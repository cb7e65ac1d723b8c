/*
 * For a mouse press on the canvas, returns a context-menu handler when the press is the platform
 * popup trigger. Otherwise it delegates to the hit shape if that shape implements PressHandler.
 * Presses from other components, on empty space, or on shapes without press handling yield null.
 */
package com.lannetia.app.gesture.recognizer;

import com.lorrerel.RKey;
import com.lorrerel.geom.Point2;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.GestureHandler;
import com.lorrerel.ui.gesture.recognizer.PressGestureRecognizer;
import com.lannetia.app.FLDocumentController;
import com.lannetia.app.gesture.handler.FLContextMenuGestureHandler;
import com.lannetia.display.CanvasComponent;
import com.lannetia.display.PressHandler;

import java.awt.event.MouseEvent;

public class FLPressGestureRecognizer extends PressGestureRecognizer {
	private FLDocumentController controller;
	private CanvasComponent canvas;
	
	public FLPressGestureRecognizer(final GestureManager manager, final FLDocumentController controller, final CanvasComponent canvas) {
		super(manager);
		
		this.controller = controller;
		this.canvas = canvas;
	}
	
	@Override
	protected GestureHandler getHandler(Point2 origin, int clickCount, MouseEvent event) {
		GestureHandler gestureHandler = null;
		if (event.getSource() == canvas) {
			// The popup check comes first, so a popup-trigger press on a shape never reaches the
			// shape's own press handler.
			if (event.isPopupTrigger()) {
				gestureHandler = new FLContextMenuGestureHandler(manager(), origin, controller, canvas);
			} else {
				Point2 point = canvas.convertViewportToUser(origin);
				RKey key = canvas.keyHitByPoint(point);
				if (key != null) {
					AbstractShape shape = canvas.shapeForKey(key);
					
					// The shape receives the viewport origin rather than the converted user point,
					// plus the extended modifiers and the click count.
					if (shape instanceof PressHandler)
						gestureHandler = ((PressHandler)shape).getPressHandler(manager(), origin, event.getModifiersEx(), clickCount);
				}
			}
		}
		
		return gestureHandler;
	}
}
