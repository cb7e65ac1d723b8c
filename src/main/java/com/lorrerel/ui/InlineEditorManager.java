package com.lorrerel.ui;

public class InlineEditorManager {
}
