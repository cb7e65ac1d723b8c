/*
 * Static geometry helpers for deciding on which side of a node an edge should leave or arrive, all
 * using the side codes listed on the class. Positions come from node layouts and edge paths of the
 * given graph. sideOfPoint classifies a point against a node box and sideAgainstNode refines that
 * result against a second node, while dominantSide and dominantSideWithEdges tally votes per side
 * over an edge list and return the side with the most. sideRegion and filterNodesBySide work on
 * the gap between a node and other nodes on one side, and no state is kept between calls.
 */
package graph.routing;

import app.geom.Point3;
import app.graph.layout.Bounds;
import app.graph.layout.Graph2;
import app.graph.layout.GraphLayoutUtils;
import app.graph.layout.Port;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;

import java.awt.geom.Rectangle2D;

/**
 * Side codes used here: 1 = above, 2 = below, 4 = right, 8 = left, 0 = none.
 */
class EdgeGeometry
{
    public static byte sideOfPoint(final Graph2 graph2, final Node2 node, final Point3 point) {
        // Horizontal tests come first, so a point both left of and above the box gives 8; a point
        // inside the box or on its border gives 0.
        byte side = 0;
        final Bounds bounds = graph2.getNodeLayout(node);
        final double left = bounds.getX();
        final double top = bounds.getY();
        final double right = left + bounds.getWidth();
        final double bottom = top + bounds.getHeight();
        if (point.x < left) {
            side = 8;
        }
        else if (point.x > right) {
            side = 4;
        }
        else if (point.y < top) {
            side = 1;
        }
        else if (point.y > bottom) {
            side = 2;
        }
        return side;
    }
    
    public static byte sideAgainstNode(final Graph2 graph2, final Node2 node, final Point3 point, final Node2 other) {
        final Bounds bounds = graph2.getNodeLayout(other);
        final double left = bounds.getX();
        final double top = bounds.getY();
        final double right = left + bounds.getWidth();
        final double bottom = top + bounds.getHeight();
        // The second node is compared with the point, not with the first node; e.g. for a point
        // above the first node and a second node lying wholly to its right, the result is 4.
        switch (sideOfPoint(graph2, node, point)) {
            case 1:
                if (left < point.x && right < point.x) {
                    return 8;
                }
                if (left > point.x && right > point.x) {
                    return 4;
                }
                if (bottom < point.y) {
                    return 1;
                }
                if (top > point.y) {
                    return 2;
                }
            // When no test for a point above holds, the identical below tests run and control then
            // continues into the left and right tests below.
            case 2:
                if (left < point.x && right < point.x) {
                    return 8;
                }
                if (left > point.x && right > point.x) {
                    return 4;
                }
                if (bottom < point.y) {
                    return 1;
                }
                if (top > point.y) {
                    return 2;
                }
            // For a point left or right of the node, vertical separation is tested before
            // horizontal; a second node containing the point gives 0.
            case 8:
                if (top < point.y && bottom < point.y) {
                    return 1;
                }
                if (top > point.y && bottom > point.y) {
                    return 2;
                }
                if (right < point.x) {
                    return 8;
                }
                if (left > point.x) {
                    return 4;
                }
            case 4:
                if (top < point.y && bottom < point.y) {
                    return 1;
                }
                if (top > point.y && bottom > point.y) {
                    return 2;
                }
                if (right < point.x) {
                    return 8;
                }
                if (left > point.x) {
                    return 4;
                }
                break;
            default:
                break;
        }
        return 0;
    }
    
    public static Rectangle2D sideRegion(final Graph2 graph2, final Node2 node, final NodeList2 list, final byte side) {
        // The region runs from the node to the bounding box of the listed nodes on the given side,
        // and across the union of both extents on the other axis.
        final Rectangle2D nodesBounds = GraphLayoutUtils.getNodesBounds(graph2, list.cursor());
        final Rectangle2D.Double region = new Rectangle2D.Double();
        switch (side) {
            case 8: {
                final double x = nodesBounds.getX() + nodesBounds.getWidth();
                final double minY = Math.min(nodesBounds.getY(), graph2.getY(node));
                final double height = Math.max(graph2.getY(node) + graph2.getHeight(node), nodesBounds.getY() + nodesBounds.getHeight()) - minY;
                // Width is the node's left x minus the right edge of the group, so it is negative
                // when the two overlap horizontally.
                region.setFrame(x, minY, graph2.getX(node) - (nodesBounds.getX() + nodesBounds.getWidth()), height);
                break;
            }
            case 4: {
                final double x = graph2.getX(node) + graph2.getWidth(node);
                final double minY = Math.min(nodesBounds.getY(), graph2.getY(node));
                final double height = Math.max(graph2.getY(node) + graph2.getHeight(node), nodesBounds.getY() + nodesBounds.getHeight()) - minY;
                region.setFrame(x, minY, nodesBounds.getX() - x, height);
                break;
            }
            case 2: {
                final double minX = Math.min(graph2.getX(node), nodesBounds.getX());
                final double y = graph2.getY(node) + graph2.getHeight(node);
                final double width = Math.max(graph2.getX(node) + graph2.getWidth(node), nodesBounds.getX() + nodesBounds.getWidth()) - minX;
                region.setFrame(minX, y, width, nodesBounds.getY() - y);
                break;
            }
            case 1: {
                final double minX = Math.min(graph2.getX(node), nodesBounds.getX());
                final double y = nodesBounds.getY() + nodesBounds.getHeight();
                final double width = Math.max(graph2.getX(node) + graph2.getWidth(node), nodesBounds.getX() + nodesBounds.getWidth()) - minX;
                region.setFrame(minX, y, width, graph2.getY(node) - y);
                break;
            }
        }
        // An unrecognised side leaves the rectangle as constructed, with zero size at the origin.
        return region;
    }
    
    public static NodeList2 filterNodesBySide(final Graph2 graph2, final Node2 node, final NodeList2 list, final byte side, final double distance) {
        final Bounds bounds = graph2.getNodeLayout(node);
        final double left = bounds.getX();
        final double top = bounds.getY();
        final double right = left + bounds.getWidth();
        final double bottom = top + bounds.getHeight();
        final NodeList2 result = new NodeList2();
        for (NodeCursor nodeCursor = list.cursor(); nodeCursor.ok(); nodeCursor.next()) {
            final Node2 candidate = nodeCursor.node();
            final Bounds candidateBounds = graph2.getNodeLayout(candidate);
            // A candidate is kept only if it lies wholly beyond that side with at least distance
            // of clearance; e.g. with top 100 and distance 10, a candidate whose bottom is at 90
            // passes and one at 91 does not.
            switch (side) {
                case 1: {
                    if (top - distance >= candidateBounds.getY() + candidateBounds.getHeight()) {
                        result.add(candidate);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (bottom + distance <= candidateBounds.getY()) {
                        result.add(candidate);
                        break;
                    }
                    break;
                }
                case 4: {
                    if (right + distance <= candidateBounds.getX()) {
                        result.add(candidate);
                        break;
                    }
                    break;
                }
                case 8: {
                    if (left - distance >= candidateBounds.getX() + candidateBounds.getWidth()) {
                        result.add(candidate);
                        break;
                    }
                    break;
                }
            }
        }
        // An unrecognised side code keeps no candidates, so the result is empty.
        return result;
    }
    
    public static byte dominantSide(final Graph2 graph2, final Node2 node, final EdgeList list, final boolean useSource) {
        final Bounds bounds = graph2.getNodeLayout(node);
        final double left = bounds.getX();
        final double top = bounds.getY();
        final double right = left + bounds.getWidth();
        final double bottom = top + bounds.getHeight();
        // Slot 0 counts nodes wholly above, 1 below, 2 left and 3 right; a node diagonal to this
        // one votes twice, such as above and left.
        final double[] counts = new double[4];
        for (EdgeCursor edgeCursor = list.cursor(); edgeCursor.ok(); edgeCursor.next()) {
            final Edge2 edge = edgeCursor.edge();
            final Node2 other = useSource ? edge.source() : edge.target();
            final Bounds otherBounds = graph2.getNodeLayout(other);
            if (otherBounds.getY() + otherBounds.getHeight() < top) {
                counts[0] += 1.0;
            }
            if (otherBounds.getY() > bottom) {
                counts[1] += 1.0;
            }
            if (otherBounds.getX() + otherBounds.getWidth() < left) {
                counts[2] += 1.0;
            }
            if (otherBounds.getX() > right) {
                counts[3] += 1.0;
            }
        }
        // Strict comparisons settle ties in the order above, below, left, right, so equal counts
        // or an empty list give 1.
        byte side = 1;
        double max = counts[0];
        if (counts[1] > max) {
            max = counts[1];
            side = 2;
        }
        if (counts[2] > max) {
            max = counts[2];
            side = 8;
        }
        if (counts[3] > max) {
            max = counts[3];
            side = 4;
        }
        return side;
    }
    
    /**
     * Votes for a side of the node from the port constraints of the edges and
     * from the positions of their source nodes.
     */
    public static byte dominantSideWithEdges(final Graph2 graph2, final Node2 node, final EdgeList list) {
        final Bounds bounds = graph2.getNodeLayout(node);
        final double left = bounds.getX();
        final double top = bounds.getY();
        final double right = left + bounds.getWidth();
        final double bottom = top + bounds.getHeight();
        final double[] counts = new double[4];
        // Only the first edge's source port votes, for the side facing it: a south port counts as
        // above, north as below, east as left and west as right.
        final Port sourcePort = Port.sourcePort(graph2, list.firstEdge());
        if (sourcePort != null && !sourcePort.isUnconstrained()) {
            if (sourcePort.isSouth()) {
                counts[0] += 1.0;
            }
            if (sourcePort.isNorth()) {
                counts[1] += 1.0;
            }
            if (sourcePort.isEast()) {
                counts[2] += 1.0;
            }
            if (sourcePort.isWest()) {
                counts[3] += 1.0;
            }
        }
        for (EdgeCursor edgeCursor = list.cursor(); edgeCursor.ok(); edgeCursor.next()) {
            final Edge2 edge = edgeCursor.edge();
            // Each constrained target port votes for the side it names: north above, south below,
            // west left, east right.
            final Port targetPort = Port.targetPort(graph2, edge);
            if (targetPort != null && !targetPort.isUnconstrained()) {
                if (targetPort.isNorth()) {
                    counts[0] += 1.0;
                }
                if (targetPort.isSouth()) {
                    counts[1] += 1.0;
                }
                if (targetPort.isWest()) {
                    counts[2] += 1.0;
                }
                if (targetPort.isEast()) {
                    counts[3] += 1.0;
                }
            }
            // Each source node lying wholly beyond one side of the node adds a vote there, as in
            // dominantSide.
            final Node2 source = edge.source();
            final Bounds sourceBounds = graph2.getNodeLayout(source);
            if (sourceBounds.getY() + sourceBounds.getHeight() < top) {
                counts[0] += 1.0;
            }
            if (sourceBounds.getY() > bottom) {
                counts[1] += 1.0;
            }
            if (sourceBounds.getX() + sourceBounds.getWidth() < left) {
                counts[2] += 1.0;
            }
            if (sourceBounds.getX() > right) {
                counts[3] += 1.0;
            }
        }
        // The half vote only breaks ties between whole counts on different axes; e.g. above 2 and
        // left 2 with vertically spread sources gives left 2.5, so the result is 8.
        if (isVerticalSpread(graph2, list)) {
            counts[2] += 0.5;
            counts[3] += 0.5;
        }
        else {
            counts[0] += 0.5;
            counts[1] += 0.5;
        }
        byte side = 1;
        double max = counts[0];
        if (counts[1] > max) {
            max = counts[1];
            side = 2;
        }
        if (counts[2] > max) {
            max = counts[2];
            side = 8;
        }
        if (counts[3] > max) {
            max = counts[3];
            side = 4;
        }
        return side;
    }
    
    /**
     * Returns whether the source nodes of the edges vary more in y than in x.
     */
    static boolean isVerticalSpread(final Graph2 graph2, final EdgeList list) {
        double sumX = 0.0;
        double sumY = 0.0;
        for (EdgeCursor edgeCursor = list.cursor(); edgeCursor.ok(); edgeCursor.next()) {
            final Edge2 edge = edgeCursor.edge();
            sumX += graph2.getCenterX(edge.source());
            sumY += graph2.getCenterY(edge.source());
        }
        // With an empty list the means are NaN, but the second loop then adds nothing, so both
        // variances stay 0.0 and the method returns false.
        final double meanX = sumX / list.size();
        final double meanY = sumY / list.size();
        double varianceX = 0.0;
        double varianceY = 0.0;
        for (EdgeCursor edgeCursor = list.cursor(); edgeCursor.ok(); edgeCursor.next()) {
            final double dx = meanX - graph2.getCenterX(edgeCursor.edge().source());
            varianceX += dx * dx;
            final double dy = meanY - graph2.getCenterY(edgeCursor.edge().source());
            varianceY += dy * dy;
        }
        // Sums of squares are compared without dividing by the count, which would not change the
        // outcome; equal spread returns false.
        return varianceY > varianceX;
    }
    
    /**
     * Any other code, including 0, maps to 0.
     */
    public static byte oppositeSide(final byte side) {
        byte opposite = 0;
        switch (side) {
            case 2: {
                opposite = 1;
                break;
            }
            case 1: {
                opposite = 2;
                break;
            }
            case 4: {
                opposite = 8;
                break;
            }
            case 8: {
                opposite = 4;
                break;
            }
        }
        return opposite;
    }
    
    public static boolean sameX(final Point3 first, final Point3 second) {
        return first.x == second.x;
    }
    
    public static boolean sameY(final Point3 first, final Point3 second) {
        return first.y == second.y;
    }
    
    public static byte sideOfPair(final Graph2 graph2, final Node2 node, final DoublyLinkedList list) {
        // Needs at least two points in the list; only the first two are read.
        final Point3 first = (Point3)list.valueAt(0);
        final Point3 second = (Point3)list.valueAt(1);
        byte side;
        // Equal x means the first stretch is vertical, so the first point's y against the node
        // centre chooses above or below; otherwise its x chooses left or right, with ties going to
        // below or right.
        if (first.x == second.x) {
            if (first.y < graph2.getCenterY(node)) {
                side = 1;
            }
            else {
                side = 2;
            }
        }
        else if (first.x < graph2.getCenterX(node)) {
            side = 8;
        }
        else {
            side = 4;
        }
        return side;
    }
}
