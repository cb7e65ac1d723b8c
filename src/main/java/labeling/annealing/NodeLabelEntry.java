package labeling.annealing;

import app.geom.NodeBox;
import app.geom.Point3;
import app.graph.layout.Graph2;
import app.graph.layout.LayoutModel;
import app.graph.layout.NodeLabel;
import app.graph.layout.NodeLayout;
import app.graph.model.Node2;

/**
 * This class represents a label of a node.
 */
class NodeLabelEntry extends Label2 {
	/** Distance between a free label and its node. */
	private static final double GAP = 2;

	NodeLabel labelLayout;

	Node2 node;

	public NodeLabelEntry(int id, NodeLabel labelLayout, Node2 node) {
		super(id);
		this.labelLayout = labelLayout;
		this.node = node;
	}

	public void place(Graph2 graph) {
		NodeLayout n = graph.getNodeLayout(node);
		NodeBox box = labelLayout.box();
		// Cleared so that calling place again replaces the candidates instead of adding to them.
		shapes.clear();
		// A fixed label keeps the one position its model gives for its current parameter, or its
		// box when it has no model.
		LayoutModel model = labelLayout.layoutModel();
		if (isFixed()) {
			Point3 p = model == null ? new Point3(box.x, box.y)
					: model.place(box, n, labelLayout.offset());
			// The candidate of a fixed label carries the current offset as its parameter.
			shapes.add(new LabelCandidate(new NodeBox(p.x, p.y, box.width, box.height),
					labelLayout.offset(), node, true));
			return;
		}
		// A free label with a model may go to every place its model offers.
		if (model != null) {
			Object[] offsets = model.parameters(box, n, labelLayout.offset());
			for (int i = 0; i < offsets.length; i++) {
				Point3 p = model.place(box, n, offsets[i]);
				shapes.add(new LabelCandidate(new NodeBox(p.x, p.y, box.width, box.height),
						offsets[i], node, false));
			}
			return;
		}
		// Free labels may go to the eight places around the node: above and below its middle
		// first, then beside it, then at the corners.
		double[] xs = { -box.width - GAP, (n.getWidth() - box.width) / 2, n.getWidth() + GAP };
		double[] ys = { -box.height - GAP, (n.getHeight() - box.height) / 2, n.getHeight() + GAP };
		// Candidates are added column by column (left, middle, right), so the list is not in order
		// of weight.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				// The middle of both rows would put the label over the node's centre.
				if (i == 1 && j == 1)
					continue;
				double weight = i == 1 ? 1.0 : j == 1 ? 0.9 : 0.8;
				LabelPosition pos = new LabelPosition(xs[i], ys[j], weight);
				shapes.add(new LabelCandidate(new NodeBox(n.getX() + xs[i], n.getY() + ys[j],
						box.width, box.height), pos, node, false));
			}
		}
	}

	public void applyPlacement() {
		// Without candidates the offset stays as it is.
		if (!shapes.isEmpty())
			labelLayout.setOffset(((LabelCandidate) shapes.getFirst()).getObject());
	}

	public String toString() {
		return labelLayout.toString();
	}
}
