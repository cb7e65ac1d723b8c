package com.lorrerel.ui.gesture.handler;

public class ButtonGestureHandler implements GestureHandler {
}
