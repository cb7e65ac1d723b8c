package com.lorrerel.app.prefs;

public class RadioPreference<T> {
}
