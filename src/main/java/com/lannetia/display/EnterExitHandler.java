package com.lannetia.display;

import com.lorrerel.geom.Point2;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.EnterExitGestureHandler;

/**
 * A shape that reacts to the pointer entering or leaving it: it gives the gesture handler for
 * the move, or null.
 */
public interface EnterExitHandler {
	/**
	 * Return null when the shape has nothing to do for this move.
	 */
	EnterExitGestureHandler getEnterExitHandler(GestureManager gestureManager, Point2 point, boolean enter, boolean exit, boolean pressed);
}
