package com.lorrerel.ui;

public class PathBar extends javax.swing.JComponent {
}
