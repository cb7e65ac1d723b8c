/*
 * Lays out a graph as circles of nodes arranged in a radial tree. A CircularLayouter groups the
 * nodes into partitions, and each partition is a node of its own graph whose subnodes are original
 * nodes. layoutNodes first places each partition's nodes on a circle with the node layouter and
 * records the partition's size. It then derives angles from the connecting edges and lets
 * RadialSpacer position the partitions. Finally it turns each circle toward its parent and shifts
 * every node by its partition's center. In balanced mode, partition centroids taken from the
 * incoming positions give fixed edge angles, and a last rotation undoes the turn applied to the
 * root's children.
 */
package app.layout.ring;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.util.DebugLog;
import app.graph.layout.AbstractLayouter;
import app.graph.layout.ComponentLayouter;
import app.graph.layout.Graph2;
import app.graph.layout.GraphLayoutUtils;
import layout.radial.RadialTreeLayouter;
import app.layout.transform.Rotator;
import app.geom.Point3;
import app.geom.Geometry;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

/**
 * Layouter that places the nodes of each partition on a circle and arranges
 * the circles with a radial tree layout.
 */
public class RadialLayouter extends AbstractLayouter {

    public static final byte SEQ_DEFAULT = 0;

    public static final byte SEQ_ANGLE_FIRST = 1;

    public static final byte SEQ_ANGLE_SECOND = 2;

    public static final byte SEQ_BY_DEGREE = 3;

    public static final Object CUSTOM_GROUPS_KEY = CircularLayouter.CUSTOM_GROUPS_KEY;

    public final static byte STYLE_CIRCLE = 0;

    public final static byte STYLE_ISOLATED_BLOCKS = 1;

    public final static byte STYLE_CUSTOM_GROUPS = 2;

    /**
     * Passed to CircularLayouter.applyMode to decide how partitions are formed.
     * STYLE_CUSTOM_GROUPS also makes doLayout wrap the component stage.
     */
    private byte style = STYLE_CIRCLE;

    private Graph2 graph;

    private CircleLayoutBase nodeLayouter;

    private RadialSpacer spacer;

    /**
     * Selects the node layouter: 0 gives a CircleLayoutBase, 1 a RingLayout, and 2 a RingLayout in
     * simple mode.
     */
    private byte mode = 0;

    /**
     * Drives node sorting in the node layouter, child sorting in the spacer, the centroid angles
     * from computeCenters, and the final rotation in layoutNodes.
     */
    private boolean balanced = false;

    /**
     * Returns whether the balanced mode is enabled.
     */
    public boolean isBalanced() {
        return balanced;
    }

    /**
     * Enables or disables the balanced mode. In this mode the nodes of a circle
     * are aligned with respect to the edge to their parent partition.
     */
    public void setBalanced(boolean balanced) {
        this.balanced = balanced;
    }


    /**
     * Initializes a new RadialLayouter.
     */
    public RadialLayouter() {

        // mode still holds its initializer 0 here, so a CircleLayoutBase is installed.
        if (mode == 0)
            nodeLayouter = new CircleLayoutBase();

        else if (mode == 1) {
            nodeLayouter = new RingLayout();
            ((RingLayout) nodeLayouter).setSimpleMode(false);
        } else if (mode == 2) {
            nodeLayouter = new RingLayout();
            ((RingLayout) nodeLayouter).setSimpleMode(true);
        }

        spacer = new RadialSpacer();
        setComponentLayouterEnabled(true);
    }

    /**
     * Sets the angle the children elements must fit under.
     *
     * @param angle angle in degrees
     */
    public void setSweepAngle(int angle) {
        spacer.setSweepAngle(angle);
    }

    /**
     * Returns the angle the children elements must fit under in degrees.
     *
     */
    public int getSweepAngle() {
        // The cast drops any fraction, so a sweep angle of 90.5 is reported as 90.
        return (int) spacer.getSweepAngle();
    }


    /**
     * Sets the style of this Layouter.
     *
     * @param style Style of this Layouter
     */
    public void setStyle(byte style) {
        this.style = style;
    }


    /**
     * Returns the style of this Layouter.
     *
     */
    public byte getStyle() {
        return style;
    }


    /**
     * Returns the base layouter which places children nodes on a circle.
     *
     */
    public CircleLayoutBase getNodeLayouter() {
        return nodeLayouter;
    }

    /**
     * Returns the spacer which arranges the circles.
     *
     */
    public RadialTreeLayouter getSpacer() {
        return spacer;
    }

    /**
     * Returns the current mode of the circle layouter.
     *
     */
    public byte getMode() {
        return mode;
    }


    /**
     * <p>Sets the mode of the circle layouter.</p>
     * <p>The possible modes are:
     * <ul><li>0--a {@link CircleLayoutBase} is used,</li>
     * <li>1--a {@link RingLayout} is used,</li>
     * <li>2--a {@link RingLayout} in simple mode is used.</li></ul>
     *
     */
    public void setMode(byte mode) {
        // Each valid call installs a fresh layouter, so settings made earlier through
        // getNodeLayouter are lost. Values other than 0–2 are stored but keep the current
        // layouter.
        this.mode = mode;

        if (mode == 0)
            nodeLayouter = new CircleLayoutBase();
        else if (mode == 1) {
            nodeLayouter = new RingLayout();
            ((RingLayout) nodeLayouter).setSimpleMode(false);
        } else if (mode == 2) {
            nodeLayouter = new RingLayout();
            ((RingLayout) nodeLayouter).setSimpleMode(true);
        }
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
        // Graphs with fewer than two nodes are left untouched, and the graph field keeps its
        // previous value.
        if (g.nodeCount() < 2) return;

        graph = g;
        // The CircleLayoutBase setter also clears its cached default sequencer, so the next run
        // builds a NodeSequencer or a MatchingSolver to match this flag.
        nodeLayouter.setUseNodeSort(balanced);
        spacer.setSortChildrenByAngle(balanced);

        // A style equal to SEQ_BY_DEGREE (3) skips partitioning and hands the whole graph to the
        // node layouter in one call.
        if (getStyle() == SEQ_BY_DEGREE)
            nodeLayouter.doLayout(g);
        else
            layoutNodes();
    }

    void layoutNodes() {
        GraphLayoutUtils.resetAllEdges(graph);
        GraphLayoutUtils.clearEdgeBends(graph);

        CircularLayouter circular = new CircularLayouter(graph);
        circular.applyMode(style);
        Node2 root = circular.getRoot();
        EdgeMap angles = circular.createEdgeMap();

        // computeCenters reads the node positions as they are on entry, so it must run before the
        // loop below moves them.
        if (balanced)
            computeCenters(circular, angles);

        circular.resetLayout();
        NodeCursor nc = circular.nodes();

        while (nc.ok()) {
            Node2 n = nc.node();
            // After addToPartition, graph.nodeCount() is used as the partition's node count. That
            // count chooses between circle layout, a single node at the origin, or a 1×1
            // placeholder for an empty partition.
            circular.addToPartition(n);

            if (graph.nodeCount() > 1) {

                if (nodeLayouter instanceof RingLayout)
                    ((RingLayout) nodeLayouter).setPreviousNodes(circular.getChildList(n));

                if (balanced) {
                    if (n == root)
                        nodeLayouter.setAngleOffset(0);
                    else {
                        // The offset makes angle + offset equal π (or −π, the same direction). For
                        // example, an in-edge angle of π/2 gives offset π/2, and 0 gives −π.
                        // NodeSequencer subtracts this offset before sorting by angle, so the
                        // order on the circle starts relative to the parent edge.
                        double angle = normalizeAngle(angles.getDouble(n.firstInEdge()));
                        double offset;

                        if (angle > 0)
                            offset = Math.PI - angle;
                        else
                            offset = -Math.PI - angle;

                        nodeLayouter.setAngleOffset(offset);
                    }
                }

                // This is half the per-node sweep of 2π/n. With 4 nodes it is π/4, so the first
                // node sits at 45° rather than on the axis.
                double halfAngle = Math.PI / (double) graph.nodeCount();

                nodeLayouter.setStartAngle(halfAngle);
                nodeLayouter.doLayoutCore(graph);

                // The partition node takes the bounding box of the circle just placed as its size.
                Rectangle2D box = graph.getBounds();
                circular.setSize(n, box.getWidth(), box.getHeight());
            } else if (graph.nodeCount() == 1) {
                Node2 node = graph.anyNode();
                circular.setSize(n, graph.getWidth(node), graph.getHeight(node));
                // Centering at the origin matches the circles, which are laid out around the
                // origin, so the shift by the partition center below applies the same way.
                graph.setCenter(node, 0, 0);
            } else
                circular.setSize(n, 1, 1);

            circular.removeFromPartition(n);
            nc.next();
        }

        circular.undoLayout();

        IntNodeMap inAngles = circular.createNodeMap();
        EdgeMap outAngles = circular.createEdgeMap();
        // Node positions are still relative to each circle's center here. Out-angles (degrees) and
        // in-angles are therefore measured around the origin, and sortEdges then orders every
        // partition's out-edges by them.
        assignChildAngles(circular, outAngles, inAngles);
        sortEdges(circular, outAngles, angles, root);

        // The returned value is the rotation in degrees applied to the root's children. It is
        // needed below to turn the drawing back in balanced mode.
        double rotation = normalizeChildAngles(circular, root, outAngles, angles);

        spacer.setAngles(outAngles, inAngles);

        if (balanced)
            spacer.setFixedAngles(angles);

        spacer.doLayout(circular);

        // Runs after the spacer has placed the partitions, because it reads their centers. It must
        // also run before the shift below, since rotateChildren turns positions about the origin.
        propagateAngles(circular, root, inAngles);

        NodeCursor nodes = circular.nodes();

        // Each original node's coordinates are relative to its partition's circle. Adding the
        // partition center gives the final position.
        while (nodes.ok()) {
            Node2 n = nodes.node();
            Point3 pos = circular.getCenter(n);
            NodeCursor nc2 = circular.getSubnodes(n).cursor();

            while (nc2.ok()) {
                Node2 n2 = nc2.node();
                graph.setLocation(n2, pos.getX() + graph.getX(n2), pos.getY() + graph.getY(n2));
                nc2.next();
            }

            nodes.next();
        }

        // Turns the whole drawing back by the root rotation, about the center of the root
        // partition's nodes. The translations before and after bring that center to the origin and
        // back.
        if (balanced && rotation != 0) {
            Rectangle2D rect = GraphLayoutUtils.getNodesBounds(graph, circular.getSubnodes(root).cursor());
            double originx = rect.getCenterX();
            double originy = rect.getCenterY();

            Rotator rotator = new Rotator();
            Rotator.translate(graph, -originx, -originy);
            rotator.setOperation(Rotator.ROTATE);
            rotator.setRotationAngle(-rotation);
            rotator.doLayout(graph);
            Rotator.translate(graph, originx, originy);
        }

        circular.finish();

    }

    /**
     * The first pass gives each partition the centroid of its nodes. An empty partition averages
     * the centroids of its neighbours. The second pass stores, for each partition out-edge, the
     * angle from this center to the child's center, with x mirrored via atan2(dy, −dx). When it
     * falls below the parent-direction angle a0 (π for the root), 2π is added, so each stored
     * angle lies in [a0, a0 + 2π).
     */
    private void computeCenters(CircularLayouter circular, EdgeMap angles) {
        Point3[] centers = new Point3[circular.nodeCount()];
        NodeCursor nc = circular.nodes();

        while (nc.ok()) {
            Node2 n = nc.node();
            NodeList2 succ = circular.getSubnodes(n);

            // A center may already exist because an earlier empty partition filled in its
            // neighbours' centroids.
            if (centers[n.index()] == null) {
                if (succ.size() > 0)
                    centers[n.index()] = centroidOf(succ);
                else {
                    // a partition without nodes takes the average center of its neighbours
                    Point3 center = null;
                    double x = 0;
                    double y = 0;
                    int i = 0;
                    EdgeCursor ec = n.edges();

                    while (ec.ok()) {
                        Node2 opp = ec.edge().opposite(n);

                        if (centers[opp.index()] == null)
                            centers[opp.index()] = centroidOf(circular.getSubnodes(opp));

                        center = centers[opp.index()];
                        x += center.getX();
                        y += center.getY();
                        ec.next();
                        i++;
                    }

                    centers[n.index()] = new Point3(x / i, y / i);
                }
            }

            nc.next();
        }

        nc = circular.nodes();

        while (nc.ok()) {
            Node2 n = nc.node();
            double x = centers[n.index()].getX();
            double y = centers[n.index()].getY();

            for (Edge2 e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                EdgeList subedges = circular.getEdgeSubedges(e);
                NodeList2 sources = new NodeList2();
                EdgeCursor ec = subedges.cursor();

                while (ec.ok()) {
                    Edge2 ce = ec.edge();
                    Node2 s = ce.source();
                    Node2 t = ce.target();

                    if (circular.getPartitionOf(s) == n)
                        sources.add(s);
                    else
                        sources.add(t);

                    ec.next();
                }

                // The parent partition is taken as the source of the first in-edge. A partition
                // without in-edges has no parent.
                Point3 cparent = n.inDegree() > 0 ? centers[n.firstInEdge().source().index()] : null;
                double a0 = cparent == null ?
                        Math.PI :
                        Math.atan2(cparent.getY() - y, -(cparent.getX() - x));
                double a1 = Math.atan2(centers[e.target().index()].getY() - y, -(centers[e.target().index()].getX() - x));

                if (a1 < a0)
                    a1 += 2 * Math.PI;

                angles.set(e, a1);
            }

            nc.next();
        }
    }

    /**
     * An empty list yields (0, 0).
     */
    Point3 centroidOf(NodeList2 list) {
        double x = 0;
        double y = 0;

        if (list.size() > 0) {
            NodeCursor nc = list.cursor();

            while (nc.ok()) {
                Node2 n = nc.node();
                x += graph.getX(n);
                y += graph.getY(n);
                nc.next();
            }

            x /= list.size();
            y /= list.size();
        }

        return new Point3(x, y);
    }

    /**
     * parent maps each original node's index to the index of the partition that holds it.
     * assignSubtreeAngles uses this to tell which end of a connecting edge lies in the current
     * partition.
     */
    void assignChildAngles(CircularLayouter circular, EdgeMap angles, IntNodeMap inAngles) {
        int[] parent = new int[graph.nodeCount()];

        NodeCursor nc = circular.nodes();

        while (nc.ok()) {
            Node2 n = nc.node();
            NodeCursor cursor = circular.getSubnodes(n).cursor();

            while (cursor.ok()) {
                parent[cursor.node().index()] = n.index();
                cursor.next();
            }

            nc.next();
        }

        assignSubtreeAngles(circular, circular.getRoot(), parent, angles, inAngles);
    }

    /**
     * For each child partition, the angle is the direction in degrees from this center to the
     * child's center, plus the child's in-angle when one was stored. The child's circle is turned
     * by that amount, and then the method recurses along out-edges.
     */
    void propagateAngles(CircularLayouter circular, Node2 node, IntNodeMap inAngles) {
        Point3 pos = circular.getCenter(node);
        EdgeCursor ec = node.outEdges();

        while (ec.ok()) {
            Node2 child = ec.edge().target();
            Point3 childPos = circular.getCenter(child);

            double dx = childPos.getX() - pos.getX();
            double angle = Geometry.toDegrees(Math.atan2(childPos.getY() - pos.getY(), dx));

            if (inAngles.get(child) != null)
                angle += inAngles.getDouble(child);

            rotateChildren(circular, child, angle);
            propagateAngles(circular, child, inAngles);
            ec.next();
        }
    }

    /**
     * Rotates each node's center about the origin by the angle, given in degrees. A partition with
     * at most one node is left as is.
     */
    void rotateChildren(CircularLayouter circular, Node2 node, double angle) {
        angle = Geometry.toRadians(angle);

        NodeList2 l = circular.getSubnodes(node);

        if (l.size() <= 1)
            return;

        NodeCursor c = l.cursor();

        while (c.ok()) {
            Node2 n = c.node();
            double x = graph.getCenterX(n);
            double y = graph.getCenterY(n);
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            graph.setCenter(n, x * cos - y * sin, x * sin + y * cos);
            c.next();
        }
    }

    /**
     * <p>Rotates the children of the given node by the middle of the largest gap
     * between the angles of its out-edges and shifts the out-edge angles into
     * the range of 0--360 accordingly.</p>
     *
     * @return the rotation in degrees, or 0 if the node has at most one child.
     */
    double normalizeChildAngles(CircularLayouter circular, Node2 node, EdgeMap outAngles, EdgeMap angles) {
        NodeList2 subnodes = circular.getSubnodes(node);

        if (subnodes.size() <= 1)
            return 0.0;

        // Out-edges are sorted by angle at this point, so each step measures the gap between
        // consecutive angles, starting from 0.
        double current = 0;
        double max = 0;
        double mid = 0;
        EdgeCursor ec = node.outEdges();

        while (ec.ok()) {
            double nva = outAngles.getDouble(ec.edge());

            if (nva - current > max) {
                max = nva - current;
                mid = (current + nva) / 2.0;
            }

            current = nva;
            ec.next();
        }

        // The gap after the last angle runs up to 360. For angles 10, 100 and 200, the inner gaps
        // are 10, 90 and 100, while the wrap gap is 160, so mid = 280. The shifted angles then
        // become 90, 180 and 280.
        if (360 - current > max)
            mid = (360 + current) / 2.0;

        rotateChildren(circular, node, mid);
        ec = node.outEdges();

        while (ec.ok()) {
            Edge2 e = ec.edge();
            double a = outAngles.getDouble(e) - mid;

            while (a < 0)
                a += 360;

            outAngles.set(e, a);

            if (balanced)
                angles.set(e, angles.getDouble(e) - Geometry.toRadians(mid));

            ec.next();
        }

        // The shift can reorder angles that wrapped past 0, so the out-edges are sorted again.
        node.sortOutEdges(new AngleComparator(outAngles, angles, node));

        return mid;
    }

    void sortEdges(Graph2 g, EdgeMap angles, EdgeMap angles2, Node2 center) {
        AngleComparator c = new AngleComparator(angles, angles2, center);
        NodeCursor nc = g.nodes();

        while (nc.ok()) {
            nc.node().sortOutEdges(c);
            nc.next();
        }
    }

    /**
     * For each out-edge, the endpoint positions of the connecting original edges are summed, with
     * x negated. Ends inside this partition go into sx/sy, and ends in the child go into tx/ty.
     * The direction of the sum, minus this partition's own in-angle, wrapped into [0, 360),
     * becomes the out-angle. The child's in-angle is stored before the recursion, so the child
     * finds it as nofs.
     */
    void assignSubtreeAngles(CircularLayouter circular, Node2 node, int[] parent, EdgeMap angles, IntNodeMap inAngles) {
        int ni = node.index();
        double nofs = inAngles.getDouble(node);
        EdgeCursor ec = node.outEdges();

        while (ec.ok()) {
            double sx = 0.0;
            double sy = 0.0;
            double tx = 0.0;
            double ty = 0.0;
            Edge2 e = ec.edge();
            EdgeList subedges = circular.getEdgeSubedges(e);
            int targetSize = circular.getSubnodes(e.target()).size();

            // When the child has more than five nodes and exactly as many connecting edges as
            // nodes, the first connecting edge is left out of the sums.
            if (targetSize > 5 && subedges.size() == targetSize)
                subedges.remove(0);

            EdgeCursor cursor = subedges.cursor();

            while (cursor.ok()) {
                Edge2 c = cursor.edge();
                Node2 source = null, target = null;

                if (parent[c.source().index()] == ni) {
                    source = c.source();
                    target = c.target();
                } else {
                    source = c.target();
                    target = c.source();
                }

                sx -= graph.getX(source);
                sy += graph.getY(source);
                tx -= graph.getX(target);
                ty += graph.getY(target);
                cursor.next();
            }

            // A zero sum, for example from a one-node partition centered at (0, 0), leaves the
            // edge without an out-angle.
            if (sx != 0 || sy != 0) {
                double a = Geometry.toDegrees(Math.atan2(sy, sx)) - nofs;

                while (a < 0)
                    a += 360;

                angles.set(e, a);
            }

            // Both components must be nonzero. Otherwise the child gets no in-angle, which
            // propagateAngles detects through get(...) == null.
            if (tx != 0 && ty != 0) {
                double a2 = Geometry.toDegrees(Math.atan2(ty, tx));

                if (a2 < 0)
                    a2 += 360;

                inAngles.set(e.target(), a2);
            }

            assignSubtreeAngles(circular, e.target(), parent, angles, inAngles);
            ec.next();
        }
    }

    /**
     * Core layouting method. Handles componentwise layout.
     *
     * @param graph the graph to be layouted
     * @see AbstractLayouter
     */
    public void doLayout(Graph2 graph) {

        // In balanced mode, components are kept in sort order and overlaps are removed.
        if (balanced && isComponentLayouterEnabled())
            getComponentLayouter().setLayoutStyle((byte) (ComponentLayouter.FLAG_SORT_ORDER | ComponentLayouter.FLAG_REMOVE_OVERLAPS));

        // The component stage is wrapped in an EdgeAugmenter for this run only; the component
        // stage and the node layouter's componentwise flag are put back afterwards.
        if (isComponentLayouterEnabled() && style == STYLE_CUSTOM_GROUPS) {
            boolean b = nodeLayouter.isComponentLayouterEnabled();
            EdgeAugmenter agg = new EdgeAugmenter(getComponentLayouter());
            agg.setAugmenting(true);

            setComponentLayouterEnabled(false);
            setLayoutStage(agg);
            nodeLayouter.setComponentLayouterEnabled(false);
            super.doLayout(graph);
            nodeLayouter.setComponentLayouterEnabled(b);
            setLayoutStage(null);
            setComponentLayouterEnabled(true);
        } else
            super.doLayout(graph);
    }

    /**
     * Prints each node's in-angle and each out-edge's out-angle to the debug log.
     */
    private void dumpAngles(Graph2 graph, Object head, EdgeMap outAngles, IntNodeMap inAngles) {
        DebugLog.print(head);
        DebugLog.print("nodes: " + graph.nodeCount());

        NodeCursor nc = graph.nodes();

        while (nc.ok()) {
            Node2 node = nc.node();
            DebugLog.print(node + " inAngle: " + inAngles.get(node));

            EdgeCursor ec = node.outEdges();

            while (ec.ok()) {
                Node2 t = ec.edge().target();
                DebugLog.print(" >edge to " + t + " outAngle: " + outAngles.get(ec.edge()));
                ec.next();
            }

            nc.next();
        }
    }

    private void dumpGraph(Graph2 graph, Object head) {
        DebugLog.print(head);
        DebugLog.print("nodes: " + graph.nodeCount());

        NodeCursor nc = graph.nodes();

        while (nc.ok()) {
            Node2 node = nc.node();
            DebugLog.print(node);

            nc.next();
        }

        DebugLog.print("edges: " + graph.edgeCount());

        EdgeCursor ec = graph.edges();

        while (ec.ok()) {
            Edge2 edge = ec.edge();
            DebugLog.print(edge);

            ec.next();
        }
    }

    /**
     * Wraps an angle in radians into [0, 2π) by repeated steps, so −π/2 becomes 3π/2 and 5π
     * becomes π.
     */
    static double normalizeAngle(double phi) {

        if (phi < 0) {

            while (phi < 0)
                phi += 2 * Math.PI;
        } else if (phi >= 2 * Math.PI) {

            while (phi >= 2 * Math.PI)
                phi -= 2 * Math.PI;
        }

        return phi;
    }

    /**
     * Orders edges by their primary angle in degrees. In balanced mode, ties are broken by the
     * secondary angle in radians.
     */
    class AngleComparator implements Comparator {
        EdgeMap angles;

        EdgeMap angles2;

        Node2 center;

        AngleComparator(EdgeMap angles, EdgeMap angles2, Node2 node) {
            this.angles = angles;
            this.angles2 = angles2;
            this.center = node;
        }

        public int compare(Object o1, Object o2) {
            Edge2 e1 = ((Edge2) o1);
            Edge2 e2 = ((Edge2) o2);
            double d = angles.getDouble(e1) - angles.getDouble(e2);

            if (d > 0)
                return 1;

            if (d < 0)
                return -1;

            if (balanced) {
                double a1 = angles2.getDouble(e1);
                double a2 = angles2.getDouble(e2);

                // For out-edges of the center, secondary angles below the opposite of the primary
                // direction are lifted by 2π, so the order starts there. With a primary of 90°,
                // the cut is at 3π/2: an angle of 0.1 becomes 0.1 + 2π and sorts after 5.
                if (e1.source() == center) {
                    double offset = normalizeAngle(Geometry.toRadians(angles.getDouble(e1)) + Math.PI);
                    a1 = normalizeAngle(a1);
                    a2 = normalizeAngle(a2);

                    if (a1 < offset)
                        a1 += 2 * Math.PI;

                    if (a2 < offset)
                        a2 += 2 * Math.PI;
                }

                if (a1 > a2)
                    return 1;

                if (a2 > a1)
                    return -1;
            }

            return 0;
        }
    }
}
