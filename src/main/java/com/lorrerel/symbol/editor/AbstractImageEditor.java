package com.lorrerel.symbol.editor;

import java.awt.Rectangle;

/**
 * A dialog in which the user picks the part of an image to use for a symbol.
 */
public interface AbstractImageEditor {
	/**
	 * The chosen part of the image, or null when the user cancelled.
	 */
	Rectangle getClipBox();
}
