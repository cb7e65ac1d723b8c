/*
 * Node model whose initialize call, which must come before the other queries, sets every node
 * contained in the LabelGraph to a square of 1.5 times nodeSize. It also takes maxSpan as the
 * largest of eight extent entries across those nodes, with 1 as the minimum. Every node then
 * reports maxSpan as its width and height, the model width is twice that, and the top and bottom
 * port counts are 2.
 */
package layout.kandinsky;

import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.layout.Graph2;
import app.layout.orthogonal.core.LabelGraph;
import app.util.DebugLog;

class KandinskyNodeModel 
	implements NodeModel
{
	private int
		portCount = 0,
		nodeSize,
		maxSpan;
	private LabelGraph
		graph;

	//////////////////////////////////////////////////////////////////////////////
	
	public KandinskyNodeModel( int nodeSize ){
		this.nodeSize = nodeSize;
	}
	public boolean isReversed(){
		return false;
	}
	
//	----------------------------------------------------------------------------
	public void initialize( LabelGraph g ){

		DebugLog.log(this, "Kandinsky Node Model !");

		this.graph = g;
		this.maxSpan = 1;
		
		Graph2 lg = g.getGraph();
	
		for( NodeCursor nc = g.getGraph().nodes(); nc.ok(); nc.next() ){
			Node2 v= nc.node();
			if( g.contains(v) ){
				lg.setSize( nc.node(), nodeSize*1.5, nodeSize*1.5 );
	
				// Only columns 0 and 2 of the first four extent rows feed maxSpan.
				int x[][] = g.getExtents(v);
				maxSpan = Math.max(maxSpan, x[0][0]);
				maxSpan = Math.max(maxSpan, x[1][0]);
				maxSpan = Math.max(maxSpan, x[2][0]);
				maxSpan = Math.max(maxSpan, x[3][0]);
				maxSpan = Math.max(maxSpan, x[0][2]);
				maxSpan = Math.max(maxSpan, x[1][2]);
				maxSpan = Math.max(maxSpan, x[2][2]);
				maxSpan = Math.max(maxSpan, x[3][2]);
			}
		}
		
		// Set only after the scan, so both port getters return 0 before initialize runs.
		portCount = 2;
	}

	public boolean containsNode(Node2 v){ return graph.contains(v); }
	public int getTopPorts(Node2 v){ return portCount; }
	public int getBottomPorts(Node2 v){ return portCount; }

	public boolean acceptsNode(Node2 v){ return containsNode(v); }
	public double getWidth(){ return 2*maxSpan; };
	public int getMinSpacing(){ return 2; }
	public boolean supportsBends(){ return true; }
	public void reset(){}
	public int getNodeWidth(Node2 v){ return maxSpan; }
	public int getNodeHeight(Node2 v){ return maxSpan; }

}
