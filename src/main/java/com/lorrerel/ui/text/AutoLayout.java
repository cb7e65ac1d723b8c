package com.lorrerel.ui.text;

public class AutoLayout {
}
