package labeling.annealing;

import app.geom.EdgeLayout;
import app.geom.EdgeLayoutCursor;
import app.geom.NodeBox;
import app.geom.OverlapRemover;
import app.graph.layout.AbstractLayouter2;
import app.graph.layout.Bounds;
import app.graph.layout.EdgeLabel;
import app.graph.layout.Graph2;
import app.graph.layout.GraphLayoutUtils;
import app.graph.layout.NodeLabel;
import app.layout.grouping.EdgeGroupKeys;
import app.layout.grouping.GraphTester;
import app.graph.model.BendCursor;
import app.graph.model.BoolDataProvider;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.util.DebugLog;
import app.util.DefaultMap;
import app.util.Stopwatch;

import java.util.Hashtable;

/**
 * Abstract super class for all label placing algorithms. Provides utility
 * methods to track other object on the graph and obstructions that should be
 * avoided.
 */
public abstract class AbstractLabeler extends AbstractLayouter2 {

	/**
	 * Field to store the cost function.
	 */
	private CostFunction costFunction = null;

	/**
	 * Remember if we want to avoid edge overlaps.
	 */
	private boolean removeEdgeOverlaps = false;

	/**
	 * Remember if we want to avoid node overlaps.
	 */
	private boolean removeNodeOverlaps = false;

	/**
	 * Boolean flag to decide if edge and node labels must not overlap.
	 */
	private boolean avoidEdgeLabels = false;

	/**
	 * Remember if we want to move the node labels.
	 */
	private boolean nodeLabelsFree = true;

	/**
	 * Remember if we want to move the edge labels.
	 */
	private boolean edgeLabelsFree = true;

	private Object filterKey = null;

	/**
	 * The grouping hierarchy of the graph during a run, or null when the graph has none.
	 */
	GraphTester grouping;

	/**
	 * Creates a new labeler.
	 */
	protected AbstractLabeler() {
		// setup the cost function
		setCostFunction(new DefaultCostFunction());
	}

	/**
	 * Sets whether this layouter should avoid overlaps with nodes.
	 * 
	 * @param b
	 *            <tt>true</tt> iff this layouter should avoid node overlaps.
	 */
	public void setRemoveNodeOverlaps(boolean b) {
		removeNodeOverlaps = b;
	}

	/**
	 * Sets whether this layouter should avoid overlaps with edges.
	 * 
	 * @param b
	 *            <tt>true</tt> iff this layouter should avoid edge overlaps.
	 */
	public void setRemoveEdgeOverlaps(boolean b) {
		removeEdgeOverlaps = b;
	}

	/**
	 * Returns whether this layouter avoids overlaps with nodes.
	 */
	public boolean isRemoveNodeOverlaps() {
		return removeNodeOverlaps;
	}

	/**
	 * Returns whether this layouter avoids overlaps with edges.
	 */
	public boolean isRemoveEdgeOverlaps() {
		return removeEdgeOverlaps;
	}

	/**
	 * Set node labels free or fixed.
	 * 
	 * @param flag
	 *            indicate the new state
	 */
	public void setNodeLabelsFree(boolean flag) {
		nodeLabelsFree = flag;
	}

	/**
	 * Set edge labels free or fixed.
	 * 
	 * @param flag
	 *            indicate the new state
	 */
	public void setEdgeLabelsFree(boolean flag) {
		edgeLabelsFree = flag;
	}

	/**
	 * Return the setting of the node labels.
	 * 
	 * @return <code>true</code> iff node labels are movable by the algorithm
	 */
	public boolean isNodeLabelsFree() {
		return nodeLabelsFree;
	}

	/**
	 * Return the setting of the edge labels.
	 * 
	 * @return <code>true</code> iff edge labels are movable by the algorithm
	 */
	public boolean isEdgeLabelsFree() {
		return edgeLabelsFree;
	}

	public void setFilterKey(Object key) {
		filterKey = key;
	}

	public Object getFilterKey() {
		return filterKey;
	}

	/**
	 * Accepts all graphs that are accepted by the delegate.
	 */
	public boolean canLayout(Graph2 g) {
		return getCore() != null ? getCore().canLayout(g) : true;
	}

	/**
	 * This splits graph layout and label layout: We compute the node placements
	 * first and label them afterwards.
	 * 
	 * @param g
	 *            the input graph
	 */
	public void doLayout(Graph2 g) {
		if (getCore() != null)
			getCore().doLayout(g);

		// Runs after the delegate so labels are placed against the final node and edge geometry.
		runLabeling(g);
	}

	/**
	 * Recalculates the label positions without having called layout(...) or
	 * labelGraph(...) before.
	 * 
	 * @param g
	 *            the graph
	 */
	public void runLabeling(Graph2 g) {
		try {
			DebugLog.log(this, "Start labeling");
			// create an array of labels
			Label2[] labels = null;

            // create tester, if requested
			if (GraphTester.isGrouped(g)) {
				// The grouping is only built when the graph describes one; otherwise
				// overlap handlers get null and skip the grouping checks.
				grouping = new GraphTester(g);
			}
            // start stop watch
			Stopwatch st = new Stopwatch();
			// create the labels...
			BoolDataProvider dp = null;
			// Without a filter key every label stays free, subject to the global free flags.
			if (filterKey != null)
				dp = g.getDataProvider(filterKey);

			labels = createLabels(g, dp);
			DebugLog.log(this, "Label Number: " + labels.length);
            // do the label placement
			placeLabels(g, labels);
			// build list of labels
			storeLabels(labels);
			DebugLog.log(this, "Time: " + st);
		} finally {
			// The grouping lives only for one run; clearing it here keeps a later run without
			// grouping data from reusing a disposed tester.
			if (grouping != null) {
				grouping.dispose();
				grouping = null;
			}
		}
	}

	/**
	 * Recalculates the label positions of the labels accepted by the data
	 * provider registered under 'key'.
	 * 
	 * @param g
	 *            the graph
	 * @param key
	 *            the key of the data provider that selects the labels
	 */
	public void labelByKey(Graph2 g, Object key) {
		Stopwatch st = new Stopwatch();

		Label2[] labels = createLabels(g, g.getDataProvider(key));
		DebugLog.log(this, "Label Number: " + labels.length);

		placeLabels(g, labels);
		storeLabels(labels);
		DebugLog.log(this, "Time: " + st);
	}

	/**
	 * Recalculates the label positions of the node and edge labels that are
	 * contained within the DoublyLinkedLists.
	 * 
	 * @param g
	 *            the graph
	 * @param selectedNodeLabels
	 *            the list of node labels that should be labeled
	 * @param selectedEdgeLabels
	 *            the list of edge labels that should be labeled
	 */
	public void labelSelected(Graph2 g, DoublyLinkedList selectedNodeLabels,
			DoublyLinkedList selectedEdgeLabels) {

		try {
			Stopwatch st = new Stopwatch();

			// Create graph tester
			if (GraphTester.isGrouped(g)) {
				grouping = new GraphTester(g);
			}
			// end create graph tester

			// build list to label
			final Hashtable selected = new Hashtable();
			// Only presence matters, so one shared marker object serves as the value for every
			// key.
			Object marker = new Object();
			BendCursor bc = selectedNodeLabels.cursor();
			// push node labels into list
			while (bc.ok()) {
				// Each element must be a NodeLabel; another type throws ClassCastException.
				selected.put((NodeLabel) bc.current(), marker);
				bc.next();
			}

			// push edge labels into list
			bc = selectedEdgeLabels.cursor();
			while (bc.ok()) {
				selected.put((EdgeLabel) bc.current(), marker);
				bc.next();
			}

			// create labels
			Label2[] labels = createLabels(g, new DefaultMap() {
				// A label not in either selected list reads false and is therefore fixed by
				// createLabels.
				public boolean getBool(Object key) {
					return selected.get(key) != null;
				}
			});

			// clear selected map
			selected.clear();

			// place labels
			placeLabels(g, labels);

			// store labels
			storeLabels(labels);

			// print stopwatch
			DebugLog.log(this, "Time: " + st);
		} finally {
			if (grouping != null) {
				grouping.dispose();
				grouping = null;
			}
		}
	}

	/**
	 * Creates the labels to place. Overlapping are removed if requested.
	 */
	private Label2[] createLabels(Graph2 g, BoolDataProvider dp) {

		int labelNbr = countLabels(g);
		DoublyLinkedList e_labels;
		// Sized by countLabels; both must walk nodes then edges the same way or the index i goes
		// out of step with the array.
		Label2[] labels = new Label2[labelNbr];

		int i = 0;

		NodeCursor nc = g.nodes();
		while (nc.ok()) {
			NodeLabel[] nl = g.nodeLabels(nc.node());

			// internal loop for all labels of one node
			for (int j = 0; j < nl.length; j++) {
				// create a new label and place it
				labels[i] = new NodeLabelEntry(i, nl[j], nc.node());

				// set the labels fixed if requested
				if (dp != null && !dp.getBool(nl[j]))
					labels[i].setFixed(true);

				// use global flag, if not node labels are free
				if (!nodeLabelsFree)
					labels[i].setFixed(true);

				// place the label
				labels[i].place(g);
				// Ids run from 0 in node-then-edge order and double as the array index.
				i++;
			}
			// get next node
			nc.next();
		}

		// get all edge labels and place them if possible
		e_labels = new DoublyLinkedList();
		EdgeCursor ec = g.edges();
		while (ec.ok()) {
			// get the labels of the edge
			EdgeLabel[] el = g.edgeLabels(ec.edge());

			// place all labels of one edge
			for (int j = 0; j < el.length; j++) {
				labels[i] = new EdgeLabelEntry(i, el[j], ec.edge());

				// set the label fixed if requested
				if (dp != null && !dp.getBool(el[j]))
					labels[i].setFixed(true);

				// use global flag, if not edge labels are free
				if (!edgeLabelsFree)
					labels[i].setFixed(true);

				labels[i].place(g);
				i++;
			}
			// get next edge
			ec.next();
		}

		// remove overlaps
		removeNodeOverlaps(g, labels);
		// Node overlaps are marked and pruned first, so edge overlap marking only sees the
		// candidates that survived.
		removeEdgeOverlaps(g, labels);
		return labels;
	}

	/**
	 * Places the labels that are created by createLabels(), must be
	 * implemented.
	 * 
	 * @param g
	 *            the input graph
	 * @param labels
	 *            the labels to place
	 */
	protected abstract void placeLabels(Graph2 g, Label2[] labels);

	/**
	 * Count the number of the labels, so array creation is faster
	 * 
	 * @param g
	 *            the graph to count
	 * @return int the number of all labels
	 */
	private static int countLabels(Graph2 g) {
		int count = 0;
		NodeCursor nc = g.nodes();
		while (nc.ok()) {
			count = count + g.nodeLabels(nc.node()).length;
			nc.next();
		}

		EdgeCursor ec = g.edges();
		while (ec.ok()) {
			count = count + g.edgeLabels(ec.edge()).length;
			ec.next();
		}
		return count;
	}

	/**
	 * Marks overlaps with nodes and removes the overlapping candidates if
	 * requested.
	 */
	protected void removeNodeOverlaps(Graph2 g, Label2[] labels) {
		Stopwatch sw = new Stopwatch();
		DebugLog.log(this, "Handle Node Overlaps !");
		DoublyLinkedList objects = new DoublyLinkedList();
		// collect the node boxes
		NodeCursor nc = g.nodes();
		while (nc.ok()) {
			// Node boxes are wrapped so the handler can tell them from label candidates and
			// recover the node.
			objects.add(new OverlapNodeBox(g.getNodeLayout(nc.node()), nc.node()));
			nc.next();
		}

		// add all labels as well
		for (int i = 0; i < labels.length; i++) {
			BendCursor bc = labels[i].getShapes().cursor();
			while (bc.ok()) {
				objects.add(bc.current());
				bc.next();
			}
		}

		// Overlaps are always marked as costs; candidates are only deleted when the flag below is
		// set.
		OverlapRemover.findOverlaps(objects, new NodeOverlapHandler(g,
				grouping));

		if (removeNodeOverlaps) {
			for (int i = 0; i < labels.length; i++) {
				DoublyLinkedList shapes = labels[i].getShapes();
				ListNode ln = shapes.firstNode();
				while (ln != null) {
					// A candidate may be unlinked even if it is the last one, leaving that label
					// with no candidates.
					if (((LabelCandidate) ln.value()).getNodeOverlap() > 0) {
						shapes.unlink(ln);
					}
					// Reading next after unlink relies on the list node keeping its link once
					// removed.
					ln = ln.next();
				}
			}
		}

		DebugLog.log(this, "Time: " + sw);
	}

	/**
	 * Marks overlaps with edges and removes the overlapping candidates if
	 * requested.
	 * 
	 * @param g
	 *            the graph to use
	 * @param labels
	 *            the list of labels to place
	 */
	protected void removeEdgeOverlaps(Graph2 g, Label2[] labels) {
		Stopwatch sw = new Stopwatch();
		DebugLog.log(this, "Handle Edge Overlaps !");
		// collect all labels and edges
		DoublyLinkedList objects = new DoublyLinkedList();

		// add all labels
		for (int i = 0; i < labels.length; i++) {
			BendCursor bc = labels[i].getShapes().cursor();
			// add them to the objects
			while (bc.ok()) {
				objects.add(bc.current());
				bc.next();
			}
		}

		// add the segments of all edge routes
		EdgeCursor ec = g.edges();
		while (ec.ok()) {
			// add all areas to handle
			EdgeLayoutCursor elc = GraphLayoutUtils.computeEdgeRoute(g,
					ec.edge()).segments();
			while (elc.ok()) {
				EdgeLayout layout = elc.segment();
				// Each route segment is wrapped with its edge so the handler can compare the
				// segment's edge to the label's owner.
				objects.add(new EdgeOverlapBox(layout, ec.edge()));
				elc.next();
			}
			ec.next();
		}

		// mark all overlaps
		OverlapRemover.findOverlaps(objects, new EdgeOverlapHandler(g,
				avoidEdgeLabels));

		// remove the overlapping candidates
		if (removeEdgeOverlaps) {
			for (int i = 0; i < labels.length; i++) {
				DoublyLinkedList shapes = labels[i].getShapes();
				ListNode ln = shapes.firstNode();
				while (ln != null) {
					if (((LabelCandidate) ln.value()).getEdgeOverlap() > 0) {
						shapes.unlink(ln);
					}
					ln = ln.next();
				}
			}
		}
		DebugLog.log(this, "Time: " + sw);
	}

	/**
	 * Sets the cost function for the labels.
	 * 
	 * @param costFunction
	 *            the cost function to use
	 */
	public void setCostFunction(CostFunction costFunction) {
		this.costFunction = costFunction;
	}

	/**
	 * Calculate the cost for the given label, if the user has set a cost
	 * function, then this is used.
	 * 
	 * @param label
	 *            the label to calculate the cost for
	 * @return the cost for this label
	 */
	public double calcCost(LabelCandidate label) {
		// The constructor installs a default cost function, so the weight-based fallback below
		// only runs after setCostFunction(null).
		if (costFunction != null)
			return costFunction.calcCost(label);

		Object o = label.getObject();
		double cost;
		if (o instanceof Weighted) {
			Weighted weigh = (Weighted) o;
			// Cost peaks at weight 0.5 and falls to 0 at 0 or 1. Example: weight 0.25 gives 1 -
			// |0.25 * 2| = 0.5.
			cost = 1 - Math.abs((0.5 - weigh.weight()) * 2);
		} else
			cost = 1;

		return cost;
	}

	/**
	 * Contains the list of the result labels. All placed labels are also
	 * contained in this list, but not the discarded ones.
	 */
	DoublyLinkedList resultLabels;

	/**
	 * Return the list with the result labels.
	 * 
	 * @return [ResultLabel] all result labels
	 */
	public DoublyLinkedList getResultLabels() {
		return resultLabels;
	}

	/**
	 * Set the option to store the result labels into a list.
	 * 
	 * @param flag
	 *            indicate of the results will be stored
	 */
	public void setStoreResults(boolean flag) {
		storeResults = flag;
	}

	/**
	 * Return if the labeler will store the results of the labeling.
	 * 
	 * @return flag to return the status of the storing
	 */
	public boolean isStoreResults() {
		return storeResults;
	}

	/**
	 * If true, the labeler will store all placed labels in a container.
	 */
	boolean storeResults = false;

	/**
	 * Take all placed labels and put them into a list to examine them later.
	 * 
	 * @param labels
	 *            the lables to store
	 */
	private void storeLabels(Label2[] labels) {
		// With storing off, resultLabels keeps whatever a previous run left.
		if (!storeResults)
			return;

		if (resultLabels == null)
			resultLabels = new DoublyLinkedList();
		else
			resultLabels.clear();

		// collect all placed labels
		for (int i = 0; i < labels.length; i++) {
			BendCursor l = labels[i].getShapes().cursor();
			while (l.ok()) {
				resultLabels.add(l.current());
				l.next();
			}
		}
	}

	/**
	 * Returns, if edge and node labels must not overlap.
	 */
	public boolean isAvoidEdgeLabels() {
		return avoidEdgeLabels;
	}

	/**
	 * Sets if edge and node labels must not overlap.
	 */
	public void setAvoidEdgeLabels(boolean b) {
		avoidEdgeLabels = b;
	}

	

	final static class OverlapNodeBox extends NodeBox {
		Node2 node;

		public OverlapNodeBox(Bounds box, Node2 node) {
			// Copies the box geometry so the wrapper overlaps exactly where the node does.
			super(box.getX(), box.getY(), box.getWidth(), box.getHeight());
			this.node = node;
		}
	}

	static class EdgeOverlapBox extends EdgeLayout {
		Edge2 edgeRef;
		
		EdgeOverlapBox(EdgeLayout layout, Edge2 e) {
			super(layout.getStart(), layout.getEnd());
			edgeRef = e;
		}

		Edge2 getEdgeRef() {
			return edgeRef;
		}

		/** Whether the segment passes through the inside of the box. */
		boolean crosses(NodeBox box) {
			return new java.awt.geom.Rectangle2D.Double(box.x, box.y, box.width, box.height)
					.intersectsLine(getStart().x, getStart().y, getEnd().x, getEnd().y);
		}
	}

	static class EdgeOverlapHandler implements OverlapRemover.Handler {
		Graph2 graph;

		boolean checkEdgeGroups;

		EdgeOverlapHandler(Graph2 g, boolean check) {
			checkEdgeGroups = check;
			graph = g;
		}

		public void onOverlap(Object o1, Object o2) {
			LabelCandidate label = null;
			EdgeOverlapBox edge = null;

			if (o1 instanceof LabelCandidate) {
				label = (LabelCandidate) o1;
			}

			if (o1 instanceof EdgeOverlapBox) {
				edge = (EdgeOverlapBox) o1;
			}

			// Two label candidates overlapping each other are not this handler's concern.
			if (o2 instanceof LabelCandidate) {
				if (label != null)
					return;
				label = (LabelCandidate) o2;
			}

			if (label == null)
				return;

			if (o2 instanceof EdgeOverlapBox) {
				edge = (EdgeOverlapBox) o2;
			}

			// Edges in the same source group or the same target group as the label's own edge are
			// not counted as conflicts.
			if (checkEdgeGroups && edge.getEdgeRef() instanceof Edge2) {
				Edge2 e = edge.getEdgeRef();
				// Check if in same source group, so they don't conflict
				BoolDataProvider eg = graph
						.getDataProvider(EdgeGroupKeys.SOURCE_GROUP_KEY);
				Object g1 = eg != null ? eg.get(e) : null;
				if (g1 != null
						&& g1.equals(eg.get(label.getOwner())))
					return;

				// Check if in same target group, so they don't conflict
				BoolDataProvider ed = graph
						.getDataProvider(EdgeGroupKeys.TARGET_GROUP_KEY);
				Object t1 = ed != null ? ed.get(e) : null;
				if (t1 != null
						&& t1.equals(ed.get(label.getOwner())))
					return;
			}

			// Don't check fixed edge labels with their own edge
			if (label.isFixed()
					&& label.getOwner() == edge.getEdgeRef()) {
				return;
			}

			// Cost is only set when the segment actually passes through the candidate's box, not
			// on mere box overlap.
			if (edge.crosses(label.getLayout())) {
				label.setEdgeOverlap(1.0);
			}
		}

	}

	static class NodeOverlapHandler implements OverlapRemover.Handler {
		GraphTester grouping;

		Graph2 graph;

		public NodeOverlapHandler(Graph2 g, GraphTester grouping) {
			this.grouping = grouping;
			graph = g;
		}

		public void onOverlap(Object o1, Object o2) {
			Node2 node = null;
			LabelCandidate label = null;

			if (o1 instanceof LabelCandidate)
				label = (LabelCandidate) o1;
			else if (o1 instanceof OverlapNodeBox)
				node = ((OverlapNodeBox) o1).node;

			if (o2 instanceof LabelCandidate) {
				// Label-label and node-node pairs are ignored; only a label paired with a node
				// counts.
				if (label != null)
					return;

				label = (LabelCandidate) o2;
			} else if (o2 instanceof OverlapNodeBox) {
				if (node != null)
					return;

				node = ((OverlapNodeBox) o2).node;
			}

			if (label == null)
				return;

			// if the label is a node label, use this
			if (label.getOwner() instanceof Node2) {
				LabelCandidate nLabel = label;
				// Fixed node labels never receive node overlap cost.
				if (nLabel.isFixed())
					return;

				// check if we have to add this overlap
				if (grouping != null && node != null && grouping.isGroupNode(node)) {
					Bounds b = graph.getNodeLayout(node);

					// A node label lying wholly inside its owner or a group node above it is
					// allowed there and gets no cost.
					for (Node2 n = (Node2) nLabel.getOwner(); n != null; n = grouping
							.getParent(n)) {
						if (n == node) {
							if (b.getX() <= nLabel.getX()
									&& b.getY() <= nLabel.getY()
									&& b.getX() + b.getWidth() >= nLabel.getX()
											+ nLabel.getWidth()
									&& b.getY() + b.getHeight() >= nLabel
											.getY()
											+ nLabel.getHeight())
								return;
						}
					}
				}
			} else if (label.getOwner() instanceof Edge2) {
				if (grouping != null && node != null && grouping.isGroupNode(node)) {
					LabelCandidate eLabel = label;

					Edge2 e = (Edge2) eLabel.getOwner();
					Bounds b = graph.getNodeLayout(node);
					// An edge label lying wholly inside a group node above the source or the target
					// is allowed; walking starts after the endpoint itself.
					for (Node2 n = grouping.getParent(e.source()); n != null; n = grouping
							.getParent(n)) {
						if (n == node) {
							if (b.getX() <= eLabel.getX()
									&& b.getY() <= eLabel.getY()
									&& b.getX() + b.getWidth() >= eLabel.getX()
											+ eLabel.getWidth()
									&& b.getY() + b.getHeight() >= eLabel
											.getY()
											+ eLabel.getHeight())
								return;
						}
					}

					for (Node2 n = grouping.getParent(e.target()); n != null; n = grouping
							.getParent(n)) {
						if (n == node) {
							if (b.getX() <= eLabel.getX()
									&& b.getY() <= eLabel.getY()
									&& b.getX() + b.getWidth() >= eLabel.getX()
											+ eLabel.getWidth()
									&& b.getY() + b.getHeight() >= eLabel
											.getY()
											+ eLabel.getHeight())
								return;
						}
					}
				}
			}

			// set the overlap
			label.setNodeOverlap(1);
		}
	}
}
