/*
 * Runs an organic layout on behalf of a parent LayoutEngine, reading the graph, sizes, insets,
 * frames and compactness from it and writing frames, polylines and a center point back.
 * executeLayout and executeLayoutIncremental differ only in layoutMode, and both build the layout
 * graph, lay it out and copy the results, sharing state through the fields. Vertices with
 * in-degree 0 (out-degree 0 when the orientation is OUTER_TO_INNER) that are not groups with
 * children are center candidates. Several candidates get an extra 60x60 node joined to each of
 * them, while a single candidate supplies the center point itself. In incremental mode, only
 * vertices flagged incremental or lacking a frame are free to move.
 */
package com.lorrerel.graph.layout;

import app.geom.Point3;
import app.graph.layout.DefaultLayoutGraph;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.layout.GraphLayoutUtils;
import app.graph.layout.LabelLayoutTranslator;
import app.graph.layout.NodeLayout;
import app.graph.model.Edge2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.layout.grouping.EdgeGroupKeys;
import app.util.DefaultMap;
import layout.organic.OrganicLayouter;
import layout.organic.OrganicLayouter2;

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

public class YFilesOrganicLayoutEngine extends LayoutEngine.AlternateEngine
{
	private Graph2 layoutGraph;

	/**
	 * Besides vertex and edge EIDs, holds synthetic negative EIDs for the extra center node and
	 * the edges joining it to candidates.
	 */
	private HashMap<EID, Object> map;

	private IntNodeMap nodeIsGroupMap;

	private IntNodeMap nodeIDMap;

	private IntNodeMap nodeParentMap;

	private IntNodeMap nodeGroupInsetsMap;

	private Graph graph;

	private OrganicLayouter2 layouter;
	
	private IntNodeMap nodeSubsetMap;

	/**
	 * Non-null only when more than one candidate was found; the edge-length provider and
	 * copyLayoutToDestination test it.
	 */
	private Node2 centerNode = null;
	
	/**
	 * The last candidate seen in the scan; set to null when there are several candidates.
	 */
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
		layoutMode = 0;
		createLayoutGraph();
		doLayout();
		copyLayoutToDestination();
		return new Rect2(layoutGraph.getBounds());
	}

	@Override
	public Rect2 executeLayoutIncremental()
	{
		// createLayoutGraph compares layoutMode only with 2, which turns on the subset map and
		// automatic group-node mode.
		layoutMode = 2;
		createLayoutGraph();
		doLayout();
		copyLayoutToDestination();
		return new Rect2(layoutGraph.getBounds());
	}

	private void createLayoutGraph()
	{
		layouter = new OrganicLayouter2();

		layoutGraph = new DefaultLayoutGraph();

		nodeIsGroupMap = layoutGraph.createNodeMap();
		nodeIDMap = layoutGraph.createNodeMap();
		nodeParentMap = layoutGraph.createNodeMap();
		nodeGroupInsetsMap = layoutGraph.createNodeMap();

		layoutGraph.setDataProvider(EdgeGroupKeys.groupKey, nodeIsGroupMap);
		layoutGraph.setDataProvider(EdgeGroupKeys.nodeIdKey, nodeIDMap);
		layoutGraph.setDataProvider(EdgeGroupKeys.parentNodeIdKey, nodeParentMap);
		layoutGraph.setDataProvider(EdgeGroupKeys.groupNodeInsetsKey, nodeGroupInsetsMap);

		LabelLayoutTranslator layoutTranslator = new LabelLayoutTranslator();
		layoutTranslator.setTranslateNodeLabels(true);
		layoutTranslator.setTranslateEdgeLabels(true);
		layouter.setLabelLayouter(layoutTranslator);

		layouter.setLabelLayouterEnabled(true);
		
		// incremental mode: only the nodes in the subset get moved
		if (layoutMode == 2)
		{
			nodeSubsetMap = layoutGraph.createNodeMap();
			layoutGraph.setDataProvider(OrganicLayouter2.SUBSET_KEY, nodeSubsetMap);
			layouter.setGroupNodeMode(OrganicLayouter2.MODE_AUTO);
		}
		
		map = new HashMap<EID, Object>();

		graph = parentLayoutEngine.getGraph();
		
		final boolean inverted = parentLayoutEngine.getOrientation().equals(LayoutEngine.Orientation.OUTER_TO_INNER);
		
		// Synthetic entries take EIDs -1, -2, ... in the order they are created.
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
				
				// Groups count only when empty. A GroupRequiredException from the degree or child
				// queries silently skips the vertex.
				if (isCandidate && (! graph.isGroup(vertex) || graph.childCount(vertex) == 0))
				{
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
			centerNode = layoutGraph.createNode();
			layoutGraph.setSize(centerNode, 60.0, 60.0);
			map.put(new EID(nextVertexID--), centerNode);
			nodeIDMap.set(centerNode, centerNode);
		}
		
		// With a compactness factor of 0.5 this gives 20 + round(10) = 30: edges touching the
		// center node ask for 30, all others for 60.
		int defaultEdgeLength = 20 + (int)Math.round(20 * parentLayoutEngine.getCompactnessFactor());
		
		layoutGraph.setDataProvider(OrganicLayouter.EDGE_LENGTH_KEY, new DefaultMap()
		{
			@Override
			public int getInt(Object key)
			{
				Edge2 e2 = (Edge2)key;
				
				// The anonymous provider reads the centerNode field when it is queried, so it sees
				// the node created above. With no center node, every edge gets twice the default.
				if (centerNode != null && (e2.source().equals(centerNode) || e2.target().equals(centerNode)))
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
			Node2 node = layoutGraph.createNode();

			Delta2 dim = parentLayoutEngine.getSize(vertex);
			layoutGraph.setSize(node, dim.dx, dim.dy);

			EID vid = vertex.eid();
			
			map.put(vid, node);
			
			if (layoutMode == 2)
			{
				Rect2 frame = parentLayoutEngine.getFrame(vertex);
				// A vertex with no frame has no position to keep, so it is treated as movable even
				// if not flagged incremental.
				if (parentLayoutEngine.getIncremental(vertex) || frame == null)
				{
					nodeSubsetMap.set(node, Boolean.valueOf(true));
				}
				else
				{
					// Pinned nodes start at the existing frame's top-left corner.
					layoutGraph.setLocation(node, frame.xMin(), frame.yMin());
					nodeSubsetMap.set(node, Boolean.valueOf(false));
				}
			}
			
			nodeIDMap.set(node, node);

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
						// Joins the center to candidates using the same test as the scan above, so
						// each counted candidate gets one edge from centerNode.
						Edge2 e2 = layoutGraph.createEdge(centerNode, node);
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
			Node2 groupNode = (Node2) map.get(groupVertex.eid());
			nodeIsGroupMap.setBool(groupNode, true);
			
			Insets insets = parentLayoutEngine.getInsets(groupVertex).asInsets();
			nodeGroupInsetsMap.set(groupNode, insets);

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

			Edge2 edge = layoutGraph.createEdge(node1, node2);
			map.put(e.eid(), edge);
		}
	}

	private void doLayout()
	{
		layouter.setRandomized(true);
		layouter.setDeterministic(true);
		// With a compactness factor of 1 the spacing is 3 + 5 = 8.
		final double minDistance = 3 + (5 * parentLayoutEngine.getCompactnessFactor());
		layouter.setSpacing(minDistance);
		layouter.setFixed(false);
		layouter.doLayout(layoutGraph);
	}

	private void copyLayoutToDestination()
	{
		// Runs before reading coordinates, so the frames reflect the graph as clipAllEdges leaves it.
		GraphLayoutUtils.clipAllEdges(layoutGraph);
		
		// The reported center is the middle of the node box, e.g. x 10 and width 60 give 40.
		if (centerNode != null)
		{
			NodeLayout loc = layoutGraph.getNodeLayout(centerNode);
			parentLayoutEngine.setCenterPoint(new Point2(loc.getX() + loc.getWidth() / 2.0, loc.getY() + loc.getHeight() / 2.0));
		}
		
		for (Vertex vertex : graph.vertices())
		{
			Node2 node = (Node2) map.get(vertex.eid());
			NodeLayout loc = layoutGraph.getNodeLayout(node);
			Rect2 r = new Rect2(loc.getX(), loc.getY(), loc.getWidth(), loc.getHeight());
			parentLayoutEngine.setFrame(vertex, r);
			
			if (vertex == centerVertex)
			{
				parentLayoutEngine.setCenterPoint(new Point2(loc.getX() + loc.getWidth() / 2.0, loc.getY() + loc.getHeight() / 2.0));
			}
		}

		for (Edge edge : graph.edges())
		{
			// Only graph.edges() are copied back, so the synthetic center edges never reach the
			// parent engine.
			Edge2 layoutEdge = (Edge2) map.get(edge.eid());
			Point3 p3 = layoutGraph.getSourcePoint(layoutEdge);
			Point2 sourcePoint = new Point2(p3.x, p3.y);
			p3 = layoutGraph.getTargetPoint(layoutEdge);
			Point2 targetPoint = new Point2(p3.x, p3.y);
			EdgePath edgePath = layoutGraph.getEdgePath(layoutEdge);
			int pathLength = edgePath.size();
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
					// As in the hierarchic engine, a bend closer than 5 to the previous bend (kept
					// or not) is dropped, while the source and target are always kept.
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
		layoutGraph.disposeNodeMap(nodeIsGroupMap);
		layoutGraph.disposeNodeMap(nodeIDMap);
		layoutGraph.disposeNodeMap(nodeParentMap);
		layoutGraph.disposeNodeMap(nodeGroupInsetsMap);
		// The subset map exists only after an incremental build; setting it to null keeps a later
		// non-incremental run from disposing it again.
		if (nodeSubsetMap != null)
		{
			layoutGraph.disposeNodeMap(nodeSubsetMap);
			nodeSubsetMap = null;
		}
	}
}
