package com.lorrerel.shape.widget;

import com.lorrerel.EnumPreference;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;

/**
 * A round dial showing a value, drawn in a rectangle: as a pie slice (the symbol form) or as a
 * number. Subclasses give the range of the value and its colors; the user turns it through a press
 * handler. A ghosted spinner is drawn faded, an undefined one (several values at once) shows "?".
 */
public abstract class Spinner implements Cloneable {
	/**
	 * How the value is shown.
	 */
	public enum DisplayType implements EnumPreference {
		/**
		 * Preferences store name(), not the display name, so the constant names are what persists.
		 */
		SYMBOL("Symbol"), NUMBER("Number");

		private final String displayName;

		private DisplayType(String displayName) {
			this.displayName = displayName;
		}

		@Override
		public String toString() {
			return displayName;
		}

		@Override
		public String toPreferenceValue() {
			return name();
		}
	}

	private static final Font NUMERIC_FONT = new Font("SansSerif", Font.BOLD, 11);
	private static final Font SMALL_NUMERIC_FONT = new Font("SansSerif", Font.BOLD, 8);
	private static final Font UNDEFINED_FONT = new Font("SansSerif", Font.BOLD, 12);
	private static final ColorRGB DISABLED_BORDER_COLOR = ColorRGB.GRAY;
	private static final double BORDER_WIDTH = 1.0;
	private static final double GHOSTED_OPACITY = 0.35;

	private double value;
	private boolean enabled = true;
	private boolean ghosted;
	private boolean pressed;
	private boolean undefined;
	private DisplayType displayType = DisplayType.SYMBOL;
	private ColorRGB enabledColor = ColorRGB.BLACK;

	public static Font numericFont() {
		return NUMERIC_FONT;
	}

	public static Font smallNumericFont() {
		return SMALL_NUMERIC_FONT;
	}

	public static Font undefinedFont() {
		return UNDEFINED_FONT;
	}

	/**
	 * The least value, shown as an empty dial.
	 */
	protected abstract double minValue();

	/**
	 * The greatest value, shown as a full dial.
	 */
	protected abstract double maxValue();

	/**
	 * The color of the slice for value.
	 */
	protected abstract ColorRGB colorForValue(double value);

	/**
	 * The part of the dial the slice covers, clockwise from the top; negative runs the other way.
	 */
	protected double sliceFraction(double value) {
		// This is the linear position in the range, which needs maxValue above minValue. For
		// example, 0.25 in 0 to 1 gives 0.25.
		return (value - minValue()) / (maxValue() - minValue());
	}

	/**
	 * The value as the spinner writes it.
	 */
	protected String textForValue(double value) {
		// The value is written as a rounded percent: 0.456 writes 46 and -1 writes -100.
		return Long.toString(Math.round(value * 100.0));
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		// The value is clamped into the range, so the slice never runs past a full dial.
		this.value = Math.max(minValue(), Math.min(maxValue(), value));
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setGhosted(boolean ghosted) {
		this.ghosted = ghosted;
	}

	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

	public void setUndefined(boolean undefined) {
		this.undefined = undefined;
	}

	public DisplayType getDisplayType() {
		return displayType;
	}

	public void setDisplayType(DisplayType displayType) {
		this.displayType = displayType;
	}

	/**
	 * The border color while the spinner is enabled.
	 */
	public void setEnabledColor(ColorRGB enabledColor) {
		this.enabledColor = enabledColor;
	}

	/**
	 * This is a field-by-field copy by Object.clone, and the border color object is shared.
	 */
	public Spinner duplicate() {
		try {
			return (Spinner) clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Draws the dial as a circle centered in bounds; a flat dial does not show the pressed look.
	 */
	public void draw(Graphics2D g, Rect2 bounds, boolean flat) {
		// The border width is taken off because the stroke is centered on the circle's edge. Half
		// of it would otherwise fall outside the bounds.
		double diameter = Math.min(bounds.dx(), bounds.dy()) - BORDER_WIDTH;
		Rect2 dial = new Rect2(0, 0, diameter, diameter).setCenter(bounds.center());
		Ellipse2D circle = new Ellipse2D.Double(dial.xMin(), dial.yMin(), diameter, diameter);
		// A flat dial keeps its white background while pressed.
		ColorRGB background = (pressed && !flat) ? ColorRGB.WHITE.darken(0.2) : ColorRGB.WHITE;
		double opacity = ghosted ? GHOSTED_OPACITY : 1.0;

		AWT.setColor(g, background.setA(opacity));
		g.fill(circle);
		if (undefined) {
			drawText(g, "?", UNDEFINED_FONT, dial.center(), opacity); //$NON-NLS-1$
		} else if (displayType == DisplayType.NUMBER) {
			String text = textForValue(value);
			// Text longer than three characters, such as -100, gets the smaller font so it fits
			// inside the dial.
			drawText(g, text, text.length() > 3 ? SMALL_NUMERIC_FONT : NUMERIC_FONT, dial.center(), opacity);
		} else {
			AWT.setColor(g, colorForValue(value).setA(opacity));
			// The slice starts at 90 degrees, the top, and a negative extent runs clockwise on
			// screen. A negative fraction runs the other way.
			g.fill(new Arc2D.Double(dial.xMin(), dial.yMin(), diameter, diameter, 90.0, -360.0 * sliceFraction(value), Arc2D.PIE));
		}
		// The border is drawn last so it covers the slice's outer edge.
		AWT.setColor(g, (enabled ? enabledColor : DISABLED_BORDER_COLOR).setA(opacity));
		AWT.stroke(g, circle, BORDER_WIDTH);
	}

	private static void drawText(Graphics2D g, String text, Font font, Point2 center, double opacity) {
		g.setFont(font);
		AWT.setColor(g, ColorRGB.BLACK.setA(opacity));
		// The box height is the numeral height, so digits center on their own height rather than
		// on the font's ascent and descent.
		Rect2 textBounds = AWT.getStringBounds(g.getFontRenderContext(), font, text).setHeight(AWT.getNumeralHeight(g.getFontRenderContext(), font));
		// The text is drawn from the lower left of the centered box, which is its baseline.
		AWT.drawString(g, text, textBounds.setCenter(center).xMin_yMax());
	}
}
