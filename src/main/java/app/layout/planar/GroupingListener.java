package app.layout.planar;

import app.graph.model.Edge2;

/**
 * Told when the planar embedding of a {@link GraphContext} changes, so that data kept per edge
 * can follow the change.
 */
public interface GroupingListener {
  /** The edge was split into the given parts, in order from its source to its target. */
  void splitEdge(Edge2 original, Edge2[] parts);

  /** The given parts, in order from source to target, were merged into one edge. */
  void mergeEdge(Edge2[] parts, Edge2 merged);

  /** The edge and its opposite edge were inserted, splitting the old faces into the new ones. */
  void mirrorSide(Edge2 edge, Port[] oldFaces, Port[] newFaces);

  /** The edge and its opposite edge are about to be removed, joining the faces into one. */
  void clearMirror(Edge2 edge, Port[] oldFaces, Port[] newFaces);
}
