package com.lannetia.app.gesture.handler;

import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentController;
import com.lannetia.display.CanvasComponent;
import com.lorrerel.geom.Point2;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.GraphUtils;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.AnimatingGestureHandler;

/**
 * Dragging from an element. Dropped on another element, it connects to it: the whole selection
 * when the element is selected, else (or with Shift) the element alone. With the marquee key held
 * it moves the selection into the group it is dropped on, or out of its groups over empty space.
 * The element under the pointer is marked while it is a possible target.
 */
public class FLConnectGestureHandler extends AnimatingGestureHandler {
	private final CanvasComponent mCanvas;
	private final FLDocumentController mController;
	private final EID mSource;
	private final boolean mSingleElement;
	private final boolean mRegroup;

	public FLConnectGestureHandler(GestureManager manager, CanvasComponent canvas, Point2 origin, Point2 current, FLDocumentController controller,
			EID source, boolean singleElement, boolean regroup) {
		super(manager, origin, current);
		mCanvas = canvas;
		mController = controller;
		mSource = source;
		mSingleElement = singleElement;
		mRegroup = regroup;
	}

	/**
	 * The source is never its own target. When regrouping, only a group counts; otherwise only an
	 * element the document lets the source connect to. Anything else gives null, so nothing is
	 * marked.
	 */
	private EID targetAt(Point2 viewportPoint) {
		EID target = GraphUtils.eidForKey(mCanvas.keyHitByPoint(mCanvas.convertViewportToUser(viewportPoint)));
		if (target == null || target.equals(mSource)) {
			return null;
		}
		FLDocument doc = mController.myDocument();
		if (mRegroup) {
			return doc.isGroup(target) ? target : null;
		}
		return doc.canConnect(mSource, target) ? target : null;
	}

	@Override
	protected void dragTo(Point2 current) {
		mController.myDocument().setConnectTarget(targetAt(current), true);
	}

	@Override
	protected void finish(Point2 last, int modifiers) {
		FLDocument doc = mController.myDocument();
		EID target = targetAt(last);
		// The mark is cleared before acting, so it goes whether or not the drop does anything.
		doc.setConnectTarget(null, false);
		if (mRegroup) {
			EID hit = GraphUtils.eidForKey(mCanvas.keyHitByPoint(mCanvas.convertViewportToUser(last)));
			// A drop on an element that is not a group does nothing. Over empty space the target
			// is null, which moves the selection out of its groups.
			if (hit != null && target == null) {
				return;
			}
			// A drag from an unselected element replaces the selection with that element, so it
			// moves alone.
			if (!doc.isSelected(mSource)) {
				doc.setSelection(mSource);
			}
			if (doc.canSetSelectionParent(target)) {
				doc.setSelectionParent(target);
			}
		} else if (target != null) {
			// The whole selection connects only when the source is selected and the target is not.
			// A drop on another selected element connects the source alone.
			if (!mSingleElement && doc.isSelected(mSource) && !doc.isSelected(target)) {
				doc.connectSelection(target);
			} else {
				doc.connect(mSource, target);
			}
		}
	}

	@Override
	protected void rollback() {
		// A cancelled drag leaves no element marked.
		mController.myDocument().setConnectTarget(null, false);
	}
}
