package app.graph.algo;

import app.graph.model.AbortSearchException;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.graph.util.ArrayFactory;

import java.util.Arrays;

/**
 * Static helpers that split a graph into node parts or edge sets and test whether it is a rooted
 * tree or a chain. Nodes are indexed by index(), so arrays are sized by indexBound().
 */
public class GraphDecomposer {
	private GraphDecomposer() { }

	public static EdgeList[] decomposeIntoEdgeSets(Graph2 g) {
		return collectEdgeSets(g, splitIntoChains(g));
	}

	/**
	 * Each returned edge list holds the non-loop edges whose both ends lie in the same part, found
	 * by scanning incident edges.
	 */
	public static EdgeList[] collectEdgeSets(Graph2 g, NodeList2 [] partition) {
		EdgeList  [] answer    = new EdgeList[partition.length];
		NodeCursor   nodeCrs;
		EdgeCursor   edgeCrs;
		NodeList2    part;
		Node2        u;
		Edge2        e;
		EdgeList     chain;
		int []       seen      = new int[g.nodeCount()];
		// Stamp for the current part, increased once per part, so seen never has to be cleared
		// between parts. Part 0 marks its nodes 1, part 1 marks them 2, and so on.
		int          stamp     = 1;

		for (int i = 0; i < partition.length; i++, stamp++) {
			// initialize vertex information:
			part     = partition[i];
			chain    = new EdgeList();
			nodeCrs = part.cursor();
			while(nodeCrs.ok()) {
				seen[nodeCrs.node().index()] = stamp;
				nodeCrs.next();
			}
			// collect edges of current part:
			nodeCrs = part.cursor();
			while(nodeCrs.ok()) {
				u = nodeCrs.node();
				edgeCrs = u.edges();
				while(edgeCrs.ok()) {
					e = edgeCrs.edge();
					// An edge between two nodes of the same part is met from both ends, so it is
					// appended only from its source end.
					if(seen[e.opposite(u).index()] == stamp && ! e.isLoop() && e.source() == u)
						chain.add(e);
					edgeCrs.next();
				}
				nodeCrs.next();
			}
			answer[i] = chain;
		}
		return answer;
	}

	/**
	 * Dist starts at each node's in-degree and is lowered as leaves below it are peeled. A node
	 * reaching 0 has had all of its predecessors peeled.
	 */
	public static NodeList2 [] splitIntoChains(Graph2 g) {
		int [] dist = new int[g.nodeCount()];
		/*
		 * splits the nodes of g into parts, each made of a head node together with
		 * the nodes reachable below it
		 */
		DoublyLinkedList parts  = new DoublyLinkedList();
		NodeList2          next   = new NodeList2();
		NodeCursor           nodeCrs;
		int headCount = 0;

		nodeCrs = g.nodes();
		while(nodeCrs.ok()) {
			Node2 n = nodeCrs.node();
			dist[n.index()] = n.inDegree();
			// Only nodes with no in-edges and exactly one edge start the peeling.
			if(n.inDegree() == 0 && n.degree() == 1) // leaf in a tree!
				next.addLast(n);  
			nodeCrs.next();
		}

		// remove leaves layer by layer
		while(! next.isEmpty()) {
			Node2 n = next.removeFirst();
			if(n.degree() > 0) {
				// A queued node has one edge: a leaf's points out of it, a peeled head's into it.
				Node2 n2 = n.neighbors().node(); // there can be only one !
				dist[n2.index()]--;
				if(n2.degree() <= 1 && dist[n2.index()] == 0)
					next.addLast(n2);
			}
		}
		nodeCrs = g.nodes();
		while(nodeCrs.ok())	{
			Node2 head =  nodeCrs.node();
			int d      =  dist[head.index()];
			// A fully peeled node that is not itself a peeled leaf heads a part holding everything
			// below it.
			if(d == 0 && head.degree() != 1 && head.inDegree() > 0) {
				NodeList2 part = new NodeList2();
				part.addLast(head);
				addDescendants(head, part);
				parts.addLast(part);
			}
			else if(d > 0 && d < head.inDegree()) {
				NodeList2 part = new NodeList2();
				part.addLast(head);
				NodeCursor modsIt1 = head.neighbors();
				while (modsIt1.ok()) {
					Node2 pre = modsIt1.node();
					if(dist[pre.index()] == 0 && pre.degree() == 1) {
						part.addLast(pre);
						addDescendants(pre, part);
					}
					modsIt1.next();
				}
				parts.addLast(part);
			}
			nodeCrs.next();
		}
		return  (NodeList2 []) parts.toArray(new NodeList2 [parts.size()]);
	}

	/**
	 * Every leaf is folded into its only remaining neighbor together with what it has already
	 * collected. Each surviving non-empty list gets its owner put in front.
	 */
	public static NodeList2 [] mergeDegreeTwoChains(Graph2 g) {
		/*
		 * produces list of node lists: leaves are peeled off repeatedly and each one,
		 * together with what it collected, is handed to its remaining neighbor
		 */
		NodeList2 []          partition = new NodeList2[g.nodeCount()];
		EdgeList []           outEdges  = new EdgeList [g.nodeCount()];
		DoublyLinkedList parts = new DoublyLinkedList();
		NodeList2             next     = new NodeList2();
		NodeCursor            nodeCrs;
		EdgeCursor            edgeCrs;
		Node2                 tail;
		Edge2                e;

		// Slots for indices with no node still get an empty list, so the final scan never meets a
		// null.
		for(int i = 0; i < g.nodeCount(); i++)
			partition[i] = new NodeList2();

		nodeCrs = g.nodes();
		while(nodeCrs.ok())	{
			int i = nodeCrs.node().index();
			partition[i] = new NodeList2();
			outEdges[i] = new EdgeList();
			edgeCrs = nodeCrs.node().edges();
			while(edgeCrs.ok()) {
				outEdges[i].add(edgeCrs.edge());
				edgeCrs.next();
			}
			// Nodes with exactly one edge are the first leaves.
			if(outEdges[i].size() == 1)
				next.addLast(nodeCrs.node());
			nodeCrs.next();
		}

		while(! next.isEmpty())	{
			Node2 n =next.removeFirst();
			// A node queued twice, or left with no edge after its neighbor was folded into it, is
			// skipped.
			if(outEdges[n.index()].size() == 0) 
				continue; // been there, done that
			e = outEdges[n.index()].cursor().edge();
			tail = e.opposite(n); // there is only one edge out of n !

			// The leaf's collected nodes move into the neighbor before the leaf itself is added,
			// so the leaf comes after its own subtree.
			partition[tail.index()].transferFrom(partition[n.index()]);
			partition[tail.index()].addLast(n);
			outEdges[tail.index()].remove(e);
			if(outEdges[tail.index()].size() == 1) // this is new leaf in tree
				next.addLast(tail);
		}
		nodeCrs = g.nodes();
		while( nodeCrs.ok()) {
			int i = nodeCrs.node().index();
			if(partition[i].size() > 0) {
				partition[i].addFirst(nodeCrs.node());
				parts.add(partition[i]);
			}
			nodeCrs.next();
		}
		return (NodeList2 []) parts.toArray(new NodeList2 [parts.size()]);
	}

	public static boolean isTreeWithMaxDegree(Graph2 g, int maxDeg) {
		if(isRootedTree(g)) {
			NodeCursor nodeCrs = g.nodes();
			while(nodeCrs.ok()) {
				if(nodeCrs.node().outDegree() > maxDeg)
					return false;
				nodeCrs.next();
			}
			return true;
		}
		return false;
	}

	

	/**
	 * The graph must have one node more than edges, at most one node with no incoming edge, every
	 * other node with exactly one, and it must be connected. An empty graph counts as a tree.
	 */
	public static boolean isRootedTree(Graph2 g) {
		if(g.isEmpty())
			return true;
		if(g.nodeCount() != g.edgeCount() + 1)
			return false;
		// not a tree if more than one root or non-root with in-degree != 1
		boolean foundRoot = false;
		NodeCursor nodeCrs = g.nodes();
		while(nodeCrs.ok()) {
			Node2 n = nodeCrs.node();
			if(n.inDegree() == 0) {
				if(foundRoot)
					return false; // too many roots
				else
					foundRoot = true;
			} else if(n.inDegree() != 1)
				return false; // a vertex of in-degree > 1
			nodeCrs.next();
		}

		if(! GraphComponents.isConnected(g))
			return false;
		// False when every node has in-degree 1, even if the other checks passed.
		return foundRoot; // true if there is exactly one root and graph is connected
	}

	public static boolean isTreeByTraversal(Graph2 g) {
		if(g.isEmpty())
			return true;
		if(g.nodeCount() != g.edgeCount() + 1)
			return false;
		// ForestCheck ends the search on any forward edge or visited vertex, and the caught
		// exception then turns into false.
		ForestCheck check = new ForestCheck();
		try {
			check.run(g);
		} catch (AbortSearchException x) { 
			return false;
		}
		return true;
	}
	

	/**
	 * True only if no node has degree above 1 and at least one node has degree 0. An empty graph
	 * counts as a chain.
	 */
	public static boolean isLinearChain(Graph2 g) {
		if(g.isEmpty()) 
			return true;
		boolean singleton = false;
		NodeCursor crs = g.nodes();
		while(crs.ok()) {
			Node2 n = crs.node();
			switch (n.degree()) {
			case 0: singleton = true; break;
			case 1: break;
			default: return false;
			}
			crs.next();
		}
		return singleton;
	}

	/**
	 * returns the vertexes with in-degree zero if inbound is set, else those with out-degree one
	 */
	public static NodeList2 selectBoundaryNodes(Graph2 g, boolean inbound) {
		NodeList2          boundary = new NodeList2();
		NodeCursor           ncrs;
		Node2                n;

		ncrs = g.nodes();
		while(ncrs.ok()) {
			n = ncrs.node();
			if((inbound && n.inDegree() == 0) || (! inbound && n.outDegree() == 1))
				boundary.add(n);
			ncrs.next();
		}
		return boundary;
	}
	
	/**
	 * here we assume that there is no empty partition in array p.
	 */
	public static Node2 findEndVertex(Graph2 g) {
		// A single node is its own end. Otherwise the last node of the last part is used, which
		// fails if that part is empty.
		if(g.nodeCount() == 1)
			return g.anyNode();
		NodeList2 [] p = ComponentPartitioner.partition(g, selectBoundaryNodes(g, false));
		NodeList2       	 le = p[p.length-1];
		return                           le.last();
	}

	/**
	 * this method returns the only vertex with zero degree, else the only one with zero inDegree,
	 * which is presumably the root.
	 * If no vertex qualifies as root, a centroid is used instead
	 * @param g graph a tree
	 * @return root
	 */
	public static Node2 findStartVertex(Graph2 g) {
		// A unique node of degree 0 is picked first, then a unique node of in-degree 0. With no
		// unique candidate the centroid is used.
		NodeCursor n = g.nodes();
		// if there is a node with degree zero, it is the start. If more than one that is not     
		// a tree.
		int semiRoots = 0;
		Node2 next = null;
		n.reset();
		while(n.ok()) {
			if(n.node().degree() == 0) {
				next = n.node(); // need node also
				semiRoots++;
			}
			n.next();
		}
		if(semiRoots == 1)
			return next;

		semiRoots = 0;
		n.reset();
		while(n.ok()) {
			if(n.node().inDegree() == 0) {
				next = n.node(); // need node also
				semiRoots++;
			}
			n.next();
		}
		if(semiRoots == 1)
			return next; 

		// this means there is no root at all and the tree must be reorganized
		return findCentroid(g);
	}


	public static EdgeList collectEdgesFromRoot(Graph2 g) {
		return collectIncomingEdges(g, findStartVertex(g));
	}

	/**
	 * this method returns a centroid as a root of tree, scored by the pairs of vertices
	 * that the removal of a vertex separates.
	 */
	public static Node2 findCentroid(Graph2 g) {
		return findCentroidWith(g, ArrayFactory.wrap(new int[g.nodeCount()]));
	}

	/**
	 * The edges reversed by collectIncomingEdges are reversed again after the scoring pass, which
	 * restores g.
	 */
	public static Node2 findCentroidWith(Graph2 g, IntNodeMap score) {
		Node2             n = g.anyNode();
		Node2 []          centroid = new Node2[1];
		int []            size = new int[g.nodeCount()];
		Arrays.fill(size, -1);      
		EdgeList          reversed = collectIncomingEdges(g, n);
		searchBestSplit(n,score,centroid,size,-1);
		//  turn the edges back
		EdgeCursor crs = reversed.cursor();
		while(crs.ok()) {
			g.reverseEdge(crs.edge());
			crs.next();
		}
		
		return centroid[0];
	}

	/**
	 * Walks the edges below n depth first and returns the highest score seen so far. c[0] holds
	 * the node with that score. A node's score counts the node pairs it separates, for example
	 * subtree sizes 2 and 3 in a 6-node graph give 5*0 + 2*3 = 6.
	 */
	private static int searchBestSplit(Node2 n, IntNodeMap score, Node2 [] c, int [] size, int hiScore) {
		int si = 0;
		Node2 a,b;
		Edge2 e1,e2;

		for(e1 = n.firstOutEdge(); e1 != null; e1 = e1.nextOutEdge()) {
			a = e1.target();
			int ai = searchBestSplit(a,score,c, size, hiScore);
			if(ai>hiScore)
				hiScore=ai;
			si += size[a.index()];
		}
		// Pairs split between the subtrees below n and the nodes outside them. The outside part is
		// nodeCount - 1 - si.
		int ni = si * (n.getGraph().nodeCount() - 1 - si);
		for(e1 = n.firstOutEdge(); e1 != null; e1 = e1.nextOutEdge()) {
			a = e1.target();
			for(e2 = e1.nextOutEdge(); e2 != null; e2 = e2.nextOutEdge()) {
				b = e2.target();
				ni += size[a.index()] * size[b.index()];
			}
		}
		score.set(n, ni);
		size[n.index()] = si + 1;
		if(ni > hiScore) {
			hiScore = ni;
			c[0] =n;
		}
		return hiScore;
	}

	/**
	 * 
	 * @param g graph
	 * @param n node that is down stream
	 * @return list of edges that have to reversed in order to make n a root.
	 * the edges are reversed in g in the process
	 */
	public static EdgeList collectIncomingEdges(Graph2 g, Node2 n) {
		EdgeList reversed = new EdgeList();
		DepthFirstSearch dfs = new DepthFirstSearch()
		{ 

			protected void visitEdge(Edge2 e, Node2 to, boolean treeEdge) { 
				// Records tree edges walked backward, whose source is the node reached. These edges
				// point toward n and would have to be reversed.
				if(treeEdge && e.source() == to)
					reversed.add(e);
			}
		};
		dfs.setBackward(false);
		dfs.run(g, n);
		EdgeCursor crs = reversed.cursor();
		while(crs.ok()) {
			g.reverseEdge(crs.edge());
			crs.next();
		}
		return reversed;
	}

	
	public static Node2 findPathNeighbor(Graph2 g, Node2 p, boolean searchOut, NodeList2 path) {
		if(path.size() == 0)
			return null;

		// Array sized by nodeCount yet indexed by node index. Zero means not on the walk from the
		// path's first node to p.
		int [] d  =  new int[g.nodeCount()];
		NodeCursor crs = path.cursor();

		Node2 n = crs.node();
		if(n == p)
			return p;
		int dist = 1;
		while(n != p){
			d[n.index()] = dist++;
			n = nextAlongCycle(n, searchOut);
		}
		d[n.index()] = dist;
		// p is on the cycle now. 

		Node2 bestNeighbor = nextAlongCycle(crs.node(), searchOut);
		crs.next();
		// now walk along path until crossing cycle or until neighbor has been found
		while(bestNeighbor != p && crs.ok()) {
			Node2 m = crs.node();
			if(m == p)
				return p;

			if( d[m.index()] >= d[bestNeighbor.index()])
				bestNeighbor = nextAlongCycle(m, searchOut);
			else {
				// Each unmarked node is marked 1 exactly once while walking forward, so the step
				// toward p can never revisit it.
				while(d[m.index()] == 0) {
					d[m.index()] = 1; // make sure each node on the stick gets marked exactly once
					m = nextAlongCycle(m, searchOut);
				}
				if(d[m.index()] != 1 && d[m.index()] > d[bestNeighbor.index()])
					bestNeighbor = m;
			}
			crs.next();
		}
		return bestNeighbor;
	}

	private static Node2 nextAlongCycle(Node2 n,  boolean searchOut) {
		// Each node is assumed to have exactly one edge in the chosen direction.
		Edge2 e = searchOut ? n.lastInEdge() : n.firstOutEdge(); // there can be only one !
		return searchOut ? e.source() : e.target();
	}

	private static void addDescendants(Node2 head, NodeList2 part) {
		NodeCursor modsIt1 = head.predecessors();
		while (modsIt1.ok()) {
			Node2 pre = modsIt1.node();
			part.addLast(pre);
			addDescendants(pre, part);
			modsIt1.next();
		}
	}

	static class ForestCheck extends DepthFirstSearch {
		ForestCheck() { 
			setBackward(false);
		}

		protected void visitEdge(Edge2 e, Node2 to, boolean treeEdge) {
			if(! treeEdge)
				throw new AbortSearchException(null);
		}

		protected void visitVertex(Node2 u) {
			throw new AbortSearchException(null);
		}
	}
}
