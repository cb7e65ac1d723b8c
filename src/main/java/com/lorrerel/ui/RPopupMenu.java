package com.lorrerel.ui;

public class RPopupMenu extends javax.swing.JPopupMenu {
}
