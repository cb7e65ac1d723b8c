package com.lorrerel.shape.widget;

import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

/**
 * The triangle that opens and closes a group: it points right when closed (open fraction 0) and
 * turns to point down as it opens (open fraction 1).
 */
public class DisclosureTriangle implements Cloneable {
	private ColorRGB openColor = ColorRGB.GRAY;
	private ColorRGB closedColor = ColorRGB.GRAY;
	private ColorRGB pressedColor = ColorRGB.BLACK;
	private double openFraction;
	private boolean pressed;

	public DisclosureTriangle() {
	}

	public DisclosureTriangle(ColorRGB openColor, ColorRGB closedColor, ColorRGB pressedColor) {
		setColors(openColor, closedColor, pressedColor);
	}

	public void setColors(ColorRGB openColor, ColorRGB closedColor, ColorRGB pressedColor) {
		this.openColor = openColor;
		this.closedColor = closedColor;
		this.pressedColor = pressedColor;
	}

	public double openFraction() {
		return openFraction;
	}

	public void setOpenFraction(double openFraction) {
		this.openFraction = openFraction;
	}

	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

	/**
	 * This is a field-by-field copy by Object.clone, so the copy shares the same color objects.
	 */
	public DisclosureTriangle duplicate() {
		try {
			return (DisclosureTriangle) clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Draws the triangle filling the square centered in bounds, turned by the open fraction.
	 */
	public void draw(Graphics2D g, Rect2 bounds) {
		double size = Math.min(bounds.dx(), bounds.dy());
		Point2 c = bounds.center();
		double h = size / 2.0;
		GeneralPath triangle = new GeneralPath();
		// The triangle points right with its apex at the square's right edge and its base 0.6 of
		// the half-size left of center. With size 20 it is 16 wide and 20 high.
		AWT.addTriangle(triangle, new Point2(c.x - h * 0.6, c.y - h), new Point2(c.x + h, c.y), new Point2(c.x - h * 0.6, c.y + h));
		// This turns a quarter turn about the center at open fraction 1. With y pointing down, a
		// positive angle turns clockwise, so right becomes down.
		triangle.transform(AffineTransform.getRotateInstance(openFraction * Math.PI / 2.0, c.x, c.y));
		// Pressed wins over the blend. Otherwise the color moves from the closed color toward the
		// open color as the fraction grows.
		AWT.setColor(g, pressed ? pressedColor : closedColor.interpolate(openColor, openFraction));
		g.fill(triangle);
	}
}
