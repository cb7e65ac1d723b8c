package com.lorrerel.app.prefs;

public class PreferenceUiNode {
}
