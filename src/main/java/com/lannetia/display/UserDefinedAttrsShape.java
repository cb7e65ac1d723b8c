/*
 * Draws a name-and-value table for an element's user-defined attributes, or the document's when
 * the EID names no element. The diagram constructor starts with no attributes or font, so nothing
 * is drawn until syncToAttributes fetches them; the preview constructor takes them directly and
 * sizes its frame at once. The table is built lazily by table() and dropped whenever the
 * attributes or font change, so the next draw or tool tip rebuilds it. premeasure builds the same
 * table from the document's font, so the layout's size matches the drawn one. Theme colours are
 * applied at each draw rather than baked into the table.
 */
package com.lannetia.display;

import com.lorrerel.ObjectUtils;
import com.lorrerel.Pair;
import com.lorrerel.RKey;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Insets2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.shape.RectShape;
import com.lorrerel.ui.KeyValueTableDisplay;
import com.lannetia.app.FLDocument;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.util.Map;

/**
 * The user-defined attributes of an edge shown on the diagram, as a table of names and values.
 */
public class UserDefinedAttrsShape extends RectShape<RKey> implements GraphShape, ToolTipVisualImpl {
	/**
	 * Padding inside the table, also given to premeasured tables.
	 */
	public static final Insets2 MIN_INSETS = new Insets2(2.0);
	private static final GraphFontSpec DEFAULT_UDA_FONT = new GraphFontSpec("SansSerif", Font.PLAIN, 10);
	/**
	 * Maximum table width handed to the table display.
	 */
	private static final int MAX_WIDTH = 200;
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	protected final FLDocument document;
	private CanvasComponent.DisplayTheme theme;
	private Map<String, Object> attributes;
	private GraphFontSpec font;
	private KeyValueTableDisplay table;

	/**
	 * Attributes and font stay null here, so table() gives null and drawOver draws nothing until
	 * syncToAttributes runs.
	 */
	public UserDefinedAttrsShape(AID key, Rect2 frame, FLDocument document, CanvasComponent canvas) {
		super(key, frame);
		this.document = document;
		this.theme = document.getDisplayTheme();
	}

	/**
	 * A sample table, not in any diagram, as previews show it.
	 */
	public UserDefinedAttrsShape(Component owner, Map<String, Object> attributes, GraphFontSpec font, CanvasComponent.DisplayTheme theme) {
		// No key and a zero frame; the frame is set below once the table can be measured.
		super(null, Rect2.ZERO);
		this.document = null;
		this.theme = theme;
		this.attributes = attributes;
		this.font = font;
		// Builds the table right away with the given font, which must be non-null when there are
		// attributes.
		setFrame(new Rect2(Point2.ZERO, table().getSize()));
	}

	public static GraphFontSpec getDefaultUDAFont() {
		return DEFAULT_UDA_FONT;
	}

	/**
	 * The attributes of the element, or of the document when the EID names no element.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> attributesFor(FLDocument document, EID eid) {
		// A lookup that finds no element falls back to the document-wide attributes.
		return document.graph().elementForEID(eid) != null ? document.getUserDefinedAttributesNoPrefix(eid) : document.getUserDefinedAttributesNoPrefix();
	}

	private static KeyValueTableDisplay makeTable(Map<String, Object> attributes, GraphFontSpec font) {
		return new KeyValueTableDisplay(attributes, 1, MAX_WIDTH, 100, MIN_INSETS, font.generateFont(), FRC);
	}

	/**
	 * The size the attribute table of the element takes, and the table.
	 */
	public static Pair<Delta2, KeyValueTableDisplay> premeasure(FLDocument document, EID eid) {
		Map<String, Object> attributes = attributesFor(document, eid);
		// No attributes means a zero size and no table.
		if (attributes == null) {
			return new Pair<Delta2, KeyValueTableDisplay>(Delta2.ZERO, null);
		}
		// Same font as syncToAttributes, so this measured size is the size the shape later draws.
		KeyValueTableDisplay table = makeTable(attributes, document.getUserDefinedAttrsFont());
		return new Pair<Delta2, KeyValueTableDisplay>(table.getSize(), table);
	}

	/**
	 * Built on first use; stays null while there are no attributes.
	 */
	private KeyValueTableDisplay table() {
		if (table == null && attributes != null) {
			table = makeTable(attributes, font);
		}
		return table;
	}

	public boolean syncToAttributes() {
		// Only for shapes made by the diagram constructor: a preview has no document and no key.
		Map<String, Object> newAttributes = attributesFor(document, ((AID) key()).eid());
		GraphFontSpec newFont = document.getUserDefinedAttrsFont();
		// Both fields are updated either way; the table is rebuilt only when either differs.
		boolean changed = ObjectUtils.different(newAttributes, attributes) || ObjectUtils.different(newFont, font);
		attributes = newAttributes;
		font = newFont;
		if (changed) {
			// Dropping the table makes the next draw or tool tip rebuild it from the new
			// attributes and font.
			table = null;
			invalidateCache();
		}
		return changed;
	}

	public boolean setTheme(CanvasComponent.DisplayTheme newTheme) {
		// Compared by identity; no colours are cached, because drawOver reads the theme on every
		// draw.
		if (newTheme == theme) {
			return false;
		}
		theme = newTheme;
		invalidateCache();
		return true;
	}

	public boolean overToolTipVisual(Point2 point) {
		// The whole frame is the tool tip area.
		return frame().contains(point);
	}

	public String toolTipForVisual() {
		// No tool tip when there are no attributes.
		return table() != null ? table().toolTip() : null;
	}

	@Override
	public void drawOver(Graphics2D g, boolean forComposite) {
		KeyValueTableDisplay t = table();
		if (t != null) {
			// Colours are set on each draw, so a theme change shows without rebuilding the table.
			t.setTextColor(theme.getDefaultTextColor());
			t.setBackColor(theme.getUserDefinedAttributesFillColor());
			t.setGridColor(theme.getUserDefinedAttributesGridColor());
			t.setBorderColor(theme.getUserDefinedAttributesBorderColor());
			t.draw(g, frame());
		}
	}
}
