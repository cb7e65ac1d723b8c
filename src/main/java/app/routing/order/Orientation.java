package app.routing.order;

import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.Node2;
import app.layout.planar.GraphContext;

/**
 * Directs the edges of a planar embedding from one global source to one global sink, adding
 * edges where needed.
 */
public interface Orientation {
  void setEdgeDirections(EdgeIntMap edgeDirections);

  void setFixedEdges(EdgeMap fixedEdges);

  /**
   * Adds edges to the embedding where needed; the getters below read the result of this call.
   */
  void augment(GraphContext context);

  EdgeList getEdges();

  EdgeList getInsertedEdges();

  Node2 getGlobalSource();

  Node2 getGlobalSink();

  EdgeCursor getSourceEdges();
}
