package com.lorrerel.app.prefs;

import com.lorrerel.EnumPreference;

import java.awt.Font;

import javax.swing.JComboBox;

/**
 * A choice among fixed values shown in a combo box whose items a factory makes from the values;
 * the stored string is the chosen value's preference value.
 */
public class ComboBoxPreference<T extends EnumPreference> extends PreferenceControl<T, JComboBox<Object>> {
  /** Makes the combo box's items, one for each value and in the same order. */
  public interface Factory {
    /**
     * Must return exactly one item per value, in order, because a selected index is read straight
     * back into the values array.
     */
    Object[] createComboBoxItems(Object[] values);
  }

  private final T[] mValues;

  public ComboBoxPreference(PreferenceData datum, T[] values, Factory factory) {
    super(datum, new JComboBox<>(factory.createComboBoxItems(values)));
    mValues = values;
    // Runs only after mValues is set, because parse reads it; the listener follows so loading does
    // not save.
    load();
    getEditor().addActionListener(e -> saveValue());
  }

  public void setFont(Font font) {
    getEditor().setFont(font);
  }

  @Override
  T parse(String stored) {
    return EnumPreference.fromPreferenceValue(mValues, stored);
  }

  @Override
  public T getValue() {
    int index = getEditor().getSelectedIndex();
    // With nothing selected this gives null, so saveValue stores nothing.
    return index < 0 ? null : mValues[index];
  }

  @Override
  public void setValue(T value) {
    for (int i = 0; i < mValues.length; i++) {
      // Values are matched by identity; no match leaves the selection as it is.
      if (mValues[i] == value)
        getEditor().setSelectedIndex(i);
    }
  }
}
