package com.lorrerel.ui;

public class RCalendar extends javax.swing.JComponent {
}
