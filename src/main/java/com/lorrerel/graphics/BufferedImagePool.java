package com.lorrerel.graphics;

import com.lorrerel.geom.Delta2i;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reuses offscreen images for cached drawing, so that shapes redrawn at a slightly different size
 * need not allocate a new image each time.
 */
public class BufferedImagePool {
	/**
	 * At most 32 free images are kept; releasing a 33rd drops the oldest one.
	 */
	private static final int MAX_FREE_IMAGES = 32;
	private static BufferedImagePool defaultPool;

	private final List<RBufferedImage> freeImages = new ArrayList<RBufferedImage>();

	/**
	 * Synchronized, so that concurrent first calls still create only one pool.
	 */
	public static synchronized BufferedImagePool defaultBufferedImagePool() {
		if (defaultPool == null) {
			defaultPool = new BufferedImagePool();
		}
		return defaultPool;
	}

	/**
	 * Returns a cleared image whose active size is activeSize. A free image large enough is reused;
	 * otherwise a new one of allocateSize (at least activeSize) is made.
	 */
	public synchronized RBufferedImage acquire(Delta2i activeSize, Delta2i allocateSize, int imageType) {
		RBufferedImage result = null;
		// The first image that fits wins, not the smallest, so a large image may serve a small
		// request.
		for (Iterator<RBufferedImage> i = freeImages.iterator(); i.hasNext(); ) {
			RBufferedImage image = i.next();
			if (image.fits(activeSize, imageType)) {
				i.remove();
				result = image;
				break;
			}
		}
		if (result == null) {
			result = new RBufferedImage(allocateSize.clampGreaterEqual(activeSize), imageType);
		}
		result.activate(activeSize);
		return result;
	}

	/**
	 * As acquire, but keeps previous when it is large enough, and otherwise releases it.
	 */
	public synchronized RBufferedImage acquire(Delta2i activeSize, Delta2i allocateSize, int imageType, RBufferedImage previous) {
		if (previous != null) {
			if (previous.fits(activeSize, imageType)) {
				previous.activate(activeSize);
				return previous;
			}
			release(previous);
		}
		return acquire(activeSize, allocateSize, imageType);
	}

	public synchronized void release(RBufferedImage image) {
		// Releasing the same image twice is ignored, so it can never be handed out twice.
		if (image != null && !freeImages.contains(image)) {
			// A free image has no context; getContext returns null until it is activated again.
			image.disposeContext();
			if (freeImages.size() >= MAX_FREE_IMAGES) {
				// Index 0 is the oldest free image.
				freeImages.remove(0);
			}
			freeImages.add(image);
		}
	}
}
