package com.lorrerel.ui;

public class MemoryMeter extends javax.swing.JComponent {
}
