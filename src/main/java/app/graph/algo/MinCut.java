/*
 * Entry points for minimum cut and maximum flow, which hand the work to MinCutSolver and
 * MaxFlowSolver. A recursive residual search then marks the source side of the cut once a flow is
 * known.
 */
package app.graph.algo;

import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;

public class MinCut {

	public static int minCutDefaultSource(Graph2 g, BoolDataProvider sink, BoolDataProvider c, BoolDataProvider b,
			EdgeMap f, IntNodeMap sourceCut) {
		// A fresh edge map serves as the source data and is disposed right after solving.
		EdgeMap source = g.createEdgeMap();
		int value = minCutMultiSource(g, source, sink, c, b, f, sourceCut);
		g.disposeEdgeMap(source);
		return value;
	}

	public static int minCutMultiSource(Graph2 g, BoolDataProvider source, BoolDataProvider sink, BoolDataProvider c,
			BoolDataProvider b, EdgeMap f, IntNodeMap sourceCut) {
		return new MinCutSolver().solve(g, source, sink, c, b, f, sourceCut);
	}

	public static int minCutBetween(Graph2 g, Node2 s, Node2 t, BoolDataProvider c, BoolDataProvider b, EdgeMap f,
			IntNodeMap sourceCut) {
		return new MinCutSolver().solve(g, s, t, c, b, f, sourceCut);
	}

	public static int maxFlowValue(Graph2 g, Node2 s, Node2 t, BoolDataProvider c, EdgeMap f) {
		return new MaxFlowSolver().solve(g, s, t, c, f);
	}

	public static int maxFlowWithCut(Graph2 g, Node2 s, Node2 t, BoolDataProvider c, EdgeMap f, IntNodeMap sourceCut) {
		// The flow must exist first, because markReachable reads f to find residual edges; the
		// nodes it marks in sourceCut form the source side.
		int value = maxFlowValue(g, s, t, c, f);
		markReachable(g, s, c, f, sourceCut);
		return value;
	}

	// marks the nodes reachable from v over edges with remaining capacity
	static void markReachable(Graph2 g, Node2 v, BoolDataProvider capacity, BoolDataProvider flow, IntNodeMap r) {
		r.set(v, true);
		Edge2 e = v.firstOutEdge();
		while (e != null) {
			Node2 w = e.target();
			if ((r.getBool(w) == false) && (capacity.getInt(e) - flow.getInt(e) > 0)) {
				markReachable(g, w, capacity, flow, r);
			}
			e = e.nextOutEdge();
		}
		e = v.firstInEdge();
		while (e != null) {
			Node2 w = e.source();
			if ((r.getBool(w) == false) && (flow.getInt(e) > 0)) {
				markReachable(g, w, capacity, flow, r);
			}
			e = e.nextInEdge();
		}
	}

}
