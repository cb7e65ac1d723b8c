/*
 * Gives the least gap between two neighbouring nodes of a layer, picking one of three settable
 * distances by whether the classifier gives each node type 0.
 */
package layout.crossing;

import app.graph.model.Node2;

/**
 * The distances of the hierarchic layout between nodes, between a node and an edge, and between
 * edges within a layer.
 */
public class HierarchyLayout implements LayoutSpec {
  private double nodeToNodeDistance = 30;
  private double nodeToEdgeDistance = 15;
  private double edgeToEdgeDistance = 15;

  /**
   * Any nonzero type counts as an edge node. Two such nodes get the edge-to-edge distance (15 by
   * default), exactly one gets node-to-edge (15), and two input nodes get node-to-node (30).
   */
  public double getMinDistance(EdgeClassifier classifier, Node2 left, Node2 right) {
    boolean leftEdge = classifier.getInfo(left).getType() != 0;
    boolean rightEdge = classifier.getInfo(right).getType() != 0;
    if (leftEdge && rightEdge) return edgeToEdgeDistance;
    return leftEdge || rightEdge ? nodeToEdgeDistance : nodeToNodeDistance;
  }

  public double getNodeToNodeDistance() {
    return nodeToNodeDistance;
  }

  public void setNodeToNodeDistance(double d) {
    nodeToNodeDistance = d;
  }

  public double getNodeToEdgeDistance() {
    return nodeToEdgeDistance;
  }

  public void setNodeToEdgeDistance(double d) {
    nodeToEdgeDistance = d;
  }

  public double getEdgeToEdgeDistance() {
    return edgeToEdgeDistance;
  }

  public void setEdgeToEdgeDistance(double d) {
    edgeToEdgeDistance = d;
  }
}
