package layout.hierarchic.incremental;

import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.EdgeList;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeList2;

import java.util.Collections;
import java.util.Random;
import java.util.Set;

/**
 * Layers the graph like {@link SequenceStrategy}, but breaks its cycles by a search that visits
 * the nodes in random order.
 */
public class RandomStrategy implements Layerer {
  /**
   * One generator per instance, so successive runs break cycles differently.
   */
  private final Random random = new Random();

  public int assignNodeLayer(Graph2 graph, IntNodeMap layerMap, EdgeList reversedEdges) {
    NodeList2 order = new NodeList2(graph.nodes());
    Collections.shuffle(order, random);
    Set<Edge2> reversed = SequenceStrategy.dfsBackEdges(graph, order.cursor());
    reversedEdges.addAll(reversed);
    // The count is dropped because compact returns the final number of layers.
    SequenceStrategy.topmost(graph, layerMap, reversed);
    return SequenceStrategy.compact(graph, layerMap);
  }
}
