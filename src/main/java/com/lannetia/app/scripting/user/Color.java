/*
 * Holds an immutable script colour as four doubles. The three-argument form sets alpha to 1.0,
 * which is opaque, and the ColorRGB form copies all four channels.
 */
package com.lannetia.app.scripting.user;

import com.lorrerel.graphics.ColorRGB;

/** A script colour: red, green, blue and alpha, each from 0.0 to 1.0. */
public class Color {
  private final double r, g, b, a;

  public Color(double r, double g, double b, double a) {
    this.r = r;
    this.g = g;
    this.b = b;
    this.a = a;
  }

  public Color(double r, double g, double b) {
    this(r, g, b, 1.0);
  }

  public Color(ColorRGB c) {
    this(c.r, c.g, c.b, c.a);
  }

  public double getr() {
    return r;
  }

  public double getg() {
    return g;
  }

  public double getb() {
    return b;
  }

  public double geta() {
    return a;
  }
}
