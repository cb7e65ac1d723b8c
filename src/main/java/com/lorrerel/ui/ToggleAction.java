package com.lorrerel.ui;

public abstract class ToggleAction extends ResAction {
}
