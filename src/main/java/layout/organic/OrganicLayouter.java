/*
 * Lays out a graph by force simulation: each step picks one movable node, sums jitter, centroid
 * gravity, edge forces and repulsion from all other nodes, and moves it by its own temperature,
 * which limitDisplacement adjusts from the angle between consecutive forces. For grouped graphs
 * prepareGraph first adds temporary node-to-group edges, hides edges inside fixed groups and sizes
 * groups; initNodes then builds per-node state and picks the movable nodes. The loop stops at a
 * temperature threshold, an iteration cap or the time limit, then positions are written back and
 * finishGroupLayout undoes the graph changes. Grouping modes 1 and 2 restrict movement to a marked
 * sphere of action.
 */
package layout.organic;

import app.graph.algo.ComponentPartitioner;
import app.graph.algo.LayerStatistics;
import app.geom.Point3;
import app.graph.layout.AbstractLayouter;
import app.graph.layout.AbstractLayouter2;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.layout.GraphLayoutUtils;
import app.layout.grouping.GraphTester;
import app.layout.grouping.GroupNodeLayouter;
import app.layout.grouping.GroupingLayouter;
import app.layout.grouping.InsetsBoundsCalculator;
import app.layout.grouping.NodeBoundsCalculator;
import app.graph.model.BoolDataProvider;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.IntNodeMap;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.graph.util.ArrayFactory;
import app.util.RandomSource;
import app.util.Stopwatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings are read when doLayoutCore runs; the fields from graph down hold per-run state that
 * lives until releaseResources or the next run overwrites it.
 */
public class OrganicLayouter extends AbstractLayouter {
	
	/**
	 * Data-provider key for a boolean per node marking sphere-of-action nodes; grouping modes 1
	 * and 2 and averageGroupPositions call getBool on that provider without a null check, so it
	 * must be registered when those modes are used.
	 */
	public static final Object SPHERE_OF_ACTION_NODES_KEY;
	/**
	 * Data-provider key for a boolean per group node; children of a group marked true keep their
	 * offsets to the group and move only with it.
	 */
	public static final Object FIXED_GROUP_NODES_KEY;
	/**
	 * Repulsion selectors: with value n, applyNodeRepulsion and applyRepulsionForces give a push
	 * of magnitude repulsionFactor divided by the n+1 power of the distance.
	 */
	public static final byte REPULSION_CONSTANT = 0;
	public static final byte REPULSION_LINEAR = 1;
	public static final byte REPULSION_QUADRATIC = 2;
	/**
	 * Attraction selectors: with value n, an edge pulls with the n+1 power of its length times
	 * attractionFactor or the per-edge attraction constant.
	 */
	public static final byte ATTRACTION_CONSTANT = 0;
	public static final byte ATTRACTION_LINEAR = 1;
	public static final byte ATTRACTION_QUADRATIC = 2;
	/**
	 * Chooses where Node places a node at the start: 0 random in a cube, 1 everything at the
	 * origin, 2 at the node's current center with a small random Z.
	 */
	private byte initialPlacement = 1;
	public static final byte PLACEMENT_RANDOM = 0;
	public static final byte PLACEMENT_ZERO = 1;
	public static final byte PLACEMENT_ALTERNATE = 2;
	/**
	 * Data-provider key for a positive int ideal length per edge; its presence also switches the
	 * loop to computeSpringForces with per-edge constants.
	 */
	public static final Object EDGE_LENGTH_KEY;
	/**
	 * Mode 0 moves every node not held by a fixed group, mode 1 moves sphere nodes and nodes whose
	 * sphere distance lies in 0..4, mode 2 moves sphere nodes only.
	 */
	private byte groupingMode = 0;
	private static final int MAX_LOW_DEGREE = 5;
	private double displacementFactor = 0.65;
	private static final double MAX_NODE_MOVE = 20.0;
	/**
	 * Lower clamp for a node's temperature in limitDisplacement, except for the extra cooling of
	 * non-sphere nodes in mode 1.
	 */
	private static final double MIN_DISPLACEMENT = 0.1;
	/**
	 * Convergence test in doLayoutCore: the loop runs while totalDisplacement exceeds this value
	 * squared times the movable count, e.g. 1.0 and 50 movable nodes give 50.
	 */
	private double convergenceThreshold = Math.max(0.1, 1.0);
	/**
	 * Scales the random jitter in applyRandomForces.
	 */
	private static final double EPSILON = 1.0E-4;
	private double squaredEdgeLength;
	private double idealEdgeLength = 80.0;
	/**
	 * Sum of the temperatures of the movable nodes; initNodes seeds it and limitDisplacement swaps
	 * each node's old value for its new one, so the loop condition sees the current total.
	 */
	private double totalDisplacement;
	/**
	 * Sum of squared temperatures, kept current the same way; applyGravityZ divides by it, so the
	 * Z pull grows as the system cools.
	 */
	private double totalSquaredDisplacement;
	/**
	 * Running sum of the movable nodes' x, y and z; dividing by movableNodes.length gives the
	 * centroid used by both gravity terms.
	 */
	private Force positionSum;
	/**
	 * Upper clamp on temperature, 20 times the ideal edge length but at least 10, e.g. 1600 for a
	 * length of 80.
	 */
	private double maxDisplacement;
	/**
	 * Weight of the squared node count in the iteration cap computed in doLayoutCore.
	 */
	private double iterationFactor = 3.0;
	private boolean considerNodeSizes = true;
	/**
	 * Incremented for each force computation; the moved node and the edge neighbours it stamps
	 * with the current value are skipped by the repulsion loops, because their pair forces were
	 * already handled along the edge.
	 */
	private int stamp;
	private Graph2 graph;
	/**
	 * Indexed by graph node index and holding every node, movable or not, so repulsion loops see
	 * fixed nodes too.
	 */
	private Node[] nodes;
	private int nodeCount;
	/**
	 * The nodes the loop may pick; pickRandomNode permutes this array in place.
	 */
	private Node[] movableNodes;
	private RandomSource random;
	private boolean useSpringForces = true;
	/**
	 * Compared with timer.elapsed() once per batch of iterations; when exceeded, the loop stops
	 * after the current step.
	 */
	private long timeLimit = 30000L;
	/**
	 * initNodes turns this into gravityFactor; 0 disables the centroid pull in the x/y plane.
	 */
	private double centerGravity = 0.0;
	private double gravityFactor;
	private Stopwatch timer;
	/**
	 * initNodes sets this to the ideal length to the power -(attraction+1), e.g. 1/6400 for length
	 * 80 and linear attraction.
	 */
	private double attractionFactor;
	/**
	 * Set to the ideal length to the power repulsion+1, e.g. 6400 for 80 and linear repulsion;
	 * with the matching attraction the two magnitudes (d/L)^2 and (L/d)^2 balance where the gap d
	 * equals L.
	 */
	private double repulsionFactor;
	/**
	 * Per-edge attraction and repulsion constants, filled from computeIdealLength only when spring
	 * forces are used.
	 */
	private double[] edgeAttraction;
	private double[] edgeRepulsion;
	private boolean compactGroups = false;
	private boolean deterministic = false;
	private byte attraction;
	private byte repulsion;
	/**
	 * Iterations between time checks; initNodes resets it to 1 + 100000/nodeCount, e.g. 501 for
	 * 200 nodes.
	 */
	private int batchSize;
	private GraphTester hierarchy;
	/**
	 * Temporary edges prepareGraph creates from a node to each enclosing group; finishGroupLayout
	 * or the failure path in prepareGraph removes them again.
	 */
	private List edgeList;
	/**
	 * Edges whose endpoints share the same fixed group, taken out of the graph during the run and
	 * reinserted by finishGroupLayout.
	 */
	private List removedEdges;
	/**
	 * Center of each fixed group before the run, used to shift the bends of reinserted edges by
	 * the group's movement.
	 */
	private Map savedPositions;
	/**
	 * Edge class by edge index: 0 regular, 1 node to direct parent, 2 node to a higher ancestor, 3
	 * an edge the hierarchy does not call regular; null for ungrouped graphs, which every force
	 * method treats as all regular.
	 */
	private byte[] edgeTypes;
	private static final byte EDGE_TYPE_NONE = 0;
	private static final byte EDGE_TYPE_PARENT_CHILD = 1;
	private static final byte EDGE_TYPE_CROSS = 2;
	private static final byte EDGE_TYPE_FIXED = 3;
	private static final byte NODE_LEAF = 0;
	private static final byte NODE_GROUP = 1;
	private static final byte NODE_EXPANDED_GROUP = 3;
	/**
	 * The ideal length to the power -(attractionExponent+1), e.g. 1/80 with exponent 0 and length
	 * 80; used for fixed-group and type-3 edges.
	 */
	private double springConstant;
	/**
	 * groupFactor times the ideal length to the power -(groupExponent+1); multiplied by
	 * (idealLength/groupSize)^3 to give a group's pull on its children.
	 */
	private double groupForceConstant;
	/**
	 * Exponents chosen in prepareGraph from group node compactness.
	 */
	private int attractionExponent = 1;
	private int groupMode = 1;
	private int groupExponent = 1;
	/**
	 * Bounds calculator wrapped by GroupNodeLayouter in finishGroupLayout and by GroupStage's mode
	 * 2 to size group nodes.
	 */
	private NodeBoundsCalculator groupLayouter;
	private double groupNodeCompactness;
	/**
	 * Per node index, the index of the nearest enclosing fixed group or -1; nodes with a value of
	 * at least 0 never become movable.
	 */
	private int[] groupParents;
	/**
	 * 0 lays out directly, 1 marks top-level groups as fixed when no provider is given, 2
	 * delegates to a GroupingLayouter; see GroupStage.
	 */
	private byte groupHandling;

	/**
	 * The component layouter is switched off but told to respect groups, so enabling it later
	 * keeps grouped nodes together.
	 */
	public OrganicLayouter() {
		this.attraction = ATTRACTION_LINEAR;
		this.repulsion = 1;
		this.batchSize = 1000;
		this.groupLayouter = new InsetsBoundsCalculator();
		this.groupNodeCompactness = 0.2;
		// GroupStage picks the group handling around each core run.
		super.setLayoutStage(new GroupStage());
		this.setComponentLayouterEnabled(false);
		this.getComponentLayouter().setGroupingEnabled(true);
	}

	/** Restores the default settings. */
	public void reset() {
		this.attraction = ATTRACTION_LINEAR;
		this.repulsion = 1;
		this.groupNodeCompactness = 0.2;
		// groupHandling is reset too, while groupLayouter and the installed stage keep their
		// current values.
		this.groupHandling = 0;
		this.displacementFactor = 0.65;
		this.convergenceThreshold = 1.0;
		this.deterministic = false;
		this.compactGroups = false;
		this.centerGravity = 0.0;
		this.groupingMode = 0;
		this.initialPlacement = PLACEMENT_ZERO;
		this.timeLimit = 30000L;
		this.iterationFactor = 3.0;
		this.idealEdgeLength = 80.0;
		this.considerNodeSizes = true;
	}

	public int getRepulsion() {
		return this.repulsion;
	}

	/**
	 * The bounds reuse the ATTRACTION constants, whose values 0..2 match the REPULSION ones.
	 */
	public void setRepulsion(int repulsion) {
		if (repulsion <= ATTRACTION_QUADRATIC && repulsion >= ATTRACTION_CONSTANT) {
			this.repulsion = (byte) repulsion;
		} else {
			throw new IllegalArgumentException("Repulsion must lie within [0,2]");
		}
	}

	public int getAttraction() {
		return this.attraction;
	}

	public void setAttraction(int attraction) {
		if (attraction <= ATTRACTION_QUADRATIC && attraction >= ATTRACTION_CONSTANT) {
			this.attraction = (byte) attraction;
		} else {
			throw new IllegalArgumentException("Attraction must lie within [0,2]");
		}
	}

	public NodeBoundsCalculator getGroupLayouter() {
		return this.groupLayouter;
	}

	public void setGroupLayouter(NodeBoundsCalculator groupLayouter) {
		this.groupLayouter = groupLayouter;
	}

	public double getGroupNodeCompactness() {
		return this.groupNodeCompactness;
	}

	/**
	 * prepareGraph maps this value to force exponents; 0 and values below 0.1 select different
	 * force shapes.
	 */
	public void setGroupNodeCompactness(double compactness) {
		if (compactness >= 0.0 && compactness <= 1.0) {
			this.groupNodeCompactness = compactness;
		} else {
			throw new IllegalArgumentException("GroupNodeCompatcness must lie within [0,1]");
		}
	}

	public byte getGroupHandling() {
		return this.groupHandling;
	}

	/**
	 * Any byte outside 0..2 is rejected with its value as the message.
	 */
	public void setGroupHandling(byte handling) {
		if (handling == 1 || handling == 0 || handling == 2) {
			this.groupHandling = handling;
		} else {
			throw new IllegalArgumentException(Byte.toString(handling));
		}
	}

	public double getDisplacementFactor() {
		return this.displacementFactor;
	}

	public void setDisplacementFactor(double factor) {
		this.displacementFactor = factor;
	}

	public double getConvergenceThreshold() {
		return this.convergenceThreshold;
	}

	public void setConvergenceThreshold(double threshold) {
		this.convergenceThreshold = threshold;
	}

	public void setDeterministic(boolean deterministic) {
		this.deterministic = deterministic;
	}

	public boolean isDeterministic() {
		return this.deterministic;
	}

	public void setCompactGroups(boolean compactGroups) {
		this.compactGroups = compactGroups;
	}

	public boolean isCompactGroups() {
		return this.compactGroups;
	}

	public void setCenterGravity(double gravity) {
		this.centerGravity = gravity;
	}

	public double getCenterGravity() {
		return this.centerGravity;
	}

	/**
	 * Any nonzero mode also switches placement to PLACEMENT_ALTERNATE, so existing coordinates are
	 * kept; a later setInitialPlacement call overrides this.
	 */
	public void setGroupingMode(byte mode) {
		this.groupingMode = mode;
		if (this.groupingMode != 0) {
			this.setInitialPlacement(PLACEMENT_ALTERNATE);
		}

	}

	public byte getGroupingMode() {
		return this.groupingMode;
	}

	public void setInitialPlacement(byte placement) {
		this.initialPlacement = placement;
	}

	public byte getInitialPlacement() {
		return this.initialPlacement;
	}

	public void setTimeLimit(long timeLimit) {
		this.timeLimit = timeLimit;
	}

	public long getTimeLimit() {
		return this.timeLimit;
	}

	public void setIterationFactor(double factor) {
		this.iterationFactor = factor;
	}

	public double getIterationFactor() {
		return this.iterationFactor;
	}

	/**
	 * Stored as double but exposed as int, so fractional lengths cannot be set here.
	 */
	public void setIdealEdgeLength(int length) {
		this.idealEdgeLength = (double) length;
	}

	public int getIdealEdgeLength() {
		return (int) this.idealEdgeLength;
	}

	public void setConsiderNodeSizes(boolean consider) {
		this.considerNodeSizes = consider;
	}

	public boolean isConsiderNodeSizes() {
		return this.considerNodeSizes;
	}

	/**
	 * Accepts every graph, including null, which doLayoutCore then ignores.
	 */
	public boolean canLayoutCore(Graph2 graph) {
		return true;
	}

	/**
	 * Runs one simulation on the given graph; the nested finally blocks make sure positions are
	 * written back and group changes undone even if the loop throws.
	 */
	public void doLayoutCore(Graph2 graph) {
		if (graph == null) {
			return;
		}

		this.graph = graph;
		// Grouped graphs take the prepareGraph path, which calls initNodes itself with precomputed
		// sphere distances.
		boolean hasGroups = GraphTester.isGrouped(graph);
		ComponentPlacer placer = null;
		if (hasGroups) {
			if (!this.prepareGraph(graph)) {
				return;
			}
		} else {
			// ComponentPlacer is only created for ungrouped graphs; layoutComponents runs before
			// and pullTowardsNeighbors after the simulation, both only with compact groups on.
			placer = new ComponentPlacer(graph);
			if (this.isCompactGroups()) {
				placer.layoutComponents();
			}

			// Passing null makes initNodes compute sphere distances itself in mode 1; a false
			// result means nothing can move and the graph is left unchanged apart from the
			// component step.
			if (!this.initNodes(graph, null)) {
				return;
			}
		}

		try {
			Force force = new Force();
			long iteration = 0L;
			// Cap of iterationFactor*n^2 + 20n but at least 10000, e.g. 100 movable nodes and
			// factor 3 give 32000, while 10 nodes give 10000.
			long maxIterations = Math.max((long) (this.iterationFactor * (double) squareInt(this.movableNodes.length) + (double) (20 * this.movableNodes.length)), 10000L);
			// Squared threshold times the movable count, compared with the sum of temperatures.
			double threshold = this.convergenceThreshold * this.convergenceThreshold * (double) this.movableNodes.length;
			int countdown = this.batchSize;

			try {
				for (; this.totalDisplacement > threshold && iteration < maxIterations; ++iteration) {
					// The mask keeps the argument non-negative after the long counter passes the
					// int range.
					Node node = this.pickRandomNode((int) (iteration & 2147483647L));
					// Post-decrement means the first check happens on iteration batchSize+1, e.g.
					// 502 for a batch of 501.
					int remaining = countdown--;
					if (remaining == 0) {
						// Setting iteration to the cap ends the loop after this node's step is
						// finished.
						if (this.timer.elapsed() > this.timeLimit) {
							iteration = maxIterations;
						}

						LayerStatistics.update();
						countdown = this.batchSize;
					}

					// In mode 1 only sphere-of-action nodes, the ones with inSphere set, get jitter
					// and gravity.
					if (this.groupingMode != 1 || node.inSphere) {
						// applyRandomForces assigns rather than adds, so it must run first; it
						// also discards the Force values left from the previous node.
						this.applyRandomForces(node, force);
						this.applyCenterGravity(node, force);
						this.applyGravityZ(node, force);
					} else {
						// These nodes still get edge and repulsion forces below, only the jitter
						// and gravity are left out.
						force.forceX = 0.0;
						force.forceY = 0.0;
						force.forceZ = 0.0;
					}

					// useSpringForces is decided in initNodes: true when per-edge lengths exist or
					// in mode 1.
					if (this.useSpringForces) {
						this.computeSpringForces(node, force);
						this.applyGroupRepulsion(node, force);
					} else {
						// Without per-edge lengths, attraction uses the global attractionFactor
						// and repulsion the global repulsionFactor with the configured exponents.
						this.computeEdgeForces(this.attraction, node, force);
						this.applyGroupEdgeForces(this.repulsion, node, force);
					}

					// The magnitude is taken once and shared, so limitDisplacement and moveNode
					// see the same value.
					double magnitude = Math.sqrt(force.forceX * force.forceX + force.forceY * force.forceY + force.forceZ * force.forceZ);
					this.limitDisplacement(node, force, magnitude);
					// Temperature is updated before the move, so the step uses the new value.
					this.moveNode(node, force, magnitude);
					// Group sizes follow the moved node only when the graph is grouped, since only
					// then parent and groupSize are set.
					if (hasGroups) {
						this.updateGroupRadius(node);
						this.updateRadius(node);
					}
				}
			} catch (LayerStatistics ignored) {
			} finally {
				// Runs after normal end, time limit or exception, so the graph receives the
				// positions reached so far.
				this.writeBackPositions();
			}
		} finally {
			// Undoes prepareGraph's edge changes and fits group nodes, even if the loop or
			// write-back threw.
			if (hasGroups) {
				this.finishGroupLayout();
			} else if (this.isCompactGroups()) {
				placer.pullTowardsNeighbors();
			}

		}

	}

	/**
	 * Rewrites a grouped graph for the simulation and returns false, with the graph restored, when
	 * there is nothing to lay out.
	 */
	private boolean prepareGraph(Graph2 graph) {
		this.graph = graph;
		if (graph == null) {
			return false;
		}

		// GraphTester answers parent, children and group questions for the rest of the run and is
		// disposed in finishGroupLayout.
		this.hierarchy = new GraphTester(graph);
		this.edgeList = new ArrayList(500);
		BoolDataProvider fixedGroups = graph.getDataProvider(FIXED_GROUP_NODES_KEY);
		int[] sphereDistances = null;
		// In mode 1 the partitioner fills a distance per node index; initNodes lets nodes with a
		// distance in 0..4 move and treats the rest as fixed.
		if (this.groupingMode == 1) {
			sphereDistances = new int[graph.nodeCount()];
			IntNodeMap distanceMap = ArrayFactory.wrap(sphereDistances);
			ComponentPartitioner.partition(graph, graph.getDataProvider(SPHERE_OF_ACTION_NODES_KEY), distanceMap);
		}

		// Every entry is set to -1 in the loop below before possibly being overwritten.
		this.groupParents = new int[graph.nodeCount()];
		Node2 root = this.hierarchy.getRoot();
		if (fixedGroups != null) {
			this.savedPositions = new HashMap();
		}

		NodeCursor nodeCursor = graph.nodes();
		while (nodeCursor.ok()) {
			Node2 node = nodeCursor.node();
			this.groupParents[node.index()] = -1;
			Node2 ancestor = this.hierarchy.getParent(node);
			// Top-level nodes need neither temporary edges nor a fixed-group entry.
			if (ancestor != root) {
				boolean insideFixedGroup = false;
				if (fixedGroups != null) {
					// Walks upward and stops at the first fixed ancestor, so the nearest fixed
					// group is recorded.
					for (; ancestor != root; ancestor = this.hierarchy.getParent(ancestor)) {
						if (fixedGroups.getBool(ancestor)) {
							insideFixedGroup = true;
							break;
						}
					}
				}

				// E.g. a node in group B nested in group A gets edges to B, typed 1 below, and to
				// A, typed 2.
				if (!insideFixedGroup) {
					// temporary edges tie the node to each of its enclosing groups
					for (Node2 parent = this.hierarchy.getParent(node); parent != root; parent = this.hierarchy.getParent(parent)) {
						this.edgeList.add(graph.createEdge(node, parent));
					}
				} else {
					// Nodes inside a fixed group get no temporary edges; they will carry only an
					// offset to that group.
					this.groupParents[node.index()] = ancestor.index();
				}
			}

			nodeCursor.next();
		}

		if (fixedGroups != null) {
			// edges inside the same fixed group are hidden during the layout
			this.removedEdges = new ArrayList(32);
			EdgeCursor edgeCursor = graph.edges();

			while (edgeCursor.ok()) {
				Edge2 edge = edgeCursor.edge();
				// The cursor moves on before the edge is removed so the current edge can be
				// dropped safely.
				edgeCursor.next();
				int groupIndex = this.groupParents[edge.source().index()];
				// Both endpoints must have the same nearest fixed group; edges leaving the group
				// stay in the graph.
				if (groupIndex >= 0 && this.groupParents[edge.target().index()] == groupIndex) {
					graph.removeEdge(edge);
					this.removedEdges.add(edge);
				}
			}
		}

		// Sized after the temporary edges were added and hidden edges removed, and read by edge
		// index in every force method.
		this.edgeTypes = new byte[graph.edgeCount()];

		for (int i = 0; i < this.edgeList.size(); ++i) {
			Edge2 edge = (Edge2) this.edgeList.get(i);
			// Temporary edges run from node to ancestor, so the target equal to the source's
			// parent marks the direct link.
			if (this.hierarchy.getParent(edge.source()) == edge.target()) {
				this.edgeTypes[edge.index()] = EDGE_TYPE_PARENT_CHILD;
			} else {
				this.edgeTypes[edge.index()] = EDGE_TYPE_CROSS;
			}
		}

		// Real edges get type 0 when the hierarchy calls them regular and type 3 otherwise.
		EdgeCursor typeCursor = graph.edges();

		while (typeCursor.ok()) {
			Edge2 edge = typeCursor.edge();
			int edgeIndex = edge.index();
			if (this.edgeTypes[edgeIndex] == EDGE_TYPE_NONE) {
				if (this.hierarchy.isRegular(edge)) {
					this.edgeTypes[edgeIndex] = EDGE_TYPE_NONE;
				} else {
					this.edgeTypes[edgeIndex] = EDGE_TYPE_FIXED;
				}
			}

			typeCursor.next();
		}

		// E.g. compactness 0 gives exponents 2 and 0 with factor 0.001, 0.05 gives 0.0015, the
		// default 0.2 gives 0.011 + 0.008 = 0.019, and 1.0 gives 10.011.
		double compactness = this.getGroupNodeCompactness();
		double defaultFactor = 0.3D;
		double groupFactor;
		if (compactness == 0.0D) {
			this.groupMode = 0;
			this.attractionExponent = 2;
			this.groupExponent = 0;
			groupFactor = 0.001D;
		} else if (compactness < 0.1D) {
			this.groupMode = 1;
			this.attractionExponent = 0;
			this.groupExponent = 0;
			groupFactor = 0.001D + 0.01D * compactness;
		} else {
			this.groupMode = 1;
			this.attractionExponent = 0;
			this.groupExponent = 0;
			groupFactor = 0.011D + compactness * compactness * compactness * 10.0D;
		}

		// E.g. length 80 with exponent 0 gives 1/80, with exponent 2 gives 80^-3.
		this.springConstant = Math.pow(this.idealEdgeLength, (double) (-(this.attractionExponent + 1)));
		// With the default compactness and length 80: 0.019 / 80, about 0.00024.
		this.groupForceConstant = groupFactor * Math.pow(this.idealEdgeLength, (double) (-(this.groupExponent + 1)));
		if (!this.initNodes(graph, sphereDistances)) {
			// doLayout returns without finishGroupLayout after this failure, so temporary edges
			// must be removed and hidden edges restored here.
			for (int i = 0; i < this.edgeList.size(); ++i) {
				Edge2 edge = (Edge2) this.edgeList.get(i);
				if (graph.contains(edge)) {
					graph.removeEdge(edge);
				}
			}

			this.edgeList = null;
			this.edgeTypes = null;
			if (this.hierarchy != null) {
				this.hierarchy.dispose();
			}

			if (this.removedEdges != null) {
				for (int i = 0; i < this.removedEdges.size(); ++i) {
					graph.insertEdge((Edge2) this.removedEdges.get(i));
				}

				this.removedEdges.clear();
			}

			return false;
		}

		// Classifies every node and links it to its enclosing group's Node, which the force and
		// radius code rely on.
		NodeCursor groupCursor = graph.nodes();

		while (groupCursor.ok()) {
			Node2 node = groupCursor.node();
			Node nodeData = this.nodes[node.index()];
			if (this.hierarchy.isGroupNode(node)) {
				// A fixed group's children are stored as offsets from the group, which stays in
				// effect until writeBackPositions adds the group's position back.
				if (fixedGroups != null && fixedGroups.getBool(node)) {
					this.savedPositions.put(node, graph.getCenter(node));
					nodeData.nodeType = NODE_EXPANDED_GROUP;
					nodeData.children = this.hierarchy.getChildren(node);

					// children of a fixed group keep their offsets relative to the group
					for (ListNode listNode = nodeData.children.firstNode(); listNode != null; listNode = listNode.next()) {
						Node2 child = (Node2) listNode.value();
						Node childData = this.nodes[child.index()];
						childData.parent = nodeData;
						// Offsets use the same coordinate accessor for child and group, so they do
						// not depend on what getX refers to.
						childData.posX = graph.getX(child) - graph.getX(node);
						childData.posY = graph.getY(child) - graph.getY(node);
						childData.posZ = 0.0D;
					}
				} else {
					NodeList2 children = this.hierarchy.getChildren(node);
					if (children != null && children.size() != 0) {
						nodeData.nodeType = NODE_GROUP;
						nodeData.children = children;
					} else {
						nodeData.nodeType = NODE_LEAF;
					}
				}
			} else {
				nodeData.nodeType = NODE_LEAF;
			}

			// Fixed-group children already got their parent above, so only the others are linked
			// here.
			if (nodeData.parent == null && this.hierarchy.getParent(node) != this.hierarchy.getRoot()) {
				nodeData.parent = this.nodes[this.hierarchy.getParent(node).index()];
			}

			groupCursor.next();
		}

		// Fills groupSize and radius for every non-empty, non-fixed group, starting at the root;
		// the root's own value is not kept.
		this.computeGroupRadius(this.hierarchy, this.hierarchy.getRoot());
		return true;
	}

	/**
	 * Returns a radius for a group from its children, recursing into nested groups first so their
	 * radius is known; e.g. four leaf children of radius 20 with length 80 give sqrt(4800/5) =
	 * 30.98, plus 72 is 102.98, squared times 4 rooted and halved is 102.98, plus 80 gives about
	 * 183.
	 */
	private double computeGroupRadius(GraphTester hierarchy, Node2 group) {
		NodeList2 children = hierarchy.getChildren(group);
		double sum = 0.0D;

		for (ListNode listNode = children.firstNode(); listNode != null; listNode = listNode.next()) {
			Node2 child = (Node2) listNode.value();
			Node childData = this.nodes[child.index()];
			double childRadius;
			// Fixed and empty groups keep the radius Node derived from their width and height.
			if (hierarchy.isGroupNode(child) && !hierarchy.getChildren(child).isEmpty() && childData.nodeType != NODE_EXPANDED_GROUP) {
				childRadius = this.computeGroupRadius(hierarchy, child);
				childData.groupSize = childRadius;
				childData.radius = childRadius;
			} else {
				childRadius = this.nodes[child.index()].radius;
			}

			// Each child adds three times its squared radius, so large children widen the group
			// more than linearly.
			sum += childRadius * childRadius * 3.0D;
		}

		// With no children the result is just the ideal edge length.
		return Math.sqrt(squareDouble(Math.sqrt(sum / (double) (children.size() + 1)) + this.idealEdgeLength * 0.9D) * (double) children.size()) * 0.5D + this.idealEdgeLength;
	}

	/**
	 * Undoes prepareGraph: removes temporary edges, reinserts hidden ones with shifted bends, fits
	 * group nodes and clears per-run group state.
	 */
	private void finishGroupLayout() {
		Edge2 edge;
		int i;
		if (this.edgeList != null) {
			for (i = 0; i < this.edgeList.size(); ++i) {
				edge = (Edge2) this.edgeList.get(i);
				// The contains check tolerates edges that are no longer in the graph.
				if (this.graph.contains(edge)) {
					this.graph.removeEdge(edge);
				}
			}
		}

		if (this.removedEdges != null) {
			for (i = 0; i < this.removedEdges.size(); ++i) {
				edge = (Edge2) this.removedEdges.get(i);
				this.graph.insertEdge(edge);
				EdgePath path = this.graph.getEdgePath(edge);
				if (path.size() > 0) {
					// move the bends by the distance the enclosing group was moved
					Node2 groupNode = this.nodes[this.groupParents[edge.source().index()]].node;
					Point3 current = this.graph.getCenter(groupNode);
					Point3 saved = (Point3) this.savedPositions.get(groupNode);
					// E.g. a group saved at (100,50) and now at (130,40) moves every bend by
					// (30,-10), keeping the edge in place relative to the group.
					double dx = current.x - saved.x;
					double dy = current.y - saved.y;

					for (int pointIndex = 0; pointIndex < path.size(); ++pointIndex) {
						Point3 point = path.pointAt(pointIndex);
						path.setPoint(pointIndex, point.x + dx, point.y + dy);
					}
				}
			}
		}

		(new GroupNodeLayouter(null, new OrganicLayouter2.CenteredBoundsProvider(this.groupLayouter))).doLayout(this.graph);
		// Nulling edgeTypes and groupParents here matters: a later ungrouped run tests these for
		// null to treat all edges as regular and all nodes as free.
		this.edgeList = null;
		this.groupParents = null;
		this.edgeTypes = null;
		if (this.hierarchy != null) {
			this.hierarchy.dispose();
			this.hierarchy = null;
		}

		this.removedEdges = null;
	}

	/**
	 * Builds Node state for graph g and fills movableNodes; returns false for a null or empty
	 * graph, for mode 1 without any sphere node, and when no node can move.
	 */
	private boolean initNodes(Graph2 g, int[] sphereDistances) {
		if (g != null && g.nodeCount() >= 1) {
			this.graph = g;
			// The stamp restarts at 1 while every new Node starts at 0, so no node counts as
			// stamped at first.
			this.stamp = 1;
			this.timer = new Stopwatch();
			this.nodeCount = g.nodeCount();
			this.squaredEdgeLength = squareDouble(this.idealEdgeLength);
			this.nodes = new Node[this.nodeCount];
			// Fewer nodes mean longer batches, e.g. 10 nodes give 10001 and 1000 nodes give 101.
			this.batchSize = 1 + 100000 / this.nodeCount;
			// E.g. gravity 0.5 and length 80 give 0.5 / 480, about 0.00104.
			this.gravityFactor = this.centerGravity / (6.0D * this.idealEdgeLength);
			this.attractionFactor = Math.pow(this.idealEdgeLength, (double) (-(this.attraction + 1)));
			this.repulsionFactor = Math.pow(this.idealEdgeLength, (double) (this.repulsion + 1));
			this.totalDisplacement = 0.0D;
			this.totalSquaredDisplacement = 0.0D;
			this.positionSum = new Force();
			// E.g. length 80 gives 1600; lengths below 0.5 fall back to 10.
			this.maxDisplacement = Math.max(20.0D * this.idealEdgeLength, 10.0D);
			// A fixed seed replaces the default constructor so the random draws repeat between
			// runs.
			if (this.isDeterministic()) {
				this.random = new RandomSource(666L);
			} else {
				this.random = new RandomSource();
			}

			double initialTemperature;
			// E.g. factor 0.65 and length 80 give 52, or 39 with alternate placement, clamped to
			// [0.1, maxDisplacement].
			if (this.initialPlacement == PLACEMENT_ALTERNATE) {
				initialTemperature = Math.max(0.1D, Math.min(this.displacementFactor * this.idealEdgeLength * 0.75D, this.maxDisplacement));
			} else {
				initialTemperature = Math.max(0.1D, Math.min(this.displacementFactor * this.idealEdgeLength, this.maxDisplacement));
			}

			BoolDataProvider sphereOfActionProvider = g.getDataProvider(SPHERE_OF_ACTION_NODES_KEY);
			if (sphereDistances == null && this.groupingMode == 1) {
				sphereDistances = new int[this.nodeCount];
				ComponentPartitioner.partition(g, sphereOfActionProvider, ArrayFactory.wrap(sphereDistances));
			}

			// Counts the movable nodes; the filling loop below decrements it per stored node and
			// must bring it back to 0.
			int remaining = this.nodeCount;
			int sphereCount = 0;
			switch (this.getGroupingMode()) {
				// Mode 0 excludes only nodes held by a fixed group.
				case 0:
					GraphLayoutUtils.resetAllEdges(g);
					if (this.groupParents != null) {
						for (int i = 0; i < this.groupParents.length; ++i) {
							if (this.groupParents[i] >= 0) {
								--remaining;
							}
						}
					}
					break;
				// Sphere nodes and nodes with sphere distance 0..4 count, unless held by a fixed
				// group.
				case 1: {
					GraphLayoutUtils.resetAllEdges(g);
					remaining = 0;
					NodeCursor nodeCursor = g.nodes();

					while (nodeCursor.ok()) {
						Node2 node = nodeCursor.node();
						if (this.groupParents == null || this.groupParents[node.index()] < 0) {
							if (sphereOfActionProvider.getBool(node)) {
								++sphereCount;
							}

							if (sphereOfActionProvider.getBool(node) || sphereDistances[node.index()] < 5 && sphereDistances[node.index()] >= 0) {
								++remaining;
							}
						}
						nodeCursor.next();
					}

					// Without any sphere node mode 1 has nothing to center on, so the layout is
					// skipped.
					if (sphereCount < 1) {
						return false;
					}
					break;
				}
				// Only edges touching a sphere node are reset, and only sphere nodes outside fixed
				// groups count.
				case 2: {
					remaining = 0;
					EdgeCursor edges = g.edges();

					while (edges.ok()) {
						Edge2 edge = edges.edge();
						if (sphereOfActionProvider.getBool(edge.source()) || sphereOfActionProvider.getBool(edge.target())) {
							GraphLayoutUtils.resetEdge(g, edge);
						}
						edges.next();
					}

					NodeCursor nodeCursor = g.nodes();

					while (nodeCursor.ok()) {
						Node2 node = nodeCursor.node();
						if (sphereOfActionProvider.getBool(node) && (this.groupParents == null || this.groupParents[node.index()] < 0)) {
							++remaining;
						}
						nodeCursor.next();
					}
					break;
				}
				default:
					break;
			}

			// Filled from the end with --remaining, so each slot is used once when the counts
			// above match.
			this.movableNodes = new Node[remaining];
			for (NodeCursor cursor = g.nodes(); cursor.ok(); cursor.next()) {
				Node2 currentNode = cursor.node();
				Node nodeData;
				switch (this.groupingMode) {
					case 1:
						if (sphereOfActionProvider.getBool(currentNode)) {
							nodeData = new Node(currentNode, initialTemperature, true, this.idealEdgeLength, this.nodeCount, this.random, g, this.initialPlacement);
							if (this.groupParents != null && this.groupParents[currentNode.index()] >= 0) {
								nodeData.temperature = 0.0D;
							} else {
								this.movableNodes[--remaining] = nodeData;
							}
						} else {
							// Non-sphere nodes start cooler the farther they are, e.g. 52 becomes
							// 26 at distance 0 and 10.4 at distance 3.
							nodeData = new Node(currentNode, initialTemperature / (double) (sphereDistances[currentNode.index()] + 2), false, this.idealEdgeLength, this.nodeCount, this.random, g, this.initialPlacement);
							nodeData.sphereDistance = sphereDistances[currentNode.index()];
							if (this.groupParents != null && this.groupParents[currentNode.index()] >= 0) {
								nodeData.temperature = 0.0D;
							} else if (sphereDistances[currentNode.index()] < 5 && sphereDistances[currentNode.index()] >= 0) {
								this.movableNodes[--remaining] = nodeData;
							} else {
								nodeData.temperature = 0.0D;
							}
						}
						break;
					case 2:
						if (sphereOfActionProvider.getBool(currentNode)) {
							nodeData = new Node(currentNode, initialTemperature, true, this.idealEdgeLength, this.nodeCount, this.random, g, this.initialPlacement);
							if (this.groupParents != null && this.groupParents[currentNode.index()] >= 0) {
								nodeData.temperature = 0.0D;
							} else {
								this.movableNodes[--remaining] = nodeData;
							}
						} else {
							// In mode 2 non-sphere nodes get zero temperature and never enter
							// movableNodes.
							nodeData = new Node(currentNode, 0.0D, false, this.idealEdgeLength, this.nodeCount, this.random, g, this.initialPlacement);
						}
						break;
					default:
						nodeData = new Node(currentNode, initialTemperature, true, this.idealEdgeLength, this.nodeCount, this.random, g, this.initialPlacement);
						if (this.groupParents != null && this.groupParents[currentNode.index()] >= 0) {
							nodeData.temperature = 0.0D;
							// Fixed-group children lie flat; prepareGraph later overwrites their
							// positions with offsets.
							nodeData.posZ = 0.0D;
						} else {
							this.movableNodes[--remaining] = nodeData;
						}
				}

				this.nodes[currentNode.index()] = nodeData;
			}

			// Only movable nodes feed the temperature sums and the centroid, so fixed nodes
			// neither slow convergence nor attract the gravity.
			for (int i = 0; i < this.movableNodes.length; ++i) {
				Node movable = this.movableNodes[i];
				this.totalDisplacement += movable.temperature;
				this.totalSquaredDisplacement += squareDouble(movable.temperature);
				this.positionSum.forceX += movable.posX;
				this.positionSum.forceY += movable.posY;
				this.positionSum.forceZ += movable.posZ;
			}
			// A leftover count means the counting pass and the filling pass disagreed.
			if (remaining > 0) {
				throw new RuntimeException("Unexpected number of nodes allocated!");
			} else {
				// Per-edge constants are computed only here; the non-spring path never reads the
				// arrays.
				if (g.getDataProvider(EDGE_LENGTH_KEY) == null && this.groupingMode != 1) {
					this.useSpringForces = false;
				} else {
					this.useSpringForces = true;
					this.edgeAttraction = new double[g.edgeCount()];
					this.edgeRepulsion = new double[g.edgeCount()];
					for (EdgeCursor edgeCursor = g.edges(); edgeCursor.ok(); edgeCursor.next()) {
						Edge2 edge = edgeCursor.edge();
						double length = this.computeIdealLength(edge);
						// E.g. a length of 100 with linear attraction and repulsion gives 1e-4 and
						// 1e4.
						this.edgeAttraction[edge.index()] = Math.pow(length, (double) (-(this.attraction + 1)));
						this.edgeRepulsion[edge.index()] = Math.pow(length, (double) (this.repulsion + 1));
					}
				}
				// Modes 1 and 2 first pull linked sphere nodes together.
				if (this.getGroupingMode() != 0) {
					this.averageGroupPositions();
				}
				// An empty movable set ends the layout before the loop.
				return this.movableNodes.length > 0;
			}
		} else {
			return false;
		}
	}

	/**
	 * Repositions sphere nodes in breadth-first order from the sphere nodes adjacent to other
	 * sphere nodes; only sphere nodes ever enter the queue, so other nodes keep their positions.
	 */
	private void averageGroupPositions() {
		DoublyLinkedList queue = new DoublyLinkedList();
		// Node states are compared by identity: null means unseen, then queued, then placed.
		IntNodeMap state = this.graph.createNodeMap();
		Object queued = new Object();
		Object placed = new Object();
		BoolDataProvider sphere = this.graph.getDataProvider(SPHERE_OF_ACTION_NODES_KEY);

		NodeCursor nodes = this.graph.nodes();
		while (nodes.ok()) {
			Node2 node = nodes.node();
			// The provider is dereferenced for every node, so it must exist in modes 1 and 2.
			if (sphere.getBool(node)) {
				NodeCursor adjacentNodes = node.neighbors();
				while (adjacentNodes.ok()) {
					Node2 adjacentNode = adjacentNodes.node();
					if (sphere.getBool(adjacentNode) && state.get(adjacentNode) == null) {
						state.set(adjacentNode, queued);
						queue.addLast(adjacentNode);
					}
					adjacentNodes.next();
				}
			}
			nodes.next();
		}

		// breadth-first: each node is moved to the average position of its placed neighbours
		while (!queue.isEmpty()) {
			Node2 currentNode = (Node2) queue.removeFirst();
			int count = 0;
			int sumX = 0;
			int sumY = 0;
			NodeCursor adjacentNodes = currentNode.neighbors();
			while (adjacentNodes.ok()) {
				Node2 adjacentNode = adjacentNodes.node();
				// Queueing here extends the search through chains of sphere nodes.
				if (state.get(adjacentNode) == null && sphere.getBool(adjacentNode)) {
					state.set(adjacentNode, queued);
					queue.addLast(adjacentNode);
				}

				// Sphere neighbours count whether or not they were processed yet; other neighbours
				// count only once placed, which cannot happen as they are never queued.
				if (sphere.getBool(adjacentNode) || state.get(adjacentNode) == placed) {
					// The sums are cast to int after each addition and divided as ints, e.g.
					// neighbours at 10.7 and 21.6 give 10, then 31, and 31/2 = 15.
					sumX = (int) ((double) sumX + this.nodes[adjacentNode.index()].posX);
					sumY = (int) ((double) sumY + this.nodes[adjacentNode.index()].posY);
					++count;
				}
				adjacentNodes.next();
			}

			// Nodes without a counted neighbour keep their position.
			if (count > 0) {
				this.nodes[currentNode.index()].posX = (double) (sumX / count);
				this.nodes[currentNode.index()].posY = (double) (sumY / count);
			}
			state.set(currentNode, placed);
		}
	}

	// picks a random node from the front part and swaps it to the end of the range
	private Node pickRandomNode(int iteration) {
		int length = this.movableNodes.length;
		// Each block of length consecutive iterations picks every movable node once in random
		// order: e.g. with 3 nodes, iteration 0 picks from slots 0..2 and parks the choice in slot
		// 2, iteration 1 picks from 0..1, iteration 2 takes slot 0.
		int last = length - iteration % length - 1;
		int picked = this.random.nextInt(last + 1);
		Node node = this.movableNodes[picked];
		this.movableNodes[picked] = this.movableNodes[last];
		this.movableNodes[last] = node;
		return node;
	}

	/**
	 * Adds per-edge spring forces for node to force; regular edges combine the edge's attraction
	 * and repulsion, so an edge can push its ends apart when they are closer than its length.
	 */
	private void computeSpringForces(Node node, Force force) {
		node.node.index();
		double totalForceX = 0.0;
		double totalForceY = 0.0;
		double totalForceZ = 0.0;

		// Stamping the node and each neighbour lets applyNodeRepulsion skip these pairs, whose
		// repulsion is already in the edge term.
		this.stamp++;
		node.stamp = this.stamp;

		double groupNodeForce = 0.0;
		// A group's pull on its children grows with the cube of idealLength over groupSize.
		if (node.children != null && node.groupSize > 0.0) {
			groupNodeForce = Math.pow(node.idealLength / node.groupSize, 3.0) * this.groupForceConstant;
		}

		boolean ignoreEdgeTypes = this.edgeTypes == null;
		// For a fixed group, edges the hierarchy lists as entering or leaving it pull the group;
		// the inner endpoint's position is the group position plus its stored offset.
		if (node.nodeType == NODE_EXPANDED_GROUP) {
			for (ListNode listNode = this.hierarchy.getEdgesGoingIn(node.node).firstNode(); listNode != null; listNode = listNode.next()) {
				Edge2 edge = (Edge2) listNode.value();
				Node sourceNode = this.nodes[edge.source().index()];
				Node targetNode = this.nodes[edge.target().index()];
				targetNode.stamp = this.stamp;

				double deltaX, deltaY, deltaZ;

				// An outer endpoint inside another fixed group is converted to absolute
				// coordinates the same way.
				if (sourceNode.parent != null && sourceNode.parent.nodeType == NODE_EXPANDED_GROUP) {
					deltaX = sourceNode.parent.posX + sourceNode.posX - (node.posX + targetNode.posX);
					deltaY = sourceNode.parent.posY + sourceNode.posY - (node.posY + targetNode.posY);
					deltaZ = sourceNode.parent.posZ + sourceNode.posZ - (node.posZ + targetNode.posZ);
				} else {
					deltaX = sourceNode.posX - (node.posX + targetNode.posX);
					deltaY = sourceNode.posY - (node.posY + targetNode.posY);
					deltaZ = sourceNode.posZ - (node.posZ + targetNode.posZ);
				}

				double squaredDistance = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
				double springConstant = 1.0;

				if (this.considerNodeSizes) {
					double distance = Math.sqrt(squaredDistance);
					double effectiveDistance = distance - (sourceNode.radius + targetNode.radius);

					// Overlapping endpoints add no pull.
					if (effectiveDistance <= 0.0) {
						continue;
					}

					// Dividing by distance turns the magnitude into a multiplier for the delta
					// vector; e.g. exponent 0, length 80 and a gap of 40 give a pull of 0.5.
					double factor = this.springConstant * Math.pow(effectiveDistance, this.attractionExponent + 1) / distance;
					totalForceX += deltaX * factor;
					totalForceY += deltaY * factor;
					totalForceZ += deltaZ * factor;
				} else {
					// Without node sizes the same magnitude is computed from the full distance.
					double factor = this.springConstant * Math.pow(squaredDistance, this.attractionExponent * 0.5);
					totalForceX += deltaX * factor;
					totalForceY += deltaY * factor;
					totalForceZ += deltaZ * factor;
				}
			}

			for (ListNode listNode = this.hierarchy.getEdgesGoingOut(node.node).firstNode(); listNode != null; listNode = listNode.next()) {
				Edge2 edge = (Edge2) listNode.value();
				Node targetNode = this.nodes[edge.target().index()];
				Node sourceNode = this.nodes[edge.source().index()];
				sourceNode.stamp = this.stamp;

				double deltaX, deltaY, deltaZ;

				if (targetNode.parent != null && targetNode.parent.nodeType == NODE_EXPANDED_GROUP) {
					deltaX = targetNode.parent.posX + targetNode.posX - (node.posX + sourceNode.posX);
					deltaY = targetNode.parent.posY + targetNode.posY - (node.posY + sourceNode.posY);
					deltaZ = targetNode.parent.posZ + targetNode.posZ - (node.posZ + sourceNode.posZ);
				} else {
					deltaX = targetNode.posX - (node.posX + sourceNode.posX);
					deltaY = targetNode.posY - (node.posY + sourceNode.posY);
					deltaZ = targetNode.posZ - (node.posZ + sourceNode.posZ);
				}

				double squaredDistance = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
				double springConstant = 1.0;

				if (this.considerNodeSizes) {
					double distance = Math.sqrt(squaredDistance);
					double effectiveDistance = distance - (targetNode.radius + sourceNode.radius);

					if (effectiveDistance <= 0.0) {
						continue;
					}

					double factor = this.springConstant * Math.pow(effectiveDistance, this.attractionExponent + 1) / distance;
					totalForceX += deltaX * factor;
					totalForceY += deltaY * factor;
					totalForceZ += deltaZ * factor;
				} else {
					double factor = this.springConstant * Math.pow(squaredDistance, this.attractionExponent * 0.5);
					totalForceX += deltaX * factor;
					totalForceY += deltaY * factor;
					totalForceZ += deltaZ * factor;
				}
			}
		}

		// Node is the target of these edges.
		for (Edge2 edge = node.node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
			Node sourceNode = this.nodes[edge.source().index()];
			sourceNode.stamp = this.stamp;
			Node sourceParentNode = sourceNode.parent;

			double deltaX, deltaY, deltaZ;

			if (sourceParentNode != null && sourceParentNode.nodeType == NODE_EXPANDED_GROUP) {
				deltaX = sourceParentNode.posX + sourceNode.posX - node.posX;
				deltaY = sourceParentNode.posY + sourceNode.posY - node.posY;
				deltaZ = sourceParentNode.posZ + sourceNode.posZ - node.posZ;
			} else {
				deltaX = sourceNode.posX - node.posX;
				deltaY = sourceNode.posY - node.posY;
				deltaZ = sourceNode.posZ - node.posZ;
			}

			double squaredDistance = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
			double springConstant = 1.0;
			double distance = Math.sqrt(squaredDistance);

			// Coincident endpoints are skipped, since the direction is undefined and distance is
			// divided by below.
			if (distance == 0.0) {
				continue;
			}

			// The floor of 1e-6 keeps the repulsion term finite when the node boxes overlap.
			double effectiveDistance = this.considerNodeSizes ? Math.max(1e-6, distance - (node.radius + sourceNode.radius)) : distance;
			double factor = 0.0;

			// E.g. edge length 100, linear terms: at a gap of 50 the pull is 2500e-4 = 0.25 and
			// the push 1e4/2500 = 4, net -3.75, a push; at 100 both are 1 and cancel.
			if (ignoreEdgeTypes || this.edgeTypes[edge.index()] == EDGE_TYPE_NONE) {
				double attractionForce = 0.0;
				switch (this.attraction) {
					case 0:
						attractionForce = effectiveDistance * this.edgeAttraction[edge.index()];
						break;
					case 1:
						attractionForce = effectiveDistance * effectiveDistance * this.edgeAttraction[edge.index()];
						break;
					case 2:
						attractionForce = effectiveDistance * effectiveDistance * effectiveDistance * this.edgeAttraction[edge.index()];
						break;
					default:
						attractionForce = Math.pow(effectiveDistance, this.attraction + 1) * this.edgeAttraction[edge.index()];
						break;
				}

				switch (this.repulsion) {
					case 0:
						factor = attractionForce - this.edgeRepulsion[edge.index()] / effectiveDistance;
						break;
					case 1:
						factor = attractionForce - this.edgeRepulsion[edge.index()] / (effectiveDistance * effectiveDistance);
						break;
					case 2:
						factor = attractionForce - this.edgeRepulsion[edge.index()] / (effectiveDistance * effectiveDistance * effectiveDistance);
						break;
					default:
						factor = attractionForce - this.edgeRepulsion[edge.index()] / Math.pow(effectiveDistance, this.repulsion + 1);
						break;
				}
			} else {
				// A type-1 in-edge means node is the parent group, so its own groupNodeForce
				// applies.
				switch (this.edgeTypes[edge.index()]) {
					case 1:
						factor = groupNodeForce * Math.pow(distance, this.groupExponent + 1);
						break;
					// Edges to higher ancestors add no force, but the ancestor stays stamped and
					// so skips repulsion with this node.
					case 2:
						continue;
					// Edges the hierarchy does not call regular use the group spring constant
					// minus the per-edge repulsion.
					case 3: {
						double springForce = this.springConstant * Math.pow(distance, this.attractionExponent + 1);
						switch (this.repulsion) {
							case 0:
								factor = springForce - this.edgeRepulsion[edge.index()] / effectiveDistance;
								break;
							case 1:
								factor = springForce - this.edgeRepulsion[edge.index()] / (effectiveDistance * effectiveDistance);
								break;
							case 2:
								factor = springForce - this.edgeRepulsion[edge.index()] / (effectiveDistance * effectiveDistance * effectiveDistance);
								break;
							default:
								factor = springForce - this.edgeRepulsion[edge.index()] / Math.pow(effectiveDistance, this.repulsion + 1);
								break;
						}
						break;
					}
				}
			}

			// Converts the signed magnitude into a multiplier for the delta vector.
			factor /= distance;
			totalForceX += deltaX * factor;
			totalForceY += deltaY * factor;
			totalForceZ += deltaZ * factor;
		}

		// Same handling for edges where node is the source.
		for (Edge2 edge = node.node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
			Node targetNode = this.nodes[edge.target().index()];
			targetNode.stamp = this.stamp;
			Node targetParentNode = targetNode.parent;

			double deltaX, deltaY, deltaZ;

			if (targetParentNode != null && targetParentNode.nodeType == NODE_EXPANDED_GROUP) {
				deltaX = targetParentNode.posX + targetNode.posX - node.posX;
				deltaY = targetParentNode.posY + targetNode.posY - node.posY;
				deltaZ = targetParentNode.posZ + targetNode.posZ - node.posZ;
			} else {
				deltaX = targetNode.posX - node.posX;
				deltaY = targetNode.posY - node.posY;
				deltaZ = targetNode.posZ - node.posZ;
			}

			double squaredDistance = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
			double springConstant = 1.0;
			double distance = Math.sqrt(squaredDistance);

			if (distance == 0.0) {
				continue;
			}

			double effectiveDistance = this.considerNodeSizes ? Math.max(1e-6, distance - (node.radius + targetNode.radius)) : distance;
			double factor = 0.0;

			if (ignoreEdgeTypes || this.edgeTypes[edge.index()] == EDGE_TYPE_NONE) {
				double attractionForce = 0.0;
				switch (this.attraction) {
					case 0:
						attractionForce = effectiveDistance * this.edgeAttraction[edge.index()];
						break;
					case 1:
						attractionForce = effectiveDistance * effectiveDistance * this.edgeAttraction[edge.index()];
						break;
					case 2:
						attractionForce = effectiveDistance * effectiveDistance * effectiveDistance * this.edgeAttraction[edge.index()];
						break;
					default:
						attractionForce = Math.pow(effectiveDistance, this.attraction + 1) * this.edgeAttraction[edge.index()];
						break;
				}

				switch (this.repulsion) {
					case 0:
						factor = attractionForce - this.edgeRepulsion[edge.index()] / effectiveDistance;
						break;
					case 1:
						factor = attractionForce - this.edgeRepulsion[edge.index()] / (effectiveDistance * effectiveDistance);
						break;
					case 2:
						factor = attractionForce - this.edgeRepulsion[edge.index()] / (effectiveDistance * effectiveDistance * effectiveDistance);
						break;
					default:
						factor = attractionForce - this.edgeRepulsion[edge.index()] / Math.pow(effectiveDistance, this.repulsion + 1);
						break;
				}
			} else {
				switch (this.edgeTypes[edge.index()]) {
					// Here node is the child, so the target group's idealLength and groupSize set
					// the pull.
					case 1:
						targetNode.node.index();
						factor = Math.pow(targetNode.idealLength / targetNode.groupSize, 3.0) * this.groupForceConstant * Math.pow(distance, this.groupExponent + 1);
						break;
					case 2:
						continue;
					case 3: {
						double springForce = this.springConstant * Math.pow(distance, this.attractionExponent + 1);
						switch (this.repulsion) {
							case 0:
								factor = springForce - this.edgeRepulsion[edge.index()] / effectiveDistance;
								break;
							case 1:
								factor = springForce - this.edgeRepulsion[edge.index()] / (effectiveDistance * effectiveDistance);
								break;
							case 2:
								factor = springForce - this.edgeRepulsion[edge.index()] / (effectiveDistance * effectiveDistance * effectiveDistance);
								break;
							default:
								factor = springForce - this.edgeRepulsion[edge.index()] / Math.pow(effectiveDistance, this.repulsion + 1);
								break;
						}
						break;
					}
				}
			}

			factor /= distance;
			totalForceX += deltaX * factor;
			totalForceY += deltaY * factor;
			totalForceZ += deltaZ * factor;
		}

		force.forceX += totalForceX;
		force.forceY += totalForceY;
		force.forceZ += totalForceZ;
	}

	/**
	 * For a fixed group, each child's repulsion is computed at its absolute position and added to
	 * the group's force, then the child's offset is restored before the group's own repulsion.
	 */
	private void applyGroupRepulsion(Node movedNode, Force variableForce) {
		Node node = movedNode;
		if (node != null && node.nodeType == NODE_EXPANDED_GROUP) {
			// children of a fixed group are temporarily moved to absolute coordinates
			for (ListNode listNode = node.children.firstNode(); listNode != null; listNode = listNode.next()) {
				Node childNode = this.nodes[((Node2) listNode.value()).index()];
				double savedPosX = childNode.posX;
				double savedPosY = childNode.posY;
				double savedPosZ = childNode.posZ;

				childNode.posX += node.posX;
				childNode.posY += node.posY;
				childNode.posZ += node.posZ;
				// Giving the child the group's stamp makes it skip the group's edge neighbours and
				// itself.
				childNode.stamp = movedNode.stamp;

				this.applyNodeRepulsion(childNode, variableForce);

				childNode.posX = savedPosX;
				childNode.posY = savedPosY;
				childNode.posZ = savedPosZ;
			}
		}
		this.applyNodeRepulsion(movedNode, variableForce);
	}

	/**
	 * Adds to repulsionForce a push from every node not stamped with movedNode's stamp, of
	 * magnitude repulsionFactor divided by the gap to the power repulsion+1, e.g. 6400/40^2 = 4
	 * for length 80 and a gap of 40.
	 */
	private void applyNodeRepulsion(Node movedNode, Force repulsionForce) {
		double totalForceX = 0.0;
		double totalForceY = 0.0;
		double totalForceZ = 0.0;

		for (int i = this.nodeCount - 1; i >= 0; --i) {
			Node otherNode = this.nodes[i];
			// Stamped nodes are the moved node and its edge neighbours from this step.
			if (otherNode.stamp != movedNode.stamp) {
				Node otherParentNode = otherNode.parent;

				double deltaX, deltaY, deltaZ;

				if (otherParentNode != null && otherParentNode.nodeType == NODE_EXPANDED_GROUP) {
					// Children of the moved fixed group and siblings in the same fixed group are
					// skipped, since their offsets never change during the run.
					if (otherParentNode == movedNode || otherParentNode == movedNode.parent) {
						continue;
					}

					deltaX = movedNode.posX - (otherParentNode.posX + otherNode.posX);
					deltaY = movedNode.posY - (otherParentNode.posY + otherNode.posY);
					deltaZ = movedNode.posZ - (otherParentNode.posZ + otherNode.posZ);
				} else {
					deltaX = movedNode.posX - otherNode.posX;
					deltaY = movedNode.posY - otherNode.posY;
					deltaZ = movedNode.posZ - otherNode.posZ;
				}

				double squaredDistance = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
				if (squaredDistance != 0.0) {
					double springConstant = 1.0;
					double distance = Math.sqrt(squaredDistance);
					// The gap between node boxes sets the magnitude and the extra division by
					// distance normalises the delta vector.
					double effectiveDistance = this.considerNodeSizes ? Math.max(1.0E-6, distance - (movedNode.radius + otherNode.radius)) : distance;
					double force = 0.0;

					switch (this.repulsion) {
						case 0:
							force = this.repulsionFactor / (effectiveDistance * distance);
							break;
						case 1:
							force = this.repulsionFactor / (effectiveDistance * effectiveDistance * distance);
							break;
						case 2:
							force = this.repulsionFactor / (effectiveDistance * effectiveDistance * effectiveDistance * distance);
							break;
						default:
							force = this.repulsionFactor / (Math.pow(effectiveDistance, this.repulsion + 1) * distance);
							break;
					}

					totalForceX += deltaX * force;
					totalForceY += deltaY * force;
					totalForceZ += deltaZ * force;
				}
			}
		}

		repulsionForce.forceX += totalForceX;
		repulsionForce.forceY += totalForceY;
		repulsionForce.forceZ += totalForceZ;
	}

	/**
	 * Repulsion for the non-spring path with the exponent passed in; in ungrouped graphs edge
	 * neighbours also repel, because the stamp test applies only when edgeTypes exists.
	 */
	private void applyRepulsionForces(int repulsionType, Node movedNode, Force repulsionForce) {
		double totalForceX = 0.0;
		double totalForceY = 0.0;
		double totalForceZ = 0.0;

		boolean hasEdgeTypes = this.edgeTypes != null;
		for (int i = this.nodeCount - 1; i >= 0; --i) {
			Node otherNode = this.nodes[i];
			// The moved node itself is excluded by the zero-distance test below.
			if (!hasEdgeTypes || otherNode.stamp != movedNode.stamp) {
				Node otherParentNode = otherNode.parent;

				double deltaX, deltaY, deltaZ;

				if (otherParentNode != null && otherParentNode.nodeType == NODE_EXPANDED_GROUP) {
					if (otherParentNode == movedNode || otherParentNode == movedNode.parent) {
						continue;
					}

					deltaX = movedNode.posX - (otherParentNode.posX + otherNode.posX);
					deltaY = movedNode.posY - (otherParentNode.posY + otherNode.posY);
					deltaZ = movedNode.posZ - (otherParentNode.posZ + otherNode.posZ);
				} else {
					deltaX = movedNode.posX - otherNode.posX;
					deltaY = movedNode.posY - otherNode.posY;
					deltaZ = movedNode.posZ - otherNode.posZ;
				}

				double squaredDistance = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
				if (squaredDistance != 0.0) {
					double springConstant = 1.0;
					double factor;

					if (this.considerNodeSizes) {
						double distance = Math.sqrt(squaredDistance);
						double effectiveDistance = distance - (movedNode.radius + otherNode.radius);

						// Overlap gives a push of repulsionFactor / 1e-8, which drives overlapping
						// nodes apart fast.
						if (effectiveDistance <= 0.0) {
							// overlapping nodes get a very strong push
							factor = this.repulsionFactor / (1.0E-8 * distance);
						} else {
							switch (repulsionType) {
								case 0:
									factor = this.repulsionFactor / (effectiveDistance * distance);
									break;
								case 1:
									factor = this.repulsionFactor / (effectiveDistance * effectiveDistance * distance);
									break;
								case 2:
									factor = this.repulsionFactor / (effectiveDistance * effectiveDistance * effectiveDistance * distance);
									break;
								default:
									factor = this.repulsionFactor / (Math.pow(effectiveDistance, repulsionType + 1) * distance);
									break;
							}
						}
					} else {
						// Without node sizes, type n gives a push of repulsionFactor divided by
						// distance to the power n+1, matching the size-aware form.
						switch (repulsionType) {
							case 0:
								factor = this.repulsionFactor / squaredDistance;
								break;
							case 1:
								factor = this.repulsionFactor / (squaredDistance * Math.sqrt(squaredDistance));
								break;
							case 2:
								factor = this.repulsionFactor / (squaredDistance * squaredDistance);
								break;
							default:
								factor = this.repulsionFactor / Math.pow(squaredDistance, (repulsionType + 2) * 0.5);
								break;
						}
					}

					totalForceX += deltaX * factor;
					totalForceY += deltaY * factor;
					totalForceZ += deltaZ * factor;
				}
			}
		}

		repulsionForce.forceX += totalForceX;
		repulsionForce.forceY += totalForceY;
		repulsionForce.forceZ += totalForceZ;
	}

	/**
	 * Adds edge attraction for the non-spring path; repulsion is global here, so regular edges
	 * only pull.
	 */
	private void computeEdgeForces(int attractionType, Node node, Force force) {
		double totalForceX = 0.0;
		double totalForceY = 0.0;
		double totalForceZ = 0.0;

		this.stamp++;
		node.stamp = this.stamp;
		node.node.index();

		double groupNodeForce = 0.0;
		// Unlike computeSpringForces, only non-fixed groups with children get a group pull.
		if (node.nodeType == NODE_GROUP) {
			groupNodeForce = Math.pow(node.idealLength / node.groupSize, 3.0) * this.groupForceConstant;
		}

		// Only type-1 and type-2 edges stamp their far end, so regular and type-3 neighbours still
		// take part in repulsion.
		boolean hasEdgeTypes = this.edgeTypes != null;
		if (node.nodeType == NODE_EXPANDED_GROUP) {
			for (ListNode listNode = this.hierarchy.getEdgesGoingIn(node.node).firstNode(); listNode != null; listNode = listNode.next()) {
				Edge2 edge = (Edge2) listNode.value();
				Node sourceNode = this.nodes[edge.source().index()];
				Node targetNode = this.nodes[edge.target().index()];
				targetNode.stamp = this.stamp;

				double deltaX, deltaY, deltaZ;

				if (sourceNode.parent != null && sourceNode.parent.nodeType == NODE_EXPANDED_GROUP) {
					deltaX = sourceNode.parent.posX + sourceNode.posX - (node.posX + targetNode.posX);
					deltaY = sourceNode.parent.posY + sourceNode.posY - (node.posY + targetNode.posY);
					deltaZ = sourceNode.parent.posZ + sourceNode.posZ - (node.posZ + targetNode.posZ);
				} else {
					deltaX = sourceNode.posX - (node.posX + targetNode.posX);
					deltaY = sourceNode.posY - (node.posY + targetNode.posY);
					deltaZ = sourceNode.posZ - (node.posZ + targetNode.posZ);
				}

				double squaredDistance = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
				double springConstant = 1.0;
				double factor;

				if (this.considerNodeSizes) {
					double distance = Math.sqrt(squaredDistance);
					double effectiveDistance = distance - (sourceNode.radius + targetNode.radius);

					if (effectiveDistance <= 0.0) {
						continue;
					}

					factor = this.springConstant * Math.pow(effectiveDistance, this.attractionExponent + 1) / distance;
				} else {
					factor = this.springConstant * Math.pow(squaredDistance, this.attractionExponent * 0.5);
				}

				totalForceX += deltaX * factor;
				totalForceY += deltaY * factor;
				totalForceZ += deltaZ * factor;
			}

			for (ListNode listNode = this.hierarchy.getEdgesGoingOut(node.node).firstNode(); listNode != null; listNode = listNode.next()) {
				Edge2 edge = (Edge2) listNode.value();
				Node targetNode = this.nodes[edge.target().index()];
				Node sourceNode = this.nodes[edge.source().index()];
				sourceNode.stamp = this.stamp;

				double deltaX, deltaY, deltaZ;

				if (targetNode.parent != null && targetNode.parent.nodeType == NODE_EXPANDED_GROUP) {
					deltaX = targetNode.parent.posX + targetNode.posX - (node.posX + sourceNode.posX);
					deltaY = targetNode.parent.posY + targetNode.posY - (node.posY + sourceNode.posY);
					deltaZ = targetNode.parent.posZ + targetNode.posZ - (node.posZ + sourceNode.posZ);
				} else {
					deltaX = targetNode.posX - (node.posX + sourceNode.posX);
					deltaY = targetNode.posY - (node.posY + sourceNode.posY);
					deltaZ = targetNode.posZ - (node.posZ + sourceNode.posZ);
				}

				double squaredDistance = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
				double springConstant = 1.0;
				double factor;

				if (this.considerNodeSizes) {
					double distance = Math.sqrt(squaredDistance);
					double effectiveDistance = distance - (targetNode.radius + sourceNode.radius);

					if (effectiveDistance <= 0.0) {
						continue;
					}

					factor = this.springConstant * Math.pow(effectiveDistance, this.attractionExponent + 1) / distance;
				} else {
					factor = this.springConstant * Math.pow(squaredDistance, this.attractionExponent * 0.5);
				}

				totalForceX += deltaX * factor;
				totalForceY += deltaY * factor;
				totalForceZ += deltaZ * factor;
			}
		}

		for (Edge2 edge = node.node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
			Node sourceNode = this.nodes[edge.source().index()];
			Node sourceParentNode = sourceNode.parent;

			double deltaX, deltaY, deltaZ;

			if (sourceParentNode != null && sourceParentNode.nodeType == NODE_EXPANDED_GROUP) {
				deltaX = sourceParentNode.posX + sourceNode.posX - node.posX;
				deltaY = sourceParentNode.posY + sourceNode.posY - node.posY;
				deltaZ = sourceParentNode.posZ + sourceNode.posZ - node.posZ;
			} else {
				deltaX = sourceNode.posX - node.posX;
				deltaY = sourceNode.posY - node.posY;
				deltaZ = sourceNode.posZ - node.posZ;
			}

			double squaredDistance = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
			double springConstant = 1.0;
			double factor;

			// E.g. linear attraction, length 80, gap 40: pull 1600/6400 = 0.25.
			if (!hasEdgeTypes || this.edgeTypes[edge.index()] == EDGE_TYPE_NONE) {
				if (this.considerNodeSizes) {
					double distance = Math.sqrt(squaredDistance);
					double effectiveDistance = distance - (sourceNode.radius + node.radius);

					if (effectiveDistance <= 0.0) {
						continue;
					}

					switch (attractionType) {
						case 0:
							factor = effectiveDistance * this.attractionFactor / distance;
							break;
						case 1:
							factor = effectiveDistance * effectiveDistance * this.attractionFactor / distance;
							break;
						case 2:
							factor = effectiveDistance * effectiveDistance * effectiveDistance * this.attractionFactor / distance;
							break;
						default:
							factor = this.attractionFactor * Math.pow(effectiveDistance, attractionType + 1) / distance;
							break;
					}
				} else {
					// Without sizes, type n gives a pull of attractionFactor times distance to the
					// power n+1.
					switch (attractionType) {
						case 0:
							factor = this.attractionFactor;
							break;
						case 1:
							factor = this.attractionFactor * Math.sqrt(squaredDistance);
							break;
						case 2:
							factor = this.attractionFactor * squaredDistance;
							break;
						default:
							factor = this.attractionFactor * Math.pow(squaredDistance, attractionType * 0.5);
							break;
					}
				}
			} else {
				// Any edge type other than 1, 2 and 3 adds nothing.
				switch (this.edgeTypes[edge.index()]) {
					case 2:
						sourceNode.stamp = this.stamp;
						continue;
					case 1:
						sourceNode.stamp = this.stamp;
						// With groupExponent 0 the factor is constant, so the pull grows linearly
						// with distance.
						factor = groupNodeForce * Math.pow(squaredDistance, this.groupExponent * 0.5);
						break;
					case 3:
						if (this.considerNodeSizes) {
							double distance = Math.sqrt(squaredDistance);
							double effectiveDistance = distance - (sourceNode.radius + node.radius);

							if (effectiveDistance <= 0.0) {
								continue;
							}

							factor = this.springConstant * Math.pow(effectiveDistance, this.attractionExponent + 1) / distance;
						} else {
							factor = this.springConstant * Math.pow(squaredDistance, this.attractionExponent * 0.5);
						}
						break;
					default:
						continue;
				}
			}

			totalForceX += deltaX * factor;
			totalForceY += deltaY * factor;
			totalForceZ += deltaZ * factor;
		}

		// Same as the in-edge loop with node as source.
		for (Edge2 edge = node.node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
			Node targetNode = this.nodes[edge.target().index()];
			Node targetParentNode = targetNode.parent;

			double deltaX, deltaY, deltaZ;

			if (targetParentNode != null && targetParentNode.nodeType == NODE_EXPANDED_GROUP) {
				deltaX = targetParentNode.posX + targetNode.posX - node.posX;
				deltaY = targetParentNode.posY + targetNode.posY - node.posY;
				deltaZ = targetParentNode.posZ + targetNode.posZ - node.posZ;
			} else {
				deltaX = targetNode.posX - node.posX;
				deltaY = targetNode.posY - node.posY;
				deltaZ = targetNode.posZ - node.posZ;
			}

			double squaredDistance = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
			double springConstant = 1.0;
			double factor;

			if (!hasEdgeTypes || this.edgeTypes[edge.index()] == EDGE_TYPE_NONE) {
				if (this.considerNodeSizes) {
					double distance = Math.sqrt(squaredDistance);
					double effectiveDistance = distance - (targetNode.radius + node.radius);

					if (effectiveDistance <= 0.0) {
						continue;
					}

					switch (attractionType) {
						case 0:
							factor = effectiveDistance * this.attractionFactor / distance;
							break;
						case 1:
							factor = effectiveDistance * effectiveDistance * this.attractionFactor / distance;
							break;
						case 2:
							factor = effectiveDistance * effectiveDistance * effectiveDistance * this.attractionFactor / distance;
							break;
						default:
							factor = this.attractionFactor * Math.pow(effectiveDistance, attractionType + 1) / distance;
							break;
					}
				} else {
					switch (attractionType) {
						case 0:
							factor = this.attractionFactor;
							break;
						case 1:
							factor = this.attractionFactor * Math.sqrt(squaredDistance);
							break;
						case 2:
							factor = this.attractionFactor * squaredDistance;
							break;
						default:
							factor = this.attractionFactor * Math.pow(squaredDistance, attractionType * 0.5);
							break;
					}
				}
			} else {
				// Here node is the child of a type-1 edge, so the target group's sizes set the
				// pull.
				switch (this.edgeTypes[edge.index()]) {
					case 1:
						targetNode.stamp = this.stamp;
						factor = Math.pow(targetNode.idealLength / targetNode.groupSize, 3.0) * this.groupForceConstant * Math.pow(squaredDistance, this.groupExponent * 0.5);
						break;
					case 2:
						targetNode.stamp = this.stamp;
						continue;
					case 3:
						if (this.considerNodeSizes) {
							double distance = Math.sqrt(squaredDistance);
							double effectiveDistance = distance - (targetNode.radius + node.radius);

							if (effectiveDistance <= 0.0) {
								continue;
							}

							factor = this.springConstant * Math.pow(effectiveDistance, this.attractionExponent + 1) / distance;
						} else {
							factor = this.springConstant * Math.pow(squaredDistance, this.attractionExponent * 0.5);
						}
						break;
					default:
						continue;
				}
			}

			totalForceX += deltaX * factor;
			totalForceY += deltaY * factor;
			totalForceZ += deltaZ * factor;
		}

		force.forceX += totalForceX;
		force.forceY += totalForceY;
		force.forceZ += totalForceZ;
	}

	/**
	 * Non-spring counterpart of applyGroupRepulsion: a fixed group takes the repulsion its
	 * children feel at their absolute positions, then its own.
	 */
	private void applyGroupEdgeForces(int repulsionType, Node node, Force force) {
		Node group = node;
		if (group != null && group.nodeType == NODE_EXPANDED_GROUP) {
			for (ListNode listNode = group.children.firstNode(); listNode != null; listNode = listNode.next()) {
				Node childNode = this.nodes[((Node2) listNode.value()).index()];

				double savedPosX = childNode.posX;
				double savedPosY = childNode.posY;
				double savedPosZ = childNode.posZ;

				childNode.posX += group.posX;
				childNode.posY += group.posY;
				childNode.posZ += group.posZ;
				childNode.stamp = node.stamp;

				this.applyRepulsionForces(repulsionType, childNode, force);

				childNode.posX = savedPosX;
				childNode.posY = savedPosY;
				childNode.posZ = savedPosZ;
			}
		}
		this.applyRepulsionForces(repulsionType, node, force);
	}

	/**
	 * Pulls node's Z toward the centroid Z.
	 */
	private void applyGravityZ(Node node, Force force) {
		double centroidZ = this.positionSum.forceZ / (double) this.movableNodes.length;
		double avgNodePosZ = centroidZ - node.posZ;
		// Scaled by the movable count over the sum of squared temperatures, so the pull
		// strengthens as nodes cool; e.g. 10 nodes at temperature 1 give a factor of 1, at
		// temperature 50 give 0.0004. Z is dropped at write-back.
		double scaledForceZ = avgNodePosZ * (double) this.movableNodes.length / this.totalSquaredDisplacement;

		force.forceZ += scaledForceZ;
	}

	/**
	 * Pulls toward the centroid of the movable nodes, scaled by gravityFactor; skipped entirely
	 * when that is 0.
	 */
	private void applyCenterGravity(Node node, Force force) {
		if (this.gravityFactor != 0.0) {
			double centroidX = this.positionSum.forceX / (double) this.movableNodes.length;
			double centroidY = this.positionSum.forceY / (double) this.movableNodes.length;
			double centroidZ = this.positionSum.forceZ / (double) this.movableNodes.length;

			double dx = centroidX - node.posX;
			double dy = centroidY - node.posY;
			double dz = centroidZ - node.posZ;

			force.forceX += dx * this.gravityFactor;
			force.forceY += dy * this.gravityFactor;
			force.forceZ += dz * this.gravityFactor;
		}
	}

	/**
	 * Overwrites the Force with a uniform random vector whose range grows with temperature.
	 */
	private void applyRandomForces(Node node, Force force) {
		// E.g. temperature 10 gives a range of ±0.0012.
		double randomFactor = EPSILON * (node.temperature + 2.0);

		if (randomFactor > 0.0) {
			force.forceX = this.random.nextDouble(-randomFactor, randomFactor);
			force.forceY = this.random.nextDouble(-randomFactor, randomFactor);
			force.forceZ = this.random.nextDouble(-randomFactor, randomFactor);
		}
	}

	/**
	 * Eases a group's radius toward min(idealLength, groupSize); only groups given a groupSize by
	 * computeGroupRadius are affected.
	 */
	private void updateRadius(Node node) {
		if (node.groupSize == 0.0) {
			return;
		}

		double minSize = Math.min(node.idealLength, node.groupSize);

		if (minSize > 0.0) {
			// Within ±10 the radius stays; below it grows by a tenth of the gap, above it shrinks
			// by a quarter, e.g. 100 toward 180 becomes 108 and 200 toward 150 becomes 187.5.
			if (node.radius < minSize - 10.0) {
				node.radius = (9.0D * node.radius + minSize) / 10.0;
			} else if (node.radius > minSize + 10.0) {
				node.radius = (3.0D * node.radius + minSize) / 4.0;
			}
		}
	}

	/**
	 * Sets the parent group's idealLength to the farthest child extent from the group position, at
	 * least the ideal edge length plus 1.
	 */
	private void updateGroupRadius(Node node) {
		Node parentNode = node.parent;
		if (parentNode != null && parentNode.nodeType == NODE_GROUP) {
			DoublyLinkedList children = parentNode.children;
			// E.g. length 80 and children at distances 50 and 120 with radius 20 give 140.
			double maxDistance = this.idealEdgeLength + 1.0;

			for (ListNode listNode = children.firstNode(); listNode != null; listNode = listNode.next()) {
				Node childNode = this.nodes[((Node2) listNode.value()).index()];
				double deltaX = parentNode.posX - childNode.posX;
				double deltaY = parentNode.posY - childNode.posY;
				double deltaZ = parentNode.posZ - childNode.posZ;
				double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
				double boundingDistance = distance + childNode.radius;

				if (boundingDistance > maxDistance) {
					maxDistance = boundingDistance;
				}
			}

			// This value feeds the group's pull on its children and its updateRadius target.
			parentNode.idealLength = maxDistance;
		}
	}

	/**
	 * Adapts node's temperature from the angle between this force and the last one and keeps both
	 * temperature sums current; a zero force leaves everything unchanged.
	 */
	void limitDisplacement(Node node, Force forceVector, double magnitude) {
		if (magnitude != 0.0 && node.lastMagnitude != 0.0) {
			// cosValue is the cosine between this force and the previous one, because
			// lastMagnitude holds the previous magnitude and lastDir the previous force. It lies
			// in [-1,1] and is 0 on a node's first move, while lastDir is still zero.
			double cosValue = (forceVector.forceX * node.lastDirX + forceVector.forceY * node.lastDirY + forceVector.forceZ * node.lastDirZ) / (magnitude * node.lastMagnitude);
			// The old value is removed from both sums here and the new one added back below. E.g.
			// temperature 10 with lastCosine positive and cos 0.8 becomes 10.36; with cos -0.5 the
			// signs differ and it becomes 9.925.
			this.totalSquaredDisplacement -= node.temperature * node.temperature;
			this.totalDisplacement -= node.temperature;

			// same direction as last time heats the node up, a change of direction cools it down
			if (node.lastCosine * cosValue > 0.0) {
				node.temperature += 0.45D * cosValue;
			} else {
				node.temperature += 0.15D * cosValue;
			}

			if (node.temperature > this.maxDisplacement) {
				node.temperature = this.maxDisplacement;
			} else if (node.temperature < MIN_DISPLACEMENT) {
				node.temperature = MIN_DISPLACEMENT;
			}

			// Non-sphere nodes in mode 1 cool by a distance-dependent factor after the clamp, e.g.
			// 0.934 at distance 0 and 0.67 at distance 4, so their temperature can end below
			// MIN_DISPLACEMENT.
			if (this.groupingMode == 1 && !node.inSphere) {
				node.temperature *= 1.0D - 0.066D * (double) (node.sphereDistance + 1);
			}

			// Adding back after the mode-1 cooling keeps the sums equal to the stored
			// temperatures.
			this.totalDisplacement += node.temperature;
			this.totalSquaredDisplacement += node.temperature * node.temperature;
			node.lastCosine = cosValue;
		}
	}

	/**
	 * Moves node by exactly its temperature along the force and records the force for the next
	 * cosine.
	 */
	void moveNode(Node node, Force force, double magnitude) {
		if (magnitude > 0.0D) {
			// E.g. force (3,4,0), magnitude 5 and temperature 10 give a step of (6,8,0).
			double scale = node.temperature / magnitude;
			double step = force.forceX * scale;
			node.posX += step;
			// positionSum holds the sum of movable node positions, so each step is
			// added to it to keep the centroid used by the gravity terms current.
			this.positionSum.forceX += step;
			step = force.forceY * scale;
			node.posY += step;
			this.positionSum.forceY += step;
			step = force.forceZ * scale;
			node.posZ += step;
			this.positionSum.forceZ += step;
			node.lastMagnitude = magnitude;
			node.lastDirX = force.forceX;
			node.lastDirY = force.forceY;
			node.lastDirZ = force.forceZ;
		}
	}

	/**
	 * Drops references to the graph and the node and edge arrays; group state is already cleared
	 * by finishGroupLayout.
	 */
	public void releaseResources() {
		this.graph = null;
		this.nodes = null;
		this.movableNodes = null;
		this.edgeRepulsion = null;
		this.edgeAttraction = null;
	}

	/**
	 * Copies the simulated x and y to the graph as node centers; Z is discarded.
	 */
	private void writeBackPositions() {
		Node nodeData;
		// Fixed-group children hold offsets, so the group's position is added first to make them
		// absolute.
		if (this.hierarchy != null) {
			for (int i = 0; i < this.nodes.length; ++i) {
				nodeData = this.nodes[i];
				Node parentNode = nodeData.parent;
				if (parentNode != null && parentNode.nodeType == NODE_EXPANDED_GROUP) {
					nodeData.posX += parentNode.posX;
					nodeData.posY += parentNode.posY;
					nodeData.posZ += parentNode.posZ;
				}
			}
		}

		// Every node is written, including fixed and non-movable ones.
		for (int i = this.nodes.length - 1; i >= 0; --i) {
			nodeData = this.nodes[i];
			this.graph.setCenter(nodeData.node, nodeData.posX, nodeData.posY);
		}
	}

	private static final int squareInt(int value) {
		return value * value;
	}

	private static final double squareDouble(double value) {
		return value * value;
	}

	/**
	 * Returns an edge's ideal length: the provider's positive int if any, else the global length;
	 * in mode 1 edges with neither end in the sphere get their current length instead.
	 */
	private double computeIdealLength(Edge2 edge) {
		double length = this.idealEdgeLength;
		BoolDataProvider lengthProvider = this.graph.getDataProvider(EDGE_LENGTH_KEY);
		// Zero or negative provider values fall back to the global length.
		if (lengthProvider != null && lengthProvider.getInt(edge) > 0) {
			length = (double) lengthProvider.getInt(edge);
		}

		if (this.groupingMode == 1) {
			BoolDataProvider sphere = this.graph.getDataProvider(SPHERE_OF_ACTION_NODES_KEY);
			if (!sphere.getBool(edge.source()) && !sphere.getBool(edge.target())) {
				// edges outside the sphere of action keep roughly their current length
				double dx = this.graph.getX(edge.source()) - this.graph.getX(edge.target());
				double dy = this.graph.getY(edge.source()) - this.graph.getY(edge.target());
				// E.g. ends 200 apart give 191; with radii 15 and 25 and node sizes on, 151, never
				// below 1.
				length = Math.sqrt(dx * dx + dy * dy) * 0.95D + 1.0D;
				if (this.considerNodeSizes) {
					length = Math.max(1.0D, length - (this.nodes[edge.source().index()].radius + this.nodes[edge.target().index()].radius));
				}
			}
		}

		return length;
	}

	static {
		SPHERE_OF_ACTION_NODES_KEY = "SPHERE_OF_ACTION_NODES";
		FIXED_GROUP_NODES_KEY = "y.layout.organic.OrganicLayouter.FIXED_GROUP_NODES_DPKEY";
		EDGE_LENGTH_KEY = "OrganicLayouter.EDGE_LENGTH_DATA";
	}

	/**
	 * Three-component accumulator; positionSum reuses it for the sum of positions.
	 */
	static final class Force {
		public double forceX;
		public double forceY;
		public double forceZ;
	}

	/**
	 * Simulation state of one graph node. inSphere is true for every node in mode 0 and for sphere
	 * nodes in modes 1 and 2. Positions are offsets when parent is a NODE_EXPANDED_GROUP.
	 */
	static class Node {
		public final Node2 node;
		/**
		 * Previous force vector, compared with the next one in limitDisplacement.
		 */
		public double lastDirX;
		public double lastDirY;
		public double lastDirZ;
		/**
		 * Previous force magnitude; its nonzero start lets the first limitDisplacement call
		 * proceed.
		 */
		public double lastMagnitude;
		/**
		 * Equal to OrganicLayouter.stamp when this node is the moved node or one of its edge
		 * neighbours in the current step.
		 */
		public int stamp;
		/**
		 * Length of this node's next step; zero for nodes that never move.
		 */
		public double temperature;
		public double posX;
		public double posY;
		public double posZ;
		/**
		 * Width plus height over four, e.g. 15 for a 40 by 20 node; groups may overwrite it.
		 */
		public double radius;
		public double lastCosine;
		public final boolean inSphere;
		/**
		 * Distance from the sphere of action, set only for non-sphere nodes in mode 1; drives
		 * their extra cooling.
		 */
		public int sphereDistance;
		public byte nodeType;
		public Node parent;
		/**
		 * Starts at the global length; updateGroupRadius replaces it for groups.
		 */
		public double idealLength;
		/**
		 * Radius computed by computeGroupRadius; 0 for all other nodes, which makes updateRadius
		 * return at once.
		 */
		public double groupSize;
		/**
		 * Children of a group or fixed group from the hierarchy; null for leaves.
		 */
		public DoublyLinkedList children;

		/**
		 * Initial position depends on placement; nodeCount only sets the spread of random
		 * placement.
		 */
		Node(Node2 node, double temperature, boolean inSphere, double idealLength, int nodeCount, RandomSource random, Graph2 graph, byte placement) {
			this.node = node;
			// A tiny start magnitude with zero lastDir makes the first cosine 0.
			this.lastMagnitude = 1.0E-4D;
			this.inSphere = inSphere;
			this.temperature = temperature;
			// The first cosine is 0, so the product with lastCosine stays 0 on the first two moves
			// and the faster 0.45 rate can apply only from the third move on.
			this.lastCosine = 1.0D;
			this.radius = (graph.getWidth(node) + graph.getHeight(node)) / 4.0D;
			this.idealLength = idealLength;
			switch(placement) {
				case 0:
					// E.g. length 80 and 100 nodes give a cube of ±360.
					double range = 0.45D * idealLength * Math.sqrt(nodeCount);
					this.posX = random.nextDouble(-range, range);
					this.posY = random.nextDouble(-range, range);
					this.posZ = random.nextDouble(-range, range);
					break;
				case 1:
					this.posZ = 0.0D;
					this.posY = 0.0D;
					this.posX = 0.0D;
					break;
				default:
					// Alternate placement keeps the layout's x and y; only nodes that may move get
					// a random Z so they can pass each other.
					this.posX = graph.getCenterX(node);
					this.posY = graph.getCenterY(node);
					if (this.inSphere) {
						this.posZ = random.nextDouble(-idealLength * 0.3D, idealLength * 0.3D);
					} else {
						this.posZ = 0.0D;
					}
			}

		}
	}

	/**
	 * Stage around the core layout that applies the configured group handling to grouped graphs;
	 * ungrouped graphs go straight to the core.
	 */
	private final class GroupStage extends AbstractLayouter2 {
		public boolean canLayout(Graph2 graph) {
			// Null graphs and a missing core are accepted; otherwise the core decides.
			return graph == null || this.getCore() == null || this.getCore().canLayout(graph);
		}

		public void doLayout(Graph2 graph) {
			if (this.getCore() != null) {
				if (GraphTester.isGrouped(graph)) {
					Object previous = null;
					switch(OrganicLayouter.this.getGroupHandling()) {
						case 1: {
							IntNodeMap fixedGroupMap = null;
							// Top-level groups are marked fixed only when the caller supplied no
							// provider of its own.
							if (graph.getDataProvider(OrganicLayouter.FIXED_GROUP_NODES_KEY) == null) {
								// mark the top level groups as fixed for the duration of the layout
								fixedGroupMap = graph.createNodeMap();
								graph.setDataProvider(OrganicLayouter.FIXED_GROUP_NODES_KEY, fixedGroupMap);
								GraphTester tester = new GraphTester(graph);

								for (ListNode listNode = tester.getChildren(tester.getRoot()).firstNode(); listNode != null; listNode = listNode.next()) {
									Node2 node = (Node2) listNode.value();
									// Top-level leaves are stored as false, so only groups are
									// held.
									fixedGroupMap.set(node, tester.isGroupNode(node));
								}

								tester.dispose();
							}

							this.getCore().doLayout(graph);
							// Only the map created here is removed, so a caller's provider stays
							// registered.
							if (fixedGroupMap != null) {
								graph.removeDataProvider(OrganicLayouter.FIXED_GROUP_NODES_KEY);
								graph.disposeNodeMap(fixedGroupMap);
								previous = null;
							}
							break;
						}
						case 2: {
							// Mode 2 hands the run to a GroupingLayouter around the core, using
							// the group layouter for bounds.
							GroupingLayouter groupingLayouter = new GroupingLayouter(this.getCore());
							groupingLayouter.setBoundsCalculator(new OrganicLayouter2.CenteredBoundsProvider(OrganicLayouter.this.getGroupLayouter()));
							groupingLayouter.doLayout(graph);
							break;
						}
						default:
							this.getCore().doLayout(graph);
							break;
					}

				} else {
					this.getCore().doLayout(graph);
				}
			}
		}
	}
}
