package com.lorrerel;

/**
 * An enum whose constants are stored as preference values.
 */
public interface EnumPreference {
  String toPreferenceValue();

  /** The one of values stored as stored, or null. */
  static <T extends EnumPreference> T fromPreferenceValue(T[] values, String stored) {
    for (T value : values) {
      // The first match wins; a null stored value matches nothing.
      if (value.toPreferenceValue().equals(stored))
        return value;
    }
    return null;
  }
}
