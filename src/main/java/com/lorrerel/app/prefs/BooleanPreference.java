package com.lorrerel.app.prefs;

import javax.swing.JCheckBox;

/**
 * A yes-or-no preference shown as a check box labelled with the preference's label.
 */
public class BooleanPreference extends PreferenceControl<Boolean, JCheckBox> {
  public BooleanPreference(PreferenceData datum) {
    super(datum, new JCheckBox(datum.getLabel()));
    // The listener is added after load so showing the stored value does not store it again.
    load();
    getEditor().addItemListener(e -> saveValue());
  }

  @Override
  Boolean parse(String stored) {
    // Any string other than "true", in any case, reads as false.
    return stored == null ? null : Boolean.valueOf(stored);
  }

  @Override
  public Boolean getValue() {
    return getEditor().isSelected();
  }

  @Override
  public void setValue(Boolean value) {
    // Only called with a non-null value, since load skips a null.
    getEditor().setSelected(value);
  }
}
