package com.lannetia.app.gesture.handler;

import com.lannetia.app.FLDocumentController;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.GestureHandler;

import java.awt.AWTEvent;

/**
 * Delete or Backspace on the canvas: deletes the selection; with the menu shortcut key held, also
 * what belongs to it (the edges of deleted elements and the contents of deleted groups).
 */
public class FLDeleteGestureHandler implements GestureHandler {
	private final FLDocumentController mController;
	private final boolean mDeleteRelated;

	public FLDeleteGestureHandler(GestureManager manager, FLDocumentController controller, boolean deleteRelated) {
		mController = controller;
		mDeleteRelated = deleteRelated;
	}

	@Override
	public boolean begin(AWTEvent event) {
		// Deletion happens at once on the key press; handle and cancel have nothing left to do.
		mController.myDocument().deleteSelection(mDeleteRelated);
		return false;
	}

	@Override
	public boolean handle(AWTEvent event) {
		return false;
	}

	@Override
	public void cancel() {
	}
}
