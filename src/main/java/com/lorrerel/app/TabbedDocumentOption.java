package com.lorrerel.app;

import com.lorrerel.EnumPreference;

/**
 * Where a newly opened document goes: its own window, a tab of the front window, or ask.
 */
public enum TabbedDocumentOption implements EnumPreference {
  WINDOW("app.open.in.window"),
  TAB("app.open.in.tab"),
  ASK("app.open.ask");

  private final String mResourceName;

  TabbedDocumentOption(String resourceName) {
    mResourceName = resourceName;
  }

  @Override
  public String toString() {
    // toString gives the localized label, so the constants can be shown directly in a list or
    // combo box.
    return AppRes.r.get(mResourceName);
  }

  @Override
  public String toPreferenceValue() {
    // Stored by constant name: renaming a constant loses stored choices, but changing a label does
    // not.
    return name();
  }
}
