package com.lorrerel.coder;

public class Base64Decoder {
}
