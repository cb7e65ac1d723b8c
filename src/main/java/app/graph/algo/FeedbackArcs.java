/*
 * Finds edges whose removal breaks directed cycles. The greedy pass repeatedly takes the node with
 * the smallest min(in weight, out weight) from a NodeHeap, deletes every still-present edge at
 * that node, marks one side of those edges as back edges, and lowers the neighbours' heap keys.
 * During that pass, remaining per-node in and out weights live in arrays indexed by node index,
 * and a per-edge deleted flag is shared by both branches. The file also offers a finish-order test
 * for back edges and a depth-first search that extracts one cycle as an EdgeList.
 */
package app.graph.algo;

import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.util.DataProviders;
import app.graph.util.heap.NodeHeap;

public class FeedbackArcs {

	/**
	 * Passes a constant weight of 1, so nodes are compared by their counts of remaining in-edges
	 * and out-edges.
	 */
	public static void markFeedbackArcs(Graph2 g, EdgeMap isBackEdge) {
		markWeightedFeedbackArcs(g, isBackEdge, DataProviders.constant(new Double(1)));
	}

	/**
	 * isBackEdge is first reset to false for every edge, so callers need not clear it; afterwards
	 * only edges chosen by the elimination are true.
	 */
	public static void markWeightedFeedbackArcs(Graph2 g, EdgeMap isBackEdge, BoolDataProvider w) {
		EdgeCursor ec = g.edges();
		while (ec.ok()) {
			isBackEdge.set(ec.current(), false);
			ec.next();
		}

		// The arrays are indexed by edge and node index, so indices must lie in 0..count-1.
		boolean[] deleted = new boolean[g.edgeCount()];
		double[] outWeight = new double[g.nodeCount()];
		double[] inWeight = new double[g.nodeCount()];

		// nodes are removed in order of min(in weight, out weight)
		NodeHeap h = new NodeHeap(g);
		NodeCursor nc = g.nodes();
		while (nc.ok()) {
			Node2 v = nc.node();
			double sumIn = 0;
			double sumOut = 0;
			Edge2 e = v.firstOutEdge();
			while (e != null) {
				sumOut += w.getDouble(e);
				e = e.nextOutEdge();
			}
			e = v.firstInEdge();
			while (e != null) {
				sumIn += w.getDouble(e);
				e = e.nextInEdge();
			}
			// The key is the cheaper side to sacrifice; for example, in weight 3 and out weight 1
			// gives key 1.
			h.add(v, Math.min(sumOut, sumIn));
			outWeight[v.index()] = sumOut;
			inWeight[v.index()] = sumIn;
			nc.next();
		}

		while (h.isEmpty() == false) {
			Node2 v1 = h.removeMin();
			int i = v1.index();
			// A smaller in weight makes v1 act as a source, so its remaining in-edges are marked;
			// otherwise, ties included, its remaining out-edges are marked. Example: in 1 and out
			// 3 marks only the single in-edge.
			if (inWeight[i] < outWeight[i]) {

				Edge2 e = v1.firstOutEdge();
				while (e != null) {
					int k = e.index();
					Node2 target = e.target();
					// Edges already deleted at an earlier node are skipped, so each edge changes
					// weights and heap keys once.
					if (!deleted[k]) {
						int j = target.index();
						inWeight[j] -= w.getDouble(e);
						// The target lost incoming weight, so its key is refreshed at once to keep
						// the heap order valid.
						h.update(target, Math.min(inWeight[j], outWeight[j]));
						deleted[k] = true;
					}
					e = e.nextOutEdge();
				}
				e = v1.firstInEdge();
				while (e != null) {
					int k = e.index();
					Node2 u = e.source();
					if (!deleted[k]) {
						int j = u.index();
						outWeight[j] -= w.getDouble(e);
						isBackEdge.set(e, true);
						h.update(u, Math.min(inWeight[j], outWeight[j]));
						deleted[k] = true;
					}
					e = e.nextInEdge();
				}
			} else {

				Edge2 e = v1.firstOutEdge();
				while (e != null) {
					int k = e.index();
					Node2 v = e.target();
					if (!deleted[k]) {
						int j = v.index();
						inWeight[j] -= w.getDouble(e);
						isBackEdge.set(e, true);
						h.update(v, Math.min(inWeight[j], outWeight[j]));
						deleted[k] = true;
					}
					e = e.nextOutEdge();
				}
				e = v1.firstInEdge();
				while (e != null) {
					int k = e.index();
					Node2 u1 = e.source();
					if (!deleted[k]) {
						int j = u1.index();
						outWeight[j] -= w.getDouble(e);
						h.update(u1, Math.min(inWeight[j], outWeight[j]));
						deleted[k] = true;
					}
					e = e.nextInEdge();
				}
			}
		}
	}

	/**
	 * Every edge is written, so isBackEdge needs no reset; d receives the values from
	 * TopologicalOrder.finishOrder, indexed by node index.
	 */
	public static void markBackEdges(Graph2 g, EdgeMap isBackEdge) {
		int[] d = new int[g.nodeCount()];
		TopologicalOrder.finishOrder(g, d);
		EdgeCursor ec = g.edges();
		while (ec.ok()) {
			Edge2 e = ec.edge();
			isBackEdge.set(e, false);
			Node2 u = e.source();
			Node2 v = e.target();
			// Marks an edge whose source finishes before its target in the depth-first search.
			if (d[u.index()] < d[v.index()]) {
				isBackEdge.set(e, true);
			}
			ec.next();
		}
	}

	/**
	 * The list holds the current search path: a downward edge (up true) is added at the front, and
	 * onFinish removes the front edge. When a cycle is found, the list is frozen and returned as
	 * it stands.
	 */
	public static EdgeList findCycle(Graph2 g, boolean undirected) {
		final EdgeList cycle = new EdgeList();
		DepthFirstSearch DFS = new DepthFirstSearch() {
			boolean found = false;

			public void visitEdge(Edge2 e, Node2 v, boolean up) {
				if (found)
					return;
				// A back edge to an ACTIVE node closes a cycle. The kept path, newest edge first,
				// is trimmed to the part below v, and later events are ignored once found is set.
				if ((nodeState.get(v) == ACTIVE)) {
					found = true;
					// drop the path prefix that lies before v
					while (!cycle.isEmpty() && cycle.lastEdge().source() != v && cycle.lastEdge().target() != v) {
						cycle.removeLast();
					}
					// the edge into v is kept by the test above when v is not the root
					if (cycle.size() > 1) {
						Edge2 below = (Edge2) cycle.valueAt(cycle.size() - 2);
						if (below.source() == v || below.target() == v) {
							cycle.removeLast();
						}
					}
					// A self-loop is a cycle on its own, so the collected path is discarded and
					// only the loop remains.
					if (e.isLoop()) {
						cycle.clear();
					}
					// e closes the cycle and goes in front, next to the newest path edge.
					cycle.addFirst(e);
				} else {
					if (up) {
						cycle.addFirst(e);
					}
				}
			}

			public void onFinish(Edge2 e, Node2 v) {
				if (found)
					return;
				cycle.removeFirst();
			}
		};
		DFS.setUndirected(undirected);
		DFS.run(g);
		return cycle;
	}
}
