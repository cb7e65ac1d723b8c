package com.lorrerel.app.prefs;

public class DatePreferenceNonControl {
}
