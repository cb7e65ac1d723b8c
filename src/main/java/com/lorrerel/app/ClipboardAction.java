package com.lorrerel.app;

public enum ClipboardAction {
  ;
}
