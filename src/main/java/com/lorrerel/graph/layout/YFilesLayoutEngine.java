/*
 * Runs a hierarchic layout over the graph from getGraph by mirroring it into a separate layout
 * graph, laying that out and copying node frames and edge polylines back through setFrame and
 * setPolyline. The layout graph, the EID map and the data-provider maps are created in
 * createLayoutGraph, read by the layouter and by copyLayoutToDestination, and disposed at the end
 * of that copy, so executeLayout must run the three steps in that order. Layering is a chain of
 * wrappers. ReversalMarkLayerer first reverses edges flagged through the back-edge attribute. An
 * END bias then layers the reversed graph and mirrors the layer indices. Group bounds are widened
 * to at least the group node's own size.
 */
package com.lorrerel.graph.layout;

import app.geom.Point3;
import app.graph.layout.DefaultLayoutGraph;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.layout.NodeLayout;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.graph.util.DataProviders;
import app.layout.grouping.EdgeGroupKeys;
import app.layout.grouping.InsetsBoundsCalculator;
import layout.crossing.LayerAssigner;
import layout.hierarchic.incremental.HierarchicLayoutConfig;
import layout.hierarchic.incremental.Layerer;
import layout.hierarchic.incremental.SequenceStrategy;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Point2List;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.Graph;
import com.lorrerel.graph.GroupRequiredException;
import com.lorrerel.graph.Vertex;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

public class YFilesLayoutEngine extends LayoutEngine<Object>
{
	/**
	 * Rebuilt on every executeLayout call; its bounds after layout are the rectangle that call
	 * returns.
	 */
	private Graph2 layoutGraph;

	/**
	 * Maps both vertex and edge EIDs to layout objects, so a vertex lookup casts to Node2 and an
	 * edge lookup casts to Edge2.
	 */
	private HashMap<EID, Object> map;

	/**
	 * True for nodes of group vertices, registered under the group key so the layouter can tell
	 * groups apart.
	 */
	private IntNodeMap nodeIsGroupMap;

	/**
	 * Every node is stored as its own id, so the parent values in nodeParentMap can be the group
	 * Node2 objects themselves.
	 */
	private IntNodeMap nodeIDMap;

	private IntNodeMap nodeParentMap;

	/**
	 * Holds each group node's Insets, taken from getInsets and registered under the group-insets
	 * key.
	 */
	private IntNodeMap nodeGroupInsetsMap;

	/**
	 * True for edges whose back-edge attribute is TRUE; ReversalMarkLayerer reads it through
	 * REVERSAL_MARK_DPKEY.
	 */
	private EdgeMap edgeReversalMarkMap;
	
	/**
	 * Taken from getBackEdgeAtribute; when it is null, isBackEdge reports false for every edge.
	 */
	private String backEdgeAttribute;

	private Graph graph;

	public YFilesLayoutEngine()
	{
		super();
	}
	
	@Override
	public Rect2 executeLayout()
	{
		// doLayout needs the built graph, and copyLayoutToDestination both reads the results and
		// disposes the maps, so this order cannot change.
		createLayoutGraph();
		doLayout();
		copyLayoutToDestination();
		return new Rect2(layoutGraph.getBounds());
	}

	private void createLayoutGraph()
	{
		layoutGraph = new DefaultLayoutGraph();

		nodeIsGroupMap = layoutGraph.createNodeMap();
		nodeIDMap = layoutGraph.createNodeMap();
		nodeParentMap = layoutGraph.createNodeMap();
		nodeGroupInsetsMap = layoutGraph.createNodeMap();
		edgeReversalMarkMap = layoutGraph.createEdgeMap();

		layoutGraph.setDataProvider(EdgeGroupKeys.groupKey, nodeIsGroupMap);
		layoutGraph.setDataProvider(EdgeGroupKeys.nodeIdKey, nodeIDMap);
		layoutGraph.setDataProvider(EdgeGroupKeys.parentNodeIdKey, nodeParentMap);
		layoutGraph.setDataProvider(EdgeGroupKeys.groupNodeInsetsKey,
				nodeGroupInsetsMap);
		layoutGraph.setDataProvider(
				ReversalMarkLayerer.REVERSAL_MARK_DPKEY, edgeReversalMarkMap);

		map = new HashMap<EID, Object>();

		graph = getGraph();
		backEdgeAttribute = getBackEdgeAtribute();

		// Nodes are created before the group and edge loops because both look their nodes up in
		// map by vertex EID.
		for (Vertex vertex : graph.vertices())
		{
			Node2 node = layoutGraph.createNode();

			Delta2 dim = getSize(vertex);
			layoutGraph.setSize(node, dim.dx, dim.dy);

			EID vid = vertex.eid();
			map.put(vid, node);
			nodeIDMap.set(node, node);
		}

		for (Vertex groupVertex : graph.groups())
		{
			// The group vertex is expected among vertices(); the cast and the map lookups depend
			// on that.
			Node2 groupNode = (Node2) map.get(groupVertex.eid());
			nodeIsGroupMap.setBool(groupNode, true);
			Insets insets = getInsets(groupVertex).asInsets();
			nodeGroupInsetsMap.set(groupNode, insets);

			// If children() throws GroupRequiredException, the trace is printed and the remaining
			// children of this group get no parent entry.
			try
			{
				for (Vertex partVertex : graph.children(groupVertex))
				{
					Node2 childNode = (Node2) map.get(partVertex.eid());
					nodeParentMap.set(childNode, groupNode);
				}
			}
			catch (GroupRequiredException ex)
			{
				ex.printStackTrace();
			}
		}

		for (Edge e : graph.edges())
		{
			Vertex v1 = graph.source(e);
			Vertex v2 = graph.target(e);
			Node2 node1 = (Node2) map.get(v1.eid());
			Node2 node2 = (Node2) map.get(v2.eid());

			// Each edge keeps its direction from graph.source to graph.target; reversal happens
			// later, only inside the layerer.
			Edge2 edge = layoutGraph.createEdge(node1, node2);
			map.put(e.eid(), edge);
			
			edgeReversalMarkMap.setBool(edge, isBackEdge(e));
		}
	}
	
	/**
	 * Gives true only when an attribute name is configured and the edge's value for it is
	 * Boolean.TRUE; a missing (null) value counts as false.
	 */
	private boolean isBackEdge(Edge edge)
	{
		boolean result = false;
		
		if (backEdgeAttribute != null)
		{
			Boolean attr = (Boolean)graph.getAttribute(edge, backEdgeAttribute);
			result = (attr != null && attr);
		}
		
		return result;
	}
	
	private void doLayout()
	{
		HierarchicLayoutConfig layouter = new HierarchicLayoutConfig();

		// Maps each orientation to the layouter's byte code; an orientation not listed here leaves
		// the layouter's own setting unchanged.
		switch (getOrientation())
		{
			case LEFT_TO_RIGHT:
				layouter.setLayoutOrientation((byte) 1);
				break;

			case RIGHT_TO_LEFT:
				layouter.setLayoutOrientation((byte) 3);
				break;

			case BOTTOM_TO_TOP:
				layouter.setLayoutOrientation((byte) 2);
				break;

			case TOP_TO_BOTTOM:
				layouter.setLayoutOrientation((byte) 0);
				break;
		}
		
		layouter.setRecursiveMode((byte) 1);

		SequenceStrategy sequenceStrategy = new SequenceStrategy();
		sequenceStrategy.setOrderMode((byte) 0);

		// START uses the sequence strategy directly, END wraps it in SwapLayersLayerer, and any
		// other bias throws IllegalArgumentException before anything is laid out.
		Layerer innerLayerer = sequenceStrategy;
		if (getBias() == Bias.END)
		{
			innerLayerer = new SwapLayersLayerer(sequenceStrategy);
		}
		else if (getBias() != Bias.START)
		{
			throw new IllegalArgumentException("Unknown bias:" + getBias());
		}

		// ReversalMarkLayerer sits outside the bias wrapper, so marked edges are already reversed
		// when SwapLayersLayerer flips all edges.
		Layerer reversalMarkLayerer = new ReversalMarkLayerer(innerLayerer);
		layouter.setLayerer(new LayerAssigner(reversalMarkLayerer));

		layouter.setGroupBoundsCalculator(new MinSizeInsetsGroupBoundsCalculator());

		layouter.doLayout(layoutGraph);
	}

	private void copyLayoutToDestination()
	{
		for (Vertex vertex : graph.vertices())
		{
			Node2 node = (Node2) map.get(vertex.eid());
			NodeLayout loc = layoutGraph.getNodeLayout(node);
			setFrame(vertex, new Rect2(loc.getX(), loc.getY(), loc.getWidth(), loc.getHeight()));
		}

		for (Edge edge : graph.edges())
		{
			Edge2 layoutEdge = (Edge2) map.get(edge.eid());
			Point3 p3 = layoutGraph.getSourcePoint(layoutEdge);
			Point2 sourcePoint = new Point2(p3.x, p3.y);
			p3 = layoutGraph.getTargetPoint(layoutEdge);
			Point2 targetPoint = new Point2(p3.x, p3.y);
			EdgePath edgePath = layoutGraph.getEdgePath(layoutEdge);
			int pathLength = edgePath.size();
			// Capacity is source + bends + target; the list may hold fewer points once close bends
			// are dropped.
			int capacity = 2 + pathLength;
			Point2List edgePts = new Point2List(capacity);
			edgePts.add(sourcePoint);
			double minDistance = 5;

			if (pathLength > 0)
			{
				// skip bends that lie too close to the previous point
				Point2 lastPoint = sourcePoint;
				for (int index = 0; index < pathLength; ++index)
				{
					Point3 nextPt = edgePath.pointAt(index);
					Point2 p2 = new Point2(nextPt.x, nextPt.y);
					// The distance is measured to the previous bend, kept or not. For source (0,0)
					// and bends (3,0),(6,0), both bends are dropped, since each lies 3 from its
					// predecessor. The target is always added.
					if (!(p2.distance(lastPoint) < minDistance))
						edgePts.add(p2);
					lastPoint = p2;
				}
			}

			edgePts.add(targetPoint);

			setPolyline(edge, edgePts);
		}

		// Disposed only after every frame and polyline has been read, since the layouter used
		// these maps through the data providers.
		layoutGraph.disposeNodeMap(nodeIsGroupMap);
		layoutGraph.disposeNodeMap(nodeIDMap);
		layoutGraph.disposeNodeMap(nodeParentMap);
		layoutGraph.disposeNodeMap(nodeGroupInsetsMap);
		layoutGraph.disposeEdgeMap(edgeReversalMarkMap);
	}

	/**
	 * Layers the graph with all edges reversed and then mirrors the layer indices.
	 */
	private static class SwapLayersLayerer implements Layerer
	{

		Layerer layerer;

		public SwapLayersLayerer(Layerer layerer)
		{
			this.layerer = layerer;
		}

		/**
		 * Reverses every edge, lets the wrapped layerer work on that graph, mirrors each layer
		 * index and then reverses the edges back. Any back edges the delegate records refer to the
		 * reversed pass.
		 */
		@Override
		public int assignNodeLayer(Graph2 g, IntNodeMap layerMap, EdgeList backedges)
		{
			for (EdgeCursor ec = g.edges(); ec.ok(); ec.next())
			{
				g.reverseEdge(ec.edge());
			}

			int layerCount = layerer.assignNodeLayer(g, layerMap, backedges);

			for (NodeCursor nc = g.nodes(); nc.ok(); nc.next())
			{
				// With layerCount 3, layer 0 becomes 2, 1 stays 1 and 2 becomes 0, so the returned
				// count is unchanged.
				int mirrorLayer = (layerCount - layerMap.getInt(nc.node()) - 1);
				layerMap.setInt(nc.node(), mirrorLayer);
			}

			// restore the original edge directions
			for (EdgeCursor ec = g.edges(); ec.ok(); ec.next())
			{
				g.reverseEdge(ec.edge());
			}

			return layerCount;
		}
	}

	/**
	 * Reverses the edges marked as back edges before delegating the layering.
	 */
	private static class ReversalMarkLayerer implements Layerer
	{
		/**
		 * Only an identity key: createLayoutGraph registers the reversal-mark map under this same
		 * object.
		 */
		public static final Object REVERSAL_MARK_DPKEY = "ReversalCostLayerer#REVERSAL_MARK_DPKEY";
		private Layerer delegateLayerer;

		public ReversalMarkLayerer(Layerer delegateLayerer)
		{
			this.delegateLayerer = delegateLayerer;
		}

		@Override
		public int assignNodeLayer(Graph2 graph, IntNodeMap layerMap, EdgeList backEdges)
		{
			BoolDataProvider edgeReversalMarkMap = graph.getDataProvider(REVERSAL_MARK_DPKEY);

			if (edgeReversalMarkMap == null)
			{
				// Without a registered provider, a constant false is used, so no edge is reversed.
				edgeReversalMarkMap = DataProviders.constant(Boolean.valueOf(false));
			}

			for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
			{
				Edge2 edge = ec.edge();

				if (edgeReversalMarkMap.getBool(edge))
				{
					// Marked edges stay reversed while the delegate runs and are also recorded in
					// backEdges; this method does not restore them.
					graph.reverseEdge(edge);
					backEdges.add(edge);
				}
			}
			return delegateLayerer.assignNodeLayer(graph, layerMap, backEdges);
		}
	}

	/**
	 * Keeps each group at least as large as the size of its own node.
	 */
	private class MinSizeInsetsGroupBoundsCalculator
			extends InsetsBoundsCalculator
	{
		public MinSizeInsetsGroupBoundsCalculator()
		{
			super();
		}

		public MinSizeInsetsGroupBoundsCalculator(Insets insets)
		{
			super(insets);
		}

		public MinSizeInsetsGroupBoundsCalculator(Object insetsProvider)
		{
			super(insetsProvider);
		}

		public MinSizeInsetsGroupBoundsCalculator(Object insetsProvider, Insets defaultInsets)
		{
			super(insetsProvider, defaultInsets);
		}

		/**
		 * Keeps the position from the inset-based bounds and only grows width or height. For
		 * example, super bounds 40x30 with a 60x20 group node give 60x30. A new rectangle is built
		 * only when something grew.
		 */
		@Override
		public Rectangle2D calculateBounds(Graph2 graph, Node2 groupNode, NodeList2 partNodes)
		{
			boolean adjusted = false;

			Rectangle2D r = super.calculateBounds(graph, groupNode, partNodes);

			NodeLayout dim = graph.getNodeLayout(groupNode);

			double w = r.getWidth();
			double h = r.getHeight();

			if (w < dim.getWidth())
			{
				w = dim.getWidth();
				adjusted = true;
			}
			if (h < dim.getHeight())
			{
				h = dim.getHeight();
				adjusted = true;
			}

			if (adjusted)
			{
				r = new Rectangle2D.Double(r.getX(), r.getY(), w, h);
			}

			return r;
		}
	}
}
