package com.lorrerel.app.prefs;

public abstract class PreferenceView {
}
