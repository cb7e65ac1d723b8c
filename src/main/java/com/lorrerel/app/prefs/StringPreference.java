/*
 * Edits a text preference in a text field, saving when Enter is pressed or focus leaves; the
 * stored string is the value unchanged.
 */
package com.lorrerel.app.prefs;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
 * A text preference shown in a text field.
 */
public class StringPreference extends PreferenceControl<String, JTextField> {
  public StringPreference(PreferenceData datum, int columns) {
    super(datum, new JTextField(columns));
    // Loads before the listeners are added, so loading the text does not pass through saveValue.
    load();
    getEditor().addActionListener(e -> saveValue());
    getEditor().addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        saveValue();
      }
    });
  }

  @Override
  String parse(String stored) {
    return stored;
  }

  @Override
  public String getValue() {
    return getEditor().getText();
  }

  @Override
  public void setValue(String value) {
    getEditor().setText(value);
  }
}
