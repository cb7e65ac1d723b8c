package app.layout.ring;

import app.graph.algo.GraphChecks;
import app.graph.algo.GraphComponents;
import app.graph.algo.GraphDecomposer;
import app.graph.algo.Matcher2;
import app.geom.Point3;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.layout.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.ListNode;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.graph.model.Node2;
import app.graph.layout.GraphLayoutUtils;
import app.layout.engine.ForceSettings;
import app.layout.engine.core.Animator;
import app.layout.engine.core.Constraint;
import app.layout.engine.core.LayoutSettings;
import app.layout.engine.core.LayoutState;
import app.layout.engine.core.Modifier;
import app.layout.engine.core.NodeContext;
import app.layout.engine.core.Ordering;
import app.layout.engine.core.Placed;
import app.layout.engine.core.Placement;
import app.layout.engine.core.PullBase;
import app.layout.engine.core.SizeModifier;
import app.layout.engine.core.ToolContext;
import app.layout.scaling.NodeScaler;
import app.util.DegreeTracker;
import app.graph.util.EdgeComparators;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Circular layout that puts a chosen ring of nodes on a circle and lets the
 * remaining nodes settle inside it with a force-directed pass.
 */
class RingLayout extends CircleLayoutBase
{
    private boolean balanced = true;
    private boolean simpleMode = false;
    private NodeList2 selectedNodes = new NodeList2(); // the nodes placed in rings
    private NodeList2 candidateNodes; // the nodes handed to the layout
    private NodeList2 lastNodes; // ring nodes of an earlier layout
    private IntNodeMap nodeWeights; // pull weights recorded per node
    private IntNodeMap fixedNodes; // those nodes that are not to be moved
    private PullBase pullForce;
    private int totalNodes; // node count of the graph
    private double maxRadius; // upper bound for the radius when node sizes are kept
    private double margin = 10; // free room between neighbouring nodes
    private double nodeSpacing = 40; // distance the farthest node is scaled to, and the ring spacing
    private boolean keepSize = true; // node sizes count when the ring is made roomy enough

    /**
     * Whether a refinement pass runs after the ring layout.
     */
    boolean isBalanced ()
    {
        return balanced;
    }

    /** Sets whether the refinement pass runs. */
    void setBalanced (boolean balancing)
    {
        balanced = balancing;
    }


    public boolean isSimpleMode ()
    {
        return simpleMode;
    }

    public void setSimpleMode (boolean flag)
    {
        simpleMode = flag;
    }

    /** Fetches the placed nodes from a layout ... */
    public NodeList2 getSelectedNodes ()
    {
        return selectedNodes;
    }

    /**
     * Sets the ring nodes of an earlier layout; they are always kept on the ring.
     */
    public void setPreviousNodes (NodeList2 last)
    {
        lastNodes = last;
    }

    /** Sets the iteration budget of the ordering used by the layout */
    public void setIterationBudget (ToolContext target, long budget)
    {
        ((Ordering) target.getOrdering()).setBudget(budget);
    }

    /**
     * Lays out the nodes around a ring and returns the ring radius; small
     * graphs are placed on a single circle.
     */
    double layout (NodeCursor nodes, double radius)
    {
		double retRadius;
        // When node sizes are kept, the refine pass shrinks the layout back to this bound. It is
        // at least the radius of a circle with the given circumference.
        maxRadius = Math.max(totalNodeSize / (2 * Math.PI), radius);
        
		int maxFixed;
		if (lastNodes == null) lastNodes = new NodeList2();
		// the ring size grows with the square root of the node count
		maxFixed = Math.max(lastNodes.size(), (int) (4 * (Math.sqrt(graph.nodeCount()) - 1) + 1));

		totalNodes = graph.nodeCount();
		// the sizes were computed through this cursor, so it starts over
		nodes.reset();
		candidateNodes = new NodeList2(nodes);
		// Graphs of at most 8 nodes, or with no more nodes than the ring bound less one, go on one
		// plain circle with no force pass. fixedNodes is not created on this path.
		if (graph.nodeCount() <= 8 || graph.nodeCount() <= maxFixed - 1)
		{
			// Offsets the first node by half a step. With n nodes the step is 2π/n, so π/n is half
			// of it.
			setStartAngle(Math.PI / graph.nodeCount());
			return super.layout(candidateNodes.cursor(), radius);
		}
		fixedNodes = graph.createNodeMap();
		
		ToolContext info = new ToolContext(false);
		
		// prepare the force layout for high-iteration limited moves ..
		LayoutSettings settings = new LayoutSettings();
		info.setSettings(settings);
		info.setCircular(true);
		// The budget grows with the number of off-ring nodes to the power 0.75. For example, 256
		// free nodes gives 1000·64 = 64000 iterations, and the floor of 500 covers small or empty
		// remainders.
		long iterations = (long) (1000 * Math.pow((graph.nodeCount() - selectedNodes.size()), 0.75));
		iterations = Math.max (iterations, 500);

		Ordering ordering = new Ordering();
		ordering.setBudget(iterations);
		ordering.setCoolingRate(0.05);
		ordering.setMinDelta(0.03);
		info.setOrdering(ordering);
		// The size recorder is added before the reset, so ring nodes end with radius 1 after every
		// node has taken its max(width, height) size.
		info.addModifier(new MaxSizeSetter()); // record the sizes ...
		info.addModifier(new ResetSizes());

		if (simpleMode)
		{
			retRadius = layoutSimple(info, settings);
		}
		else
		{
			retRadius = layoutRadial(info, radius, maxFixed, settings);
		}
		if (balanced)
			retRadius = layoutRefine (info, retRadius, settings, margin);
		// nodeWeights is filled by PullForce and read by RingStepper, which stay attached to the
		// context through the refine pass, so it may only be disposed after that pass.
		if (!simpleMode)
			graph.disposeNodeMap(nodeWeights);
		graph.disposeNodeMap(fixedNodes);
		
		return retRadius;
	}

	private double layoutSimple (ToolContext info, LayoutSettings settings)
	{
		// generate a ring of nodes placed on the circle ...
		double maxSize;

		if (autoRadius)
		{
            selectedNodes = new NodeList2();
            EdgeList edgeList = new EdgeList();

			// chain edges are added for the force pass unless the graph is connected
			if (GraphChecks.isConnected(graph) == false)
			{
				edgeList = GraphComponents.chainEdges(graph);
			}

			ForceSettings forces = new ForceSettings();

			forces.setStiffness(0.3);
			forces.setDamped(true);
			forces.setSymmetric(true);
			forces.setRepulsion(0.5);
			forces.setMinimum(margin);
			forces.setMaximum(margin);
			forces.reset();
			forces.apply(graph);

			if (edgeList.size() > 0)
			{
				EdgeCursor edges;
				for (edges = edgeList.cursor(); edges.ok(); edges.next())
				{
                    Edge2 curEdge = edges.edge();
					graph.removeEdge(curEdge);
				}
			}

			if (!keepSize)
			{
				// scale so that the farthest node sits at the node spacing
				maxSize = maxNodeRadius ();
				NodeScaler scaling = new NodeScaler();
				scaling.setFactor(nodeSpacing / maxSize);
				scaling.apply(graph);
			}
		}
		LabelModelBase filter = new LabelModelBase();
		filter.setFixed(fixedNodes);
		filter.setKeepSize(keepSize);
		Rectangle2D nodesBounds = GraphLayoutUtils.getNodesBounds(graph,
				graph.nodes());
		Point3 center = new Point3(nodesBounds.getCenterX(), nodesBounds.getCenterY());
		
		// move the center of the bounds to the origin
		double x = center.getX();
		double y = center.getY();
		for (NodeCursor curNode = graph.nodes(); curNode.ok(); curNode.next())
		{
            Node2 node = curNode.node();
			GraphLayoutUtils.translateNode(graph, node, -x, -y);
		}

		if (autoRadius)
		{
			filter.setOuterRadius(nodeGap);
			filter.setRotate(false);
		}
		else
		{
			double height = nodesBounds.getHeight() / 2;
			double width = nodesBounds.getWidth() / 2;
			// With a fixed radius, the outer radius is the half-diagonal of the node bounds. For
			// example, bounds of 60×80 give √(30² + 40²) = 50.
			filter.setOuterRadius(Math.sqrt(height * height + width * width));
			filter.setRotate(false);
		}
		if(!keepSize)
		{
			filter.setSpacing(nodeSpacing);
		}
		filter.apply(graph);
		selectedNodes = filter.result();

		return filter.resultRadius();
	}

	private double layoutRadial (ToolContext info, double radius, int maxFixed, LayoutSettings settings)
	{
		double retRadius;
		// place the ring nodes on a circle, then let the rest settle inside it
		nodeWeights = graph.createNodeMap();
        Matcher2 matcher = getSequencer();
		// with a fixed anchor the ring is estimated around the node centroid
		if (!autoRadius && matcher instanceof NodeSequencer)
		{
            // Picks the ring around the centroid and fills selectedNodes, which the next lines
            // read. If no node is chosen, first() finds an empty list.
            selectRingAroundCentroid();

            Node2 firstPlace;
			firstPlace = selectedNodes.first();
            Point3 ptCenter = ((NodeSequencer) matcher).getCenter();
            double centerX = ptCenter.getX(), centerY = ptCenter.getY();
			// The start angle is taken from the first ring node relative to the anchor center, so
			// the circle layout keeps that node's direction.
			setStartAngle (Math.atan2(graph.getCenterY(firstPlace) - centerY, graph.getCenterX(firstPlace) - centerX));
			retRadius = super.layout(selectedNodes.cursor(), radius);
		}
		else
		{
			selectRingNodes(maxFixed, graph.nodeCount());
            setStartAngle (Math.PI / selectedNodes.cursor().size());
			retRadius = super.layout(selectedNodes.cursor(), radius);
		}

		// Off-ring nodes start at the origin, and the pull force moves them outward from there.
		zeroPositions();
        pullForce = new PullForce();
		pullForce.setRadius(retRadius);
		// The spread is 20% of the radius. The stepper also grows the ring in steps of 20%.
		pullForce.setSpread(retRadius * 0.2);
		Animator pullAnimator = new Animator(pullForce, Animator.PULL, 0.0, 1.0);
		pullAnimator.setDuration(1.0);
		pullAnimator.setCurve(Animator.EASE_IN);
		info.addAnimator(pullAnimator);

		RingStepper stepper = new RingStepper ();

		// the ring starts at the placed radius and grows in steps
		stepper.setOffset(retRadius);
		stepper.setStep((retRadius * 0.2));

		info.setStart(margin);
		info.setEnd(margin);
		settings.setSpacing(2.0);
		info.setGraph(graph);
		info.setStepper(stepper);
		info.runAnimator(pullAnimator);

		// the outermost nodes form the new ring
		double maxSize = maxNodeRadius ();
		// Nodes within max(gap/2, margin) of the outermost distance are added to the ring. Nodes
		// already fixed stay on it.
		placeWith(maxSize, Math.max(nodeGap / 2, margin));
		fillRingNodes();
        Node2 firstPlace;
		firstPlace = selectedNodes.first();
		setStartAngle (Math.atan2(graph.getCenterY(firstPlace), graph.getCenterX(firstPlace)));
		return super.layout(selectedNodes.cursor(), maxSize);
	}

	private double layoutRefine (ToolContext info, double radius, 
		LayoutSettings settings, double targetSpacing)
	{
		double retRadius;
		double actualDistance;

		// with kept node sizes, shrink the layout to the maximum radius first
		if (keepSize && radius > maxRadius)
		{
			double nodeRatio = maxRadius / radius;
			NodeScaler scaling = new NodeScaler();
			scaling.setFactor(nodeRatio);
			scaling.setKeepLabels(false);
			scaling.apply(graph);
			radius = maxRadius;
		}

		settings.setDistance(3.0);
		info.setEnd(targetSpacing);
		info.setStart(targetSpacing);

		// animate the node sizes, then pull the nodes towards the ring
		Animator shaper = new Animator(new SizeModifier(), Animator.SIZE, 0.0, Math.max(targetSpacing, nodeGap));
		((SizeModifier) shaper.getTarget()).setSize(targetSpacing);
		shaper.setDuration(0.25);
		shaper.setCurve(Animator.EASE_OUT);
		info.addAnimator(shaper);

		pullForce = new PullBase();
		double pullSpread = Math.max(targetSpacing / 2, nodeGap / 2);
		// The pull is centered one spread inside the radius. For example, radius 100 with spread
		// 10 pulls toward 90 ± 10.
		pullForce.setRadius(radius - pullSpread);
		pullForce.setSpread(pullSpread);
		Animator pullAnimator = new Animator(pullForce, Animator.PULL, 0.0, 1.0);
		info.addAnimator(pullAnimator);
		pullAnimator.setDuration(1.0);

		// iterations ...
		long budget = (long) (1000 * Math.pow((graph.nodeCount() - selectedNodes.size()), 0.75));
		if (keepSize && !simpleMode)
		{
			// With kept sizes in radial mode, the budget the context already holds is reused, not
			// the computed one. Either way it is at least 200.
			budget = info.getOrdering().getBudget();
		}
		setIterationBudget(info, Math.max(200, budget));
		info.setGraph(graph);
		info.runAnimator(pullAnimator);
		actualDistance = maxNodeRadius ();
		placeWith(actualDistance, nodeGap / 2);
		// and one final sorting ...
        Node2 firstPlace;
		firstPlace = selectedNodes.first();
		double startAngle = Math.atan2(graph.getCenterY(firstPlace), graph.getCenterX(firstPlace));
		if (keepSize)
		{
			setStartAngle(startAngle);
			actualDistance = super.layout(selectedNodes.cursor(), actualDistance);
		}
		else
		{
			setStartAngle(startAngle);
			super.place(selectedNodes.cursor(), 0);
		}
		// Off-ring nodes are only ever scaled inward, when the final ring distance exceeds the
		// requested radius.
		double nodeRatio = radius / actualDistance;
		if (nodeRatio < 1)
			scaleNodes(nodeRatio);
		retRadius = actualDistance;
		
		return retRadius;
	}

	private void selectRingNodes (int maxFixed, int stopAfter)
	{
		// rate each candidate by the ring distance to its neighbours and
		// take the lowest rated ones onto the ring
		IntNodeMap count = graph.createNodeMap();
		int nodeAdds;
		int nodeCount = graph.nodeCount();

		// mark last nodes as fixed, as well ...
		if(lastNodes != null)
			for (Node2 last : (Iterable<Node2>) lastNodes)
				fixedNodes.setBool(last, true);

        Node2 nd[] = (Node2[]) candidateNodes.toArray(new Node2[0]);
        IntNodeMap index = graph.createNodeMap();  // position in the candidate order
		nodeAdds = 0;
        NodeCursor edges;
		for (edges = candidateNodes.cursor(); edges.ok(); edges.next())
		{
			index.setInt(edges.current(), nodeAdds++);
		}
		nodeAdds = 0;

		boolean isTree = GraphDecomposer.isTreeByTraversal (graph);
		for (int i = 0; i < nd.length; i++)
		{
            Node2 node = nd[i];
			// fixed nodes come first, then tree leaves, then by the summed
			// ring distance to the neighbours
			if (fixedNodes.getBool(node))
				count.setInt(node, -1);
			else if (isTree && node.degree() == 1)
				count.setInt(node, 0);
			else
			{
				int distanceSum = 0;
                EdgeCursor adjacency = node.edges();
				for (; adjacency.ok(); adjacency.next())
				{
					// Cyclic distance minus one: the number of nodes lying between the two on a
					// ring of nodeCount positions. For example, positions 1 and 9 with 10 nodes
					// are 2 apart, which gives 1.
					int other = index.getInt(adjacency.edge().opposite(node));
					int dist;
					if (i > other)
						dist= -1 + Math.min(i - other, other + nodeCount - i);
					else
						dist = -1 + Math.min(other - i, nodeCount + i - other);
					distanceSum += dist;
				}
				count.setInt(node, distanceSum);
			}
		}
		// now, sort by the counts
		Arrays.sort (nd, EdgeComparators.byValue(count));

		for (int i = 0; i < stopAfter; i++)
		{
            Node2 node = nd[i];
			// The first maxFixed nodes are taken. Any node rated zero or below is also taken, even
			// past the limit.
			if (nodeAdds < maxFixed || count.getInt(node) <= 0)
			{
				fixedNodes.setBool(node, true);
				nodeAdds++;
			}
		}
		// collect the chosen nodes in candidate order
        NodeList2 selected = new NodeList2();
        NodeCursor nodes;
		// The ring keeps the candidate order, not the rating order, so neighbours stay adjacent.
		for (nodes = candidateNodes.cursor(); nodes.ok();)
		{
            Node2 node = nodes.node();
			if (fixedNodes.getBool(node))
				selected.add(node);
			nodes.next();
		}
		selectedNodes = selected;

		if(selectedNodes.size() <= stopAfter)
		{
			fillRingNodes();
		}

		graph.disposeNodeMap(count);
		graph.disposeNodeMap(index);
	}

	/** Adds nodes whose two ring neighbours follow each other on the ring, between them */
	private void fillRingNodes ()
	{
		// Stops as soon as every node of the graph is on the ring, whether on entry or after any
		// insertion.
		if (selectedNodes.size() >= totalNodes)
			return;
		// (1) collect the nodes not yet on the ring
		NodeList2 offRing = new NodeList2();
        NodeCursor nodes;
		for (nodes = graph.nodes(); nodes.ok ();)
		{
            Node2 node = nodes.node();
			if (fixedNodes.getBool(node) == false)
				offRing.add(node);
			nodes.next();
		}
		// (2) now, needs to run until no longer able to add any additional nodes
		for (;;)
		{
			boolean updated = false;
			for (nodes = offRing.cursor (); nodes.ok () ;)
			{
                Node2 node = nodes.node();
				// for each off-ring node, check to see if I can add it safely ...
				NodeList2 neighbors = new NodeList2();
                NodeCursor edges;
				for (edges = node.neighbors(); edges.ok (); edges.next())
				{
                    Node2 edgeNode = edges.node();
                    if (fixedNodes.getBool(edgeNode))
						neighbors.add(edgeNode);
				}
				// A node is inserted only when exactly two of its neighbours are on the ring and
				// those two are next to each other there. Then it goes in between them.
				if(neighbors.size() == 2)
				{
                    Node2 first = neighbors.first(), second = (Node2) neighbors.valueAt(1);
                    ListNode firstNode = selectedNodes.findNode(first);
                    ListNode secondNode = selectedNodes.findNode(second);
					if (selectedNodes.nextCircular(firstNode) == secondNode)
					{
						selectedNodes.insertAfter(node, firstNode);
						fixedNodes.setBool(node, true);
						offRing.remove(node);
						updated = true;
					}
					else if (selectedNodes.nextCircular(secondNode) == firstNode)
					{
						selectedNodes.insertAfter(node, secondNode);
						fixedNodes.setBool(node, true);
						offRing.remove(node);
						updated = true;
					}
				}
				if (selectedNodes.size() >= totalNodes)
					return;
				nodes.next();
			}
			if (!updated)
				break;
		}
	}

	private void scaleNodes (double amt)
	{
		// only the nodes off the ring are scaled
        NodeCursor curNode;
		for (curNode = graph.nodes(); curNode.ok (); curNode.next())
		{
            Node2 node = curNode.node();
            if (fixedNodes.getBool(node) == false)
			{
				double x = graph.getCenterX(node);
				double y = graph.getCenterY(node);
				graph.setCenter(node, x * amt, y * amt);
			}
		}
	}

	private double maxNodeRadius ()
	{
        NodeCursor nodes;
		double radius = 0;

		for (nodes = graph.nodes(); nodes.ok (); nodes.next())
		{
            Node2 node = nodes.node();
			double x = graph.getCenterX(node);
			double y = graph.getCenterY(node);
			radius = Math.max(radius, Math.sqrt(x * x + y * y));
		}
		return radius;
	}

	private void placeWith (double radius, double gap)
	{
		// nodes near the outer radius join the ring, which is sorted by angle
		NodeList2 fixedRing = new NodeList2();
        NodeCursor curNode;
		for (curNode = graph.nodes(); curNode.ok(); curNode.next())
		{
            Node2 node = curNode.node();
			double x = graph.getCenterX(node);
			double y = graph.getCenterY(node);
			// A node joins the ring if its distance from the origin is at least radius − gap.
			// Nodes already fixed always stay on it.
			if(Math.sqrt(x * x + y * y) >= radius - gap)
				fixedNodes.setBool(node, true);
			if (fixedNodes.getBool(node))
				fixedRing.add(node);
		}
		
		// The ring is ordered by atan2 angle over (−π, π]. The first node is the one nearest −π,
		// and later start angles are taken from it.
		Collections.sort(fixedRing, new Comparator() {
		    public int compare(Object o1, Object o2) {
		        Node2 node1 = (Node2) o1, node2 = (Node2) o2;
		        double angle1 = Math.atan2(graph.getCenterY(node1), graph.getCenterX(node1));
		        double angle2 = Math.atan2(graph.getCenterY(node2), graph.getCenterX(node2));
		        return angle1 < angle2 ? -1 : angle1 > angle2 ? 1 : 0;
		    }
		});
		selectedNodes = fixedRing;
	}

	/** Places the nodes on a ring and refines the result. */
	void place (NodeCursor nodes, double targetSpacing)
	{
		fixedNodes = graph.createNodeMap();
		candidateNodes = new NodeList2(nodes);
		ToolContext settings = new ToolContext(false);
		LayoutSettings altSettings = new LayoutSettings();
		settings.setSettings(altSettings);
		settings.setCircular(true);
		settings.addModifier(new MaxSizeSetter()); // record the sizes ...
		settings.addModifier(new ResetSizes());
		totalNodes = graph.nodeCount();
		if (!simpleMode)
		{
			selectRingNodes(8, totalNodes);
			// The refine pass is skipped when the ring already holds every node or when the graph
			// has at most 8 nodes.
			if(graph.nodeCount() <= 8 || graph.nodeCount() <= this.selectedNodes.size())
			{
				setStartAngle (Math.PI / graph.nodeCount());
				super.place(candidateNodes.cursor(), 0.0);
				return;
			}
			setStartAngle (Math.PI / selectedNodes.size());
			super.place(selectedNodes.cursor(), 0.0);
			zeroPositions();
			// The target spacing shrinks with √n. For example, spacing 40 with 16 nodes gives 10.
			layoutRefine(settings, nodeSpacing, altSettings, nodeSpacing / Math.sqrt(graph.nodeCount()));
		}
		else
		{
			layoutSimple (settings, altSettings);
			layoutRefine (settings, nodeSpacing, altSettings, nodeSpacing / Math.sqrt(graph.nodeCount()));
		}
		graph.disposeNodeMap(fixedNodes);
	}

	void zeroPositions()
	{
		// move every node off the ring to the origin
		for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next())
		{
            Node2 node = nodes.node();
            if (fixedNodes.getBool(node) == false)
			{
				graph.setCenter(node, 0.0, 0.0);
			}
		}
	}

	/** Chooses the ring nodes around the node centroid for a fixed anchor. */
	private void selectRingAroundCentroid ()
	{
		// mean and deviation of the node values relative to the centroid;
		// nodes beyond two deviations are hidden while the ring is estimated
		double ringDistance, ringSize, meanDistance, rootDev;
        Point3 center = centroidOfNodes(graph.nodes());
        NodeCursor nodes;
		double count = graph.nodeCount();
        double sum = 0.0, sumSq = 0.0;
        
		for (nodes = graph.nodes(); nodes.ok (); nodes.next())
		{
            Node2 node = nodes.node();
            double distance = center.distanceTo(graph.getCenter(node));
			sum += distance;
			sumSq += distance * distance;
		}
		meanDistance = sum / count;
		// Sample variance of the distance values, computed from the sums: (n·Σx² − (Σx)²)/(n(n−1)).
		// Negative rounding is clamped to 0. A single node divides by zero here.
		rootDev = (count * sumSq - sum * sum) / (count * (count - 1));
		if (rootDev < 0)
			rootDev = 0;
		rootDev = Math.sqrt(rootDev);
        NodeList2 remove = new NodeList2();
		// Outliers beyond ±2 deviations are tracked out only when the spread exceeds 0.1, so
		// near-uniform graphs keep every node.
		if (rootDev > 0.1)
		{
			for (nodes = graph.nodes(); nodes.ok (); nodes.next())
			{
                Node2 node = nodes.node();
                double distance = center.distanceTo(graph.getCenter(node));
				if (distance < meanDistance - 2 * rootDev || distance > meanDistance + 2 * rootDev)
					remove.add(node);
			}
		}
		DegreeTracker degree = new DegreeTracker(graph);
		degree.hide(remove);
		LabelModelBase circles = new LabelModelBase();
		circles.setRotate(true);
		circles.setCenter(center);
		circles.setFixed(fixedNodes);
		circles.setKeepSize(false);
		circles.setSpacing(meanDistance);
		circles.setOuterRadius(meanDistance);
		circles.setRotate(true);
		circles.apply(graph);
		remove = circles.result ();
		degree.restore();
		// centroid of the nodes placed on the ring
		center = centroidOfNodes(remove.cursor());
		ringDistance = 0.0;
		ringSize = remove.size();
        NodeCursor fixed;
		for (fixed = remove.cursor(); fixed.ok();)
		{
            Node2 node = fixed.node();
			ringDistance += center.distanceTo(graph.getCenter(node));
			fixed.next();
		}
		// nodes reaching the ring average, less the gap, join the ring

		ringDistance /= ringSize;
		meanDistance = ringDistance;
		for (nodes = graph.nodes(); nodes.ok (); nodes.next())
		{
            Node2 node = nodes.node();
            double distance = center.distanceTo(graph.getCenter(node));
			// A node joins the ring if its distance value reaches the ring average less gap.
			if (distance >= meanDistance - nodeGap)
				fixedNodes.setBool(node, true);
		}

		// Earlier ring nodes are always added back, even if they fall below the threshold.
		if (lastNodes != null)
			for (Node2 last : (Iterable<Node2>) lastNodes)
				fixedNodes.setBool(last, true);

		selectedNodes = new NodeList2();
		// anchor the matcher at the ring centroid and keep its order
        Matcher2 sequencer = getSequencer();
		if (sequencer instanceof NodeSequencer)
			((NodeSequencer) sequencer).setCenter(new Point3(center.getX(), center.getY()));
		candidateNodes = new NodeList2(sequencer.sequence(graph));
		NodeCursor node;

		for (node = candidateNodes.cursor(); node.ok();)
		{
            Node2 nextNode = node.node();
			if (fixedNodes.getBool(nextNode))
				selectedNodes.add(nextNode);
			node.next();
		}
	}

	private Point3 centerOfBounds ()
	{
        double x, y;
        Rectangle2D bounds;
		bounds = GraphLayoutUtils.getNodesBounds(graph, graph.nodes());
		x = bounds.getCenterX();
		y = bounds.getCenterY();

		return new Point3(x, y);
	}

	private Point3 centroidOfNodes (NodeCursor nodes)
	{
		double x = 0, y = 0;
		nodes.reset ();
        NodeCursor node;
		for (node = nodes; node.ok (); node.next())
		{
            Node2 nextNode = node.node();
			x += graph.getCenterX(nextNode);
			y += graph.getCenterY(nextNode);
		}
		// Divides by the cursor size. An empty cursor gives NaN coordinates.
		x /= nodes.size();
		y /= nodes.size();
		return new Point3(x, y);
	}


	/**
	 * An implementation of a modifier that expands the radius ...
	 */
	class RingStepper implements Modifier
	{
		private double step;
		private double offset;

        /**
         * Accesses a step increment
         */
		public double getStep()
		{
			return step;
		}

        /**
         * Sets a step increment
         */
		public void setStep(double newStep)
		{
            step = newStep;
        }

        /**
         * Accesses an offset increment
         */
		public double getOffset()
		{
			return offset;
		}

        /**
         * Sets an offset increment
         */
		public void setOffset(double newOffset)
        {
            offset = newOffset;
		}

		public void apply(Constraint factor, LayoutState info)
		{
			// grow the ring by the weighted pull on the nodes off the ring
            Graph2 graph = info.getGraph();
			// Nothing to grow when no node is off the ring. This also keeps the division below
			// from using a zero count.
			double avg = graph.nodeCount() - selectedNodes.size();
			if (avg <= 0)
				return;
			avg = 0;
			double invCount = 1.0 / info.getCount();
			for (NodeCursor nodes = graph.nodes(); nodes.ok (); nodes.next())
			{
                Node2 node = nodes.node();
				if(fixedNodes.getBool(node) == false)
				{
					double nodeWeight = info.weight(node).getWeight() * invCount;
					avg += nodeWeights.getDouble(node) * nodeWeight;
				}
			}
			avg = avg / (graph.nodeCount() - selectedNodes.size());
			double target = step;
			double incr = 1.0 - factor.getFactor();
			incr = step * avg * incr;
			// Grows only when the weighted pull times the remaining cooling (1 − factor) gives at
			// least one full step. A NaN increment also fails the test and is skipped.
			if (avg == 0 || !(incr >= target))
				return;
			double oldOffset = offset;
			offset += incr;
			pullForce.setRadius(offset);
			// scale the ring nodes with the new radius
			double factor2 = offset / oldOffset;
			for (NodeCursor ring = selectedNodes.cursor(); ring.ok (); ring.next())
			{
				LayoutState.NodeState weight = info.nodeState(ring.current());
				weight.translate(weight.getX() * factor2, weight.getY() * factor2, 0);
			}
		}
	}

	class PullForce extends PullBase
	{
		// records the weight of each placement
		public Placed place(NodeContext source, Constraint factor, Placement weight)
		{
			super.place(source, factor, weight);
			// Records the last placement weight per node, which RingStepper averages to decide on
			// growth.
			nodeWeights.setDouble(source.getNode(), weight.getWeight());
			return weight;
		}
	}

	class ResetSizes implements Modifier
	{
		public void apply(Constraint factor, LayoutState state)
		{
			// the ring nodes get a radius of 1
			for (NodeCursor nodes = selectedNodes.cursor(); nodes.ok (); nodes.next())
			{
                Node2 node = nodes.node();
                LayoutState.NodeState ws = state.nodeState(node);
				ws.setRadius(1.0);
			}
		}
	}

	class MaxSizeSetter implements Modifier
	{
		public void apply(Constraint factor, LayoutState state)
		{
			// sets the larger of width and height as each node's size
            Graph2 graph = state.getGraph();
			
			for (NodeCursor nodes = graph.nodes(); nodes.ok (); nodes.next())
			{
                Node2 node = nodes.node();
                double height = graph.getHeight(node);
                // The larger side is used as the size, so a 30×10 node counts as 30.
                double rad = Math.max(graph.getWidth(node), height);
				state.nodeState(node).setSize(rad);
			}
		}
	}
}
