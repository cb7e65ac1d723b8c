package app.layout.engine.core;

/**
 * A step that the force engine runs on the state of a layout: once before the run, or after
 * every round as the stepper.
 */
public interface Modifier {
  /**
   * Changes to the node states stay in the state that the engine writes back at the end.
   */
  void apply(Constraint factor, LayoutState state);
}
