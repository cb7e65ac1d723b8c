package com.lorrerel.graphics;

/**
 * Measures the time since it was made, for animations that run for a fixed duration.
 */
public class FrameTimer {
	/**
	 * nanoTime is monotonic, so changes to the wall clock do not affect the result.
	 */
	private final long startNanos = System.nanoTime();

	/**
	 * Seconds elapsed since this timer was made.
	 */
	public double time() {
		return (System.nanoTime() - startNanos) / 1.0e9;
	}
}
