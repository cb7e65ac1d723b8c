package com.lorrerel.ui.text;

public class BasicFontSizeFunctor implements FontSizeFunctor {
}
