package com.lorrerel.app;

public class IntegerTextFilter extends javax.swing.text.DocumentFilter {
}
