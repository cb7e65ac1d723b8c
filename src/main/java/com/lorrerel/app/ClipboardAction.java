package com.lorrerel.app;

import com.lorrerel.ui.TransferComponent;

/**
 * The three clipboard commands, and whether a component allows each just now.
 */
public enum ClipboardAction {
  cut, copy, paste;

  public boolean isAllowed(TransferComponent component) {
    switch (this) {
      case cut:
        return component.canCut();
      case copy:
        return component.canCopy();
      // Paste is the only other value.
      default:
        return component.canPaste();
    }
  }

  /** Asks the decoder about the component last given to it with setTemporaryComponent. */
  public <T extends javax.swing.JComponent> boolean isAllowed(ClipboardStateDecoder<T> state) {
    // This uses the component set by setTemporaryComponent, which must be set first.
    T component = state.getTemporaryComponent();
    switch (this) {
      case cut:
        return state.canCut(component);
      case copy:
        return state.canCopy(component);
      default:
        return state.canPaste(component);
    }
  }
}
