package com.lorrerel.ui.gesture.handler;

public abstract class AnimatingGestureHandler implements GestureHandler {
}
