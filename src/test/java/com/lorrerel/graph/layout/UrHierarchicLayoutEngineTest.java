/*
 * Lays the same four-vertex graph out with UrHierarchicLayoutEngine in three orientations. It
 * checks that ranks run along the orientation, frames don't overlap, the reported bounds hold
 * every frame, the result is aligned inside the alignment frame, and right-to-left edge ends sit
 * on the facing sides of their vertices. layOut runs executeLayout first, then performLayout after
 * the alignment frame is set.
 */
package com.lorrerel.graph.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.geom.Point2List;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.Graph;
import com.lorrerel.graph.Vertex;

import org.junit.jupiter.api.Test;

class UrHierarchicLayoutEngineTest {
	private static boolean overlap(Rect2 a, Rect2 b) {
		// Strict comparisons, so frames that only share an edge don't count as overlapping.
		return a.xMin() < b.xMax() && b.xMin() < a.xMax() && a.yMin() < b.yMax() && b.yMin() < a.yMax();
	}

	/**
	 * a -> b -> c, a -> c and a -> d: a in the first rank, b and d in the second, c in the third.
	 */
	private static Vertex[] layOut(LayoutEngine.Orientation orientation, LayoutEngine<Object> engine) {
		Graph graph = new Graph();
		Vertex[] v = new Vertex[4];
		for (int i = 0; i < v.length; i++) {
			v[i] = graph.addVertex(null);
		}
		graph.addEdge(v[0], v[1], null);
		graph.addEdge(v[1], v[2], null);
		graph.addEdge(v[0], v[2], null);
		graph.addEdge(v[0], v[3], null);
		engine.setGraph(graph);
		for (Vertex vertex : v) {
			// Every vertex gets the same 60 by 30 size, so rank spacing does not depend on size.
			engine.setSize(vertex, new Delta2(60, 30));
		}
		engine.setOrientation(orientation);
		engine.setBias(LayoutEngine.Bias.START);
		// the bounds the engine reports hold every vertex
		Rect2 bounds = engine.executeLayout();
		for (Vertex vertex : v) {
			Rect2 f = engine.getFrame(vertex);
			assertTrue(f.xMin() >= bounds.xMin() && f.xMax() <= bounds.xMax() && f.yMin() >= bounds.yMin() && f.yMax() <= bounds.yMax(), orientation + " " + f + " in " + bounds);
		}
		engine.setAlignmentFrame(new Rect2(10, 10, 1000, 1000, false));
		engine.setAlignment(73);
		// The frames the tests read come from this second run, made after the alignment was set.
		engine.performLayout(false);
		return v;
	}

	@Test
	void ranksFollowTheOrientationWithoutOverlap() {
		for (LayoutEngine.Orientation orientation : new LayoutEngine.Orientation[] {LayoutEngine.Orientation.LEFT_TO_RIGHT, LayoutEngine.Orientation.TOP_TO_BOTTOM, LayoutEngine.Orientation.RIGHT_TO_LEFT}) {
			UrHierarchicLayoutEngine engine = new UrHierarchicLayoutEngine();
			Vertex[] v = layOut(orientation, engine);
			Rect2[] f = new Rect2[v.length];
			for (int i = 0; i < v.length; i++) {
				f[i] = engine.getFrame(v[i]);
			}
			switch (orientation) {
				case LEFT_TO_RIGHT:
					// Each rank lies wholly right of the one before it: a ends before b starts,
					// and b before c.
					assertTrue(f[0].xMax() <= f[1].xMin() && f[1].xMax() <= f[2].xMin(), orientation.name());
					// b and d share the second rank, so their left edges line up.
					assertTrue(f[3].xMin() == f[1].xMin(), orientation.name());
					break;
				case RIGHT_TO_LEFT:
					// The mirror image: each rank lies wholly left of the one before it.
					assertTrue(f[0].xMin() >= f[1].xMax() && f[1].xMin() >= f[2].xMax(), orientation.name());
					break;
				default:
					// TOP_TO_BOTTOM: the ranks stack downwards.
					assertTrue(f[0].yMax() <= f[1].yMin() && f[1].yMax() <= f[2].yMin(), orientation.name());
			}
			Rect2 bounds = f[0];
			for (int i = 0; i < f.length; i++) {
				// The union of all four frames is the drawn area checked against the alignment
				// frame below.
				bounds = bounds.unionNoEmpty(f[i]);
				// Each pair is checked once, with j after i.
				for (int j = i + 1; j < f.length; j++) {
					assertFalse(overlap(f[i], f[j]), orientation + " " + i + " " + j);
				}
			}
			// aligned to the top left of the alignment frame, less the margin the layout keeps
			assertTrue(bounds.xMin() >= 10 && bounds.yMin() >= 10 && bounds.xMin() < 50 && bounds.yMin() < 50, orientation + " " + bounds);
		}
	}

	@Test
	void rightToLeftEdgesLeaveTheSourcesLeftSideAndEnterTheTargetsRightSide() {
		UrHierarchicLayoutEngine engine = new UrHierarchicLayoutEngine();
		Vertex[] v = layOut(LayoutEngine.Orientation.RIGHT_TO_LEFT, engine);
		Graph graph = engine.getGraph();
		// Picks a->b among a's out-edges; get() fails the test if that edge is missing.
		Edge ab = graph.outEdges(v[0]).stream().filter(e -> graph.target(e) == v[1]).findFirst().get();
		Point2List points = engine.getPolyline(ab);
		// Right to left, the first polyline point lies on a's left side and the last on b's right
		// side; only x is compared.
		assertEquals(engine.getFrame(v[0]).xMin(), points.get(0).x, 1e-6);
		assertEquals(engine.getFrame(v[1]).xMax(), points.get(points.size() - 1).x, 1e-6);
	}
}
