package app.layout.ordering;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import orthogonal.cluster.tree.ClusterItem;
import orthogonal.cluster.tree.ClusterNode;
import orthogonal.cluster.tree.ClusterTraversal;
import orthogonal.cluster.tree.ClusterTree;
import orthogonal.cluster.tree.ClusterVisitor;

/**
 * Routes all edges at active nodes.
 */
public class EdgeRouter
{
	/**
	 * The router works on the context's graph and cluster tree and writes its results back through
	 * the context.
	 */
	private Mapper context;
	private Graph2 graph;
	private ClusterTree tree;

	/**
	 * Creates an <code>EdgeRouter</code>.
	 * @param context context instance.
	 */
	public EdgeRouter(Mapper context)
	{
		this.context = context;
		this.graph = context.getGraph();
		this.tree = context.getTree();
	}

	/**
	 * Constructs and runs an <code>EdgeRouter</code>.
	 * @param context context instance.
	 */
	public static void run(Mapper context)
	{
		new EdgeRouter(context).routeAll();
	}

	/**
	 * Routes <em>all</em> edges.
	 */
	public void routeAll()
	{
		context.beginUpdate();
		try
		{
			//handles EdgeList's at active nodes according to the order defined
			// by traversal of the tree.
			ClusterTraversal.traverse
			(new EdgeEventHandler(),tree);
		}
		finally
		{
			context.endUpdate();
		}
	}

	/**
	 * Reroutes edges destined or sourced at <code>node</code>.
	 * @param node node at which edges will be rerouted.
	 */
	public void rerouteEdge(Node2 node)
	{
		EdgeList oldEdges = context.getEdgeList(node);
		EdgeList newEdges = new EdgeList();

		// The first edge is always kept and also ends the walk, which stops when the chain returns
		// to it. visit only calls this for nodes whose edge list is not empty.
		Edge2 first = (Edge2)oldEdges.getFirst();
		Edge2 current = context.nextInChain(first);
		newEdges.addLast(first);

		// Edges that start at this node are not kept; the walk moves past them.
		while (first != current)
		{
			//skip any edges orignating at node
			if (current.source() == node)
				current = context.nextInChain(current);
			else
			{
				// Only edges that end at this node are kept. Edges that touch neither end are
				// walked over.
				if (current.target() == node)
					newEdges.addLast(current);

				current = context.nextInChain(current);
			}
		}

		context.setEdgeList(node, newEdges);
	}

	/**
	 * Removes edge duplicates at <code>node</code>.
	 * @param node node at which edges will be compacted.
	 */
	public void compactEdge(Node2 node)
	{
		EdgeList edges = context.getEdgeList(node);
		EdgeList incident = context.getIncident(node);

		EdgeList compacted = new EdgeList();
		EdgeCursor cursor = edges.cursor();
		while (cursor.ok())
		{
			Edge2 edge = cursor.edge();
			Edge2 twin = context.findTwin(edge);
			// A twin that starts at this node is passed over to the next edge of its chain, the
			// way rerouteEdge passes over edges that start here.
			if (node == twin.source()) twin = context.nextInChain(twin);

			compacted.addLast(twin);

			// Removing each placed twin means the final addAll appends only incident edges that
			// were not already placed. Twins come first, in edge-list order.
			incident.remove(twin);

			cursor.next();
		}

		compacted.addAll(incident);

		//done with this incident edge list
		context.setIncident(node, compacted);
	}

	/**
	 * Implementation of<code>ClusterVisitor</code> interface.
	 */
	private class EdgeEventHandler implements ClusterVisitor
	{
		public void visit(ClusterItem item)
		{
			ClusterNode n = (ClusterNode)item;
			Node2 node = n.getNode();

			//trivial items are skipped
			if (n.isRoot())
				return;

			EdgeList edges = context.getEdgeList(node);

			// Rerouting must come before compacting, because compactEdge reads the list that
			// rerouteEdge has just written.
			if (n.isLeaf() || edges.size() == 0)
			{
				context.markDone(node);
			}
			else
			{
				rerouteEdge(node);
				compactEdge(node);
				context.markDone(node);
			}
		}
	}
}
