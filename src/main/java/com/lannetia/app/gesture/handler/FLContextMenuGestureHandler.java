/*
 * Opens a popup when the gesture begins and does nothing further. The key under the click point
 * picks the element, and the selection is adjusted. The document then supplies the menu for that
 * element's kind.
 */
package com.lannetia.app.gesture.handler;

import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentController;
import com.lannetia.display.CanvasComponent;
import com.lorrerel.RKey;
import com.lorrerel.geom.Point2;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.GraphUtils;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.GestureHandler;

import java.awt.AWTEvent;

import javax.swing.JPopupMenu;

/**
 * The context menu of the canvas: the element under the pointer is selected (unless it already
 * is) and the menu for its kind opens; over empty space, the menu for creating entities.
 */
public class FLContextMenuGestureHandler implements GestureHandler {
	private final Point2 mOrigin;
	private final FLDocumentController mController;
	private final CanvasComponent mCanvas;

	public FLContextMenuGestureHandler(GestureManager manager, Point2 origin, FLDocumentController controller, CanvasComponent canvas) {
		mOrigin = origin;
		mController = controller;
		mCanvas = canvas;
	}

	@Override
	public boolean begin(AWTEvent event) {
		FLDocument doc = mController.myDocument();
		RKey key = mCanvas.keyHitByPoint(mCanvas.convertViewportToUser(mOrigin));
		// A key that is not selectable counts as empty space, so the create-entity menu opens
		// there too.
		EID eid = mCanvas.keyIsSelectable(key) ? GraphUtils.eidForKey(key) : null;
		JPopupMenu menu;
		if (eid == null) {
			menu = doc.getCreateEntityMenu();
		} else {
			// Clicking an already selected element leaves a multi-element selection in place;
			// otherwise the clicked element is made the selection.
			if (!doc.isSelected(eid)) {
				doc.setSelection(eid);
			}
			if (doc.isEntity(eid)) {
				menu = doc.getEntityMenu();
			} else if (doc.isJunctor(eid)) {
				menu = doc.getJunctorMenu();
			} else if (doc.isGroup(eid)) {
				menu = doc.getGroupMenu();
			} else if (doc.isBackEdge(eid)) {
				menu = doc.getBackEdgeMenu();
			} else {
				menu = doc.getEdgeMenu();
			}
		}
		// When the document has no menu for the case, nothing is shown.
		if (menu != null) {
			menu.show(mCanvas, (int) mOrigin.x, (int) mOrigin.y);
		}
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
