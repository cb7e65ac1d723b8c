package com.lorrerel.ui.gesture.recognizer;

public abstract class PressGestureRecognizer extends GestureRecognizer {
}
