package com.lorrerel;

public abstract class AbstractImmutableIterator<T> implements java.util.Iterator<T> {
}
