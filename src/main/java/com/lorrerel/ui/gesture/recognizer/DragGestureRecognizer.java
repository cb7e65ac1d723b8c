package com.lorrerel.ui.gesture.recognizer;

public abstract class DragGestureRecognizer extends GestureRecognizer {
}
