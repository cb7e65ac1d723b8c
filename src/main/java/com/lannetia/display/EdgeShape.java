package com.lannetia.display;

import com.lorrerel.EnumPreference;
import com.lorrerel.MathUtils;
import com.lorrerel.ObjectUtils;
import com.lorrerel.RKey;
import com.lorrerel.geom.Bezier2List;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.SplineShape;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLRes;

/**
 * An edge of the diagram, or a piece of one, drawn as a spline in its style and in the colour its
 * edge weight takes on the edge colour gradient.
 */
public class EdgeShape extends SplineShape<RKey> implements GraphShape {
	/**
	 * The colour gradients edge weights are drawn in, from weight -1 through 0 to 1.
	 */
	public enum Colors implements EnumPreference {
		RED_GRAY_BLACK(ColorRGB.RED),
		ORANGE_GRAY_BLUE(ColorRGB.ORANGE);

		private final ColorRGB negativeColor;

		Colors(ColorRGB negativeColor) {
			this.negativeColor = negativeColor;
		}

		/**
		 * Positive weights take the theme's standard edge colour, or blue in the second set, so
		 * the two ends stay apart for readers who cannot tell red from black.
		 */
		public Gradient gradient(CanvasComponent.DisplayTheme theme) {
			ColorRGB positive = this == ORANGE_GRAY_BLUE ? ColorRGB.BLUE : theme.getEdgeStandardColor();
			return new Gradient(negativeColor, ColorRGB.GRAY, positive);
		}

		@Override
		public String toPreferenceValue() {
			return name();
		}

		@Override
		public String toString() {
			return FLRes.r.get("fl.pref.edge.colors." + name().toLowerCase());
		}
	}

	/**
	 * Three colours spread over 0 to 1: the first at 0, the second at 0.5, the third at 1.
	 */
	public static class Gradient {
		private final ColorRGB low;
		private final ColorRGB middle;
		private final ColorRGB high;

		Gradient(ColorRGB low, ColorRGB middle, ColorRGB high) {
			this.low = low;
			this.middle = middle;
			this.high = high;
		}

		public ColorRGB color(double fraction) {
			// Fractions outside 0 to 1 are clamped. A fraction of 0.25 gives the colour halfway
			// from low to middle, and 0.75 the colour halfway from middle to high.
			fraction = MathUtils.clamp(fraction, 0.0, 1.0);
			return fraction < 0.5 ? ColorRGB.interpolate(low, middle, fraction * 2.0) : ColorRGB.interpolate(middle, high, (fraction - 0.5) * 2.0);
		}
	}

	protected FLDocument document;
	private CanvasComponent.DisplayTheme theme;
	private Style style;

	public EdgeShape(RKey key, Bezier2List beziers, FLDocument doc) {
		super(key, beziers);
		document = doc;
		theme = doc.getDisplayTheme();
	}

	public FLDocument document() {
		return document;
	}

	public Style getStyle() {
		return style;
	}

	public boolean setStyle(Style newStyle) {
		// Styles are compared by identity.
		if (newStyle == style) {
			return false;
		}
		style = newStyle;
		invalidateCache();
		return true;
	}

	/**
	 * Takes the colour of the edge's weight; an edge without a weight takes the theme's standard
	 * edge colour. A piece of an edge is keyed by an AID and takes its edge's colour.
	 */
	public boolean syncToAttributes() {
		// A whole edge is keyed by its EID, and a piece of one by an AID holding that EID.
		EID eid = (key() instanceof AID) ? ((AID) key()).eid() : (EID) key();
		Double weight = document.getEdgeWeight(eid);
		ColorRGB color = (weight == null) ? theme.getEdgeStandardColor()
				: FLApplication.myApp().getEdgeColors().gradient(theme).color(MathUtils.map(weight, -1.0, 1.0, 0.0, 1.0));
		// An unchanged colour reports no change.
		if (ObjectUtils.same(color, outlineColor())) {
			return false;
		}
		setOutlineColor(color);
		return true;
	}

	public boolean setTheme(CanvasComponent.DisplayTheme newTheme) {
		if (newTheme == theme) {
			return false;
		}
		theme = newTheme;
		// The standard colour and the gradient's positive end depend on the theme, so the colour
		// is worked out again. The result is true only if that colour changed, even though the new
		// theme is always kept.
		return syncToAttributes();
	}
}
