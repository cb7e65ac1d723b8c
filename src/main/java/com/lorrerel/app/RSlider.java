package com.lorrerel.app;

public class RSlider extends javax.swing.JSlider {
}
