package com.lorrerel;

public class ObjectUtils {
}
