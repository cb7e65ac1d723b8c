package com.lorrerel.ui;

public class RMenu extends javax.swing.JMenu {
}
