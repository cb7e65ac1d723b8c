package com.lorrerel;

public class CollectionUtils {
}
