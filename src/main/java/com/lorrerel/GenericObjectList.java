package com.lorrerel;

public class GenericObjectList<T> {
}
