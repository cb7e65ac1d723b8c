/*
 * Boolean structural tests on a Graph2. Most of them delegate to TopologicalOrder,
 * ConnectivityCheck, GraphComponents, BipartiteChecker or GraphDecomposer, while the self-loop and
 * parallel-edge checks are done here with cursor loops.
 */
package app.graph.algo;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

public class GraphChecks {

	/**
	 * The answer is the return value of TopologicalOrder.compute; the order written into d is
	 * discarded.
	 */
	public static boolean isAcyclic(Graph2 g) {
		int[] d = new int[g.nodeCount()];
		return TopologicalOrder.compute(g, d);
	}

	public static boolean hasCycle(Graph2 g) {
		return isAcyclic(g) == false;
	}

	public static boolean isPlanar(Graph2 g) {
		return new ConnectivityCheck().testPlanarity(g);
	}

	public static boolean isConnected(Graph2 g) {
		return GraphComponents.isConnected(g);
	}

	public static boolean isStronglyConnected(Graph2 g) {
		return GraphComponents.isStronglyConnected(g);
	}

	public static boolean isBiconnected(Graph2 g) {
		return GraphComponents.isBiconnected(g);
	}

	public static boolean isBipartite(Graph2 g) {
		return BipartiteChecker.isBipartite(g);
	}

	public static boolean isTreeWithMaxDegree(Graph2 g, int k) {
		return GraphDecomposer.isTreeWithMaxDegree(g, k);
	}

	public static boolean isRootedTree(Graph2 g) {
		return GraphDecomposer.isRootedTree(g);
	}

	public static boolean isTree(final Graph2 g) {
		return GraphDecomposer.isTreeByTraversal(g);
	}

	public static boolean isLinearChain(Graph2 g) {
		return GraphDecomposer.isLinearChain(g);
	}

	/**
	 * Stops at the first loop edge; a graph with no edges yields true.
	 */
	public static boolean hasNoSelfLoops(Graph2 g) {
		EdgeCursor ec = g.edges();
		while (ec.ok()) {
			Edge2 e = ec.edge();
			if (e.isLoop())
				return false;
			ec.next();
		}
		return true;
	}

	/**
	 * One stamp array replaces per-node clearing: while scanning v, each successor w gets d[w] =
	 * v.index()+1, so seeing the same stamp twice means two edges v->w. The +1 keeps stamps away
	 * from the initial zeros. Example: v with index 0 and successors 2, 2 sets d[2]=1, then finds
	 * d[2]==1 and returns false.
	 */
	public static boolean hasNoParallelOutEdges(final Graph2 g) {
		final int[] d = new int[g.nodeCount()];
		NodeCursor nc = g.nodes();
		while (nc.ok()) {
			Node2 v = nc.node();
			int c = v.index() + 1;
			NodeCursor sc = v.successors();
			while (sc.ok()) {
				int w = sc.node().index();
				if (d[w] == c) {
					return false;
				} else {
					d[w] = c;
				}
				sc.next();
			}
			nc.next();
		}
		return true;
	}

	/**
	 * Same stamping scheme over predecessors, so it detects two edges u->v.
	 */
	public static boolean hasNoParallelInEdges(final Graph2 g) {
		final int[] d = new int[g.nodeCount()];
		NodeCursor nc = g.nodes();
		while (nc.ok()) {
			Node2 v = nc.node();
			int c = v.index() + 1;
			NodeCursor pc = v.predecessors();
			while (pc.ok()) {
				int w = pc.node().index();
				if (d[w] == c) {
					return false;
				} else {
					d[w] = c;
				}
				pc.next();
			}
			nc.next();
		}
		return true;
	}

}
