package com.lorrerel;

public class DebugUtils {
}
