package app.layout.ring;

import app.graph.model.IntNodeMap;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.graph.model.Node2;
import app.graph.util.EdgeComparators;
import app.graph.algo.Matcher2;
import app.graph.layout.Graph2;
import app.graph.layout.AbstractLayouter;
import app.graph.layout.GraphLayoutUtils;
import app.geom.Point3;
import app.geom.Geometry;

import java.awt.geom.Rectangle2D;

/**
 * Places all nodes of the graph on one circle around the origin, in the order given by the
 * sequencer.
 */
public class CircleLayoutBase extends AbstractLayouter {
    /**
     * Graph2 to be layouted.
     */
    Graph2 graph;

    /**
     * The sequencer set by the user.
     */
    private Matcher2 sequencer;

    /**
     * Radius of the circle.
     */
    double radius;

    /**
     * Distance between the nodes on the circle.
     */
    int nodeGap;

    /**
     * <code>true</code> if automatic computation of radius is enabled, <code>false</code>
     * otherwise.
     */
    boolean autoRadius;

    /**
     * The radius resulting from the circular layout.
     */
    private double radiusResult;

    /**
     * The radius which will be at least computed if autoradius is turned on.
     */
    private double minRadius;

    /**
     * The largest node amongst the node sizes.
     */
    double maxNodeSize;

    private double[] nodeSizes;
    double totalNodeSize;

    /**
     * Indicates that the default sequencer orders the nodes by their angle
     * around the center of the graph.
     * The default value is <code>false</code>.
     */
    boolean useNodeSort = false;
    private double angleOffset = 0.0;
    private boolean sequencerSet = false;
    private Matcher2 defaultSequencer;

    public double getStartAngle() {
		return startAngle;
	}

	public void setStartAngle(double startAngle) {
		this.startAngle = startAngle;
	}

	double getAngleOffset() {
		return angleOffset;
	}

	void setAngleOffset(double angleOffset) {
		this.angleOffset = angleOffset;
	}

	public boolean isUseNodeSort() {
		return useNodeSort;
	}

	public void setUseNodeSort(boolean useNodeSort) {
		this.useNodeSort = useNodeSort;
		// Dropping the cached default makes the next getSequencer build the kind matching the new
		// flag.
		defaultSequencer = null;
	}

	/**
	 * Specifies starting angle for the first node. Zero by default.
	 */
	
	private double startAngle = 0.0;

	/**
	 * Generates a new circle layouter.
	 */
	public CircleLayoutBase() {
		radius = 200;
		nodeGap = 30;
		autoRadius = true;
		minRadius = 5.0;
	}

	/**
	 * Sets minimum distance between the nodes on the circle.
	 *
	 * @param nodeDist distance between nodes
	 */
	public void setNodeGap(int nodeDist) {
		this.nodeGap = nodeDist;
	}

	/**
	 * Returns minimum distance between the outer points of the node boundaries
	 * on the circle.
	 */
	public int getNodeGap() {
		return nodeGap;
	}

	/**
	 * Sets the radius of the circle layout.
	 *
	 * @param radius radius of circle
	 */
	public void setRadius(double radius) {
		// Negative radii are raised to 0.
		if (radius < 0) radius = 0;
		this.radius = radius;
	}

	/**
	 * Returns the radius of the circle layout.
	 */
	public double getRadius() {
		return radius;
	}

	/**
	 * Sets the lower bound for the computed radius when auto radius is enabled.
	 *
	 * @param radius the minimum radius
	 */
	public void setMinRadius(double radius) {
		minRadius = radius;
	}

	/**
	 * Returns the lower bound for the computed radius when auto radius is enabled.
	 *
	 * @return Radius for automatic computation if auto radius is enabled
	 */
	public double getMinRadius() {
		return minRadius;
	}

	/**
	 * Enables or disables the computation of the radius from the node sizes.
	 *
	 * @param autoRadius <code>true</code> to compute the radius automatically
	 */
	public void setAutoRadius(boolean autoRadius) {
		this.autoRadius = autoRadius;
	}

	/**
	 * Returns (true) if auto-radius is turned on.
	 *
	 */
	public boolean isAutoRadius() {
		return autoRadius;
	}

	/**
	 * Installs the sequencer which determines the order of the nodes on the
	 * circle.
	 *
	 * @param sequencer the sequencer to be used
	 */
	public void setSequencer(Matcher2 sequencer) {
		this.sequencer = sequencer;
		sequencerSet = true;
	}

	/**
	 * Returns the sequencer which determines the order of the nodes on the
	 * circle.
	 *
	 * @return the sequencer set by the user, or else the default one
	 */
	public Matcher2 getSequencer() {
		// Once setSequencer has been called, its value is returned and no default is built.
		if (sequencerSet)
			return sequencer;
		else if (defaultSequencer == null) {
			if (useNodeSort)
				defaultSequencer = new NodeSequencer();
			else
				defaultSequencer = new MatchingSolver();
		}

		return defaultSequencer;
	}

	/**
	 * Returns the radius of the performed layout.
	 *
	 */
	public double getRadiusResult() {
		return radiusResult;
	}

	/**
	 * Returns true.
	 */
	public boolean canLayoutCore(Graph2 graph) {
		return true;
	}

	/**
	 * Calculates a circular layout of the specified graph.
	 *
	 * @param g the graph to layout
	 */
	public void doLayoutCore(Graph2 g) {
		graph = g;
		GraphLayoutUtils.resetAllEdges(graph);

		Matcher2 seq = getSequencer();
		// The cast holds because with no user sequencer and useNodeSort set, getSequencer returns
		// a NodeSequencer.
		boolean sort = !sequencerSet && useNodeSort;
		
		if (sort) {
			Rectangle2D bounds = GraphLayoutUtils.getNodesBounds(graph, graph.nodes());
			((NodeSequencer)seq).setCenter(new Point3(bounds.getCenterX(), bounds.getCenterY()));
		}
		
		NodeCursor nc = seq.sequence(graph);
		
		if (isAutoRadius()) {
			computeSizes(nc);

			// The largest node size, at least minRadius, serves as the lower bound for the radius.
			if (maxNodeSize < minRadius) maxNodeSize = minRadius;

			radiusResult = layout(nc, maxNodeSize);
		}
		else {
			radiusResult = radius;
			place(nc, 0.0);
		}
	}

	/**
	 * Places the nodes on a circle, each taking an angle proportional to its
	 * size. The radius used is returned.
	 */
	double layout(NodeCursor nc, double minRadius) {
		// Each node gets an arc in proportion to its size plus gap; sizes 40, 60 and 100 total 200
		// and take 0.4π, 0.6π and π, with radius 200/2π ≈ 31.8 unless the lower bound is larger.
		int size = nc.size();
		double sweep = Geometry.toRadians (360.0/(double)size);

		// the radius is the total node size divided by 2*PI, but at least minRadius

		computeSizes(nc);

		double ir = totalNodeSize / size;		
		double radius = totalNodeSize / (2.0 * Math.PI);
		
		if (radius < minRadius) radius = minRadius;               

		int i = 0;
		nc.reset();
		double aktAngle = startAngle;
		
		// Shifting back by half the first arc centers the first node on startAngle.
		if (nodeSizes.length > 0) aktAngle -= sweep / ir * nodeSizes[0] / 2.0; 
		
		for (i = 0; i < size; i++) {
			double wi = sweep / ir * nodeSizes[i];
			double angle = aktAngle + wi / 2.0;  
			double x = Math.cos(angle) * radius;
			double y = Math.sin(angle) * radius;

			aktAngle = angle + wi / 2.0;

			Node2 node = nc.node();
			graph.setCenter(node, x, y);
			nc.next();
		}

		return radius;
	}

	/**
	 * Equal steps of 360/size degrees from startAngle on the fixed radius field.
	 */
	void place(NodeCursor nc, double minRadiusMode) {
		int size = nc.size();
		double sweep = Geometry.toRadians (360.0 / ((double) size));
		double angle = startAngle;

		nc.reset();

		while (nc.ok()) {
			double x = Math.cos(angle) * radius;
			double y = Math.sin(angle) * radius;

			if (graph == null)
				graph = (Graph2) nc.node().getGraph();

			graph.setCenter(nc.node(), x, y);
			angle += sweep;
			nc.next();
		}
	}

	double nodeSize(Node2 node) {
		double w = graph.getWidth(node);
		double h = graph.getHeight(node);

		return w > h ? w : h;
	}

	/**
	 * Each slot is the larger of width and height plus nodeGap; maxNodeSize leaves out the gap.
	 */
	void computeSizes(NodeCursor nc) {
		totalNodeSize = 0.0;
		nodeSizes = new double[nc.size()];
		maxNodeSize = 0.0;
		nc.reset();

		for (int i = 0; i < nodeSizes.length; i++) {
			double newSize = nodeSize(nc.node());

			nodeSizes[i] = nodeGap + newSize;

			maxNodeSize = Math.max(maxNodeSize, newSize);
			totalNodeSize += nodeSizes[i];
			nc.next();
		}
	}

	/**
	 * Orders nodes by their angle around center less angleOffset, normalized to [0, 2π),
	 * ascending.
	 */
	class NodeSequencer implements Matcher2 {
		private Point3 center = new Point3();

		public Point3 getCenter() {
			return center;
		}

		public void setCenter (Point3 center) {
			this.center = center;
		}

		public NodeCursor sequence (app.graph.model.Graph2 g) {
			if (!(g instanceof Graph2))
				throw new IllegalArgumentException("This sequencer only works for LayoutGraphs");

			Graph2 layoutGraph = (Graph2) g;
			NodeList2 list = new NodeList2 (layoutGraph.nodes());
			IntNodeMap map = layoutGraph.createNodeMap();
			double x,y;
			double xCenter = center.getX();
			double yCenter = center.getY();
			Node2 node;
			NodeCursor nc = layoutGraph.nodes();

			while (nc.ok()) {
				node = nc.node();
				x = layoutGraph.getX (node) - xCenter;
				y = layoutGraph.getY (node) - yCenter;

				map.set (node, RadialLayouter.normalizeAngle(Math.atan2(y,x)-angleOffset));
				
				nc.next();
			}

			list.sort (EdgeComparators.byValue (map));
			layoutGraph.disposeNodeMap (map);

			return list.cursor();
		}
	}
}
