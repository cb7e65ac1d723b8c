package com.lorrerel;

public interface EnumPreference {
}
