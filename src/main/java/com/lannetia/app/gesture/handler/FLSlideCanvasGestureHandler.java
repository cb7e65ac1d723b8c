package com.lannetia.app.gesture.handler;

import com.lannetia.app.FLDocumentController;
import com.lorrerel.geom.Point2;
import com.lorrerel.ui.drag.PanningScrollPane;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.AnimatingGestureHandler;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JViewport;

/**
 * Dragging in empty space (or with the space bar held): the canvas slides with the pointer.
 */
public class FLSlideCanvasGestureHandler extends AnimatingGestureHandler {
	private final JViewport mViewport;
	private final Point mStartPosition;

	public FLSlideCanvasGestureHandler(GestureManager manager, PanningScrollPane scrollPane, Point2 origin, Point2 current, FLDocumentController controller) {
		super(manager, origin, current);
		mViewport = scrollPane.getViewport();
		// The start position is kept so a cancel can slide back to it.
		mStartPosition = mViewport.getViewPosition();
	}

	@Override
	protected void dragTo(Point2 current) {
		mViewport.getView().setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		// The pointer's canvas coordinates move with the view, so the view goes by the distance
		// between the start point and the pointer's present point on the canvas.
		Point position = mViewport.getViewPosition();
		moveTo((int) (position.x + origin().x - current.x), (int) (position.y + origin().y - current.y));
	}

	private void moveTo(int x, int y) {
		Dimension view = mViewport.getViewSize();
		Dimension extent = mViewport.getExtentSize();
		// The view position is clamped to the scrollable range. For example, a view 1000 wide with
		// an extent of 400 allows x from 0 to 600. A view narrower than the extent makes the upper
		// bound negative, so x becomes 0.
		x = Math.max(0, Math.min(x, view.width - extent.width));
		y = Math.max(0, Math.min(y, view.height - extent.height));
		mViewport.setViewPosition(new Point(x, y));
	}

	@Override
	protected void finish(Point2 last, int modifiers) {
		// Removes the move cursor set while dragging.
		mViewport.getView().setCursor(null);
	}

	@Override
	protected void rollback() {
		mViewport.getView().setCursor(null);
		moveTo(mStartPosition.x, mStartPosition.y);
	}
}
