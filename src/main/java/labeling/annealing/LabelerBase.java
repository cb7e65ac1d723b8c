package labeling.annealing;

import app.geom.OverlapRemover;
import app.graph.layout.Graph2;
import app.graph.model.BendCursor;
import app.graph.model.DoublyLinkedList;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;

import java.util.IdentityHashMap;

/**
 * Base of the labelers that choose one candidate per label on a conflict graph: each candidate
 * is a node, and candidates of different labels that overlap are joined by an edge. The subclass
 * makes the nodes ({@link #createCandidates}) and chooses among them ({@link #anneal}).
 */
public abstract class LabelerBase extends AbstractLabeler {
	/** The conflict graph. */
	protected app.graph.model.Graph2 graph;

	/** The candidate ({@link LabelCandidate}) of each node of the conflict graph. */
	protected IntNodeMap nodeLabels;

	/** The index of the label of each node of the conflict graph. */
	protected IntNodeMap nodeGroups;

	/** Makes a node of the conflict graph for each candidate of each label. */
	protected abstract void createCandidates(Label2[] labels);

	/** Chooses at most one node per label; returns the chosen nodes. */
	protected abstract NodeList2 anneal(Label2[] labels);

	protected void placeLabels(Graph2 g, Label2[] labels) {
		// A new conflict graph is made on each call. The two node maps belong to it and are
		// replaced along with it.
		graph = new app.graph.model.Graph2();
		nodeLabels = graph.createNodeMap();
		nodeGroups = graph.createNodeMap();
		createCandidates(labels);

		// join overlapping candidates of different labels
		final IdentityHashMap nodeOf = new IdentityHashMap();
		DoublyLinkedList objects = new DoublyLinkedList();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			nodeOf.put(nodeLabels.get(nc.node()), nc.node());
			objects.add(nodeLabels.get(nc.node()));
		}
		OverlapRemover.findOverlaps(objects, new OverlapRemover.Handler() {
			public void onOverlap(Object o1, Object o2) {
				Node2 n1 = (Node2) nodeOf.get(o1);
				Node2 n2 = (Node2) nodeOf.get(o2);
				// Overlaps between candidates of the same label need no edge, since at most one of
				// them is chosen.
				if (nodeGroups.getInt(n1) != nodeGroups.getInt(n2))
					graph.createEdge(n1, n2);
			}
		});

		// keep the chosen candidate of each label and write it back
		NodeList2 chosen = anneal(labels);
		// Every label is emptied first, so a label with no chosen node ends with no candidate.
		for (int i = 0; i < labels.length; i++)
			labels[i].getShapes().clear();
		for (BendCursor bc = chosen.cursor(); bc.ok(); bc.next()) {
			Node2 n = (Node2) bc.current();
			Label2 label = labels[nodeGroups.getInt(n)];
			// The chosen candidate becomes the only one, and applyPlacement reads it as the first.
			label.getShapes().add(nodeLabels.get(n));
			// A fixed label keeps its candidate in the list, but its layout is not changed.
			if (!label.isFixed())
				label.applyPlacement();
		}
	}
}
