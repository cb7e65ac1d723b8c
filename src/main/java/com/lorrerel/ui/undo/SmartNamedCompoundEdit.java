package com.lorrerel.ui.undo;

public class SmartNamedCompoundEdit extends com.lorrerel.NamedCompoundEdit {
}
