package com.lorrerel.ui.gesture.handler;

/**
 * Handles the pointer coming over or leaving something, such as highlighting it.
 */
public interface EnterExitGestureHandler extends GestureHandler {
}
