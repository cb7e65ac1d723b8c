package com.lorrerel.ui;

public class KeyValueTableDisplay {
}
