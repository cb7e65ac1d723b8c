package com.lorrerel.ui;

public abstract class DynamicResAction extends ResAction {
}
