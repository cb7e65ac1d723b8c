package labeling.annealing;

import app.graph.layout.Graph2;
import app.graph.model.DoublyLinkedList;

/**
 * A label to place: holds its candidate positions ({@link LabelCandidate}s), which the labeler
 * narrows down to the chosen one.
 */
abstract class Label2 {
	/** The numerical id of the label, its index in the labeler's array. */
	final int id;

	/** 0 for a node label, 1 for an edge label. */
	int kind;

	/** The candidate positions of the label. */
	DoublyLinkedList shapes = new DoublyLinkedList();

	/**
	 * A fixed label still gets its chosen candidate, but the labeler does not write it back.
	 */
	private boolean fixed;

	Label2(int id) {
		this.id = id;
	}

	public boolean isFixed() {
		return fixed;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	/**
	 * Returns the live list, which the labeler clears and refills in place.
	 */
	public DoublyLinkedList getShapes() {
		return shapes;
	}

	/** Computes the candidate positions of the label. */
	public abstract void place(Graph2 graph);

	/** Writes the first remaining candidate back to the label. */
	public abstract void applyPlacement();
}
