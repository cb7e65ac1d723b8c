package com.lorrerel.symbol.editor;

import com.lorrerel.graphics.Paintable;

/**
 * Makes the image editor that symbol generators show when a custom symbol is imported.
 */
public interface ImageEditorFactory {
	/**
	 * Shows the editor over parent with view in it, and returns once the user has closed it.
	 */
	AbstractImageEditor createAndShowDialog(Object parent, Paintable view);
}
