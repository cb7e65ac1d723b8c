package app.routing.order;

import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;

import java.util.ArrayList;

/**
 * Orders the nodes so that nodes on fixed route edges are placed by walking the route backwards,
 * and every other node is placed by lowest remaining in-degree.
 */
public class RouteOrderer extends BaseOrderer {
  
  // nodes incident to a fixed edge of the route
  boolean[] fixedNodes; 
  
  // number of fixed route edges at each node
  int[] fixedInCount;
  
  
  // number of fixed edges entering each node that are not part of the route
  int[] pendingCount;
  
  
  
  // visited[i] == true <=> node i is already in the order
  boolean[] visited;
  
  // onQueue[i] == true <=> node i has been taken from the ready queue
  boolean[] onQueue;
  
  // nodes without fixed route edges that still have to be ordered
  ArrayList deferred;

  // true <=> a node became ready during the last advance step
  boolean newReady;
  
  // queue of nodes waiting to be placed into the order
  NodeList2 ready;
  
  // provides informations about the edges of the route
  BoolDataProvider routeFilter;

	
  /**
   * Must be set before order; a true value marks an edge as part of the route.
   */
  public void setRouteFilter(BoolDataProvider routeFilter) {
	  this.routeFilter = routeFilter;
  }
  
	/**
	 * Appends to _order and stops once it holds graph.nodeCount() nodes, so the list has to start
	 * empty.
	 */
	private NodeList2 orderNodes(NodeList2 _order) {
		NodeCursor nc;
		
		// Must run first, because the phases below read fixedNodes, fixedInCount and pendingCount.
		initCounts();    

	    // First Phase: collect the fixed start nodes and the deferred nodes
	    ready = new NodeList2();
		// Nodes that touch no fixed route edge are never queued; they are only placed in the third
		// phase.
		deferred = new ArrayList();
		NodeList2 fixedSourceNodes = new NodeList2();
		
  	nc = graph.nodes();
	    while (nc.ok()) { 
	    	Node2 v = nc.node();
	    	// A fixed node with no fixed route edges counted at it is taken as a start of the
	    	// route.
	    	if ((fixedNodes[v.index()]) && (fixedInCount[v.index()] == 0))
		      fixedSourceNodes.add(v);
		    if (!fixedNodes[v.index()])
		      deferred.add(v);
		    nc.next();
	    }
	    
	    nc = fixedSourceNodes.cursor();
	    // The sorted cursor is a copy, so queue order follows the ordering rather than graph
	    // order.
	    if (useOrdering) {
	    	nc = sortNodes(nc);
	    }
		    while(nc.ok()) {
		      ready.add(nc.node());
		      nc.next();
		    } 
		    
	    // Second Phase: visit each node reachable from the ready nodes.
	    visited = new boolean[graph.nodeCount()];
		onQueue = new boolean[graph.nodeCount()];
		
		// Alternates two steps until every node is placed: drain the ready queue, then place
		// deferred nodes until one of them makes a queued node ready again.
		while (_order.size() < graph.nodeCount()) {
		    while (!ready.isEmpty()) {
		      Node2 v = ready.removeFirst();
		      // Marked even when the node is not placed yet, so isReady can queue it again once
		      // its pending count reaches zero.
		      onQueue[v.index()] = true;
		      // A node that still has pending fixed edges is dropped for now; it returns through
		      // isReady.
		      if (pendingCount[v.index()] == 0) {
		        _order.add(v);
		        // Reaching a placed node a second time through route edges is treated as an error
		        // and never places it twice.
		        if (visited[v.index()])
		          throw new RuntimeException("UpwardGT: already seen node " + v);
		        visited[v.index()] = true;
		        // queue the sources of the incoming route edges
		        EdgeCursor ncin;
		        if (useOrdering)
		          ncin = sortEdges(v.inEdges());
		        else
		          ncin = v.inEdges();
		        
		        // Walks the route backwards: the source of each incoming route edge is queued
		        // after its target.
		        while(ncin.ok()) {
		          Edge2 incoming = ncin.edge();
		          if (routeFilter.getBool(incoming)) {
		        	  Node2 out_node = incoming.source();
			          ready.add(out_node);
		          }
		          ncin.next();
		        }
		        
		        // then update the counters of the neighbours
		        EdgeCursor ncout = v.outEdges();
		        
		        while(ncout.ok()) {
		          Edge2 outgoing = ncout.edge();
		          Node2 outNode = outgoing.opposite(v);
		          int opi = outNode.index();
		          
		          if (!visited[opi] && isDeferredEdge(outNode, outgoing)) {
		            pendingCount[opi]--;
		            if (isReady(outNode))
		              ready.add(outNode);
		          }
		          // Decremented for every out-neighbour, placed or not, so selectCandidates sees
		          // the in-degree that remains.
		          inDegree[opi]--;
		          ncout.next();
		        } 
		      } 
		    } 
		    // Third Phase: ready is empty, continue with the deferred nodes
		    
		    newReady = false;
		    // Stops as soon as advance queues a ready node, so route nodes are placed before more
		    // deferred nodes.
		    while (!deferred.isEmpty() && !newReady) {
		      // first look for the next candidate among the affected nodes
		      selectCandidates(affectedNodes, candidateNodes);
		      
		      // Nodes next to the last placed node are preferred; the whole deferred pool is
		      // searched only if none of them qualifies.
		      if (candidateNodes.isEmpty())
		        selectCandidates(deferred, candidateNodes);
		      
		      // Deferred nodes remain but none has a zero pending count.
		      if (candidateNodes.isEmpty())
		        throw new RuntimeException("UpwardGT: Graph contains a directed circle");      
		      
		      advance(deferred, candidateNodes, affectedNodes, _order);
		    } 
		    if (ready.isEmpty() && deferred.isEmpty() && _order.size() < graph.nodeCount())
		      throw new RuntimeException("UpwardGT: Graph contains a directed circle");
		}//while
	    return _order; 
	}

	/**
	 * Replaces the inherited counting with route-based counters, all sized by graph.nodeCount().
	 */
	protected void initCounts() {
	    fixedNodes = new boolean[graph.nodeCount()];
		inDegree = new int[graph.nodeCount()];
		fixedInCount = new int[graph.nodeCount()];
		pendingCount = new int[graph.nodeCount()];
		
		NodeCursor nc = graph.nodes();
	    while(nc.ok()) { // initialize the counters
	      Node2 v = nc.node();
	      int fixedDeg = 0, deferredDeg = 0;
	      // edges() covers in- and out-edges; fixedDeg counts only the route edges leaving v.
	      EdgeCursor ec = v.edges();
	      while(ec.ok()) {
	        Edge2 e = ec.edge();
	        if (isFixedEdge(e)) {
	        	if(routeFilter.getBool(e)) {
	        		Node2 x = e.source();
	        		Node2 y = e.target();
	        		if (x == v) fixedDeg++;
			        fixedNodes[x.index()] = true;
			        fixedNodes[y.index()] = true;
	        	} else if (e.target() == v) deferredDeg++;
	        }
	        ec.next();
	      }
	      inDegree[v.index()] = v.inDegree();
	      fixedInCount[v.index()] = fixedDeg;
	      pendingCount[v.index()] = deferredDeg;
	      nc.next();
	    }		
	}

	/**
	 * Fills candidates with the nodes of pool that have no pending
	 * edges and the minimal degree.
	 * 
	 * @param pool n list of nodes for the selection
	 * @param candidates filled with the selected nodes
	 */
	protected void selectCandidates(ArrayList pool, ArrayList candidates) {
		candidates.clear();
	    int minA = Integer.MAX_VALUE;
	    for(int i = 0; i < pool.size(); i++) { 
	      Node2 z = (Node2)pool.get(i);
	      int a = inDegree[z.index()];
	      // Uses <= so a counter driven below zero still qualifies.
	      if (pendingCount[z.index()] <= 0) {
	        // A strictly smaller in-degree restarts the list; ties are kept in pool order.
	        // In-degrees 2, 1, 1 select the second and third node.
	        if (a < minA) {
	          minA = a;
	          candidates.clear();
	        }
	        if (a == minA)
	          candidates.add(z);
	      } 
	    } 
	}
	

	/**
	 * Places one candidate, updates its neighbours and records in affected the non-fixed ones
	 * still unplaced.
	 */
	public void advance(ArrayList leftOver, ArrayList candidates, ArrayList affected, NodeList2 order ) {
	    Node2 newNode = null;
	    if (useOrdering)
	    	newNode = selectNode(candidates);
	    else
	    	newNode = (Node2)candidates.get(0);
	    
	    // remove this node from the leftOver set
	    int nni = leftOver.indexOf(newNode);
	    // indexOf returns -1 if the node is not in leftOver; it is still added to the order.
	    if(nni >= 0) 
	    	leftOver.remove(nni);
	    order.add(newNode);
	    visited[newNode.index()] = true;

	    affected.clear();
	    EdgeCursor ec = newNode.outEdges();
	    while(ec.ok()) {
	      Edge2 e = ec.edge();
	      Node2 neig = e.opposite(newNode);
	      int  cni2 = neig.index();
	      if (!visited[cni2]) {
	        if (isDeferredEdge(neig, e)) {
	          pendingCount[cni2]--;	          
	          if (isReady(neig)){
	            ready.add(neig); 
	            // Tells the third-phase loop to return to draining the ready queue.
	            newReady = true;
	          }
	        } 
	        if(!fixedNodes[cni2])
	        	affected.add(neig);        
	      } 
	      // Also decremented for placed neighbours, as in the second phase.
	      inDegree[cni2]--;
	      ec.next();
	    }
	} 

	
  /**
   * Consumes the given cursor and returns a cursor over a sorted copy.
   */
  private EdgeCursor sortEdges(EdgeCursor edgeCursor) {
	    Edge2[] edges = (Edge2[]) new EdgeList(edgeCursor).toArray(new Edge2[0]);
	    ordering.sort(edges);
	    EdgeCursor ec = new EdgeList(edges).cursor();
	    return ec;
  }

  private NodeCursor sortNodes(NodeCursor nodeCursor) {
	    Node2[] nodes = (Node2[]) new NodeList2(nodeCursor).toArray(new Node2[0]);
	    ordering.sort(nodes);
	    NodeCursor nc = new NodeList2(nodes).cursor();
	    return nc;
  }
  
    
  /**
   * onQueue makes sure only a node already taken from the queue once is queued again here;
   * reaching zero pending edges alone is not enough.
   */
  private boolean isReady(Node2 node) {
    return (fixedNodes[node.index()] && 
			  onQueue[node.index()] && pendingCount[node.index()] == 0);
  }
  
  private boolean isDeferredEdge(Node2 node, Edge2 e) {
    return ((!this.routeFilter.getBool(e)) && isFixedEdge(e) && e.target() == node);
  }
  
  /**
   * Only the int value 1 counts as fixed.
   */
  private boolean isFixedEdge(Edge2 e) {
    return edgeFilter.getInt(e) == 1;
  }
  
  public void order(NodeList2 _order) {
	// Stale entries would make orderNodes stop before all nodes are placed.
	_order.clear(); 
    orderNodes(_order);
  }

}
