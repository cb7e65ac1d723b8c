package com.lorrerel.app;

public class FormatMenu extends com.lorrerel.ui.RMenu {
}
