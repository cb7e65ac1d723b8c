/*
 * Contract for computing the rectangle a group node should take, given the graph, the group node
 * and its children.
 */
package app.layout.grouping;

import app.graph.layout.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeList2;

import java.awt.geom.Rectangle2D;

public interface NodeBoundsCalculator
{
    public Rectangle2D calculateBounds(final Graph2 graph, final Node2 groupNode, final NodeList2 children);
}
