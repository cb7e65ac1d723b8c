/*
 * Moves one end of an edge to another element: each drag step looks up the element under the
 * pointer and marks it as the connect target if the document accepts it for that end, and finish
 * reconnects to whatever is accepted at the release point. finish and rollback both clear the
 * mark.
 */
package com.lannetia.app.gesture.handler;

import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentController;
import com.lannetia.display.CanvasComponent;
import com.lorrerel.geom.Point2;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.GraphUtils;
import com.lorrerel.shape.AbstractLineShape;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.AnimatingGestureHandler;

/**
 * Dragging an end of an edge onto another element attaches that end there; the element under the
 * pointer is marked while it can take the end.
 */
public class FLReconnectGestureHandler extends AnimatingGestureHandler {
	private final CanvasComponent mCanvas;
	private final FLDocumentController mController;
	private final EID mEdge;
	private final AbstractLineShape.LinePart mLinePart;

	public FLReconnectGestureHandler(GestureManager manager, CanvasComponent canvas, Point2 origin, Point2 current, FLDocumentController controller,
			EID edge, AbstractLineShape.LinePart linePart) {
		super(manager, origin, current);
		mCanvas = canvas;
		mController = controller;
		mEdge = edge;
		mLinePart = linePart;
	}

	/**
	 * Gives the element under the point only when canReconnect lets this end of the edge attach to
	 * it, otherwise null, so a refused element is never marked or connected.
	 */
	private EID targetAt(Point2 viewportPoint) {
		EID target = GraphUtils.eidForKey(mCanvas.keyHitByPoint(mCanvas.convertViewportToUser(viewportPoint)));
		return target != null && mController.myDocument().canReconnect(mEdge, mLinePart, target) ? target : null;
	}

	@Override
	protected void dragTo(Point2 current) {
		// A null target clears the mark while the pointer is over nothing usable.
		mController.myDocument().setConnectTarget(targetAt(current), true);
	}

	@Override
	protected void finish(Point2 last, int modifiers) {
		FLDocument doc = mController.myDocument();
		EID target = targetAt(last);
		// The mark is cleared before reconnecting, target or not; a release over nothing usable
		// leaves the edge as it was.
		doc.setConnectTarget(null, false);
		if (target != null) {
			doc.reconnect(mEdge, mLinePart, target);
		}
	}

	@Override
	protected void rollback() {
		mController.myDocument().setConnectTarget(null, false);
	}
}
