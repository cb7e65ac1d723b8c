/*
 * Handles left clicks on the canvas by acting on the document at once. Only a double click on an
 * element that allows inline editing returns a gesture handler. The element is found by
 * hit-testing in canvas coordinates, and it counts only if the canvas says its key is selectable.
 */
package com.lannetia.app.gesture.recognizer;

import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentController;
import com.lannetia.app.gesture.handler.FLInlineEditGestureHandler;
import com.lannetia.display.CanvasComponent;
import com.lorrerel.RKey;
import com.lorrerel.geom.Point2;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.GraphUtils;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.GestureHandler;
import com.lorrerel.ui.gesture.recognizer.GestureRecognizer;

import java.awt.AWTEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * Clicks on the canvas: a click selects the element under the pointer (over empty space it clears
 * the selection); Shift adds or removes it; Alt connects the selected elements to it; a double
 * click edits its text in place.
 */
public class FLClickGestureRecognizer extends GestureRecognizer {
	private final FLDocumentController mController;
	private final CanvasComponent mCanvas;

	public FLClickGestureRecognizer(GestureManager manager, FLDocumentController controller, CanvasComponent canvas) {
		super(manager);
		mController = controller;
		mCanvas = canvas;
	}

	@Override
	public GestureHandler recognize(AWTEvent event) {
		// Only MOUSE_CLICKED events from this canvas pass; the event is cast to MouseEvent after
		// this check.
		if (event.getID() != MouseEvent.MOUSE_CLICKED || ((MouseEvent) event).getSource() != mCanvas) {
			return null;
		}
		MouseEvent e = (MouseEvent) event;
		if (e.getButton() != MouseEvent.BUTTON1 || e.isPopupTrigger()) {
			return null;
		}
		FLDocument doc = mController.myDocument();
		RKey key = mCanvas.keyHitByPoint(mCanvas.convertViewportToUser(new Point2(e.getX(), e.getY())));
		// A hit on a key that is not selectable is treated like empty space.
		EID eid = mCanvas.keyIsSelectable(key) ? GraphUtils.eidForKey(key) : null;
		int modifiers = e.getModifiersEx();
		// Focus goes to the canvas on every accepted click, so later key events go to it.
		mCanvas.requestFocusInWindow();
		// Checks run in this order: empty space, double click, Alt, Shift, plain click. So a
		// double click with Alt or Shift still goes to editing, and Alt with Shift connects rather
		// than toggling.
		if (eid == null) {
			if ((modifiers & InputEvent.SHIFT_DOWN_MASK) == 0) {
				doc.clearSelection();
			}
		} else if (e.getClickCount() == 2) {
			// If the element can't be edited or checkNotCrippled fails, the double click does
			// nothing more.
			if (doc.canElementInlineEdit(eid) && FLApplication.checkNotCrippled()) {
				return new FLInlineEditGestureHandler(manager(), eid, mController);
			}
		} else if ((modifiers & InputEvent.ALT_DOWN_MASK) != 0) {
			if (FLApplication.checkNotCrippled()) {
				// connectSelection links the current selection to the clicked element, and the
				// selection is left unchanged here.
				doc.connectSelection(eid);
			}
		} else if ((modifiers & InputEvent.SHIFT_DOWN_MASK) != 0) {
			doc.toggleSelection(eid);
		} else {
			doc.setSelection(eid);
		}
		return null;
	}
}
