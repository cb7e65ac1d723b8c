package app.layout.orthogonal.stages;

import app.layout.orthogonal.core.RoutingStage;

/**
 * The grid routing stage of the directed styles. The grid step is the space between grid lines
 * in grid units.
 */
public class GridPlacer extends RoutingStage {
  private short placement;
  private short snap;

  /** 0, the one placement there is: the nodes keep their order along both axes. */
  public void setPlacement(short placement) {
    // Stored only; no other value changes anything here.
    this.placement = placement;
  }

  public void setGridStep(int step) {
    // The step is used as the grid spacing itself.
    spacing = step;
  }

  /** 0, the one snap there is: node centres lie on grid points. */
  public void setSnap(short snap) {
    this.snap = snap;
  }
}
