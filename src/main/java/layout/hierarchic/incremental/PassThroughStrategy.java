package layout.hierarchic.incremental;

import app.graph.layout.Graph2;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeList2;

import java.util.HashSet;

/**
 * Takes the layers from the drawing as it is: nodes are read from top to bottom, and a node
 * starts a new layer when it lies wholly below the nodes of the current one. Edges that lead
 * upwards are reversed. A node with a hint under {@link HierarchicLayoutConfig#layerSequenceKey}
 * is put in afterwards, one layer after its predecessors (or before its successors) and, across
 * the layer, at the mean of its neighbours.
 */
public class PassThroughStrategy implements Layerer {
  public int assignNodeLayer(Graph2 graph, IntNodeMap layerMap, EdgeList reversedEdges) {
    BoolDataProvider hints = graph.getDataProvider(HierarchicLayoutConfig.layerSequenceKey);
    NodeList2 order = new NodeList2(graph.nodes());
    NodeList2 hinted = new NodeList2();
    // The && chain calls add only for hinted nodes, and add returning true removes them from the
    // order. They are layered only after all the others.
    order.removeIf(o -> hints != null && hints.get(o) != null && hinted.add(o));
    order.sort((a, b) -> Double.compare(graph.getY((Node2) a), graph.getY((Node2) b)));
    // Starts at -1 so the first node opens layer 0. With no unhinted nodes, high stays -1 and an
    // empty graph gives 0 layers.
    int layer = -1;
    double bottom = Double.NEGATIVE_INFINITY;
    for (Object o : order) {
      Node2 v = (Node2) o;
      // A node that starts at or below the bottom of the current layer opens a new one. A node
      // that starts above it joins the layer and may lower its bottom. Nodes at y 0 with height 30
      // and at y 20 share layer 0, and a node at y 30 opens layer 1.
      if (graph.getY(v) >= bottom) {
        layer++;
        bottom = graph.getY(v) + graph.getHeight(v);
      } else {
        bottom = Math.max(bottom, graph.getY(v) + graph.getHeight(v));
      }
      layerMap.setInt(v, layer);
    }
    HashSet<Object> placed = new HashSet<>(order);
    int low = 0;
    int high = layer;
    for (Object o : hinted) {
      Node2 v = (Node2) o;
      // The sentinels mean no placed predecessor or successor. A predecessor decides the layer
      // before any successor does.
      int after = Integer.MIN_VALUE;
      int before = Integer.MAX_VALUE;
      double x = 0;
      int n = 0;
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Node2 w = ec.edge().opposite(v);
        // Only placed neighbours count, so a hinted node sees the hinted nodes handled before it
        // in the list.
        if (!placed.contains(w)) continue;
        if (w == ec.edge().source()) after = Math.max(after, layerMap.getInt(w)); else before = Math.min(before, layerMap.getInt(w));
        x += graph.getCenterX(w);
        n++;
      }
      // before - 1 can be -1. low tracks this, and the shift below moves every layer up to start
      // at 0.
      int l = after != Integer.MIN_VALUE ? after + 1 : before != Integer.MAX_VALUE ? before - 1 : 0;
      layerMap.setInt(v, l);
      low = Math.min(low, l);
      high = Math.max(high, l);
      if (n > 0) graph.setCenter(v, x / n, graph.getCenterY(v));
      placed.add(v);
    }
    // With low at -1, layer -1 becomes 0 and layer 0 becomes 1.
    for (Object o : placed) layerMap.setInt(o, layerMap.getInt(o) - low);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      // Only edges that point to an earlier layer are reversed. Edges within one layer stay as
      // they are.
      if (layerMap.getInt(e.source()) > layerMap.getInt(e.target())) reversedEdges.add(e);
    }
    return high - low + 1;
  }
}
