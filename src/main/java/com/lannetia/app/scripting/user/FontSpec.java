package com.lannetia.app.scripting.user;

import java.awt.Font;

/**
 * A script font: family, style (java.awt.Font style bits) and point size, with the measurements
 * (uppercase height, ascent, descent) once the document has worked them out.
 */
public class FontSpec {
  private final String family;
  private final int style;
  private final int size;
  private double uppercaseHeight, ascent, descent;
  /**
   * Set by any measurement setter; until then all measurements read 0.0.
   */
  private boolean extraData;

  public FontSpec(String family, int style, int size) {
    this.family = family;
    this.style = style;
    this.size = size;
  }

  public FontSpec(Font font) {
    // Takes only family, style and size; the measurements stay unset.
    this(font.getFamily(), font.getStyle(), font.getSize());
  }

  public String getFamily() {
    return family;
  }

  public int getStyle() {
    return style;
  }

  public int getSize() {
    return size;
  }

  public double getUppercaseHeight() {
    return uppercaseHeight;
  }

  public void setUppercaseHeight(double uppercaseHeight) {
    this.uppercaseHeight = uppercaseHeight;
    extraData = true;
  }

  public double getAscent() {
    return ascent;
  }

  public void setAscent(double ascent) {
    this.ascent = ascent;
    extraData = true;
  }

  public double getDescent() {
    return descent;
  }

  public void setDescent(double descent) {
    this.descent = descent;
    extraData = true;
  }

  /** The measurements have been set. */
  public boolean hasExtraData() {
    return extraData;
  }
}
