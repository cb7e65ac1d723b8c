/*
 * Rubber-band selection: the constructor records the current selection and opens a multiselect
 * phase on the document, each drag step rebuilds the whole selection from that start set and the
 * elements the rectangle hits, and finish or rollback closes the phase. finish and rollback each
 * call endMultiselect, pairing it with the constructor's beginMultiselect.
 */
package com.lannetia.app.gesture.handler;

import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentController;
import com.lannetia.display.CanvasComponent;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.AnimatingGestureHandler;

import java.util.HashSet;
import java.util.Set;

/**
 * Dragging a rectangle selects the elements it touches, as the pointer moves; with Shift they are
 * added to the selection there was. A drag begun on a group selects within it, without the group.
 */
public class FLMultiselectGestureHandler extends AnimatingGestureHandler {
	private final CanvasComponent mCanvas;
	private final FLDocumentController mController;
	private final EID mGroup;
	private final boolean mExtend;
	/**
	 * The selection at gesture start, used as the base for Shift drags and restored by rollback.
	 */
	private final Set<EID> mStartSelection;

	public FLMultiselectGestureHandler(GestureManager manager, CanvasComponent canvas, Point2 origin, Point2 current, FLDocumentController controller,
			EID group, boolean extend) {
		super(manager, origin, current);
		mCanvas = canvas;
		mController = controller;
		mGroup = group;
		mExtend = extend;
		// Taken before beginMultiselect, so it holds the selection as it was before the drag
		// began.
		mStartSelection = controller.myDocument().selectionCopy();
		controller.myDocument().beginMultiselect();
	}

	@Override
	protected void dragTo(Point2 current) {
		// Both corners go from viewport to canvas coordinates, because hits are tested in canvas
		// space.
		Rect2 rect = new Rect2(mCanvas.convertViewportToUser(origin()), mCanvas.convertViewportToUser(current));
		// Rebuilt from scratch on every step, so elements the rectangle no longer touches drop out
		// again; without Shift the start set is ignored and only hits count.
		Set<EID> selection = new HashSet<>(mExtend ? mStartSelection : Set.of());
		Set<EID> hit = mCanvas.eidsHitByRect(rect);
		if (hit != null) {
			selection.addAll(hit);
		}
		// The group the drag began on is never selected itself, even when the rectangle touches
		// it.
		if (mGroup != null) {
			selection.remove(mGroup);
		}
		mController.myDocument().setSelection(selection);
	}

	@Override
	protected void finish(Point2 last, int modifiers) {
		// The last pointer position is applied once more before the phase ends.
		dragTo(last);
		mController.myDocument().endMultiselect();
	}

	@Override
	protected void rollback() {
		FLDocument doc = mController.myDocument();
		doc.setSelection(mStartSelection);
		doc.endMultiselect();
	}
}
