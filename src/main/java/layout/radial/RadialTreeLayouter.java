package layout.radial;

import app.graph.algo.GraphDecomposer;
import app.geom.Geometry;
import app.geom.Point3;
import app.graph.layout.AbstractLayouter;
import app.graph.layout.Graph2;
import app.graph.layout.GraphLayoutUtils;
import app.graph.model.BendCursor;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.IntNodeMap;
import app.graph.model.InvalidGraphException;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.util.DebugLog;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Radial tree layout style. The input graph must be a tree. The subtrees
 * are arranged in a balloon-like manner around their root, with a
 * configurable compaction factor.
 *
 * The algorithm relies on the convex hulls of the subtree contours.
 */
public class RadialTreeLayouter extends AbstractLayouter {
    private double maxAngle;

    private double rootAngle;
    private double baseRadius;

    protected Graph2 graph;

    private boolean useNodeSizeAverage;

    private double compactionFactor;
    private byte rootSelectionPolicy;

    private NodeData[] nodeData;

    private boolean sortChildrenByAngle;

    public static final byte ROOT_POLICY_DEFAULT = 0;
    public static final byte ROOT_POLICY_FIRST_CHOICE = 1;
    public static final byte ROOT_POLICY_SECOND_CHOICE = 2;

    /**
     * Creates a new instance with default settings.
     */
    public RadialTreeLayouter() {
        // The defaults of 340 and 360 lie outside the 1..359 range that the setters enforce, so a
        // full circle around the root is reachable only by keeping the default.
        maxAngle = 340;
        rootAngle = 360;
        baseRadius = 40;
        useNodeSizeAverage = false;
        compactionFactor = 0.5;
        rootSelectionPolicy = ROOT_POLICY_DEFAULT;
        sortChildrenByAngle = false;
    }

    public boolean isSortChildrenByAngle() {
        return sortChildrenByAngle;
    }

    /**
     * If this property is set to <code>true</code>, the children are ordered by the angle
     * of their current position around their root. Otherwise they are arranged
     * alternately according to their total angles.
     */
    public void setSortChildrenByAngle(boolean sortChildrenByAngle) {
        this.sortChildrenByAngle = sortChildrenByAngle;
    }

    /**
     * Can be ROOT_POLICY_DEFAULT, ROOT_POLICY_FIRST_CHOICE, or ROOT_POLICY_SECOND_CHOICE
     */
    public void setRootSelectionPolicy(byte rootSelectionPolicy) {
        this.rootSelectionPolicy = rootSelectionPolicy;
    }

    /**
     * Returns ROOT_POLICY_DEFAULT, ROOT_POLICY_FIRST_CHOICE, or ROOT_POLICY_SECOND_CHOICE
     */
    public byte getRootSelectionPolicy() {
        return rootSelectionPolicy;
    }

    /**
     *
     * Sets the maxAngle of a balloon subtree.
     */
    public void setMaxAngle(final int angleInDegree) {
        // Values are clamped to 1..359. For example, 400 becomes 359 and 0 becomes 1.
        this.maxAngle = angleInDegree < 1 ? 1 : (angleInDegree > 359 ? 359 : angleInDegree);
    }

    /**
     *
     * Sets the rootAngle of a balloon subtree.
     */
    public void setRootAngle(final int angleInDegree) {
        this.rootAngle = angleInDegree < 1 ? 1 : (angleInDegree > 359 ? 359 : angleInDegree);
    }

    /**
     *
     * Gets rootAngle of a balloon subtree.
     */
    public int getRootAngle() {
        return (int) rootAngle;
    }

    /**
     *
     * Gets maxAngle of a balloon subtree.
     */
    public int getMaxAngle() {
        return (int) maxAngle;
    }

    /**
     * If true, (width + height) / 4 is used as the radius of the node's
     * enclosing circle. If false, 1.41 times half of max( width, height )
     * is used as the radius.
     */
    public void setUseNodeSizeAverage(final boolean average) {
        useNodeSizeAverage = average;
    }

    /**
     * gets the flag, whether the average node size is used to compute the node's radius.
     */
    public boolean isUseNodeSizeAverage() {
        return useNodeSizeAverage;
    }

    /**
     * Sets the value for the compaction factor. The radius of the children
     * is enlarged by this factor in each step until they fit into the
     * available angle.
     *
     * @param factor a value within ]0..1]
     */
    public void setCompactionFactor(double factor) {
        if (factor <= 0) {
            // A factor of zero or less would never let the radius grow, so the loop in
            // spreadChildren would not end; it is replaced by 0.05.
            factor = 0.05;
        }

        if (factor > 1) {
            factor = 1;
        }

        compactionFactor = factor;
    }

    /**
     * Gets the value of the compaction.
     *
     * @return the compaction factor.
     */
    public double getCompactionFactor() {
        return compactionFactor;
    }

    /**
     * Sets the base radius that is added to the parent's radius when placing the children.
     */
    public void setBaseRadius(final int baseRadius) {
        this.baseRadius = baseRadius;
    }

    /**
     * Gets the base radius that is added to the parent's radius when placing the children.
     */
    public int getBaseRadius() {
        return (int) baseRadius;
    }

    /**
     * Lays out the given graph in a balloon style around the root chosen
     * by the root selection policy.
     *
     * @param graph the graph to be laid out.
     * @throws InvalidGraphException if the graph is no tree structure.
     *
     */
    public void doLayoutCore(final Graph2 graph) {
        // The tree test comes first, so a non-tree is rejected before any edges are reversed or
        // any state is changed.
        if (!GraphDecomposer.isTreeByTraversal(graph)) {
            throw new InvalidGraphException("Graph is not a tree");
        }

        //set up
        this.graph = graph;

        final Node2 root = selectRoot();

        // store the tentative backEdges
        final EdgeList backEdges = GraphDecomposer.collectIncomingEdges(graph, root);
        GraphLayoutUtils.resetAllEdges(graph);

        // The array is indexed by node index, which assumes indices run from 0 to nodeCount − 1.
        this.nodeData = new NodeData[graph.nodeCount()];

        //init all the nodeData.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node2 v = nc.node();
            if (v != root) {
                // After the edges have been reset every non-root node has one predecessor, its
                // parent. The child's starting radius is the parent's node radius plus baseRadius.
                Node2 parent = v.predecessors().node();
                setNodeData(v, new NodeData(baseRadius + getNodeRadius(parent)));
            } else {
                setNodeData(v, new NodeData(baseRadius));
            }
        }

        placeSubtree(root);

        // The root sits at the origin, and every other node is placed relative to its parent
        // during recursion.
        graph.setLocation(root, 0, 0);
        assignCoordinates(root);

        //cleanup
        while (!backEdges.isEmpty()) {
            graph.reverseEdge(backEdges.removeFirst());
        }
    }

    /**
     * Tests if the given graph can be handled by this layouter, i.e. whether
     * it is a tree.
     *
     */
    public boolean canLayoutCore(final Graph2 graph) {
        return GraphDecomposer.isTreeByTraversal(graph);
    }

    /**
     * Helper function to provide fast access to the node data.
     * @return The NodeData object for node <code>v</code>.
     */
    protected NodeData getNodeData(final Node2 v) {
        return nodeData[v.index()];
    }

    /**
     * Selects a root node in the given graph according to the rootSelectionPolicy.
     * @return The root node.
     */
    protected Node2 selectRoot() {
        switch (rootSelectionPolicy) {
            case ROOT_POLICY_FIRST_CHOICE:
                return GraphDecomposer.findEndVertex(graph);
            case ROOT_POLICY_SECOND_CHOICE:
                return GraphDecomposer.findCentroid(graph);
            default:
                return GraphDecomposer.findStartVertex(graph);
        }
    }

    /**
     * Spreads the children of the given node in a balloon like manner
     * according to the free angle available as computed by
     * <code>getChildrenAngle( Node root )</code>.
     *
     * Spreading means that the children nodes of the given node will
     * get some free angle space for drawing their subtrees
     *
     * @param root the node, which children are to be spread.
     */
    protected void spreadChildren(final Node2 root) {
        final double childrenAngle = getChildrenAngle(root);
        double preSpread = computeSpread(root);

        // Enlarge the radii of the children until their angle space
        // fits into the available angle
        while (preSpread > childrenAngle) {
            for (NodeCursor nc = root.successors(); nc.ok(); nc.next()) {
                Node2 succ = nc.node();
                getNodeData(succ);
                getNodeData(succ).radius *= (1.0 + compactionFactor);
            }
            preSpread = computeSpread(root);
        }

        // Distribute the remaining angle evenly to both sides of each child
        final double angle = (childrenAngle - preSpread) / (2 * root.outDegree());

        double sum = 0;
        for (NodeCursor nc = root.successors(); nc.ok(); nc.next()) {
            final NodeData childData = getNodeData(nc.node());

            childData.leftAngle += angle;
            childData.rightAngle += angle;

            sum += childData.leftAngle + childData.rightAngle;
        }

        arrangeChildren(root);
    }

    /**
     * Arranges all edges emanating from the given node, which is their source node.
     * Called by spreadChildren(). The call to this is the same as calling
     * <code>
     * arrangeAlternating(root) or
     * sortByAngle(root).
     * </code>
     * @see #isSortChildrenByAngle()
     * @param root The source node for all edges to be resorted.
     */
    protected void arrangeChildren(Node2 root) {
        if (sortChildrenByAngle) {
            sortByAngle(root);
        } else {
            arrangeAlternating(root);
        }
    }

    static double angleBetween(final Point3 a, final Point3 b) {
        final double offsetX = b.x - a.x;
        final double offsetY = b.y - a.y;
        return (Math.atan2(offsetY, offsetX));
    }

    private void sortByAngle(final Node2 root) {
        final Graph2 graph = (Graph2) root.getGraph();
        final Point3 rootPoint = graph.getCenter(root);
        final Point3 parentPoint = root.inDegree() > 0 ? graph.getCenter(root.firstInEdge().source()) : null;
        // Without a parent the reference direction is π. Angles below the reference are moved up
        // by 2π so that the sort runs around the node starting from the parent's side.
        final double rootAngle = parentPoint == null ? java.lang.Math.PI : angleBetween(rootPoint, parentPoint);

        // order the children by their angle, starting at the direction of the parent
        root.sortOutEdges(new Comparator() {
            public int compare(final Object e1, final Object e2) {
                final Point3 p1 = graph.getCenter(((Edge2) e1).target());
                final Point3 p2 = graph.getCenter(((Edge2) e2).target());
                double a1 = angleBetween(rootPoint, p1);
                if (a1 < rootAngle) {
                    a1 += 2 * Math.PI;
                }
                double a2 = angleBetween(rootPoint, p2);
                if (a2 < rootAngle) {
                    a2 += 2 * Math.PI;
                }
                // The result is inverted, so children with larger angles come first.
                return a1 < a2 ? 1 : (a1 > a2 ? -1 : 0);
            }
        });
    }

    private void arrangeAlternating(final Node2 root) {
        final Edge2[] adjEdges = new Edge2[root.outDegree()];
        int idx = 0;
        for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
            adjEdges[idx] = ec.edge();
            idx++;
        }
        // the child with the smallest total angle is sorted to the beginning
        Arrays.sort(adjEdges, new AngleComparator());

        for (int i = 0; i < adjEdges.length; i++) {
            if (root.firstOutEdge() != adjEdges[i]) {
                graph.reconnectEdge(adjEdges[i], root, root.firstOutEdge(), Edge2.BEFORE, adjEdges[i].target(), null, Edge2.AFTER);
            }
        }

        for (int i = 0; i < adjEdges.length; i++) {
            if ((i % 2) == 0) {
                graph.reconnectEdgeEnds(adjEdges[i], root, adjEdges[i].target());
            }
        }

        int i = adjEdges.length - 1;
        if (i % 2 == 0) {
            i--;
        }
        for (; i > 0; i = i - 2) {
            graph.reconnectEdgeEnds(adjEdges[i], root, adjEdges[i].target());
        }
    }

    class AngleComparator implements Comparator {
        public int compare(final Object a, final Object b) {
            final Node2 node1 = ((Edge2) a).target();
            final Node2 node2 = ((Edge2) b).target();

            final double diffLangle =
                    RadialTreeLayouter.this.getNodeData(node1).getTotalAngle() -
                    RadialTreeLayouter.this.getNodeData(node2).getTotalAngle();
            if (diffLangle > 0) {
                return 1;
            } else if (diffLangle < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Gets the opening angle for the children of the given root node.
     * This returns the maxAngle setting, which can be set by a call
     * to setMaxAngle( int ). This method can be overridden to provide
     * different behavior.
     *
     * @return maxAngle or rootAngle if root node is a root in the tree structure
     */
    protected double getChildrenAngle(final Node2 root) {
        if (root.inDegree() == 0) {
            return rootAngle;
        }

        // A node with exactly two children opens at most 180 degrees.
        if (root.outDegree() == 2) {
            return Math.min(180, maxAngle);
        } else {
            return maxAngle;
        }
    }

    /**
     * Computes the minimal angle A for which all children contours can be
     * placed on a circle of which the apex is located on the root node with
     * angle A/2, and the contours do not overlap and do not intersect the
     * lines marking the 2 borders.
     *
     * @return	angle A
     */
    protected double computeSpread(final Node2 root) {
        double spread = 0;
        double px;
        double py;

        final double nodeRadius = getNodeRadius(root);
        for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
            final Node2 target = ec.edge().target();
            final NodeData childData = getNodeData(target);
            //the center of the circumscribing circle
            px = -childData.radius;
            py = childData.offsetY;

            //find the angle of the left contour
            double slopeOfLine = 0;
            double newSlope = slopeOfLine + 1;
            ListNode lnode = childData.contour.firstNode();
            Point3 p = (Point3) lnode.value();
            Point3 prevp = null;
            while (newSlope > slopeOfLine) {
                prevp = p;
                lnode = childData.contour.prevCircular(lnode);
                p = (Point3) lnode.value();
                slopeOfLine = (p.getY() - prevp.getY()) / (p.getX() - prevp.getX());
                newSlope = (prevp.getY() - py) / (prevp.getX() - px);
            }
            childData.leftAngle = -Geometry.toDegrees(Math.atan(newSlope));
            slopeOfLine = 0;
            newSlope = slopeOfLine - 1;
            lnode = childData.contour.firstNode();
            p = (Point3) lnode.value();
            //skip the leading points that share the x coordinate of the first point,
            //otherwise the computation of the slope makes no sense
            while (((Point3) lnode.next().value()).getX() == p.getX()) {
                lnode = lnode.next();
                p = (Point3) lnode.value();
            }
            while (newSlope < slopeOfLine) {
                prevp = p;
                lnode = childData.contour.nextCircular(lnode);
                p = (Point3) lnode.value();
                slopeOfLine = (p.getY() - prevp.getY()) / (p.getX() - prevp.getX());
                newSlope = (prevp.getY() - py) / (prevp.getX() - px);
            }
            childData.rightAngle = Geometry.toDegrees(Math.atan(newSlope));
            spread += (childData.leftAngle + childData.rightAngle);
        }
        return spread;
    }

    void setNodeData(final Node2 root, final NodeData nodeData) {
        this.nodeData[root.index()] = nodeData;
    }

    void setLeafData(final Node2 root) {
        final NodeData nodeData = getNodeData(root);

        final DoublyLinkedList list = new DoublyLinkedList();

        final double width = getNodeRadius(root) * 2;

        // A leaf contour is the square of side 2 × radius, with its node centre at (width/2,
        // width/2).
        list.add(new Point3(0, 0));
        list.add(new Point3(0, width));
        list.add(new Point3(width, width));
        list.add(new Point3(width, 0));

        nodeData.contour = list;

        nodeData.offsetX = width / 2;
        nodeData.offsetY = width / 2;
    }

    void computeNodeContour(final Node2 root) {
        if (root.outDegree() == 0) {
            setLeafData(root);
        } else {
            final NodeData nodeData = getNodeData(root);

            final double radius = getNodeRadius(root);
            final DoublyLinkedList list = new DoublyLinkedList();

            // Create the first polygon consisting of the contour-bounding box
            list.add(new Point3(-radius, -radius));
            list.add(new Point3(-radius, +radius));
            list.add(new Point3(+radius, -radius));
            list.add(new Point3(+radius, +radius));

            // - Create the actual contour by collecting the points of
            // the contour of all children of the current node
            for (NodeCursor nc = root.successors(); nc.ok(); nc.next()) {
                final NodeData childData = getNodeData(nc.node());
                list.transferFrom(childData.contour);
            }

            // The hull of the node box and all child contours is moved so that its minimum corner
            // is at (0, 0). offsetX and offsetY keep the node centre in those coordinates.
            final DoublyLinkedList hull = Geometry.convexHull(list);

            double left = Double.MAX_VALUE;
            double bottom = Double.MAX_VALUE;
            double right = -Double.MAX_VALUE;
            double top = -Double.MAX_VALUE;

            for (BendCursor bc = hull.cursor(); bc.ok(); bc.next()) {
                final Point3 p = (Point3) bc.current();

                if (p.getX() < left) {
                    left = p.getX();
                }

                if (p.getX() > right) {
                    right = p.getX();
                }

                if (p.getY() < bottom) {
                    bottom = p.getY();
                }

                if (p.getY() > top) {
                    top = p.getY();
                }
            }

            final double w = right - left;
            final double h = top - bottom;

            final DoublyLinkedList contour = new DoublyLinkedList();

            for (BendCursor bc = hull.cursor(); bc.ok(); bc.next()) {
                final Point3 p = (Point3) bc.current();
                contour.add(new Point3(p.getX() - left, p.getY() - bottom));
            }

            nodeData.contour = contour;
            nodeData.offsetX = -left;
            nodeData.offsetY = -bottom;
        }
    }

    void placeSubtree(final Node2 root) {
        if (root.outDegree() == 0) {
            computeNodeContour(root);
        } else {
            for (NodeCursor nc = root.successors(); nc.ok(); nc.next()) {
                placeSubtree(nc.node());
            }

            // Spread the child nodes around the root
            spreadChildren(root);

            double sum = 0;

            for (NodeCursor nc = root.successors(); nc.ok(); nc.next()) {
                final Node2 succ = nc.node();
                final NodeData childData = getNodeData(succ);

                final double degChildrenAngle = getChildrenAngle(root);
                final double diffLangle = 360.0 - degChildrenAngle;
                // The children are placed one after another within the opening, starting at 180 −
                // (360 − childrenAngle)/2, and each one takes up its own total angle.
                final double rotationAngle = (180 - diffLangle / 2.0) - sum - (childData.rightAngle + childData.gapAngle);

                sum += childData.getTotalAngle();

                final double theta = Geometry.toRadians(rotationAngle);
                final double s = Math.sin(theta);
                final double c = Math.cos(theta);

                // Rotate the child's contour around the root
                ListNode lnode = childData.contour.firstNode();

                while (lnode != null) {
                    final Point3 p = (Point3) lnode.value();

                    double x = p.getX();
                    double y = p.getY();
                    x = x + childData.radius;
                    y = y - childData.offsetY;
                    lnode.setValue(new Point3(c * x - s * y, s * x + c * y));

                    lnode = lnode.next();
                }

                // After rotation, offsetX and offsetY hold the child centre relative to the
                // parent. The contour is rebuilt only afterwards, from the rotated child contours.
                final double distance = childData.offsetX + childData.radius;

                childData.offsetX = distance * c;
                childData.offsetY = distance * s;
            }
            computeNodeContour(root);
        }
    }

    void assignCoordinates(final Node2 root) {
        //get the center of the outer circle
        final Point3 center = graph.getCenter(root);

        //the last angle is alpha
        double alpha = 0;
        if (root.inDegree() > 0) {
            //get the parent's center
            final Node2 predNode = root.predecessors().node();
            final Point3 predNodeCenter = graph.getCenter(predNode);

            // Offsets are expressed relative to the direction away from the parent, so they are
            // rotated by alpha before a child is placed.
            alpha = Math.PI + Math.atan2(predNodeCenter.getY() - center.getY(),
                    predNodeCenter.getX() - center.getX());
        }

        for (NodeCursor nc = root.successors(); nc.ok(); nc.next()) {
            final Node2 succ = nc.node();
            final NodeData childData = getNodeData(succ);

            if (alpha != 0) {
                final double cosRev = Math.cos(alpha);
                final double sinRev = Math.sin(alpha);

                final double newOffsetX = cosRev * childData.offsetX - sinRev * childData.offsetY;
                final double newOffsetY = sinRev * childData.offsetX + cosRev * childData.offsetY;

                childData.offsetX = newOffsetX;
                childData.offsetY = newOffsetY;
            }

            graph.setCenter(succ, center.getX() + childData.offsetX, center.getY() + childData.offsetY);
            assignCoordinates(succ);
        }
    }

    double getNodeRadius(final Node2 root) {
        // This is either (width + height)/4 or 1.41 × max/2. For example, a 40×20 node gives 15 or
        // 28.2.
        return (useNodeSizeAverage) ? (graph.getWidth(root) + graph.getHeight(root)) / 4
                : 1.41 * (Math.max(graph.getWidth(root), graph.getHeight(root)) / 2);
    }

    void printDebug(final app.graph.model.Graph2 graph, final Object id, final EdgeMap outNodeAngles, final IntNodeMap inNodeAngles) {
        DebugLog.print(id);

        DebugLog.print("nodes: " + graph.nodeCount());

        for (NodeCursor nca = graph.nodes(); nca.ok(); nca.next()) {
            final Node2 nodea = nca.node();

            DebugLog.print(nodea + " inAngle: " + inNodeAngles.get(nodea));

            for (EdgeCursor ec = nodea.outEdges(); ec.ok(); ec.next()) {
                final Edge2 e = ec.edge();
                final Node2 succ = e.target();
                DebugLog.print(" >edge to " + succ + " outAngle: " + outNodeAngles.get(e));
            }
        }
    }

    public static class NodeData {
        public double leftAngle;
        public double rightAngle;

        /**
         * The gap angle is never assigned here and stays 0 unless it is set from elsewhere.
         */
        public double gapAngle;
        public double radius;

        DoublyLinkedList contour;
        double offsetX;
        double offsetY;

        NodeData(final double radius) {
            this.radius = radius;
            this.contour = new DoublyLinkedList();
        }
        public double getTotalAngle() {
            return leftAngle + rightAngle + gapAngle;
        }
    }
}
