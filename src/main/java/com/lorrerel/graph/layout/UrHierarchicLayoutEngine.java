/*
 * Computes a layered layout for a graph that may contain nested groups, then writes a frame for
 * each graph vertex and a polyline for each graph edge. executeLayout runs every step in a fixed
 * order. It ranks vertices by longest path over the graph with back edges removed and splits edges
 * that span several ranks into chains of dummy vertices. It orders each rank by barycenter sweeps
 * that keep group members together, then stacks vertices inside each group from the deepest group
 * outwards and relaxes them with force-based sweeps. Finally it routes edges between attachment
 * zones. All of this works in an internal frame where x runs along ranks and y runs across them,
 * and an orientation flavor maps that frame to the requested direction on output.
 */
package com.lorrerel.graph.layout;

import com.lorrerel.ObjectFilter;
import com.lorrerel.Pair;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Insets2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Point2List;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.FilterEdgesAdaptor;
import com.lorrerel.graph.Graph;
import com.lorrerel.graph.GraphAlgorithm;
import com.lorrerel.graph.GroupRequiredException;
import com.lorrerel.graph.Vertex;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.Consumer;

/**
 * Edges flagged with the back-edge attribute are left out of the ranking and laid out reversed, so that the
 * graph is treated as a directed acyclic graph.
 */
public class UrHierarchicLayoutEngine extends LayoutEngine<Object> {
	/**
	 * Gates every printDebug call; the debug strings are still built by callers even when this is
	 * false.
	 */
	private static boolean PRINT_DEBUG = false;
	/**
	 * Gap in layout units between ranks and between stacked vertices; Region pads by a quarter or
	 * half of it, and edge stubs are SPACING * 3 / 8 = 15 units long under integer arithmetic.
	 */
	private static int SPACING = 40;
	/**
	 * Size given to each dummy vertex that carries a long edge through a rank; it is not passed
	 * through the flavor, so it applies directly in the internal frame.
	 */
	private static Delta2 EDGE_DUMMY_VERTEX_SIZE = new Delta2(10, 10);
	/**
	 * Size and insets of the synthetic containers that wrap runs of dummies sharing a parent
	 * group.
	 */
	private static Delta2 EDGE_DUMMY_GROUP_SIZE = new Delta2(20, 20);
	private static Insets2 EDGE_DUMMY_GROUP_INSETS = new Insets2(10);
	/**
	 * Default dummyType of vertices built from graph vertices; among synthetic vertices only
	 * DUMMY_SPACER ones count toward a rank's width in executeLayout.
	 */
	private static int DUMMY_NOT = 0;
	private static int DUMMY_SPACER = 1;
	private static int DUMMY_NESTING = 2;
	private static int DUMMY_GROUP = 3;

	private static void printDebug(String s) {
		if (PRINT_DEBUG)
			System.out.println(s);
	}

	/**
	 * Reset to -1 on each run and decremented after each use, so every dummy vertex, dummy edge
	 * and synthetic group gets a distinct negative id; code elsewhere treats eid < 0 as synthetic.
	 */
	private int dummyIndex;
	private Graph graph;
	private String backEdgeAttribute;

	private UrHierarchicLayoutEngine.UrOrientationFlavor flavor;
	private HashMap<EID, UrVertex> vertexMap;
	private HashMap<EID, UrGroup> groupMap;
	/**
	 * Every container group, synthetic ones included, sorted deepest first before crossing
	 * reduction so a nested group is always handled before the group that holds it.
	 */
	private Vector<UrGroup> groupsByDepth;
	private HashMap<EID, UrEdge> edgeMap;
	/**
	 * Highest rank in use; ranks run from 0 to this value.
	 */
	private int graphMaxRank;

	/**
	 * Bounds of the top-level layout in the internal frame; disposeAllMaps leaves it so
	 * executeLayout can mirror and return it.
	 */
	private Rect2 graphBounds;
	/**
	 * Non-container vertices, dummies included, bucketed by rank in ascending key order; the list
	 * order of a rank is the across-rank order that crossing reduction produces.
	 */
	private TreeMap<Integer, LinkedList<UrVertex>> allVerticesByRank;
	private Vector<Double> extentList;
	/**
	 * View of the graph without back edges, read only by the topological sorts.
	 */
	private AbstractGraph acyclicGraph;
	/**
	 * Orders by crossingNumber ascending; List.sort and Arrays.sort on objects are stable, so
	 * vertices with equal numbers keep their previous order.
	 */
	private Comparator<UrHierarchicLayoutEngine.UrVertex> crossingNumberComparator = new Comparator<UrHierarchicLayoutEngine.UrVertex>() {
		public int compare(UrVertex v1, UrVertex v2) {
			return v1.crossingNumber - v2.crossingNumber;
		}
	};
	/**
	 * Groups vertices by rank before crossing number, so the force sweeps visit one rank at a
	 * time.
	 */
	private Comparator<UrVertex> rankThenCrossingNumberComparator = new Comparator<UrVertex>() {
		public int compare(UrVertex v1, UrVertex v2) {
			if (v1.rank != v2.rank) {
				return v1.rank - v2.rank;
			}
			return (v1.crossingNumber - v2.crossingNumber);
		}
	};
	/**
	 * Placeholder for the top level when addDummyVerticesToEdge picks a group for each dummy;
	 * dummies mapped to its id 0 get no parent.
	 */
	private UrHierarchicLayoutEngine.UrGroup dummyTopLevelGroup = new UrGroup(0);
	/**
	 * Orders a vertex's successor edges by the vertical center of each target's predecessor zone,
	 * so attachment points follow the targets top to bottom. The int cast makes centers less than
	 * one unit apart compare equal, and the zones must already exist from makeEdgeZones.
	 */
	private static Comparator<UrHierarchicLayoutEngine.UrEdge> vertSuccEdgeZoneComp = new Comparator<UrHierarchicLayoutEngine.UrEdge>() {
		public int compare(UrEdge e1, UrEdge e2) {
			Rect2 r1 = e1.target.predEdgeZone;
			Rect2 r2 = e2.target.predEdgeZone;
			return (int) ((r1.origin.y + r1.size.dy / 2) - (r2.origin.y + r2.size.dy / 2));
		}
	};
	/**
	 * Same as the successor comparator, but for predecessor edges, keyed on each source's
	 * successor zone.
	 */
	private static Comparator<UrHierarchicLayoutEngine.UrEdge> vertPredEdgeZoneComp = new Comparator<UrHierarchicLayoutEngine.UrEdge>() {
		public int compare(UrEdge e1, UrEdge e2) {
			Rect2 r1 = e1.source.succEdgeZone;
			Rect2 r2 = e2.source.succEdgeZone;
			return (int) ((r1.origin.y + r1.size.dy / 2) - (r2.origin.y + r2.size.dy / 2));
		}
	};

	/**
	 * Releases the per-run maps after output is written; graphBounds and flavor stay because
	 * executeLayout reads them after copyLayoutToDestination returns.
	 */
	private void disposeAllMaps() {
		acyclicGraph = null;
		vertexMap.clear();
		vertexMap = null;
		groupMap.clear();
		groupMap = null;
		groupsByDepth.clear();
		groupsByDepth = null;
		edgeMap.clear();
		edgeMap = null;
		for (LinkedList<UrVertex> rankList : allVerticesByRank.values()) {
			rankList.clear();
		}
		allVerticesByRank.clear();
		allVerticesByRank = null;
	}

	/**
	 * The filter maps back edges to null and passes the rest, and the adaptor built on it is what
	 * orderedVertices and reverseOrderedVertices read, so this must run before them.
	 */
	private void setupAcyclicGraph() {
		ObjectFilter<Edge> filter = new ObjectFilter<Edge>() {
			public Edge filter(Edge edge) {
				return isBackEdge(edge) ? null : edge;
			}
		};
		acyclicGraph = new FilterEdgesAdaptor(graph, filter);
	}
	
	/**
	 * True only when a back-edge attribute name is set and the edge's value for it is Boolean
	 * true; a null name or missing value gives false, and a non-Boolean value fails the cast.
	 */
	private boolean isBackEdge(Edge edge) {
		boolean result = false;
		
		if (backEdgeAttribute != null) {
			Boolean value = (Boolean) graph.getAttribute(edge, backEdgeAttribute);
			result = (value != null && value.booleanValue());
		}
		
		return result;
	}

	public LinkedList<Vertex> orderedVertices() {
		return GraphAlgorithm.topologicalSort(acyclicGraph);
	}

	public LinkedList<Vertex> reverseOrderedVertices() {
		return GraphAlgorithm.reverseTopologicalSort(acyclicGraph);
	}

	public LinkedList<Vertex> orderedGroups() {
		return graph.orderedGroups();
	}

	/**
	 * Returns null when the orientation matches none of the four flavors, Rect2.ZERO when there
	 * are no vertices, and otherwise the mirrored bounds of the finished layout.
	 */
	protected Rect2 executeLayout() {
		dummyIndex = -1;
		graph = getGraph();
		backEdgeAttribute = getBackEdgeAtribute();
		vertexMap = new HashMap<EID, UrVertex>();
		groupMap = new HashMap<EID, UrGroup>();
		edgeMap = new HashMap<EID, UrEdge>();
		groupsByDepth = new Vector<UrGroup>();
		graphBounds = Rect2.ZERO;

		LayoutEngine.Orientation orientation = getOrientation();
		if (orientation == LayoutEngine.Orientation.LEFT_TO_RIGHT) {
			flavor = new LeftToRightFlavor();
		} else if (orientation == LayoutEngine.Orientation.RIGHT_TO_LEFT) {
			flavor = new RightToLeftFlavor();
		} else if (orientation == LayoutEngine.Orientation.TOP_TO_BOTTOM) {
			flavor = new TopToBottomFlavor();
		} else if (orientation == LayoutEngine.Orientation.BOTTOM_TO_TOP) {
			flavor = new BottomToTopFlavor();
		} else {
			return null;
		}

		// Must precede the sort below, which reads acyclicGraph.
		setupAcyclicGraph();

		LinkedList<Vertex> vertices;
		if (getBias().equals(LayoutEngine.Bias.START)) {
			vertices = orderedVertices();
		} else {
			vertices = reverseOrderedVertices();
		}

		if (vertices.size() == 0) {
			return Rect2.ZERO;
		}

		graphMaxRank = -1;

		// Vertices arrive in topological order, so under START bias every non-back predecessor is
		// ranked before its successors and each vertex takes one more than the largest predecessor
		// rank. Example: edges a→b, b→c, a→c give a=0, b=1, c=2. Under END bias the reverse order
		// and out-edges give the distance to the farthest sink instead.
		for (Vertex vertex : vertices) {
			UrVertex uv;
			// A GroupRequiredException anywhere in this block is caught and ignored; if the
			// constructor throws, the vertex never enters vertexMap.
			try {
				uv = new UrVertex(vertex);
				vertexMap.put(uv.eid, uv);
				// Groups with children become containers and are left unranked here, since
				// calcStats later takes their rank from their members; empty groups are ranked
				// like plain vertices.
				if (graph.isGroup(vertex)) {
					if (graph.childCount(vertex) > 0) {
						uv.isContainer = true;
						continue;
					} else {
						if (getBias().equals(LayoutEngine.Bias.START)) {
							for (Edge edge : graph.inEdges(vertex)) {
								if (isBackEdge(edge))
									continue;

								Vertex s = graph.source(edge);
								UrVertex uvs = vertexMap.get(s.eid());

								if (uvs.rank + 1 > uv.rank) {
									uv.rank = uvs.rank + 1;
								}
							}
						} else {
							for (Edge edge : graph.outEdges(vertex)) {
								if (isBackEdge(edge))
									continue;

								Vertex t = graph.target(edge);
								UrVertex uvt = vertexMap.get(t.eid());

								if (uvt.rank + 1 > uv.rank) {
									uv.rank = uvt.rank + 1;
								}
							}
						}
					}
				} else {
					if (getBias().equals(LayoutEngine.Bias.START)) {
						for (Edge edge : graph.inEdges(vertex)) {
							if (isBackEdge(edge))
								continue;

							Vertex s = graph.source(edge);
							UrVertex uvs = vertexMap.get(s.eid());

							if (uvs.rank + 1 > uv.rank) {
								uv.rank = uvs.rank + 1;
							}
						}
					} else {
						for (Edge edge : graph.outEdges(vertex)) {
							if (isBackEdge(edge))
								continue;

							Vertex t = graph.target(edge);
							UrVertex uvt = vertexMap.get(t.eid());

							if (uvt.rank + 1 > uv.rank) {
								uv.rank = uvt.rank + 1;
							}
						}
					}
				}

				if (uv.rank > graphMaxRank) {
					graphMaxRank = uv.rank;
				}
			} catch (GroupRequiredException e) {
			}
		}
		
		// Turns END distances into ranks so edges still point to higher ranks. Example: with
		// graphMaxRank 3 a sink at distance 0 gets rank 3. Container vertices are flipped too, but
		// calcStats overwrites their rank.
		if (getBias().equals(LayoutEngine.Bias.END)) {
			for (UrVertex uv : vertexMap.values()) {
				uv.rank = graphMaxRank - uv.rank;
			}
		}

		// Builds a UrGroup for each container, with insets mirrored into the internal frame, and
		// links each child back to the container vertex through parent.
		for (Vertex group : graph.groups()) {
			UrVertex uv = vertexMap.get(group.eid());
			if (uv.isContainer) {
				UrGroup ug = new UrGroup(group);
				ug.insets = flavor.mirror(getInsets(group));
				groupMap.put(ug.eid, ug);
				groupsByDepth.add(ug);
				try {
					for (Vertex child : graph.children(group)) {
						UrVertex c = vertexMap.get(child.eid());
						ug.children.add(c);
						c.parent = uv;
					}
				} catch (GroupRequiredException e) {
					e.printStackTrace();
				}
			}
		}


		// Each UrEdge registers itself in its endpoints' edge lists, with back edges reversed, so
		// every endpoint must already be in vertexMap.
		for (Edge edge : graph.edges()) {
			UrEdge uedge = new UrEdge(edge);
			edgeMap.put(uedge.eid, uedge);
		}

		// Only top-level groups start calcStats; it recurses into nested groups, so depth is 1 at
		// the top and each group's rank range covers all its descendants.
		for (UrGroup ug : groupMap.values()) {
			if (graph.parent(graph.vertexForEID(ug.eid)) == null) {
				ug.calcStats(0);
			}
		}

		// Long edges are gathered first because addDummyVerticesToEdge adds entries to edgeMap,
		// which cannot change while it is being iterated.
		Vector<UrEdge> longEdges = new Vector<UrEdge>();

		for (UrEdge ue : edgeMap.values()) {
			// After back edges are reversed, every edge must lead to a strictly higher rank.
			assert ue.target.rank - ue.source.rank > 0 : "Invalid source/target ranks: " + getDebugString((Vertex) graph.elementForEID(ue.source.eid)) + " "
					+ ue.source.rank + " " + getDebugString((Vertex) graph.elementForEID(ue.target.eid)) + " " + ue.target.rank;
			if (ue.target.rank - ue.source.rank > 1) {
				longEdges.add(ue);
			}
		}

		for (UrEdge ue : longEdges) {
			addDummyVerticesToEdge(ue, DUMMY_SPACER, true);
		}

		// The sort happens after dummy insertion because that step appends synthetic groups with
		// their own depths.
		groupsByDepth.sort(new Comparator<UrGroup>() {
			public int compare(UrGroup g1, UrGroup g2) {
				return g2.depth - g1.depth;
			}
		});

		allVerticesByRank = new TreeMap<Integer, LinkedList<UrVertex>>();

		buildAllVerticesByRank();

		// Running offset along the rank axis; each non-empty rank advances it by its width, its
		// group insets and SPACING.
		double rankPositioner = 0;

		TreeMap<Integer, LinkedList<UrVertex>> traversalMap;

		// With a negative direction the ranks are walked highest first, so the last rank sits
		// nearest the origin. In that case a separate reverse-ordered copy is used, and only that
		// copy is cleared afterwards.
		if (flavor.getDirection() < 0) {
			traversalMap = new TreeMap<Integer, LinkedList<UrVertex>>(Collections.reverseOrder());
			traversalMap.putAll(allVerticesByRank);
		} else {
			traversalMap = allVerticesByRank;
		}

		for (Integer rank : traversalMap.keySet()) {
			LinkedList<UrVertex> ll = traversalMap.get(rank);
			double maxWidth = 0;
			// Width here is dx, the extent along the rank axis in the internal frame; synthetic
			// vertices other than spacers are skipped.
			for (UrVertex uv : ll) {
				if (uv.eid.value() < 0 && !(uv.dummyType == DUMMY_SPACER))
					continue;

				double w = uv.size.dx;
				if (w > maxWidth) {
					maxWidth = w;
				}
			}
			if (maxWidth > 0) {
				double insetTop = 0;
				double insetBottom = 0;
				// Insets stack: when two nested groups both begin at this rank, both top insets
				// are added before the rank's vertices.
				for (UrGroup g : groupsByDepth) {
					if (g.minRank == rank.intValue()) {
						insetTop = insetTop + g.insets.getTop();						
					}
					if (g.maxRank == rank.intValue()) {
						insetBottom = insetBottom + g.insets.getBottom();						
					}
				}
				
				for (UrVertex uv : ll) {
					if (uv.eid.value() < 0 && !(uv.dummyType == DUMMY_SPACER))
						continue;

					// Centers each vertex in its rank's column. Example: positioner 200, insetTop
					// 10, maxWidth 100 and vertex width 60 give rankPos 200 + 10 + 20 = 230.
					uv.rankPos = rankPositioner + insetTop + (maxWidth - uv.size.dx) / 2;
				}
				rankPositioner += insetTop + maxWidth + insetBottom + SPACING;
			}
		}

		if (flavor.getDirection() < 0) {
			traversalMap.clear();
		}
		
		// Two rounds of barycenter ordering: ranks 1 up to the maximum are ordered by their
		// predecessors, then ranks below the maximum, downwards, by their successors.
		final int SWEEP_COUNT = 2;
		for (int s = 0; s < SWEEP_COUNT; s++) {
			for (int r = 1; r <= graphMaxRank; r++) {
				calculateCrossingNumbers(r, false);
			}
			for (int r = graphMaxRank - 1; r >= 0; r--) {
				calculateCrossingNumbers(r, true);
			}
		}

		printDebug("*****");

		// Renumbers every rank 0, 2, 4, … in final order; keeping members even leaves the odd
		// numbers for groups.
		for (LinkedList<UrVertex> ll : allVerticesByRank.values()) {
			int crossingNumber = 0;
			for (UrVertex uv : ll) {
				uv.crossingNumber = crossingNumber;
				printDebugTitle(uv);
				crossingNumber += 2;
			}
		}

		// For each rank a group spans, groupRanks keeps the smallest crossing number among its
		// members there; nested containers count on every rank they span. Deepest-first order
		// ensures a nested group's number is set before its parent reads it.
		for (UrGroup ug : groupsByDepth) {
			int[] groupRanks = new int[ug.maxRank - ug.minRank + 1];
			Arrays.fill(groupRanks, Integer.MAX_VALUE);
			for (UrVertex uv : ug.children) {
				if (uv.isContainer) {
					UrGroup cug = groupMap.get(uv.eid);
					// The loop runs through cug.maxRank, inclusive, so every rank of a nested group
					// is counted.
					for (int r = cug.minRank; r <= cug.maxRank; r++) {
						int i = r - ug.minRank;
						if (uv.crossingNumber < groupRanks[i]) {
							groupRanks[i] = uv.crossingNumber;
						}
					}
				} else {
					int i = uv.rank - ug.minRank;
					if (uv.crossingNumber < groupRanks[i]) {
						groupRanks[i] = uv.crossingNumber;
					}
				}
			}
			// Takes the largest of the per-rank minima and forces it odd, so the group sorts just
			// before that member. Example: minima 4 and 6 give 6, then 5. If every minimum is 0,
			// the result is -1.
			int groupCrossingNumber = 0;
			for (int g : groupRanks) {
				if (g != Integer.MAX_VALUE && g > groupCrossingNumber) {
					groupCrossingNumber = g;
				}
			}
			// Groups get odd crossing numbers
			ug.vertex.crossingNumber = ((groupCrossingNumber & 1) == 1 ? groupCrossingNumber : groupCrossingNumber - 1);
			printDebug("G CN " + ug.eid + " " + Arrays.toString(groupRanks));
		}

		// Groups are laid out deepest first, because a group's layout reads the sizes of its
		// nested groups; the top level (null) comes last, then edges, then output.
		for (UrGroup ug : groupsByDepth) {
			performVertexLayout(ug);
		}

		performVertexLayout(null);

		performEdgeLayout();

		copyLayoutToDestination();

		return flavor.mirror(graphBounds);
	}

	private String getDebugTitle(UrVertex vertex) {
		return vertex.eid + " " + (vertex.eid.value() < 0 ? "_dummy_" : getDebugString((Vertex) graph.elementForEID(vertex.eid))) + " " + vertex.crossingNumber;
	}

	private void printDebugTitle(UrVertex vertex) {
		printDebug(getDebugTitle(vertex));
	}

	/**
	 * The reference rank is r + 1 (successor edges) when isDown, otherwise r - 1 (predecessor
	 * edges). Its vertices are numbered 0, 1000, 2000, … in list order, and each vertex in r gets
	 * the integer average of its neighbours' numbers. Example: neighbours at 0 and 2000 give 1000.
	 * A vertex with no neighbours gets 0 and moves to the front. After dummy insertion every edge
	 * spans one rank, so all neighbours sit on the reference rank.
	 */
	private void calculateCrossingNumbers(int r, boolean isDown) {
		int h0 = isDown ? r + 1 : r - 1;
		LinkedList<UrVertex> ll0 = allVerticesByRank.get(h0);
		int i = 0;
		printDebug("Source rank " + h0);
		for (UrVertex uv : ll0) {
			uv.crossingNumber = i;
			printDebugTitle(uv);
			i += 1000;
		}
		printDebug("Target rank " + r);
		LinkedList<UrVertex> ll = allVerticesByRank.get(r);
		for (UrVertex uv : ll) {
			int ec = 0;

			if (isDown) {
				if (uv.succEdges.size() > 0) {
					for (UrEdge ue : uv.succEdges) {
						UrVertex v = ue.target;
						ec += v.crossingNumber;
					}
					ec = ec / uv.succEdges.size();
				}
			} else {
				if (uv.predEdges.size() > 0) {
					for (UrEdge ue : uv.predEdges) {
						ec += ue.source.crossingNumber;
					}
					ec = ec / uv.predEdges.size();
				}
			}

			uv.crossingNumber = ec;
			printDebugTitle(uv);
		}
		ll.sort(crossingNumberComparator);
		groupCompaction(r);
	}

	/**
	 * Makes each group's members on this rank contiguous, starting at the first member's position.
	 * Example: order [a, x, b, y, c] with members a, b, c becomes [a, b, x, y, c] and then [a, b,
	 * c, x, y]. Positions are renumbered before each group so indices match the current list.
	 */
	private void groupCompaction(int rank) {
		LinkedList<UrVertex> targetRank = allVerticesByRank.get(rank);
		Vector<UrVertex> groupRank = new Vector<UrVertex>();
		int i = 0;
		// Reversing the deepest-first list handles the outermost groups first.
		Vector<UrHierarchicLayoutEngine.UrGroup> rgbd = new Vector<UrHierarchicLayoutEngine.UrGroup>(groupsByDepth);
		Collections.reverse(rgbd);
		for (UrHierarchicLayoutEngine.UrGroup ug : rgbd) {
			int j = 0;
			printDebug("compact s " + rank + " " + ug.eid);
			for (UrVertex uv : targetRank) {
				uv.crossingNumber = j;
				printDebugTitle(uv);
				j++;
			}
			printDebug("compact e");
			groupRank.clear();
			addChildren(ug, groupRank, rank);
			groupRank.sort(crossingNumberComparator);
			if (groupRank.size() > 1) {
				i = groupRank.firstElement().crossingNumber;
				ListIterator<UrVertex> itr = groupRank.listIterator(1);
				while (itr.hasNext()) {
					UrVertex v = itr.next();
					targetRank.remove(v);
					targetRank.add(++i, v);
				}
			}
		}
	}

	/**
	 * Splits an edge spanning ranks sr..tr into a chain of dummies at sr + 1 .. tr - 1. The
	 * original edge object keeps its id and ends up going from the source to the first dummy. The
	 * last dummy edge reaches the real target, which copyLayoutToDestination follows.
	 */
	private void addDummyVerticesToEdge(UrEdge edge, int dummyType, boolean doNest) {
		int sr = edge.source.rank;
		int tr = edge.target.rank;
		int stop = tr - 1;

		boolean isBackEdge = edge.isBackEdge;

		int iterStart = sr + 1;
		int iterStop = tr - 1;
		int iterInc = 1;

		// The source-side walk pushes one group per rank onto the front, climbing out of groups
		// that end before that rank; the target-side walk appends to the back. The dummy loop
		// below reads the list from the back.
		LinkedList<UrGroup> groupStacks = new LinkedList<UrGroup>();
		Vector<UrVertex> dummyVertices = new Vector<UrVertex>();

		printDebug("Make dummies: " + edge.source.eid + " -> " + edge.target.eid);
		UrGroup sourceGroup = null;
		if (edge.source.parent != null) {
			sourceGroup = groupMap.get(edge.source.parent.eid);
		}

		for (int i = iterStart; i <= iterStop; i += iterInc) {
			while (sourceGroup != null && sourceGroup.maxRank < i) {
				UrVertex gv = sourceGroup.vertex.parent;
				if (gv == null) {
					stop = i;
					break;
				}
				sourceGroup = groupMap.get(gv.eid);
			}
			groupStacks.push(sourceGroup != null ? sourceGroup : dummyTopLevelGroup);
		}

		UrGroup targetGroup = null;
		if (edge.target.parent != null) {
			targetGroup = groupMap.get(edge.target.parent.eid);
		}

		for (int i = tr - 1; i > stop; i -= iterInc) {
			while (targetGroup != null && targetGroup.minRank > i) {
				UrVertex gv = targetGroup.vertex.parent;
				if (gv != null) {
					targetGroup = groupMap.get(gv.eid);
				} else {
					targetGroup = null;
				}
			}
			groupStacks.add(targetGroup != null ? targetGroup : dummyTopLevelGroup);
		}

		Iterator<UrHierarchicLayoutEngine.UrGroup> groupIter = groupStacks.descendingIterator();

		// Works from tr - 1 down; each step hangs a new dummy between the edge and its current
		// target. Example: sr=0, tr=3 yields source→d1→d2→target, with d2 made first. The current
		// target's predecessor entry is swapped from the original edge to the new dummy edge.
		for (int i = tr - 1; i > sr; i -= iterInc) {
			UrGroup summarizerGroup;
			UrVertex dummyV = new UrVertex((dummyIndex--), EDGE_DUMMY_VERTEX_SIZE, dummyType);
			UrEdge dummyE = new UrEdge((dummyIndex--), dummyType);

			dummyVertices.add(dummyV);

			dummyV.predEdges.add(edge);
			dummyV.succEdges.add(dummyE);
			dummyV.rank = i;
			dummyE.source = dummyV;
			dummyE.target = edge.target;
			dummyE.isBackEdge = isBackEdge;

			edge.target.predEdges.remove(edge);
			edge.target.predEdges.add(dummyE);

			summarizerGroup = groupIter.next();
			if (summarizerGroup.eid.value() != 0) {
				dummyV.parent = summarizerGroup.vertex;
				summarizerGroup.children.add(dummyV);
			}

			edge.target = dummyV;
			vertexMap.put(dummyV.eid, dummyV);
			edgeMap.put(dummyE.eid, dummyE);
		}

		// Walks the dummies in ascending rank and wraps each run of consecutive dummies sharing a
		// parent into a synthetic container spanning their ranks. A dummy whose predecessor
		// already sits in such a container joins it and extends its maxRank. New containers nest
		// under the shared group at one level deeper, or at depth 1 without one.
		if (dummyVertices.size() > 1 && doNest) {
			UrVertex lastDummy = null;
			UrVertex lastParent = null;
			Collections.reverse(dummyVertices);
			for (UrVertex dummy : dummyVertices) {
				if (lastDummy != null && dummy.parent == lastParent) {
					UrGroup lastGroup = null;
					if (lastParent != null) {
						lastGroup = groupMap.get(lastParent.eid);
					}
					if (lastDummy.parent != lastParent) {
						UrVertex groupVertex = lastDummy.parent;
						UrVertex parentVertex = vertexMap.get(groupVertex.eid);
						UrGroup parentGroup = groupMap.get(groupVertex.eid);
						parentGroup.maxRank = dummy.rank;
						parentGroup.children.add(dummy);
						if (lastGroup != null) {
							lastGroup.children.remove(dummy);
						}
						dummy.parent = parentVertex;
						lastDummy = dummy;
						continue;
					}
					UrVertex gv = new UrVertex((dummyIndex--), EDGE_DUMMY_GROUP_SIZE, DUMMY_GROUP);
					UrGroup ug = new UrGroup(gv.eid.value());
					gv.isContainer = true;
					gv.rank = lastDummy.rank;
					ug.vertex = gv;
					ug.minRank = lastDummy.rank;
					ug.maxRank = dummy.rank;
					ug.insets = EDGE_DUMMY_GROUP_INSETS;
					ug.children.add(dummy);
					ug.children.add(lastDummy);
					if (lastGroup != null) {
						ug.depth = lastGroup.depth + 1;
						gv.parent = vertexMap.get(lastGroup.eid);
						lastGroup.children.remove(dummy);
						lastGroup.children.remove(lastDummy);
						lastGroup.children.add(gv);
					} else {
						ug.depth = 1;
					}
					dummy.parent = gv;
					lastDummy.parent = gv;
					lastDummy = dummy;
					vertexMap.put(gv.eid, gv);
					groupMap.put(ug.eid, ug);
					groupsByDepth.add(ug);
					continue;
				}
				lastDummy = dummy;
				lastParent = dummy.parent;
			}
		}
	}

	/**
	 * Links the vertex to a new spacer dummy on extantRank, with the edge pointing from the lower
	 * rank to the higher. The group walk replaces the group with its parent while a step's rank
	 * lies inside the group's range, and the dummy is added to whatever group remains. Spans over
	 * one rank are then split by addDummyVerticesToEdge.
	 */
	private void addDummyVerticesToRank(UrVertex vertex, int extantRank) {
		UrGroup group = null;
		if (vertex.parent != null) {
			group = groupMap.get(vertex.parent.eid);
		}
		int i = vertex.rank;
		while (i != extantRank) {
			if (i > extantRank) {
				i--;
			} else {
				i++;
			}
			while (group != null && i >= group.minRank && i <= group.maxRank) {
				group = group.vertex.parent != null ? groupMap.get(group.vertex.parent.eid) : null;
			}
		}
		UrVertex dummyVertex = new UrVertex(dummyIndex--, EDGE_DUMMY_VERTEX_SIZE, DUMMY_SPACER);
		UrEdge dummyEdge = new UrEdge(dummyIndex--, DUMMY_SPACER);
		dummyVertex.rank = extantRank;
		if (extantRank < vertex.rank) {
			vertex.predEdges.add(dummyEdge);
			dummyVertex.succEdges.add(dummyEdge);
			dummyEdge.source = dummyVertex;
			dummyEdge.target = vertex;
		} else {
			dummyVertex.predEdges.add(dummyEdge);
			vertex.succEdges.add(dummyEdge);
			dummyEdge.source = vertex;
			dummyEdge.target = dummyVertex;
		}
		if (group != null) {
			group.children.add(dummyVertex);
		}
		vertexMap.put(dummyVertex.eid, dummyVertex);
		edgeMap.put(dummyEdge.eid, dummyEdge);
		if (Math.abs(vertex.rank - extantRank) > 1) {
			addDummyVerticesToEdge(dummyEdge, DUMMY_SPACER, true);
		}
	}

	/**
	 * Packs the ranks in use into consecutive values while keeping their order. Example: ranks {0,
	 * 2, 2, 5} become {0, 1, 1, 2}. Each group's range is then recomputed from its direct children
	 * only.
	 */
	private void reassignRanks() {
		Vector<UrVertex> ul = new Vector<UrVertex>(vertexMap.values());
		ul.sort(new Comparator<UrVertex>() {
			public int compare(UrVertex u1, UrVertex u2) {
				return u1.rank - u2.rank;
			}
		});
		int r = -1;
		graphMaxRank = -1;
		for (UrVertex u : ul) {
			if (u.rank > r) {
				graphMaxRank++;
				r = u.rank;
			}
			u.rank = graphMaxRank;
		}
		for (UrGroup ug : groupsByDepth) {
			ug.minRank = Integer.MAX_VALUE;
			ug.maxRank = Integer.MIN_VALUE;
			for (UrVertex u : ug.children) {
				if (u.rank < ug.minRank) {
					ug.minRank = u.rank;
				}
				if (u.rank > ug.maxRank) {
					ug.maxRank = u.rank;
				}
			}
		}
	}

	/**
	 * Containers are left out; the first order within a rank is vertexMap's iteration order, which
	 * the crossing sweeps then replace.
	 */
	private void buildAllVerticesByRank() {
		for (UrVertex uv : vertexMap.values()) {
			if (uv.isContainer)
				continue;

			LinkedList<UrVertex> ll = allVerticesByRank.get(uv.rank);
			if (ll == null) {
				ll = new LinkedList<UrVertex>();
				allVerticesByRank.put(uv.rank, ll);
			}
			ll.add(uv);
		}
	}

	/**
	 * Collects every descendant of g, at any depth, whose rank equals h, including nested
	 * container vertices, whose rank is their minRank.
	 */
	private void addChildren(UrHierarchicLayoutEngine.UrGroup g, Vector<UrVertex> ls, int h) {
		for (UrVertex ur : g.children) {
			if (ur.rank == h)
				ls.add(ur);
			if (ur.isContainer) {
				addChildren(groupMap.get(ur.eid), ls, h);
			}
		}
	}

	/**
	 * Wraps each vertex from iter in a Region and computes its pull toward its neighbours. It then
	 * records, per rank, the nearest region below each region, merges pairs where the upper region
	 * would push into the lower, and finally moves every surviving region by its force, stopping
	 * at the first block it would hit.
	 */
	private void arrangeByForces(UrHierarchicLayoutEngine.UrGroup group, Iterator<UrVertex> iter, boolean f, boolean s) {
		Vector<Region> regions = new Vector<Region>();
		Vector<Region> srcRegions = new Vector<Region>();
		while (iter.hasNext()) {
			Region v = new Region(iter.next(), SPACING);
			v.calcForce(group, f, s);
			regions.add(v);
		}

		// The next region counts as the right neighbour only when it starts on the same rank.
		// Earlier container regions that span this rank and lie wholly below compete with it, and
		// the one with the smallest top wins.
		for (int i = 0; i < regions.size(); i++) {
			Region v = regions.elementAt(i);
			Region rv = i + 1 < regions.size() ? regions.elementAt(i + 1) : null;
			if (rv != null && v.minRank != rv.minRank) {
				rv = null;
			}
			for (Region sv : srcRegions) {
				if (sv.minRank < v.minRank && v.minRank <= sv.maxRank && v.bounds.yMax() < sv.bounds.yMin()) {
					if (rv != null) {
						if (sv.bounds.yMin() < rv.bounds.yMin()) {
							rv = sv;
						}
					} else {
						rv = sv;
					}
				}
			}
			if (rv != null) {
				v.rightRegions.add(rv);
			}
			// Multi-rank containers also need a neighbour below on each further rank they span; it
			// is sought among earlier containers and later regions, starting two entries ahead.
			if (v.members.firstElement().isContainer) {
				if (v.minRank != v.maxRank) {
					int k = i + 2;
					for (int j = v.minRank + 1; j <= v.maxRank; j++) {
						rv = null;
						for (Region sv : srcRegions) {
							if (sv.minRank < j && j <= sv.maxRank) {
								if (rv != null) {
									if (v.bounds.yMax() < sv.bounds.yMin() && sv.bounds.yMin() < rv.bounds.yMin()) {
										rv = sv;
									}
								} else {
									rv = sv;
								}
							}
						}
						while (k < regions.size()) {
							Region sv = regions.elementAt(k);
							if (sv.minRank <= j && j <= sv.maxRank) {
								if (v.bounds.yMax() < sv.bounds.yMin()) {
									if (rv != null) {
										if (sv.bounds.yMin() < rv.bounds.yMin()) {
											rv = sv;
										}
									} else {
										rv = sv;
									}
								}
							} else if (sv.maxRank > j) {
								break;
							}
							k++;
						}
						if (rv != null) {
							v.rightRegions.add(rv);
						}
					}
				}
				srcRegions.add(v);
			}
		}

		// Visits every region except the one at the last index, walking backwards when f is set. A
		// pair merges when the upper region pulls down harder than the lower one by enough to
		// overlap it. Example: forces 30 and 10 give diff 20; yMax 100 + 20 passes yMin 110, so
		// they merge.
		Vector<Pair<Region, Region>> merges = new Vector<Pair<Region, Region>>();
		for (int i = 1; i < regions.size(); i++) {
			int idx = f ? (regions.size() - i) - 1 : i - 1;
			Region v = regions.elementAt(idx);
			for (Region rv : v.rightRegions) {
				double diff;
				if (v.force > rv.force) {
					diff = v.force - rv.force;
					if ((diff > 0 && v.bounds.yMax() + diff > rv.bounds.yMin()) || (diff < 0 && v.bounds.yMax() > rv.bounds.yMin() + diff)) {
						printDebug("  " + v + " & " + rv + " " + diff + " " + v.bounds.yMax() + " " + rv.bounds.yMin());
						merges.add(new Pair<Region, Region>(v, rv));
					}
				}
			}
		}

		// mergeMap leads from an absorbed region to the one that absorbed it, so a later pair
		// naming an absorbed region merges into the final survivor.
		HashMap<Region, Region> mergeMap = new HashMap<Region, Region>();
		for (Pair<Region, Region> pair : merges) {
			Region vm = null;
			Region o = pair.b;
			Region v = pair.a;
			while ((vm = mergeMap.get(v)) != null) {
				v = vm;
			}
			v.merge(o);
			regions.remove(o);
			mergeMap.put(o, v);
		}

		// Forces are recomputed for the merged regions; regions with zero force stay put, and the
		// walk runs backwards when f is set.
		for (int i = 0; i < regions.size(); i++) {
			int idx = f ? regions.size() - i - 1 : i;
			Region v = regions.elementAt(idx);
			v.calcForce(group, f, s);
			if (v.force == 0) {
				continue;
			}
			v.move(regions);
		}

	}

	/**
	 * A null group accepts every vertex; otherwise only the vertex's ancestors are tested, so the
	 * group's own vertex does not count as inside it.
	 */
	private boolean vertexInGroup(UrVertex v, UrGroup g) {
		if (g == null)
			return true;
		while ((v = v.parent) != null) {
			if (v == g.vertex)
				return true;
		}
		return false;
	}

	/**
	 * Lays out one group's direct children, or the top-level vertices when group is null, in y
	 * coordinates relative to that group. x stays the global rankPos, so only y needs shifting
	 * later.
	 */
	private void performVertexLayout(UrGroup group) {
		boolean sweep = true;
		Iterator<UrVertex> iter; 
		Rect2 scope = Rect2.ZERO;
		double[] rankYs;
		double rankMaxY = 0;	
		int n = 0;
		if (group != null) {
			iter = new ChildrenIterator(group, false);
			rankYs = new double[(group.maxRank - group.minRank) + 1];
			EID parentEid = null;
			if (group.vertex.parent != null) {
				parentEid = group.vertex.parent.eid;
			}
			printDebug("Inset: " + group.eid + " {" + group.depth + "," + parentEid + "} " + group.insets.getTop());
			Arrays.fill(rankYs, group.insets.getTop());
			n = group.minRank;
		} else {
			iter = new TopLevelIterator(vertexMap.values(), false);
			rankYs = new double[graphMaxRank + 1];
		}
		// Stacks vertices per rank in crossing order, starting at the top inset inside a group. A
		// container drops below the lowest point on any rank it spans, then closes all those
		// ranks. Example: rankYs [10, 70] and a 100-high container over both place it at y=70 and
		// set both to 210.
		while (iter.hasNext()) {
			UrVertex uv = iter.next();
			if (uv.isContainer) {
				double rankY = 0;
				UrGroup childGroup = groupMap.get(uv.eid);
				for (int rank = childGroup.minRank; rank <= childGroup.maxRank; rank++) {
					if (rankYs[rank - n] > rankY) {
						rankY = rankYs[rank - n];
					}
				}
				printDebug("CG Pre: " + uv.eid + " " + uv.pos + " " + uv.crossingNumber);
				uv.pos = uv.pos.add(new Delta2(0, rankY));
				printDebug("CG Post: " + uv.pos);
				for (int rank = childGroup.minRank; rank <= childGroup.maxRank; rank++) {
					rankY = uv.pos.y + uv.size.dy + SPACING;
					rankYs[rank - n] = rankY;
					if (rankMaxY < rankY)
						rankMaxY = rankY;
				}			
			} else {
				int rank = uv.rank;
				double rankY = rankYs[rank - n];
				uv.pos = new Point2(uv.rankPos, rankY);
				printDebug("C Assign: " + uv.eid + " " + uv.pos + " " + uv.size + " " + uv.crossingNumber);
				rankY = rankY + (uv.size.dy + SPACING);
				rankYs[rank - n] = rankY;
				if (rankMaxY < rankY)
					rankMaxY = rankY;
			}
		}
		for (int i = 0; i < rankYs.length; i++) {
			if (rankYs[i] != rankMaxY) {
			}
		}

		// Two rounds, each a downward pass (f false) and an upward pass (f true). In the first
		// round both edge directions pull; in the second the downward pass uses only predecessors
		// and the upward pass only successors. rewind(true) re-sorts by rank, then crossing
		// number.
		if (sweep) {
			int S = 2;
			for (int s = 0; s < S; s++) {
				boolean F;
				F = s == 1;
				printDebug("-- downsweep --");
				((IteratorRewind) iter).rewind(true);
				arrangeByForces(group, iter, false, F);
				printDebug("-- upsweep --");
				((IteratorRewind) iter).rewind(true);
				arrangeByForces(group, iter, true, F);
			}
		}
		
		// Shifts everything so the topmost vertex sits at the group's top inset, or at 0 at top
		// level, and gathers the union of the shifted rectangles.
		double minY = Integer.MAX_VALUE;
		double maxY = Integer.MIN_VALUE;
		((IteratorRewind) iter).rewind(sweep);
		while (iter.hasNext()) {
			UrVertex uv = iter.next();
			if (uv.pos.y < minY) minY = uv.pos.y;
			if ((uv.pos.y + uv.size.dy) > maxY) maxY = uv.pos.y + uv.size.dy;
		}
		((IteratorRewind) iter).rewind(sweep);
		while (iter.hasNext()) {
			UrVertex uv = iter.next();
			double pinset = group != null ? group.insets.getTop() : 0;
			uv.pos = uv.pos.add(0, pinset - minY);
			scope = scope.unionWithEmpty(new Rect2(uv.pos, uv.size));
		}
		
		// shift all vertices according to position in group heirarchy
		if (group != null) {
			printDebug("G Pre: " + group.eid + " " + scope);
			// The group box is the content grown by its insets; its y is 0 because the parent's
			// layout places it later.
			Rect2 insetBounds = scope.inset(group.insets.negate());
			printDebug("G Post: " + insetBounds);
			group.vertex.pos = new Point2(insetBounds.origin.x, 0);
			group.vertex.size = insetBounds.size;
		} else {
			// Turns group-relative y into absolute y by adding the summed y of the group vertex
			// and its ancestors to each direct child. Deepest-first order means a nested group's
			// children are shifted before the group's own vertex is moved by its parent.
			for (UrGroup ug : groupsByDepth) {
				UrVertex uv = ug.vertex;
				double y = uv.pos.y;
				while ((uv = uv.parent) != null) {
					y = y + uv.pos.y;
				}
					
				for (UrVertex gv : ug.children) {
					gv.pos = gv.pos.add(new Delta2(0, y));
					printDebug("C Shift: " + gv.eid + " " + gv.pos);
				}
			}
			graphBounds = scope;
		}
	}

	/**
	 * Zones are zero-width vertical segments covering the middle half of the vertex's side.
	 * Predecessors attach on the leading side and successors on the trailing side, and the two
	 * sides swap when the direction is negative.
	 */
	public void makeEdgeZones(UrVertex v) {
		Point2 pos = v.pos;
		Delta2 size = v.size;
		v.predEdgeZone = new Rect2(flavor.getDirection() < 0 ? pos.x + size.dx : pos.x, pos.y + size.dy / 4, 0, size.dy / 2);
		v.succEdgeZone = new Rect2(flavor.getDirection() < 0 ? pos.x : pos.x + size.dx, pos.y + size.dy / 4, 0, size.dy / 2);
	}

	/**
	 * Zones exist only for non-container vertices; each vertex's edges are sorted before points
	 * are handed out, so the index of an edge in a list is its slot.
	 */
	private void performEdgeLayout() {
		for (UrVertex u : vertexMap.values()) {
			if (u.isContainer) {
				continue;
			}
			makeEdgeZones(u);
		}
		for (UrVertex u : vertexMap.values()) {
			u.succEdges.sort(vertSuccEdgeZoneComp);
			u.predEdges.sort(vertPredEdgeZoneComp);
		}
		// Spreads z attachment points evenly over the zone at i / (z - 1); a single edge takes the
		// zone's center. Example: a zone spanning y 25..75 with three edges gives 25, 50 and 75,
		// with x fixed.
		for (UrEdge e : edgeMap.values()) {
			UrVertex sv = e.source;
			UrVertex tv = e.target;

			int i = sv.succEdges.indexOf(e);
			int z = sv.succEdges.size();
			Rect2 zone = sv.succEdgeZone;
			if (z == 1) {
				e.sourcePt = zone.center();
			} else {
				e.sourcePt = new Point2((zone.xMin() + zone.width() * i / (z - 1)), (zone.yMin() + zone.height() * i / (z - 1)));
			}

			i = tv.predEdges.indexOf(e);
			z = tv.predEdges.size();
			zone = tv.predEdgeZone;
			if (z == 1) {
				e.targetPt = zone.center();
			} else {
				e.targetPt = new Point2((zone.xMin() + zone.width() * i / (z - 1)), (zone.yMin() + zone.height() * i / (z - 1)));
			}
		}		
	}
	
	/**
	 * A two-point line whose ends differ by at most 5 in y is flattened to their mean y.
	 * Otherwise, a 15-unit horizontal stub is inserted after the first point and before the last
	 * whenever the neighbouring segment changes y by 5 or more. Example: (0,10),(100,50) becomes
	 * (0,10),(15,10),(85,50),(100,50).
	 */
	private void considerEdgeListModifcations(Vector<Point2> pts) {
		if (pts.size() == 2) {
			double y0 = pts.firstElement().y;
			double y1 = pts.lastElement().y;
			if (Math.abs(y1 - y0) <= 5) {
				// Absorb the differences into the center
				double my = (y1 + y0) / 2;
				pts.setElementAt(new Point2(pts.firstElement().x, my), 0);
				pts.setElementAt(new Point2(pts.lastElement().x, my), 1);
				return;
			}
			// fall through
		}

		// first
		double y0 = pts.firstElement().y;
		double y1 = pts.elementAt(1).y;
		double diff = Math.abs(y1 - y0);
		if (diff >= 5) {
			double x;
			x = pts.firstElement().x + ((SPACING * 3 / 8) * flavor.getDirection());
			pts.insertElementAt(new Point2(x, pts.firstElement().y), 1);
		}

		// last
		y0 = pts.lastElement().y;
		y1 = pts.elementAt(pts.size() - 2).y;
		diff = Math.abs(y1 - y0);
		if (diff >= 5) {
			double x;
			x = pts.lastElement().x - ((SPACING * 3 / 8) * flavor.getDirection());
			pts.insertElementAt(new Point2(x, pts.lastElement().y), pts.size() - 1);
		}
	}

	/**
	 * Frames are mirrored back from the internal frame; vertexMap must hold every graph vertex.
	 */
	private void copyLayoutToDestination() {
		for (Vertex uc : graph.vertices()) {
			UrVertex uv = vertexMap.get(uc.eid());
			setFrame(uc, new Rect2(flavor.mirror(uv.pos), flavor.mirror(uv.size)));
		}

		// Counts the dummies on an edge's chain, then collects its source point, each dummy's
		// outgoing source point and the final target point. Dummies have exactly one successor
		// edge, found by the negative ids. Back edges are reversed so the line runs from the graph
		// source to the graph target.
		for (Edge ude : graph.edges()) {
			UrEdge ue = edgeMap.get(ude.eid());
			int points = 2;
			UrVertex t = ue.target;
			while (t.eid.value() < 0) {
				UrEdge te = t.succEdges.firstElement();
				t = te.target;
				points++;
			}
			Vector<Point2> prefixVector = new Vector<Point2>();
			prefixVector.add(ue.sourcePt);
			UrEdge ote = ue;
			t = ote.target;
			while (t.eid.value() < 0) {
				ote = t.succEdges.firstElement();
				prefixVector.add(ote.sourcePt);
				t = ote.target;
			}
			prefixVector.add(ote.targetPt);
			considerEdgeListModifcations(prefixVector);
			if (ue.isBackEdge) {
				Collections.reverse(prefixVector);
			}
			
			Point2List points2 = new Point2List(points);
			for (Point2 p : prefixVector) {
				points2.add(flavor.mirror(p));
			}
			setPolyline(ude, points2);
		}

		disposeAllMaps();
	}

	/**
	 * Maps between the internal frame and the output frame; getDirection gives the sign of the
	 * rank axis, used to order ranks, place edge zones and point stubs.
	 */
	private interface UrOrientationFlavor {

		public int getDirection();

		public Point2 mirror(Point2 pt);

		public Delta2 mirror(Delta2 dt);

		public Rect2 mirror(Rect2 r);

		Insets2 mirror(Insets2 insets);
	}

	/**
	 * Internal frame equals output frame, with ranks increasing along x.
	 */
	private class LeftToRightFlavor implements UrHierarchicLayoutEngine.UrOrientationFlavor {

		public int getDirection() {
			return 1;
		}

		public Point2 mirror(Point2 pt) {
			return pt;
		}

		public Delta2 mirror(Delta2 dt) {
			return dt;
		}

		public Rect2 mirror(Rect2 r) {
			return r;
		}
		
		public Insets2 mirror(Insets2 i) {
			return i;
		}
	}

	/**
	 * Identity mapping with direction -1, so ranks are placed highest first and predecessor zones
	 * sit on the right side.
	 */
	private class RightToLeftFlavor implements UrHierarchicLayoutEngine.UrOrientationFlavor {

		public int getDirection() {
			return -1;
		}

		public Point2 mirror(Point2 pt) {
			return pt;
		}

		public Delta2 mirror(Delta2 dt) {
			return dt;
		}

		public Rect2 mirror(Rect2 r) {
			return r;
		}

		public Insets2 mirror(Insets2 i) {
			return i;
		}
	}

	/**
	 * Swaps x and y in both directions, so the rank axis becomes vertical; the insets swap the
	 * horizontal and vertical parts of each side pair.
	 */
	private class TopToBottomFlavor implements UrHierarchicLayoutEngine.UrOrientationFlavor {

		public int getDirection() {
			return 1;
		}

		public Point2 mirror(Point2 pt) {
			return new Point2(pt.y, pt.x);
		}

		public Delta2 mirror(Delta2 dt) {
			return new Delta2(dt.dy, dt.dx);
		}

		public Rect2 mirror(Rect2 r) {
			return new Rect2(r.origin.y, r.origin.x, r.size.dy, r.size.dx);
		}

		public Insets2 mirror(Insets2 i) {
			return new Insets2(i.min.dy, i.min.dx, i.max.dy, i.max.dx);
		}
	}

	/**
	 * Same swap as top-to-bottom, with direction -1 so rank 0 ends up farthest along the vertical
	 * axis.
	 */
	private class BottomToTopFlavor implements UrHierarchicLayoutEngine.UrOrientationFlavor {

		public int getDirection() {
			return -1;
		}

		public Point2 mirror(Point2 pt) {
			return new Point2(pt.y, pt.x);
		}

		public Delta2 mirror(Delta2 dt) {
			return new Delta2(dt.dy, dt.dx);
		}

		public Rect2 mirror(Rect2 r) {
			return new Rect2(r.origin.y, r.origin.x, r.size.dy, r.size.dx);
		}

		public Insets2 mirror(Insets2 i) {
			return new Insets2(i.min.dy, i.min.dx, i.max.dy, i.max.dx);
		}
	}

	/**
	 * A set of vertices that move together during a force sweep. blocks holds padded rectangles
	 * per rank for collision checks; rightRegions holds the nearest regions below.
	 */
	private class Region {
		public Rect2 bounds;
		public int minRank;
		public int maxRank;
		public Vector<UrVertex> members = new Vector<UrVertex>();
		public HashMap<Integer, Vector<Rect2>> blocks;
		public double force;
		public HashSet<UrEdge> inEdges;
		public HashSet<UrEdge> outEdges;
		public HashSet<Region> rightRegions;

		/**
		 * Containers span their group's ranks, take edges from members on the first and last rank,
		 * and pad by spacing / 4 on every rank. Plain vertices pad by spacing / 2, which is 20
		 * with SPACING 40.
		 */
		public Region(UrVertex vertex, int spacing) {
			this.members.add(vertex);
			blocks = new HashMap<Integer, Vector<Rect2>>();
			bounds = new Rect2(vertex.pos, vertex.size);
			inEdges = new HashSet<UrEdge>();
			outEdges = new HashSet<UrEdge>();
			rightRegions = new HashSet<Region>();
			if (vertex.isContainer) {
				UrGroup group = groupMap.get(vertex.eid);
				this.minRank = group.minRank;
				this.maxRank = group.maxRank;
				for (UrVertex gchild : group.children) {
					if (gchild.rank == group.minRank) {
						inEdges.addAll(gchild.predEdges);
					} else if (gchild.rank == group.maxRank) {
						outEdges.addAll(gchild.succEdges);
					}
				}
				bounds = new Rect2(vertex.pos, vertex.size).inset(-spacing / 4);
				for (int r = this.minRank; r <= this.maxRank; r++) {
					addBlock(r, bounds);
				}
			} else {
				this.minRank = vertex.rank;
				this.maxRank = vertex.rank;
				inEdges.addAll(vertex.predEdges);
				outEdges.addAll(vertex.succEdges);
				bounds = new Rect2(vertex.pos, vertex.size).inset(-spacing / 2);
				addBlock(this.minRank, bounds);
			}
		}
		
		public String toString() {
			StringBuffer mbuf = new StringBuffer();
			boolean f = false;
			mbuf.append("[");
			for (UrVertex v : members) {
				if (f)
					mbuf.append(" ");
				mbuf.append(v.eid.value());
				f = true;
			}
			mbuf.append("]");
			return mbuf.toString();
		}

		private void addBlock(int rank, Rect2 bounds) {
			Vector<Rect2> blist = blocks.get(rank);
			if (blist == null) {
				blist = new Vector<Rect2>();
				blocks.put(rank, blist);
			}
			blist.add(bounds);
		}

		/**
		 * Checks the ranks both regions share for a block of v2 that this region's blocks would
		 * reach after moving by force. It keeps the nearest one: the smallest top when moving
		 * down, the largest bottom when moving up. The deflector passed in is carried across
		 * calls.
		 */
		private Pair<Integer, Rect2> collisionCheck(Region v2, Pair<Integer, Rect2> deflectors) {
			int min = Math.max(minRank, v2.minRank);
			int max = Math.min(maxRank, v2.maxRank);
			for (int r = min; r <= max; r++) {
				Vector<Rect2> vb2 = v2.blocks.get(r);
				for (Rect2 b2 : vb2) {
					Vector<Rect2> vb = blocks.get(r);
					for (Rect2 b : vb) {
						boolean collision = false;
						if (force > 0) {
							if (b.yMax() < b2.yMax() && b.yMax() + force >= b2.yMin()) {
								collision = true;
							}
						} else if (force < 0) {
							if (b.yMin() > b2.yMin() && b.yMin() + force <= b2.yMax()) {
								collision = true;
							}
						}
						if (collision) {
							if (deflectors == null) {
								deflectors = new Pair<Integer, Rect2>(r, b2);
							} else if (force > 0) {
								if (b2.yMin() < deflectors.b.yMin()) {
									deflectors = new Pair<Integer, Rect2>(r, b2);
								}
							} else if (force < 0) {
								if (b2.yMax() > deflectors.b.yMax()) {
									deflectors = new Pair<Integer, Rect2>(r, b2);
								}
							}
						}
					}
				}
			}
			return deflectors;
		}

		/**
		 * Force is the mean offset from this region's center to the centers of its neighbours
		 * inside group, with each edge counted once. Example: neighbours centered at 50 and 90
		 * with a region center of 60 give (-10 + 30) / 2 = 10. When s is set, only successors
		 * count if f is set, and only predecessors otherwise.
		 */
		public void calcForce(UrHierarchicLayoutEngine.UrGroup group, boolean f, boolean s) {
			HashSet<UrEdge> visited = new HashSet<UrEdge>();
			int count = 0;
			double cy = this.bounds.yCenter();
			force = 0;
			for (UrVertex v : this.members) {
				if (!(s && f)) {
					for (UrEdge e : v.predEdges) {
						if (visited.add(e)) {
							UrVertex uvs = e.source;
							if (UrHierarchicLayoutEngine.this.vertexInGroup(uvs, group)) {
								double dy = (uvs.pos.y + uvs.size.dy / 2) - cy;
								UrHierarchicLayoutEngine.printDebug("s+ " + dy);
								force += dy;
								count++;
							}
						}
					}
				}
				if (s && !f) continue;
				for (UrEdge e : v.succEdges) {
					if (visited.add(e)) {
						UrVertex uvt = e.target;
						if (UrHierarchicLayoutEngine.this.vertexInGroup(uvt, group)) {
							double dy = (uvt.pos.y + uvt.size.dy / 2) - cy;
							UrHierarchicLayoutEngine.printDebug("t+ " + dy);
							force += dy;
							count++;
						}
					}
				}
			}
			if (count > 0) {
				force /= count;
			}
			UrHierarchicLayoutEngine.printDebug(this + " force " + this.force);
		}

		/**
		 * Combines members, rank range, edges, blocks and bounds; the other region's right
		 * neighbours pass to this one.
		 */
		public void merge(Region r) {
			this.members.addAll(r.members);
			this.minRank = Math.min(this.minRank, r.minRank);
			this.maxRank = Math.max(this.maxRank, r.maxRank);
			this.inEdges.addAll(r.inEdges);
			this.outEdges.addAll(r.outEdges);
			for (Integer l : r.blocks.keySet()) {
				for (Rect2 b : r.blocks.get(l)) {
					this.addBlock(l.intValue(), b);
				}
			}
			this.bounds = this.bounds.unionNoEmpty(r.bounds);
			this.rightRegions.removeAll(r.members);
			this.rightRegions.addAll(r.rightRegions);
		}

		/**
		 * Moves by the full force unless a deflector was found; then the move stops so the bounds
		 * touch the deflector block. Members, blocks and bounds all shift by the same delta.
		 */
		public void move(Vector<Region> regions) {
			Pair<Integer, Rect2> d = null;
			for (Region v2 : regions) {
				if (!(v2 == this || v2.minRank > this.maxRank || v2.maxRank < this.minRank)) {
					printDebug("  @ " + this.force + " " + this.bounds + " " + v2.toString() + " " + v2.bounds);
					d = collisionCheck(v2, d);
				}
			}
			Delta2 dt;
			if (d == null) {
				dt = new Delta2(0, this.force);
			} else {
				if (force > 0) {
					dt = new Delta2(0, d.b.yMin() - this.bounds.yMax());
				} else {
					dt = new Delta2(0, d.b.yMax() - this.bounds.yMin());
				}
			}
			for (UrVertex v : this.members) {
				v.pos = (v.pos.add(dt));
			}
			HashMap<Integer, Vector<Rect2>> nblocks = new HashMap<Integer, Vector<Rect2>>();
			for (Integer l : this.blocks.keySet()) {
				Vector<Rect2> bs = new Vector<Rect2>();
				nblocks.put(l, bs);
				for (Rect2 b : this.blocks.get(l)) {
					bs.add(b.add(dt));
				}
			}
			this.blocks = nblocks;
			this.bounds = this.bounds.add(dt);
			UrHierarchicLayoutEngine.printDebug("move " + dt.dy + " " + this + " " + (d != null ? "* " + d.toString() : ""));
		}
	}

	/**
	 * Layout record for a graph vertex or a dummy. pos and size are in the internal frame; rankPos
	 * is the offset along the rank axis. parent is the enclosing container's vertex, and equality
	 * and hashing use eid alone.
	 */
	private class UrVertex {
		public EID eid;
		public Point2 pos;
		public Delta2 size;
		public int rank;
		public double rankPos;
		public boolean isContainer;
		UrHierarchicLayoutEngine.UrVertex parent;
		public Vector<UrEdge> succEdges;
		public Vector<UrEdge> predEdges;
		public Rect2 succEdgeZone;
		public Rect2 predEdgeZone;
		public int crossingNumber;
		public int dummyType;

		public UrVertex(Vertex v) {
			eid = v.eid();
			size = flavor.mirror(getSize(v));
			succEdges = new Vector<UrEdge>();
			predEdges = new Vector<UrEdge>();
		}

		/**
		 * Dummy vertices take their size as given, without the flavor mapping used for graph
		 * vertices.
		 */
		public UrVertex(int eid, Delta2 size, int dummyType) {
			this.eid = new EID(eid);
			this.size = size;
			this.dummyType = dummyType;
			succEdges = new Vector<UrEdge>();
			predEdges = new Vector<UrEdge>();			
		}

		public int hashCode() {
			return eid.hashCode();
		}

		public boolean equals(Object obj) {
			return obj instanceof UrVertex && eid.equals(((UrVertex) obj).eid);
		}


	}

	/**
	 * Container data: children are the direct members. minRank and maxRank cover all descendants
	 * once calcStats has run. depth is 1 for top-level groups.
	 */
	private class UrGroup {
		public EID eid;
		UrHierarchicLayoutEngine.UrVertex vertex;
		public LinkedList<UrVertex> children = new LinkedList<UrVertex>();
		public Insets2 insets;
		public int depth;
		public int minRank;
		public int maxRank;

		public UrGroup(Vertex v) {
			eid = v.eid();
			vertex = UrHierarchicLayoutEngine.this.vertexMap.get(eid);
		}

		public UrGroup(int eid) {
			this.eid = new EID(eid);
		}

		/**
		 * A group with no children is left with MAX_VALUE and MIN_VALUE, and its vertex rank
		 * becomes MAX_VALUE.
		 */
		public void calcStats(int depth) {
			this.depth = depth + 1;
			this.minRank = Integer.MAX_VALUE;
			this.maxRank = Integer.MIN_VALUE;
			for (UrVertex v : this.children) {
				UrGroup g = groupMap.get(v.eid);
				if (g != null) {
					g.calcStats(this.depth);
					printDebug("cs: " + this.depth + " " + g.minRank + " " + g.maxRank);
					if (g.minRank < this.minRank) {
						this.minRank = g.minRank;
					}
					if (g.maxRank > this.maxRank) {
						this.maxRank = g.maxRank;
					}
				} else {
					if (v.rank < this.minRank) {
						this.minRank = v.rank;
					}
					if (v.rank > this.maxRank) {
						this.maxRank = v.rank;
					}
				}
			}
			this.vertex.rank = this.minRank;
		}

		/**
		 * Copies onto the group vertex the predecessor edges of members starting at the group's
		 * first rank and the successor edges of members ending at its last rank.
		 */
		public void collectPseudoEdge() {
			for (UrVertex v : this.children) {
				UrGroup g = groupMap.get(v.eid);
				if (g != null) {
					if (g.minRank == this.minRank) {
						this.vertex.predEdges.addAll(v.predEdges);
					}
					if (g.maxRank == this.maxRank) {
						this.vertex.succEdges.addAll(v.succEdges);
					}					
				} else {
					if (v.rank == this.minRank) {
						this.vertex.predEdges.addAll(v.predEdges);
					}
					if (v.rank == this.maxRank) {
						this.vertex.succEdges.addAll(v.succEdges);
					}
				}
			}
		}

		public int hashCode() {
			return eid.hashCode();
		}

		public boolean equals(Object obj) {
			return obj instanceof UrGroup && eid.equals(((UrGroup) obj).eid);
		}

	}

	/**
	 * sourcePt and targetPt are attachment points set by performEdgeLayout. For a back edge,
	 * source and target are swapped relative to the graph so it runs to a higher rank.
	 */
	private class UrEdge {
		public EID eid;
		public UrHierarchicLayoutEngine.UrVertex source;
		public UrHierarchicLayoutEngine.UrVertex target;
		public boolean isBackEdge;
		public Point2 sourcePt;
		public Point2 targetPt;
		public int dummyType;

		public UrEdge(Edge edge) {
			eid = edge.eid();
			isBackEdge = UrHierarchicLayoutEngine.this.isBackEdge(edge);
			if (isBackEdge) {
				source = vertexMap.get(graph.target(edge).eid());
				source.succEdges.add(this);
				target = vertexMap.get(graph.source(edge).eid());
				target.predEdges.add(this);
			} else {
				source = vertexMap.get(graph.source(edge).eid());
				source.succEdges.add(this);
				target = vertexMap.get(graph.target(edge).eid());
				target.predEdges.add(this);
			}
		}

		/**
		 * Dummy edges start unattached; addDummyVerticesToEdge and addDummyVerticesToRank set
		 * their ends and list entries.
		 */
		public UrEdge(int i, int dummyType) {
			eid = new EID(i);
			this.dummyType = dummyType;
		}


		public int hashCode() {
			return eid.hashCode();
		}

		public boolean equals(Object obj) {
			return obj instanceof UrEdge && eid.equals(((UrEdge) obj).eid);
		}

	}

	/**
	 * Restarts iteration; the flag picks rank-then-crossing order when true, crossing order alone
	 * when false.
	 */
	private interface IteratorRewind {
		void rewind(boolean f);
	}
	
	/**
	 * Iterates a sorted snapshot of the vertices, skipping any that have a parent, so only
	 * top-level vertices, containers included, are returned; remove does nothing.
	 */
	private class TopLevelIterator implements Iterator<UrVertex>, IteratorRewind {
		private UrHierarchicLayoutEngine.UrVertex[] ra;
		private int idx;
		private UrHierarchicLayoutEngine.UrVertex v;
		private boolean f;

		public TopLevelIterator(Collection<UrVertex> urvl, boolean rankorder) {
			ra = new UrVertex[urvl.size()];
			urvl.toArray(ra);
			Arrays.sort(ra, rankorder ? rankThenCrossingNumberComparator : crossingNumberComparator);
			idx = 0;
			f = rankorder;
			setNext();
		}

		private void setNext() {
			while (idx < ra.length) {
				v = ra[idx++];
				if (v.parent == null) {
					return;
				}
			}
			v = null;
		}

		public boolean hasNext() {
			return v != null;
		}

		public UrVertex next() {
			UrVertex t = v;
			setNext();
			return t;
		}

		public void remove() {
		}

		public void forEachRemaining(Consumer<? super UrVertex> action) {
			while (hasNext()) {
				action.accept(next());
			}
		}
		
		/**
		 * Re-sorts the snapshot only when the mode changes, so positions changed since the last
		 * sort take effect only through the crossing numbers in use.
		 */
		public void rewind(boolean newf) {
			boolean f = this.f;
			if (newf != f)
				Arrays.sort(ra, newf ? rankThenCrossingNumberComparator : crossingNumberComparator);
			idx = 0;
			setNext();
			this.f = newf;
		}
	}

	/**
	 * Sorts the group's own children list in place, so the order persists on the group after
	 * iteration; remove does nothing.
	 */
	private class ChildrenIterator implements Iterator<UrVertex>, IteratorRewind {
		private Iterator<UrVertex> iter;
		private LinkedList<UrVertex> childlist;
		private boolean f;

		public ChildrenIterator(UrGroup group, boolean rankOrder) {
			this.childlist = group.children;
			this.f = rankOrder;
			childlist.sort(rankOrder ? rankThenCrossingNumberComparator : crossingNumberComparator);
			iter = childlist.iterator();
		}

		public boolean hasNext() {
			return iter.hasNext();
		}

		public UrVertex next() {
			return iter.next();
		}

		public void remove() {
		}

		public void forEachRemaining(Consumer<? super UrVertex> action) {
			while (hasNext()) {
				action.accept(next());
			}
		}
		
		/**
		 * Re-sorts only when the mode changes, then always starts a fresh iterator over the list.
		 */
		public void rewind(boolean newf) {
			boolean f = this.f;
			if (newf != f) {
				this.childlist.sort(newf ? rankThenCrossingNumberComparator : crossingNumberComparator);
				this.f = newf;
			}
			iter = childlist.iterator();
		}
	}
}
