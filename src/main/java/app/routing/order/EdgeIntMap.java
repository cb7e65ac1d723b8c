/*
 * Keeps, for each node, a first incoming and a first outgoing edge, and for each edge a side
 * marker (SIDE_NONE, SIDE_SOURCE or SIDE_SINK), in a node map and an edge map created on the
 * graph. Registered as a GroupingListener on a GraphContext, it keeps both maps consistent while
 * the context splits, merges or mirrors edges. Each of those updates also writes the opposite side
 * on the context's opposite edge. Methods that reach the context need attach (or the context
 * constructor) to have run first, and releaseMaps disposes both maps when the data is no longer
 * needed.
 */
package app.routing.order;

import app.util.DefaultMap;
import app.layout.planar.GraphContext;
import app.layout.planar.GroupingListener;
import app.layout.planar.Port;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

public class EdgeIntMap implements GroupingListener {
	
    /** Edge is not marked with a valid edge side. */
    public final static int SIDE_NONE = 0;
		
    public final static int SIDE_SOURCE = 1;
    
    public final static int SIDE_SINK = 2;
	
	// a map that holds the first incoming and first outgoing edge per node
	protected IntNodeMap nodePorts;
	
	// a map that marks the side (source or sink) of each edge
	protected EdgeMap edgeSides;

	
	/**
	 * Stays null until attach runs; splitEdge, mergeEdge, mirrorSide, normalizeEdges and describe
	 * all dereference it.
	 */
	protected GraphContext context = null;
	
	protected Graph2 graph = null;
	
	/**
	 * Only creates the maps and does not register as a listener, so call attach before any method
	 * that uses the context.
	 */
	public EdgeIntMap(Graph2 g) {
		graph = g;
		nodePorts = g.createNodeMap();
		edgeSides = g.createEdgeMap(); 
	}
	
	public EdgeIntMap(GraphContext context) {
		this(context.graph());
		this.attach(context);
	}
	
	public void attach(GraphContext context) {
		this.context = context;
		context.addListener(this);
	}
	
	
	/**
	 * Disposes the maps on the graph given at construction, so the node and edge lookups rely on
	 * them only until this call.
	 */
	public void releaseMaps() {
		graph.disposeNodeMap(nodePorts);
		graph.disposeEdgeMap(edgeSides);
	}
	
	/* Note: there is no check if the edge is really a incoming edge. */
	public void setFirstIncoming(Node2 node, Edge2 edge) {
		portsOf(node).setFirstIn(edge);
	}
	
	public void setFirstOutgoing(Node2 node, Edge2 edge) {
		portsOf(node).setFirstOut(edge);
	}
	
	public Edge2 firstIncoming(Node2 node) {
		return portsOf(node).getFirstIn();
	}
	
	public Edge2 firstOutgoing(Node2 node) {
		return portsOf(node).getFirstOut();
	}
	
	public int getSide(Edge2 edge) {
		return edgeSides.getInt(edge);
	}
	
	public void setSide(Edge2 edge, int side) {
		edgeSides.setInt(edge, side);
	}
	
	public void splitEdge(Edge2 original, Edge2[] parts) {
		Node2 source = original.source();
		Node2 sink = original.target();
		int side = edgeSides.getInt(original);
		int oppositeSide = oppositeSide(side);
		
		for (int i = 0; i < parts.length; i++) {
			edgeSides.setInt(parts[i], side);
			edgeSides.setInt(context.oppositeEdge(parts[i]), oppositeSide);
		}
		Edge2 originalOppositeEdge = context.oppositeEdge(original);
		Edge2 firstSplitEdge = parts[0];
		Edge2 lastOppositeSplitEdge = context.oppositeEdge(parts[parts.length - 1]);
		if (original == firstIncoming(source))
			setFirstIncoming(source, firstSplitEdge);

		if (original == firstOutgoing(source))
			setFirstOutgoing(source, firstSplitEdge);

		// Without an opposite edge of the original, only the source's entries are redirected.
		if (originalOppositeEdge != null) {
			if (originalOppositeEdge == firstIncoming(sink))
				setFirstIncoming(sink, lastOppositeSplitEdge);

			if (originalOppositeEdge == firstOutgoing(sink))
				setFirstOutgoing(sink, lastOppositeSplitEdge);
		}
	}

	/**
	 * The entries point to parts[0] on one end and to the opposite of the last part on the other,
	 * so parts needs at least one edge.
	 */
	public void mergeEdge(Edge2[] parts, Edge2 merged) {
		
		// Mirrors splitEdge: entries at the first part's source move to merged, and entries at the
		// source of the last part's opposite move to merged's opposite.
		Edge2 mergedOppositeEdge = context.oppositeEdge(merged);
		Edge2 firstSplitEdge = parts[0];
		Edge2 lastOppositeSplitEdge = context.oppositeEdge(parts[parts.length - 1]);
		if (firstOutgoing(firstSplitEdge.source()) == firstSplitEdge)
			setFirstOutgoing(firstSplitEdge.source(), merged);

		if (firstIncoming(firstSplitEdge.source()) == firstSplitEdge)
			setFirstIncoming(firstSplitEdge.source(), merged);

		if (firstOutgoing(lastOppositeSplitEdge.source()) == lastOppositeSplitEdge)
			setFirstOutgoing(lastOppositeSplitEdge.source(), mergedOppositeEdge);

		if (firstIncoming(lastOppositeSplitEdge.source()) == lastOppositeSplitEdge)
			setFirstIncoming(lastOppositeSplitEdge.source(), mergedOppositeEdge);
		
		// The merged edge takes the side of parts[0], and its opposite gets the inverse side, so
		// both directions stay paired.
		edgeSides.setInt(merged, edgeSides.getInt(firstSplitEdge));
		edgeSides.setInt(mergedOppositeEdge, oppositeSide(edgeSides.getInt(merged)));
	}

	/**
	 * Only the side is mirrored onto the opposite edge; the port arrays are not read.
	 */
	public void mirrorSide(Edge2 edge, Port[] sourcePorts, Port[] sinkPorts) {
	    int side = edgeSides.getInt(edge);
	    edgeSides.setInt(context.oppositeEdge(edge), oppositeSide(side));
	}

	public void clearMirror(Edge2 edge, Port[] sourcePorts, Port[] sinkPorts) {
	}
	
	/**
	 * The returned view calls getSide on every read, so sides set later are seen through it.
	 */
	public BoolDataProvider sideMap() {
		return new DefaultMap() {
			public int getInt(Object obj) {
				return getSide((Edge2) obj);
			}
		};
	}

	/**
	 * An incident edge marked SIDE_SOURCE counts as entering and one marked SIDE_SINK as leaving,
	 * while unmarked edges are ignored. A node with only leaving edges counts as a source and one
	 * with only entering edges as a sink. Nodes with both kinds, or with none, count as neither.
	 * Example: exactly one source, one sink and any number of mixed nodes gives true.
	 */
	public boolean hasSingleSourceSink() {
		int sources = 0, sinks = 0;
		

		NodeCursor nc = graph.nodes();
		while(nc.ok()) {
			Node2 v = nc.node();
			int entering = 0, leaving = 0;
			
			EdgeCursor ec = v.edges();
			while (ec.ok()) {
				Edge2 e = ec.edge();
				int side = getSide(e);
				if (side == SIDE_SOURCE)
					entering++;
				else
				if (side == SIDE_SINK)
					leaving++;
				ec.next();
			}
			if (entering == 0 && leaving > 0)
				sources++;
			else
				if (entering > 0 && leaving == 0)
					sinks++;
			nc.next();
		}
		if (sources != 1 || sinks != 1)
			return false;
		return true;
	}

	/**
	 * The first pass keeps the last node in cursor order that has no SIDE_SOURCE edge as source,
	 * and the last with no SIDE_SINK edge as sink. The second pass walks the edges of each other
	 * node in cursor order. It records the first edge of the side opposite to the first marked
	 * edge, then the next edge of the first side. A SIDE_SINK edge is recorded as first incoming
	 * through its opposite edge, and a SIDE_SOURCE edge as first outgoing directly.
	 */
	public void normalizeEdges() {
		
		Node2 source = null;
		Node2 sink = null;	
		
		Graph2 contextGraph = context.graph();
		
		NodeCursor nc = contextGraph.nodes();
		while (nc.ok()) {
			int indegree = 0, outdegree = 0;

			EdgeCursor ec = nc.node().edges();
			while (ec.ok()) {
				if (edgeSides.getInt(ec.edge()) == EdgeIntMap.SIDE_SOURCE)
					indegree++;
				else
					if (edgeSides.getInt(ec.edge()) == EdgeIntMap.SIDE_SINK)
						outdegree++;
				ec.next();
			}

			if (indegree == 0)
				source = nc.node();
			
			if (outdegree == 0)
				sink = nc.node();
			
			nc.next();
		}
		
		nc = contextGraph.nodes();

		while (nc.ok()) {
			// Both source and sink must have been found by the first pass for these comparisons.
			if (!sink.equals(nc.node())) {
				if (!source.equals(nc.node())) {
					
					EdgeCursor edgeCursor = nc.node().edges();
		
					while (edgeCursor.ok() && edgeSides.getInt(edgeCursor.edge()) == EdgeIntMap.SIDE_NONE) {
						edgeCursor.next();
					}
					
					int firstSide = edgeSides.getInt(edgeCursor.edge());
					int otherSide = firstSide == EdgeIntMap.SIDE_SINK ? EdgeIntMap.SIDE_SOURCE : EdgeIntMap.SIDE_SINK;
						
					// look for the first edge of the other side
					while (edgeCursor.ok() && edgeSides.getInt(edgeCursor.edge()) != otherSide) {
						edgeCursor.next();
					}
	
					if (edgeSides.getInt(edgeCursor.edge()) == EdgeIntMap.SIDE_SINK) {
						setFirstIncoming(nc.node(), context.oppositeEdge(edgeCursor.edge()));
					} else {
						setFirstOutgoing(nc.node(), (edgeCursor.edge()));
					}
					
					// then look for the next edge of the first side
					while (edgeCursor.ok() && edgeSides.getInt(edgeCursor.edge()) != firstSide) {
						edgeCursor.next();
					}
					
					
					if (edgeSides.getInt(edgeCursor.edge()) == EdgeIntMap.SIDE_SINK) {
						setFirstIncoming(nc.node(), context.oppositeEdge(edgeCursor.edge()));
					} else {
						setFirstOutgoing(nc.node(), (edgeCursor.edge()));
					}
				}
			}
			nc.next();
		}
	}
	
	public String describe() {
		StringBuffer buffer = new StringBuffer("\n");
		
		NodeCursor nodeCursor = context.graph().nodes();
		while(nodeCursor.ok()) {
			Node2 node = nodeCursor.node();
			buffer.append("Node: " + node + " First Incoming: "
								 + firstIncoming(node) + " First Outgoing: " + firstOutgoing(node) + "\n");
			nodeCursor.next();
		}

		return buffer.toString();
	}
	
	/**
	 * Swaps SIDE_SOURCE and SIDE_SINK, keeps SIDE_NONE, and maps any other value to -1.
	 */
	private static int oppositeSide(int side) {
		switch(side) {
		case SIDE_NONE:
			return SIDE_NONE;
		case SIDE_SOURCE:
			return SIDE_SINK;
		case SIDE_SINK:
			return SIDE_SOURCE;
		default:
			return -1;
		}
	}

	/**
	 * Creates the record on first access, so every lookup, reads included, leaves an entry for the
	 * node, and unset edges read as null.
	 */
	protected NodePorts portsOf(Node2 node) {
		NodePorts nodeEdges = (NodePorts)nodePorts.get(node);
		if (nodeEdges == null) {
			nodeEdges = createPorts();
			nodePorts.set(node, nodeEdges);
		}
		return nodeEdges;
	}
	
	/**
	 * Subclasses can override this to store their own NodePorts subclass.
	 */
	protected NodePorts createPorts() {
		return new NodePorts();
	}
	
	public static class NodePorts {
		private Edge2 firstIn;
		private Edge2 firstOut;
		
	    void setFirstIn(Edge2 edge) {
	    	firstIn = edge;
	    }
	    
	    void setFirstOut(Edge2 edge) {
	    	firstOut = edge;
	    }
	    
	    Edge2 getFirstIn() {
	    	return firstIn;
	    }
	    
	    Edge2 getFirstOut() {
	    	return firstOut;
	    }
		
	}


}
