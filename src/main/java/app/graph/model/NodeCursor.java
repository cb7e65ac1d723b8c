package app.graph.model;

/**
 * A cursor over nodes.
 */
public interface NodeCursor extends BendCursor {
  /** The node the cursor points at. */
  Node2 node();
}
