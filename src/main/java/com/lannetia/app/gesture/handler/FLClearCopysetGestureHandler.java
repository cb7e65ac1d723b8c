package com.lannetia.app.gesture.handler;

import com.lannetia.app.FLApplication;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.GestureHandler;

import java.awt.AWTEvent;

/**
 * Escape on the canvas: forgets the elements marked for copying or moving.
 */
public class FLClearCopysetGestureHandler implements GestureHandler {
	public FLClearCopysetGestureHandler(GestureManager manager) {
	}

	@Override
	public boolean begin(AWTEvent event) {
		FLApplication.myApp().clearCopyset();
		// All the work happens here; handle and cancel have nothing to do.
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
