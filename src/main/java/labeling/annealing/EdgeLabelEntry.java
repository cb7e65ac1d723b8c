package labeling.annealing;

import app.geom.Point3;
import app.graph.layout.Bounds;
import app.graph.layout.EdgeLabel;
import app.layout.EdgeLabelLayout;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.layout.LabelModel;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;

/**
 * This class represents a label of an edge.
 */
class EdgeLabelEntry extends Label2 {

	/**
	 * Contains the edge label layout this label is connected to.
	 */
	EdgeLabelLayout labelLayout;

	/**
	 * Creates a new EdgeLabelEntry.
	 * 
	 * @param id
	 *            the numerical id of the label
	 * @param labelLayout
	 *            the edge label layout the label is connected to
	 */
	public EdgeLabelEntry(int id, EdgeLabelLayout labelLayout) {
		super(id);
		// Marks this entry as an edge label.
		kind = 1;
		this.labelLayout = labelLayout;
	}

	public void place(Graph2 graph) {
		LabelModel model = labelLayout.getLabelModel();
		Object key = labelLayout.getLabelKey();
		Edge2 e = graph.edgeOf(labelLayout);

		// A fixed label gets exactly one candidate, computed at its current key (or the model
		// default when none is set); with no model, shapes is left as it was.
		if (isFixed()) {
			if (model != null) {
				if (key == null)
					key = model.defaultKey();

				EdgePath p = graph.edgePath((Object) e);
				Bounds b1 = graph.nodeLayout(e.source());
				Bounds b2 = graph.nodeLayout(e.target());

				Point3 pos = model.computeLabel(labelLayout.getLabelText(), p, b1, b2,
						key);
				EdgeLabel el = new EdgeLabel(pos, labelLayout.getLabelText(), key,
						labelLayout);
				shapes = new DoublyLinkedList();
				shapes.add(el);
			}
		} else {
			// Free labels take every candidate the model offers; model is used without a null
			// check here, unlike the fixed branch.
			shapes = model.computeLabels(labelLayout, graph.edgeLayout(e), graph
					.nodeSize(e.source()), graph.nodeSize(e.target()));
		}
	}

	public void applyPlacement() {
		// Writes the model's default key back, not a chosen candidate.
		labelLayout.setLabelPlacement(labelLayout.getLabelModel().defaultKey());
	}

	public String toString() {
		return labelLayout.toString();
	}
}
