package layout.hierarchic.incremental;

import app.graph.algo.GraphChecks;
import app.graph.algo.GraphComponents;
import app.graph.algo.FlowSolver;
import app.graph.algo.TopologicalOrder;
import app.graph.model.BendCursor;
import app.graph.model.BoolDataProvider;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.layout.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.graph.layout.DefaultLayoutGraph;
import app.graph.util.ArrayFactory;
import app.util.BendPatchSequence;
import app.util.DebugLog;
import app.util.DegreeTracker;

import java.util.HashMap;

/**
 * Layerer that takes positional constraints into account, i.e. making layers
 * that correspond to the given constraints.
 * 
 *  Several types of constraints are supported:
 *  <ul>
 *  <li> Top Nodes: Nodes that are in the uppermost layer. There can be more than one
 *       such node.
 *  <li> Bottom Nodes: Nodes that are in the lowermost layer. There can be more than one
 *       such node.
 *  <li> Relative placement: Nodes that are located at a certain relative offset from 
 *       another node.
 *  <li> Same layer placement: Nodes with a relative placement of 0, i.e. on the same
 *       layer as another node.
 *  </ul>
 */
public class ConstraintLayerer implements Layerer {
	/** A node marked as the top node. */
	private Node2 topNode;
	
	/** A node marked as the bottom node. */
	private Node2 bottomNode;
	
	/** Auxiliary nodes created for the relative edges. */
	private NodeList2 pendingNodes;
	
	/** Delegate strategy that will actually assign the nodes to layers. */ 
	private Layerer delegate = new SequenceStrategy();
	
	/**
	 * @return Returns the delegate.
	 */
	public Layerer getDelegate() {
		return delegate;
	}
	/**
	 * @param delegate The delegate to set.
	 */
	public void setDelegate(Layerer delegate) {
		this.delegate = delegate;
	}
	/** Collected relative constraints. */
	private BoolDataProvider relativeConstraints;
	
	/** Map from reference id to node. */
	private HashMap nodeById;
	
	/** Working copy of the graph. */
	private Graph2 graph;
	
	/** Whether nothing has been constrained. */
	private boolean unconstrained = true;
	
	/** Map from edge to cost. */
	private EdgeMap edgePriority;
	
	/** Map from edge to length. */
	private EdgeMap edgeLength;
	
	/** Map from representative node to the original nodes it stands for. */
	private IntNodeMap nodeGroups;
	
	/** Map from node to layer. */
	private IntNodeMap layerIndex;
	
	/** Representative for each original node. */
	private IntNodeMap representatives;
	
	/** Data key for relative constraint edges. */
	private static final String RELATIVE_CONSTRAINT_KEY
		= "y.layout.hierarchic.ConstraintLayerer.RELATIVE_CONSTRAINT_DPKEY";
	
	/** Data key for relative constraint edges with refNodeIndices */
	private static final String RELATIVE_CONSTRAINT_REFNODE_KEY
		= "y.layout.hierarchic.ConstraintLayerer.RELATIVE_CONSTRAINT_REFNODE_ID_DPKEY";
	
	/**
	 * The name of the data provider used to determine edge weights.
	 */
	public static final String EDGE_WEIGHTS_KEY
			= "y.layout.hierarchic.ConstraintLayerer.EDGE_WEIGHTS_DPKEY";
	
	private BoolDataProvider edgeWeights;
	
	/** Weight used for the heavy auxiliary edges. */
	private int heavyWeight;
	
	/** List of reversed edges. */
	private EdgeList reversedEdges;
	
	/** List of same layer edges. */
	private EdgeList sameLayerEdges;
	
	/**
	 * Creates an instance of this class that uses a {@link SequenceStrategy}
	 * to assign the nodes to the conceptual layers. 
	 */
	public ConstraintLayerer() {
		// The delegate built by the other constructor is replaced by this call's SequenceStrategy,
		// and its mode is then set to 2.
		this(new SequenceStrategy());
		((SequenceStrategy)delegate).setOrderMode((byte) 2);
	}
	
	/**
	 * Creates an instance of this class that will use the given delegate
	 * to assign nodes to layers.
	 */
	public ConstraintLayerer(Layerer delegate) {
		this.delegate = delegate;
	}
	
	/** Whether the layer compaction will be omitted. */
	private boolean skipCompaction;
	/**
	 * @return Returns the skipCompaction.
	 */
	public boolean getSkipCompaction() {
		return skipCompaction;
	}
	/**
	 * If you set this property to <code>true</code>, ConstraintLayerer will
	 * omit the additional spacing edges and the repeated layer compaction step.
	 * @param skipCompaction The skipCompaction to set.
	 */
	public void setSkipCompaction(boolean skipCompaction) {
		this.skipCompaction = skipCompaction;
	}

	public int assignNodeLayer(
		Graph2 g,
		IntNodeMap nodeLayer,
		EdgeList reversedEdges) {
		
		// A fresh working graph is built on every call. Representatives, auxiliary nodes and
		// constraint edges live only there, and the input graph gets no new nodes or edges.
		graph = new DefaultLayoutGraph();
		
		relativeConstraints = g.getDataProvider(RELATIVE_CONSTRAINT_KEY);
		BoolDataProvider refNodeIds = g.getDataProvider(RELATIVE_CONSTRAINT_REFNODE_KEY);
		nodeById = new HashMap();
		edgeWeights = g.getDataProvider(EDGE_WEIGHTS_KEY);
		
		representatives = g.createNodeMap();
		nodeGroups = graph.createNodeMap();
		heavyWeight = 0;
		
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node2 v = nc.node();
			// The lookup is keyed by the value the reference-id provider holds for each node.
			// ConstraintBuilder stores every node under itself, so a ConstraintEntry's node
			// resolves back to that same node.
			if (refNodeIds != null) {
				nodeById.put(refNodeIds.get(v), v);
			}
		}
		
		collectConstraints(g);
		
		int res = 0;
		// With no constraint lists and no edge weights, the working graph is left aside and each
		// connected component is layered by the delegate alone; the representative map is disposed
		// first because this path returns early.
		if (unconstrained && edgeWeights == null) {
			g.disposeNodeMap(representatives);
			return layerComponents(g, nodeLayer, reversedEdges);
		} else {
			// Must run after collectConstraints and before layering: a cycle among the merged
			// representatives throws IllegalArgumentException rather than being broken by edge
			// reversal.
			checkAcyclic();
			layerConstrained(g);
			createRelativeEdges(g);
			res = compactLayers(g, nodeLayer);
			
			// Skipping compaction keeps the first compactLayers result as the final one.
			if (!skipCompaction){
				addSpacingEdges(g, nodeLayer);
				
				// repeat compaction step
				res = compactLayers(g,nodeLayer);
			}
			
			// Reversed edges are collected only after the final compaction, so they reflect the
			// layers actually returned.
			addReversedEdges(g, nodeLayer, reversedEdges);
			g.disposeNodeMap(representatives);
		}
		nodeById.clear();
		
		return res;
		
	}

	/**
	 * Replaces the auxiliary nodes by direct edges between their two
	 * neighbours, according to the current layer assignment.
	 */
	private void addSpacingEdges(Graph2 g, IntNodeMap nodeLayer) {
		NodeList2 equalLayerNodes = new NodeList2();
		int count = 0;
		
		HashMap bwLeft = new HashMap();
		HashMap bwRight = new HashMap();
		// Both neighbours are recorded before any auxiliary node is removed, since removing a node
		// also drops its edges and the neighbours could no longer be found.
		for(NodeCursor nc = pendingNodes.cursor(); nc.ok(); nc.next()) {
			Node2 bend = nc.node();
			NodeCursor ncAdj = bend.neighbors();
			Node2 left = ncAdj.node();
			ncAdj.next();
			Node2 right = ncAdj.node();
			bwLeft.put(bend,left);
			bwRight.put(bend,right);
		}
		
		for(NodeCursor nc = pendingNodes.cursor(); nc.ok(); nc.next()) {
			graph.removeNode(nc.node());
		}
		
		for(NodeCursor nc = pendingNodes.cursor(); nc.ok(); nc.next()) {
			Node2 bend = nc.node();
			Node2 left = (Node2)bwLeft.get(bend);
			Node2 right = (Node2)bwRight.get(bend);
			// The layer of a representative is read from the first original node of its group,
			// because nodeLayer is indexed by original nodes.
			int nodeLayerLeft = nodeLayer.getInt(((NodeList2)nodeGroups.get(left)).first());
			int nodeLayerRight = nodeLayer.getInt(((NodeList2)nodeGroups.get(right)).first());
			
			// An auxiliary node whose neighbours coincide needs no replacement edge.
			if(left == right) {
			} else {
				if(nodeLayerLeft == nodeLayerRight) {
					equalLayerNodes.add(bend);
				} else if(nodeLayerLeft < nodeLayerRight) {
					// The edge always points from the lower to the higher layer, and its length is
					// the current layer distance. For example, layers 2 and 5 give an edge of
					// length 3 with priority 1. An existing edge in that direction is kept instead
					// of adding a duplicate.
					if(edgeFrom(left, right) == null) {
						Edge2 e = graph.createEdge(left, right);
						edgeLength.set(e,nodeLayerRight - nodeLayerLeft);
						edgePriority.set(e,1);
						count++;
					}
				} else {
					if(edgeFrom(right, left) == null) {
						Edge2 e = graph.createEdge(right, left);
						edgeLength.set(e,nodeLayerLeft - nodeLayerRight);
						edgePriority.set(e,1);
						count++;
					}
				}
				
			}
		}
		// Neighbours on the same layer get direction from a topological order of the working
		// graph. They are handled only after all cross-layer edges exist, so that order accounts
		// for them.
		int[] order = new int[graph.nodeCount()];
		TopologicalOrder.compute(graph, order);
		IntNodeMap topOrder = ArrayFactory.wrap(order);
		for(NodeCursor nc = equalLayerNodes.cursor(); nc.ok(); nc.next()) {
			Node2 bend = nc.node();
			Node2 left = (Node2)bwLeft.get(bend);
			int leftOrder = topOrder.getInt(left);
			Node2 right = (Node2)bwRight.get(bend);
			int rightOrder = topOrder.getInt(right);
			if(leftOrder <= rightOrder) {
				if(edgeFrom(left, right) == null) {
					Edge2 e = graph.createEdge(left, right);
					edgeLength.set(e,1);
					// Length 1 with priority 100 pushes these pairs apart by one layer and weighs
					// far more than the unit-priority spacing edges.
					edgePriority.set(e,100);
					count++;
				}
			} else {
				if(edgeFrom(right, left) == null) {
					Edge2 e = graph.createEdge(right, left);
					edgeLength.set(e,1);
					edgePriority.set(e,100);
					count++;
				}					
			}
		}
	}

	/**
	 * Reports some statistics by writing to the debug logger.
	 */
	private void reportStatistics(Graph2 g, IntNodeMap nodeLayer, EdgeList reversedEdges) {
		// ---- DEBUG ---- //
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node2 v = nc.node();
			int layInd = nodeLayer.getInt(v);
			DebugLog.log(3, "Node2: " + v + ": Layer " + layInd);
		}
		DebugLog.log(2, "Number of reversed edges: "
				+ reversedEdges.size() + " <-> " + (100 * reversedEdges.size())
				/ (g.edgeCount()) + "%");
		int revLengths = 0;
		for (EdgeCursor ec = reversedEdges.cursor(); ec.ok(); ec.next()) {
			Edge2 e = ec.edge();
			revLengths += nodeLayer.getInt(e.target())
					- nodeLayer.getInt(e.source());
		}
		DebugLog.log(2, "Total length of reversed edges: "
				+ revLengths + " Avg:  " + (double) revLengths
				/ (double) reversedEdges.size());
		// ---- END ---- //
	}

	/**
	 * Collects the reversed edges for subsequent processing.
	 */
	private void addReversedEdges(Graph2 g, IntNodeMap nodeLayer, EdgeList reversedEdges) {
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			if (nodeLayer.getInt(ec.edge().source()) > nodeLayer.getInt(ec.edge().target())) reversedEdges.add(ec.edge());
		}
	}

	/**
	 * Add additional temporary edges with appropriate weights such that
	 * constraint violations are very unlikely to occur.
	 * 
	 * @param g
	 *            the graph
	 */
	private void createRelativeEdges(Graph2 g) {
		pendingNodes = new NodeList2();
		// heavyWeight ends up as the edge count plus 10 plus one per relative constraint. For
		// example, 20 edges and 3 relative constraints give 33. Auxiliary edges with this priority
		// outweigh any single unit-weighted edge.
		heavyWeight += g.edgeCount() + 10;
		for (EdgeCursor ec = sameLayerEdges.cursor(); ec.ok(); ec.next()) {
			Edge2 e = ec.edge();
			addRelativeEdge((Node2) representatives.get(e.source()),
					(Node2) representatives.get(e.target()), e, false);
		}
		for (EdgeCursor ec = reversedEdges.cursor(); ec.ok(); ec.next()) {
			Edge2 e = ec.edge();
			addRelativeEdge((Node2) representatives.get(e.source()),
					(Node2) representatives.get(e.target()), e, true);
		}
	}
	
	
	/**
	 * @param p
	 *            source node of the relative edge
	 * @param q
	 *            target node of the relative edge
	 * @param original
	 *            the original edge mapped to this new relative edge
	 * @param reversed
	 *            whether this edge is reversed
	 */
	private void addRelativeEdge(Node2 p, Node2 q, Edge2 original, boolean reversed) {
		int lp = layerIndex.getInt(p);
		int lq = layerIndex.getInt(q);
		// If the two representatives are already joined, no auxiliary node is made. Only the
		// priority is raised, to the larger of the original's weight and the existing priority.
		Edge2 relativeEdge = p.getEdgeTo(q);
		if (relativeEdge != null) {
			int max = edgeWeights == null ? 1 : edgeWeights.getInt(original);
			max = Math.max(max, edgePriority.getInt(relativeEdge));
			edgePriority.set(relativeEdge, max);
			return;
		}

		// Nodes merged into one representative stay together, so an edge inside a group adds
		// nothing.
		if (p == q) {
			return;
		}

		if (lp < lq) {
			addAuxiliaryEdges(p, q, original, false, false);
		} else if (lp == lq) {
			addAuxiliaryEdges(p, q, original, true, true);
		} else {
			// The endpoints are swapped so the auxiliary edges always start from the node on the
			// lower layer.
			addAuxiliaryEdges(q, p, original, false, true);
		}
	}

	/**
	 * Creates a new auxiliary node <em>cp</em> with a heavy edge
	 * cp &rarr; p and an edge cp &rarr; q.
	 * 
	 * @param p
	 *            representative super node			
	 * @param q
	 *            other representative super node
	 * @param original
	 *            the original edge mapped to this new relative edge
	 * @param equal
	 *            flag indicates if p and q are on the same layer
	 * @param reversed
	 *            flag indicates if the order of p and q must be reversed
	 */
	private void addAuxiliaryEdges(Node2 p, Node2 q, Edge2 original, boolean equal, boolean reversed) {
		// Each auxiliary node is listed in pendingNodes so addSpacingEdges can later replace it
		// with a direct edge.
		Node2 cp = graph.createNode();
		pendingNodes.add(cp);

		Edge2 e1 = graph.createEdge(cp, p);
		int wt = edgeWeights == null ? 1 : edgeWeights.getInt(original);
		// The heavy edge of length 0 keeps cp on p's layer.
		edgePriority.set(e1, heavyWeight);
		edgeLength.set(e1, 0);
		
		Edge2 e2 = graph.createEdge(cp, q);
		// For same-layer pairs both edges are heavy with length 0, so q is held on p's layer.
		// Otherwise the second edge carries the original's weight and asks for at least one layer
		// of distance.
		edgePriority.set(e2, equal ? heavyWeight : wt);
		edgeLength.set(e2, equal ? 0 : 1);
	}
	
	/**
	 * Compute temporary node layering structure, that retains all constraint
	 * relations, as a foundation for linear extension to how it is to be drawn
	 * finally.
	 * 
	 * @param g
	 *            the graph to be layered
	 */
	private void layerConstrained(Graph2 g) {
		layerIndex = graph.createNodeMap();
		reversedEdges = new EdgeList();
		sameLayerEdges = new EdgeList();
		IntNodeMap components = graph.createNodeMap();
		EdgeList layerReversedEdges = new EdgeList();
		EdgeList temporaryEdges = new EdgeList();
		DegreeTracker state = new DegreeTracker(graph);
		if (topNode != null) {
			state.hide(topNode);
		}
		if (bottomNode != null) {
			state.hide(bottomNode);
		}
		/* compute connected components... */
		GraphComponents.labelComponents(graph, components);

		/* add a temporary edge for each original edge between different representatives */
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			Edge2 original = ec.edge();
			Node2 p = (Node2) representatives.get(original.source());
			Node2 q = (Node2) representatives.get(original.target());
			if (p != q) {
				int lp = components.getInt(p);
				int lq = components.getInt(q);
				// Every original edge between distinct representatives gets a temporary working
				// edge so the delegate sees the structure. These edges are deleted again once
				// layering is done.
				temporaryEdges.add(graph.createEdge(p, q));
				// The original is sorted by whether its endpoints' representatives lie in
				// different components of the working graph. That choice decides the reversed flag
				// passed to addRelativeEdge later.
				if (lp != lq) {
					reversedEdges.add(original);
				} else {
					sameLayerEdges.add(original);
				}
			}
		}

		// The edges chaining the components together are temporary as well and are removed with
		// the others.
		temporaryEdges.addAll(GraphComponents.chainEdges(graph));
		
		int val = delegate.assignNodeLayer(graph, layerIndex, layerReversedEdges);
		
		/* reverse the edges reported by the delegate */
		for (EdgeCursor ec = layerReversedEdges.cursor(); ec.ok(); ec.next()) {
			Edge2 e = ec.edge();
			// The delegate's reversals are applied before the temporary edges are removed, since
			// some reported edges may be among them.
			graph.reverseEdge(e);
		}
		
		/* delete the temporary edges */
		for (EdgeCursor ec = temporaryEdges.cursor(); ec.ok(); ec.next()) {
			Edge2 e = ec.edge();
			graph.removeEdge(e);
		}
		state.restore();
		
		/* place top and bottom node outside the assigned layers */
		if (topNode != null) {
			// The top node is placed one layer above all assigned layers, and the bottom node one
			// layer below the delegate's last layer.
			layerIndex.set(topNode, -1);
		}
		if (bottomNode != null) {
			layerIndex.set(bottomNode, val + 1);
		}
		graph.disposeNodeMap(components);
	}
	
	/**
	 * Compute final layering structure.
	 * 
	 * @param g
	 *            the graph to be layered
	 * @param nodeLayer
	 *            the node layer assignment
	 */
	private int compactLayers(Graph2 g, IntNodeMap nodeLayer) {
		IntNodeMap layerIdx = graph.createNodeMap();
		/* assign nodes to the new, compacted layers... */
		IntNodeMap tempLayerIndex = g.createNodeMap();

		IntNodeMap components = graph.createNodeMap();
		int componentCount = GraphComponents.labelComponents(graph, components);
		BendPatchSequence scope = new BendPatchSequence(graph, components);
		// Longest paths are computed for each component inside its scope, so each component is
		// layered independently from layer 0.
		for (int i = 0; i < componentCount; i++) {
			scope.select(new Integer(i));
			FlowSolver.solve(graph, layerIdx, edgeLength, edgePriority);
			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				Node2 n = nc.node();
				int x = layerIdx.getInt(n);
				NodeList2 nc2 = (NodeList2) nodeGroups.get(n);
				// Auxiliary nodes have no group of original nodes and so receive no layer.
				if (nc2 == null) {
					continue;
				}
				for (NodeCursor gnc = nc2.cursor(); gnc.ok(); gnc.next()) {
					tempLayerIndex.set(gnc.node(), x);
				}
			}
		}

		// The raw longest-path values are handed to DfsStrategy, whose result becomes the number
		// of layers returned.
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) nodeLayer.setInt(nc.node(), tempLayerIndex.getInt(nc.node()));
		int res = SequenceStrategy.compact(g, nodeLayer);
		g.disposeNodeMap(tempLayerIndex);
		graph.disposeNodeMap(layerIdx);
		graph.disposeNodeMap(components);
		scope.restore();
		return res;
	}

	/**
	 * Layer each connected component separately */ 
	private int layerComponents(Graph2 g, IntNodeMap nodeLayer, EdgeList reversedEdges) {
		IntNodeMap components = g.createNodeMap();
		int componentCount = GraphComponents.labelComponents(g, components);
		BendPatchSequence scope = new BendPatchSequence(g, components);
		int numLayers = 0;
		for (int i = 0; i < componentCount; i++) {
			scope.select(new Integer(i));
			int layerCount = delegate.assignNodeLayer(g, nodeLayer, reversedEdges);
			numLayers = Math.max(numLayers, layerCount);
		}
		scope.restore();
		g.disposeNodeMap(components);
		return numLayers;
	}
	
	protected void checkAcyclic() {
		if (!GraphChecks.isAcyclic(graph)) {
			throw new IllegalArgumentException(
					"Circular constraints detected");
		}
	}

	/**
	 * collects constraint information contained in the nodes' data structures
	 * and adds corresponding artificial edges to the graph. The constraint
	 * information must be added to the data provider collection of the graph
	 * beforehand, using {@link #RELATIVE_CONSTRAINT_KEY} as the key, and
	 * {@link #EDGE_WEIGHTS_KEY} (optional) for specify the edge weights.
	 * 
	 * @param layeredGraph
	 *            the graph to be layered
	 */
	private void collectConstraints(Graph2 layeredGraph) {
		EdgeMap constraintMap = graph.createEdgeMap();
		edgePriority = graph.createEdgeMap();
		edgeLength = graph.createEdgeMap();
		EdgeList constraintEdges = new EdgeList();
		IntNodeMap bottomConstraintMap = graph.createNodeMap();
		IntNodeMap topConstraintMap = graph.createNodeMap();
		IntNodeMap unconstrainedNodes = graph.createNodeMap();

		topNode = null;
		bottomNode = null;
		unconstrained = true;

		for (NodeCursor nc = layeredGraph.nodes(); nc.ok(); nc.next()) {
			Node2 v = nc.node();
			// Every input node gets a representative, even one with no constraints, so later steps
			// can look any node up.
			Node2 np = getRepresentative(v);

			if (relativeConstraints == null) {
				continue;
			}
			
			DoublyLinkedList constraintList = (DoublyLinkedList)
					relativeConstraints.get(v);
			if (constraintList == null) {
				continue;
			}

			unconstrained = false;
			
			for (BendCursor bc = constraintList.cursor(); bc.ok(); bc
					.next()) {
				Object data = bc.current();
				if (!(data instanceof ConstraintEntry)) {
					continue;
				}
				ConstraintEntry ce = (ConstraintEntry) data;
				Node2 nq = null;
				Node2 targetNode = (Node2) nodeById.get(ce.getNode());
				if (targetNode != null) {
					nq = getRepresentative(targetNode);
				}
				int offset;
				switch (ce.getKind()) {
				// A same-layer entry becomes an edge marked in constraintMap. That edge is
				// contracted below, merging both representatives into one.
				case ConstraintEntry.KIND_SAME_LAYER:
					if (np != null && nq != null) {
						Edge2 e2 = graph.createEdge(np, nq);
						constraintEdges.add(e2);
						constraintMap.set(e2, true);
					}
					break;
				case ConstraintEntry.KIND_BOTTOM:
					if (np != null) {
						// The first top or bottom node becomes the anchor. Every later one is
						// joined to it by a contraction edge and so shares its layer.
						if (bottomNode == null) {
							bottomNode = np;
						} else {
							Edge2 e2 = graph.createEdge(np, bottomNode);
							constraintEdges.add(e2);
							constraintMap.set(e2, true);
						}
						bottomConstraintMap.set(np, true);
					}
					break;
				case ConstraintEntry.KIND_TOP:
					if (np != null) {
						if (topNode == null) {
							topNode = np;
						} else {
							Edge2 e2 = graph.createEdge(np, topNode);
							constraintEdges.add(e2);
							constraintMap.set(e2, true);
						}
						topConstraintMap.set(np, true);
					}
					break;
				case ConstraintEntry.KIND_PREDECESSOR:
					if (np != null && nq != null) {
						offset = ce.getOffset();
						// A predecessor constraint points from the constrained node to the target,
						// and its length is the requested offset. A successor constraint points
						// the other way. Priority 0 makes these edges purely positional.
						Edge2 e2 = graph.createEdge(np, nq);
						edgeLength.set(e2, offset);
						edgePriority.set(e2, 0);
						heavyWeight++;
					}
					break;
				case ConstraintEntry.KIND_SUCCESSOR:
					if (np != null && nq != null) {
						offset = ce.getOffset();
						Edge2 e2 = graph.createEdge(nq, np);
						edgeLength.set(e2, offset);
						edgePriority.set(e2, 0);
						heavyWeight++;
					}
					break;
				}
			}
		}
		
		// Every representative not itself constrained to the top gets an edge of length 1 from the
		// top anchor, keeping it at least one layer below the top.
		if (topNode != null) {
			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				Node2 np = nc.node();
				if (!topConstraintMap.getBool(np)) {
					if (!(unconstrainedNodes.getBool(np))) {
						Edge2 e2 = graph.createEdge(topNode, np);
						edgeLength.set(e2, 1);
						edgePriority.set(e2, 0);
					}
				}
			}
		}
		if (bottomNode != null) {
			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				Node2 np = nc.node();
				if (!bottomConstraintMap.getBool(np)) {
					if (!(unconstrainedNodes.getBool(np))) {
						Edge2 e2 = graph.createEdge(np, bottomNode);
						edgeLength.set(e2, 1);
						edgePriority.set(e2, 0);
					}
				}
			}
		}
		for (EdgeCursor ec = constraintEdges.cursor(); ec.ok(); ec.next()) {
			Edge2 e = ec.edge();
			Node2 np = e.source();
			Node2 nq = e.target();
			graph.removeEdge(e);
			if (np != nq || !constraintMap.getBool(e)) {
				// The edge lists are copied before redirecting, because redirecting changes nq's
				// incidence lists while they are being walked.
				for (EdgeCursor eci = new EdgeList(nq.outEdges()).cursor(); eci
						.ok(); eci.next()) {
					Edge2 f = eci.edge();
					graph.reconnectEdgeEnds(f, np, f.target());
				}
				for (EdgeCursor eci = new EdgeList(nq.inEdges()).cursor(); eci
						.ok(); eci.next()) {
					Edge2 f = eci.edge();
					graph.reconnectEdgeEnds(f, f.source(), np);
				}
				// nq's original nodes move into np's group and point to np, so every original node
				// still maps to a live representative.
				NodeList2 nc2 = (NodeList2) nodeGroups.get(nq);
				NodeList2 nc3 = (NodeList2) nodeGroups.get(np);
				if (nc2 != null) {
					for (NodeCursor nnc = nc2.cursor(); nnc.ok(); nnc
							.next()) {
						Node2 nnp = nnc.node();
						nc3.add(nnp);
						representatives.set(nnp, np);
					}
				}
				// The top or bottom anchor is moved to np when nq is removed, so it keeps pointing
				// at a live node.
				if (nq == bottomNode) {
					bottomNode = np;
				}
				if (nq == topNode) {
					topNode = np;
				}
				graph.removeNode(nq);
			}
		}
		graph.disposeEdgeMap(constraintMap);
		graph.disposeNodeMap(bottomConstraintMap);
		graph.disposeNodeMap(unconstrainedNodes);
		graph.disposeNodeMap(topConstraintMap);
	}
	
	
	/**
	 * @param v
	 *            the current original node
	 * @return corresponding representative node (super node)
	 */
	private Node2 getRepresentative(Node2 v) {
		if (v == null) {
			return null;
		}
		
		Node2 p = (Node2) representatives.get(v);
		if (p == null) {
			p = graph.createNode();
			representatives.set(v, p);
			NodeList2 nc = new NodeList2();
			nc.add(v);
			nodeGroups.set(p, nc);
		}
		return p;
	}
	
	
	/**
	 * Representation of a relational placement constraint.
	 */
	private static class ConstraintEntry {
		private Node2 node;
		private int offset;
		private byte kind;
		
		/** Place node on same layer as target. */
		private static final byte KIND_SAME_LAYER = 0;
		/** Place node before target. */
		private static final byte KIND_PREDECESSOR = -1;
		/** Place node after target. */
		private static final byte KIND_SUCCESSOR = 1;
		/** Place node at top. */
		private static final byte KIND_TOP = 2;
		/** Place node at bottom. */
		private static final byte KIND_BOTTOM = -2;

		public byte getKind() {
			return kind;
		}

		public ConstraintEntry(byte kind, Node2 node, int offset) {
			this.node = node;
			this.offset = offset;
			this.kind = kind;
		}

		public Node2 getNode() {
			return node;
		}

		public int getOffset() {
			return offset;
		}
	}
	
	
	/**
	 * Obtains a {@link ConstraintSink} that registers its constraints as
	 * data providers on the given graph.
	 */
	public static ConstraintSink createConstraintBuilder(Graph2 graph) {
		return new ConstraintBuilder(graph);
	}
	
	/**
	 * Implementation of a ConstraintBuilder that constructs relative
	 * constraints within the given graph.
	 */
	private static class ConstraintBuilder implements ConstraintSink {
		private Graph2 graph;
		private IntNodeMap constraintMap;
		private IntNodeMap refNodeMap;
		
		public ConstraintBuilder(Graph2 graph) {
			this.graph = graph;
			constraintMap = graph.createNodeMap();
			refNodeMap = graph.createNodeMap();
			graph.setDataProvider(RELATIVE_CONSTRAINT_KEY,
					constraintMap);
			graph.setDataProvider(RELATIVE_CONSTRAINT_REFNODE_KEY, refNodeMap);
		}
		
		/**
		 * This removes both providers and disposes their maps. It should run only after layering
		 * has read the constraints, or no constraints will be seen.
		 */
		public void dispose() {
			graph.removeDataProvider(RELATIVE_CONSTRAINT_KEY);
			graph.disposeNodeMap(constraintMap);
			graph.removeDataProvider(RELATIVE_CONSTRAINT_REFNODE_KEY);
			graph.disposeNodeMap(refNodeMap);
		}
		
		public void addSuccessor(Node2 node, Node2 target) {
			// The referenced node is stored under itself so the layerer can resolve the entry back
			// to this node.
			refNodeMap.set(node, node);
			addConstraint(target, new ConstraintEntry(
					ConstraintEntry.KIND_SUCCESSOR, node, 1));
		}
		
		public void addSuccessorAt(Node2 node, Node2 target, int offset) {
			refNodeMap.set(node, node);
			addConstraint(target, new ConstraintEntry(
					ConstraintEntry.KIND_SUCCESSOR, node, offset));
		}
		
		public void addPredecessor(Node2 node, Node2 target) {
			refNodeMap.set(node, node);
			addConstraint(target, new ConstraintEntry(
					ConstraintEntry.KIND_PREDECESSOR, node, 1));
		}
		
		
		public void addPredecessorAt(Node2 node, Node2 target, int offset) {
			refNodeMap.set(node, node);
			addConstraint(target, new ConstraintEntry(
					ConstraintEntry.KIND_PREDECESSOR, node, offset));
		}
		
		public void addSameLayer(Node2 node, Node2 target) {
			refNodeMap.set(node, node);
			addConstraint(target, new ConstraintEntry(
					ConstraintEntry.KIND_SAME_LAYER, node, 0));
		}
		
		public void addTopNode(Node2 node) {
			addConstraint(node, new ConstraintEntry(ConstraintEntry.KIND_TOP,
					null, 0));
		}
		
		public void addBottomNode(Node2 node) {
			addConstraint(node, new ConstraintEntry(ConstraintEntry.KIND_BOTTOM,
					null, 0));
		}
		
		
		private void addConstraint(Node2 node, ConstraintEntry ce) {
			// The node holding the list is recorded as well, so top and bottom entries, which have
			// no referenced node, still register it.
			refNodeMap.set(node, node);
			DoublyLinkedList list 
				= (DoublyLinkedList) constraintMap.get(node);
			if (list == null) {
				list = new DoublyLinkedList();
				constraintMap.set(node, list);
			}
			list.add(ce);
		}
		
	}
	
	
	/**
	 * A <code>ConstraintSink</code> provides methods for adding relative
	 * placement constraints to a graph.
	 */
	public static interface ConstraintSink {
		/**
		 * Removes the constraint data providers from the graph and disposes
		 * their maps.
		 */
		public void dispose();
		
		/**
		 * Adds a constraint for placing the target at a layer successor of the
		 * source node.
		 */
		public void addSuccessor(Node2 source, Node2 target);
		
		/**
		 * Adds a constraint for placing the target at a defined layer
		 * successor of the source node.
		 */ 
		public void addSuccessorAt(Node2 source, Node2 target, int layerOffset);
		
		/**
		 * Adds a constraint for placing the target at a layer predecessor
		 * of the source node.
		 */
		public void addPredecessor(Node2 source, Node2 target);
		
		/**
		 * Adds a constraint for placing the target at a defined layer 
		 * predecessor of the source node.
		 */
		public void addPredecessorAt(Node2 source, Node2 target, int layerOffset);
		
		
		/**
		 * Adds a constraint for placing the target on the same layer as the
		 * source node.
		 */
		public void addSameLayer(Node2 source, Node2 target);
		
		/**
		 * Adds a constraint for placing the given node in the topmost layer.
		 */
		public void addTopNode(Node2 node);
		
		/**
		 * Adds a constraint for placing the given node in the bottom layer.
		 */
		public void addBottomNode(Node2 node);
	}


	/** The edge from a to b, or null. */
	private static Edge2 edgeFrom(Node2 a, Node2 b) {
		for (EdgeCursor ec = a.outEdges(); ec.ok(); ec.next()) {
			if (ec.edge().target() == b) return ec.edge();
		}
		return null;
	}
}
