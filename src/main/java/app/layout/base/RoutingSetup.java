package app.layout.base;

import app.layout.orthogonal.core.LabelGraph;

/**
 * The stage of an orthogonal layout pipeline that decides, before the edges get their shapes,
 * which edges keep the shape of their present route.
 */
public abstract class RoutingSetup {
  /** Sets the shapes that are kept; the other edges are left without one. */
  public abstract void prepare(LabelGraph labelGraph);
}
