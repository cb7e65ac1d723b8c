package labeling.annealing;

/**
 * Rates a label position: 1 for the best, 0 for the worst.
 */
public interface CostFunction {
	/**
	 * Called once per candidate. DefaultCostFunction reads only the candidate's model parameter.
	 */
	double calcCost(LabelCandidate label);
}
