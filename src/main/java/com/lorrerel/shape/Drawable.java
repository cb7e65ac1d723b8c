package com.lorrerel.shape;

public interface Drawable {
}
