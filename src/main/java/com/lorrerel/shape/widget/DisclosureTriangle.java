package com.lorrerel.shape.widget;

public class DisclosureTriangle {
}
