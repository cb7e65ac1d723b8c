package com.lannetia.display;

import com.lorrerel.geom.Point2;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.GestureHandler;

/**
 * A shape that handles a press on itself: it gives the gesture handler for the press at the
 * point, or null to leave the press to the canvas.
 */
public interface PressHandler {
	/**
	 * EdgeWeightShape treats the point as viewport coordinates and converts it before testing its
	 * frame.
	 */
	GestureHandler getPressHandler(GestureManager gestureManager, Point2 point, int modifiers, int clickCount);
}
