package com.lorrerel.graphics;

public interface Paintable {
}
