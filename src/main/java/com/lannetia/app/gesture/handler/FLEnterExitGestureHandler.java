package com.lannetia.app.gesture.handler;

import com.lannetia.app.FLDocumentController;
import com.lannetia.display.CanvasComponent;
import com.lorrerel.RKey;
import com.lorrerel.geom.Point2;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.EnterExitGestureHandler;

import java.awt.AWTEvent;

/**
 * The pointer coming over an end of an edge (its "head" or "tail" part) that can be dragged to
 * reconnect it: the end is highlighted; on exit the highlight goes.
 */
public class FLEnterExitGestureHandler implements EnterExitGestureHandler {
	private final boolean mEnter;
	private final boolean mExit;
	private final CanvasComponent mCanvas;
	private final RKey mKey;
	private final String mPart;

	public FLEnterExitGestureHandler(GestureManager manager, boolean enter, boolean exit, CanvasComponent canvas, Point2 origin,
			FLDocumentController controller, RKey key, String part) {
		mEnter = enter;
		mExit = exit;
		mCanvas = canvas;
		mKey = key;
		mPart = part;
	}

	@Override
	public boolean begin(AWTEvent event) {
		// Exit is handled before enter. Moving straight from one end to another then leaves only
		// the new end highlighted.
		if (mExit) {
			mCanvas.clearHover();
		}
		if (mEnter) {
			mCanvas.setHover(mKey, mPart);
		}
		return false;
	}

	@Override
	public boolean handle(AWTEvent event) {
		return false;
	}

	@Override
	public void cancel() {
		// Cancel always clears the highlight, even for a handler that only entered.
		mCanvas.clearHover();
	}
}
