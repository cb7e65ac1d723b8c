package app.util;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeList2;
import java.util.ArrayList;

/**
 * Takes nodes and edges out of a graph for a while and puts them back later,
 * so that an algorithm can work on a part of the graph.
 */
public class DegreeTracker {
  private final Graph2 graph;
  private final ArrayList<Object> hidden = new ArrayList<>();

  public DegreeTracker(Graph2 graph) {
    this.graph = graph;
  }

  public Graph2 getGraph() {
    return graph;
  }

  /** Takes the node and its edges out of the graph. */
  public void hide(Node2 v) {
    for (EdgeCursor c = v.edges(); c.ok(); c.next()) {
      // An edge is hidden only while it still belongs to this graph, so one shared with an already
      // hidden node is not recorded twice.
      if (c.edge().getGraph() == graph) hide(c.edge());
    }
    // Edges are recorded before their node, so restore puts the node back before them.
    graph.removeNode(v);
    hidden.add(v);
  }

  /** Takes the edge out of the graph. */
  public void hide(Edge2 e) {
    graph.removeEdge(e);
    hidden.add(e);
  }

  /** Takes every node of the list and their edges out of the graph. */
  public void hide(NodeList2 nodes) {
    for (Object v : nodes) hide((Node2) v);
  }

  /** Puts everything taken out back, in reverse order. */
  public void restore() {
    // Reverse order inserts each node before the edges that touch it.
    for (int i = hidden.size() - 1; i >= 0; i--) {
      Object o = hidden.get(i);
      if (o instanceof Node2) graph.insertNode((Node2) o);
      else graph.insertEdge((Edge2) o);
    }
    hidden.clear();
  }
}
