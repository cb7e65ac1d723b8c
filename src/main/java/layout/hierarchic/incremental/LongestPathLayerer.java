package layout.hierarchic.incremental;

import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.EdgeList;
import app.graph.model.IntNodeMap;
import app.graph.model.NodeCursor;

import java.util.Set;

/**
 * Longest path layerer: breaks the cycles like {@link SequenceStrategy}, then puts every node as
 * low as its successors allow, so that all nodes without successors share the last layer.
 */
public class LongestPathLayerer implements Layerer {
  public int assignNodeLayer(Graph2 graph, IntNodeMap layerMap, EdgeList reversedEdges) {
    Set<Edge2> reversed = SequenceStrategy.dfsBackEdges(graph, graph.nodes());
    reversedEdges.addAll(reversed);
    // layering the graph with every edge read backwards gives the distance to the sinks
    Set<Edge2> backwards = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    for (app.graph.model.EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (!reversed.contains(ec.edge())) backwards.add(ec.edge());
    }
    int count = SequenceStrategy.topmost(graph, layerMap, backwards);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // Flips the distances so that the sinks land on the last layer. With 4 layers, a sink at
      // distance 0 goes to layer 3.
      layerMap.setInt(nc.node(), count - 1 - layerMap.getInt(nc.node()));
    }
    return SequenceStrategy.compact(graph, layerMap);
  }
}
