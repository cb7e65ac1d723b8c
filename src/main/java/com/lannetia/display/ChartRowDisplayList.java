package com.lannetia.display;

import com.lorrerel.RKey;
import com.lorrerel.shape.StaticDisplayList;
import com.lannetia.app.FLDocument;
import com.lannetia.decisiongraph.DecisionGraph;

/**
 * The row headers of the chart, one row shape for each row, in a single layer. The rows read what
 * they show from the document themselves.
 */
public class ChartRowDisplayList extends StaticDisplayList<RKey> {
	public ChartRowDisplayList(DecisionGraph graph, FLDocument document, ChartComponent canvas) {
		// A single layer. The graph, document and canvas are not kept, since rows read their state
		// themselves.
		super(1);
	}

	public void addShape(ChartRowShape shape) {
		// Every row goes into layer 0 under its own key.
		add(shape.key(), shape, 0);
	}
}
