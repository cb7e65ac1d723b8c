/*
 * Turns the planar label graph into a flow network and reads edge bends back from the solved flow.
 * buildBendConstraints fills the network g with a source S and sink T, one node per non-chain
 * vertex, per edge chain and per port, plus slot and bend nodes around the remaining vertices.
 * Arcs from S and into T balance each node's count, and the method returns the total amount put on
 * arcs leaving S. computeEdgeCosts solves the network and turns the flow on the arcs recorded per
 * edge into a form string of marks and a bend count for every edge. The arc maps and bendCopies
 * are created by the first call and disposed by the second, and firstEdges exists only inside
 * layoutEdges, so both calls must run in that order while it is active.
 */
package layout.kandinsky;

import app.graph.model.BendCursor;
import app.graph.model.BoolDataProvider;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.layout.orthogonal.core.PlacementMode;
import app.layout.planar.Port;
import app.layout.ports.PortCursor;
import app.layout.ports.PortNodeMap;
import app.util.DefaultMap;
import app.util.Stopwatch;

import java.util.ArrayList;

/**
 *	Kandinsky Edge Routing.<br>
 * Builds a flow network whose solution determines the bends of the edges.
 */

public class KandinskyEdgeRouter 
	extends EdgeRouterBase
{
  /**
   * Side codes stored in edgeSides; the shown code assigns only LEFT, RIGHT and TOP.
   */
  protected static final int NO_SIDE = -1;
  protected static final int LEFT_SIDE = 0;
  protected static final int RIGHT_SIDE = 1;
  protected static final int TOP_SIDE = 2;
  protected static final int BOTTOM_SIDE = 3;

  protected static final int HORIZONTAL = 0;
  protected static final int VERTICAL = 1;
  protected static final int DIAGONAL = 2;

  protected static final Integer DEFAULT_BEND_WEIGHT = new Integer(2);

  /**
   * Maps each node to a DoublyLinkedList of EdgeChain objects; chain nodes and the source of any
   * edge with a bend request read it without a null check, so it must be set whenever those occur.
   */
  protected IntNodeMap nodeChains;

  /**
   * By default every edge has weight 1; the value weights the port-to-port arcs and the corner
   * spur arcs built for that edge.
   */
  protected BoolDataProvider edgeWeights = new DefaultMap(){
  	public int getInt(Object o){
  		return 1;
  	}
  };

  protected boolean compact;

  /**
   * Maps an edge with a bend request to the extra arc hF leading into one of its slot nodes; its
   * flow is later added to the chain node's first edge.
   */
  private EdgeMap bendCopies;
  /**
   * Maps a chain node to the first edge of its priority-0 chain; chain nodes without such a chain
   * have no entry.
   */
  private IntNodeMap firstEdges;
  private EdgeMap presetBends, bendRequests;

  //////////////////////////////////////////////////////////////////////////////

  public KandinskyEdgeRouter()
  { 
	}

  //////////////////////////////////////////////////////////////////////////////

	public void setPresetBends( EdgeMap presetBends )
	{
		this.presetBends = presetBends;
	}

	public void setBendRequests( EdgeMap bendRequests )
	{
		this.bendRequests = bendRequests;
	}

	public void setEdgeWeights( BoolDataProvider w )
	{
		this.edgeWeights = w;
	}
	
	public void setNodeChains( IntNodeMap chains )
	{
		this.nodeChains = chains;
	}
	
	public void setCompact( boolean compact )
	{
		this.compact = compact;
	}
	
  /**
   *	Computes the bend structure unless preset bends are given,
   *	then applies the resulting or the preset bend structure.
   *
   *	@see #setPresetBends
   */
  public void layoutEdges()
  {
		resetLayout(false);
		// Created before either branch and disposed at the end of this call, so firstEdges only
		// holds data while the bends are being computed or applied.
		firstEdges = graph.createNodeMap();

		if( presetBends == null ){
		// step #1: calculate best bend structure
			EdgeMap edgePaths = graph.createEdgeMap();
			applyBendRequests(edgePaths);
			labelGraph.computeBends(edgePaths, graph.edges().edge(), PlacementMode.DEFAULT);
			// Disposed straight after computeBends, so edgePaths holds data only during that call.
			graph.disposeEdgeMap(edgePaths);
		}
		// step #2: apply given bend structure
		else{
			applyBendRequests(presetBends);
		}
		
		graph.disposeNodeMap(firstEdges);
  }

  //////////////////////////////////////////////////////////////////////////////
  

	/**
	 *	Generate the structures of the flow network
	 */
  protected int buildBendConstraints(
  	Graph2 g, EdgeMap weights, ArrayList penalties, 
  	Node2[] terminals, IntNodeMap labels, ArrayList constraintLinks)
  { 
  // create the necessary maps and node/edge aliases
  	segmentEdges = graph.createEdgeMap();
  	// These per-edge maps record the arcs whose flow computeEdgeCosts reads and then disposes;
  	// nextLinks and prevLinks are created on g, the others on graph.
  	pathEdges = graph.createEdgeMap();
  	sourceEdges = graph.createEdgeMap();
  	targetEdges = graph.createEdgeMap();
  	leftEdges = graph.createEdgeMap();
  	bendCopies = graph.createEdgeMap();  	
  	EdgeMap edgeNodes = graph.createEdgeMap();
  	PortNodeMap portNodes = labelGraph.createPortNodeMap();  	
  	nextLinks = g.createEdgeMap();
  	prevLinks = g.createEdgeMap();
  	
  	Node2 root = g.createNode();
  	labels.set(root,	"S");
  	Node2 leaf = g.createNode();
  	labels.set(leaf,	"T");
  	terminals[0]=root;
  	terminals[1]=leaf;
  	
  	// cost accumulates the amount of every arc leaving root, so it equals the total flow the
  	// source must supply.
  	int cost = 0;

  // determine which side hosts each edge in its adjacent vertex
		EdgeMap edgeSides = graph.createEdgeMap();
		// For each edge with a bend request, finds the chain at its source whose first edge is the
		// mirror and maps the chain's priority to a side: 0 gives RIGHT, 2 gives TOP, any other
		// priority gives LEFT.
		if( bendRequests != null )
		  for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() ){
		  	Edge2 e = ec.edge();
		  	if( bendRequests.getBool(e) ){
		  		DoublyLinkedList chains = (DoublyLinkedList) nodeChains.get(e.source());
		  		Edge2 mirror = labelGraph.mirror(e);
		  		for( BendCursor bc = chains.cursor(); bc.ok(); bc.next() ){
		  			EdgeChain chain = (EdgeChain) bc.current();
		  			if( chain.iterator().edge() == mirror )
	  					if( chain.getPriority() == 0 )
	  						edgeSides.setInt(e, RIGHT_SIDE);
	  					else if( chain.getPriority() == 2 )
	  						edgeSides.setInt(e, TOP_SIDE);
	  					else
	  						edgeSides.setInt(e, LEFT_SIDE);
		  		}
		  	}
		 	}

  // add links for fixed edges 
  	for( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ){ Node2 v = nc.node();
  		// Among the chain node's chains, the last one with priority 0 supplies fstEdge (its first
  		// edge) and middleEdge (its second); cyclicNext wraps, so a one-edge chain yields the same
  		// edge twice.
  		if( labelGraph.isChainNode(v) ){
  			Edge2 middleEdge = null;
  			Edge2 fstEdge = null;
  			DoublyLinkedList chains = (DoublyLinkedList) nodeChains.get(v);
				for( BendCursor bc = chains.cursor(); bc.ok(); bc.next() ){
					EdgeChain chain = (EdgeChain) bc.current();
					if( chain.getPriority() == 0 ){
						EdgeCursor ec = chain.iterator();
						fstEdge = ec.edge();
						ec.cyclicNext();			// first two edges of chain
						middleEdge = ec.edge();
					}
				}
  		// if unsorted edges are present then link them to the root
  			if( middleEdge == null ){
  				// Each incident edge gets its own node fed one unit from root; intNodes has two
  				// slots, so this branch expects at most two incident edges.
  				Node2 intNodes[] = new Node2[2];
  				int pc = 0;
    			for( EdgeCursor ec = v.edges(); ec.ok(); ec.next(), pc++ ){
    				Edge2 edge = ec.edge();
    				intNodes[pc]= g.createNode();
  					Edge2 h = g.createEdge(root, intNodes[pc]);
  					weights.set(h, DEFAULT_WEIGHT);
						penalties.add( new PenaltyCalculator(h,1) );
						cost ++;
						edgeNodes.set(edge, intNodes[pc]);
      		}
  			}		
  			else{
		  	// add the two spots/nodes of the chain's edges to the vertex
	  			Node2 intNodes[] = new Node2[2];
    			// Starting at middleEdge and stepping through siblings, two nodes are created;
    			// only the node for fstEdge is fed two units from root, and the arc from the
    			// second node to the first carries one unit onward.
    			Edge2 e = middleEdge;
  				for( int i=0; i<2; i++, e = labelGraph.siblings().next(e) ){
  					intNodes[i]= g.createNode();
    				edgeNodes.set(e, intNodes[i]);
  					if( e == fstEdge ){
  						Edge2 h = g.createEdge(root, intNodes[i]);
  						weights.set(h, DEFAULT_WEIGHT);
							penalties.add( new PenaltyCalculator(h, 2) );
  						cost += 2;
  					}
  				}
  				
					Edge2 h = g.createEdge(intNodes[1], intNodes[0]);
					penalties.add( new PenaltyCalculator(h, 1) );
					// Recorded so the hF arcs and computeEdgeCosts can find the chain node's first
					// edge.
					firstEdges.set(v, fstEdge);
  			}
  		}	
  	}

// for each node create a crossing point and a flow structure
  	for( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ){ Node2 v = nc.node();
  		// Chain nodes already received their attachment nodes in the previous loop.
  		if( labelGraph.isChainNode(v) )
  			continue;
  		Node2 midNode = g.createNode();
  		labels.set(midNode,	"V("+v+")");
  		// Starts at 4 minus the in-degree and is lowered by each chain's sharing. For in-degree 3
  		// and one chain with priority 3 and four edges (bend count 2, sharing 1), the result is 0
  		// and no balancing arc is added.
  		int nodeWeights = 4 - v.inDegree();

  	// add the chains
  		if( nodeChains != null ){
  			DoublyLinkedList chains = (DoublyLinkedList) nodeChains.get(v);
  			for( BendCursor bc = chains.cursor(); bc.ok(); bc.next() ){
  				EdgeChain chain = (EdgeChain) bc.current();
  				// Each chain gets its own node n4, linked to midNode in both directions with the
  				// chain's spacing as weight; the arc in has amount inDegree and the arc out has
  				// amount 3.
  				Node2 n4 = g.createNode();
  				Edge2 h = g.createEdge(n4, midNode);
  				weights.set(h, chain.getSpacing());
  				penalties.add( new PenaltyCalculator(h, v.inDegree()) );
  				h = g.createEdge(midNode, n4);
  				weights.set(h, chain.getSpacing());
					penalties.add( new PenaltyCalculator(h, 3) );

					// sharing is priority minus (edges minus 2). A priority-2 chain of three edges
					// gives 1, so root feeds n4 one unit and cost grows by 1; a priority-0 chain
					// of four edges gives -2, so n4 sends two units to leaf.
					int sharing = chain.getPriority() - chain.getBendCount();
					nodeWeights -= sharing;
  				if( sharing > 0 ){
  					h=g.createEdge(root, n4);
  					weights.set(h, DEFAULT_WEIGHT);
						penalties.add( new PenaltyCalculator(h,  sharing) );
						cost += sharing;
  				}
  				else if( sharing < 0 ){
  					h=g.createEdge(n4, leaf);
  					weights.set(h, DEFAULT_WEIGHT);
						penalties.add( new PenaltyCalculator(h, -sharing) );
  				}

  			// glue the chain to its edges, except the first one
					EdgeCursor ec = chain.iterator();
					for( ec.next(); ec.ok(); ec.next() )
						edgeNodes.set(ec.edge(), n4);  			
  			}
  		}
	  //connect the edges to the node core
  		for( EdgeCursor ec = v.edges(); ec.ok(); ec.next() ){
  			Edge2 edge = ec.edge();
				// The null check keeps the n4 assignments made for chain edges.
				if( edgeNodes.get(edge) == null )
  				edgeNodes.set(edge, midNode);  			
  		}

  	// balance the remaining supply or demand against the terminals
  		if( nodeWeights > 0 ){
  			Edge2 h = g.createEdge(root, midNode);
  			weights.set(h, DEFAULT_WEIGHT);
				penalties.add( new PenaltyCalculator(h, nodeWeights) );
				cost += nodeWeights;
  		}
  		if( nodeWeights < 0 ){
  			Edge2 h = g.createEdge(midNode, leaf);
  			weights.set(h, DEFAULT_WEIGHT);
				penalties.add( new PenaltyCalculator(h, -nodeWeights) );
  		}
  	}
  	
  	int pc = 0;
	// for each port create a flow node
  	for( PortCursor pr = labelGraph.ports(); pr.ok(); pr.next() ){
  		Port port = pr.port();
  		Node2 midNode = g.createNode();
  		labels.set(midNode,	"F("+(pc++)+")");
  		// A non-outer port with fewer than 4 edges is fed 4 minus its size from root; one with
  		// more than 4 sends the excess to leaf; exactly 4 gets no arc. The outer port always sends
  		// size plus 4, so an outer port with 6 edges demands 10.
  		if( port.edges().size() < 4 && labelGraph.outerPort() != port ){
  			Edge2 h = g.createEdge(root, midNode);
  			weights.set(h, DEFAULT_WEIGHT);
				penalties.add( new PenaltyCalculator(h, 4 - port.edges().size()) );
				cost += (4 - port.edges().size());
  		}
  		if( port.edges().size() > 4 && labelGraph.outerPort() != port ){
  			Edge2 h = g.createEdge(midNode, leaf);
  			weights.set(h, DEFAULT_WEIGHT);
				penalties.add( new PenaltyCalculator(h, port.edges().size() - 4) );
  		}
  		if( labelGraph.outerPort() == port ){
  			Edge2 h = g.createEdge(midNode, leaf);
  			weights.set(h, DEFAULT_WEIGHT);
				penalties.add( new PenaltyCalculator(h, port.edges().size() + 4) );
  		}
  		portNodes.set(port, midNode);
  	}

// connect flow nodes via horiz. (path) & vert. (source/target) edges and to the vertex core
		for( PortCursor pr = labelGraph.ports(); pr.ok(); pr.next() ){
  		Port port = pr.port();
  		Node2 fnode = (Node2) portNodes.get(port);		  		
  		for( EdgeCursor ec = port.edges(); ec.ok(); ec.next() ){
  			Edge2 edge = ec.edge();
  			// The arc to the port across the mirror edge gets amount Integer.MAX_VALUE and the
  			// edge's weight, and is stored in sourceEdges. The arc from the edge's attachment node
  			// into this port gets amount 0 toward a dummy target and 3 otherwise, and is stored in
  			// segmentEdges.
  			Node2 fother = (Node2) portNodes.get(labelGraph.portOf(labelGraph.mirror(edge)));
  			Edge2 h = g.createEdge(fnode, fother);
  			weights.set(h, new Integer(edgeWeights.getInt(edge)));
    		sourceEdges.set(edge, h);
  			penalties.add( new PenaltyCalculator(h, Integer.MAX_VALUE) );
    		h = g.createEdge(	(Node2) edgeNodes.get(edge), fnode);
  			weights.set(h, DEFAULT_WEIGHT);
    		if( labelGraph.isDummyNode(edge.target()) )
					penalties.add( new PenaltyCalculator(h, 0) );
    		else
					penalties.add( new PenaltyCalculator(h, 3) );
					
		  	segmentEdges.set(edge, h);
  		}
  	}  	
  	
// The labelled block only scopes corner and cornerNodes, which end with it.
With_Corner: {
 	EdgeMap corner = graph.createEdgeMap();
 	ArrayList cornerNodes = new ArrayList();
  	
  	for( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ){ Node2 v = nc.node();
  		// Since && binds tighter than ||, dummy and chain nodes are always skipped, and nodes with
  		// in-degree at most 4 are skipped only when strictDegree is set.
  		if( isFixedNode(v) || strictDegree && v.inDegree() <= 4 )
  			continue;

// for each node create a chain of span nodes, s.t. the left and right
// neighbours of an edge are on the same side in a bend structure
  		EdgeCursor ec = v.edges();
  		for( ; ec.ok(); ec.next() ){
  			Edge2 edge = ec.edge();
  		// for each edge create a bend node
  			Node2 bn = g.createNode();
  			Node2 edgeNode = (Node2) edgeNodes.get(edge);
				labels.set(bn, "H(" + v.index()+","+labels.get(portNodes.get(labelGraph.portOf(edge)))+")");
				corner.set(edge, bn);
				
  			Edge2 spur = g.createEdge(bn, edgeNode);
  			weights.set(spur, DEFAULT_WEIGHT);
				penalties.add( new PenaltyCalculator(spur, 1) );
				pathEdges.set(edge, spur);
  		}

  		// Walking backwards outDegree times pairs each edge with its cyclic neighbour. For edges
  		// a, b, c the pairs (right, left) are (a, c), (c, b) and (b, a).
  		ec.reset();
  		Edge2 left = ec.edge(), right = null;
  		Edge2 prevLeft = null, prevRight = null;
  		Edge2 topLeft = null, topRight = null;
  		ArrayList segBS = new ArrayList();
  		
  		for( int i=0; i < v.outDegree(); i++ ){
  			ec.cyclicPrev();
  			right = left;
  			left = ec.edge();
  			Port p1 = labelGraph.portOf(left);
  			Port p2 = labelGraph.portOf(right);
  			
  		// create a slot for the edge flow
  			Node2 spn1 = g.createNode();
  			Node2 spn2 = g.createNode();
  			cornerNodes.add(spn1);
  			cornerNodes.add(spn2);
  			labels.set(spn1, "NC-L ("+right.source()+","+v+")");
  			labels.set(spn2, "NC-R ("+right.source()+","+v+")");
  			
  		// add the edge connections
  			int weight = edgeWeights.getInt(right);
    		Edge2 spur1 = g.createEdge((Node2) portNodes.get(p1), spn1);
    		Edge2 spur2 = g.createEdge((Node2) portNodes.get(p2), spn2);
  			weights.setInt(spur1, weight);
 				penalties.add( new PenaltyCalculator(spur1, 1) );
 				leftEdges.set(right, spur1);
 				weights.setInt(spur2, weight);
 				penalties.add( new PenaltyCalculator(spur2, 1) );
 				targetEdges.set(right, spur2);

			// add the flow edges connecting to the bend slots
  			Edge2 h1 = g.createEdge(spn1, (Node2) corner.get(right));
  			Edge2 h2 = g.createEdge(spn2, (Node2) corner.get(left));
  			
  			// only h1 gets the default weight
  			weights.set(h1, DEFAULT_WEIGHT);
  			weights.set(h1, DEFAULT_WEIGHT);
					
				// h1 arcs are linked forward and h2 arcs backward around v; after the loop, both
				// sequences are closed into rings from their first to their last arc.
				if( prevLeft != null ){
					prevLinks.set(h1, prevLeft);
					nextLinks.set(prevLeft, h1);
				}						
				if( prevRight != null ){
					nextLinks.set(h2, prevRight);
					prevLinks.set(prevRight, h2);
				}						

				prevRight = h2;
				prevLeft = h1;
				if( topRight == null )
					topRight = prevRight;
				if( topLeft == null )
					topLeft = prevLeft;

		  // both slot edges share one penalty
				PenaltyCalculator pen = new PenaltyCalculator(1);
				pen.addEdge(h2); pen.addEdge(h1);
  			penalties.add(pen);
  			segBS.add(pen);										
					
			// add the fixed edge from center to vertex
				if( bendRequests != null && bendRequests.getBool(right) 
					&& ( labelGraph.isChainNode(right.source()) ) 
				){
					Node2 x = null;
					if( edgeSides.getInt(right) == TOP_SIDE )
						x = spn1;
					else if( edgeSides.getInt(right) == RIGHT_SIDE )
						x = spn2;
					else if( edgeSides.getInt(right) != LEFT_SIDE )
						throw new RuntimeException("Cannot assign kandinsky bend !!!!! " + right);

					if( x != null && right != null && firstEdges.get(right.source()) != null ){
						Edge2 hF = g.createEdge((Node2) edgeNodes.get(labelGraph.siblings().next((Edge2) firstEdges.get(right.source()))), x);
						weights.setInt(hF, weight);
						penalties.add( new PenaltyCalculator(hF, 1) );
						bendCopies.set(right, hF);
					}
				}
  		}
  		constraintLinks.add(segBS);
  		prevLinks.set(topLeft, prevLeft);
  		nextLinks.set(prevLeft, topLeft);
  		nextLinks.set(topRight, prevRight);
  		prevLinks.set(prevRight, topRight);
  	}

// determine line widths between corner nodes
  	for( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ){ Node2 v = nc.node();
  		// For chain nodes, the segment arc of each chain's second edge takes the chain's spacing.
  		// The copy arcs of mirrored incident edges take the spacing of the last priority-2 chain,
  		// or keep the large initial value if there is none.
  		if( !labelGraph.isChainNode(v) )
  			continue;
    	DoublyLinkedList chains = (DoublyLinkedList) nodeChains.get(v);
			int bendWeight = 1073741823;
  		for( BendCursor bc = chains.cursor(); bc.ok(); bc.next() ){
  			EdgeChain chain = (EdgeChain) bc.current();
				int weight = chain.getSpacing().intValue();
				EdgeCursor ec = chain.iterator();
				ec.next();
				weights.setInt((Edge2) segmentEdges.get(ec.edge()), weight);
  		 	if( chain.getPriority() == 2 )
  		 		bendWeight = weight;
  		}
  		for( EdgeCursor ec = v.edges(); ec.ok(); ec.next() ){
  			Edge2 h = (Edge2) bendCopies.get(labelGraph.mirror(ec.edge()));
  			if( h != null )
  				weights.setInt(h, bendWeight);
  		}
  	}
	// move the weight of a corner node's incoming edge to its unweighted outgoing edge
	for( int i=0; i<cornerNodes.size(); i++ ){
    	Node2 cNode = (Node2) cornerNodes.get(i);
    	if( cNode.inDegree() <= 1 && cNode.outDegree() <= 1 
    		&& weights.getInt(cNode.firstInEdge()) > 0 
    		&& weights.getInt(cNode.firstOutEdge()) == 0
    	){
				weights.setInt(cNode.firstOutEdge(), weights.getInt(cNode.firstInEdge()));
				weights.setInt(cNode.firstInEdge(), 0);
    	}	
		}	
// free the corner map
  	graph.disposeEdgeMap(corner);
}
	
// free maps and return
  	graph.disposeEdgeMap(edgeNodes);
  	graph.disposeEdgeMap(edgeSides);
  	
  	// Total amount leaving root, the supply the solver must route to leaf.
  	return cost;
  }

  //////////////////////////////////////////////////////////////////////////////
  
  /**
	 *	Solve the flow network and derive the edge forms
	 */
  protected double computeEdgeCosts(
  	Graph2 g, int cost, EdgeMap weights, Node2[] terminals, 
  	ArrayList penalties, ArrayList constraintLinks, 
  	EdgeMap edgeForms, IntNodeMap labels)
  { 
		Stopwatch sw = new Stopwatch();

		double costPerUnit = -1;
		EdgeMap fb = g.createEdgeMap();
		// The solver fills fb with the flow per arc. Its result, the cost of the flow per unit
		// sent, is returned unchanged.
		costPerUnit = flowSolver.solve(
			g, terminals[0], terminals[1], weights, 
			fb, cost, penalties, constraintLinks, prevLinks, nextLinks);

		sw.stop();
  	
		// Reads six flows per edge e and its mirror m; arcs absent for skipped vertices count as
		// 0. The mirror's string is built from the same six flows, so every bend is counted twice
		// in totalBends.
		for( EdgeCursor nc = graph.edges(); nc.ok(); nc.next() ){ 
			Edge2 e = nc.edge();
			Edge2 m = labelGraph.mirror(e);
  		StringBuffer line = new StringBuffer();
// generate the form description of the kandinsky edge
    	Object p;
	  	int fl1 = (p=leftEdges.get(e)) == null ? 0 : fb.getInt(p),
    		fl2 = (p=targetEdges.get(e))==null ? 0 : fb.getInt(p),
    		fl3 = (p=leftEdges.get(m)) == null ? 0 : fb.getInt(p),
    		fl4 = (p=targetEdges.get(m))==null ? 0 : fb.getInt(p),
    		fl5 = fb.getInt(sourceEdges.get(e)),
    		fl6 = fb.getInt(sourceEdges.get(m));
			appendMark(line, fl2, '<');
			appendMark(line, fl1, '>');
			appendMark(line, fl6, '>');
			appendMark(line, fl5, '<');
			appendMark(line, fl3, '<');
			appendMark(line, fl4, '>');
  		
  	 	totalBends += line.length();

  		edgeForms.set(e, line.toString());
  		
  	  // Bends equal segment flow minus path flow plus one; for example, 3 and 1 give 3. pathFlow
  	  // stays 0 when the target is a dummy or chain node, because no path arc exists there.
  	  int segmentFlow = fb.getInt(segmentEdges.get(e)), 
  		pathFlow = 0;
  		if( !isFixedNode(e.target()) )
  			pathFlow = fb.getInt(pathEdges.get(e));
  	  labelGraph.setBends(e, segmentFlow - pathFlow + 1);
	 	}
// reconnect to the original edges
  	for( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ){ Node2 v = nc.node();
  		if( labelGraph.isChainNode(v) )
				for( EdgeCursor ec = v.edges(); ec.ok(); ec.next() ){
					Edge2 m = labelGraph.mirror(ec.edge());
					if( bendRequests != null && bendRequests.getBool(m) ){
	  				Edge2 firstEdge = (Edge2) firstEdges.get(v);
	  				Edge2 copy = (Edge2) bendCopies.get(m);
	  				int amount;
	  				if( 	copy != null && (amount=fb.getInt(copy)) > 0 ){
	  					labelGraph.setBends(firstEdge, labelGraph.getBends(firstEdge)+amount);
	  					Edge2 edge2 = labelGraph.mirror(m);
	  					String edgeForm1 = (String) edgeForms.get(m);
	  					String edgeForm2 = (String) edgeForms.get(edge2);
	  					EdgeCursor ec2 = v.edgesFrom(edge2);
	  					ec2.cyclicPrev();
	  					Edge2 predEdge = ec2.edge();
	  					Edge2 predMirror = labelGraph.mirror(ec2.edge());
	  					String predForm1 = (String) edgeForms.get(predEdge);
	  					String predForm2 = (String) edgeForms.get(predMirror);
	  					edgeForms.set(predEdge, edgeForm1 + predForm1);
	  					edgeForms.set(predMirror, predForm2 + edgeForm2);
	  					edgeForms.set(m, "");
	  					edgeForms.set(edge2, "");
	  				}
					}
				}
		}
  	// Halved because each bend was counted once from e and once from its mirror.
  	totalBends /= 2;
  	
  // free maps and return
  	graph.disposeEdgeMap(segmentEdges);
   	graph.disposeEdgeMap(pathEdges);
  	graph.disposeEdgeMap(sourceEdges);
  	graph.disposeEdgeMap(targetEdges);
  	graph.disposeEdgeMap(leftEdges);
  	graph.disposeEdgeMap(bendCopies);
  	g.disposeEdgeMap(fb);
  	
  	return costPerUnit;
  }

	/**
	 * Dummy and chain nodes are never given slot or bend nodes and are skipped when path flow is
	 * read.
	 */
	private boolean isFixedNode(Node2 x){
		return labelGraph.isDummyNode(x) || labelGraph.isChainNode(x);
	}
	
 //////////////////////////////////////////////////////////////////////////////
}
