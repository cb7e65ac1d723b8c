package com.lorrerel.app.prefs;

/**
 * One stored preference: its label for the user and its value, kept as a string.
 */
public interface PreferenceData {
  String getLabel();

  /** The stored value, or the default when none is stored. */
  String loadStringValue();

  /** Stores the value in its string form and tells the preference's listeners. */
  void setValue(Object value);
}
