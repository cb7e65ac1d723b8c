package com.lorrerel;

public class VersionNotSupportedException extends Exception {
}
