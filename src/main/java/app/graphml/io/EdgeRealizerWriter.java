/*
 * Writes one edge's visual settings as attributes. It starts with a shape-specific type block,
 * then writes line width, style, fill, arrows, path direction and arc parameters, each only when
 * it differs from its default. When bends exist it ends with a Line element listing points. The
 * static helpers turn stored codes into the names written out and fall back to a fixed default for
 * unknown codes.
 */
package app.graphml.io;

import app.graph.model.Edge2;
import app.graphml.GraphReader;
import app.util.DebugLog;
import app.util.Partition;
import app.view.ArcShape;
import app.view.ArrowType;
import app.view.BendCursor;
import app.view.BezierShape;
import app.view.CurvedPolyline;
import app.view.CustomShape;
import app.view.Figure;
import app.view.PolylineShape;
import app.view.RealizedGraph;
import app.view.ShapeBase;
import app.view.SplineShape;
import app.view.StrokeStyle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class EdgeRealizerWriter implements ElementWriter {
	/**
	 * Arrow types that have a fixed name; arrowName consults this table first.
	 */
	static Map ARROW_NAMES = new HashMap();

	static {
		ARROW_NAMES.put(ArrowType.DELTA, "delta");
		ARROW_NAMES.put(ArrowType.STANDARD, "standard");
		ARROW_NAMES.put(ArrowType.DIAMOND, "diamond");
		ARROW_NAMES.put(ArrowType.SHORT, "short");
		ARROW_NAMES.put(ArrowType.WHITE_DELTA, "white_delta");
		ARROW_NAMES.put(ArrowType.WHITE_DIAMOND, "white_diamond");
		ARROW_NAMES.put(ArrowType.NONE, "none");
	}

	public EdgeRealizerWriter() {
	}

	public void write(Object o, XmlWriter h) throws IOException {
		// The object must be a ShapeBase whose edge belongs to a RealizedGraph, or the casts throw
		// ClassCastException.
		ShapeBase realizer = (ShapeBase) o;
		Edge2 edge = realizer.getEdge();
		RealizedGraph graph = (RealizedGraph) edge.getGraph();
		Figure sourceRealizer = graph.getNodeRealizer(edge.source());
		Figure targetRealizer = graph.getNodeRealizer(edge.target());
		// The instanceof chain stops at the first match, so smoothBends is written only for a
		// PolylineShape that matched none of the earlier types.
		if (realizer instanceof ArcShape)
			h.writeStringAttribute("type", "arc");
		else if (realizer instanceof SplineShape)
			h.writeStringAttribute("type", "spline");
		else if (realizer instanceof BezierShape)
			h.writeStringAttribute("type", "bezier");
		else if (realizer instanceof CurvedPolyline) {
			h.writeStringAttribute("type", "quadCurve");
			h.writeDoubleAttribute("quadCurveStraightness",
					((CurvedPolyline) realizer).getSmoothness());
		} else if (realizer instanceof CustomShape) {
			CustomShape customShape = (CustomShape) realizer;
			h.writeStringAttribute("customconfiguration",
					customShape.getCustomConfiguration());
			// User data is serialized with its runtime class and written together with that class
			// name. Any exception, including a write error, is only logged, and the rest of the
			// edge is still written.
			if (customShape.getUserData() != null)
				try {
					String data = Partition
							.instance()
							.serialize(customShape.getUserData(),
									customShape.getUserData().getClass());
					h.writeStringAttribute("userdataclass", customShape
							.getUserData().getClass().getName());
					h.writeStringAttribute("userdata", data);
				} catch (Exception e) {
					DebugLog.log((Object) ("Could not write userdata "
							+ customShape.getUserData() + " " + e));
				}
		} else if (realizer instanceof PolylineShape
				&& ((PolylineShape) realizer).isSmoothBends())
			h.writeBooleanAttribute("smoothBends", true);
		StrokeStyle style = realizer.getStrokeStyle();
		// Width 1 is the default and is omitted; other widths are truncated, so 2.7 is written as
		// 2.
		if (style.getLineWidth() != 1.0F)
			h.writeIntAttribute("width", (int) (style.getLineWidth()));
		// Kind 0 is the plain line and is omitted.
		if (style.getKind() != 0)
			h.writeStringAttribute("style", lineStyleName(style.getKind()));
		if (realizer.getFillColor() != null)
			h.writeStringAttribute("fill", GraphReader.colorToString(realizer
					.getFillColor()));
		ArrowType arrowType = realizer.getSourceArrow();
		if (arrowType != ArrowType.NONE)
			h.writeStringAttribute("sourceArrow", arrowName(arrowType));
		arrowType = realizer.getTargetArrow();
		if (arrowType != ArrowType.NONE)
			h.writeStringAttribute("targetArrow", arrowName(arrowType));
		if (realizer.isReversedPathRendering())
			h.writeBooleanAttribute("reversedPathRendering", true);
		if (realizer instanceof ArcShape) {
			ArcShape arcRealizer = (ArcShape) realizer;
			h.writeStringAttribute("arcType", arcTypeName(arcRealizer
					.getArcType()));
			h.writeDoubleAttribute("arcHeight", arcRealizer.getArcHeight());
			h.writeDoubleAttribute("arcRatio", arcRealizer.getArcRatio());
		}
		// The point list starts at the source node's center, goes through each bend in cursor
		// order and ends at the target node's center, so n bends give n + 2 points. With no bends
		// the Line element is left out entirely.
		if (realizer.bendCount() > 0) {
			h.startElement("Line");
			h.startElement("point");
			h.writeDoubleAttribute("x", (float) sourceRealizer.getCenterX());
			h.writeDoubleAttribute("y", (float) sourceRealizer.getCenterY());
			h.endElement();
			for (BendCursor bends = realizer.bendCursor(); bends.ok(); bends
					.next()) {
				h.startElement("point");
				h.writeDoubleAttribute("x",
						(float) bends.bend().getX());
				h.writeDoubleAttribute("y",
						(float) bends.bend().getY());
				h.endElement();
			}

			h.startElement("point");
			h.writeDoubleAttribute("x", (float) targetRealizer.getCenterX());
			h.writeDoubleAttribute("y", (float) targetRealizer.getCenterY());
			h.endElement();
			h.endElement();
		}
	}

	/**
	 * Code 0 gives fixedHeight; every other code gives fixedRatio.
	 */
	public static String arcTypeName(byte arcType) {
		String type = "fixedRatio";
		if (arcType == 0)
			type = "fixedHeight";
		return type;
	}

	/**
	 * A mapped type uses its table name. An unmapped type whose getType() is 0 uses its own
	 * getName(), and any other type falls back to standard.
	 */
	public static String arrowName(ArrowType arrowType) {
		String name = "standard";
		Object str = ARROW_NAMES.get(arrowType);
		if (str != null)
			name = str.toString();
		else if (arrowType.getType() == 0)
			name = arrowType.getName();
		return name;
	}

	/**
	 * Codes 1 and 2 give dashed and dotted; 0 and any unknown code give line.
	 */
	public static String lineStyleName(byte type) {
		String name = "line";
		switch (type) {
		case 0: // line
			name = "line";
			break;

		case 1: // dashed
			name = "dashed";
			break;

		case 2: // dotted
			name = "dotted";
			break;

		default:
			name = "line";
			break;
		}
		return name;
	}
}
