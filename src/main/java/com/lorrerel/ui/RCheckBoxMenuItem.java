package com.lorrerel.ui;

public class RCheckBoxMenuItem extends javax.swing.JCheckBoxMenuItem {
}
