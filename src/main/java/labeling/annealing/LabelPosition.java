package labeling.annealing;

/**
 * The model parameter of a free label position: the offset of the label's upper left corner
 * from the upper left corner of its node (node labels) or of its source node (edge labels), and
 * how much the position is preferred.
 */
public class LabelPosition implements Weighted {
	/**
	 * NodeLabelEntry adds these to the node's x and y to get the candidate box.
	 */
	public final double dx;
	public final double dy;
	/**
	 * NodeLabelEntry gives 1.0, 0.9 or 0.8.
	 */
	private final double weight;

	public LabelPosition(double dx, double dy, double weight) {
		this.dx = dx;
		this.dy = dy;
		this.weight = weight;
	}

	public double weight() {
		return weight;
	}

	public String toString() {
		return "(" + dx + "," + dy + ")";
	}
}
