package com.lorrerel.app.license;

public class RegistrationRequiredDialog extends javax.swing.JDialog {
}
