package com.lorrerel.app;

public class CreditsDialog extends javax.swing.JDialog {
}
