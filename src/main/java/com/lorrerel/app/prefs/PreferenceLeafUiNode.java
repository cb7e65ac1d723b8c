package com.lorrerel.app.prefs;

public class PreferenceLeafUiNode extends PreferenceUiNode {
}
