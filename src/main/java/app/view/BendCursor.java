package app.view;

/**
 * A cursor over bends.
 */
public interface BendCursor extends app.graph.model.BendCursor {
  /** The bend the cursor points at. */
  Bend bend();
}
