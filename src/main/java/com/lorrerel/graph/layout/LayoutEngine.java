package com.lorrerel.graph.layout;

import com.lorrerel.EnumPreference;
import com.lorrerel.RRuntimeException;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Insets2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Point2List;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.Graph;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.GraphRes;
import com.lorrerel.graph.Vertex;

import java.util.EnumMap;
import java.util.Map;

/**
 * Lays out a graph: the caller gives each vertex its size (and groups their insets), the engine
 * gives each vertex a frame and each edge a polyline. All of it is kept as attributes of the
 * graph's elements, so a later layout can read the frames of an earlier one. After the layout the
 * bounds of the result are aligned to the alignment frame, and everything is moved with them.
 * Orientations that a subclass does not handle are given to the alternate engine registered for
 * them.
 *
 * @param <K> the type of the keys the caller tags elements with
 */
public abstract class LayoutEngine<K> {
	private static final String FRAME = "layout:frame";
	private static final String SIZE = "layout:size";
	private static final String INSETS = "layout:insets";
	private static final String POLYLINE = "layout:polyline";
	private static final String KEY = "layout:key";
	private static final String INCREMENTAL = "layout:incremental";
	private static final String DEBUG_STRING = "layout:debug";

	/**
	 * The direction the ranks run in. The inner and outer orientations are radial ones, laid out by
	 * an alternate engine.
	 */
	public enum Orientation implements EnumPreference {
		LEFT_TO_RIGHT("leftToRight", "graph.side.left", "graph.side.right"),
		RIGHT_TO_LEFT("rightToLeft", "graph.side.right", "graph.side.left"),
		TOP_TO_BOTTOM("topToBottom", "graph.side.top", "graph.side.bottom"),
		BOTTOM_TO_TOP("bottomToTop", "graph.side.bottom", "graph.side.top"),
		INNER_TO_OUTER("innerToOuter", "graph.side.inner", "graph.side.outer"),
		OUTER_TO_INNER("outerToInner", "graph.side.outer", "graph.side.inner");

		private final String attributeName;
		private final String startSide;
		private final String endSide;

		Orientation(String attributeName, String startSide, String endSide) {
			this.attributeName = attributeName;
			this.startSide = startSide;
			this.endSide = endSide;
		}

		public String toAttributeName() {
			return attributeName;
		}

		/**
		 * The resource name of the side the ranks start from.
		 */
		public String getStartSide() {
			return startSide;
		}

		public String getEndSide() {
			return endSide;
		}

		@Override
		public String toPreferenceValue() {
			// Preferences store the constant name (LEFT_TO_RIGHT), not the attribute name
			// (leftToRight) that fromAttributeName reads.
			return name();
		}

		@Override
		public String toString() {
			// Looks up a resource such as graph.orientation.leftToRight in graph.properties.
			return GraphRes.r.get("graph.orientation." + attributeName);
		}

		public static Orientation fromAttributeName(String attributeName) {
			for (Orientation orientation : values()) {
				if (orientation.attributeName.equals(attributeName)) return orientation;
			}
			// An unknown name fails rather than falling back to a default orientation.
			throw new RRuntimeException("Unknown orientation: " + attributeName);
		}
	}

	/**
	 * Which end of the graph vertices are drawn toward: with START a vertex sits right after its
	 * predecessors, with END right before its successors.
	 */
	public enum Bias implements EnumPreference {
		START("start"),
		END("end");

		private final String attributeName;

		Bias(String attributeName) {
			this.attributeName = attributeName;
		}

		public String toAttributeName() {
			return attributeName;
		}

		@Override
		public String toPreferenceValue() {
			return name();
		}

		@Override
		public String toString() {
			return GraphRes.r.get("graph.bias." + attributeName);
		}

		public static Bias fromAttributeName(String attributeName) {
			for (Bias bias : values()) {
				if (bias.attributeName.equals(attributeName)) return bias;
			}
			throw new RRuntimeException("Unknown bias: " + attributeName);
		}
	}

	/**
	 * An engine that lays out the graph of the engine it is registered with, for some
	 * orientations, reading and writing through that engine.
	 */
	public abstract static class AlternateEngine {
		protected abstract Rect2 executeLayout();

		public Rect2 executeLayoutIncremental() {
			return executeLayout();
		}
	}

	/**
	 * Must be set before performLayout, because moveLayout walks its vertices and edges.
	 */
	private Graph graph;
	private Rect2 alignmentFrame;
	private int alignment;
	private Orientation orientation = Orientation.LEFT_TO_RIGHT;
	private Bias bias = Bias.START;
	private String backEdgeAttribute;
	private double compactnessFactor;
	private Point2 centerPoint;
	private boolean sortEdges;
	private final Map<Orientation, AlternateEngine> alternateEngines = new EnumMap<Orientation, AlternateEngine>(Orientation.class);

	/**
	 * Lays the whole graph out and returns the bounds of the result.
	 */
	protected abstract Rect2 executeLayout();

	/**
	 * Lays the graph out keeping the frames it already has, except for elements marked
	 * incremental. Engines that cannot do so lay the whole graph out.
	 */
	public Rect2 executeLayoutIncremental() {
		return executeLayout();
	}

	public void performLayout(boolean incremental) {
		// An alternate engine registered for the current orientation replaces the subclass's
		// layout entirely, full or incremental.
		AlternateEngine alternate = alternateEngines.get(orientation);
		Rect2 bounds;
		if (alternate != null) {
			bounds = incremental ? alternate.executeLayoutIncremental() : alternate.executeLayout();
		} else {
			bounds = incremental ? executeLayoutIncremental() : executeLayout();
		}
		// With no bounds or no alignment frame, the layout stays where the engine placed it.
		if (bounds != null && alignmentFrame != null) {
			// Bounds at (10, 20) aligned to an origin of (0, 0) give a delta of (-10, -20),
			// applied to every frame, every bend point and the centre point.
			Delta2 delta = bounds.alignTo(alignmentFrame, alignment).origin.subtract(bounds.origin);
			// An empty delta skips rewriting every frame and polyline attribute.
			if (!delta.isEmpty()) {
				moveLayout(delta);
			}
		}
	}

	private void moveLayout(Delta2 delta) {
		for (Vertex vertex : graph.vertices()) {
			Rect2 frame = getFrame(vertex);
			// Vertices without a frame keep none; only placed elements move.
			if (frame != null) setFrame(vertex, frame.add(delta));
		}
		for (Edge edge : graph.edges()) {
			Point2List polyline = getPolyline(edge);
			if (polyline != null) {
				// A new list is stored, so the polyline object held before is not changed in
				// place.
				Point2List moved = new Point2List(polyline.size());
				for (Point2 p : polyline) moved.add(p.add(delta));
				setPolyline(edge, moved);
			}
		}
		// The centre point moves with the content, so a radial layout stays centred on it.
		if (centerPoint != null) centerPoint = centerPoint.add(delta);
	}

	public void addAlternateEngine(Orientation orientation, AlternateEngine engine) {
		// There is one engine per orientation; registering again replaces the earlier one.
		alternateEngines.put(orientation, engine);
	}

	public Graph getGraph() {
		return graph;
	}

	public void setGraph(Graph graph) {
		this.graph = graph;
	}

	public void setAlignmentFrame(Rect2 alignmentFrame) {
		this.alignmentFrame = alignmentFrame;
	}

	/**
	 * How the bounds of the result are aligned to the alignment frame, in the bits that
	 * Rect2.alignTo reads.
	 */
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public Orientation getOrientation() {
		return orientation;
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}

	public Bias getBias() {
		return bias;
	}

	public void setBias(Bias bias) {
		this.bias = bias;
	}

	/**
	 * The edge attribute that marks back edges, which are left out of the ranking.
	 */
	public String getBackEdgeAtribute() {
		return backEdgeAttribute;
	}

	public void setBackEdgeAttribute(String backEdgeAttribute) {
		this.backEdgeAttribute = backEdgeAttribute;
	}

	/**
	 * From 0 (relaxed) to 1 (compact).
	 */
	public double getCompactnessFactor() {
		return compactnessFactor;
	}

	public void setCompactnessFactor(double compactnessFactor) {
		this.compactnessFactor = compactnessFactor;
	}

	/**
	 * The point a radial layout is centred on, or null.
	 */
	public Point2 getCenterPoint() {
		return centerPoint;
	}

	public void setCenterPoint(Point2 centerPoint) {
		this.centerPoint = centerPoint;
	}

	public void setSortEdges(boolean sortEdges) {
		this.sortEdges = sortEdges;
	}

	/**
	 * The order an element was added in, which keeps edges and vertices in insertion order.
	 */
	protected int getInOrder(GraphElement element) {
		// Both orders default to the EID value; subclasses may override either.
		return element.eid().value();
	}

	protected int getOutOrder(GraphElement element) {
		return element.eid().value();
	}

	@SuppressWarnings("unchecked")
	public K getKey(GraphElement element) {
		// The cast is unchecked, so a value not set through setKey fails only where the caller
		// uses it as K.
		return (K)graph.getAttribute(element, KEY);
	}

	public void setKey(GraphElement element, K key) {
		graph.setAttribute(element, KEY, key, null);
	}

	public String getDebugString(Vertex vertex) {
		return (String)graph.getAttribute(vertex, DEBUG_STRING);
	}

	public void setDebugString(Vertex vertex, String debugString) {
		graph.setAttribute(vertex, DEBUG_STRING, debugString, null);
	}

	public Delta2 getSize(Vertex vertex) {
		// This is null when unset, and the layout subclass reads it for every vertex without a
		// check.
		return (Delta2)graph.getAttribute(vertex, SIZE);
	}

	public void setSize(Vertex vertex, Delta2 size) {
		graph.setAttribute(vertex, SIZE, size, null);
	}

	public Insets2 getInsets(Vertex vertex) {
		Insets2 insets = (Insets2)graph.getAttribute(vertex, INSETS);
		// A missing insets attribute reads as Insets2.ZERO, so callers need no null check.
		return insets != null ? insets : Insets2.ZERO;
	}

	public void setInsets(Vertex vertex, Insets2 insets) {
		graph.setAttribute(vertex, INSETS, insets, null);
	}

	/**
	 * Whether the element is new to an incremental layout and is to be placed afresh.
	 */
	public boolean getIncremental(GraphElement element) {
		// A missing or non-Boolean attribute reads as false.
		return Boolean.TRUE.equals(graph.getAttribute(element, INCREMENTAL));
	}

	public void setIncremental(GraphElement element, boolean incremental) {
		graph.setAttribute(element, INCREMENTAL, Boolean.valueOf(incremental), null);
	}

	public Rect2 getFrame(Vertex vertex) {
		return getFrame(graph, vertex);
	}

	/**
	 * The frame a layout gave the vertex of the graph, which may be an earlier layout's graph.
	 */
	public static Rect2 getFrame(Graph graph, Vertex vertex) {
		// Static so frames can be read from a graph other than this engine's.
		return (Rect2)graph.getAttribute(vertex, FRAME);
	}

	public void setFrame(Vertex vertex, Rect2 frame) {
		graph.setAttribute(vertex, FRAME, frame, null);
	}

	public Point2List getPolyline(Edge edge) {
		return (Point2List)graph.getAttribute(edge, POLYLINE);
	}

	public void setPolyline(Edge edge, Point2List polyline) {
		graph.setAttribute(edge, POLYLINE, polyline, null);
	}
}
