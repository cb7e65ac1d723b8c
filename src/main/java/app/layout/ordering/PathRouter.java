package app.layout.ordering;

import app.util.DegreeTracker;
import app.graph.layout.base.OrdererBase;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Graph2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import orthogonal.cluster.tree.ClusterNode;
import orthogonal.cluster.tree.ClusterTree;

/**Is called to <em>set-up</em>, <em>guide</em>,
 * and <em>clean-up</em> routing.
 */
public class PathRouter extends OrdererBase
{
	private Graph2 graph;
	private ClusterTree tree;
	private RouteHelper helper;

	/**
	 * Initalizes <code>PathRouter</code> instance.
	 * @param graph input graph.
	 * @param tree cluster tree.
	 */
	public PathRouter(Graph2 graph, ClusterTree tree)
	{
		this.graph = graph;
		this.tree = tree;
	}

	/**
	 * Depth-first walk of the cluster tree. Leaves go straight to the output list, and inner nodes
	 * are expanded with the base ordering.
	 */
	public void order(NodeList2 nodes)
	{
		//helper object
		RouteHelper session = new RouteHelper(graph, tree);
		session.setUp();
		session.prepareEdges();

		DoublyLinkedList queue = new DoublyLinkedList();
		NodeList2 group = new NodeList2();

		DegreeTracker tracker = new DegreeTracker(graph);
		session.startRouting();

		//internal queue
		queue.offerFirst(tree.root());
		while (!queue.isEmpty())
		{
			ClusterNode n = (ClusterNode)queue.removeFirst();
			if (n.isLeaf())
				nodes.addLast(n.getNode());
			else
			{
				// enter/leave bracket each inner node's ordering: in between, the graph holds only
				// the nodes of n's children.
				session.enter(n);

				//runs ordering algorithm
				group.clear();
				setGraph(graph);

				super.order(group);

				//post ordering iteration
				NodeCursor groupCursor = group.cursor();
				for (groupCursor.toLast();
					groupCursor.ok(); groupCursor.prev())
				{
					ClusterNode item = tree.clusterOf(groupCursor.node());
					// Pushing children onto the front of the queue expands them before the
					// remaining siblings of n.
					queue.offerFirst(item);
				}

				tracker.restore();
				session.leave(n);
			}
		}

		// Edges are finished only after every cluster node has been expanded.
		session.finishEdges();

		session.finishRouting();
		session.release();
	}
}
