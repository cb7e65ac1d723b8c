package app.graph.algo;

import app.graph.model.Graph2;
import app.graph.model.NodeCursor;

/**
 * Puts the nodes of a graph into a sequence, for instance the order around a circle.
 */
public interface Matcher2 {
  /**
   * Gives the nodes of graph in the order of the sequence.
   */
  NodeCursor sequence(Graph2 graph);
}
