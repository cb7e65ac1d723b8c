package com.lannetia.app.gesture.handler;

import com.lannetia.app.FLDocumentController;
import com.lorrerel.RKey;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.GestureHandler;

import java.awt.AWTEvent;

/**
 * Starts editing the text of an element (or of one part of it) in place on the canvas.
 */
public class FLInlineEditGestureHandler implements GestureHandler {
	private final RKey mKey;
	private final FLDocumentController mController;

	public FLInlineEditGestureHandler(GestureManager manager, RKey key, FLDocumentController controller) {
		mKey = key;
		mController = controller;
	}

	@Override
	public boolean begin(AWTEvent event) {
		// The edit is only started here; handle and cancel have nothing to do.
		mController.myWindow().beginInlineEdit(mKey);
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
