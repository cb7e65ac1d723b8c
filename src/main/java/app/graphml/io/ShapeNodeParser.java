/*
 * Turns the attributes gathered for one node element into a drawable figure. clearAttributes drops
 * the previous figure and restores defaults, and finish then builds the figure. It picks one of
 * three kinds: an image shape when "image" is set, a generic realizer when "customconfiguration"
 * is present, and otherwise a styled shape chosen by name. The chosen figure then gets its
 * colours, stroke, size and centre, and getShape or getValue hand it out.
 */
package app.graphml.io;

import app.graphml.GraphReader;
import app.util.DebugLog;
import app.util.Partition;
import app.view.Figure;
import app.view.GenericNodeRealizer;
import app.view.ImageShape;
import app.view.StrokeStyle;
import app.view.StyledShape;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ShapeNodeParser extends ElementParser {

	/**
	 * When set, this one value stands in for both width and height when "w" or "h" is missing;
	 * when null, the figure keeps its own size.
	 */
	Double sizeHint;
	private Figure shape;
	private URL baseUrl;
	/**
	 * Several names share one code, so "ellipse", "oval" and "circle" give the same shape type.
	 */
	private static Map shapeNames = new HashMap();

	static {
		shapeNames.put("ellipse", new Byte((byte) 2));
		shapeNames.put("oval", new Byte((byte) 2));
		shapeNames.put("circle", new Byte((byte) 2));
		shapeNames.put("rectangle", new Byte((byte) 0));
		shapeNames.put("triangle", new Byte((byte) 5));
		shapeNames.put("parallelogram", new Byte((byte) 3));
		shapeNames.put("hexagon", new Byte((byte) 4));
		shapeNames.put("diamond", new Byte((byte) 8));
		shapeNames.put("octagon", new Byte((byte) 7));
		shapeNames.put("roundrectangle", new Byte((byte) 1));
		shapeNames.put("rectangle3d", new Byte((byte) 6));
		shapeNames.put("trapezoid", new Byte((byte) 9));
		shapeNames.put("trapezoid2", new Byte((byte) 10));
	}

	public ShapeNodeParser(URL baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * An unknown name makes the map return null, so unboxing it throws NullPointerException;
	 * finish instead falls back to a default code.
	 */
	public static byte shapeCode(String name) {
		return ((Byte) shapeNames.get(name)).byteValue();
	}

	/**
	 * These defaults mean a node with no type or position becomes a rectangle centred at (100,
	 * 100).
	 */
	public void clearAttributes() {
		super.clearAttributes();
		shape = null;
		setAttribute("type", "rectangle");
		setAttribute("x", new Double(100D));
		setAttribute("y", new Double(100D));
	}

	public void finish() {
		if (attributes.get("image") != null) {
			ImageShape is = new ImageShape();
			is.setUrl(resolveUrl(getString("image"), baseUrl));
			is.loadImage();
			if (attributes.containsKey("alphaImage"))
				is.setAlpha(getBoolean("alphaImage"));
			shape = is;
		} else if (attributes.containsKey("customconfiguration")) {
			String customConfiguration = getString("customconfiguration");
			GenericNodeRealizer realizer = new GenericNodeRealizer();
			realizer.setRealizerName(customConfiguration);
			// User data is read only when both the value and its class are given; on any failure
			// the problem is logged and the realizer is still used, just without user data.
			if (attributes.containsKey("userdata")
					&& attributes.containsKey("userdataclass")) {
				String userDataSer = getString("userdata");
				String userDataClass = getString("userdataclass");
				try {
					Object userDataObj = Partition.instance().parse(
							userDataSer, userDataClass(userDataClass));
					realizer.setUserData(userDataObj);
				} catch (Exception e) {
					DebugLog.log((Object) ("Could not parse userdata " + userDataSer
							+ " [" + userDataClass + "] " + e));
				} catch (LinkageError e) {
					DebugLog.log((Object) ("Could not parse userdata " + userDataSer
							+ " [" + userDataClass + "] " + e));
				}
			}
			shape = realizer;
		} else {
			StyledShape node = new StyledShape();
			String typeStr = getString("type");
			Byte typeByte = (Byte) shapeNames.get(typeStr);
			// An unlisted type name gets the same code as ellipse.
			if (typeByte == null)
				typeByte = new Byte((byte) 2);
			node.setShapeType(typeByte.byteValue());
			String str = null;
			str = getString("dropShadowColor");
			if (!"".equals(str))
				node.setDropShadowColor(GraphReader.parseColor(str));
			if (attributes.containsKey("dropShadowOffsetX"))
				node.setDropShadowOffsetX((byte) getInt("dropShadowOffsetX"));
			if (attributes.containsKey("dropShadowOffsetY"))
				node.setDropShadowOffsetY((byte) getInt("dropShadowOffsetY"));
			shape = node;
		}
		if (shape != null) {
			String str = null;
			str = getString("fill");
			if (!"".equals(str))
				shape.setFillColor(GraphReader.parseColor(str));
			str = getString("fill2");
			// The "fill2" value sets the text colour, not a second fill.
			if (!"".equals(str))
				shape.setTextColor(GraphReader.parseColor(str));
			str = getString("outline");
			if (!"".equals(str))
				shape.setBorderColor(GraphReader.parseColor(str));
			// This runs after the fill colour above, so "hasFill" set to false wins even when
			// "fill" was given.
			if (attributes.containsKey("hasFill") && !getBoolean("hasFill"))
				shape.setFillColor((Color) null);
			if (attributes.containsKey("hasOutline")
					&& !getBoolean("hasOutline"))
				shape.setBorderColor((Color) null);
		}
		// "width" here is the stroke width and takes priority over "outlineWidth"; the figure's
		// width comes from "w".
		int strokeWidth = 1;
		if (attributes.containsKey("width"))
			strokeWidth = getInt("width");
		else if (attributes.containsKey("outlineWidth"))
			strokeWidth = getInt("outlineWidth");
		if (attributes.containsKey("outlineStyle"))
			shape.setStrokeStyle(StrokeStyle.getStandard(strokeWidth,
					EdgeParseHandler.parseDashStyle(getString("outlineStyle"))));
		else
			shape.setStrokeStyle(StrokeStyle.getStandard(strokeWidth, (byte) 0));
		if (attributes.get("w") != null)
			shape.setWidth(getDoubleOr("w", 100D));
		else if (sizeHint != null)
			shape.setWidth(sizeHint.doubleValue());
		if (attributes.get("h") != null)
			shape.setHeight(getDoubleOr("h", 100D));
		else if (sizeHint != null)
			shape.setHeight(sizeHint.doubleValue());
		shape.setCenter(getDoubleOr("x", 0.0D), getDoubleOr("y", 0.0D));
	}

	/**
	 * The class named for saved user data, looked up without being initialized. Only a string,
	 * character, colour, boolean or number is read back; any other class is not found.
	 */
	static Class userDataClass(String name) throws ClassNotFoundException {
		// Passing false loads the class without running its static initializers.
		Class c = Class.forName(name, false, ShapeNodeParser.class.getClassLoader());
		if (c == String.class || c == Character.class || c == Color.class
				|| c == Boolean.class || Number.class.isAssignableFrom(c))
			return c;
		throw new ClassNotFoundException(name);
	}

	/**
	 * The string is tried first as an absolute URL and then relative to the base. With base
	 * "file:/data/graphs/" and "img/a.png", the first attempt fails for lack of a protocol and the
	 * second gives "file:/data/graphs/img/a.png". When both fail, null is returned.
	 */
	protected URL resolveUrl(String urlString, URL baseUrl) {
		try {
			return new URL(urlString);
		} catch (MalformedURLException e) {
		}
		try {
			return new URL(baseUrl, urlString);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public Figure getShape() {
		return shape;
	}

	public Object getValue() {
		return shape;
	}
}
