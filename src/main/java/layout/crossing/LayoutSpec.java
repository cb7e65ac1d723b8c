package layout.crossing;

import app.graph.model.Node2;

/**
 * Gives the distances that the placement keeps between neighbouring nodes of a layer.
 */
public interface LayoutSpec {
  /** The least distance between the right side of the node left and the left side of right. */
  double getMinDistance(EdgeClassifier classifier, Node2 left, Node2 right);
}
