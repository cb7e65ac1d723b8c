package com.lorrerel.graphics;

/**
 * Holds an animation loop to a frame rate: a frame that ends early waits out the rest of its
 * period, and a frame that runs late reports how many frames should be dropped.
 */
public class FrameRateLimiter {
	private final long periodNanos;
	private long frameStart;

	public FrameRateLimiter(double framesPerSecond) {
		// At 60 frames per second the period is 16666666 ns.
		periodNanos = (long) (1.0e9 / framesPerSecond);
	}

	public void startFrame() {
		frameStart = System.nanoTime();
	}

	/**
	 * Waits until the frame's period is over, and returns the number of whole periods that the
	 * frame overran, the frames to skip.
	 */
	public int endFrame() {
		long elapsed = System.nanoTime() - frameStart;
		if (elapsed < periodNanos) {
			try {
				long wait = periodNanos - elapsed;
				// The wait is split into milliseconds and the remaining nanoseconds, 0 to 999999,
				// as Thread.sleep requires.
				Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
			} catch (InterruptedException e) {
				// Restores the interrupt status so the caller's loop can see it; the frame still
				// reports 0 to skip.
				Thread.currentThread().interrupt();
			}
			return 0;
		}
		// At 60 frames per second, a frame of 40 ms covers 2 whole periods, so 1 frame is skipped.
		// A frame of exactly one period skips none.
		return (int) (elapsed / periodNanos) - 1;
	}
}
