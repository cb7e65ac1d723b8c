package com.lorrerel.app;

public class ClipboardStateDecoder<T> {
}
