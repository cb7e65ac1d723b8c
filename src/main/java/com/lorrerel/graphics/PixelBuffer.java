package com.lorrerel.graphics;

/**
 * An image held as rows of ARGB pixels, top row first.
 */
public class PixelBuffer {
	public final int width;
	public final int height;
	/**
	 * Pixel (x, y) is at index y * width + x. The array is kept as passed, not copied.
	 */
	public final int[] pixels;

	public PixelBuffer(int width, int height, int[] pixels) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}
}
