/*
 * Holds a font as family, style and size, reads and writes it as prefixed XML attributes that fall
 * back to a defaults spec, and turns it into java.awt.Font objects. Every generateFont variant
 * builds a key with hashString and reuses a Font from a static cache shared by all instances,
 * creating and storing one only on a miss.
 */
package com.lannetia.display;

import com.lorrerel.ui.text.AutoLayout;
import com.lorrerel.xml.XML;

import java.awt.Font;
import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

import org.w3c.dom.Element;

public class GraphFontSpec {
	/**
	 * Keyed by hashString, so specs with equal family, effective size and bold/italic bits get the
	 * same Font object.
	 */
	private static HashMap<String, Font> sFontCache = new HashMap<String, Font>();
	public String family;
	public int style;
	public int size;
	/**
	 * A size of 0 marks the spec as autosizing, and generateFont(int) then uses the caller's size
	 * instead.
	 */
	public static final int AUTOSIZE = 0;
	
	public GraphFontSpec(String family, int style, int size) {
		this.family = family;
		this.style = style;
		this.size = size;
	}
	
	/**
	 * Each attribute falls back to the matching field of defaults, which must not be null.
	 */
	public GraphFontSpec(Element element, String prefix, GraphFontSpec defaults) throws IOException {
		size = AutoLayout.stringToSize(XML.getAttribute(element, prefix + "Size", AutoLayout.sizeToString(defaults.size)));
		style = AutoLayout.stringToStyle(XML.getAttribute(element, prefix + "Style", AutoLayout.styleToString(defaults.style)));
		family = XML.getAttribute(element, prefix + "Family", defaults.family); 
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof GraphFontSpec) 
				&& family.equals(((GraphFontSpec)obj).family) 
				&& style == ((GraphFontSpec)obj).style
				&& size == ((GraphFontSpec)obj).size;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(family, style, size);
	}
	
	public void writeAttrs(Element element, String prefix, GraphFontSpec defaults) {
		// Writes nothing when this spec equals defaults, so reading it back yields the defaults;
		// otherwise all three attributes are written.
		if (!equals(defaults)) {
			XML.setAttribute(element, prefix + "Size", AutoLayout.sizeToString(size));
			XML.setAttribute(element, prefix + "Style", AutoLayout.styleToString(style));
			XML.setAttribute(element, prefix + "Family", family);
		}
	}
	
	public Font generateFont(int autosize) {
		// Example: family SansSerif, plain style, size 0 and autosize 14 give key SansSerif/14 and
		// a 14-point font; a fixed size of 10 ignores autosize.
		String hash = hashString(family, style, this.size == AUTOSIZE ? autosize : this.size);
		Font font = sFontCache.get(hash);
		if (font == null) {
			font = new Font(family, style, this.size == AUTOSIZE ? autosize : this.size);
			sFontCache.put(hash, font);
		}
		return font;
	}
	
	public Font generateFont() {
		String hash = hashString(family, style, this.size);
		Font font = sFontCache.get(hash);
		if (font == null) {
			font = new Font(family, style, this.size);
			sFontCache.put(hash, font);
		}
		return font;
	}
	
	public Font generateFontWithStyle(int newStyle) {
		String hash = hashString(family, newStyle, this.size);
		Font font = sFontCache.get(hash);
		if (font == null) {
			font = new Font(family, newStyle, this.size);
			sFontCache.put(hash, font);
		}
		return font;
	}

	
	private static String hashString(String name, int style, int size) {
		// Only the BOLD and ITALIC bits enter the key: SansSerif, size 12, BOLD|ITALIC gives
		// SansSerif/12/B/I.
		StringBuffer buf= new StringBuffer(name);
		buf.append('/');
		buf.append(size);
		if ((style & Font.BOLD) != 0)
			buf.append("/B");
		if ((style & Font.ITALIC) != 0)
			buf.append("/I");
		return buf.toString();		
	}
	
	@Override
	public String toString() {
		return hashString(family, style, size);
	}
}
