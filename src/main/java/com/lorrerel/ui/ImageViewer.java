package com.lorrerel.ui;

public class ImageViewer {
}
