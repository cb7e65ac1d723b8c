package com.lorrerel.ui.gesture.handler;

public interface GestureHandler {
}
