/*
 * Finds the connected components of the graph by a breadth-first search over neighbours. For each
 * component in turn, the graph is emptied down to that component's nodes and edges and the
 * delegate layers it into a fresh layering. Each resulting layer's nodes are then appended to the
 * layer of the same index in the shared layering. All nodes and edges leave the graph first and go
 * back in the finally block, so the graph is whole again even if the delegate throws.
 */
package layout.crossing;

import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Layers each connected component of the graph on its own with the delegate strategy and joins
 * the results layer by layer, so that every component starts in the first layer.
 */
public class StrategyChain implements LayerAssignmentStrategy {
  private final LayerAssignmentStrategy delegate;

  public StrategyChain(LayerAssignmentStrategy delegate) {
    this.delegate = delegate;
  }

  public LayerAssignmentStrategy getDelegate() {
    return delegate;
  }

  public void assignLayers(Graph2 graph, Layering layering, EdgeClassifier classifier) {
    List<List<Node2>> components = components(graph);
    // With zero or one component the delegate works on the untouched graph.
    if (components.size() < 2) {
      delegate.assignLayers(graph, layering, classifier);
      return;
    }
    // The edges are collected before any node is removed so that they can be reinserted per
    // component and at the end.
    List<Edge2> allEdges = new ArrayList<>();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) allEdges.add(ec.edge());
    List<Node2> allNodes = new ArrayList<>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) allNodes.add(nc.node());
    for (Node2 v : allNodes) graph.removeNode(v);
    try {
      for (List<Node2> component : components) {
        IdentityHashMap<Node2, Boolean> in = new IdentityHashMap<>();
        for (Node2 v : component) {
          graph.insertNode(v);
          in.put(v, Boolean.TRUE);
        }
        for (Edge2 e : allEdges) {
          // Testing the source is enough, since the target of such an edge is a neighbour and so
          // lies in the same component.
          if (in.containsKey(e.source())) graph.insertEdge(e);
        }
        Layering part = new Layering();
        delegate.assignLayers(graph, part, classifier);
        for (int i = 0; i < part.layerCount(); i++) {
          // A layer is added only when this component reaches deeper than all before it, taking
          // the type of the component's layer. For example, with depths 3 then 5, layers 0–2 hold
          // both components and layers 3–4 are added by the second.
          if (i == layering.layerCount()) layering.addLayer(part.layerAt(i).getType(), i);
          layering.layerAt(i).getNodes().addAll(part.layerAt(i).getNodes());
        }
        // Taking the component out again leaves the next delegate call only its own component.
        for (Node2 v : component) graph.removeNode(v);
      }
    } finally {
      for (Node2 v : allNodes) graph.insertNode(v);
      for (Edge2 e : allEdges) graph.insertEdge(e);
    }
  }

  /**
   * The component list doubles as the search queue; put returns null only on a node's first visit,
   * so each node joins exactly one component.
   */
  private static List<List<Node2>> components(Graph2 graph) {
    List<List<Node2>> result = new ArrayList<>();
    IdentityHashMap<Node2, Boolean> seen = new IdentityHashMap<>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (seen.containsKey(nc.node())) continue;
      List<Node2> component = new ArrayList<>();
      component.add(nc.node());
      seen.put(nc.node(), Boolean.TRUE);
      for (int i = 0; i < component.size(); i++) {
        for (NodeCursor nb = component.get(i).neighbors(); nb.ok(); nb.next()) {
          if (seen.put(nb.node(), Boolean.TRUE) == null) component.add(nb.node());
        }
      }
      result.add(component);
    }
    return result;
  }
}
