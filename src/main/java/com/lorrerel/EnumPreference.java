package com.lorrerel;

/**
 * An enum whose constants are stored as preference values.
 */
public interface EnumPreference {
  String toPreferenceValue();
}
