/*
 * Lays out a tree with two recursive passes from the root. computeExtents stores each node's
 * subtree width and height in a temporary node map, and alignChildren then places children
 * relative to their parent's current location and gives each edge one bend. A per-node marker from
 * the ORIENTATION_KEY data provider chooses a column (children at increasing y) or a row (children
 * at increasing x). Without that provider every node uses the row arrangement. The root comes from
 * TreeRoots and keeps its position, and the edges gathered at the start have their paths and
 * directions reversed afterwards.
 */
package layout.radial;

import app.graph.algo.GraphDecomposer;
import app.graph.layout.AbstractLayouter;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.layout.GraphLayoutUtils;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.IntNodeMap;
import app.graph.model.InvalidGraphException;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

public class TreeLayouter extends AbstractLayouter {
    public final static Object ORIENTATION_KEY = new Object();
    public final static Object RIGHT_MARK = new Object();
    public final static Object LEFT_MARK = new Object();

    private IntNodeMap nodeExtents;
    private TreeRoots roots;
    protected Graph2 graph;
    private double horizontalGap = 10.0d;
    private double verticalGap = 10.0d;

    public void setHorizontalGap(double gap) {
        horizontalGap = gap;
    }

    public double getHorizontalGap() {
        return horizontalGap;
    }

    public void setVerticalGap(double gap) {
        verticalGap = gap;
    }

    public double getVerticalGap() {
        return verticalGap;
    }

    /**
     * Throws InvalidGraphException for a non-tree. Order matters: extents must exist before
     * alignChildren reads them, and the map is disposed only after placement.
     */
    public void doLayoutCore(Graph2 graph) {
        if (!GraphDecomposer.isTreeByTraversal(graph)) {
            throw new InvalidGraphException("Graph is not a tree");
        }
        GraphLayoutUtils.resetAllEdges(graph);
        this.graph = graph;

        // Exactly these edges are reversed, path and direction, once placement is done.
        EdgeList edges = GraphDecomposer.collectEdgesFromRoot(graph);
        roots = new TreeRoots(graph);
        Node2 root = roots.getRoot();
        nodeExtents = graph.createNodeMap();
        computeExtents(root);
        alignChildren(root);
        graph.disposeNodeMap(nodeExtents);

        // turn the collected edges and their paths back
        while (!edges.isEmpty()) {
            Edge2 e = edges.removeFirst();
            GraphLayoutUtils.reversePath(graph.getEdgePath(e));
            graph.reverseEdge(e);
        }
    }

    public boolean canLayoutCore(Graph2 graph) {
        return GraphDecomposer.isTreeByTraversal(graph);
    }

    protected boolean isLeftAligned(Node2 node) {
        BoolDataProvider orientation = graph.getDataProvider(ORIENTATION_KEY);
        // With no provider no node is left-aligned, while isRightAligned then answers true, so the
        // row arrangement is the default. Markers are compared by identity.
        if (orientation == null) {
            return false;
        }
        return orientation.get(node) == LEFT_MARK;
    }

    protected boolean isRightAligned(Node2 node) {
        BoolDataProvider orientation = graph.getDataProvider(ORIENTATION_KEY);
        if (orientation == null) {
            return true;
        }
        return orientation.get(node) == RIGHT_MARK;
    }

    /**
     * A node carrying neither marker is skipped, together with its whole subtree.
     */
    void alignChildren(Node2 node) {
        if (isLeftAligned(node)) {
            placeChildrenLeft(node);
        } else if (isRightAligned(node)) {
            placeChildrenRight(node);
        }
    }

    /**
     * An unmarked node gets no extent, so its parent leaves it out of both its sums and its
     * placement.
     */
    void computeExtents(Node2 node) {
        if (isLeftAligned(node)) {
            computeColumnExtent(node);
        } else if (isRightAligned(node)) {
            computeRowExtent(node);
        }
    }

    /**
     * Width is the node's width plus each child's subtree width plus horizontalGap; height is the
     * node's height plus verticalGap plus the tallest child subtree. Example: a 30x20 node with
     * children 40x20 and 50x60 and gaps of 10 gives 140 by 90.
     */
    void computeRowExtent(Node2 node) {
        SubtreeExtent extent = new SubtreeExtent();
        extent.width = graph.getWidth(node);
        extent.height = graph.getHeight(node);
        nodeExtents.set(node, extent);
        if (!roots.isLeaf(node)) {
            double maxChild = 0.0d;
            double totalChild = 0.0d;
            NodeCursor cursor = node.successors();
            while (cursor.ok()) {
                Node2 child = cursor.node();
                computeExtents(child);
                SubtreeExtent childExtent =
                        (SubtreeExtent) nodeExtents.get(child);
                // Null for children that computeExtents skipped.
                if (childExtent != null) {
                    maxChild = Math.max(maxChild, childExtent.height);
                    totalChild += (childExtent.width + horizontalGap);
                }
                cursor.next();
            }
            extent.height = extent.height + verticalGap + maxChild;
            extent.width += totalChild;
        }
    }

    /**
     * Column version: children's heights plus verticalGap are summed, and the widest child plus
     * horizontalGap is added to the width.
     */
    void computeColumnExtent(Node2 node) {
        SubtreeExtent extent = new SubtreeExtent();
        extent.width = graph.getWidth(node);
        extent.height = graph.getHeight(node);
        nodeExtents.set(node, extent);
        if (!roots.isLeaf(node)) {
            double maxChild = 0.0d;
            double totalChild = 0.0d;
            NodeCursor cursor = node.successors();
            while (cursor.ok()) {
                Node2 child = cursor.node();
                computeExtents(child);
                SubtreeExtent childExtent =
                        (SubtreeExtent) nodeExtents.get(child);
                if (childExtent != null) {
                    maxChild = Math.max(maxChild, childExtent.width);
                    totalChild += (childExtent.height + verticalGap);
                }
                cursor.next();
            }
            extent.width = extent.width + horizontalGap + maxChild;
            extent.height += totalChild;
        }
    }

    void placeChildrenLeft(Node2 node) {
        SubtreeExtent extent = (SubtreeExtent) nodeExtents.get(node);
        // Both start coordinates are offset from the parent's bottom-right corner. Only childY
        // advances, so the children form a column starting at that diagonal offset.
        double childY = graph.getY(node) + graph.getHeight(node) + verticalGap;
        double childX = graph.getX(node) + graph.getWidth(node) + horizontalGap;
        EdgeCursor edges = node.outEdges();
        while (edges.ok()) {
            Edge2 edge = edges.edge();
            Node2 child = edge.target();
            SubtreeExtent childExtent = (SubtreeExtent) nodeExtents.get(child);
            if (childExtent == null) {
                edges.next();
                continue;
            }
            graph.setLocation(child, childX, childY);
            // Advances by the child's whole subtree height, so the next sibling clears all its
            // descendants.
            childY += (childExtent.height + verticalGap);
            // Recursing after setLocation places the grandchildren from the child's new position.
            alignChildren(child);
            EdgePath path = graph.getEdgePath(edge);
            path.clear();
            // The single bend at the parent's center x and the child's center y forms an elbow.
            path.addPoint(graph.getCenterX(node), graph.getCenterY(child));
            edges.next();
        }
    }

    void placeChildrenRight(Node2 node) {
        SubtreeExtent extent = (SubtreeExtent) nodeExtents.get(node);
        double childY = graph.getY(node) + graph.getHeight(node) + verticalGap;
        double childX = graph.getX(node) + graph.getWidth(node) + horizontalGap;
        EdgeCursor edges = node.outEdges();
        while (edges.ok()) {
            Edge2 edge = edges.edge();
            Node2 child = edge.target();
            SubtreeExtent childExtent = (SubtreeExtent) nodeExtents.get(child);
            if (childExtent == null) {
                edges.next();
                continue;
            }
            graph.setLocation(child, childX, childY);
            // Advances by the child's subtree width, so siblings in a row never overlap each
            // other's descendants.
            childX += (childExtent.width + horizontalGap);
            alignChildren(child);
            EdgePath path = graph.getEdgePath(edge);
            path.clear();
            // Elbow at the child's center x and the parent's center y.
            path.addPoint(graph.getCenterX(child), graph.getCenterY(node));
            edges.next();
        }
    }

    class SubtreeExtent {
        double width;
        double height;
        double auxB;
        double auxC;
    }

}
