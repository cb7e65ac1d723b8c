package com.lorrerel.ui;

public class FormPanel extends javax.swing.JPanel {
}
