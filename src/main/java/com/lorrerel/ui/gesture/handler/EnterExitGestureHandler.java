package com.lorrerel.ui.gesture.handler;

public interface EnterExitGestureHandler extends GestureHandler {
}
