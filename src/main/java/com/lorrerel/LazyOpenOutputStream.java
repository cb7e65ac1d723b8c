package com.lorrerel;

public interface LazyOpenOutputStream {
}
