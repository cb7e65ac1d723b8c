package com.lorrerel.app;

public class FixedPointTextFilter extends javax.swing.text.DocumentFilter {
}
