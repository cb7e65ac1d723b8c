package com.lorrerel.symbol.editor;

public interface AbstractImageEditor {
}
