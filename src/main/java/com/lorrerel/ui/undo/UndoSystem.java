package com.lorrerel.ui.undo;

public interface UndoSystem {
}
