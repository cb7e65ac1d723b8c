package layout.hierarchic.incremental;

import app.graph.model.BoolDataProvider;
import app.graph.model.IntNodeMap;
import app.graph.model.NodeList2;
import app.graph.layout.Graph2;

/**
 * Interface to be implemented by graph drawer classes.
 */
public interface Drawer {
	/**
	 * Key under which node left border offset can be registered in a graph.
	 */
	public static final Object NODE_BORDER_LEFT = "y.layout.hierarchic.Drawer.NODE_BORDER_LEFT";

	/**
	 * Key under which node right border offset can be registered in a graph.
	 */
	public static final Object NODE_BORDER_RIGHT = "y.layout.hierarchic.Drawer.NODE_BORDER_RIGHT";

	/**
	 * Key under which node top border offset can be registered in a graph.
	 */
	public static final Object NODE_BORDER_TOP = "y.layout.hierarchic.Drawer.NODE_BORDER_TOP";

	/**
	 * Key under which node bottom border offset can be registered in a graph.
	 */
	public static final Object NODE_BORDER_BOTTOM = "y.layout.hierarchic.Drawer.NODE_BORDER_BOTTOM";

	/**
	 * Key under which node distance can be registered in a graph.
	 */
	public static final Object NODE_DISTANCE = "y.layout.hierarchic.Drawer.NODE_DISTANCE";

	/**
	 * Draws a graph, the nodes of which are already assigned to a sequence of
	 * layers.
	 * 
	 * @param g
	 *            the graph to be drawn
	 * @param layerSequence
	 *            node sequence on each layer
	 * @param mirroredEdges
	 *            edges that are mirrored inside the given layer sequence
	 */
	public void draw(Graph2 g, NodeList2[] layerSequence,
			BoolDataProvider mirroredEdges);

	/**
	 * Sets the map that takes nodes to layer indices.
	 * 
	 * @param layerIndex the map that takes nodes to layer indices
	 */
	public void applyLayers(IntNodeMap layerIndex);

	/**
	 * Specifies the minimum desired distance between two nodes.
	 * 
	 * @param nodeDistance distance value
	 */
	public void setNodeDistance(double nodeDistance);

	/**
	 * Specifies the left drawing border which should be kept free of objects.
	 * 
	 * @param leftBorder left border x-pos in generalized drawing coordinates
	 */
	public void setLeftBorder(double leftBorder);

	/**
	 * Specifies the right drawing border which should be kept free of objects.
	 * 
	 * @param rightBorder right border x-pos in generalized drawing coordinates
	 */
	public void setRightBorder(double rightBorder);

	/**
	 * Specifies the top drawing border which should be kept free of objects.
	 * 
	 * @param topBorder top border y-pos in generalized drawing coordinates
	 */
	public void setTopBorder(double topBorder);
}
