package layout.crossing;

import app.graph.model.Edge2;

/**
 * What the hierarchic layout knows of a node: its type (0 for a node of the input graph, 8 for a
 * node inserted in the path of a long edge) and, for the latter, the edge it stands in.
 */
public class EdgeInfo {
  private final int type;
  private final Edge2 edge;

  EdgeInfo(int type, Edge2 edge) {
    this.type = type;
    this.edge = edge;
  }

  public int getType() {
    return type;
  }

  public Edge2 getEdge() {
    return edge;
  }
}
