package com.lorrerel.app;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Tells, for a plain Swing component that knows nothing of the clipboard commands, whether cut,
 * copy and paste apply, and clears its selection for delete. Text components are the kind it
 * knows: cut and delete need an editable field with a selection, copy a selection, paste an
 * editable field.
 */
public class ClipboardStateDecoder<T extends JComponent> {
  private T mTemporaryComponent;

  /** The decoder for the component, or null when its kind is not known. */
  @Nullable
  public static <T extends JComponent> ClipboardStateDecoder<T> getTranferState(T component) {
    // Only text components get a decoder, so the casts below hold for every component it is made
    // for.
    return component instanceof JTextComponent ? new ClipboardStateDecoder<T>() : null;
  }

  public void setTemporaryComponent(T component) {
    mTemporaryComponent = component;
  }

  public T getTemporaryComponent() {
    return mTemporaryComponent;
  }

  public boolean canCut(T component) {
    JTextComponent text = (JTextComponent) component;
    return text.isEditable() && hasSelection(text);
  }

  public boolean canCopy(T component) {
    return hasSelection((JTextComponent) component);
  }

  public boolean canPaste(T component) {
    return ((JTextComponent) component).isEditable();
  }

  public void clear(T component) {
    JTextComponent text = (JTextComponent) component;
    // A read-only field keeps its text.
    if (text.isEditable())
      text.replaceSelection("");
  }

  private static boolean hasSelection(JTextComponent text) {
    // A bare caret has the start equal to the end and counts as no selection.
    return text.getSelectionStart() != text.getSelectionEnd();
  }
}
