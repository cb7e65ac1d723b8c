package com.lorrerel;

public class FileUtils {
}
