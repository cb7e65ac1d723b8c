package com.lorrerel.ui.drag;

public interface DragController {
}
