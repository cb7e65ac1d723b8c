package com.lorrerel.app.prefs;

import javax.swing.JComponent;

/**
 * A preference shown in an editor component: the editor starts at the stored value, getValue reads
 * the editor, and saveValue stores what it shows. Each kind stores the value as the user changes
 * it in the editor.
 */
abstract class PreferenceControl<T, C extends JComponent> {
  private final PreferenceData mDatum;
  private final C mEditor;

  PreferenceControl(PreferenceData datum, C editor) {
    mDatum = datum;
    mEditor = editor;
  }

  /** Shows the stored value; called by subclasses once their editor is complete. */
  final void load() {
    T value = parse(mDatum.loadStringValue());
    // Nothing stored, or a string that does not parse, leaves the editor as it was built.
    if (value != null)
      setValue(value);
  }

  public PreferenceData getDatum() {
    return mDatum;
  }

  public C getEditor() {
    return mEditor;
  }

  public void saveValue() {
    T value = getValue();
    // A null value never reaches the stored data.
    if (value != null)
      mDatum.setValue(value);
  }

  /** The value the string stands for, or null when it stands for none. */
  abstract T parse(String stored);

  public abstract T getValue();

  public abstract void setValue(T value);
}
