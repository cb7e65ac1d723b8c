/*
 * Saves on Enter and when the field loses focus. Text that does not parse as an integer is read as
 * the stored value, so saving then writes that stored value back.
 */
package com.lorrerel.app.prefs;

import com.lorrerel.app.NumberTextFilter;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.text.PlainDocument;

/**
 * A whole-number preference shown in a field that takes digits only. A field left empty keeps the
 * stored value.
 */
public class IntegerPreference extends PreferenceControl<Integer, JTextField> {
  public IntegerPreference(PreferenceData datum, int columns) {
    super(datum, new JTextField(columns));
    ((PlainDocument) getEditor().getDocument()).setDocumentFilter(new NumberTextFilter(false, true));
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
  Integer parse(String stored) {
    try {
      // Spaces around the number are ignored; text too large for an int, like "99999999999", fails
      // and gives null.
      return stored == null ? null : Integer.valueOf(stored.trim());
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  @Override
  public Integer getValue() {
    Integer value = parse(getEditor().getText());
    // For an empty field this parses the stored string; if that fails too, the result is null and
    // saveValue stores nothing.
    return value != null ? value : parse(getDatum().loadStringValue());
  }

  @Override
  public void setValue(Integer value) {
    // A null would show as the text "null"; load calls this only with a non-null value.
    getEditor().setText(String.valueOf(value));
  }
}
