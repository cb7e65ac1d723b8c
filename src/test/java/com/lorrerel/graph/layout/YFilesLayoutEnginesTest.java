package com.lorrerel.graph.layout;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Insets2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Point2List;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.Graph;
import com.lorrerel.graph.Vertex;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Lays a small graph out the way GraphComponent sets its engines up: the incremental hierarchic
 * engine with the organic engine for the inner and outer orientations.
 */
class YFilesLayoutEnginesTest {
	/**
	 * Set by each newEngine call and read by the helpers, so newEngine must run before any of
	 * them.
	 */
	private static Graph graph;
	private static Vertex[] v;

	/** a -> b -> c, a -> c and a -> d. */
	private static YFilesIncrementalLayoutEngine<Object> newEngine(LayoutEngine.Orientation orientation) {
		graph = new Graph();
		v = new Vertex[4];
		for (int i = 0; i < v.length; i++) {
			v[i] = graph.addVertex(null);
		}
		graph.addEdge(v[0], v[1], null);
		graph.addEdge(v[1], v[2], null);
		graph.addEdge(v[0], v[2], null);
		graph.addEdge(v[0], v[3], null);
		YFilesIncrementalLayoutEngine<Object> engine = new YFilesIncrementalLayoutEngine<Object>();
		// One organic engine, built on the incremental one, serves both the inner and the outer
		// orientations.
		YFilesOrganicLayoutEngine organic = new YFilesOrganicLayoutEngine(engine);
		engine.addAlternateEngine(LayoutEngine.Orientation.INNER_TO_OUTER, organic);
		engine.addAlternateEngine(LayoutEngine.Orientation.OUTER_TO_INNER, organic);
		engine.setGraph(graph);
		for (Vertex vertex : v) {
			engine.setSize(vertex, new Delta2(60, 30));
		}
		engine.setOrientation(orientation);
		engine.setCompactnessFactor(0.5);
		return engine;
	}

	private static void assertNoOverlap(LayoutEngine<?> engine, String what) {
		// Checks every ordered pair, so each pair is checked twice. A vertex is not compared with
		// itself because of a != b.
		for (Vertex a : graph.vertices()) {
			for (Vertex b : graph.vertices()) {
				Rect2 f = engine.getFrame(a);
				Rect2 g = engine.getFrame(b);
				assertNotNull(f, what);
				boolean overlap = f.xMin() < g.xMax() && g.xMin() < f.xMax() && f.yMin() < g.yMax() && g.yMin() < f.yMax();
				assertFalse(a != b && overlap, what + " " + f + " " + g);
			}
		}
	}

	/** How far the target of the edge lies beyond its source along the orientation. */
	private static double advance(LayoutEngine.Orientation orientation, Rect2 s, Rect2 t) {
		// Positive when the target starts beyond the far side of the source. Left to right, with s
		// from 0 to 60 and t from 100, it gives 40. Zero means touching. The default branch covers
		// bottom to top.
		switch (orientation) {
			case LEFT_TO_RIGHT:
				return t.xMin() - s.xMax();
			case RIGHT_TO_LEFT:
				return s.xMin() - t.xMax();
			case TOP_TO_BOTTOM:
				return t.yMin() - s.yMax();
			default:
				return s.yMin() - t.yMax();
		}
	}

	private static Rect2[] frames(LayoutEngine<?> engine) {
		Rect2[] frames = new Rect2[v.length];
		for (int i = 0; i < v.length; i++) {
			frames[i] = engine.getFrame(v[i]);
		}
		return frames;
	}

	/** The signs of the steps between the centres of the frames along and across the orientation. */
	private static double[] axes(LayoutEngine.Orientation orientation, Rect2 s, Rect2 t) {
		// Centres are rounded to whole units before the sign is taken. Offsets within half a unit
		// therefore count as 0, that is, as level.
		double dx = Math.signum(Math.rint(t.center().x - s.center().x));
		double dy = Math.signum(Math.rint(t.center().y - s.center().y));
		boolean h = orientation == LayoutEngine.Orientation.LEFT_TO_RIGHT || orientation == LayoutEngine.Orientation.RIGHT_TO_LEFT;
		// The first entry is the step along the flow and the second the step across it. Top to
		// bottom, x and y swap places.
		return new double[] {h ? dx : dy, h ? dy : dx};
	}

	@Test
	void hierarchicLayoutRunsAlongEachOrientation() {
		for (LayoutEngine.Orientation orientation : new LayoutEngine.Orientation[] {LayoutEngine.Orientation.LEFT_TO_RIGHT, LayoutEngine.Orientation.RIGHT_TO_LEFT, LayoutEngine.Orientation.TOP_TO_BOTTOM, LayoutEngine.Orientation.BOTTOM_TO_TOP}) {
			YFilesIncrementalLayoutEngine<Object> engine = newEngine(orientation);
			engine.performLayout(false);
			assertNoOverlap(engine, orientation.name());
			for (Edge edge : graph.edges()) {
				Rect2 s = engine.getFrame(graph.source(edge));
				Rect2 t = engine.getFrame(graph.target(edge));
				// Every edge must point forward, including a -> c, which skips a rank.
				assertTrue(advance(orientation, s, t) > 0, orientation + " " + s + " " + t);
				Point2List polyline = engine.getPolyline(edge);
				// Every route keeps at least its two end points.
				assertTrue(polyline.size() >= 2, orientation.name());
			}

			// a new vertex marked incremental is placed after its source; the kept ones keep their
			// layers and their order within the layers
			Rect2[] before = frames(engine);
			Vertex e = graph.addVertex(null);
			graph.addEdge(v[3], e, null);
			engine.setSize(e, new Delta2(60, 30));
			engine.setIncremental(e, true);
			engine.performLayout(true);
			assertNoOverlap(engine, orientation + " incremental");
			assertTrue(advance(orientation, engine.getFrame(v[3]), engine.getFrame(e)) > 0, orientation + " incremental");
			Rect2[] after = frames(engine);
			for (int i = 0; i < v.length; i++) {
				for (int j = 0; j < v.length; j++) {
					// The sign along the flow must not change, so the layers hold. Where two
					// vertices shared a layer (b[0] == 0), their order across it must also hold.
					double[] b = axes(orientation, before[i], before[j]);
					double[] a = axes(orientation, after[i], after[j]);
					assertEquals(b[0], a[0], orientation + " layers");
					assertTrue(b[0] != 0 || b[1] == a[1], orientation + " order");
				}
			}
		}
	}

	/**
	 * Adds a group vertex with its own size and insets of 15, then moves the members into it. The
	 * group goes into the static graph, so newEngine must run first.
	 */
	private static void group(LayoutEngine<?> engine, Vertex... members) throws Exception {
		Vertex group = graph.addVertex(null);
		graph.makeGroup(group, null);
		engine.setSize(group, new Delta2(60, 30));
		engine.setInsets(group, new Insets2(15));
		for (Vertex member : members) {
			graph.setParent(member, group, null);
		}
	}

	@Test
	void groupedGraphRunsWithTheFlowAndGroupsKeepApart() throws Exception {
		for (LayoutEngine.Orientation orientation : new LayoutEngine.Orientation[] {LayoutEngine.Orientation.LEFT_TO_RIGHT, LayoutEngine.Orientation.RIGHT_TO_LEFT, LayoutEngine.Orientation.TOP_TO_BOTTOM, LayoutEngine.Orientation.BOTTOM_TO_TOP}) {
			// a and b in one group, c in another, d outside
			YFilesIncrementalLayoutEngine<Object> incremental = newEngine(orientation);
			group(incremental, v[0], v[1]);
			group(incremental, v[2]);
			// Both engines lay out the same grouped graph. Each is given the graph and the
			// orientation before its run.
			for (LayoutEngine<?> engine : List.of(incremental, new YFilesLayoutEngine())) {
				engine.setGraph(graph);
				engine.setOrientation(orientation);
				engine.performLayout(false);
				String what = orientation + " " + engine.getClass().getSimpleName();
				for (Edge edge : graph.edges()) {
					Rect2 s = engine.getFrame(graph.source(edge));
					Rect2 t = engine.getFrame(graph.target(edge));
					assertTrue(advance(orientation, s, t) > 0, what);
					// an edge that leaves a group ends on its own nodes, not on the group's border
					Point2List polyline = engine.getPolyline(edge);
					// An offBorder of 0 puts the end on the vertex's own frame edge, neither
					// inside it nor on an enclosing group's border.
					assertEquals(0, offBorder(polyline.get(0), s), 1e-6, what + " " + polyline + " from " + s);
					assertEquals(0, offBorder(polyline.get(polyline.size() - 1), t), 1e-6, what + " " + polyline + " to " + t);
				}
				for (Vertex a : graph.vertices()) {
					for (Vertex b : graph.vertices()) {
						Rect2 f = engine.getFrame(a);
						Rect2 g = engine.getFrame(b);
						if (graph.parent(a) == b) {
							// A child lies within its parent when uniting the two leaves the
							// parent frame unchanged.
							assertEquals(g, g.unionNoEmpty(f), what + " " + f + " in " + g);
						} else if (a != b && !graph.ancestry(a).contains(b) && !graph.ancestry(b).contains(a)) {
							assertFalse(f.intersects(g), what + " " + f + " " + g);
						}
					}
				}
			}
		}
	}

	/** How far the point lies outside the frame, negative inside, 0 on its border. */
	private static double offBorder(Point2 p, Rect2 f) {
		return Math.max(Math.max(f.xMin() - p.x, p.x - f.xMax()), Math.max(f.yMin() - p.y, p.y - f.yMax()));
	}

	@Test
	void incrementalLayoutKeepsGroups() throws Exception {
		for (LayoutEngine.Orientation orientation : new LayoutEngine.Orientation[] {LayoutEngine.Orientation.LEFT_TO_RIGHT, LayoutEngine.Orientation.RIGHT_TO_LEFT, LayoutEngine.Orientation.TOP_TO_BOTTOM, LayoutEngine.Orientation.BOTTOM_TO_TOP}) {
			// a and b in one group, c in another, d outside; then e is added behind c in its group
			YFilesIncrementalLayoutEngine<Object> engine = newEngine(orientation);
			group(engine, v[0], v[1]);
			group(engine, v[2]);
			engine.performLayout(false);
			Rect2[] before = frames(engine);
			Vertex e = graph.addVertex(null);
			// e joins c's group before its edge is added, so the incremental run places it inside
			// that group.
			graph.setParent(e, graph.parent(v[2]), null);
			graph.addEdge(v[2], e, null);
			engine.setSize(e, new Delta2(60, 30));
			engine.setIncremental(e, true);
			engine.performLayout(true);
			Rect2[] after = frames(engine);
			for (int i = 0; i < v.length; i++) {
				for (int j = 0; j < v.length; j++) {
					// Here both signs must match for every pair, along the flow and across it.
					assertArrayEquals(axes(orientation, before[i], before[j]), axes(orientation, after[i], after[j]), orientation + " incremental");
				}
			}
			for (Edge edge : graph.edges()) {
				Rect2 s = engine.getFrame(graph.source(edge));
				Rect2 t = engine.getFrame(graph.target(edge));
				assertTrue(advance(orientation, s, t) > 0, orientation + " " + s + " " + t);
			}
		}
	}

	@Test
	void groupIsLayeredAsOneBlock() throws Exception {
		for (LayoutEngine.Orientation orientation : new LayoutEngine.Orientation[] {LayoutEngine.Orientation.LEFT_TO_RIGHT, LayoutEngine.Orientation.RIGHT_TO_LEFT, LayoutEngine.Orientation.TOP_TO_BOTTOM, LayoutEngine.Orientation.BOTTOM_TO_TOP}) {
			// a and c in one group, b and d outside: b of a -> b -> c cannot stand between a and c,
			// it goes before or after the group; a -> c and a -> d keep the flow
			group(newEngine(orientation), v[0], v[2]);
			YFilesLayoutEngine engine = new YFilesLayoutEngine();
			engine.setGraph(graph);
			engine.setOrientation(orientation);
			engine.performLayout(false);
			Rect2 b = engine.getFrame(v[1]);
			Rect2 g = engine.getFrame(graph.parent(v[0]));
			// b must fall wholly before or wholly after the group along the flow, never inside its
			// span.
			assertTrue(advance(orientation, b, g) > 0 || advance(orientation, g, b) > 0, orientation + " " + b + " " + g);
			assertTrue(advance(orientation, engine.getFrame(v[0]), engine.getFrame(v[2])) > 0, orientation.name());
			assertTrue(advance(orientation, engine.getFrame(v[0]), engine.getFrame(v[3])) > 0, orientation.name());
		}
	}

	@Test
	void organicLayoutCentersOnTheSingleRoot() {
		for (LayoutEngine.Orientation orientation : new LayoutEngine.Orientation[] {LayoutEngine.Orientation.INNER_TO_OUTER, LayoutEngine.Orientation.OUTER_TO_INNER}) {
			YFilesIncrementalLayoutEngine<Object> engine = newEngine(orientation);
			engine.performLayout(false);
			assertNoOverlap(engine, orientation.name());
			// inner to outer: a is the only vertex without incoming edges; outer to inner, c and d
			// have no outgoing ones, and an extra center node is laid out between them
			Point2 center = engine.getCenterPoint();
			if (orientation == LayoutEngine.Orientation.INNER_TO_OUTER) {
				// Inner to outer, the frame of a, the single root, is centred on the centre point.
				assertTrue(engine.getFrame(v[0]).center().distance(center) < 1e-6, orientation + " " + center);
			} else {
				for (Vertex vertex : graph.vertices()) {
					// Outer to inner, the centre belongs to the extra node, so no real vertex
					// covers it.
					assertFalse(engine.getFrame(vertex).contains(center), orientation + " " + center);
				}
			}

			// a new vertex marked incremental leaves the others in place
			Rect2[] before = frames(engine);
			Vertex e = graph.addVertex(null);
			graph.addEdge(v[3], e, null);
			engine.setSize(e, new Delta2(60, 30));
			engine.setIncremental(e, true);
			engine.performLayout(true);
			assertNoOverlap(engine, orientation + " incremental");
			for (int i = 0; i < v.length; i++) {
				// The old frames must stay exactly equal, not merely keep their order.
				assertEquals(before[i], engine.getFrame(v[i]), orientation + " incremental");
			}
		}
	}
}
