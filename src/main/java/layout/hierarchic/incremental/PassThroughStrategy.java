package layout.hierarchic.incremental;

import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeList2;

/**
 * Takes the layers from the drawing as it is: nodes are read from top to bottom, and a node
 * starts a new layer when it lies wholly below the nodes of the current one. Edges that lead
 * upwards are reversed.
 */
public class PassThroughStrategy implements Layerer {
  public int assignNodeLayer(Graph2 graph, IntNodeMap layerMap, EdgeList reversedEdges) {
    NodeList2 order = new NodeList2(graph.nodes());
    order.sort((a, b) -> Double.compare(graph.getY((Node2) a), graph.getY((Node2) b)));
    int layer = -1;
    double bottom = Double.NEGATIVE_INFINITY;
    for (Object o : order) {
      Node2 v = (Node2) o;
      if (graph.getY(v) >= bottom) {
        layer++;
        bottom = graph.getY(v) + graph.getHeight(v);
      } else {
        bottom = Math.max(bottom, graph.getY(v) + graph.getHeight(v));
      }
      layerMap.setInt(v, layer);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      if (layerMap.getInt(e.source()) > layerMap.getInt(e.target())) reversedEdges.add(e);
    }
    return layer + 1;
  }
}
