package com.lorrerel.ui;

public interface ClickMagnet {
}
