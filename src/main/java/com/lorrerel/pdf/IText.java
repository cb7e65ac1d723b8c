package com.lorrerel.pdf;

public class IText {
}
