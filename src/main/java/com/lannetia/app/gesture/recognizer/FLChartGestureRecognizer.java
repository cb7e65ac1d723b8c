/*
 * Turns mouse events on the chart's row panel into actions. A press that is not a popup trigger is
 * offered to the shape under the pointer, and a shape that is a PressHandler supplies the gesture
 * handler. A left click changes the document's selection directly and starts no gesture. Events
 * from other components or of other kinds return null.
 */
package com.lannetia.app.gesture.recognizer;

import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentController;
import com.lannetia.display.ChartComponent;
import com.lannetia.display.PressHandler;
import com.lorrerel.RKey;
import com.lorrerel.geom.Point2;
import com.lorrerel.graph.EID;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.GestureHandler;
import com.lorrerel.ui.gesture.recognizer.GestureRecognizer;

import java.awt.AWTEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * The row headers of the chart: a press on a row's control (disclosure triangle, spinner) goes to
 * that control; a click selects the row's element, Shift adding or removing it.
 */
public class FLChartGestureRecognizer extends GestureRecognizer {
	private final FLDocumentController mController;
	private final ChartComponent.RowPanel mRowPanel;

	public FLChartGestureRecognizer(GestureManager manager, FLDocumentController controller, ChartComponent.RowPanel rowPanel) {
		super(manager);
		mController = controller;
		mRowPanel = rowPanel;
	}

	@Override
	public GestureHandler recognize(AWTEvent event) {
		if (!(event instanceof MouseEvent) || ((MouseEvent) event).getSource() != mRowPanel) {
			return null;
		}
		MouseEvent e = (MouseEvent) event;
		// origin stays in viewport coordinates for the press handler, while point, in canvas
		// coordinates, is used for the hit tests.
		Point2 origin = new Point2(e.getX(), e.getY());
		Point2 point = mRowPanel.convertViewportToUser(origin);
		if (e.getID() == MouseEvent.MOUSE_PRESSED && !e.isPopupTrigger()) {
			RKey key = mRowPanel.keyHitByPoint(point);
			// A press on empty space, or on a shape without its own handler, yields no gesture.
			AbstractShape<RKey> shape = key == null ? null : mRowPanel.shapeForKey(key);
			if (shape instanceof PressHandler) {
				return ((PressHandler) shape).getPressHandler(manager(), origin, e.getModifiersEx(), e.getClickCount());
			}
		} else if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getButton() == MouseEvent.BUTTON1) {
			FLDocument doc = mController.myDocument();
			EID eid = mRowPanel.eidHitByPoint(point);
			// Example: Shift-click on a selected row removes it and on an unselected row adds it;
			// Shift-click on empty space keeps the selection, while a plain click there clears it.
			boolean shift = (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
			if (eid == null) {
				if (!shift) {
					doc.clearSelection();
				}
			} else if (shift) {
				doc.toggleSelection(eid);
			} else {
				doc.setSelection(eid);
			}
		}
		// Clicks are handled here on the spot, so they too return null.
		return null;
	}
}
