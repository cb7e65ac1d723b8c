package com.lorrerel.symbol.editor;

public interface ImageEditorFactory {
}
