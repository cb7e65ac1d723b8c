package com.lannetia.display;

import com.lannetia.decisiongraph.DecisionGraph;

/**
 * Animates the chart between two layouts: its edges enter from their source's row and its
 * junctors from where they are drawn, as on the diagram.
 */
public class ChartInterpolableDisplayList extends CanvasInterpolableDisplayList {
	/**
	 * Takes the graph and theme just as the canvas list does.
	 */
	public ChartInterpolableDisplayList(DecisionGraph graph, CanvasComponent.DisplayTheme theme) {
		super(graph, theme);
	}
}
