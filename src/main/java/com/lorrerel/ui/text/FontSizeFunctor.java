package com.lorrerel.ui.text;

public interface FontSizeFunctor {
}
