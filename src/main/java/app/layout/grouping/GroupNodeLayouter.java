/*
 * Lays out a grouped graph group by group, walking the root's descendant list from last to first.
 * For each group node the graph is narrowed with BendPatchSequence.select to that group, the core
 * layouter (if any) arranges it, and the group node takes the rectangle returned by the bounds
 * calculator. Around each core run, edges crossing a group border are reattached to the group node
 * and later given their old ends back, with port points shifted by how far the groups in between
 * moved. After the top level is laid out, moveDescendants walks down from the root, shifting
 * contents and bends by each group's movement. Grouping providers are detached during the run and
 * reattached at the end.
 */
package app.layout.grouping;

import app.graph.layout.AbstractLayouter2;
import app.graph.layout.Bounds;
import app.graph.layout.Core;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.layout.PortConstraint;
import app.graph.layout.NodeLayout;
import app.graph.model.BoolDataProvider;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.Edge2;
import app.graph.model.IntNodeMap;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.geom.Point3;
import app.util.BendPatchSequence;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

public class GroupNodeLayouter extends AbstractLayouter2 {
    /**
     * Gives each group node its rectangle after its contents are laid out; the first two
     * constructors use InsetsBoundsCalculator.
     */
    private NodeBoundsCalculator boundsCalculator;
    /**
     * Top-left corner of each group node right after its own layout; its later corner minus this
     * value is how far its contents must follow. Only created when a core exists.
     */
    private IntNodeMap savedPositions;
    /**
     * Marks edges whose bends were already shifted during moveDescendants, so no edge is
     * translated twice; it exists only during that walk.
     */
    private EdgeMap visitedEdges;
    /**
     * The grouping providers as found before the run; saveGroupingKeys detaches them from the
     * graph and restoreGroupingKeys puts them back.
     */
    private BoolDataProvider nodeIdMap;
    private BoolDataProvider parentIdMap;
    private BoolDataProvider groupMap;
    /**
     * Edge -> original source node for each edge whose source was moved onto a group node; read by
     * restoreEdgeRedirects.
     */
    private Map sourceRedirects;
    /**
     * Edge -> original target node, the counterpart of sourceRedirects.
     */
    private Map targetRedirects;
    /**
     * Source points, recorded before layout, of edges with a strong source port constraint.
     */
    private Map sourcePortPoints;
    private Map targetPortPoints;
    /**
     * Port constraint providers; either may be null, in which case no port points are recorded for
     * that end.
     */
    private BoolDataProvider sourceConstraints;
    private BoolDataProvider targetConstraints;

    public GroupNodeLayouter() {
        this(null, new InsetsBoundsCalculator());
    }

    public GroupNodeLayouter(final Core layouter) {
        this(layouter, new InsetsBoundsCalculator());
    }

    public GroupNodeLayouter(final Core layouter, final NodeBoundsCalculator boundsCalculator) {
        setCore(layouter);
        this.boundsCalculator = boundsCalculator;
    }

    /**
     * Accepts any non-null graph without consulting the core.
     */
    public boolean canLayout(final Graph2 graph) {
        return graph != null;
    }

    public void doLayout(final Graph2 graph) {
        final Core layouter = getCore();
        if (GraphTester.isGrouped(graph)) {
            final GraphTester groupingHelper = new GraphTester(graph);
            // Constraint providers are read here, and the redirect and port maps start empty for
            // this run.
            this.initMaps(graph);
            final BoolDataProvider parentIdMap = graph.getDataProvider(EdgeGroupKeys.parentNodeIdKey);
            // partialGraph keeps the parent-id provider and is narrowed by select with a node id;
            // restore is called once, after the last select and before moveDescendants.
            final BendPatchSequence partialGraph = new BendPatchSequence(graph, parentIdMap);
            final BoolDataProvider nodeIdMap = graph.getDataProvider(EdgeGroupKeys.nodeIdKey);
            if (layouter != null) {
                // Offsets are only needed when a core moves nodes; without a core savedPositions
                // stays null and accumulateOffset returns zero.
                this.savedPositions = graph.createNodeMap();
            }
            // Must come after the provider lookups above, since it detaches them; the core then
            // sees no grouping keys.
            this.saveGroupingKeys(graph);
            // Port points are taken before any core run can change them.
            this.recordPortPoints(graph);
            // visit the descendants of the root in reverse order
            for (ListNode node = groupingHelper.getDescendants(groupingHelper.getRoot()).lastNode(); node != null; node = node
                    .prev()) {
                final Node2 groupNode = (Node2) node.value();
                if (groupingHelper.isGroupNode(groupNode)) {
                    // Selects this group's contents by the group's own node id.
                    partialGraph.select(nodeIdMap.get(groupNode));
                    if (layouter != null) {
                        // Crossing edges point at group nodes only while the core runs.
                        this.redirectEdges(graph, groupingHelper);
                        layouter.doLayout(graph);
                    }
                    // The bounds calculator sees the layout just produced; the group node is then
                    // reset and given that size and top-left corner.
                    final Rectangle2D bounds = this.boundsCalculator.calculateBounds(graph, groupNode,
                            groupingHelper.getChildren(groupNode));
                    graph.resetNodeLayout(groupNode);
                    graph.setSize(groupNode, bounds.getWidth(), bounds.getHeight());
                    graph.setLocation(groupNode, bounds.getX(), bounds.getY());
                    if (layouter != null) {
                        final Bounds b = graph.getNodeLayout(groupNode);
                        // This corner is the reference point: any later move of the group by an
                        // outer layout is its current corner minus this value.
                        this.savedPositions.set(groupNode,
                                new Point2D.Double(b.getX(), b.getY()));
                        // Runs after the corner is saved, so the offsets used to shift ports back
                        // are measured against it.
                        this.restoreEdgeRedirects(graph, groupingHelper);
                    }
                }
            }
            // The top level is selected by the parent id of the root's first child, or by null
            // when the root has no children.
            final NodeList2 rootChildren = groupingHelper.getChildren(groupingHelper.getRoot());
            partialGraph
                    .select((rootChildren != null && rootChildren.size() > 0) ? parentIdMap.get(rootChildren.first()) : null);
            if (layouter != null) {
                this.redirectEdges(graph, groupingHelper);
                layouter.doLayout(graph);
                this.restoreEdgeRedirects(graph, groupingHelper);
            }
            partialGraph.restore();
            if (layouter != null) {
                this.visitedEdges = graph.createEdgeMap();
                // Offset zero at the root leaves top-level nodes where the last core run put them.
                this.moveDescendants(graph, groupingHelper, groupingHelper.getRoot(), 0.0, 0.0);
                graph.disposeEdgeMap(this.visitedEdges);
                this.visitedEdges = null;
            }
            // Runs after all shifts, so strongly constrained ports end at their recorded points.
            this.restorePortPoints(graph);
            this.restoreGroupingKeys(graph);
            graph.disposeNodeMap(this.savedPositions);
            this.savedPositions = null;
            groupingHelper.dispose();
        } else if (layouter != null) {
            layouter.doLayout(graph);
        }
    }

    /**
     * Recursively shifts the children of node by (dx, dy), the distance node moved since its own
     * layout, and shifts the bends of edges tied to those children. An edge at a child moves if
     * its other end is also a child of node, or has a representative under the child's parent. For
     * a child group, edges the helper lists as leaving or entering it move only if neither end has
     * a representative under the other end's parent. Each child group then passes its own offset
     * down: saved corner (100, 50) and current corner (130, 70) give (30, 20) for its children.
     */
    private void moveDescendants(final Graph2 graph, final GraphTester groupingHelper, final Node2 node, final double dx, final double dy) {
        for (ListNode n = groupingHelper.getChildren(node).firstNode(); n != null; n = n.next()) {
            final Node2 descendant = (Node2) n.value();
            final NodeLayout b = graph.getNodeLayout(descendant);
            // Every child moves by exactly its parent's offset.
            b.setLocation(b.getX() + dx, b.getY() + dy);
            for (EdgeCursor adjacentEdges = descendant.edges(); adjacentEdges.ok(); adjacentEdges
                    .next()) {
                final Edge2 edge = adjacentEdges.edge();
                // An edge reached from both of its ends is shifted only the first time.
                if (!this.visitedEdges.getBool(edge)) {
                    final Node2 opposite = edge.opposite(descendant);
                    if (groupingHelper.getParent(opposite) == node
                            || groupingHelper.getRepresentative(opposite,
                            groupingHelper.getParent(descendant)) != null) {
                        this.translateEdgeBends(graph, edge, dx, dy);
                        this.visitedEdges.setBool(edge, true);
                    }
                }
            }
            if (groupingHelper.isGroupNode(descendant)) {
                for (EdgeCursor outedges = groupingHelper.getEdgesGoingOut(descendant).cursor(); outedges
                        .ok(); outedges.next()) {
                    final Edge2 edge = outedges.edge();
                    if (!this.visitedEdges.getBool(edge)) {
                        final Node2 source = edge.source();
                        final Node2 target = edge.target();
                        if (groupingHelper.getRepresentative(source,
                                groupingHelper.getParent(target)) == null
                                && groupingHelper.getRepresentative(target,
                                groupingHelper.getParent(source)) == null) {
                            this.translateEdgeBends(graph, edge, dx, dy);
                            this.visitedEdges.setBool(edge, true);
                        }
                    }
                }
                for (EdgeCursor inedges = groupingHelper.getEdgesGoingIn(descendant).cursor(); inedges.ok(); inedges
                        .next()) {
                    final Edge2 edge = inedges.edge();
                    if (!this.visitedEdges.getBool(edge)) {
                        final Node2 source = edge.source();
                        final Node2 target = edge.target();
                        if (groupingHelper.getRepresentative(source,
                                groupingHelper.getParent(target)) == null
                                && groupingHelper.getRepresentative(target,
                                groupingHelper.getParent(source)) == null) {
                            this.translateEdgeBends(graph, edge, dx, dy);
                            this.visitedEdges.setBool(edge, true);
                        }
                    }
                }
                // Read after this child was shifted, so the offset covers both the parent's move
                // and the child's own move since its layout.
                final Point2D.Double savedNodePosition = (Point2D.Double) this.savedPositions
                        .get(descendant);
                this.moveDescendants(graph, groupingHelper, descendant, b.getX()
                        - savedNodePosition.x, b.getY() - savedNodePosition.y);
            }
        }
    }

    /**
     * Adds (dx, dy) to every point of the edge path: a bend at (10, 20) with dx 5 and dy -5 ends
     * at (15, 15).
     */
    private void translateEdgeBends(final Graph2 graph, final Edge2 e, final double dx, final double dy) {
        final EdgePath bends = graph.getEdgePath(e);
        for (int k = 0; k < bends.size(); ++k) {
            final Point3 p = bends.pointAt(k);
            bends.setPoint(k, p.x + dx, p.y + dy);
        }
    }

    public NodeBoundsCalculator getBoundsCalculator() {
        return this.boundsCalculator;
    }

    public void setBoundsCalculator(final NodeBoundsCalculator calculator) {
        this.boundsCalculator = calculator;
    }

    /**
     * The providers are kept in fields before removal; restoreGroupingKeys must run before the
     * graph is handed back.
     */
    private void saveGroupingKeys(final Graph2 graph) {
        this.groupMap = graph.getDataProvider(EdgeGroupKeys.groupKey);
        this.nodeIdMap = graph.getDataProvider(EdgeGroupKeys.nodeIdKey);
        this.parentIdMap = graph.getDataProvider(EdgeGroupKeys.parentNodeIdKey);
        graph.removeDataProvider(EdgeGroupKeys.groupKey);
        graph.removeDataProvider(EdgeGroupKeys.nodeIdKey);
        graph.removeDataProvider(EdgeGroupKeys.parentNodeIdKey);
    }

    private void restoreGroupingKeys(final Graph2 graph) {
        graph.setDataProvider(EdgeGroupKeys.groupKey, this.groupMap);
        graph.setDataProvider(EdgeGroupKeys.nodeIdKey, this.nodeIdMap);
        graph.setDataProvider(EdgeGroupKeys.parentNodeIdKey, this.parentIdMap);
    }

    /**
     * An edge is recorded for an end only if the constraint there is strong.
     */
    private void recordPortPoints(final Graph2 graph) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge2 edge = ec.edge();
            if (this.sourceConstraints != null && isStrong(edge, this.sourceConstraints)) {
                this.sourcePortPoints.put(edge, graph.getSourcePoint(edge));
            }
            if (this.targetConstraints != null && isStrong(edge, this.targetConstraints)) {
                this.targetPortPoints.put(edge, graph.getTargetPoint(edge));
            }
        }
    }

    private void restorePortPoints(final Graph2 graph) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge2 edge = ec.edge();
            final Point3 source = (Point3) this.sourcePortPoints.get(edge);
            if (source != null) {
                final Point3 currentSource = graph.getSourcePoint(edge);
                // The point is written back only when Point3.compareTo reports a difference.
                if (currentSource.compareTo(source) != 0) {
                    graph.setSourcePoint(edge, source);
                }
            }
            final Point3 target = (Point3) this.targetPortPoints.get(edge);
            if (target != null) {
                final Point3 currentTarget = graph.getTargetPoint(edge);
                if (currentTarget.compareTo(target) != 0) {
                    graph.setTargetPoint(edge, target);
                }
            }
        }
    }

    private void initMaps(final Graph2 graph) {
        this.sourceRedirects = new HashMap();
        this.targetRedirects = new HashMap();
        this.sourcePortPoints = new HashMap();
        this.targetPortPoints = new HashMap();
        this.sourceConstraints = graph.getDataProvider(PortConstraint.SOURCE_CONSTRAINT_KEY);
        this.targetConstraints = graph.getDataProvider(PortConstraint.TARGET_CONSTRAINT_KEY);
    }

    /**
     * For each group node, every edge the helper lists as entering or leaving it but not attached
     * to it has its inner end moved onto the group node, and the original end goes into the
     * redirect maps. The port point is shifted by the summed movement of the groups between the
     * original end and the group node, so the port stays where it was.
     */
    private void redirectEdges(final Graph2 graph, final GraphTester groupingHelper) {
        for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
            final Node2 groupNode = nodes.node();
            if (groupingHelper.isGroupNode(groupNode)) {
                for (EdgeCursor inEdgesCursor = groupingHelper.getEdgesGoingIn(groupNode).cursor(); inEdgesCursor
                        .ok(); inEdgesCursor.next()) {
                    final Edge2 inEdge = inEdgesCursor.edge();
                    if (inEdge.target() != groupNode) {
                        // The outer end is in the graph: after reattaching, an edge that is not in
                        // the graph is inserted so the core sees it.
                        if (inEdge.source().getGraph() != null) {
                            this.targetRedirects.put(inEdge, inEdge.target());
                            final Point3 port = graph.getTargetPoint(inEdge);
                            final Point3 offset = accumulateOffset(graph, groupingHelper,
                                    inEdge.target(), groupNode);
                            graph.reconnectEdgeEnds(inEdge, inEdge.source(), groupNode);
                            graph.setTargetPoint(inEdge, new Point3(port.x + offset.x, port.y
                                    + offset.y));
                            if (inEdge.getGraph() == null) {
                                graph.insertEdge(inEdge);
                            }
                        } else {
                            // The outer end is not in the graph: the edge is redirected only if
                            // that end has a representative under this group's parent that is in
                            // the graph.
                            final Node2 newSource = groupingHelper.getRepresentative(inEdge.source(),
                                    groupingHelper.getParent(groupNode));
                            if (newSource != null && newSource.getGraph() != null) {
                                this.targetRedirects.put(inEdge, inEdge.target());
                                final Point3 port = graph.getTargetPoint(inEdge);
                                final Point3 offset = accumulateOffset(graph, groupingHelper,
                                        inEdge.target(), groupNode);
                                graph.reconnectEdgeEnds(inEdge, inEdge.source(), groupNode);
                                graph.setTargetPoint(inEdge, new Point3(port.x + offset.x, port.y
                                        + offset.y));
                            }
                        }
                    }
                }
                for (EdgeCursor outEdgesCursor = groupingHelper.getEdgesGoingOut(groupNode).cursor(); outEdgesCursor
                        .ok(); outEdgesCursor.next()) {
                    final Edge2 outEdge = outEdgesCursor.edge();
                    if (outEdge.source() != groupNode) {
                        if (outEdge.target().getGraph() != null) {
                            this.sourceRedirects.put(outEdge, outEdge.source());
                            final Point3 port = graph.getSourcePoint(outEdge);
                            final Point3 offset = accumulateOffset(graph, groupingHelper,
                                    outEdge.source(), groupNode);
                            graph.reconnectEdgeEnds(outEdge, groupNode, outEdge.target());
                            graph.setSourcePoint(outEdge, new Point3(port.x + offset.x, port.y
                                    + offset.y));
                            if (outEdge.getGraph() == null) {
                                graph.insertEdge(outEdge);
                            }
                        } else {
                            final Node2 newTarget = groupingHelper.getRepresentative(outEdge.target(),
                                    groupingHelper.getParent(groupNode));
                            if (newTarget != null
                                    && newTarget.getGraph() != null) {
                                this.sourceRedirects.put(outEdge, outEdge.source());
                                final Point3 port = graph.getSourcePoint(outEdge);
                                final Point3 offset = accumulateOffset(graph, groupingHelper,
                                        outEdge.source(), groupNode);
                                graph.reconnectEdgeEnds(outEdge, groupNode, outEdge.target());
                                graph.setSourcePoint(outEdge, new Point3(port.x + offset.x, port.y
                                        + offset.y));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Undoes redirectEdges: each recorded edge gets its original end back, with the port shifted
     * back by the movement of the groups between that end and the current end's parent. Each edge
     * handled this way is then removed from the graph if it is in it.
     */
    private void restoreEdgeRedirects(final Graph2 graph,
            final GraphTester groupingHelper) {
        // Edges are copied first, so reconnecting and removing them doesn't change the sequence
        // being walked.
        final EdgeList edgeList = new EdgeList(graph.edges());
        for (EdgeCursor edges = edgeList.cursor(); edges.ok(); edges.next()) {
            final Edge2 edge = edges.edge();
            final Node2 oldSource = (Node2) this.sourceRedirects.get(edge);
            if (oldSource != null) {
                final Point3 port = graph.getSourcePoint(edge);
                final Point3 offset = accumulateOffset(graph, groupingHelper, oldSource,
                        groupingHelper.getParent(edge.source()));
                graph.reconnectEdgeEnds(edge, oldSource, edge.target());
                graph.setSourcePoint(edge, new Point3(port.x - offset.x, port.y - offset.y));
                if (edge.getGraph() != null) {
                    graph.removeEdge(edge);
                }
            }
        }
        // The target pass walks the same copy, so it still reaches edges the source pass removed.
        for (EdgeCursor edges = edgeList.cursor(); edges.ok(); edges.next()) {
            final Edge2 edge = edges.edge();
            final Node2 oldTarget = (Node2) this.targetRedirects.get(edge);
            if (oldTarget != null) {
                final Point3 port = graph.getTargetPoint(edge);
                final Point3 offset = accumulateOffset(graph, groupingHelper, oldTarget,
                        groupingHelper.getParent(edge.target()));
                graph.reconnectEdgeEnds(edge, edge.source(), oldTarget);
                graph.setTargetPoint(edge, new Point3(port.x - offset.x, port.y - offset.y));
                if (edge.getGraph() != null) {
                    graph.removeEdge(edge);
                }
            }
        }
    }

    private boolean isStrong(final Edge2 edge, final BoolDataProvider dp) {
        final Object value = dp.get(edge);
        return value != null && ((PortConstraint) value).isStrong();
    }

    /**
     * A node's movement since its position was saved: saved (40, 40) and now (55, 30) give (15,
     * -10); zero when nothing was saved.
     */
    private Point3 getNodeOffset(final Graph2 graph, final Node2 node) {
        Point3 offset = null;
        final Bounds newBounds = graph.getNodeLayout(node);
        if (this.savedPositions != null) {
            final Point2D.Double oldPosition = (Point2D.Double) this.savedPositions.get(node);
            if (oldPosition != null) {
                offset = new Point3(newBounds.getX() - oldPosition.x, newBounds
                        .getY()
                        - oldPosition.y);
            }
        }
        return (offset != null) ? offset : new Point3();
    }

    /**
     * Sums the movement of each ancestor of startNode, stopping before endNode. If endNode is not
     * an ancestor, the walk runs to the top; with no saved positions the result is zero.
     */
    private Point3 accumulateOffset(final Graph2 graph, final GraphTester groupingHelper,
            final Node2 startNode, final Node2 endNode) {
        Point3 offset = new Point3();
        if (this.savedPositions != null) {
            for (Node2 groupNode = groupingHelper.getParent(startNode); groupNode != null
                    && groupNode != endNode; groupNode = groupingHelper.getParent(groupNode)) {
                final Point3 nodeOffset = this.getNodeOffset(graph, groupNode);
                offset = new Point3(offset.x + nodeOffset.x, offset.y + nodeOffset.y);
            }
        }
        return offset;
    }
}
