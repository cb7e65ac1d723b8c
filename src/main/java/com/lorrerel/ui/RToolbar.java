package com.lorrerel.ui;

public class RToolbar extends javax.swing.JToolBar {
}
