package com.lorrerel.app;

public class HelpMenu extends com.lorrerel.ui.RMenu {
}
