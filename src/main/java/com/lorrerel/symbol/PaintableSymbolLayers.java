package com.lorrerel.symbol;

import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.Paintable;

import java.awt.Graphics2D;
import java.util.List;

/**
 * The layers of a symbol as one painting, for showing in an image editor.
 */
public class PaintableSymbolLayers implements Paintable {
	private final List<SymbolLayer> layers;

	public PaintableSymbolLayers(List<SymbolLayer> layers) {
		// The list itself is kept, so later changes to it show up in the frame and the painting.
		this.layers = layers;
	}

	@Override
	public Rect2 getFrame() {
		return Symbol.frameOfLayers(layers);
	}

	@Override
	public void paint(Graphics2D g) {
		// Layers paint in list order, so later ones cover earlier ones.
		for (SymbolLayer layer : layers) {
			layer.draw(g);
		}
	}
}
