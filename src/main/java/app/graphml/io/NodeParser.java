/*
 * Builds one graph node per node element. The graphics child supplies the node's shape, and each
 * LabelGraphics child adds one label attribute map. finish then adds a node from that shape, or
 * from a copy of the graph's default model, and applies the labels. It registers the node in the
 * shared node map under its id, or under its name when no id is present.
 */
package app.graphml.io;

import app.graph.model.Node2;
import app.view.Figure;
import app.view.NodeLabel;
import app.view.RealizedGraph;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class NodeParser extends ElementParser {
	private static Hashtable nodeShapeCodes = new Hashtable(11);

	static {
		nodeShapeCodes.put("c", new Byte((byte) 100));
		nodeShapeCodes.put("n", new Byte((byte) 108));
		nodeShapeCodes.put("nw", new Byte((byte) 104));
		nodeShapeCodes.put("ne", new Byte((byte) 105));
		nodeShapeCodes.put("w", new Byte((byte) 111));
		nodeShapeCodes.put("sw", new Byte((byte) 107));
		nodeShapeCodes.put("s", new Byte((byte) 109));
		nodeShapeCodes.put("se", new Byte((byte) 106));
	}

	protected Figure shape;
	protected ShapeNodeParser graphicsParser;
	protected RealizedGraph graph;
	protected Map nodeMap;
	protected LabelConfigurator labelParser;
	private Node2 node2;
	private List labels = new ArrayList();

	public NodeParser(RealizedGraph graph, Map nodeMap) {
		this.nodeMap = nodeMap;
		this.graph = graph;
		graphicsParser = new ShapeNodeParser(graph.getUrl());
		labelParser = new LabelConfigurator();
		addChild("LabelGraphics", labelParser);
		addChild("graphics", graphicsParser);
	}

	/**
	 * One instance is reused for every node element, so the shape, node and collected labels from
	 * the previous node must be dropped here.
	 */
	public void clearAttributes() {
		super.clearAttributes();
		shape = null;
		node2 = null;
		labels.clear();
	}

	public void childEnded(ElementParser child) {
		if (child == graphicsParser) {
			shape = graphicsParser.getShape();
		} else if (child == labelParser) {
			labels.add(labelParser.getValue());
			// The label parser is also reused, so its properties are reset after each label's map
			// is saved.
			labelParser.resetProperties();
		}
	}

	protected void addLabels() {
		if (shape == null)
			return;
		String text = getString("label");
		if (text.length() > 0)
			shape.setText(text);
		if (labelParser != null)
			for (int i = 0; i < labels.size(); i++) {
				Map attrs = (Map) labels.get(i);
				if (shape.getLabelCount() < i + 1)
					shape.addLabel(shape.createLabel());
				NodeLabel label = shape.getLabelAt(i);
				labelParser.setProperties(attrs);
				labelParser.applyAttributes(label);
				if ("index_label".equals(attrs.get("type")))
					label.setLabelText(Integer.toString(getInt("id")));
			}

	}

	public void finish() {
		if (shape == null)
			shape = graph.getNodeModel().copy();
		node2 = graph.addNodeFromModel(shape);

		addLabels();
		Object id = attributes.get("id");
		if (id != null)
			nodeMap.put(id, node2);
		else {
			Object name = attributes.get("name");
			if (name != null)
				nodeMap.put(name, node2);
		}
	}

	public Object getValue() {
		return node2;
	}

}
