package com.lorrerel.app;

public enum TabbedDocumentOption {
  ;
}
