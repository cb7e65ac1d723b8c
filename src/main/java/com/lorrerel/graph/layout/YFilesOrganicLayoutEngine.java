package com.lorrerel.graph.layout;

import A.A.H;
import A.A.I;
import A.A.Y;
import A.D.D;
import A.G.A.A_2;
import A.G.A.F;
import A.G.C.C;
import A.G.K_2;
import A.G.P;
import A.G.Z;
import A.G.u;
import A.G.x;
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
import java.util.HashMap;

/**
 * Organic layout run on behalf of a parent engine. It reads the sizes, frames and settings of that
 * engine and writes the results back to it.
 */
public class YFilesOrganicLayoutEngine extends LayoutEngine.AlternateEngine
{
	private K_2 layoutGraph;

	private HashMap<EID, Object> map;

	private I nodeIsGroupMap;

	private I nodeIDMap;

	private I nodeParentMap;

	private I nodeGroupInsetsMap;

	private Graph graph;

	private F layouter;
	
	private I nodeSubsetMap;

	private Y centerNode = null;
	
	private Vertex centerVertex = null;
	
	private byte layoutMode;
	
	private LayoutEngine<?> parentLayoutEngine;
	
	public YFilesOrganicLayoutEngine(LayoutEngine<?> parentEngine)
	{
		super();
		this.parentLayoutEngine = parentEngine;
	}

	@Override
	protected Rect2 executeLayout()
	{
		// Mode 0 lays out every node. Mode 2, the incremental mode, moves only the nodes marked in
		// the subset map.
		layoutMode = 0;
		createLayoutGraph();
		doLayout();
		copyLayoutToDestination();
		return new Rect2(layoutGraph.Ã());
	}

	@Override
	public Rect2 executeLayoutIncremental()
	{
		layoutMode = 2;
		createLayoutGraph();
		doLayout();
		copyLayoutToDestination();
		return new Rect2(layoutGraph.Ã());
	}

	private void createLayoutGraph()
	{
		layouter = new F();

		layoutGraph = new Z();

		nodeIsGroupMap = layoutGraph.v();
		nodeIDMap = layoutGraph.v();
		nodeParentMap = layoutGraph.v();
		nodeGroupInsetsMap = layoutGraph.v();

		layoutGraph.A(A.G.C.I.A_3, nodeIsGroupMap);
		layoutGraph.A(A.G.C.I.D, nodeIDMap);
		layoutGraph.A(A.G.C.I.B, nodeParentMap);
		layoutGraph.A(C.C_3, nodeGroupInsetsMap);

		u layoutTranslator = new u();
		layoutTranslator.í(true);
		layoutTranslator.ë(true);
		layouter.D(layoutTranslator);

		layouter.Q(true);
		
		// incremental mode: only the nodes in the subset get moved
		if (layoutMode == 2)
		{
			nodeSubsetMap = layoutGraph.v();
			layoutGraph.A(F.Ǯ, nodeSubsetMap);
		}
		
		map = new HashMap<EID, Object>();

		graph = parentLayoutEngine.getGraph();
		
		// In outer-to-inner orientation, sinks (out-degree 0) are the center candidates instead of
		// sources (in-degree 0).
		final boolean inverted = parentLayoutEngine.getOrientation().equals(LayoutEngine.Orientation.OUTER_TO_INNER);
		
		// Synthetic EIDs count down from -1 so they never mix with the IDs of real vertices and
		// edges.
		int nextVertexID = -1;
		centerNode = null;
		int centerCandidateCount = 0;
		
		for (Vertex vertex : graph.vertices())
		{
			try
			{
				boolean isCandidate = false;
				
				if (inverted)
				{
					isCandidate = graph.outDegree(vertex) == 0;
				}
				else
				{
					isCandidate = graph.inDegree(vertex) == 0;
				}
				
				// A group qualifies only when it has no children.
				if (isCandidate && (! graph.isGroup(vertex) || graph.childCount(vertex) == 0))
				{
					// With exactly one candidate, that vertex remains the center. With more, it is
					// cleared below.
					centerVertex = vertex;
					++centerCandidateCount;
				}
			}
			catch (GroupRequiredException e)
			{
				// ignore
			}
		}
		
		// several candidates: connect them all to an extra center node
		if (centerCandidateCount > 1)
		{
			centerVertex = null;
			centerNode = layoutGraph.j();
			layoutGraph.A(centerNode, 60.0, 60.0);
			map.put(new EID(nextVertexID--), centerNode);
			nodeIDMap.A(centerNode, centerNode);
		}
		
		// Compactness scales the preferred length. With a factor of 0.5, edges to the center get
		// 30 and all other edges get 60.
		int defaultEdgeLength = 20 + (int)Math.round(20 * parentLayoutEngine.getCompactnessFactor());
		
		layoutGraph.A(A_2.ƚ, new D()
		{
			@Override
			public int getInt(Object key)
			{
				H e2 = (H)key;
				
				// The length map is created before the center node's edges exist. It is read
				// lazily during layout, so those edges still get the shorter length.
				if (centerNode != null && (e2.X().equals(centerNode) || e2.V().equals(centerNode)))
				{
					return defaultEdgeLength;
				}
				else
				{
					return 2 * defaultEdgeLength;
				}
			}
		});

		for (Vertex vertex : graph.vertices())
		{
			Y node = layoutGraph.j();

			Delta2 dim = parentLayoutEngine.getSize(vertex);
			layoutGraph.A(node, dim.dx, dim.dy);

			EID vid = vertex.eid();
			
			map.put(vid, node);
			
			if (layoutMode == 2)
			{
				Rect2 frame = parentLayoutEngine.getFrame(vertex);
				// A vertex with no frame yet must move, even if it is not flagged as incremental.
				if (parentLayoutEngine.getIncremental(vertex) || frame == null)
				{
					nodeSubsetMap.A(node, Boolean.valueOf(true));
				}
				else
				{
					// Fixed nodes are pinned at their current top-left corner.
					layoutGraph.B(node, frame.xMin(), frame.yMin());
					nodeSubsetMap.A(node, Boolean.valueOf(false));
				}
			}
			
			nodeIDMap.A(node, node);

			try
			{
				boolean connectToCenter = false;
				
				if (centerNode != null)
				{
					if (inverted)
					{
						connectToCenter = graph.outDegree(vertex) == 0;
					}
					else
					{
						connectToCenter = graph.inDegree(vertex) == 0;
					}
					
					if (connectToCenter && (! graph.isGroup(vertex) || graph.childCount(vertex) == 0))
					{
						// Ties each candidate to the synthetic center so the organic layout pulls
						// the roots together.
						H e2 = layoutGraph.A(centerNode, node);
						map.put(new EID(nextVertexID--), e2);
					}
				}
			}
			catch (GroupRequiredException ex)
			{
				ex.printStackTrace();
			}
		}

		for (Vertex groupVertex : graph.groups())
		{
			Y groupNode = (Y) map.get(groupVertex.eid());
			nodeIsGroupMap.A(groupNode, true);
			
			Insets insets = parentLayoutEngine.getInsets(groupVertex).asInsets();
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
		}
	}

	private void doLayout()
	{
		layouter.d(true);
		layouter.e(true);
		// With a compactness of 1, nodes keep at least 8 units apart; with 0, at least 3.
		final double minDistance = 3 + (5 * parentLayoutEngine.getCompactnessFactor());
		layouter.U(minDistance);
		layouter.f(false);
		layouter.D(layoutGraph);
	}

	private void copyLayoutToDestination()
	{
		// Runs before reading coordinates, so the frames reflect the graph as x.A leaves it.
		x.A(layoutGraph);
		
		if (centerNode != null)
		{
			L loc = layoutGraph.R(centerNode);
			A.J.I sz = layoutGraph.T(centerNode);
			// The center point reported to the parent is the middle of the center node's box, not
			// its corner.
			parentLayoutEngine.setCenterPoint(new Point2(loc.B + sz.R / 2.0, loc.D + sz.Q / 2.0));
		}
		
		for (Vertex vertex : graph.vertices())
		{
			Y node = (Y) map.get(vertex.eid());
			L loc = layoutGraph.R(node);
			A.J.I sz = layoutGraph.T(node);
			Rect2 r = new Rect2(loc.B, loc.D, sz.R, sz.Q);
			parentLayoutEngine.setFrame(vertex, r);
			
			if (vertex == centerVertex)
			{
				parentLayoutEngine.setCenterPoint(new Point2(loc.B + sz.R / 2.0, loc.D + sz.Q / 2.0));
			}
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

			if (pathLength > 0)
			{
				// skip bends that lie too close to the previous point
				Point2 lastPoint = sourcePoint;
				for (int index = 0; index < pathLength; ++index)
				{
					L nextPt = edgePath.B(index);
					Point2 p2 = new Point2(nextPt.B, nextPt.D);
					if (!(p2.distance(lastPoint) < minDistance))
					{
						edgePts.add(p2);
					}
					lastPoint = p2;
				}
			}

			edgePts.add(targetPoint);

			parentLayoutEngine.setPolyline(edge, edgePts);
		}

		disposeAllMaps();
	}

	private void disposeAllMaps()
	{
		layoutGraph.A(nodeIsGroupMap);
		layoutGraph.A(nodeIDMap);
		layoutGraph.A(nodeParentMap);
		layoutGraph.A(nodeGroupInsetsMap);
		// The subset map exists only after an incremental run. Clearing it keeps a later full run
		// from disposing it twice.
		if (nodeSubsetMap != null)
		{
			layoutGraph.A(nodeSubsetMap);
			nodeSubsetMap = null;
		}
	}
}
