package com.lorrerel.ui;

public class BorderUtils {
}
