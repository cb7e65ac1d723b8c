package com.lorrerel;

public class NetUtils {
}
