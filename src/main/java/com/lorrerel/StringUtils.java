package com.lorrerel;

public class StringUtils {
}
