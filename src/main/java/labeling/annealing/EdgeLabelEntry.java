package labeling.annealing;

import app.geom.EdgeLayout;
import app.geom.EdgeLayoutCursor;
import app.geom.NodeBox;
import app.geom.Point3;
import app.graph.layout.EdgeLabel;
import app.graph.layout.EdgeLabelLayouter;
import app.graph.layout.Graph2;
import app.graph.layout.GraphLayoutUtils;
import app.graph.layout.NodeLayout;
import app.graph.model.Edge2;

/**
 * This class represents a label of an edge.
 */
class EdgeLabelEntry extends Label2 {
	/** Distance between a free label and its edge segment. */
	private static final double GAP = 2;

	/**
	 * Contains the edge label layout this label is connected to.
	 */
	EdgeLabel labelLayout;

	/** The edge the label belongs to. */
	Edge2 edge;

	/**
	 * Creates a new EdgeLabelEntry.
	 * 
	 * @param id
	 *            the numerical id of the label
	 * @param labelLayout
	 *            the edge label layout the label is connected to
	 */
	public EdgeLabelEntry(int id, EdgeLabel labelLayout, Edge2 edge) {
		super(id);
		// Marks this entry as an edge label.
		kind = 1;
		this.labelLayout = labelLayout;
		this.edge = edge;
	}

	public void place(Graph2 graph) {
		EdgeLabelLayouter model = labelLayout.layouter();
		Edge2 e = edge;
		NodeBox box = labelLayout.box();
		NodeLayout source = graph.getNodeLayout(e.source());

		// A fixed label gets exactly one candidate, computed at its current parameter; with no
		// model, shapes is left as it was.
		if (isFixed()) {
			if (model != null) {
				Point3 pos = model.place(box, graph.getEdgePath(e), source,
						graph.getNodeLayout(e.target()), labelLayout.offset());
				shapes.clear();
				shapes.add(new LabelCandidate(new NodeBox(pos.x, pos.y, box.width, box.height),
						labelLayout.offset(), e, true));
			}
		} else if (model != null) {
			// A free label with a model gets one candidate for each place its model offers.
			Object[] offsets = model.parameters(box, graph.getEdgePath(e), source,
					graph.getNodeLayout(e.target()), labelLayout.offset());
			shapes.clear();
			for (int i = 0; i < offsets.length; i++) {
				Point3 pos = model.place(box, graph.getEdgePath(e), source,
						graph.getNodeLayout(e.target()), offsets[i]);
				shapes.add(new LabelCandidate(new NodeBox(pos.x, pos.y, box.width, box.height),
						offsets[i], e, false));
			}
		} else {
			// Free labels may go on both sides of the middle of each segment of the route; the
			// parameter is the offset from the source node's corner.
			shapes.clear();
			EdgeLayoutCursor elc = GraphLayoutUtils.computeEdgeRoute(graph, e).segments();
			for (; elc.ok(); elc.next()) {
				EdgeLayout seg = elc.segment();
				double mx = (seg.getStart().x + seg.getEnd().x) / 2;
				double my = (seg.getStart().y + seg.getEnd().y) / 2;
				boolean horizontal = Math.abs(seg.getEnd().x - seg.getStart().x)
						>= Math.abs(seg.getEnd().y - seg.getStart().y);
				for (int side = -1; side <= 1; side += 2) {
					double x = horizontal ? mx - box.width / 2
							: side < 0 ? mx - box.width - GAP : mx + GAP;
					double y = !horizontal ? my - box.height / 2
							: side < 0 ? my - box.height - GAP : my + GAP;
					LabelPosition pos = new LabelPosition(x - source.getX(), y - source.getY(), 1.0);
					shapes.add(new LabelCandidate(new NodeBox(x, y, box.width, box.height), pos, e,
							false));
				}
			}
		}
	}

	public void applyPlacement() {
		if (!shapes.isEmpty())
			labelLayout.setOffset(((LabelCandidate) shapes.getFirst()).getObject());
	}

	public String toString() {
		return labelLayout.toString();
	}
}
