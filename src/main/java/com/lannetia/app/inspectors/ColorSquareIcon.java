package com.lannetia.app.inspectors;

import com.lorrerel.graphics.ColorRGB;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A small square filled with a colour and outlined in gray, for colour menus; it keeps the colour
 * so that a menu's listener can read back which one was picked.
 */
public class ColorSquareIcon implements Icon {
	/**
	 * Used for both width and height.
	 */
	private static final int SIZE = 12;
	private final ColorRGB mColor;

	public ColorSquareIcon(ColorRGB color) {
		mColor = color;
	}

	public ColorRGB getColor() {
		return mColor;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.setColor(mColor.asColor());
		g.fillRect(x, y, SIZE, SIZE);
		g.setColor(Color.GRAY);
		// drawRect covers width + 1 pixels, so SIZE - 1 lays the outline on the edge pixels of the
		// 12 x 12 fill.
		g.drawRect(x, y, SIZE - 1, SIZE - 1);
	}

	@Override
	public int getIconWidth() {
		return SIZE;
	}

	@Override
	public int getIconHeight() {
		return SIZE;
	}
}
