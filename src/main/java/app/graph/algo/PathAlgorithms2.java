/*
 * Path utilities over Graph2. They cover depth-first s-t paths, longest paths through a DFS
 * forest, longest paths found via a temporary source and sink, relaxation along a topological
 * list, reachability marks, and splitting a graph into maximal chains. Several methods create node
 * or edge maps on the graph and dispose them before returning. Others index plain arrays by node
 * index, so indices must run from 0 to nodeCount-1.
 */
package app.graph.algo;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.BoolDataProvider;
import app.graph.model.ListNode;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.graph.util.ArrayFactory;
import app.util.DefaultMap;

public class PathAlgorithms2 {

	/**
	 * pred stores, for each finished node, the DFS edge that led to it. The walk goes back from t
	 * through opposite ends until a node has no entry, and the path is kept only if that node is
	 * s. An unreached t gives an empty list.
	 */
	public static EdgeList findPath(Graph2 g, Node2 s, Node2 t, boolean ignoreDirections) {
		EdgeList path = new EdgeList();
		final IntNodeMap pred = g.createNodeMap();
		DepthFirstSearch dfs = new DepthFirstSearch() {
			public void onFinish(Edge2 e, Node2 p) {
				pred.set(p, e);
			}
		};
		dfs.setUndirected(ignoreDirections);
		dfs.setReverseOrder(false);
		dfs.run(g, s);
		Edge2 e = (Edge2) pred.get(t);
		if (e != null) {
			path.addFirst(e);
			Node2 v = e.opposite(t);
			while (pred.get(v) != null) {
				e = (Edge2) pred.get(v);
				if (e == null) {
					break;
				}
				v = e.opposite(v);
				path.addFirst(e);
			}
			if (v != s) {
				path.clear();
			}
		}
		g.disposeNodeMap(pred);
		return path;
	}

	/**
	 * For one node: the longest and second-longest edge counts into separate DFS child branches,
	 * and the first edge of each; both lengths start at 0.
	 */
	private static class NodeInfo {
		Edge2 bestEdge;
		Edge2 secondEdge;
		int bestLength;
		int secondLength;
	}

	/**
	 * Each finished child updates its parent's two best branch lengths, and the node with the
	 * largest best+second becomes the apex. The result follows bestEdge on one side and secondEdge
	 * then bestEdge on the other. Example: branches of 3 and 2 edges give a 5-edge path.
	 */
	public static EdgeList criticalPath(Graph2 g) {
		final NodeInfo[] infoArray = new NodeInfo[g.nodeCount()];
		for (int i = 0; i < infoArray.length; i++)
			infoArray[i] = new NodeInfo();
		DepthFirstSearch dfs = new DepthFirstSearch() {
			protected void onFinish(Edge2 e, Node2 v) {
				Node2 w = e.opposite(v);
				NodeInfo info1 = infoArray[w.index()];
				NodeInfo info2 = infoArray[v.index()];
				// The branch through child v is v's best length plus edge e; if it beats the
				// parent's best, the old best moves to second place.
				if (info2.bestLength + 1 > info1.bestLength) {
					info1.secondLength = info1.bestLength;
					info1.secondEdge = info1.bestEdge;
					info1.bestLength = info2.bestLength + 1;
					info1.bestEdge = e;
				} else if (info2.bestLength + 1 > info1.secondLength) {
					info1.secondLength = info2.bestLength + 1;
					info1.secondEdge = e;
				}
			}
		};
		dfs.setUndirected(true);
		dfs.run(g);

		int maxLength = -1;
		Node2 v = null;

		NodeCursor nc = g.nodes();
		while (nc.ok()) {
			Node2 v1 = nc.node();
			NodeInfo info = infoArray[v1.index()];
			if (info.bestLength + info.secondLength > maxLength) {
				maxLength = info.bestLength + info.secondLength;
				v = v1;
			}
			nc.next();
		}

		EdgeList path = new EdgeList();
		Node2 v1 = v;
		Edge2 e = infoArray[v1.index()].bestEdge;

		while (e != null) {
			path.add(e);
			v1 = e.opposite(v1);
			e = infoArray[v1.index()].bestEdge;
		}

		v1 = v;
		e = infoArray[v1.index()].secondEdge;

		while (e != null) {
			// This side is added at the front, so the list runs from one end through v to the
			// other end.
			path.addFirst(e);
			v1 = e.opposite(v1);
			e = infoArray[v1.index()].bestEdge;
		}
		return path;
	}

	/**
	 * Every node in the zeroInDegree list starts at -100 and s starts at 0. Each edge flagged in
	 * reach raises its target's value when dv+c is larger, so d holds longest distances from s
	 * when the list is a topological order.
	 */
	public static void computePotentials(Graph2 g, Node2 s, EdgeMap c, IntNodeMap d, EdgeMap reach) {
		NodeList2 queue = TopologicalOrder.zeroInDegree(g);
		NodeCursor nc = queue.cursor();
		while (nc.ok()) {
			Node2 v = (Node2) nc.current();
			d.set(v, -100.0D);
			nc.next();
		}
		d.set(s, 0.0D);
		// relax the marked edges in the order of the list
		nc = queue.cursor();
		while (nc.ok()) {
			Node2 v = (Node2) nc.current();
			double dv = d.getDouble(v);
			EdgeCursor ec = v.edges();
			while (ec.ok()) {
				Edge2 e = (Edge2) ec.current();
				if ((reach.getBool(e)) && (dv + c.getDouble(e) > d.getDouble(e.target()))) {
					d.set(e.target(), dv + c.getDouble(e));
				}
				ec.next();
			}
			nc.next();
		}
	}

	public static EdgeList longestUnitPath(Graph2 g) {
		return longestWeightedPath(g, new DefaultMap() {
			public int getInt(Object edge) {
				return 1;
			}
		});
	}

	/**
	 * Links a temporary source to every node without in-edges and every node without out-edges to
	 * a temporary sink, all with weight 0. Edges are then relaxed in zeroInDegree order, recording
	 * in pred the edge that gave each node its best value.
	 */
	public static EdgeList longestWeightedPath(Graph2 g, BoolDataProvider c) {
		// temporary source and sink, removed again at the end
		Node2 s = g.createNode();
		Node2 t = g.createNode();
		IntNodeMap pred = g.createNodeMap();
		IntNodeMap d = g.createNodeMap();
		EdgeMap res = g.createEdgeMap();
		NodeCursor nc;
		EdgeCursor ec = g.edges();
		while (ec.ok()) {
			res.set(ec.current(), c.getInt(ec.current()));
			ec.next();
		}
		// Distances start at -1, so an edge of weight 0 or more from a processed node improves
		// them.
		d.set(t, -1);
		nc = g.nodes();
		while (nc.ok()) {
			Node2 v = nc.node();
			if ((v != s) && (v != t)) {
				d.set(v, -1);
				// Both degree tests run before that node's new edges exist; s and t are skipped,
				// so they are never linked to each other.
				if (v.inDegree() == 0) {
					Edge2 e = g.createEdge(s, v);
					res.set(e, 0);
				}
				if (v.outDegree() == 0) {
					Edge2 e = g.createEdge(v, t);
					res.set(e, 0);
				}
			}
			nc.next();
		}

		NodeList2 queue = TopologicalOrder.zeroInDegree(g);
		while (!queue.isEmpty()) {
			Node2 v = queue.removeFirst();
			int dv = d.getInt(v);
			EdgeCursor c1 = v.edges();
			while (c1.ok()) {
				Edge2 e = c1.edge();
				Node2 w = e.target();
				int dw = d.getInt(w);
				if (dv + res.getInt(e) > dw) {
					d.set(w, dv + res.getInt(e));
					pred.set(w, e);
				}
				c1.next();
			}
		}
		Edge2 e;
		EdgeList path = new EdgeList();
		// Walks back from the node before t and stops at the edge from s. The zero-weight edges at
		// s and t are therefore left out, and the edges appear from the sink end toward the source
		// end.
		for (Node2 v = ((Edge2) pred.get(t)).source(); v != s; v = e.source()) {
			e = (Edge2) pred.get(v);
			if (e.source() == s) {
				break;
			}
			path.add(e);
		}

		g.removeNode(s);
		g.removeNode(t);
		g.disposeNodeMap(d);
		g.disposeNodeMap(pred);
		g.disposeEdgeMap(res);
		return path;
	}

	/**
	 * Builds a node sequence by shared endpoints, not by edge direction; an empty path gives no
	 * nodes and a single edge gives its source then target.
	 */
	public static NodeList2 pathToNodes(EdgeList path) {
		NodeList2 nodes = new NodeList2();
		if (!path.isEmpty()) {
			ListNode cell = path.firstNode();
			Edge2 e = (Edge2) cell.value();
			if (path.size() > 1) {
				ListNode cell1 = cell.next();
				Edge2 e1 = (Edge2) cell1.value();
				Node2 v;
				// orient the first edge so that it leads into the second one
				if (e.source() != e1.source() && e.source() != e1.target()) {
					nodes.add(e.source());
					nodes.add(e.target());
					v = e.target();
				} else {
					nodes.add(e.target());
					nodes.add(e.source());
					v = e.source();
				}
				for (; cell1 != null; cell1 = cell1.next()) {
					v = ((Edge2) cell1.value()).opposite(v);
					nodes.add(v);
				}
			} else {
				nodes.add(e.source());
				nodes.add(e.target());
			}
		}
		return nodes;
	}

	/**
	 * A node's marks spread only when that node comes earlier in order than its targets, so order
	 * should be topological for the active edges; scanning stops when t is reached.
	 */
	public static boolean isReachable(Graph2 g, NodeList2 order, Node2 s, Node2 t, EdgeMap active) {
		IntNodeMap reached = g.createNodeMap();
		NodeCursor nc = g.nodes();
		while (nc.ok()) {
			reached.set(nc.current(), false);
			nc.next();
		}
		reached.set(s, true);
		NodeCursor oc = order.cursor();
		while (oc.ok()) {
			Node2 v = oc.node();
			if (v.equals(t)) {
				break;
			}
			if (reached.getBool(v)) {
				EdgeCursor ec = v.edges();
				while (ec.ok()) {
					if (active.getBool(ec.current())) {
						reached.set(ec.edge().target(), true);
					}
					ec.next();
				}
			}
			oc.next();
		}
		boolean result = reached.getBool(t);
		g.disposeNodeMap(reached);
		return result;
	}

	/**
	 * An edge is flagged when its source is reachable from s and t is reachable from its target,
	 * so it lies on some directed s-t walk.
	 */
	public static final void markEdgesOnPaths(Graph2 g, Node2 s, Node2 t, EdgeMap flag) {
		boolean[] reach = new boolean[g.nodeCount()];
		markForward(s, reach);
		boolean[] reach1 = new boolean[g.nodeCount()];
		markBackward(t, reach1);
		EdgeCursor ec = g.edges();
		while (ec.ok()) {
			Edge2 e = ec.edge();
			flag.set(e, (reach[e.source().index()] != false) && (reach1[e.target().index()] != false));
			ec.next();
		}
	}

	/**
	 * From each unvisited chain node, the chain is extended forward along e and backward along e1,
	 * and status marks visited nodes so each chain is emitted once. Nodes outside chains yield no
	 * list.
	 */
	public static EdgeList[] decomposePaths(Graph2 g, boolean singleDirection) {
		DoublyLinkedList list = new DoublyLinkedList();
		IntNodeMap status = ArrayFactory.wrap(new boolean[g.nodeCount()]);
		NodeCursor nc = g.nodes();
		while (nc.ok()) {
			Node2 v = nc.node();
			if ((status.getBool(v) == false)) {

				EdgeList path = new EdgeList();
				if (isChainNode(v, singleDirection)) {
					status.set(v, true);
					Edge2 e = PathAlgorithms2.getOtherEdge(v, null);
					// If v's first edge is a self-loop, there is no chain to walk and v is
					// skipped.
					if (e.isLoop() != false) {
						nc.next();
						continue;
					}
					Edge2 e1 = PathAlgorithms2.getOtherEdge(v, e);
					Node2 w = e.opposite(v);
					path.add(e);
					while ((isChainNode(w, singleDirection)) && (status.getBool(w) == false)) {
						status.set(w, true);
						e = PathAlgorithms2.getOtherEdge(w, e);
						path.add(e);
						w = e.opposite(w);
					}
					// If the forward walk came back to v, the chain is a cycle and already ends
					// with e1.
					if (w != v) {
						path.addFirst(e1);
					}
					w = e1.opposite(v);
					while ((isChainNode(w, singleDirection)) && (status.getBool(w) == false)) {
						status.set(w, true);
						e1 = PathAlgorithms2.getOtherEdge(w, e1);
						path.addFirst(e1);
						w = e1.opposite(w);
					}
				}
				if (path.size() > 0) {
					list.add(path);
				}
			}
			nc.next();
		}
		return (EdgeList[]) list.toArray(new EdgeList[list.size()]);
	}

	final static boolean isChainNode(Node2 v, boolean singleDirection) {
		if (singleDirection != false) {
			return (v.inDegree() == 1) && (v.outDegree() == 1);
		}
		return v.degree() == 2;
	}

	/**
	 * Tries the first in-edge, first out-edge, last out-edge and last in-edge in that order,
	 * returning the first one present that differs from e; with e null, it returns the first
	 * present edge.
	 */
	final static Edge2 getOtherEdge(Node2 v, Edge2 e) {
		Edge2 e1 = v.firstInEdge();
		if ((e1 != null) && (e1 != e)) {
			return e1;
		}
		e1 = v.firstOutEdge();
		if ((e1 != null) && (e1 != e)) {
			return e1;
		}
		e1 = v.lastOutEdge();
		if ((e1 != null) && (e1 != e)) {
			return e1;
		}
		e1 = v.lastInEdge();
		if ((e1 != null) && (e1 != e)) {
			return e1;
		}
		throw new IllegalStateException("otherEdge failed");
	}

	/**
	 * Recursive search over out-edges, marking by node index; depth grows with path length.
	 */
	private static void markForward(Node2 v, boolean[] reach) {
		reach[v.index()] = true;
		Edge2 e = v.firstOutEdge();
		while (e != null) {
			Node2 w = e.target();
			if (reach[w.index()] == false) {
				markForward(w, reach);
			}
			e = e.nextOutEdge();
		}
	}

	/**
	 * Applies the isChainNode test to every node and stops at the first node that fails; a graph
	 * with no nodes yields true.
	 */
	private static boolean isChainGraph(Graph2 g, boolean singleDirection) {
		if (singleDirection != false) {
			NodeCursor nc = g.nodes();
			while (nc.ok()) {
				if ((nc.node().inDegree() != 1) || (nc.node().outDegree() != 1)) {
					return false;
				}
				nc.next();
			}
			return true;
		}
		NodeCursor nc = g.nodes();
		while (nc.ok()) {
			if (nc.node().degree() != 2) {
				return false;
			}
			nc.next();
		}
		return true;
	}

	/**
	 * Mirror of markForward over in-edges, marking nodes from which v can be reached.
	 */
	private static void markBackward(Node2 v, boolean[] reach) {
		reach[v.index()] = true;
		Edge2 e = v.firstInEdge();
		while (e != null) {
			Node2 w = e.source();
			if (reach[w.index()] == false) {
				markBackward(w, reach);
			}
			e = e.nextInEdge();
		}
	}

}
