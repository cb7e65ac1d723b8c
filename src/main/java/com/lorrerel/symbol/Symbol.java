package com.lorrerel.symbol;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Delta2i;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.xml.XMLElementInput;
import com.lorrerel.xml.XMLElementOutput;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A small picture shown with entities and classes. Its generator draws it, in layers made from the
 * symbol's app data; at scale 1 it is about one unit high. The special symbols (no symbol, inherit
 * the symbol, several symbols, add a symbol) have no generator and draw nothing. In XML a symbol
 * is a "symbol" element naming its ID code and its generator's class; the app data of a custom
 * symbol is kept by the document's symbol manager, not here.
 */
public class Symbol implements XMLElementOutput, XMLElementInput {
	private static final String SYMBOL_TAG = "symbol";
	private static final String ID_CODE_ATTR = "idCode";
	private static final String GENERATOR_ATTR = "generator";

	/**
	 * The special symbols have a null generator. fromElement returns these same instances for
	 * their ID codes.
	 */
	public static final Symbol NO_SYMBOL = new Symbol(null, "none");
	public static final Symbol INHERIT_SYMBOL = new Symbol(null, "inherit");
	public static final Symbol MULTI_SYMBOL = new Symbol(null, "multiple");
	public static final Symbol ADD_SYMBOL = new Symbol(null, "add");

	private final SymbolGenerator symbolGenerator;
	private final String symbolIDCode;
	private Element appData;
	/**
	 * This is package-private so SymbolLayer can read it when filling.
	 */
	ColorRGB iconColor = ColorRGB.BLACK;
	private List<SymbolLayer> layers;

	public Symbol(SymbolGenerator symbolGenerator, String symbolIDCode) {
		this.symbolGenerator = symbolGenerator;
		this.symbolIDCode = symbolIDCode;
	}

	@Override
	public Element toElement(Document document, boolean okToReference) {
		Element result = document.createElement(SYMBOL_TAG);
		result.setAttribute(ID_CODE_ATTR, symbolIDCode);
		if (symbolGenerator != null) {
			result.setAttribute(GENERATOR_ATTR, symbolGenerator.getClass().getName());
		}
		return result;
	}

	/**
	 * Reads a symbol that toElement wrote. A symbol without a generator is one of the special
	 * symbols; a generator class is asked for its shared instance through getInstance().
	 */
	public static Symbol fromElement(Element elem) throws ReflectiveOperationException {
		String idCode = elem.getAttribute(ID_CODE_ATTR);
		String generatorName = elem.getAttribute(GENERATOR_ATTR);
		// A missing generator attribute marks a special symbol. An ID code that matches none of
		// them reads as NO_SYMBOL.
		if (generatorName.isEmpty()) {
			for (Symbol special : new Symbol[] { NO_SYMBOL, INHERIT_SYMBOL, MULTI_SYMBOL, ADD_SYMBOL }) {
				if (special.symbolIDCode.equals(idCode)) {
					return special;
				}
			}
			return NO_SYMBOL;
		}
		// The class is loaded without initializing it. A class that is not a SymbolGenerator
		// throws ClassCastException here.
		Class<? extends SymbolGenerator> generatorClass = Class.forName(generatorName, false, Symbol.class.getClassLoader())
				.asSubclass(SymbolGenerator.class);
		// The new symbol has no app data yet; it gets layers once setAppData is called.
		SymbolGenerator generator = (SymbolGenerator) generatorClass.getMethod("getInstance").invoke(null);
		return new Symbol(generator, idCode);
	}

	public static Symbol noSymbolFromNull(Symbol symbol) {
		return symbol == null ? NO_SYMBOL : symbol;
	}

	public static Symbol noSymbolToNull(Symbol symbol) {
		return NO_SYMBOL.equals(symbol) ? null : symbol;
	}

	public static Symbol inheritSymbolFromNull(Symbol symbol) {
		return symbol == null ? INHERIT_SYMBOL : symbol;
	}

	public static Symbol inheritSymbolToNull(Symbol symbol) {
		return INHERIT_SYMBOL.equals(symbol) ? null : symbol;
	}

	public SymbolGenerator getSymbolGenerator() {
		return symbolGenerator;
	}

	public String getSymbolIDCode() {
		return symbolIDCode;
	}

	public Object getAppData() {
		return appData;
	}

	/**
	 * Sets the generator's description of the drawing; the layers are made again from it.
	 */
	public void setAppData(Element appData) {
		this.appData = appData;
		// Dropping the cache makes the next draw or frame call regenerate the layers from the new
		// data.
		layers = null;
	}

	public void setIconColor(ColorRGB iconColor) {
		this.iconColor = iconColor;
	}

	/**
	 * Layers are built on first use and then cached. A symbol without a generator gets an empty
	 * list.
	 */
	private List<SymbolLayer> layers() {
		if (layers == null) {
			layers = new ArrayList<SymbolLayer>();
			if (symbolGenerator != null) {
				symbolGenerator.generate(this, layers);
			}
		}
		return layers;
	}

	static Rect2 frameOfLayers(List<SymbolLayer> layers) {
		// With no layers the frame is Rect2.ZERO.
		Rect2 result = Rect2.ZERO;
		for (SymbolLayer layer : layers) {
			result = result.unionWithEmpty(layer.getLayerFrame());
		}
		return result;
	}

	/**
	 * The frame of the drawing when drawn at point with scale.
	 */
	public Rect2 getFrame(Point2 point, double scale) {
		// The frame is scaled first, then moved by point. A frame from (0, 0) to (2, 1) at scale
		// 16, drawn at (10, 5), spans (10, 5) to (42, 21).
		return frameOfLayers(layers()).multiply(scale).add(point.asDelta2());
	}

	public Rect2i getScreenFrame(Point2 point, double scale) {
		return getFrame(point, scale).integral().asRect2i();
	}

	public Delta2 getSize(double scale) {
		return frameOfLayers(layers()).size.multiply(scale);
	}

	public void draw(Graphics2D g, Point2 point, double scale) {
		if (layers().isEmpty()) {
			return;
		}
		// The transform and color are saved because the translate, the scale and the layers change
		// them.
		AffineTransform saved = g.getTransform();
		Color savedColor = g.getColor();
		try {
			g.translate(point.x, point.y);
			g.scale(scale, scale);
			for (SymbolLayer layer : layers()) {
				layer.draw(g);
			}
		} finally {
			g.setTransform(saved);
			g.setColor(savedColor);
		}
	}

	public void draw(Graphics2D g, Point2 point, double scale, double opacity) {
		// Full opacity draws directly, while zero or negative opacity draws nothing.
		if (opacity >= 1.0) {
			draw(g, point, scale);
		} else if (opacity > 0.0) {
			Composite saved = g.getComposite();
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) opacity));
			try {
				draw(g, point, scale);
			} finally {
				g.setComposite(saved);
			}
		}
	}

	/**
	 * The point to draw at with scale so that the drawing is centered in an area of size.
	 */
	public Point2 centeredDrawPoint(Delta2i size, double scale) {
		Rect2 frame = getFrame(Point2.ZERO, scale);
		// This moves the frame's center onto the area's center. An area of 32 by 32 and a frame
		// centered at (8, 8) give the point (8, 8).
		return new Rect2(Point2.ZERO, size.asDelta2()).center().subtract(frame.center().asDelta2());
	}

	/**
	 * An icon of size with the symbol drawn centered in it at scale.
	 */
	public Icon createIcon(Delta2i size, double scale) {
		// Each side is at least 1 pixel, since BufferedImage rejects a zero size.
		BufferedImage image = new BufferedImage(Math.max(1, size.dx), Math.max(1, size.dy), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			AWT.setHighQualityRenderingHints(g);
			draw(g, centeredDrawPoint(size, scale), scale);
		} finally {
			g.dispose();
		}
		return new ImageIcon(image);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Symbol)) {
			return false;
		}
		Symbol other = (Symbol) obj;
		// Generators are compared by identity. hashCode uses only the ID code, which equal symbols
		// always share.
		return symbolGenerator == other.symbolGenerator && Objects.equals(symbolIDCode, other.symbolIDCode);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(symbolIDCode);
	}

	@Override
	public String toString() {
		return "Symbol(" + symbolIDCode + ")";
	}
}
