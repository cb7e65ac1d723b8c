package app.routing.order;

import app.graph.layout.base.OrdererBase;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeList2;

import java.util.ArrayList;

/**
 * Orders nodes by lowest remaining in-degree, placing a node only once it has no unplaced fixed
 * incoming edges left.
 */
public class BaseOrderer extends OrdererBase {

    // marks the fixed edges with the value 1
    protected BoolDataProvider edgeFilter; 
	  
	  // number of fixed incoming edges of each node
	  protected int[] fixedCount;

	  /** 
	   * Allocates local data for the algorithm.
	   */
	  public void initGraph(Graph2 G) {
		  super.initGraph(G);

		  // Sized by G.nodeCount() and indexed by node index; it is refilled by initCounts.
		  fixedCount = new int[G.nodeCount()];		  
	  }
	  
	  /**
	   * Sets the filter that marks the fixed edges.
	   */
	  public void setEdgeFilter(BoolDataProvider edgeFilter) {
		  this.edgeFilter = edgeFilter;
	  }
	  
	  protected void initCounts() {
		  super.initCounts();
		  
		  // Resets the counts so a repeated run does not add to counts left from the previous one.
		  for (int i = 0; i < graph.nodeCount(); i++)
			  fixedCount[i] = 0;
		  
		  // count the fixed incoming edges of each node
		  EdgeCursor ec = graph.edges();
		  while(ec.ok()) {
		      Edge2 e = ec.edge();
		      // Only the target end of a fixed edge is counted, so the edge blocks its target
		      // until the source is placed.
		      if (edgeFilter.getInt(e) == 1)
		    	  fixedCount[e.target().index()]++;
		      ec.next();
		  }
	  }
	  
	  /**
	   * Fills candidates with the nodes of pool that have no remaining
	   * fixed incoming edges and the minimal degree.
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
	        // Uses <= so a counter already at or below zero still qualifies.
	        if (fixedCount[z.index()] <= 0) {
	          // A strictly smaller in-degree restarts the list; ties stay in pool order, so
	          // in-degrees 3, 1, 1 select the last two nodes.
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
		 * Places one candidate and returns its unplaced out-neighbours in affected.
		 */
		public void advance(ArrayList pool, ArrayList candidates, ArrayList affected, NodeList2 order ) {
	      Node2 newNode = null;
	      if (useOrdering)
	      	newNode = selectNode(candidates);
	      else
	      	newNode = (Node2)candidates.get(0);
	    
	     // remove this node from the pool
	      int nni = pool.indexOf(newNode);
	      if(nni >= 0) 
	      	pool.remove(nni);
	      order.add(newNode);
	      
	      affected.clear();
	      
	      // Set before the loop, so placed nodes keep their counters unchanged.
	      placed[newNode.index()] = true;
	      
	      EdgeCursor iec = newNode.outEdges();
	      while(iec.ok()) {
	        Edge2 e = iec.edge();
	        Node2 neig = e.opposite(newNode);
	        int  cni2 = neig.index();
	        // Only unplaced neighbours lose a fixed count and in-degree, and only they are
	        // reported as affected.
	        if (!placed[cni2]) {
	          if (edgeFilter.getInt(e) == 1) {
	        	  fixedCount[cni2]--;
	          }
	          inDegree[cni2]--;
	          affected.add(neig);
	        } 
	        iec.next();
	      }
		} 
}
