package com.lorrerel;

public class NamedCompoundEdit extends javax.swing.undo.CompoundEdit {
}
