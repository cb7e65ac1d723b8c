/*
 * Computes a group node's rectangle by taking the bounds of the nodes and edges the graph
 * currently holds and growing them by insets. Per-node Insets from the provider under
 * groupInsetsKey take precedence; otherwise the constructor defaults apply, 15 on each side unless
 * Insets are given.
 */
package app.layout.grouping;

import app.graph.layout.GraphLayoutUtils;
import app.graph.layout.Graph2;
import app.graph.model.BoolDataProvider;
import app.graph.model.NodeCursor;
import app.graph.model.Node2;
import app.graph.model.NodeList2;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;

public class InsetsBoundsCalculator implements NodeBoundsCalculator {
  private int top;
  private int bottom;
  private int left;
  private int right;
  private Object groupInsetsKey;

  public InsetsBoundsCalculator() {
    this(EdgeGroupKeys.groupNodeInsetsKey);
  }

  public InsetsBoundsCalculator(final Insets insets) {
    this(EdgeGroupKeys.groupNodeInsetsKey, insets);
  }

  public InsetsBoundsCalculator(final Object groupNodeInsetsKey) {
    this.groupInsetsKey = groupNodeInsetsKey;
    this.top = 15;
    this.bottom = 15;
    this.left = 15;
    this.right = 15;
  }

  public InsetsBoundsCalculator(final Object groupNodeInsetsKey, final Insets defaultInsets) {
    this.groupInsetsKey = groupNodeInsetsKey;
    this.top = defaultInsets.top;
    this.bottom = defaultInsets.bottom;
    this.left = defaultInsets.left;
    this.right = defaultInsets.right;
  }

  public Rectangle2D calculateBounds(final Graph2 graph, final Node2 groupNode, final NodeList2 children) {
    // Bounds come from graph.nodes() and graph.edges(); the children list is only passed on to
    // createEnlargedBounds.
    final Rectangle2D bounds = GraphLayoutUtils.getGraphBounds(graph, graph.nodes(), graph.edges());
    return this.createEnlargedBounds(graph, groupNode, children, bounds);
  }

  protected Rectangle2D createEnlargedBounds(final Graph2 graph, final Node2 groupNode, final NodeList2 children, final Rectangle2D childrenBounds) {
    int topSpace = this.top;
    int bottomSpace = this.bottom;
    int rightSpace = this.right;
    int leftSpace = this.left;
    // A node with no entry, or a missing provider or key, keeps the defaults.
    if (this.groupInsetsKey != null) {
      final BoolDataProvider idp = graph.getDataProvider(this.groupInsetsKey);
      if (idp != null) {
        final Object o = idp.get(groupNode);
        if (o != null) {
          final Insets insets = (Insets) o;
          topSpace = insets.top;
          bottomSpace = insets.bottom;
          leftSpace = insets.left;
          rightSpace = insets.right;
        }
      }
    }
    final Rectangle2D.Double result = new Rectangle2D.Double();
    // Child bounds at (10, 20), size 100 x 50, with 15 on each side, give (-5, 5), size 130 x 80.
    result.setFrame(childrenBounds.getX() - leftSpace, childrenBounds.getY() - topSpace,
            childrenBounds.getWidth() + leftSpace + rightSpace, childrenBounds
                    .getHeight()
                    + topSpace + bottomSpace);
    return result;
  }

  /**
   * Union of the nodes' boxes; an empty list gives a zero rectangle at the origin.
   */
  protected Rectangle2D getNodeBounds(final Graph2 graph, final NodeList2 nodeList) {
    if (nodeList.isEmpty()) {
      return new Rectangle2D.Double(0.0, 0.0, 0.0, 0.0);
    }
    final NodeCursor nc = nodeList.cursor();
    final Node2 node = nodeList.first();
    // One rectangle is refilled for each later node and added into bounds.
    final Rectangle2D.Double nodeBox = new Rectangle2D.Double(graph.getX(node), graph
            .getY(node), graph.getWidth(node), graph.getHeight(node));
    final Rectangle2D.Double bounds = new Rectangle2D.Double(nodeBox.x, nodeBox.y,
            nodeBox.width, nodeBox.height);
    nc.next();
    while (nc.ok()) {
      final Node2 currentNode = nc.node();
      nodeBox.x = graph.getX(currentNode);
      nodeBox.y = graph.getY(currentNode);
      nodeBox.width = graph.getWidth(currentNode);
      nodeBox.height = graph.getHeight(currentNode);
      bounds.add(nodeBox);
      nc.next();
    }
    return bounds;
  }
}
