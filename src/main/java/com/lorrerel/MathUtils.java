package com.lorrerel;

public class MathUtils {
}
