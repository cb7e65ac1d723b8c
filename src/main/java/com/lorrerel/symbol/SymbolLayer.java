package com.lorrerel.symbol;

import com.lorrerel.geom.Rect2;

import java.awt.Graphics2D;

/**
 * One layer of a symbol's drawing, in the symbol's unit coordinates (a symbol is about one unit
 * high).
 */
public abstract class SymbolLayer {
	/**
	 * The color a layer is drawn in: FILL takes the symbol's icon color.
	 */
	public enum Color {
		/**
		 * FILL is the only color, and it takes the symbol's icon color.
		 */
		FILL
	}

	private final Symbol symbol;
	private final Color color;

	public SymbolLayer(Symbol symbol, Color color) {
		this.symbol = symbol;
		this.color = color;
	}

	/**
	 * Sets the layer's color on g, then draws the layer.
	 */
	public void draw(Graphics2D g) {
		// With a null icon color, the graphics keep whatever color is already set.
		if (color == Color.FILL && symbol.iconColor != null) {
			g.setColor(symbol.iconColor.asColor());
		}
		// The color is set first so that layerDraw can fill with the current color.
		layerDraw(g);
	}

	protected abstract void layerDraw(Graphics2D g);

	protected abstract Rect2 getLayerFrame();
}
