package com.lorrerel;

public interface LazyOpenInputStream {
}
