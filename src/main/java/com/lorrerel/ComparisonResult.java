package com.lorrerel;

public enum ComparisonResult {
}
