package com.lorrerel.graph.layout;

import A.A.A_2;
import A.A.H;
import A.A.I;
import A.A.J;
import A.A.X;
import A.A.Y;
import A.D.G;
import A.G.C.C;
import A.G.F.F;
import A.G.F.j;
import A.G.K_2;
import A.G.P;
import A.G.Z;
import A.J.L;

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

/**
 * Layout engine that copies the source graph into a hierarchical layout graph, lays it out and
 * writes frames and polylines back. Each run rebuilds every map, so one instance holds the state
 * of one layout at a time.
 */
public class YFilesLayoutEngine extends LayoutEngine<Object>
{
	private K_2 layoutGraph;

	/**
	 * Maps both vertex and edge EIDs to layout objects, so a vertex lookup casts to Y and an edge
	 * lookup casts to H.
	 */
	private HashMap<EID, Object> map;

	private I nodeIsGroupMap;

	private I nodeIDMap;

	private I nodeParentMap;

	private I nodeGroupInsetsMap;

	private J edgeReversalMarkMap;
	
	private String backEdgeAttribute;

	private Graph graph;

	public YFilesLayoutEngine()
	{
		super();
	}
	
	@Override
	public Rect2 executeLayout()
	{
		// The order is fixed: the layout step reads maps filled here, and the copy step disposes
		// them afterwards.
		createLayoutGraph();
		doLayout();
		copyLayoutToDestination();
		return new Rect2(layoutGraph.Ã());
	}

	private void createLayoutGraph()
	{
		layoutGraph = new Z();

		nodeIsGroupMap = layoutGraph.v();
		nodeIDMap = layoutGraph.v();
		nodeParentMap = layoutGraph.v();
		nodeGroupInsetsMap = layoutGraph.v();
		edgeReversalMarkMap = layoutGraph.Â();

		layoutGraph.A(A.G.C.I.A_3, nodeIsGroupMap);
		layoutGraph.A(A.G.C.I.D, nodeIDMap);
		layoutGraph.A(A.G.C.I.B, nodeParentMap);
		layoutGraph.A(C.C_3,
				nodeGroupInsetsMap);
		layoutGraph.A(
				ReversalMarkLayerer.REVERSAL_MARK_DPKEY, edgeReversalMarkMap);

		map = new HashMap<EID, Object>();

		graph = getGraph();
		backEdgeAttribute = getBackEdgeAtribute();

		for (Vertex vertex : graph.vertices())
		{
			Y node = layoutGraph.j();

			Delta2 dim = getSize(vertex);
			layoutGraph.A(node, dim.dx, dim.dy);

			EID vid = vertex.eid();
			map.put(vid, node);
			// Each node serves as its own ID, so the node-to-ID map needs no separate counter.
			nodeIDMap.A(node, node);
		}

		// Groups are marked only after every vertex has a node, because a child may come later in
		// iteration than its group.
		for (Vertex groupVertex : graph.groups())
		{
			Y groupNode = (Y) map.get(groupVertex.eid());
			nodeIsGroupMap.A(groupNode, true);
			Insets insets = getInsets(groupVertex).asInsets();
			nodeGroupInsetsMap.A(groupNode, insets);

			try
			{
				for (Vertex partVertex : graph.children(groupVertex))
				{
					Y childNode = (Y) map.get(partVertex.eid());
					nodeParentMap.A(childNode, groupNode);
				}
			}
			catch (GroupRequiredException ex)
			{
				// A failed child lookup leaves that group without parented children, but the
				// layout still runs.
				ex.printStackTrace();
			}
		}

		for (Edge e : graph.edges())
		{
			Vertex v1 = graph.source(e);
			Vertex v2 = graph.target(e);
			Y node1 = (Y) map.get(v1.eid());
			Y node2 = (Y) map.get(v2.eid());

			H edge = layoutGraph.A(node1, node2);
			map.put(e.eid(), edge);
			
			// Every edge gets an explicit mark, false when not flagged, so the reversal layerer
			// reads a value for each edge.
			edgeReversalMarkMap.A(edge, isBackEdge(e));
		}
	}
	
	private boolean isBackEdge(Edge edge)
	{
		boolean result = false;
		
		// With no attribute name configured, no edge counts as a back edge.
		if (backEdgeAttribute != null)
		{
			Boolean attr = (Boolean)graph.getAttribute(edge, backEdgeAttribute);
			// A missing attribute or a null value reads as false instead of failing on unboxing.
			result = (attr != null && attr);
		}
		
		return result;
	}
	
	private void doLayout()
	{
		j layouter = new j();

		switch (getOrientation())
		{
			case LEFT_TO_RIGHT:
				layouter.C((byte) 1);
				break;

			case RIGHT_TO_LEFT:
				layouter.C((byte) 3);
				break;

			case BOTTOM_TO_TOP:
				layouter.C((byte) 2);
				break;

			case TOP_TO_BOTTOM:
				layouter.C((byte) 0);
				break;
		}
		
		layouter.J((byte) 1);

		A.G.F.I sequenceStrategy = new A.G.F.I();
		app.graph.layout.Z((byte) 0);

		F innerLayerer = sequenceStrategy;
		// END bias wraps the layerer so that layers count from the far side; any bias other than
		// START or END is rejected.
		if (getBias() == Bias.END)
		{
			innerLayerer = new SwapLayersLayerer(sequenceStrategy);
		}
		else if (getBias() != Bias.START)
		{
			throw new IllegalArgumentException("Unknown bias:" + getBias());
		}

		// The reversal layerer is the outermost one, so marked edges are reversed before the bias
		// swap runs.
		F reversalMarkLayerer = new ReversalMarkLayerer(innerLayerer);
		layouter.A(reversalMarkLayerer);

		layouter.C(new MinSizeInsetsGroupBoundsCalculator());

		layouter.D(layoutGraph);
	}

	private void copyLayoutToDestination()
	{
		for (Vertex vertex : graph.vertices())
		{
			Y node = (Y) map.get(vertex.eid());
			L loc = layoutGraph.R(node);
			A.J.I sz = layoutGraph.T(node);
			setFrame(vertex, new Rect2(loc.B, loc.D, sz.R, sz.Q));
		}

		for (Edge edge : graph.edges())
		{
			H layoutEdge = (H) map.get(edge.eid());
			L p3 = layoutGraph.S(layoutEdge);
			Point2 sourcePoint = new Point2(p3.B, p3.D);
			p3 = layoutGraph.O(layoutEdge);
			Point2 targetPoint = new Point2(p3.B, p3.D);
			P edgePath = layoutGraph.Q(layoutEdge);
			int pathLength = edgePath.i();
			int capacity = 2 + pathLength;
			Point2List edgePts = new Point2List(capacity);
			edgePts.add(sourcePoint);
			double minDistance = 5;

			// Bends closer than 5 units to the previous bend are dropped, but each dropped bend
			// still becomes the reference point. Bends at 0, 3 and 6 units along a line therefore
			// all survive except the one at 3. The source and target points are always kept.
			if (pathLength > 0)
			{
				// skip bends that lie too close to the previous point
				Point2 lastPoint = sourcePoint;
				for (int index = 0; index < pathLength; ++index)
				{
					L nextPt = edgePath.B(index);
					Point2 p2 = new Point2(nextPt.B, nextPt.D);
					if (!(p2.distance(lastPoint) < minDistance))
						edgePts.add(p2);
					lastPoint = p2;
				}
			}

			edgePts.add(targetPoint);

			setPolyline(edge, edgePts);
		}

		// Releases the maps registered on the layout graph once their values have been copied out.
		layoutGraph.A(nodeIsGroupMap);
		layoutGraph.A(nodeIDMap);
		layoutGraph.A(nodeParentMap);
		layoutGraph.A(nodeGroupInsetsMap);
		layoutGraph.A(edgeReversalMarkMap);
	}

	/**
	 * Layers the graph with all edges reversed and then mirrors the layer indices.
	 */
	private static class SwapLayersLayerer implements F
	{

		F layerer;

		public SwapLayersLayerer(F layerer)
		{
			this.layerer = layerer;
		}

		@Override
		public int assignNodeLayer(K_2 g, I layerMap, A_2 backedges)
		{
			// Reverses every edge so the delegate layers the graph backwards.
			for (A.A.Z ec = g.h(); ec.C(); ec.B())
			{
				g.E(ec.K());
			}

			int layerCount = layerer.assignNodeLayer(g, layerMap, backedges);

			for (A.A.E nc = g.r(); nc.C(); nc.B())
			{
				// Mirroring maps layer k of n to n-k-1. With 4 layers, 0 becomes 3 and 3 becomes
				// 0.
				int mirrorLayer = (layerCount - layerMap.getInt(nc.I()) - 1);
				layerMap.A(nc.I(), mirrorLayer);
			}

			// restore the original edge directions
			for (A.A.Z ec = g.h(); ec.C(); ec.B())
			{
				g.E(ec.K());
			}

			return layerCount;
		}
	}

	/**
	 * Reverses the edges marked as back edges before delegating the layering.
	 */
	private static class ReversalMarkLayerer implements F
	{
		public static final Object REVERSAL_MARK_DPKEY = "ReversalCostLayerer#REVERSAL_MARK_DPKEY";
		private F delegateLayerer;

		public ReversalMarkLayerer(F delegateLayerer)
		{
			this.delegateLayerer = delegateLayerer;
		}

		@Override
		public int assignNodeLayer(K_2 graph, I layerMap, A_2 backEdges)
		{
			A.A.K edgeReversalMarkMap = graph.G(REVERSAL_MARK_DPKEY);

			// When no marks are registered, a constant-false map stands in, so no edge is
			// reversed.
			if (edgeReversalMarkMap == null)
			{
				edgeReversalMarkMap = G.A(Boolean.valueOf(false));
			}

			for (A.A.Z ec = graph.h(); ec.C(); ec.B())
			{
				H edge = ec.K();

				if (edgeReversalMarkMap.getBool(edge))
				{
					graph.E(edge);
					// Marked edges are reversed and recorded as back edges before the delegate
					// sees the graph.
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
			extends A.G.C.F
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

		@Override
		public Rectangle2D calculateBounds(K_2 graph, Y groupNode, X partNodes)
		{
			boolean adjusted = false;

			Rectangle2D r = super.calculateBounds(graph, groupNode, partNodes);

			A.J.I dim = graph.T(groupNode);

			double w = r.getWidth();
			double h = r.getHeight();

			// Each dimension is raised separately, so a group grows only on the axis where its
			// content is smaller than its own node.
			if (w < dim.R)
			{
				w = dim.R;
				adjusted = true;
			}
			if (h < dim.Q)
			{
				h = dim.Q;
				adjusted = true;
			}

			if (adjusted)
			{
				// The computed origin is kept, so growth extends right and down.
				r = new Rectangle2D.Double(r.getX(), r.getY(), w, h);
			}

			return r;
		}
	}
}
