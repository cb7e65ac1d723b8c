package com.lorrerel.ui;

public class ScrollingPanel extends javax.swing.JPanel {
}
