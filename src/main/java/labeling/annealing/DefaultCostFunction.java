package labeling.annealing;

/**
 * Rates a position by the weight of its model parameter; a parameter without weight rates 1.
 */
public class DefaultCostFunction implements CostFunction {
	public double calcCost(LabelCandidate label) {
		Object o = label.getObject();
		// The weight is passed on as given, without being limited to the range 0 to 1.
		return o instanceof Weighted ? ((Weighted) o).weight() : 1;
	}
}
