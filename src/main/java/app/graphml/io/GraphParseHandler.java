package app.graphml.io;

import app.graph.model.Node2;
import app.graph.model.NodeList2;
import app.graphml.GraphReader;
import app.view.Figure;
import app.view.RealizedGraph;
import app.view.ShapeGroup;
import app.view.hierarchy.GraphHelper;
import app.view.hierarchy.InsetsAware;

import java.awt.Insets;
import java.io.IOException;
import java.util.Map;

/**
 * A parse handler for inner graphs of nodes.
 */
public class GraphParseHandler extends NodeParser {
	protected ParserFactory factory;

	protected Node2 innerNode;

	protected RealizerParser realizerParser;

	/**
	 * Creates a GraphParseHandler that uses the given factory.
	 * 
	 * @param g
	 *            is the current graph.
	 * @param m
	 *            is the current node map.
	 * @param y
	 *            is the current realizer handler.
	 * @param p
	 *            is the factory to use recursively.
	 */
	public GraphParseHandler(RealizedGraph g, Map m, RealizerParser y,
			ParserFactory p) {
		super(g, m);
		factory = p;
		realizerParser = y;
	}

	/**
	 * Clears all attributes and removes the inner node, if any.
	 */
	public void clearAttributes() {
		super.clearAttributes();
		innerNode = null;
	}

	/**
	 * Overrides super to create a new child handler for a top-level graph
	 * element.
	 */
	public void startElement(String s) {
		// Only a graph element directly inside this node creates a folder node and a parser for
		// its inner graph. Without a helper, nothing special is done.
		if (depth == 0 && ("graph".equals(s))) {
			GraphHelper helper = GraphHelper.forGraph(graph);
			if (helper != null) {
				innerNode = helper.createFolderNode(graph);
				RealizedGraph g = (RealizedGraph) helper.getInnerGraph(innerNode);
				ElementParser c = (ElementParser) factory.graphParser(g,
						realizerParser);
				// The nested graph parser is registered under this node's id and added before
				// super.startElement runs, so it handles this element.
				realizerParser.nodeParsers.put(attributes.get("id"), c);
				addChild(s, c);
			}
		}
		super.startElement(s);
	}

	/**
	 * Overrides super to register inner graph and group nodes in the node map.
	 */
	public void finish() {
		// Handles nodes with a graphUrl but no nested graph element
		String url = (String) attributes.get("graphUrl");
		// graphUrl is used only when no nested graph element already created the folder node.
		if (url != null && innerNode == null) {
			GraphHelper helper = GraphHelper.forGraph(graph);
			if (helper != null) {
				innerNode = graph.addNode();
				helper.convertToFolderNode(innerNode);
				RealizedGraph inner = (RealizedGraph) helper
						.getInnerGraph(innerNode);
				try {
					new GraphReader().read(inner, url);
				} catch (IOException e) {
					System.err.println("Could not load inner graph " + e);
					// If the read fails, innerNode is reset, so the node is treated as a group or
					// plain node below.
					innerNode = null;
				}
			}
		}

		if (innerNode != null) {
			GraphHelper helper = GraphHelper.forGraph(graph);
			// When graphics were parsed, the folder's realizer is rebuilt from that shape and its
			// insets are applied. Otherwise the folder's own realizer becomes the shape.
			if (shape != null) {
				addLabels();
				replaceChild(innerNode, shape);
				applyInsets(graph.getNodeRealizer(innerNode));
			} else {
				shape = graph.getNodeRealizer(innerNode);
				addLabels();
			}
			nodeMap.put(attributes.get("id"), innerNode);
		} else if (attributes.containsKey("isGroup")
				&& ("1".equals(attributes.get("isGroup")) || getBoolean("isGroup"))) {
			GraphHelper helper = GraphHelper.forGraph(graph);
			if (helper != null) {
				innerNode = helper.createGroupNode(graph);
				if (shape != null) {
					addLabels();
					replaceChild(innerNode, shape);
					applyInsets(graph.getNodeRealizer(innerNode));
				} else {
					shape = graph.getNodeRealizer(innerNode);
					addLabels();
				}
				nodeMap.put(attributes.get("id"), innerNode);
			} else
				super.finish();
		} else
			super.finish();

		Object gid = attributes.get("gid");
		if (gid != null) {
			NodeList2 l = (NodeList2) realizerParser.groupMembers.get(gid);
			// Member lists are created on demand, one per gid.
			if (l == null) {
				l = new NodeList2();
				realizerParser.groupMembers.put(gid, l);
			}
			// Collects the parsed node under its group id
			l.add(getValue());
		}
	}

	/**
	 * Applies the border insets read from the graphics data.
	 */
	void applyInsets(Figure r) {
		// For a ShapeGroup, the insets go to its active figure.
		if (r instanceof ShapeGroup)
			r = ((ShapeGroup) r).getActive();

		if (r instanceof InsetsAware) {
			InsetsAware s = (InsetsAware) r;
			Insets i = new Insets(0, 0, 0, 0);
			i.top = graphicsParser.getInt("topBorderInset");
			i.bottom = graphicsParser.getInt("bottomBorderInset");
			i.left = graphicsParser.getInt("leftBorderInset");
			i.right = graphicsParser.getInt("rightBorderInset");
			s.setInsets(i);
		}
	}

	void replaceChild(Node2 n, Figure r) {
		if (graph.getNodeRealizer(n) instanceof ShapeGroup) {
			ShapeGroup group = (ShapeGroup) graph.getNodeRealizer(n);
			Figure active = group.getActive();

			for (int i = 0; i < group.childCount(); i++) {
				Figure child = group.childAt(i);
				// Every child is replaced by a copy built from r. The active child is matched by
				// identity, so its copy at the same index becomes active.
				group.setChildAt(i, child.createCopy(r));

				if (child == active)
					group.setActive(group.childAt(i));
			}
		} else
			graph.setNodeRealizer(n, graph.getNodeRealizer(n).createCopy(r));
	}

	/**
	 * For folder and group nodes, the created node is returned instead of the value from super.
	 */
	public Object getValue() {
		if (innerNode != null)
			return innerNode;
		return super.getValue();
	}

}
