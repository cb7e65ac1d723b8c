package com.lorrerel.shape;

public interface Interpolable<K> {
}
