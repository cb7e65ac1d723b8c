package com.lorrerel.ui.gesture.recognizer;

public abstract class EnterExitGestureRecognizer extends GestureRecognizer {
}
