package labeling.annealing;

/**
 * A model parameter that tells how much its position is preferred: 1 for the best, 0 for the
 * worst.
 */
public interface Weighted {
	/**
	 * DefaultCostFunction returns this value unchanged as the cost of a candidate.
	 */
	double weight();
}
