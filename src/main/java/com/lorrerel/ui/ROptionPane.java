package com.lorrerel.ui;

public class ROptionPane {
}
