package com.lorrerel.ui.drag;

import java.awt.event.AWTEventListener;

/**
 * Follows a drag on a canvas; it hears every key event of the program while registered, so keys
 * pressed during the drag (such as Escape) reach it wherever the focus is.
 */
public interface DragController extends AWTEventListener {
}
