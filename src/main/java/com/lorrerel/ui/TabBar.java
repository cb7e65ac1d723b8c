package com.lorrerel.ui;

public class TabBar extends javax.swing.JComponent {
}
