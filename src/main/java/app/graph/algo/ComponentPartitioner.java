package app.graph.algo;

import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeList2;
import java.util.ArrayList;

/**
 * Breadth-first layers: the start nodes form layer 0, the nodes first reached
 * from layer i form layer i+1.
 */
public class ComponentPartitioner {
  private ComponentPartitioner() {
  }

  /** The layers from the given start nodes, following edges both ways. */
  public static NodeList2[] partition(Graph2 g, NodeList2 starts) {
    return partition(g, starts, false, null);
  }

  /** The layers from the nodes the marks give true for, each node's layer stored in layerMap. */
  public static NodeList2[] partition(Graph2 g, BoolDataProvider marks, IntNodeMap layerMap) {
    NodeList2 starts = new NodeList2();
    for (Node2 v : g.getNodeArray()) {
      if (marks.getBool(v)) starts.add(v);
    }
    return partition(g, starts, false, layerMap);
  }

  /**
   * The layers from the given start nodes, following edges only along their direction
   * if directed; each reached node's layer is stored in layerMap if it is not null.
   */
  public static NodeList2[] partition(Graph2 g, NodeList2 starts, boolean directed, IntNodeMap layerMap) {
    // seen is indexed by node index, so every index must be below nodeCount; a node is marked when
    // first queued, so it joins exactly one layer.
    boolean[] seen = new boolean[g.nodeCount()];
    ArrayList<NodeList2> layers = new ArrayList<>();
    NodeList2 layer = new NodeList2();
    // Duplicate start nodes are added only once.
    for (Object o : starts) {
      Node2 v = (Node2) o;
      if (!seen[v.index()]) {
        seen[v.index()] = true;
        layer.add(v);
      }
    }
    // Nodes that no start node reaches stay out of every layer and out of layerMap.
    while (!layer.isEmpty()) {
      layers.add(layer);
      NodeList2 next = new NodeList2();
      for (Object o : layer) {
        Node2 v = (Node2) o;
        // The layer was just appended, so its number is the last index of layers.
        if (layerMap != null) layerMap.setInt(v, layers.size() - 1);
        for (Edge2 e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          if (!seen[e.target().index()]) {
            seen[e.target().index()] = true;
            next.add(e.target());
          }
        }
        // Undirected walks also follow edges backwards, from target to source.
        if (!directed) {
          for (Edge2 e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
            if (!seen[e.source().index()]) {
              seen[e.source().index()] = true;
              next.add(e.source());
            }
          }
        }
      }
      layer = next;
    }
    return layers.toArray(new NodeList2[0]);
  }
}
