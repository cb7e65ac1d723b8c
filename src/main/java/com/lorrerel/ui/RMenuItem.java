package com.lorrerel.ui;

public class RMenuItem extends javax.swing.JMenuItem {
}
