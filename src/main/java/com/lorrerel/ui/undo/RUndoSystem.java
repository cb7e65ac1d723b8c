package com.lorrerel.ui.undo;

public class RUndoSystem extends javax.swing.undo.UndoManager implements UndoSystem {
}
