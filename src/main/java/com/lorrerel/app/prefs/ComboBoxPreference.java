package com.lorrerel.app.prefs;

public class ComboBoxPreference<T> {
}
