/*
 * Lays out a graph one component at a time. If the chain split, in either edge direction, yields a
 * single part holding every node, or the graph is a tree, the whole graph goes to the core
 * layouter. Otherwise each part with more than two nodes is laid out alone by the core layouter.
 * It is then replaced by a dummy node the size of its drawing, linked by an edge from its first
 * node. The sub layouter places the roots and the dummies, with the dummies marked through a
 * boolean data provider. Each component's nodes and edge points are then moved onto its dummy's
 * centre, mirrored on the axes where the dummy lies before the root.
 */
package layout.radial;

import app.graph.algo.GraphChecks;
import app.graph.algo.GraphDecomposer;
import app.geom.Point3;
import app.graph.layout.Base;
import app.graph.layout.Bounds;
import app.graph.layout.ChildLayouter;
import app.graph.layout.Core;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.layout.NodeLayout;
import app.graph.model.BoolDataProvider;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.util.DegreeTracker;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A component-based layouter for graphs with disconnected components.
 * The components are laid out by the core layouter; each larger component is
 * then represented by a dummy node, and the positions of these dummy nodes are
 * determined by the sub layouter.
 * The sub layouter may be set by calling <code>setSubLayouter</code>.
 */
public class ComponentLayouter implements Base {
    /**
     * Places the component roots and the dummy nodes; while it is null, canLayout reports false.
     */
    private Core subLayouter;
    /**
     * Lays out each component on its own, and the whole graph in the single-part and tree cases.
     */
    private Core coreLayouter;

    /**
     * Key under which layoutCore registers the dummy-node provider, only for the duration of the
     * sub layout.
     */
    public static final Object DUMMY_NODE_KEY = "y.layout.tree.TreeComponentLayouter.DUMMY_NODE_DPKEY";
    /**
     * When true, doLayout finally mirrors the whole drawing on each axis whose flip balance ends
     * negative.
     */
    private boolean flipLayout;

    /**
     * Creates a new instance that uses the given layouter for the individual components.
     */
    public ComponentLayouter(Core coreLayouter) {
        this.coreLayouter = coreLayouter;
    }

    /**
     * The graph argument is not inspected; only whether both layouters are set decides the answer.
     */
    public boolean canLayout(Graph2 graph) {
        return (subLayouter != null && coreLayouter != null);
    }

    /**
     * Lays out a graph with disconnected components in a tree-like manner.
     */
    public void doLayout(Graph2 graph) {
        // The same array later drives the per-component loop and the edge-set collection, so its
        // order fixes the order of component_info.
        final NodeList2[] partition = GraphDecomposer.splitIntoChains(graph);
        // A single part containing every node leaves nothing to separate; graphs with self loops
        // go through a ChildLayouter wrapping the core layouter instead of the core layouter
        // directly.
        if (partition.length == 1 && partition[0].size() == graph.nodeCount()) {
            if (GraphChecks.hasNoSelfLoops(graph)) {
                coreLayouter.doLayout(graph);
            } else {
                new ChildLayouter(coreLayouter).doLayout(graph);
            }
            return;
        }
        // A tree is laid out by the core layouter as a whole, and none of the
        // component handling below runs.
        if (GraphChecks.isTree(graph)) {
            coreLayouter.doLayout(graph);
            return;
        }
        {
            // Split again with all edges reversed, then restore their direction
            EdgeCursor ec = graph.edges();
            // Reversal changes the input graph in place, so the second loop below must run before
            // any return to give every edge back its direction.
            while (ec.ok()) {
                graph.reverseEdge(ec.edge());
                ec.next();
            }
            final NodeList2[] components = GraphDecomposer.splitIntoChains(graph);
            ec = graph.edges();
            while (ec.ok()) {
                graph.reverseEdge(ec.edge());
                ec.next();
            }
            // Only this reversed split decides the early return; the per-component work below
            // still uses the unreversed partition.
            if (components.length == 1 && components[0].size() == graph.nodeCount()) {
                if (GraphChecks.hasNoSelfLoops(graph)) {
                    coreLayouter.doLayout(graph);
                } else {
                    new ChildLayouter(coreLayouter).doLayout(graph);
                }
                return;

            }
        }
        DegreeTracker dt = new DegreeTracker(graph);
        // Collects the dummy nodes created below; the NodeSetProvider handed to the sub layouter
        // reads this set.
        final Set component_layout_ncs = new HashSet();
        // Parallel to partition: partition2Edges[i] holds the edges collected for partition[i].
        final EdgeList[] partition2Edges = GraphDecomposer.collectEdgeSets(graph, partition);

        List component_info = new ArrayList();
        for (int i = 0; i < partition.length; ++i) {
            NodeList2 component_nl = partition[i];
            EdgeList component_el = partition2Edges[i];

            // Determine and connect linking node ----
            Node2 component_root = component_nl.first();
            // Parts of one or two nodes get no dummy, no separate layout and no later translation;
            // they keep their nodes visible for the sub layout.
            if (component_nl.size() <= 2) {
                continue;
            }

            // Everything outside the component is hidden while the core layouter runs.
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                if (!component_nl.contains(nc.node())) dt.hide(nc.node());
            }
            // Read after the hiding and before the core layout; its top-left corner becomes the
            // dummy node's starting location.
            Rectangle2D original_bbox = graph.getBounds();

            // Lay out the component
            coreLayouter.doLayout(graph);

            // Determine component bbox
            double cmp_minX = Double.MAX_VALUE, cmp_minY = Double.MAX_VALUE;
            double cmp_maxX = -Double.MAX_VALUE, cmp_maxY = -Double.MAX_VALUE;
            NodeCursor l_nc = component_nl.cursor();
            // Skips the first node, the component root, so the box covers only the other nodes
            // plus the edge points; with other nodes spanning x 0..20 and 50..70 the box spans x 0
            // to 70 wherever the root lies.
            l_nc.next();
            while (l_nc.ok()) {
                Bounds nodeBounds_l = graph.getNodeLayout(l_nc.node());
                cmp_minX = Math.min(cmp_minX, nodeBounds_l.getX());
                cmp_minY = Math.min(cmp_minY, nodeBounds_l.getY());
                cmp_maxX = Math.max(cmp_maxX, nodeBounds_l.getX() + nodeBounds_l.getWidth());
                cmp_maxY = Math.max(cmp_maxY, nodeBounds_l.getY() + nodeBounds_l.getHeight());
                l_nc.next();
            }
            EdgeCursor ec = component_el.cursor();
            while (ec.ok()) {
                // Bend points can lie outside the node boxes, so they widen the bounds as well.
                EdgePath path = graph.getEdgePath(ec.edge());
                for (int j = 0; j < path.size(); j++) {
                    Point3 edgePoint = path.pointAt(j);
                    cmp_minX = Math.min(cmp_minX, edgePoint.x);
                    cmp_minY = Math.min(cmp_minY, edgePoint.y);
                    cmp_maxX = Math.max(cmp_maxX, edgePoint.x);
                    cmp_maxY = Math.max(cmp_maxY, edgePoint.y);
                }
                ec.next();
            }

            // Prepare component root node layouter
            component_nl.cursor().next();
            // The dummy stands in for the component during the sub layout; a component box from
            // (10,20) to (110,80) gives a 100 by 60 dummy.
            Node2 component_link5 = graph.createNode(); // New Node for component_root
            component_layout_ncs.add(component_link5);

            NodeLayout nodeBounds = graph.getNodeLayout(component_link5);
            nodeBounds.setSize(cmp_maxX - cmp_minX, cmp_maxY - cmp_minY);
            nodeBounds.setLocation(original_bbox.getX(), original_bbox.getY());

            // Links the component's first node to its dummy; this edge's geometry after the sub
            // layout decides the mirroring and the routing of the root's edges.
            Edge2 e1 = graph.createEdge(component_nl.first(), component_link5);
            // Brings back the nodes hidden for this component before the next part is isolated.
            dt.restore();
            ComponentInfo info = new ComponentInfo();
            info.edge = e1;
            info.dummyNode = component_link5;
            // Kept apart from the dummy's layout because the translation later needs the centre of
            // the component as the core layouter drew it.
            info.bounds = new Rectangle2D.Double(cmp_minX, cmp_minY, cmp_maxX - cmp_minX, cmp_maxY - cmp_minY);
            info.subtree = component_nl;
            info.partition = partition2Edges[i];
            component_info.add(info);
        } // endfor

        // The component nodes but the roots are hidden while the sub layouter places the roots and
        // the dummy nodes.
        for (int j = 0; j < component_info.size(); ++j) {
            ComponentInfo info = (ComponentInfo) component_info.get(j);
            NodeCursor nc = info.subtree.cursor();
            nc.next();
            while (nc.ok()) {
                // Leaves each root visible together with its dummy and the link edge, so the sub
                // layout places one root-plus-dummy pair per large component.
                dt.hide(nc.node());
                nc.next();
            }
        }

        // Do the real layout
        layoutCore(graph, new NodeSetProvider(component_layout_ncs));

        dt.restore();

        // Transfer node positions of components to original node positions
        // Balance of flipped against unflipped component nodes per axis
        int minusX = 0;

        // Each large component adds its node count when unmirrored on an axis and subtracts it
        // when mirrored; components of 5 mirrored and 3 unmirrored on y leave minusY at -2.
        int minusY = 0;

        for (int j = 0; j < component_info.size(); ++j) {
            ComponentInfo info = (ComponentInfo) component_info.get(j);

            // Obtain first point of outgoing edge from linking node
            // in subLayouter layout
            Point3 tree_root_point = graph.getEdgePath(info.edge).start();

            // Obtain first point of outgoing edge from component's root
            // in subLayouter layout
            EdgePath ath = graph.getEdgePath(info.edge);
            // True when the link edge leaves the root more horizontally than vertically, measured
            // to its first bend or, without bends, to its target point; it picks the corner bend
            // given to the root's edges.
            boolean transposed;
            if (ath.size() > 0) {
                Point3 w1 = graph.getSourcePoint(info.edge);
                Point3 w2 = ath.pointAt(0);
                double sx = w1.x - w2.x;
                double sy = w1.y - w2.y;
                transposed = Math.abs(sx) > Math.abs(sy);
            } else {
                Point3 w1 = graph.getSourcePoint(info.edge);
                Point3 w2 = graph.getTargetPoint(info.edge);
                double sx = w1.x - w2.x;
                double sy = w1.y - w2.y;
                transposed = Math.abs(sx) > Math.abs(sy);
            }

            Bounds dummyNodeBounds = graph.getNodeLayout(info.dummyNode);
            // Old centre of the component box and new centre of the dummy; every moved node centre
            // and edge point is shifted by the offset between them.
            double oTreeRoot_x = info.bounds.getCenterX();
            double oTreeRoot_y = info.bounds.getCenterY();
            double tTreeRoot_x = dummyNodeBounds.getX() + dummyNodeBounds.getWidth() / 2;
            double tTreeRoot_y = dummyNodeBounds.getY() + dummyNodeBounds.getHeight() / 2;

            NodeCursor l_nc = info.subtree.cursor();
            NodeLayout nb = graph.getNodeLayout(l_nc.node());

            Point3 sp = graph.getTargetPoint(info.edge);

            // An axis is mirrored when the sub layouter put the dummy's end of the link edge at a
            // smaller coordinate on it than the root's end.
            boolean flipXUsed = sp.x < graph.getSourcePoint(info.edge).x;
            boolean flipYUsed = sp.y < graph.getSourcePoint(info.edge).y;

            // Cleared only after the start point and the direction of this edge have been read
            // above.
            graph.getEdgePath(info.edge).clear();

            if (flipXUsed) minusX -= info.subtree.size();
            else minusX += info.subtree.size();
            if (flipYUsed) minusY -= info.subtree.size();
            else minusY += info.subtree.size();

            l_nc.next();
            while (l_nc.ok()) {
                nb = graph.getNodeLayout(l_nc.node());
                double transX = nb.getX() + nb.getWidth() / 2;
                double transY = nb.getY() + nb.getHeight() / 2;
                // With an old centre x of 50, a dummy centre x of 200 and a node centre x of 70,
                // the new centre x is 220 unmirrored and 180 mirrored.
                if (flipXUsed) transX = tTreeRoot_x - (transX - oTreeRoot_x);
                else transX = tTreeRoot_x + (transX - oTreeRoot_x);

                if (flipYUsed) transY = tTreeRoot_y - (transY - oTreeRoot_y);
                else transY = tTreeRoot_y + (transY - oTreeRoot_y);

                // Turns the new centre back into a top-left corner, keeping the node's size.
                nb.setLocation(transX - nb.getWidth() / 2, transY - nb.getHeight() / 2);
                l_nc.next();
            }
            List newBends = new ArrayList(6);

            EdgeCursor ec = info.partition.cursor();
            while (ec.ok()) {
                newBends.clear();
                EdgePath ep = graph.getEdgePath(ec.edge());
                newBends.clear();
                // Mapped points are gathered first, because the path is cleared before they are
                // written back.
                for (int k = 0; k < ep.size(); ++k) {
                    Point3 pt = ep.pointAt(k);
                    double transX = pt.x;
                    double transY = pt.y;
                    if (flipXUsed) transX = tTreeRoot_x - (transX - oTreeRoot_x);
                    else transX = tTreeRoot_x + (transX - oTreeRoot_x);

                    if (flipYUsed) transY = tTreeRoot_y - (transY - oTreeRoot_y);
                    else transY = tTreeRoot_y + (transY - oTreeRoot_y);

                    newBends.add(new Point3(transX, transY));
                }
                ep.clear();
                for (int p = 0; p < newBends.size(); ++p) {
                    Point3 point = (Point3) newBends.get(p);
                    ep.addPoint(point.x, point.y);
                }
                // The root itself was not moved, so edges leaving it start at the link edge's
                // start point and receive a corner bend that makes their first segment
                // axis-parallel.
                if (ec.edge().source() == info.subtree.first()) {
                    Point3 lastPoint = ep.end();
                    // Unlike the bends, the end point is only negated on the mirrored axes, not
                    // shifted by the centre offset.
                    ep.setEnd(new Point3(flipXUsed ? -lastPoint.x : lastPoint.x, flipYUsed ? -lastPoint.y : lastPoint.y));
                    ep.setStart(tree_root_point);
                    Point3 p1 = graph.getSourcePoint(ec.edge());
                    Point3 p2 = ep.size() > 0 ? ep.pointAt(0) : graph.getTargetPoint(ec.edge());
                    DoublyLinkedList bends = graph.getBends(ec.edge());
                    // With p1 at (0,0) and p2 at (30,10), a transposed edge gets the bend (30,0),
                    // otherwise (0,10).
                    if (transposed) {
                        bends.addFirst(new Point3(p2.x, p1.y));
                    } else {
                        bends.addFirst(new Point3(p1.x, p2.y));
                    }
                    graph.setBends(ec.edge(), bends);
                } else {
                    // Edges not leaving the root keep their end point; only their start is negated
                    // on the mirrored axes.
                    Point3 firstPoint = ep.start();
                    ep.setStart(new Point3(flipXUsed ? -firstPoint.x : firstPoint.x, flipYUsed ? -firstPoint.y : firstPoint.y));
                }
                ec.next();
            }

            // The dummy node and its linking edge were only for the sub layout.
            graph.removeNode(info.dummyNode);
        }
        // Mirrors only the axes whose balance is negative, i.e. where mirrored component nodes
        // outnumber unmirrored ones.
        if (isFlipLayout() && (minusX < 0 || minusY < 0)) {
            NodeCursor ncx = graph.nodes();
            while (ncx.ok()) {
                Node2 vix = ncx.node();
                NodeLayout nn = graph.getNodeLayout(vix);
                if (minusX < 0) {
                    // Reflects the box across x = 0: x 10 with width 30, spanning 10..40, becomes
                    // x -40, spanning -40..-10.
                    nn.setLocation(-nn.getX() - nn.getWidth(), nn.getY());
                }
                if (minusY < 0) {
                    nn.setLocation(nn.getX(), -nn.getY() - nn.getHeight());
                }
                // Walking each node's out-edges visits every edge once, through its source, so no
                // point is negated twice.
                EdgeCursor ec = vix.outEdges();
                while (ec.ok()) {
                    Edge2 edge = ec.edge();
                    EdgePath evv = graph.getEdgePath(edge);
                    Point3 ptx = evv.start();
                    evv.setStart(new Point3(minusX < 0 ? -ptx.x : ptx.x, minusY < 0 ? -ptx.y : ptx.y));

                    ptx = evv.end();
                    evv.setEnd(new Point3(minusX < 0 ? -ptx.x : ptx.x, minusY < 0 ? -ptx.y : ptx.y));

                    DoublyLinkedList bends = graph.getBends(edge);
                    ListNode nd = bends.firstNode();
                    while (nd != null) {
                        ptx = (Point3) nd.value();
                        nd.setValue(new Point3(minusX < 0 ? -ptx.x : ptx.x, minusY < 0 ? -ptx.y : ptx.y));
                        nd = nd.next();
                    }
                    graph.setBends(edge, bends);
                    ec.next();
                }
                ncx.next();
            }
        }
        component_info.clear();
    }

    /**
     * Calls the sub layouter to lay out the graph containing the dummy nodes
     * of the components. The dummy nodes are accessible through
     * <code>DUMMY_NODE_KEY</code> during this call.
     *
     * @param dummyNodes provider that marks the dummy nodes
     */
    protected void layoutCore(final Graph2 graph, final BoolDataProvider dummyNodes) {
        // Read through the getter, so a subclass overriding getSubLayouter changes the layouter
        // used here.
        final Core laying_out_layouter = getSubLayouter();

        // Set the dummy_nodes providers
        graph.setDataProvider(DUMMY_NODE_KEY, dummyNodes);

        // Laying out with the current settings
        laying_out_layouter.doLayout(graph);

        // remove the dummy node provider
        graph.removeDataProvider(DUMMY_NODE_KEY);
    }

    public Core getSubLayouter() {
        return subLayouter;
    }

    public void setSubLayouter(final Core subLayouter) {
        this.subLayouter = subLayouter;
    }

    public Core getCore() {
        return coreLayouter;
    }

    public void setCore(Core coreLayouter) {
        this.coreLayouter = coreLayouter;
    }

    public boolean isFlipLayout() {
        return flipLayout;
    }

    public void setFlipLayout(boolean flipLayout) {
        this.flipLayout = flipLayout;
    }

    /**
     * Marks the dummy nodes for the sub layouter: getBool answers membership in the given set,
     * while the other accessors throw UnsupportedOperationException.
     */
    final static class NodeSetProvider implements BoolDataProvider {
        private Set nodes;

        NodeSetProvider(final Set node_set)
        {
            // Holds the set itself, not a copy, so nodes added to it afterwards are reported too.
            this.nodes = node_set;
        }
        public Object get(final Object dataHandle) {
            throw new UnsupportedOperationException("Objects not supported!");
        }

        public boolean getBool(final Object dataHandle) {
            return nodes.contains(dataHandle);
        }

        public double getDouble(final Object dataHandle) {
            throw new UnsupportedOperationException("doubles not supported!");
        }

        public int getInt(final Object dataHandle) {
            throw new UnsupportedOperationException("ints not supported!");
        }
    }


    /**
     * Per-component record from doLayout's first loop: the dummy, the link edge from root to
     * dummy, the core-layout box without the root, the part's nodes with the root first, and its
     * edges.
     */
    final static class ComponentInfo {
        public Node2 dummyNode;
        public Edge2 edge;
        public Rectangle2D bounds;
        public NodeList2 subtree;
        public EdgeList partition;
    }
}
