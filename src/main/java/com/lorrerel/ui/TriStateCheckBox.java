package com.lorrerel.ui;

public class TriStateCheckBox extends javax.swing.JCheckBox {
}
