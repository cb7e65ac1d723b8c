package com.lorrerel.app.platform.mac;

public class ModifiedMacSliderUI extends javax.swing.plaf.basic.BasicSliderUI {
}
