package com.lorrerel.symbol;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Makes symbols of one kind: it builds a symbol's layers from its app data, and makes new symbols
 * from files or objects the user imports.
 */
public abstract class SymbolGenerator {
	/**
	 * This may return null when the generator has no symbols of its own, as BitmapSymbolGenerator
	 * does.
	 */
	public abstract Iterable<? extends SymbolSpec> getSymbolSpecs();

	/**
	 * Adds the layers that draw symbol to layers.
	 */
	public abstract void generate(Symbol symbol, List<SymbolLayer> layers);

	/**
	 * Makes a symbol from an object such as dropped or pasted data; owner is either the clip box to
	 * use or the window to show an editor over. Returns null when the object is not of this kind.
	 */
	public abstract Symbol createSymbolFromObject(Object object, Object owner);

	/**
	 * Makes a symbol from the file at path, as createSymbolFromObject; null when the file is not
	 * of this kind.
	 */
	public abstract Symbol createSymbol(String path, Object owner);

	/**
	 * The scale from the symbol's unit coordinates to its SVG coordinates.
	 */
	public double makeSvgScale(List<SymbolLayer> layers) {
		// A scale of 1 leaves unit coordinates unchanged; subclasses may return another scale.
		return 1.0;
	}

	/**
	 * Appends the SVG that draws symbol to svgElement.
	 */
	public void appendSvg(Document document, Element svgElement, Symbol symbol, List<SymbolLayer> layers) {
	}
}
