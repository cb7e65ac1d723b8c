package com.lorrerel.ui.drag;

public class PanningScrollPane extends javax.swing.JScrollPane {
}
