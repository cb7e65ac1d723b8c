package com.lorrerel.graphics;

import com.lorrerel.geom.Delta2i;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A pooled image: it may be larger than the part in use, its active size, which starts at the
 * top left corner. {@link BufferedImagePool} hands them out.
 */
public class RBufferedImage extends BufferedImage {
	/**
	 * Delta2i.ZERO until the first activate.
	 */
	private Delta2i activeSize;
	private Graphics2D context;

	RBufferedImage(Delta2i allocatedSize, int imageType) {
		// BufferedImage rejects a width or height of 0, so the image is at least 1 by 1.
		super(Math.max(1, allocatedSize.dx), Math.max(1, allocatedSize.dy), imageType);
		activeSize = Delta2i.ZERO;
	}

	public Delta2i getActiveSize() {
		return activeSize;
	}

	/**
	 * True when the active size fits in this image.
	 */
	boolean fits(Delta2i size, int imageType) {
		// The type must match exactly; the size is checked against the allocated size, not the
		// active one.
		return getType() == imageType && size.dx <= getWidth() && size.dy <= getHeight();
	}

	/**
	 * Starts a new use: the active area is cleared to transparent and a fresh drawing context is
	 * made for it.
	 */
	void activate(Delta2i size) {
		// The old context is disposed first, so each use holds exactly one context.
		disposeContext();
		activeSize = size;
		context = createGraphics();
		// The Clear composite erases whatever an earlier use left behind; a plain fill would only
		// paint over it.
		context.setComposite(AlphaComposite.Clear);
		context.fillRect(0, 0, size.dx, size.dy);
		context.setComposite(AlphaComposite.SrcOver);
		// The clip keeps drawing inside the active area; the rest of a larger image is never
		// touched.
		context.clipRect(0, 0, size.dx, size.dy);
	}

	void disposeContext() {
		if (context != null) {
			context.dispose();
			context = null;
		}
	}

	/**
	 * The drawing context of the active area; null when the image is not in use.
	 */
	public Graphics2D getContext() {
		return context;
	}
}
