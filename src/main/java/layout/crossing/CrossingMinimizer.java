package layout.crossing;

import app.graph.layout.Graph2;
import app.graph.layout.PortConstraint;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Orders the edges at the sides of the nodes within each layer and assigns
 * the positions of their end points. The edges within a layer are out of the
 * graph when it starts, kept in the infos of their end nodes, and back in the
 * graph when it ends.
 */
public class CrossingMinimizer
  implements LayoutPhase
{
	private Tracer context;
	private Mapper mapper;
	
	/**
	 * Default base spacing of the edge ends if a node has no label keys.
	 */
	private double weight = 0.5;

	void setContext(Tracer context)
	{
		this.context = context;
	}
	
	void setMapper(Mapper mapper)
	{
		this.mapper = mapper;
	}
	
	/**
	 * Replaces the edges by dummy nodes, orders the edge ends on the sides of
	 * the nodes, assigns their ports and end points and finally restores the
	 * original edges.
	 */
	public void orderLayers(
			Graph2 graph,
			Layering layers,
			EdgeClassifier measures,
			LayoutContext layoutContext)
	{
		context.trace();
		// Dummy nodes are collected here so that the original edges can be restored after the
		// ports are assigned, and so that the dummies can then be removed.
		List dummies = new ArrayList(64);
		
		// Counts the edges of all nodes to size the index tables, which
		// also hold one entry per dummy node.
		int edgeCount = 0;
		NodeCursor cursor = graph.nodes();
		
		while (cursor.ok())
		{
			edgeCount += measures.getInfo(cursor.node()).sameLayerEdgeCount();
			cursor.next();
		}
		
		// Layer and position of every node
		int[] index = new int[graph.nodeCount()+edgeCount/2];
		// The tables are sized for one dummy per edge. Every edge is counted at both of its ends,
		// so edgeCount/2 is the edge count. Example: 3 nodes joined by 2 edges give edgeCount 4
		// and a table length of 3+2=5.
		int[] relative = new int[graph.nodeCount()+edgeCount/2];
		int maxDegree = 2;
		
		// Original edge of each dummy node, indexed by the dummy id minus
		// the first dummy id.
		int minVertex = graph.nodeCount();
		Edge2[] edges = new Edge2[edgeCount/2];
		
		for (int rank = 0; rank < layers.layerCount(); rank++)
		{
			Layer layer = layers.layerAt(rank);
			int i = 0;
			
			for (ListNode it = layer.getNodes().firstNode(); it != null; it = it.next(), i++)
			{
				Node2 node2 = (Node2) it.value();
				index[node2.index()] = rank;
				relative[node2.index()] = i;
				EdgeInfo edgeInfo = measures.getInfo(node2);
				
				// Replaces each edge by a dummy node and tracks the maximum degree
				if (edgeInfo.sameLayerEdgeCount() > 0)
				{
					for (ListNode edgeIt = edgeInfo.firstSameLayerEdge(); edgeIt != null; edgeIt = edgeIt.next())
					{
						Edge2 edge2 = (Edge2) edgeIt.value();
						
						// Each edge appears in the info lists of both of its ends. Handling it
						// only at its source creates exactly one dummy per edge.
						if (edge2.source() == node2) // enforces traversal only once
						{
							Node2 dummy = graph.createNode();
							NodeInfo info = measures.getInfo(edge2);
							dummies.add(dummy);
							int size;
							
							if (!info.isReversed())
							{
								layoutContext.createReversedEdge(dummy, node2, edge2, false, true);
								layoutContext.createEdge(dummy, edge2.target(), edge2, false, true);
								// tmp must hold the incoming or outgoing edges of any node later
								// on. The maximum degree is therefore tracked, with a floor of 2.
								size = Math.max(maxDegree, edge2.target().inDegree());
							}
							else
							{
								layoutContext.createEdge(node2, dummy, edge2, true, false);
								layoutContext.createReversedEdge(edge2.target(), dummy, edge2, true, false);
								size = Math.max(maxDegree, edge2.target().outDegree());
							}
							
							maxDegree = Math.max(2, size);
							// A dummy gets a negative layer, -(rank+1), so it never collides with
							// the real layer 0. Its position -1 marks it as not placed in a layer.
							relative[dummy.index()] = -1;
							index[dummy.index()] = -(rank+1);
							int pos = dummy.index()-minVertex;
							edges[pos] = edge2;
						}
					}
				}
				
				maxDegree = Math.max(maxDegree,
						Math.max(node2.inDegree(), node2.outDegree()));
			}
		}
		
		// Indexed by edge index.
		byte[] topSide = new byte[graph.edgeCount()];
		byte[] bottomSide = new byte[graph.edgeCount()];
		int[] topRank = new int[graph.edgeCount()];
		int[] bottomRank = new int[graph.edgeCount()];
		
		// Comparators on the layer positions, sides and ranks of the edge ends
		Ordering ordering1 = Ordering.create(graph, layers, measures, index,
				relative, topSide, topRank, bottomSide, bottomRank,
				(byte) 1, (byte) 0);
		Comparator fcHlsInputOrderPrevent = ordering1.firstComparator(true);
		Comparator fcHlsInputOrderAllow = ordering1.firstComparator(false);
		Comparator fcHlsOutputOrderPrevent = ordering1.secondComparator(true);
		Comparator fcHlsOutputOrderAllow = ordering1.secondComparator(false);
		
		Ordering ordering2 = Ordering.create(index, relative, topSide, topRank,
				bottomSide, bottomRank, (byte) 3, (byte) 3);
		Comparator inputOnlyOrderPrevent = ordering2.secondComparator(true);
		Comparator inputOnlyOrderAllow = ordering2.secondComparator(false);
		
		// Sorts the edges of each node, finds out on which side of the node
		// each edge will go and collects the edges per side to determine
		// the positions of their end points.
		Edge2[] tmp = new Edge2[maxDegree];
		DoublyLinkedList list = new DoublyLinkedList();
		// The list nodes are recycled between nodes through unusedList, which avoids allocating a
		// list node per edge for every node.
		DoublyLinkedList unusedList = new DoublyLinkedList();
		
		for (int rank = 0; rank < layers.layerCount(); rank++)
		{
			Layer layer = layers.layerAt(rank);
			int rankPosition = 0;

			for (ListNode it = layer.getNodes().firstNode(); it != null; it = it.next(), rankPosition++)
			{
				Node2 node2 = (Node2) it.value();
				GraphView graph2 = null;
				
				if (mapper.hasView(node2))
				{
					graph2 = mapper.viewOf(graph, node2);
				}
				
				byte type = measures.getInfo(node2).getType();
				
				// Process only vertices to which constraints apply
				if (type == 0 ||
					type == 12 ||
					type == 13)
				{
					// Keeps track of incoming edges to assign the order
					Partition partition = new Partition(graph, node2);
					Segment i1 = partition.before(0);
					Segment i2 = partition.after(1);
					Segment i3 = partition.between(3);

					// Adds all incoming edges for the current node to an array for sorting
					int incidentCount = 0;
					
					for (Edge2 edge2 = node2.firstInEdge(); edge2 != null; edge2 = edge2.nextInEdge())
					{
						tmp[incidentCount++] = edge2;
					}
					
					if (incidentCount > 0)
					{
						// Arrays.sort is stable, so the second sort decides the order and the
						// first sort breaks its ties.
						Arrays.sort(tmp, 0, incidentCount, fcHlsInputOrderAllow);
						Arrays.sort(tmp, 0, incidentCount, fcHlsOutputOrderAllow);

						// Filling list with input side edges in that order
						ListNode midTemp = list.firstNode();
						
						for (int i = 0; i < incidentCount; i++)
						{
							if (midTemp == null)
							{
								if (unusedList.isEmpty())
								{
									midTemp = list.addLast(null);
								}
								else
								{
									midTemp = unusedList.firstNode();
									unusedList.unlink(midTemp);
									list.linkLast(midTemp);
								}
							}

							midTemp.setValue(tmp[i]);
							midTemp = midTemp.next();
						}

						// Remaining elements must be added to the unused list
						while (midTemp != null)
						{
							ListNode nextN = midTemp.next();
							list.unlink(midTemp);
							unusedList.linkLast(midTemp);
							midTemp = nextN;
						}

						// sortSegment and sortGroup read bottomSide and bottomRank as they were
						// left for the edge ends processed earlier. The side and rank of each edge
						// are rewritten only in the loop below.
						sortSegment(list, inputOnlyOrderPrevent, bottomSide, bottomRank);							
						sortGroup(layoutContext, list, inputOnlyOrderPrevent, bottomSide,
								bottomRank, false);
						
						ListNode it2 = list.firstNode();
						int i = 0;
						
						while (it2 != null)
						{
							Edge2 edge2 = (Edge2) it2.value();
							PortConstraint p = measures.getInfo(edge2).getTargetPort();

							// A missing or unconstrained port, or one at the north side, counts as
							// side 0. The edge joins i1 only if its port is not fixed.
							if (p == null || side(p) == 0 || side(p) == PortConstraint.NORTH)
							{
								if (p == null || !p.isStrong())
								{
									i1.add(edge2);
								}

								bottomSide[edge2.index()] = 0;
							}
							else if (side(p) == PortConstraint.EAST)
							{
								if (!p.isStrong())
								{
									i2.add(edge2);
								}
								
								bottomSide[edge2.index()] = (byte) 1;
							}
							else if (side(p) == PortConstraint.WEST)
							{
								if (!p.isStrong())
								{
									i3.append(edge2);
								}
								
								bottomSide[edge2.index()] = (byte) -1;
							}
							
							// Ranks start at 1. Rank 0 marks an edge end as unranked in
							// sortSegment.
							bottomRank[edge2.index()] = ++i;
							it2 = it2.next();
						}
					}

					// Keeps track of the outgoing edges to assign the order
					Segment o1 = partition.before(2);
					Segment o2 = partition.between(1);
					Segment o3 = partition.after(3);
					incidentCount = 0;

					for (Edge2 edge2 = node2.firstOutEdge(); edge2 != null; edge2 = edge2.nextOutEdge())
					{
						tmp[incidentCount++] = edge2;
					}
					
					if (incidentCount > 0)
					{
						Arrays.sort(tmp, 0, incidentCount, fcHlsInputOrderPrevent);
						Arrays.sort(tmp, 0, incidentCount, fcHlsOutputOrderPrevent);
			
						ListNode midTemp = list.firstNode();

						for (int i = 0; i < incidentCount; i++)
						{
							if (midTemp == null)
							{
								if (unusedList.isEmpty())
								{
									midTemp = list.addLast(null);
								}
								else
								{
									midTemp = unusedList.firstNode();
									unusedList.unlink(midTemp);
									list.linkLast(midTemp);
								}
							}

							midTemp.setValue(tmp[i]);
							midTemp = midTemp.next();
						}

						// Remaining elements must be added to the unused list
						while (midTemp != null)
						{
							ListNode nextN = midTemp.next();
							list.unlink(midTemp);
							unusedList.linkLast(midTemp);
							midTemp = nextN;
						}

						sortSegment(list, inputOnlyOrderAllow, topSide, topRank);
						sortGroup(layoutContext, list, inputOnlyOrderAllow, topSide, topRank, true);
						ListNode it2 = list.firstNode();
						int i = 0;
						
						while (it2 != null)
						{
							Edge2 edge2 = (Edge2) it2.value();
							PortConstraint p = measures.getInfo(edge2).getSourcePort();

							if (p == null || side(p) == 0 || side(p) == PortConstraint.SOUTH)
							{
								if (p == null || !p.isStrong())
								{
									o1.append(edge2);
								}
								
								topSide[edge2.index()] = (byte) 0;
							}
							else if (side(p) == PortConstraint.EAST)
							{
								if (!p.isStrong())
								{
									o2.add(edge2);
								}

								topSide[edge2.index()] = (byte) 1;
							}
							else if (side(p) == PortConstraint.WEST)
							{
								if (!p.isStrong())
								{
									o3.append(edge2);
								}

								topSide[edge2.index()] = (byte) -1;
							}

							// The rank is incremented both here and at the end of the loop, so the
							// top ranks run 1, 3, 5 while the bottom ranks run 1, 2, 3.
							topRank[edge2.index()] = ++i;
							it2 = it2.next();
							i++;
						}
					}

					// Assigns spacing and offsets to the edge ends on each side
					for (int i = 0; i < 4; i++)
					{
						Segment after = partition.after(i);
						Segment before = partition.before(i);
						Segment between = partition.between(i);
						int count = after.count()+before.count()+between.count();
						// This local weight is the spacing of the side and shadows the weight
						// field.
						double weight = partition.spacing(i);
						Segment afterG2 = null;
						Segment beforeG2 = null;
						Segment betweenG2 = null;

						if (graph2 != null)
						{
							afterG2 = graph2.after(i);
							beforeG2 = graph2.before(i);
							betweenG2 = graph2.between(i);
							count += afterG2.count()+beforeG2.count()+betweenG2.count();
						}

						if (count > 0)
						{
							double offset = computeOffset(graph, measures, node2,
									i, weight, count);
							double spacing = computeSpacing(graph, measures, node2,
									i, weight, count, offset);
							
							after.setSpacing(spacing);
							before.setSpacing(spacing);
							between.setSpacing(spacing);
							
							if (graph2 != null)
							{
								afterG2.setSpacing(spacing);
								afterG2.setOffset(offset);
								beforeG2.setSpacing(spacing);
								beforeG2.setOffset(afterG2.getOffset());
								after.setOffset(beforeG2.getOffset());
								betweenG2.setSpacing(spacing);
								betweenG2.setOffset(offset);
								between.setOffset(betweenG2.getOffset());
							}
							else
							{
								after.setOffset(offset);
								between.setOffset(offset);
							}
							
							applyOffsets(graph, after, node2);
							// before takes its offset from after only after after's end points are
							// applied, so the order of these calls matters.
							before.setOffset(after.getOffset());
							applyOffsets(graph, before, node2);
							applyOffsets(graph, between, node2);
						}
					}
				}
			}
		}
		
		// Restores the original edges of the dummy nodes, taking over the
		// ports and end points of the edges at the dummy nodes.
		for (int phase = 0; phase < dummies.size(); phase++)
		{
			Node2 node2 = (Node2) dummies.get(phase);
			// The dummy's edge was stored at dummy.index()-minVertex, so this lookup needs the same
			// dummy ids as when the dummy was created.
			Edge2 edge2 = edges[node2.index()-minVertex];

			graph.getEdgePath(edge2).clear();
			NodeInfo edgeInfo = measures.getInfo(edge2);

			// A dummy that has outgoing edges was created for a forward edge and takes the points
			// from the target ends of its edges. A backward dummy has only incoming edges and takes
			// them from their source ends.
			if (node2.outDegree() > 0)
			{
				Edge2 firstEdge = node2.firstOutEdge();
				Edge2 lastEdge = node2.lastOutEdge();
				NodeInfo firstEdgeInfo = measures.getInfo(firstEdge);
				NodeInfo lastEdgeInfo = measures.getInfo(lastEdge);
				Node2 opposite1 = firstEdge.target();

				// Which dummy edge supplies the source and which supplies the target depends on
				// whether the first edge leads back to the original source.
				if (opposite1 == edge2.source())
				{
					if (firstEdgeInfo.getTargetPort() != edgeInfo.getSourcePort())
					{
						layoutContext.setPort(edge2, true,
								firstEdgeInfo.getTargetPort());
					}

					if (lastEdgeInfo.getTargetPort() != edgeInfo.getTargetPort())
					{
						layoutContext.setPort(edge2, false,
								lastEdgeInfo.getTargetPort());
					}

					graph.setSourcePoint(
							edge2,
							graph.getTargetPoint(firstEdge));
					graph.setTargetPoint(
							edge2,
							graph.getTargetPoint(lastEdge));
				}
				else
				{
					if (lastEdgeInfo.getTargetPort() != edgeInfo.getSourcePort())
					{
						layoutContext.setPort(edge2, true,
								lastEdgeInfo.getTargetPort());
					}

					if (firstEdgeInfo.getTargetPort() != edgeInfo.getTargetPort())
					{
						layoutContext.setPort(edge2, false,
								firstEdgeInfo.getTargetPort());
					}

					graph.setSourcePoint(
							edge2,
							graph.getTargetPoint(lastEdge));
					graph.setTargetPoint(
							edge2,
							graph.getTargetPoint(firstEdge));
				}
			}
			else
			{
				Edge2 firstEdge = node2.firstInEdge();
				Edge2 lastEdge = node2.lastInEdge();
				NodeInfo firstEdgeInfo = measures.getInfo(firstEdge);
				NodeInfo lastEdgeInfo = measures.getInfo(lastEdge);
				Node2 opposite1 = firstEdge.source();

				if (opposite1 == edge2.source())
				{
					if (firstEdgeInfo.getSourcePort() != edgeInfo.getSourcePort())
					{
						layoutContext.setPort(edge2, true,
								firstEdgeInfo.getSourcePort());
					}

					if (lastEdgeInfo.getSourcePort() != edgeInfo.getTargetPort())
					{
						layoutContext.setPort(edge2, false,
								lastEdgeInfo.getSourcePort());
					}

					graph.setSourcePoint(
							edge2,
							graph.getSourcePoint(firstEdge));
					graph.setTargetPoint(
							edge2,
							graph.getSourcePoint(lastEdge));
				}
				else
				{
					if (lastEdgeInfo.getSourcePort() != edgeInfo.getSourcePort())
					{
						layoutContext.setPort(edge2, true,
								lastEdgeInfo.getSourcePort());
					}

					if (firstEdgeInfo.getSourcePort() != edgeInfo.getTargetPort())
					{
						layoutContext.setPort(edge2, false,
								firstEdgeInfo.getSourcePort());
					}

					graph.setSourcePoint(
							edge2,
							graph.getSourcePoint(lastEdge));
					graph.setTargetPoint(
							edge2,
							graph.getSourcePoint(firstEdge));
				}
			}

			// The edge comes back into the graph.
			graph.insertEdge(edge2);
		}

		// Finally removes all dummy vertices from the graph
		for (int phase = 0; phase < dummies.size(); phase++)
		{
			Node2 node2 = (Node2) dummies.get(phase);
			graph.removeNode(node2);
		}
	}

	/**
	 * Computes the distance between the border and the first edge end on the
	 * given side.
	 */
	protected double computeOffset(Graph2 layout, EdgeClassifier measures, Node2 vertex,
			int orientation, double border, int count)
	{
		double result;

		// A count of 0 or 1 puts the single end at half the border.
		if (count <= 1)
		{
			// Half the border for a single edge
			result = 0.5 * border;
		}
		else
		{
			double labelInset = baseSpacing(layout, measures, vertex,
					orientation, border, count);

			// An infinite base spacing also falls back to half the border.
			if (labelInset == Double.POSITIVE_INFINITY)
			{
				result = 0.5 * border;
			}
			else
			{
				// Distance of the first end from the border
				result = labelInset * (border / (count - 1 + 2 * labelInset));
			}
		}

		return result;
	}

	/**
	 * Computes the spacing between edge ends for the given configuration.
	 */
	protected double computeSpacing(Graph2 layout, EdgeClassifier measures, Node2 vertex,
			int orientation, double border, int count, double offset)
	{
		// The remaining border is split evenly between the ends. With the values above,
		// (10-3.33)/2 is about 3.33.
		return (count <= 1) ? 0 : (border - 2 * offset)
				/ (count - 1);
	}
	
	/**
	 * Returns the base spacing for the given side, taken from the label keys
	 * of the vertex or else the default weight.
	 */
	protected double baseSpacing(Graph2 layout, EdgeClassifier measures, Node2 vertex,
			int orientation, double border, int count)
	{
		// The field weight is the default. Label keys, when present, replace it for the side.
		double result = weight;
		LabelKeys keys = measures.getInfo(vertex).labelKeys();
		
		if (keys != null)
		{
			result = keys.valueAt(orientation);
		}

		return result;
	}

	/**
	 * Sets the end points of all edges in the segment.
	 */
	private static final void applyOffsets(Graph2 layout, Segment segment,
			Node2 vertex)
	{
		if (segment.count() > 0)
		{
			for (ListNode it = segment.edges().firstNode(); it != null; it = it.next())
			{
				Edge2 edge = (Edge2) it.value();
				double w = segment.getWidth();
				double dx = 0;

				if (edge.source() == vertex)
				{
					layout.setSourcePoint(
						edge,
						segment.offsetFor(w, dx));
				}
				else
				{
					layout.setTargetPoint(
						edge,
						segment.offsetFor(w, dx));
				}
			}
		}
	}

	/**
	 * Returns the index of the given direction.
	 * 
	 * @param orientation the direction to convert to an index
	 * @param null0 the return value for none
	 * @return the resulting int index
	 */
	static final int orientationIndex(byte orientation, int null0)
	{
		int result;

		switch (orientation)
		{
		case 1:
			result = 0;
			break;
		case 2:
			result = 2;
			break;
		case 4:
			result = 1;
			break;
		case 8:
			result = 3;
			break;
		default:
			result = null0;
		}
		
		return result;
	}
	
	/**
	 * Returns the index of the direction of the given port.
	 * 
	 * @param port the port whose direction should be converted to an index
	 * @param null0 the return value for no port
	 * @return the resulting int index
	 */
	static final int portIndex(PortConstraint port, int null0)
	{
		int result;

		if (port == null)
		{
			result = null0;
		}
		else
		{
			result = orientationIndex((byte) port.getDirection(), null0);
		}
		
		return result;
	}
	
	/**
	 * Moves the unranked edges of each side to their best position among the
	 * ranked edges that follow them on the same side.
	 */
	private void sortSegment(DoublyLinkedList list, Comparator crosscheck,
			byte[] direction, int[] ranks)
	{
		if (list.size() > 1)
		{
			// Where the search for the next side starts
			ListNode iter = list.firstNode();
			byte currentSide;

			// Each side after the one found last
			for (byte side = -1; side <= 1; side = (byte) (currentSide + 1))
			{
				// Moves to next edge on current side of interest
				while (iter != null &&
					direction[((Edge2) iter.value()).index()] < side)
				{
					iter = iter.next();
				}

				if (iter == null)
				{
					break;
				}

				currentSide = direction[((Edge2) iter.value()).index()];

				if (ranks[((Edge2) iter.value()).index()] > 0)
				{
					// Ranked edge, the search goes on from here
					iter = iter;
				}
				else
				{
					// Counts the unranked edges at the start of the side
					ListNode fix = iter;
					int nFloating = 1;
					ListNode next = fix.next();

					while (next != null &&
						direction[((Edge2) next.value()).index()] == currentSide &&
						ranks[((Edge2) next.value()).index()] == 0)
					{
						next = next.next();
						nFloating++;
					}

					if (next == null)
					{
						break;
					}
					else if (direction[((Edge2) next.value()).index()] != currentSide)
					{
						iter = next;
					}
					else
					{
						// Moves past the ranked edges of the side
						iter = next.next();

						while (iter != null &&
							direction[((Edge2) iter.value()).index()] == currentSide &&
							ranks[((Edge2) iter.value()).index()] > 0)
						{
							iter = iter.next();
						}
	
						// Each unranked edge is moved to the position whose running comparison
						// count is lowest among the ranked edges of its side. The count falls for
						// each smaller edge and rises for each larger one.
						for (int edgeNum = 0; edgeNum < nFloating; edgeNum++)
						{
							int count = 0;
							ListNode temp = next;
							int best = 0;
							Edge2 edge2 = (Edge2) fix.value();
	
							for (ListNode it = next; it != iter; it = it.next())
							{
								int val = crosscheck.compare(it.value(), edge2);
	
								// Considered edge is smaller than one we check against
								if (val < 0)
								{
									count--;
	
									if (count < best)
									{
										best = count;
										temp = it.next();
									}
								}
								// Considered edge is bigger than one we check against
								else if (val > 0)
								{
									count++;
								}
							}
	
							ListNode nextfix = fix;
							fix = fix.next();
	
							// A node whose best spot is where it already stands is left in place.
							if (temp != fix)
							{ // Node is not added at the position where it was
	
								// Unlinks node from current position in list
								list.unlink(nextfix);
	
								// Adds node to the calculated position in the list
								if (temp == null)
								{
									list.linkLast(nextfix);
								}
								else
								{
									list.linkBefore(nextfix, temp);
								}
							}
	
							// Remembers list position to start next try from here
							next = temp;
						}
					}
				}
			}
		}
	}

	/**
	 * Moves the leading edges without a side to their best position among
	 * the other edges and assigns them a port for the side found there.
	 */
	private void sortGroup(LayoutContext context, DoublyLinkedList list, Comparator crosscheck,
			byte[] direction, int[] ranks, boolean isForward)
	{
		if (list.size() > 1)
		{
			ListNode iter = list.firstNode();
			int nFloating = 0;

			// Counts the leading edges without a side
			while (iter != null && direction[((Edge2) iter.value()).index()] == -2)
			{
				iter = iter.next();
				nFloating++;
			}

			// Nothing to do if none or all edges are without a side
			if (nFloating == 0 || nFloating == list.size())
			{
				return;
			}

			ListNode tempWork = list.firstNode();
			ListNode fix = iter;

			while (nFloating > 0)
			{
				int count = 0;
				ListNode temp = fix;
				int best = 0;
				Edge2 edge2 = (Edge2) tempWork.value();
				byte old = -1;

				for (ListNode it = fix; it != null; it = it.next())
				{
					Edge2 edge3 = (Edge2) it.value();
					byte dir = direction[edge3.index()];
					
					int val = crosscheck.compare(edge3, edge2);
					
					// Considered edge is smaller than one we check against
					if (val < 0)
					{
						count--;
						
						if (count < best)
						{
							best = count;
							temp = it.next();
						}
					}
					// Considered edge is bigger than one we check against
					else if (val > 0)
					{
						count++;
					}
					// On a tie, prefers the boundary to a non-negative side
					else if (best == count && old <= 0 && dir >= 0)
					{
						temp = it;
					}

					old = dir;
				}

				ListNode nextWork = tempWork;
				tempWork = tempWork.next();
				byte newDir = 0;

				if (temp != tempWork)
				{
					// Unlinks node from current position in list
					list.unlink(nextWork);

					// Adds node to the calculated position in the list
					if (temp == null)
					{
						byte lastDir = direction[((Edge2) list.lastNode().value()).index()];

						if (lastDir > 0)
						{
							// Copies fixed direction to current edge
							newDir = lastDir;
						}

						list.linkLast(nextWork);
					}
					else
					{
						byte lastDir = (temp.prev() != null) ? direction[((Edge2) temp.prev()
								.value()).index()] : (byte) -1;
						byte currentDir = direction[((Edge2) temp.value()).index()];
						list.linkBefore(nextWork, temp);

						if (lastDir > 0)
						{
							newDir = lastDir;
						}

						if (currentDir < 0)
						{
							newDir = currentDir;
						}
					}
				}
				else
				{
					byte currentDir = direction[((Edge2) temp.value()).index()];

					if (currentDir < 0)
					{
						newDir = currentDir;
					}
				}

				// Setting matching port-constraints for new direction
				context.setPort(edge2, isForward,
						(newDir == 0)
								? PortConstraint.create(isForward ? PortConstraint.SOUTH : PortConstraint.NORTH)
								: PortConstraint.create(newDir < 0 ? PortConstraint.WEST : PortConstraint.EAST));

				direction[edge2.index()] = newDir;

				// Remembers list position to start next try from here
				fix = temp;
				nFloating--;
			}
		}
	}
	
	/** The one side that the port allows (a side bit of PortConstraint), 0 for none or several. */
	private static int side(PortConstraint port)
	{
		int sides = port.sides() & 15;
		return Integer.bitCount(sides) == 1 ? sides : 0;
	}

	/**
	 * @return the weight
	 */
	public double getWeight()
	{
		return weight;
	}

	/**
	 * @param weight the weight to set
	 */
	public void setWeight(double weight)
	{
		this.weight = weight;
	}
}
