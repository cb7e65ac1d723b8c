package com.lorrerel.app.prefs;

public class StringPreference {
}
