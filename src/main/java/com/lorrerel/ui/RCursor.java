package com.lorrerel.ui;

public class RCursor {
}
