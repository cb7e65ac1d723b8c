package labeling.annealing;

import app.geom.Item;
import app.geom.NodeBox;

/**
 * A possible position of a label: its box, the model parameter that puts the label there, the
 * node or edge that owns the label and the overlaps found for it.
 */
public class LabelCandidate implements Item {
	/**
	 * getItem and getLayout both hand out this same box object.
	 */
	private final NodeBox box;
	/**
	 * Only a Weighted parameter changes the default cost; any other parameter rates 1.
	 */
	private final Object parameter;
	private final Object owner;
	private final boolean fixed;
	/**
	 * Both overlaps stay 0 until set, so a candidate that was never checked has no conflict cost.
	 */
	private double nodeOverlap;
	private double edgeOverlap;

	public LabelCandidate(NodeBox box, Object parameter, Object owner, boolean fixed) {
		this.box = box;
		this.parameter = parameter;
		this.owner = owner;
		this.fixed = fixed;
	}

	public NodeBox getItem() {
		return box;
	}

	public NodeBox getLayout() {
		return box;
	}

	public double getX() {
		return box.x;
	}

	public double getY() {
		return box.y;
	}

	public double getWidth() {
		return box.width;
	}

	public double getHeight() {
		return box.height;
	}

	/** The model parameter of this position. */
	public Object getObject() {
		return parameter;
	}

	/** The node or edge whose label this is. */
	public Object getOwner() {
		return owner;
	}

	public boolean isFixed() {
		return fixed;
	}

	public double getNodeOverlap() {
		return nodeOverlap;
	}

	public void setNodeOverlap(double overlap) {
		nodeOverlap = overlap;
	}

	public double getEdgeOverlap() {
		return edgeOverlap;
	}

	public void setEdgeOverlap(double overlap) {
		edgeOverlap = overlap;
	}

	/** The overlap with nodes and edges together. */
	public double getConflictCost() {
		return nodeOverlap + edgeOverlap;
	}

	public String toString() {
		return "Candidate" + box;
	}
}
