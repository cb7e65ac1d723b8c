package com.lorrerel.coder;

import java.util.Base64;

public class Base64Decoder {
  /** The bytes that the base64 text stands for; line breaks and other whitespace are skipped. */
  public byte[] decode(String text) {
    // Any other character outside the base64 alphabet is skipped as well.
    return Base64.getMimeDecoder().decode(text);
  }
}
