/*
 * Checks that check-box, radio and integer preferences read their start value from a
 * PreferenceData and write back through its setValue, so a new preference over the same data sees
 * the stored value. Datum keeps values in a static map keyed by its label and falls back to its
 * default when nothing is stored.
 */
package com.lorrerel.app.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrerel.EnumPreference;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PreferenceTest {
  /** A preference kept in a map, stored the way the program's own preferences store values. */
  private static class Datum implements PreferenceData {
    /**
     * Shared by every Datum, so stored values outlive a single preference object; each test uses
     * its own names, so their entries stay apart.
     */
    static final Map<String, String> sStore = new HashMap<>();
    private final String mName;
    private final String mDefault;

    Datum(String name, String defaultValue) {
      mName = name;
      mDefault = defaultValue;
    }

    @Override
    public String getLabel() {
      return mName;
    }

    @Override
    public String loadStringValue() {
      return sStore.getOrDefault(mName, mDefault);
    }

    @Override
    public void setValue(Object value) {
      // Enum values are stored through toPreferenceValue and all others through String.valueOf, so
      // true becomes "true" and Where.HERE becomes "here".
      sStore.put(mName, value instanceof EnumPreference ? ((EnumPreference) value).toPreferenceValue() : String.valueOf(value));
    }
  }

  enum Where implements EnumPreference {
    HERE, THERE;

    @Override
    public String toPreferenceValue() {
      // The lower-cased constant name is the stored text that a radio preference reads back as the
      // constant.
      return name().toLowerCase();
    }
  }

  @Test
  void valuesAreStoredAndReadBack() {
    Datum flag = new Datum("flag", "false");
    BooleanPreference check = new BooleanPreference(flag);
    assertFalse(check.getValue());
    check.getEditor().doClick(); // a change by the user is stored at once
    assertEquals("true", flag.loadStringValue());
    assertTrue(new BooleanPreference(flag).getValue());

    Datum where = new Datum("where", "there");
    RadioPreference<Where> radio = new RadioPreference<>(where, Where.values());
    assertEquals(Where.THERE, radio.getValue());
    radio.setValue(Where.HERE);
    // saveValue stores the chosen constant in its lower-case form.
    radio.saveValue();
    assertEquals("here", where.loadStringValue());
    assertEquals(Where.HERE, new RadioPreference<>(where, Where.values()).getValue());
  }

  @Test
  void emptyNumberFieldKeepsTheStoredNumber() {
    Datum levels = new Datum("levels", "100");
    IntegerPreference field = new IntegerPreference(levels, 4);
    assertEquals(100, field.getValue());
    // An empty field saves nothing, so the stored 100 stays.
    field.getEditor().setText("");
    field.saveValue();
    assertEquals("100", levels.loadStringValue());
    field.getEditor().setText("12a"); // refused by the field: it takes digits only
    assertEquals("", field.getEditor().getText());
    // setValue followed by saveValue does write: a fresh preference over the same datum reads 250.
    field.setValue(250);
    field.saveValue();
    assertEquals(250, new IntegerPreference(levels, 4).getValue());
  }
}
