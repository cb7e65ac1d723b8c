package layout.orthogonal.grouping;

import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.routing.order.EdgeIntMap;
import layout.kandinsky.EdgeChain;
import app.layout.orthogonal.core.LabelGraph;
import app.layout.orthogonal.core.PlacementMode;

/**
 * Places bendpoints for subgraph edges.
 */
public class BendPlacer
{
	/**No bend.*/
	protected static final int NO_BEND = -1;
	/**Indicates straight element of polyline.*/
	protected static final int STRAIGHT = 0;
	/**Indicates horizontal bend.*/
	protected static final int HORIZONTAL = 1;
	/**Indicates vertical bend.*/
	protected static final int VERTICAL = 2;
	/**Indicates corner cases.*/
	protected static final int CORNER = 3;

	protected Graph2 graph;
	protected LabelGraph labels;
	protected EdgeIntMap mapping;

	public void init(LabelGraph g)
	{
		labels = g;
		graph = g.getGraph();
	}

	public void setMapping(EdgeIntMap j)
	{
		mapping = j;
	}

	public void place(IntNodeMap bends)
	{
		//===============================================
		//=== Clears labels of unmarked edges
		//===============================================

		Edge2[] edges = graph.edgeArray();
		for (int i = 0; i < edges.length; i++)
		{
			Edge2 edge = edges[i];
			// Labels of unmarked edges are cleared first, so the label-based anchor search and
			// collectPath see only labels on marked edges.
			if (!labels.isMarked(edge) && labels.getShape(edge) != null)
			{
				labels.setShape(edge, null);
			}
		}

		//===============================================
		//=== Assigns edge paths for each node in turn
		//===============================================

		for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next())
		{
			Node2 node = nodes.node();

			//---------------------------------------------------------------
			//--- Decides which edge to use as an anchor point
			//    to divide edge paths.

			Edge2 outgoing = mapping.firstOutgoing(node);
			Edge2 incoming = mapping.firstIncoming(node);

			// The anchor is chosen in this order: the mapping's first outgoing edge, then its
			// first incoming edge, then the first labeled edge of a placed node. With no anchor
			// the node gets an empty chain list.
			Edge2 anchor = null;
			if (outgoing != null)
			{
				anchor = outgoing;
			}
			else if (incoming != null)
			{
				anchor = incoming;
			}
			else if (labels.isPlaced(node))
			{
				//--- Uses the first edge with a label
				//    as anchor point.

				boolean flag = false;
				for (EdgeCursor cursor = node.edges(); cursor.ok();
					cursor.next())
				{
					Edge2 candidate = cursor.edge();
					if (labels.getShape(candidate) != null)
					{
						if (anchor == null)
							anchor = cursor.edge();
					}
					else
					{
						flag = true;
					}
				}
			}

			DoublyLinkedList chains = new DoublyLinkedList();
			if (anchor != null)
			{
				//--- Find all paths by taking the full edge
				//    cursor order starting with the anchor edge,
				//    then build an edge chain for each path segment.

				EdgeCursor cursor = node.edges();
				skipTo(cursor, anchor);

				//--- Collect path segments

				EdgeCursor path = collectPath(cursor).cursor();
				// collectPath moved the cursor all the way round, so it is reset to the anchor
				// before chains are cut.
				skipTo(cursor, anchor);
				Edge2 current = path.edge();
				// Each consecutive pair in the path gives one chain, running from the previous
				// edge through the current one. Because the path ends with its first edge, the
				// chains cover the whole rotation.
				for (path.next(); path.ok(); path.next())
				{
					Edge2 previous = current;
					current = path.edge();

					//--- Build chain of edges at node for current path segment

					EdgeChain chain = new EdgeChain();
					chain.addEdge(cursor.edge());
					// The chain takes at least one step. The cursor stops on current, which then
					// starts the next chain, so neighboring chains share their boundary edge.
					do
					{
						cursor.next();
						chain.addEdge(cursor.edge());
					}
					while (cursor.edge() != current);

					int steps = countSteps(previous, current, anchor);

					chain.setPriority(steps);

					//--- Spacing depends on whether the node is placed
					//    and on the step count.

					if (labels.isPlaced(node))
					{
						// Spacing is 500 for a straight segment and 0 for any other segment at a
						// placed node. Segments at an unplaced node get 5000.
						if (steps == STRAIGHT)
							chain.setSpacing(new Integer(500));
						else
							chain.setSpacing(new Integer(0));
					}
					else
					chain.setSpacing(new Integer(5000));

					chains.add(chain);
				}
			}

			bends.set(node, chains);
		}
	}

	//===================================================================
	//=== Path Methods
	//===================================================================

	private EdgeList collectPath(EdgeCursor cursor)
	{
		EdgeList path = new EdgeList();

		/*
		- Paths join adjacent labeled edges that have the same label.
		- Edges without a label are skipped.
		*/

		//initialize iteration loop
		Edge2 first = cursor.edge();
		// The starting edge opens and closes the path. With a single edge the path is [e, e],
		// which gives one chain around the full rotation.
		path.add(first);
		cursor.next();

		Edge2 last = first;
		Edge2 prev = first;
		while (cursor.edge() != first)
		{
			Edge2 edge = cursor.edge();
			String label = labels.getShape(edge);

			if (label != null)
			{
				// prev is always the starting edge or a labeled edge. An unlabeled starting edge
				// differs from every label. Example with labels
				// A1 A2 B: the path is [A1, A2, B, A1].
				if (!label.equals(labels.getShape(prev)))
				{
					if (last != prev)
					{
						//--- Adds the |last| edge we skipped
						path.add(last);
					}
					//--- Restarts the path with our current edge
					path.add(edge);
					prev = edge;
				}
				last = edge;
			}

			cursor.next();
		}

		//--- Adds the last edge of an open path
		if (last != prev)
			path.add(last);

		//--- Closes the path with the first edge
		path.add(first);

		return path;
	}

	private void skipTo(EdgeCursor cursor, Edge2 target)
	{
		Edge2 start = cursor.edge();
		while (true)
		{
			// If the cursor already sits on the target, it does not move. A full turn without
			// finding the target throws.
			if (cursor.edge() == target)
				break;

			cursor.next();
			if (cursor.edge() == start)
				throw new IllegalArgumentException("edge is not in EdgeCursor");
		}
	}

	//	Calculates the number of steps needed to get from the mode of edge1
	//	to the mode of edge2.
	private int countSteps(Edge2 from, Edge2 to, Edge2 anchor)
	{
		PlacementMode mode = labels.modeOf(from);
		PlacementMode target = labels.modeOf(to);

		// Counting starts at -1. Equal modes give -1 (NO_BEND), one previous() step gives 0
		// (STRAIGHT), two give 1 (HORIZONTAL), and so on. The loop ends only if repeated
		// previous() reaches the from-mode.
		int steps = -1;

		while (mode != target)
		{
			target = target.previous();
			steps++;
		}

		//--- Both edges have the same mode and the path ends
		//    at the anchor: corner case.

		if (steps == -1 && to == anchor)
		{
			// CORNER (3) replaces -1 only when the segment ends at the anchor.
			steps = CORNER;
		}

		return steps;
	}
}
