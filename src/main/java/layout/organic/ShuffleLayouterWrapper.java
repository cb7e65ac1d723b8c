package layout.organic;

import app.graph.layout.AbstractLayouter2;
import app.graph.layout.Core;
import app.graph.layout.Graph2;
import app.layout.grouping.GroupNodeLayouter;
import app.layout.grouping.NodeBoundsCalculator;

/**
 * The core layouter and bounds calculator are held by an internal GroupNodeLayouter, which
 * performs the layout.
 */
public class ShuffleLayouterWrapper extends AbstractLayouter2 {
	private Core coreLayouter;
	// the underlying settings holder.
	private GroupNodeLayouter settingsHolder = new GroupNodeLayouter();
	/**
	 * Creates a ShuffleLayouterWrapper with a default LayoutAlgorithm as core.
	 */
	public ShuffleLayouterWrapper() {
		this(new LayoutAlgorithm());
	}
	/**
	 * Creates a ShuffleLayouterWrapper and sets worker as the layoutcore.
	 */
	public ShuffleLayouterWrapper(Core worker) {
		setCoreLayouter(worker);
	}
	/**
	 * A graph is accepted only when a core layouter is set. The core's own canLayout is not
	 * consulted.
	 */
	public boolean canLayout(Graph2 graph) {
		if (graph == null) {
			return false;
		}
		return (
			(getCore() == null || getCore().canLayout(graph))
				&& getCoreLayouter() != null);
	}
	/**
	 * The base layouter, if any, runs first, and then the settings holder runs on its result.
	 */
	public void doLayout(Graph2 graph) {
		Core base = getCore();
		if (base != null) {
			base.doLayout(graph);
		}
		settingsHolder.doLayout(graph);
	}
	/**
	 * Returns the bounds calculator of the settings holder.
	 */
	public NodeBoundsCalculator getSettings() {
		return settingsHolder.getBoundsCalculator();
	}
	/**
	 * Sets the bounds calculator of the settings holder.
	 */
	public void setSettings(NodeBoundsCalculator settings) {
		settingsHolder.setBoundsCalculator(settings);
	}
	/**
	 * Returns the core layouter of the settings holder.
	 *
	 * @return the core layouter of the settings holder.
	 */
	public Core getCoreLayouter() {
		return settingsHolder.getCore();
	}
	/**
	 * Sets the core layouter of the settings holder.
	 *
	 * @param aCoreLayouter New value of the core layouter.
	 */
	public void setCoreLayouter(Core aCoreLayouter) {
		settingsHolder.setCore(aCoreLayouter);
	}
}
