package com.lorrerel.ui;

public class InsetButton extends javax.swing.JButton {
}
