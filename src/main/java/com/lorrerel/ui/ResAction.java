package com.lorrerel.ui;

public abstract class ResAction extends javax.swing.AbstractAction {
}
