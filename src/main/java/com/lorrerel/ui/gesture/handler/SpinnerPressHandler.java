package com.lorrerel.ui.gesture.handler;

public abstract class SpinnerPressHandler implements GestureHandler {
}
