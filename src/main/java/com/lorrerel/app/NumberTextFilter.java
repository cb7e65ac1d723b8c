package com.lorrerel.app;

public class NumberTextFilter extends javax.swing.text.DocumentFilter {
}
