package com.lorrerel.ui;

public class DocumentInfo {
}
