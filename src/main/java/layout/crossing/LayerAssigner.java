package layout.crossing;

import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.EdgeList;
import app.graph.model.IntNodeMap;
import app.graph.model.ListNode;
import app.graph.model.NodeCursor;
import app.graph.model.Node2;
import layout.hierarchic.incremental.Layerer;

/**
 * The <code>LayerAssigner</code> assigns the nodes of the given <code>LayeredGraph</code>
 * to a new <code>Layering</code> using the given <code>layerer</code>.
 */
public class LayerAssigner implements LayerAssignmentStrategy {
	/**
	 * The <code>Layerer</code> which assigns the nodes of the graph to layers
	 */
	private Layerer layerer;

	/**
	 * Creates a new instance of <code>LayerAssigner</code> which uses the given
	 * <code>Layerer</code> to assign the nodes to the layers.
	 * @param layerer the <code>Layerer</code> that assigns the nodes to the layers.
	 */
	public LayerAssigner(Layerer layerer) {
		// Rejecting null here means assignLayers never has to check the layerer.
		if (layerer == null) throw new NullPointerException();
		this.layerer = layerer;
	}
	
	/**
	 * Performs the layer assignment for the given <code>LayeredGraph</code> using the given
	 * <code>Layering</code> and the given <code>EdgeClassifier</code>.
	 * @param graph the <code>LayeredGraph</code> on which the stage operates.
	 * @param layering the <code>Layering</code> that contains the layer assignments.
	 * @param measures the <code>EdgeClassifier</code> which measured the graph.
	 */
	public void assignLayers(Graph2 graph, Layering layering, EdgeClassifier measures) {
		// create the edgelist to store edges
		EdgeList edges = new EdgeList();
		// get the node map for the layer assignments
		IntNodeMap map = graph.createNodeMap();
		// run the layerer to assign nodes to layers
		int layerCount = layerer.assignNodeLayer(graph, map, edges);
		// add a layer to the layering for each level
		for (int li = 0; li < layerCount; li++)
			layering.addLayer((byte) 0, li);
		// assign the nodes to their new layer
		for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
			Node2 node = nodes.node();
			// The layerer has filled map with a layer index for every node; each index must be
			// below layerCount or layerAt fails.
			layering.layerAt(map.getInt(node)).addNode(node);
		}
		// reverse the edges collected by the layerer
		for (ListNode en = edges.firstNode(); en != null; en = en.next())
			graph.reverseEdge((Edge2)en.value());
			
		// give back the layer map
		graph.disposeNodeMap(map);
	}
	
	/**
	 * Returns a reference to the <code>Layerer</code> used for the layer assignment.
	 * @return a reference to the <code>Layerer</code> used for the layer assignment.
	 */
	public Layerer getLayerer() {
		return layerer;
	}
	
	/**
	 * Sets the <code>Layerer</code> which assigns the nodes to the layers to the given one. 
	 * @param layerer the new <code>Layerer</code> that assigns the nodes to the layers.
	 */
	public void setLayerer(Layerer layerer) {
		// Same rule as the constructor: the layerer is never null once set.
		if (layerer == null) throw new NullPointerException();
		this.layerer = layerer;
	}
}
