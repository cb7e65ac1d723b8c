/*
 * Inserts one edge, the current operation, into the embedded graph of a GraphContext. A
 * RouteCreator builds an auxiliary routing graph, and a new start and stop node are joined to it
 * at the operation's index positions with zero-cost edges. A shortest path between them, under the
 * creator's costs, gives the original edges the operation must cross, and PathRouter routes it
 * through them. The builder then updates the EdgeIntMap's first outgoing edge of source and first
 * incoming edge of sink, refreshes the context and sets the outer face from the source's first
 * outgoing port. The optional cost maps must be set before buildRoute.
 */
package app.routing.order;

import app.graph.algo.PathCounter;
import app.layout.planar.GraphContext;
import app.graph.layout.base.PathRouter;
import app.layout.planar.Port;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.util.DebugLog;

import java.util.Vector;

public class RoutingBuilder {

	private GraphContext context;

	private EdgeIntMap portMapper;

	private Node2 source;

	private Node2 sink;

	/**
	 * Null unless set; passed to the RouteCreator as given.
	 */
	private EdgeMap sourceCosts = null;

	private EdgeMap sinkCosts = null;

	public RoutingBuilder(GraphContext context, EdgeIntMap portMapper, Node2 source, Node2 sink) {
		this.context = context;
		this.portMapper = portMapper;
		this.source = source;
		this.sink = sink;
	}

	public void setSourceCosts(EdgeMap sourceCosts) {
		this.sourceCosts = sourceCosts;
	}
	
	public void setSinkCosts(EdgeMap sinkCosts) {
		this.sinkCosts = sinkCosts;
	}
	
	/**
	 * Returns the original edges crossed by the shortest path, in order from the start node.
	 */
	protected EdgeList buildRoute(Edge2 currentOperation, EdgeList pendingEdges, EdgeList insertedEdges) {

		Edge2 sourceFixedEdge = null;
		Edge2 sinkFixedEdge = null;

		DebugLog.log(this, 0, "Create Routing graph: ");
		RouteCreator oldRouteCreator = new RouteCreator(context, portMapper);
		oldRouteCreator.setSourceCosts(sourceCosts);
		oldRouteCreator.setSinkCosts(sinkCosts);
		
		oldRouteCreator.build(currentOperation, pendingEdges);

		Graph2 ogg = oldRouteCreator.getGraph();

		int oldStartIndex = oldRouteCreator.nodeIndex(currentOperation.source());
		// The stop index is the target's node index less one, and both indices appear in the debug
		// labels S and E.
		int oldStopIndex  = oldRouteCreator.nodeIndex(currentOperation.target())-1;

		Node2 oldStartNode = ogg.createNode();
		oldRouteCreator.setLabel(oldStartNode, "S" + oldStartIndex);
		Node2 oldStopNode = ogg.createNode();
		oldRouteCreator.setLabel(oldStopNode, "E" + oldStopIndex);

		Edge2 edgeToAdd = null;
		
		EdgeMap oggEdgeMap = ogg.createEdgeMap();
		
		/*
		 * Connect the start and the end node with the routing graph nodes
		 * at the index of the operation.
		 */
		DebugLog.log(this, 0, "Connect start and endnode: ");
		EdgeCursor sourceEdges = currentOperation.source().outEdges();
		while (sourceEdges.ok()) {
			Port toPort = context.getPort(sourceEdges.edge());
			Vector sourceList = oldRouteCreator.nodesFor(sourceEdges.edge());
			// Connects only when the operation's index falls inside the run of routing nodes for
			// this edge, offset <= index < offset + size. Example: offset 3 with 4 nodes covers 3
			// to 6, so index 5 picks position 2.
			if (oldRouteCreator.offset(toPort) <= oldStartIndex
					&& oldRouteCreator.offset(toPort) + sourceList.size() > oldStartIndex) {
				int position = oldStartIndex - oldRouteCreator.offset(toPort);
				edgeToAdd = ogg.createEdge(
						oldStartNode,
						(Node2) sourceList.elementAt(position));
				oldRouteCreator.setCost(edgeToAdd, 0.0);
				oggEdgeMap.set(edgeToAdd, sourceEdges.edge());
				// At the global source, a double list also gets a connector to its twin at the
				// same position. The first connector is kept as sourceFixedEdge, so that a path
				// leaving through it can be detected after routing.
				if (currentOperation.source() == source && oldRouteCreator.isDouble(sourceList)) { // If we have a double edge at the start we have to create it
					sourceFixedEdge = edgeToAdd;
					edgeToAdd = ogg.createEdge(
							oldStartNode,
							(Node2) oldRouteCreator.twin(sourceList).elementAt(position));
					oldRouteCreator.setCost(edgeToAdd, 0.0);
					oggEdgeMap.set(edgeToAdd, sourceEdges.edge());
				}
			}
			sourceEdges.next();
		}

		EdgeCursor sinkEdges = currentOperation.target().outEdges();
		while (sinkEdges.ok()) {
			Port sinkPort = context.getPort(sinkEdges.edge());
			Vector sinkList = oldRouteCreator.nodesFor(sinkEdges.edge());
			if (oldRouteCreator.offset(sinkPort) <= oldStopIndex
					&& oldRouteCreator.offset(sinkPort) + sinkList.size() > oldStopIndex) {
				int position = oldStopIndex - oldRouteCreator.offset(sinkPort);
				edgeToAdd = ogg.createEdge(
						(Node2) sinkList.elementAt(position),
						oldStopNode);
				oldRouteCreator.setCost(edgeToAdd, 0.0);
				oggEdgeMap.set(edgeToAdd, sinkEdges.edge());
				if (currentOperation.target() == sink && oldRouteCreator.isDouble(sinkList)) { // If we have a double edge at the end we have to create it
					sinkFixedEdge = edgeToAdd;
					edgeToAdd = ogg.createEdge(
							(Node2) oldRouteCreator.twin(sinkList).elementAt(position), oldStopNode);
					oldRouteCreator.setCost(edgeToAdd, 0.0);
					oggEdgeMap.set(edgeToAdd, sinkEdges.edge());
				}
			}
			sinkEdges.next();
		}

		/*
		 * Calculates the shortest path between the start and the end node
		 */
		DebugLog.log(this, 0, "Calculate shortest path: ");
		EdgeList shortestPath = PathCounter.shortestPathMap(ogg, oldStartNode, oldStopNode, true, (BoolDataProvider) oldRouteCreator.costs());
		// The path comes from the stop node back to the start node; it is read from the start on.
		shortestPath.reverse();

		/*
		 * Collect the original edges crossed by the shortest path.
		 */
		Edge2 sourceEdgeCrossingOldGraph = null;
		Edge2 sinkEdgeCrossingOldGraph = null;

		
		Edge2 oldSourceNodesFO = portMapper.firstOutgoing(source);
		Edge2 oldSinkNodesFI = portMapper.firstIncoming(sink);
		
		DebugLog.log(this, 0, "Source FO: " + oldSourceNodesFO);
		DebugLog.log(this, 0, "Sink   FI: " + oldSinkNodesFI);
		
		EdgeList crossingOldEdgeList = new EdgeList();
		EdgeCursor shEdgesFO = shortestPath.cursor();
		while (shEdgesFO.ok()) {
			// The original edge that corresponds to the shortest
			// path edge, if any
			Edge2 oldEdge = oldRouteCreator.originalEdge(shEdgesFO.edge());
			// Path edges with no original edge add nothing to the crossing list.
			if (oldEdge != null) {
				crossingOldEdgeList.add(oldEdge);
				DebugLog.log(this, 0, "Cross Edge: " + oldEdge);
				// When the path crosses the source's recorded first outgoing edge, the edge is
				// taken in its non-reversed orientation and mapped through the context. Its routed
				// path later supplies the new first outgoing edge.
				if (oldEdge == oldSourceNodesFO) {
					if (context.isReversed(oldSourceNodesFO))
						oldSourceNodesFO = context.oppositeEdge(oldSourceNodesFO);
					sourceEdgeCrossingOldGraph = context.mappedEdge(oldSourceNodesFO);
				}
				if (oldEdge == oldSinkNodesFI) {
					if (context.isReversed(oldSinkNodesFI))
						oldSinkNodesFI = context.oppositeEdge(oldSinkNodesFI);
					sinkEdgeCrossingOldGraph = context.mappedEdge(oldSinkNodesFI);
				}
			}
			shEdgesFO.next();
		}
		/*
		 * Route the operation along the crossed edges.
		 */

		PathRouter pathRouter = new PathRouter(context);

		// The start node has only outgoing connectors and the stop node only incoming ones, so the
		// first and last path edges are always connectors and found in oggEdgeMap. This needs a
		// non-empty path.
		Edge2 firstPathEdge = (Edge2)oggEdgeMap.get(shortestPath.firstEdge());
		Edge2 rootPathEdge = context.oppositeEdge(context.prev(firstPathEdge));
		
		Edge2 lastPathEdge = (Edge2)oggEdgeMap.get(shortestPath.lastEdge());
		Edge2 lastPathEdge2 = context.oppositeEdge(context.prev(lastPathEdge));
		
		EdgeList crossingEdgeList = pathRouter.route(crossingOldEdgeList, rootPathEdge, lastPathEdge2,
				currentOperation);

		// Disposed only after the last lookup above.
		ogg.disposeEdgeMap(oggEdgeMap);

		// Update the first outgoing and incoming edges:
		if (sourceEdgeCrossingOldGraph != null) {

			// remember where the source is fixed...
			Edge2 bpEdge = context.pathEdges(sourceEdgeCrossingOldGraph).edge();
			// The first edge of the mapped edge's path becomes the first outgoing edge, oriented
			// so that it leaves source.
			if (bpEdge.source() == source)
				portMapper.setFirstOutgoing(source, bpEdge);
			else
				portMapper.setFirstOutgoing(source, context.oppositeEdge(bpEdge));
		}

		if (sinkEdgeCrossingOldGraph != null) {
			EdgeCursor ec = context.pathEdges(sinkEdgeCrossingOldGraph);
			ec.toLast();
			Edge2 e = ec.edge();
			
			// remember where the sink is fixed...
			if (e.source() == sink)
				portMapper.setFirstIncoming(sink, e);
			else
				portMapper.setFirstIncoming(sink, context.oppositeEdge(e));
		}
		
		// If the path left through the fixed connector, the first routed edge, oriented away from
		// source, becomes the first outgoing edge; a null sourceFixedEdge never matches.
		if (shortestPath.firstEdge() == sourceFixedEdge) {
			Edge2 e = crossingEdgeList.firstEdge();
			if (e.source() == source)
				portMapper.setFirstOutgoing(source, e);
			else
				portMapper.setFirstOutgoing(source, context.oppositeEdge(e));
		}

		if (shortestPath.lastEdge() == sinkFixedEdge) {
			Edge2 e = crossingEdgeList.lastEdge();
			if (e.source() == sink)
				portMapper.setFirstIncoming(sink, e);
			else
				portMapper.setFirstIncoming(sink, context.oppositeEdge(e));
		}
		
		// Refreshed before reading the first outgoing port, so that the outer face is set on the
		// updated embedding.
		context.refresh();
		
		context.setOuterFace(context.getPort(portMapper.firstOutgoing(source)));

		return crossingOldEdgeList;
	}


}
