package com.lorrerel.graphics;

import com.lorrerel.xml.XMLElementInput;
import com.lorrerel.xml.XMLElementOutput;

import java.awt.Color;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A color as red, green, blue and alpha components from 0 to 1. The operations return new colors;
 * only {@link #composite(ColorRGB)} changes the color it is called on. In XML it is a "colorRGB"
 * element with "r", "g", "b" and "a" attributes.
 */
public final class ColorRGB implements XMLElementOutput, XMLElementInput {
	private static final String COLOR_RGB_TAG = "colorRGB";

	private static final double DEFAULT_GAMMA = 2.2;

	/**
	 * The fields are public and never clamped; values outside 0 to 1 are kept until asColor clamps
	 * them.
	 */
	public double r;
	public double g;
	public double b;
	public double a;

	/**
	 * These are shared instances: calling composite on one changes it everywhere it is used.
	 */
	public static final ColorRGB BLACK = new ColorRGB(0.0, 0.0, 0.0);
	public static final ColorRGB WHITE = new ColorRGB(1.0, 1.0, 1.0);
	public static final ColorRGB GRAY = new ColorRGB(0.5, 0.5, 0.5);
	public static final ColorRGB RED = new ColorRGB(1.0, 0.0, 0.0);
	public static final ColorRGB GREEN = new ColorRGB(0.0, 1.0, 0.0);
	public static final ColorRGB BLUE = new ColorRGB(0.0, 0.0, 1.0);
	public static final ColorRGB CYAN = new ColorRGB(0.0, 1.0, 1.0);
	public static final ColorRGB MAGENTA = new ColorRGB(1.0, 0.0, 1.0);
	public static final ColorRGB YELLOW = new ColorRGB(1.0, 1.0, 0.0);
	public static final ColorRGB ORANGE = new ColorRGB(1.0, 0.5, 0.0);
	public static final ColorRGB VIOLET = new ColorRGB(0.5, 0.0, 1.0);
	public static final ColorRGB CLEAR = new ColorRGB(0.0, 0.0, 0.0, 0.0);

	public ColorRGB(double r, double g, double b, double a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	public ColorRGB(double r, double g, double b) {
		this(r, g, b, 1.0);
	}

	/**
	 * Components given as unsigned bytes, 0 to 0xFF.
	 */
	public ColorRGB(byte r, byte g, byte b, byte a) {
		// The & 0xFF turns a signed byte back into 0 to 255, so (byte) 0xFF gives 1.0 rather than
		// a negative value.
		this((r & 0xFF) / 255.0, (g & 0xFF) / 255.0, (b & 0xFF) / 255.0, (a & 0xFF) / 255.0);
	}

	public ColorRGB(byte r, byte g, byte b) {
		this(r, g, b, (byte) 0xFF);
	}

	public ColorRGB(Color c) {
		// Color reports its components from 0 to 255.
		this(c.getRed() / 255.0, c.getGreen() / 255.0, c.getBlue() / 255.0, c.getAlpha() / 255.0);
	}

	public ColorRGB(ColorRGB c) {
		this(c.r, c.g, c.b, c.a);
	}

	/**
	 * Reads a color that toElement wrote; a missing component reads as 1.
	 */
	public static ColorRGB fromElement(Element elem) {
		return new ColorRGB(component(elem, "r"), component(elem, "g"), component(elem, "b"), component(elem, "a"));
	}

	private static double component(Element elem, String name) {
		String s = elem.getAttribute(name);
		// An attribute that is present but not a number throws NumberFormatException.
		return s.isEmpty() ? 1.0 : Double.parseDouble(s);
	}

	@Override
	public Element toElement(Document document, boolean okToReference) {
		Element result = document.createElement(COLOR_RGB_TAG);
		// Double.toString keeps full precision, so fromElement reads back the same value.
		result.setAttribute("r", Double.toString(r));
		result.setAttribute("g", Double.toString(g));
		result.setAttribute("b", Double.toString(b));
		result.setAttribute("a", Double.toString(a));
		return result;
	}

	public static ColorRGB instanceFrom8Bit(int r, int g, int b) {
		// The arguments are not clamped: 510 gives a component of 2.0.
		return new ColorRGB(r / 255.0, g / 255.0, b / 255.0);
	}

	public Color asColor() {
		// Clamped because Color's float constructor throws IllegalArgumentException for values
		// outside 0 to 1.
		return new Color((float) clamp(r), (float) clamp(g), (float) clamp(b), (float) clamp(a));
	}

	private static double clamp(double v) {
		return Math.max(0.0, Math.min(1.0, v));
	}

	/**
	 * The color as an HTML "#rrggbb" value; alpha is left out.
	 */
	public String webColor() {
		Color c = asColor();
		// ORANGE gives "#ff8000".
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	public ColorRGB setA(double a) {
		return new ColorRGB(r, g, b, a);
	}

	public ColorRGB interpolate(ColorRGB to, double fraction) {
		// The fraction is not clamped: 0 gives this color, 1 gives to, and values outside that
		// range extrapolate.
		return new ColorRGB(r + (to.r - r) * fraction, g + (to.g - g) * fraction, b + (to.b - b) * fraction, a + (to.a - a) * fraction);
	}

	public static ColorRGB interpolate(ColorRGB from, ColorRGB to, double fraction) {
		return from.interpolate(to, fraction);
	}

	/**
	 * With nullIsClear set, a null end stands for the other end made fully transparent, so a color
	 * fades in or out; two nulls give null.
	 */
	public static ColorRGB interpolate(ColorRGB from, ColorRGB to, double fraction, boolean nullIsClear) {
		if (nullIsClear) {
			if (from == null && to == null) {
				return null;
			}
			if (from == null) {
				// The missing end takes the other end's color with alpha 0, so only the opacity
				// changes across the fade.
				from = to.setA(0.0);
			} else if (to == null) {
				to = from.setA(0.0);
			}
		}
		// Without nullIsClear, a null end throws NullPointerException.
		return from.interpolate(to, fraction);
	}

	/**
	 * Moves the color towards white by fraction.
	 */
	public ColorRGB lighten(double fraction) {
		// Alpha is kept. RED with a fraction of 0.5 gives (1, 0.5, 0.5).
		return new ColorRGB(r + (1.0 - r) * fraction, g + (1.0 - g) * fraction, b + (1.0 - b) * fraction, a);
	}

	/**
	 * Moves the color towards black by fraction.
	 */
	public ColorRGB darken(double fraction) {
		// Alpha is kept. WHITE with a fraction of 0.5 gives (0.5, 0.5, 0.5).
		return new ColorRGB(r * (1.0 - fraction), g * (1.0 - fraction), b * (1.0 - fraction), a);
	}

	/**
	 * Moves the color towards the gray of its own luminance by fraction.
	 */
	public ColorRGB desaturate(double fraction) {
		// The weights sum to 1; RED with a fraction of 1 becomes a gray of 0.299.
		double y = 0.299 * r + 0.587 * g + 0.114 * b;
		return new ColorRGB(r + (y - r) * fraction, g + (y - g) * fraction, b + (y - b) * fraction, a);
	}

	/**
	 * Paints over on top of this color ("source over"), changing this color.
	 */
	public void composite(ColorRGB over) {
		double oa = over.a;
		double na = oa + a * (1.0 - oa);
		// When both colors are fully transparent the result is clear, which also avoids dividing
		// by zero.
		if (na <= 0.0) {
			r = g = b = a = 0.0;
			return;
		}
		// Dividing the alpha-weighted sum by the new alpha gives straight, non-premultiplied
		// components. Half-transparent white over opaque black gives na 1 and r 0.5.
		r = (over.r * oa + r * a * (1.0 - oa)) / na;
		g = (over.g * oa + g * a * (1.0 - oa)) / na;
		b = (over.b * oa + b * a * (1.0 - oa)) / na;
		a = na;
	}

	/**
	 * The perceived lightness from 0 to 1, with the components taken through the given gamma.
	 */
	private double lightness(double gamma) {
		// At gamma 2.2, RED comes out at about 0.58, which is bright, and BLUE at about 0.37,
		// which is dark.
		double y = 0.299 * Math.pow(r, gamma) + 0.587 * Math.pow(g, gamma) + 0.114 * Math.pow(b, gamma);
		return Math.pow(y, 1.0 / gamma);
	}

	public boolean isBrightColor(double gamma) {
		// A lightness of exactly 0.5 counts as dark.
		return lightness(gamma) > 0.5;
	}

	public boolean isBrightColor() {
		return isBrightColor(DEFAULT_GAMMA);
	}

	public boolean isDarkColor() {
		return !isBrightColor();
	}

	/**
	 * The color to write text in on this color as background: black on bright, white on dark.
	 */
	public ColorRGB labelColor(double gamma) {
		// Returns the shared constants, so the result must not be composited onto.
		return isBrightColor(gamma) ? BLACK : WHITE;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ColorRGB)) {
			return false;
		}
		ColorRGB other = (ColorRGB) obj;
		// Components are compared exactly, so colors that differ only by rounding are not equal.
		return r == other.r && g == other.g && b == other.b && a == other.a;
	}

	@Override
	public int hashCode() {
		return Objects.hash(r, g, b, a);
	}

	@Override
	public String toString() {
		return "ColorRGB(" + r + ", " + g + ", " + b + ", " + a + ")";
	}
}
