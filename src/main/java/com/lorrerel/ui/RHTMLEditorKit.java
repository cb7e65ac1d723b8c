package com.lorrerel.ui;

public class RHTMLEditorKit extends javax.swing.text.StyledEditorKit {
}
