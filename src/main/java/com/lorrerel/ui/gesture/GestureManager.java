package com.lorrerel.ui.gesture;

public class GestureManager {
}
