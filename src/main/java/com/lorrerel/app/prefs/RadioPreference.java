/*
 * Shows each given value as a radio button in a vertical column, a ButtonGroup allowing a single
 * choice, and maps the selected button to its value by shared index.
 */
package com.lorrerel.app.prefs;

import com.lorrerel.EnumPreference;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A choice among fixed values shown as a column of radio buttons; the stored string is the
 * chosen value's preference value.
 */
public class RadioPreference<T extends EnumPreference> extends PreferenceControl<T, JPanel> {
  private final T[] mValues;
  /**
   * Parallel to mValues: the button at index i stands for mValues[i].
   */
  private final JRadioButton[] mButtons;

  public RadioPreference(PreferenceData datum, T[] values) {
    super(datum, new JPanel());
    mValues = values;
    mButtons = new JRadioButton[values.length];
    getEditor().setLayout(new BoxLayout(getEditor(), BoxLayout.Y_AXIS));
    ButtonGroup group = new ButtonGroup();
    for (int i = 0; i < values.length; i++) {
      mButtons[i] = new JRadioButton(values[i].toString());
      group.add(mButtons[i]);
      getEditor().add(mButtons[i]);
    }
    // Loads the selection before the action listeners are added, so loading does not go through
    // saveValue.
    load();
    for (JRadioButton button : mButtons)
      button.addActionListener(e -> saveValue());
  }

  @Override
  T parse(String stored) {
    return EnumPreference.fromPreferenceValue(mValues, stored);
  }

  @Override
  public T getValue() {
    for (int i = 0; i < mButtons.length; i++) {
      if (mButtons[i].isSelected())
        return mValues[i];
    }
    // Null when no button is selected, for instance when the loaded value matches none of mValues.
    return null;
  }

  @Override
  public void setValue(T value) {
    for (int i = 0; i < mValues.length; i++) {
      // Matched by identity, so a value absent from mValues, or null, leaves the current selection
      // unchanged.
      if (mValues[i] == value)
        mButtons[i].setSelected(true);
    }
  }
}
