package com.lorrerel.graphics;

public class PixelBuffer {
}
