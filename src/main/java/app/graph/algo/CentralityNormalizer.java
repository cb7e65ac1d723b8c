package app.graph.algo;

import app.graph.model.BoolDataProvider;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.EdgeCursor;

class CentralityNormalizer {
	/**
	 *  stores for every node v the reciprocal of the summed path values from v
	 */
	static void weightedClosenessCentrality(Graph2 g, IntNodeMap c, BoolDataProvider weight, boolean directed) {
		// Slots are filled in cursor order starting at 0, not by edge index.
		double [] w = new double[g.edgeCount()];                               //  compute table of weights
		int i = 0;
		EdgeCursor crs = g.edges();
		while(crs.ok()) {
			w[i++] = weight.getDouble(crs.edge());
			crs.next();
		}
		int s =  g.nodeCount();
		double [][] paths =    new double[s][s];
		PathCounter.allPairsJohnson(g,directed,w,paths);
		NodeCursor nodes = g.nodes();
		// Row v is matched to the v-th node of the cursor, which assumes node indices run 0..s-1
		// with no gaps. The result is 1 divided by the row sum.
		for(int v=0; v!=s; v++) {
			double norm = 0;
			for(int x=0; x!=s; x++)
				norm += paths[v][x];
			c.set(nodes.node(), 1 / norm);
			nodes.next();
		}
	}

	/**
	 * this computes the same normalization for the nodes of g, one source node at a time
	 */

	static void closenessCentrality(Graph2 g, IntNodeMap c, boolean directed) {
		double [] dist = new double[g.nodeCount()];
		NodeCursor crs = g.nodes(); 
		while(crs.ok()) {
			Node2 n = crs.node();
			double norm  =0;
			// Dist is reused for every source node and relies on bfsDistances overwriting all of
			// its slots.
			PathCounter.bfsDistances(g,n,directed,dist);
			for(int i = 0; i != g.nodeCount(); i++)
				norm += dist[i];
			c.set(n, 1  /  norm);
			crs.next();
		}
	}
}
