package layout.orthogonal.grouping;

import app.graph.algo.PathAlgorithms;
import app.geom.Dimension2;
import app.geom.NodeBox;
import app.geom.Point3;
import app.geom.Polyline;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.layout.GraphKeys;
import app.graph.layout.GraphLayoutUtils;
import app.layout.planar.GroupingListener;
import app.routing.order.EdgeIntMap;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * An instance keeps its state from one group call to the matching ungroup; each group call
 * replaces every map field.
 */
public class GroupingManager {
	/**
	 * Key under which group registers the dummy-node-to-NodeGroup map as a graph data provider;
	 * ungroup removes it again.
	 */
	public static final Object DUMMY_GROUP_KEY = "y.layout.orthogonal.mixed.GroupingManager: Dummy Node Group";
	protected static final int SPACING_FACTOR = 2;
	/**
	 * Width and height given to every dummy node that group creates.
	 */
	protected static final Dimension2 DUMMY_SIZE = new Dimension2(2.0, 2.0);

	private boolean groupingEnabled = false;
	/**
	 * Group key at the source end of each edge, copied from the source data provider; group also
	 * sets it on the dummy and replacement edges it adds.
	 */
	private EdgeMap sourceGroups = null;
	/**
	 * Group key at the target end of each edge, filled the same way from the target data provider.
	 */
	private EdgeMap targetGroups = null;
	/**
	 * Original edges that group removed from the graph; ungroup reinserts exactly these. It stays
	 * null until group has run, which is what ungroup tests.
	 */
	private EdgeList groupedEdges = null;
	/**
	 * Dummy edges joining a dummy node to its real node; the replacement edges made in the second
	 * pass of group are not added here.
	 */
	private EdgeList newEdges = null;
	/**
	 * EdgeTrace of every edge that existed when group started, keyed by that edge.
	 */
	private EdgeMap edgeTraces = null;
	/**
	 * Set to true for each dummy edge and each replacement edge that group creates.
	 */
	private EdgeMap dummyFlags = null;
	/**
	 * Maps each dummy node to the NodeGroup it bundles; computeEdgeFlags reads the group key
	 * through it.
	 */
	private IntNodeMap nodeGroups = null;
	private ArrayList listeners = new ArrayList();

	/** The size of the dummy nodes that join grouped edges. */
	public Dimension2 getDummySize() {
		return DUMMY_SIZE;
	}

	/**
	 * Null until group has run.
	 */
	public EdgeMap getDummyFlags() {
		return dummyFlags;
	}

	public boolean isGroupingEnabled() {
		return groupingEnabled;
	}

	public void setGroupingEnabled(boolean enabled) {
		this.groupingEnabled = enabled;
	}

	public void addListener(GroupingListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes only the first occurrence, so a listener added twice stays registered once.
	 */
	public void removeListener(GroupingListener listener) {
		int index = listeners.indexOf(listener);
		if (index >= 0) {
			listeners.remove(index);
		}
	}

	/**
	 * Called once per replaced edge with its trace edges in path order: source-side dummy edge,
	 * replacement, target-side dummy edge, skipping any that are absent.
	 */
	protected void notifyEdgesInserted(Edge2 originalEdge, Edge2[] newEdges) {
		for (int i = 0; i < listeners.size(); i++) {
			GroupingListener listener = (GroupingListener) listeners.get(i);
			listener.splitEdge(originalEdge, newEdges);
		}
	}

	/**
	 * The reverse notification, sent by ungroup for each reinserted original with the same trace
	 * edges it was split into.
	 */
	protected void notifyEdgesRemoved(Edge2[] deletedEdges, Edge2 replacementEdge) {
		for (int i = 0; i < listeners.size(); i++) {
			GroupingListener listener = (GroupingListener) listeners.get(i);
			listener.mergeEdge(deletedEdges, replacementEdge);
		}
	}

	/**
	 * A null data provider leaves that key map unfilled. The dummyNodeFlags and priorities maps
	 * must accept the new dummy nodes, because each one gets a flag and priority 1.
	 */
	public void group(Graph2 graph, IntNodeMap dummyNodeFlags, BoolDataProvider sourceGroupDP, BoolDataProvider targetGroupDP, IntNodeMap priorities) {
		nodeGroups = graph.createNodeMap();
		graph.setDataProvider(DUMMY_GROUP_KEY, nodeGroups);
		sourceGroups = graph.createEdgeMap();
		if (sourceGroupDP != null) {
			for (EdgeCursor c = graph.edges(); c.ok();) {
				Edge2 edge = c.edge();
				sourceGroups.set(edge, sourceGroupDP.get(edge));
				c.next();
			}
		}

		targetGroups = graph.createEdgeMap();
		if (targetGroupDP != null) {
			for (EdgeCursor c = graph.edges(); c.ok();) {
				Edge2 edge = c.edge();
				targetGroups.set(edge, targetGroupDP.get(edge));
				c.next();
			}
		}
		// Nodes and edges are captured here, so the dummy nodes and edges added later are never
		// bucketed or replaced.
		Node2[] nodes = graph.getNodeArray();
		Edge2[] edges = graph.edgeArray();

		newEdges = new EdgeList();
		HashMap groups = new HashMap();
		EdgeMap sourceDummies = graph.createEdgeMap();
		EdgeMap targetDummies = graph.createEdgeMap();
		dummyFlags = graph.createEdgeMap();
		edgeTraces = graph.createEdgeMap();

		// Only the edges present now get a trace; the dummy and replacement edges created below
		// have none.
		for (EdgeCursor ec = graph.edges(); ec.ok();) {
			edgeTraces.set(ec.current(), new EdgeTrace());
			ec.next();
		}

		for (int i = 0; i < nodes.length; i++) {
			Node2 currentNode = nodes[i];
			// Buckets are rebuilt for each node, so a bucket never spans two nodes.
			groups.clear();

			GroupKey gk;
			// Each incident edge goes into the bucket of the key at this node's end. NodeGroup's
			// sourceEdges receive edges entering the node and targetEdges edges leaving it. A null
			// key is a valid HashMap key and forms its own bucket.
			for (EdgeCursor c = currentNode.edges(); c.ok();) {
				Edge2 e = c.edge();
				// get sources group-key or targets group-key, how seems to be more appropriate?
				if (e.source() == currentNode) {
					gk = (GroupKey) sourceGroups.get(e);
				} else {
					gk = (GroupKey) targetGroups.get(e);
				}

				NodeGroup ng;
				if (groups.containsKey(gk)) {
					ng = (NodeGroup) groups.get(gk);
				} else {
					ng = new NodeGroup(currentNode, gk);
					groups.put(gk, ng);
				}
				if (e.target() == currentNode) {
					ng.addSourceEdge(e);
				} else {
					ng.addTargetEdge(e);
				}
				c.next();
			}

			for (Iterator it = groups.keySet().iterator(); it.hasNext();) {
				NodeGroup ng = (NodeGroup) groups.get(it.next());
				GroupKey key = ng.getGroupKey();
				Point3 newPoint = Point3.ORIGIN;
				// Buckets with a null key or a non-overlapping key are left alone. Vertical keys
				// bundle entering and leaving edges separately; other keys bundle all edges at
				// this node through one dummy.
				if ((key != null) && key.isOverlapping()) {
					if (key.isVertical()) {
						if (ng.getSourceEdgeCount() > 1) {
							// ar should be filled, as only a part of sourceEdges
							// becomes part of the unified edge:
							EdgeList ar = new EdgeList();
							if (groupingEnabled) {
								// Keeps only the entering edges whose last path point is shared by
								// the most edges, and places the dummy there. Example: end points
								// (10,0), (10,0) and (20,0) give ar with the first two edges and
								// newPoint (10,0).
								newPoint = chooseMostCommonPoint(graph, ng, ar, false);
								// separateOverlaps only looks at the bucket's entering edges,
								// whichever branch calls it.
								separateOverlaps(graph, ng);
							} else {
								// With grouping disabled every entering edge is bundled, and the
								// dummy stays centred at ORIGIN.
								ar = ng.sourceEdges;
							}

							// Fewer than two edges in ar means no end point is shared, so no dummy
							// is made and those edges keep their path.
							if (ar.size() > 1) {
								Node2 n = graph.createNode();
								graph.setSize(n, DUMMY_SIZE.width(), DUMMY_SIZE.height());
								priorities.set(n, 1);
								graph.setCenter(n, newPoint.x, newPoint.y);
								dummyNodeFlags.set(n, true);
								// reverse link:
								nodeGroups.set(n, ng);
								// The dummy edge points into the real node, as the bundled
								// entering edges do, and carries the key as its target key.
								Edge2 newEdge = graph.createEdge(n, currentNode);
								newEdges.add(newEdge);
								dummyFlags.set(newEdge, true);
								targetGroups.set(newEdge, key);
								for (EdgeCursor cc = ar.cursor(); cc.ok();) {
									Edge2 e = cc.edge();
									EdgeTrace et = (EdgeTrace) edgeTraces.get(e);
									// Several originals record the same dummy edge as their target
									// trace; the actual rewiring happens in the second pass.
									targetDummies.set(e, n);
									et.setTargetTrace(newEdge);
									cc.next();
								}
							}
						}
						if (ng.getTargetEdgeCount() > 1) {
							EdgeList ar = new EdgeList(); // see above
							if (groupingEnabled) {
								// For leaving edges the first path point, the end at this node,
								// decides the shared point.
								newPoint = chooseMostCommonPoint(graph, ng, ar, true);
								separateOverlaps(graph, ng);
							} else {
								ar = ng.targetEdges;
							}

							if (ar.size() > 1) {
								Node2 n = graph.createNode();
								dummyNodeFlags.set(n, true);
								// reverse link:
								nodeGroups.set(n, ng);
								graph.setSize(n, DUMMY_SIZE.width(), DUMMY_SIZE.height());
								priorities.set(n, 1);
								graph.setCenter(n, newPoint.x, newPoint.y);
								// Leaving edges are bundled through an edge from the real node to
								// the dummy, which carries the key as its source key.
								Edge2 newEdge = graph.createEdge(currentNode, n);
								newEdges.add(newEdge);
								dummyFlags.set(newEdge, true);
								sourceGroups.set(newEdge, key);
								// This loop runs over the target edges collected in ar, so only
								// those edges are rerouted through the dummy node.
								for (EdgeCursor cc = ar.cursor(); cc.ok();) {
									Edge2 e = cc.edge();
									EdgeTrace et = (EdgeTrace) edgeTraces.get(e);
									sourceDummies.set(e, n);
									et.setSourceTrace(newEdge);
									cc.next();
								}
							}
						}
					} else { // horizontal group
						// Horizontal bundles take every edge at the node, entering and leaving,
						// and skip the common-point search, so the dummy sits at ORIGIN and no
						// overlap separation runs.
						if (ng.getTotalEdgeCount() > 1) {
							EdgeList ar = new EdgeList(); // see above
							ar = ng.getAllEdges();
							if (ar.size() > 1) {
								Node2 n = graph.createNode();
								graph.setSize(n, DUMMY_SIZE.width(), DUMMY_SIZE.height());
								priorities.set(n, 1);
								graph.setCenter(n, newPoint.x, newPoint.y);
								dummyNodeFlags.set(n, true);
								// reverse link:
								nodeGroups.set(n, ng);
								// This single dummy edge always points into the real node. The
								// loop records it as the target trace of entering edges and the
								// source trace of leaving edges, and addBends later walks it
								// backwards for the leaving ones.
								Edge2 newEdge = graph.createEdge(n, currentNode);
								newEdges.add(newEdge);
								dummyFlags.set(newEdge, true);
								targetGroups.set(newEdge, key);
								for (EdgeCursor cc = ar.cursor(); cc.ok();) {
									Edge2 e = cc.edge();
									EdgeTrace et = (EdgeTrace) edgeTraces.get(e);
									if (e.target() == currentNode) {
										targetDummies.set(e, n);
										et.setTargetTrace(newEdge);
									} else {
										sourceDummies.set(e, n);
										et.setSourceTrace(newEdge);
									}
									cc.next();
								}
							}
						}
					} // horizontal
				}
			}
		} // for

		// Second pass: every edge with a dummy at either end is replaced by a new edge between the
		// dummy(s) and the remaining real end. The original edge is taken out of the graph and kept
		// in groupedEdges so that ungroup can restore it.
		groupedEdges = new EdgeList();
		// May be null, in which case no edge data is carried over to the replacements.
		EdgeMap edgeData = (EdgeMap) graph.getDataProvider(GraphKeys.EDGE_DATA);
		for (int i = 0; i < edges.length; i++) {
			// Only edges from the captured array are examined, so the dummy edges made above are
			// never replaced.
			Edge2 currentEdge = edges[i];
			// should be same group, but better look at both
			GroupKey groupSource = (GroupKey) sourceGroups.get(currentEdge);
			GroupKey groupTarget = (GroupKey) targetGroups.get(currentEdge);
			Node2 sourceDummy = (Node2) sourceDummies.get(currentEdge);
			Node2 targetDummy = (Node2) targetDummies.get(currentEdge);
			if ((sourceDummy != null) || (targetDummy != null)) {
				Edge2 newEdge = null;
				if ((sourceDummy != null) && (targetDummy != null)) {
					// Both ends grouped: the new edge runs from the source-side dummy to the target-side dummy.
					newEdge = graph.createEdge(sourceDummy, targetDummy);
					// In this case no bends are carried over, whatever groupingEnabled is.
					sourceGroups.set(newEdge, groupSource);
					targetGroups.set(newEdge, groupTarget);
				} else if (sourceDummy != null) {
					// Only the source end moved to a dummy, so the replacement keeps the original
					// target.
					newEdge = graph.createEdge(sourceDummy, currentEdge.target());
					sourceGroups.set(newEdge, groupSource);
					if (groupingEnabled) {
						EdgePath oldPath = graph.getEdgePath(currentEdge);
						Vector v = new Vector();
						Point3 old_p = graph.getSourcePoint(currentEdge);
						// Walks the old path from its last point down to index 1, dropping index 0
						// and any point equal to the one kept before it, starting the comparison
						// at the old source point. Example: p0 p1 p1 p2 gives p2, p1, which the
						// reversal below turns into p1, p2.
						for (int k = 1, dim = oldPath.size(); k < dim; k++) {
							Point3 bp = oldPath.pointAt(dim - k);
							if (!bp.equals(old_p)) {
								v.addElement(bp);
								old_p = bp;
							}
						}
						graph.setSourcePoint(newEdge, graph.getSourcePoint(currentEdge));
						graph.setSourcePointRelative(newEdge, Point3.ORIGIN);
						graph.setBends(newEdge, (new Polyline(v)).reversed().points());
						GraphLayoutUtils.clipEdge(graph, newEdge);
					}
				} else if (targetDummy != null) {
					newEdge = graph.createEdge(currentEdge.source(), targetDummy);
					targetGroups.set(newEdge, groupTarget);
					if (groupingEnabled) {
						EdgePath oldPath = graph.getEdgePath(currentEdge);
						Vector v = new Vector();
						Point3 old_p = graph.getTargetPoint(currentEdge);
						// Mirrors the walk above: points 0 to size-2 in order with the last point
						// dropped, duplicates skipped starting from the old target point, so no
						// reversal is needed.
						for (int k = 0; k < oldPath.size() - 1; k++) {
							Point3 bp = oldPath.pointAt(k);
							if (!bp.equals(old_p)) {
								v.addElement(bp);
								old_p = bp;
							}
						}
						graph.setTargetPoint(newEdge, graph.getTargetPoint(currentEdge));
						graph.setTargetPointRelative(newEdge, Point3.ORIGIN);
						graph.setBends(newEdge, v);
						GraphLayoutUtils.clipEdge(graph, newEdge);
					}
				}
				// combine individual edge traces to one list and tell the listeners
				EdgeTrace et = (EdgeTrace) edgeTraces.get(currentEdge);
				// The trace now holds every edge that stands in for currentEdge.
				et.setOriginalTrace(newEdge);
				if (edgeData != null) {
					edgeData.set(newEdge, edgeData.get(currentEdge)); // get the old edge's data
				}
				dummyFlags.set(newEdge, true);
				// Listeners hear of the split while the original is still in the graph.
				notifyEdgesInserted(currentEdge, et.getEdges());

				// The original edge keeps no bends while grouped; rebuildBends rebuilds them from
				// the trace edges on ungroup.
				graph.getEdgePath(currentEdge).clear();
				graph.removeEdge(currentEdge);
				groupedEdges.add(currentEdge);
			} // if
		}

		// Only the per-edge dummy lookups are dropped; the key maps, traces and flags stay for
		// later calls.
		graph.disposeEdgeMap(sourceDummies);
		graph.disposeEdgeMap(targetDummies);
	}

	/**
	 * For a separable key, links the far source nodes of the bucket's entering edges whose boxes
	 * overlap, first along x and then along y, by adding plain edges between neighbours in sorted
	 * order. Only consecutive pairs are tested, so two overlapping nodes with a third sorted
	 * between them are not linked directly.
	 */
	void separateOverlaps(Graph2 graph, NodeGroup ng) {
		if (ng.getGroupKey().isSeparable()) {
			if (ng.getSourceEdgeCount() > 1) {
				EdgeList ar = new EdgeList(ng.getSourceEdgeCursor());
				ar.sort(new Comparator() {
					@Override
					public int compare(Object arg0, Object arg1) {
						Edge2 e0 = (Edge2) arg0;
						Node2 source0 = e0.source();
						Edge2 e1 = (Edge2) arg1;
						Node2 source1 = e1.source();
						// The double difference is cast to int, so centres less than 1.0 apart
						// compare as equal; 3.2 against 3.9 gives (int) -0.7, which is 0.
						return (int) (graph.getCenterX(source0) - graph.getCenterX(source1));
					}
				});
				EdgeCursor ec = ar.cursor();
				Edge2 prev = ec.edge();
				NodeBox prev_box = getBox(graph, prev.source());
				NodeBox box;
				ec.next();
				while (ec.ok()) {
					Edge2 curr = ec.edge();
					box = getBox(graph, curr.source());
					// The intervals are compared strictly, so boxes that only touch, such as x
					// from 0 to 10 and from 10 to 20, are not linked. An edge is added only when
					// none yet runs from prev's source to curr's source.
					if ((prev_box.x < box.x + box.width) && (box.x < prev_box.x + prev_box.width)
							&& (prev.source().getEdgeTo(curr.source()) == null)) {
						// These edges are not recorded in newEdges, dummyFlags or groupedEdges.
						graph.createEdge(prev.source(), curr.source());
					}
					prev = curr;
					prev_box = box;
					ec.next();
				}

				// The same pass for vertical overlap, sorted by centre y.
				ar.sort(new Comparator() {
					public int compare(Object arg0, Object arg1) {
						Edge2 e0 = (Edge2) arg0;
						Node2 source0 = e0.source();
						Edge2 e1 = (Edge2) arg1;
						Node2 source1 = e1.source();
						return (int) (graph.getCenterY(source0) - graph.getCenterY(source1));
					}
				});
				ec = ar.cursor();
				prev = ec.edge();
				prev_box = getBox(graph, prev.source());
				ec.next();
				while (ec.ok()) {
					Edge2 curr = ec.edge();
					box = getBox(graph, curr.source());
					if ((prev_box.y < box.y + box.height) && (box.y < prev_box.y + prev_box.height)
							&& (prev.source().getEdgeTo(curr.source()) == null)) {
						graph.createEdge(prev.source(), curr.source());
					}
					prev = curr;
					prev_box = box;
					ec.next();
				}
			}
		}
	}

	/**
	 * Counts the end points of the group's edges and returns the point shared by the most edges,
	 * or ORIGIN if no edge has a path. The ar list gets only the edges at the winning point.
	 * Iteration order over the HashMap decides ties.
	 */
	Point3 chooseMostCommonPoint(Graph2 graph, NodeGroup ng, EdgeList ar, boolean source) {
		// Edges with an empty path are ignored. Points are grouped through Point3's equals and
		// hashCode, so only exactly equal coordinates count as shared.
		Point3 result = Point3.ORIGIN;
		HashMap hash = new HashMap();
		EdgeCursor ec = source ? ng.getTargetEdgeCursor() : ng.getSourceEdgeCursor();
		while (ec.ok()) {
			Edge2 e = ec.edge();
			EdgePath ep = graph.getEdgePath(e);
			if (ep.size() > 0) {
				// When source is true, leaving edges and their first point are used; otherwise
				// entering edges and their last point are used. Either way this is the end at the
				// group's node.
				Point3 p = source ? ep.pointAt(0) : ep.pointAt(ep.size() - 1);
				ArrayList ar2 = (ArrayList) hash.get(p);
				if (ar2 == null) {
					ArrayList a = new ArrayList();
					a.add(e);
					hash.put(p, a);
				} else {
					ar2.add(e);
				}
			}
			ec.next();
		}

		int max = 0;
		for (Iterator it = hash.keySet().iterator(); it.hasNext();) {
			Point3 p = (Point3) it.next();
			ArrayList curr = (ArrayList) hash.get(p);
			int currdim = curr.size();
			// Only a strictly larger bucket replaces the current best; if no point is shared, ar
			// ends with a single edge.
			if (currdim > max) {
				max = currdim;
				result = p;
				ar.clear();
				ar.addAll(curr);
			}
		}
		return result;
	}

	/**
	 * Does nothing before group has run. Each grouped edge is put back, and the listeners are told
	 * which replacement edges stood for it. After that the bends are rebuilt and the dummy nodes
	 * are removed; removing a dummy node also removes its edges.
	 */
	public void ungroup(Graph2 graph, IntNodeMap dummyNodeFlags) {
		if (groupedEdges == null) {
			return;
		}

		// The originals are reinserted before the dummy nodes go, so rebuildBends can still read
		// dummy centres and the trace edges' paths.
		for (EdgeCursor c = groupedEdges.cursor(); c.ok();) {
			Edge2 e = c.edge();
			graph.insertEdge(e);
			// Listeners get the same trace edges they were given in notifyEdgesInserted.
			notifyEdgesRemoved(((EdgeTrace) edgeTraces.get(e)).getEdges(), e);
			c.next();
		}

		this.rebuildBends(graph);

		for (NodeCursor c = graph.nodes(); c.ok();) {
			Node2 n = c.node();
			if (dummyNodeFlags.getBool(n)) {
				graph.removeNode(n);
			}
			c.next();
		}

		// After this, computeEdgeFlags can no longer read the dummy groups.
		graph.removeDataProvider(DUMMY_GROUP_KEY);
		graph.disposeNodeMap(nodeGroups);
	}

	/**
	 * Marks an edge as fixed (flag 1, weight 0) if either end's group key is fixed; all other
	 * edges get weight 5. Here separableEdges is set from the target-side key only, because key was
	 * reassigned to it.
	 */
	public void computeEdgeFlags(Graph2 graph, EdgeIntMap flag, EdgeMap separableEdges, IntNodeMap dummyNodeFlags, EdgeMap markedAddedEdges) {
		// Fixed edges get weight 0.0 and all others 5.0, read by the spanning tree computation
		// below.
		EdgeMap weightDP = graph.createEdgeMap();
		for (EdgeCursor ec = graph.edges(); ec.ok();) {
			Edge2 e = ec.edge();
			weightDP.set(e, 5.0);
			boolean fixed_src, fixed_tar;
			GroupKey key = (GroupKey) sourceGroups.get(e);
			fixed_src = key != null ? key.isFixed() : false;
			key = (GroupKey) targetGroups.get(e);
			fixed_tar = key != null ? key.isFixed() : false;
			if (fixed_src || fixed_tar) {
				flag.setSide(e, 1);
				weightDP.set(e, 0.0);
			} else {
				flag.setSide(e, 0);
			}
			if ((key != null) && key.isSeparable()) {
				separableEdges.set(e, true);
			} else {
				separableEdges.set(e, false);
			}
			ec.next();
		}
		// In the spanning tree, edges on tree paths that lead to a fixed edge also become
		// fixed. propagateFlags prunes from onTree the branches with no fixed edge.
		EdgeList treeEdges = PathAlgorithms.spanningTree(graph, weightDP);
		graph.disposeEdgeMap(weightDP);
		// Both arrays are indexed by edge index, which assumes indices run from 0 to below
		// edgeCount.
		boolean[] onTree = new boolean[graph.edgeCount()];
		for (EdgeCursor ec = treeEdges.cursor(); ec.ok();) {
			onTree[ec.edge().index()] = true;
			ec.next();
		}
		boolean[] visited = new boolean[graph.edgeCount()];
		if (treeEdges.size() > 0) {
			for (EdgeCursor ec = treeEdges.cursor(); ec.ok();) {
				Edge2 e = ec.edge();
				// Each fixed tree edge not yet reached starts a depth-first walk from its source;
				// visited then marks every tree edge reached.
				if (!visited[e.index()] && (flag.getSide(e) != 0)) {
					propagateFlags(e.source(), onTree, visited, flag);
				}
				ec.next();
			}
			for (EdgeCursor ec = treeEdges.cursor(); ec.ok();) {
				Edge2 e = ec.edge();
				// A tree edge that was reached and not pruned lies on a path to a fixed edge, so
				// it becomes fixed too.
				if (visited[e.index()] && onTree[e.index()]) {
					if (flag.getSide(e) == 0) {
						flag.setSide(e, 1);
					}
				}
				ec.next();
			}
		}

		// mark edges adjacent to dummy nodes of fixed groups as fixed
		for (NodeCursor nc = graph.nodes(); nc.ok();) {
			Node2 node = nc.node();
			// Every dummy node reaching this point must have its NodeGroup set by group, because
			// getGroupKey is called on it.
			if (dummyNodeFlags.getBool(node)) {
				EdgeCursor ec = node.edges();
				ec.current();
				if (((NodeGroup) nodeGroups.get(node)).getGroupKey().isFixed()) {
					for (; ec.ok();) {
						Edge2 adjacent = ec.edge();
						if (flag.getSide(adjacent) == 0) {
							// Only edges newly fixed here are marked in markedAddedEdges; edges
							// already flagged stay unmarked.
							flag.setSide(adjacent, 1);
							markedAddedEdges.set(adjacent, true);
						}
						ec.next();
					}
				}
			}
			nc.next();
		}
	}

	/**
	 * Returns whether the tree reached from current through unvisited tree edges holds a flagged
	 * edge; if not, current's unflagged edges are taken off onTree. Example: a leaf whose single
	 * tree edge is unflagged returns false and removes that edge, so its parent sees false from
	 * that branch.
	 */
	private boolean propagateFlags(Node2 current, boolean[] onTree, boolean[] visited, EdgeIntMap flag) {
		boolean result = false;
		for (EdgeCursor ec1 = current.edges(); ec1.ok();) {
			Edge2 e = ec1.edge();
			if (onTree[e.index()] && !visited[e.index()]) {
				visited[e.index()] = true;
				Node2 opp = e.opposite(current);
				// The recursion runs first, so every branch is visited even after result is
				// already true.
				result = propagateFlags(opp, onTree, visited, flag) || result;
				if (flag.getSide(e) != 0) {
					result = true;
				}
			}
			ec1.next();
		}
		if (!result) {
			for (EdgeCursor ec1 = current.edges(); ec1.ok();) {
				Edge2 e = ec1.edge();
				if (flag.getSide(e) == 0) {
					onTree[e.index()] = false;
				}
				ec1.next();
			}
		}
		return result;
	}

	/**
	 * Points the target port one unit left when the last path point lies left of the target
	 * centre, and one unit right otherwise; an empty path is left unchanged.
	 */
	private static void orientDummyBend(Graph2 graph, Edge2 dummyEdge) {
		EdgePath ep = graph.getEdgePath(dummyEdge);
		if (ep.size() > 0) {
			if (ep.pointAt(ep.size() - 1).getX() < graph.getCenterX(dummyEdge.target())) {
				graph.setTargetPointRelative(dummyEdge, new Point3(-1.0, 0.0));
			} else {
				graph.setTargetPointRelative(dummyEdge, new Point3(1.0, 0.0));
			}
		}
	}

	/**
	 * Registers the four maps that group creates with the given graph; before group runs they are
	 * null.
	 */
	public void registerMaps(app.graph.model.Graph2 graph) {
		graph.addEdgeMap(edgeTraces);
		graph.addEdgeMap(dummyFlags);
		graph.addEdgeMap(sourceGroups);
		graph.addEdgeMap(targetGroups);
	}

	/**
	 * Each original path is rebuilt from scratch by appending its trace edges in path order:
	 * source side, replacement, target side. A shared dummy edge is read once for each original
	 * that uses it.
	 */
	void rebuildBends(Graph2 graph) {
		for (EdgeCursor c = groupedEdges.cursor(); c.ok();) {
			Edge2 original = c.edge();
			graph.getEdgePath(original).clear();
			EdgeTrace et = (EdgeTrace) edgeTraces.get(original);
			addBends(graph, original, et.getSourceTrace());
			addBends(graph, original, et.getOriginalTrace());
			addBends(graph, original, et.getTargetTrace());
			c.next();
		}
	}

	/**
	 * Appends one trace edge to the original's path, choosing its direction by the end it shares
	 * with the original. Example: for an original u to w with target dummy n, the replacement u to
	 * n matches the source and sets the start port, its bends and n's centre; the dummy edge n to
	 * w then matches the target and adds its bends and the end port.
	 */
	private void addBends(Graph2 graph, Edge2 original, Edge2 newEdge) {
		if (newEdge == null) {
			return;
		}

		Polyline pl = new Polyline(graph.getBends(newEdge));
		EdgePath path = graph.getEdgePath(original);
		if (newEdge.source() == original.source()) {
			Point3[] bends = pl.getPoints();
			// The port where the trace edge leaves the original source becomes the path start.
			addPath(path, graph.getEdgePath(newEdge), true, true);
			for (int i = 0; i < bends.length; i++) {
				path.addPoint(bends[i].getX(), bends[i].getY());
			}
			path.addPoint(graph.getCenterX(newEdge.target()), graph.getCenterY(newEdge.target()));
		} else if (newEdge.target() == original.target()) {
			Point3[] bends = pl.getPoints();
			// Skips the dummy centre when the previous trace edge already ended there.
			if (!path.pointAt(path.size() - 1).equals(graph.getCenter(newEdge.source()))) {
				path.addPoint(graph.getCenterX(newEdge.source()), graph.getCenterY(newEdge.source()));
			}
			for (int i = 0; i < bends.length; i++) {
				path.addPoint(bends[i].getX(), bends[i].getY());
			}
			addPath(path, graph.getEdgePath(newEdge), false, false);
		} else if (newEdge.source() == original.target()) {
			// This trace edge runs opposite to the original, so its bends are reversed.
			Point3[] bends = pl.reversed().getPoints();
			if (!path.pointAt(0).equals(graph.getCenter(newEdge.target()))) {
				path.addPoint(graph.getCenterX(newEdge.target()), graph.getCenterY(newEdge.target()));
			}
			for (int i = 0; i < bends.length; i++) {
				path.addPoint(bends[i].getX(), bends[i].getY());
			}
			addPath(path, graph.getEdgePath(newEdge), true, false);
		} else if (newEdge.target() == original.source()) {
			Point3[] bends = pl.reversed().getPoints();
			// A trace edge into the original source, such as a horizontal group's dummy edge at a
			// leaving edge, supplies the start port from its end and is walked backwards.
			addPath(path, graph.getEdgePath(newEdge), false, true);
			for (int i = 0; i < bends.length; i++) {
				path.addPoint(bends[i].getX(), bends[i].getY());
			}
			path.addPoint(graph.getCenterX(newEdge.source()), graph.getCenterY(newEdge.source()));
		} else {
			// Neither end is shared, as with a replacement running between two dummies, so both
			// dummy centres frame the bends.
			path.addPoint(graph.getCenterX(newEdge.source()), graph.getCenterY(newEdge.source()));
			Point3[] bends = pl.getPoints();
			for (int i = 0; i < bends.length; i++) {
				path.addPoint(bends[i].getX(), bends[i].getY());
			}
			path.addPoint(graph.getCenterX(newEdge.target()), graph.getCenterY(newEdge.target()));
		}
	}

	/**
	 * Box of v from the graph's x, y, width and height, used by the overlap tests.
	 */
	private static NodeBox getBox(Graph2 graph, Node2 v) {
		return new NodeBox(graph.getX(v), graph.getY(v), graph.getWidth(v), graph.getHeight(v));
	}

	/**
	 * Gives the path, at its start (front) or its end, the port of the other path at the node both
	 * share: the other's start if reversed, else its end.
	 */
	private static void addPath(EdgePath path, EdgePath other, boolean reversed, boolean front) {
		Point3 port = reversed ? other.start() : other.end();
		if (front) {
			path.setStart(port);
		} else {
			path.setEnd(port);
		}
	}

	/**
	 * Holds up to three edges standing in for one original: the dummy edge at its source end, the
	 * replacement, and the dummy edge at its target end. One dummy edge may appear in several
	 * traces.
	 */
	class EdgeTrace {
		Edge2 sourceTrace;
		Edge2 targetTrace;
		Edge2 originalTrace;

		/**
		 * The order follows the path from source to target and null entries are skipped, so for a
		 * replaced edge the array holds one to three edges.
		 */
		public Edge2[] getEdges() {
			EdgeList result = new EdgeList();
			if (sourceTrace != null) {
				result.add(sourceTrace);
			}
			if (originalTrace != null) {
				result.add(originalTrace);
			}
			if (targetTrace != null) {
				result.add(targetTrace);
			}
			return (Edge2[]) result.toArray(new Edge2[0]);
		}

		public void setSourceTrace(Edge2 e) {
			sourceTrace = e;
		}

		public Edge2 getSourceTrace() {
			return sourceTrace;
		}

		public void setTargetTrace(Edge2 e) {
			targetTrace = e;
		}

		public Edge2 getTargetTrace() {
			return targetTrace;
		}

		public void setOriginalTrace(Edge2 e) {
			originalTrace = e;
		}

		public Edge2 getOriginalTrace() {
			return originalTrace;
		}

		public String toString() {
			return new StringBuffer("\nedge contains:").append("\n  source trace: ").append(sourceTrace)
					.append("\n  original trace: ").append(originalTrace).append("\n  target trace: ").append(targetTrace).append("\n").toString();
		}
	}

	/**
	 * The edges at one node that share one group key. The names follow the far end: group puts
	 * edges entering the node into sourceEdges and edges leaving it into targetEdges.
	 */
	public class NodeGroup {
		EdgeList sourceEdges = new EdgeList();
		EdgeList targetEdges = new EdgeList();
		GroupKey groupKey;
		Node2 node;

		public NodeGroup(Node2 n, GroupKey key) {
			groupKey = key;
			this.node = n;
		}

		public GroupKey getGroupKey() {
			return groupKey;
		}

		/**
		 * Returns a fresh list with entering edges first; changing it leaves the group unchanged.
		 */
		public EdgeList getAllEdges() {
			EdgeList el = new EdgeList();
			el.addFromCursor(this.getSourceEdgeCursor());
			el.addFromCursor(this.getTargetEdgeCursor());
			return el;
		}

		public Node2 getNode() {
			return node;
		}

		/**
		 * Builds a new list on each call.
		 */
		public EdgeCursor getAllEdgeCursor() {
			return this.getAllEdges().cursor();
		}

		public EdgeCursor getSourceEdgeCursor() {
			return sourceEdges.cursor();
		}

		public EdgeCursor getTargetEdgeCursor() {
			return targetEdges.cursor();
		}

		public int getTotalEdgeCount() {
			return this.getSourceEdgeCount() + this.getTargetEdgeCount();
		}

		public int getSourceEdgeCount() {
			return sourceEdges.size();
		}

		public int getTargetEdgeCount() {
			return targetEdges.size();
		}

		public void addSourceEdge(Edge2 e) {
			sourceEdges.add(e);
		}

		public void addTargetEdge(Edge2 e) {
			targetEdges.add(e);
		}
	}
}
