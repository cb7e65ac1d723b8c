package com.lorrerel;

public class FuzzyBoolean {
}
