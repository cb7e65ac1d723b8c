package app.layout.orthogonal.kandinsky;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.layout.orthogonal.core.PlacementMode;
import app.layout.orthogonal.core.RoutingStage;
import app.layout.orthogonal.costs.CostModel;

/**
 * The grid routing stage of the Kandinsky style. Bend style 0 routes each edge after its shape,
 * 1 bends each edge on the other side, 3 bends each edge twice halfway between its nodes. With a
 * cost model every edge takes the cheaper of its two one-sided routes. The routing mode is the
 * space between grid lines in grid units; compact takes one unit less.
 */
public class KandinskyLayouter extends RoutingStage {
  /** The key under which the graph holds a value for each edge while a Kandinsky layout runs. */
  public static final Object KANDINSKY_KEY = "app.layout.orthogonal.kandinsky.KandinskyLayouter.KANDINSKY_KEY";

  private boolean compact;
  private short bendStyle;
  private CostModel costModel;
  private short labelMode;

  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  public void setBendStyle(short bendStyle) {
    this.bendStyle = bendStyle;
    // Only style 3 gives two bends; every other style gives one.
    twoBends = bendStyle == 3;
  }

  public void setCostModel(CostModel costModel) {
    this.costModel = costModel;
  }

  /** 0, the one mode there is: the edge labels follow the pipeline. */
  public void setLabelMode(short labelMode) {
    this.labelMode = labelMode;
  }

  public void setRoutingMode(int mode) {
    spacing = mode;
  }

  /** The routing facts of the edges of this layout. */
  protected final Routing routing = new Routing();

  /** The routing facts of the edges: fixed shapes, sides, and the room asked for their bends. */
  public class Routing {
    private int largestBend;

    /** Whether the edge keeps the shape of its present route. */
    public boolean isFixed(Edge2 e) {
      return labelGraph.isMarked(e);
    }

    public PlacementMode placementOf(Edge2 e) {
      return labelGraph.modeOf(e);
    }

    /** The edge that runs from the target of this one back to its source; else the edge itself. */
    public Edge2 mirrorOf(Edge2 e) {
      for (EdgeCursor ec = e.target().outEdges(); ec.ok(); ec.next()) {
        // For a self-loop, another loop at the same node is returned if there is one.
        if (ec.edge().target() == e.source() && ec.edge() != e) {
          return ec.edge();
        }
      }
      return e;
    }

    /** Asks for the given number of grid units of room beside the bends of the edge. */
    public void setHorizontalBend(Edge2 e, int units) {
      // Only the largest request over all edges is kept; the edge and the axis are not recorded.
      largestBend = Math.max(largestBend, units);
    }

    public void setVerticalBend(Edge2 e, int units) {
      largestBend = Math.max(largestBend, units);
    }
  }

  /** Makes the space between grid lines at least the largest room asked for beside a bend. */
  public void adjustInsets() {
    // Only ever widens the spacing, never narrows it.
    spacing = Math.max(spacing, routing.largestBend);
  }

  protected void placeNodes(boolean pruned) {
    // The given spacing is put back after placement, so repeated runs do not shrink it again and
    // again.
    int given = spacing;
    if (compact) {
      // At least 1: with compact, mode 3 places with 2, and mode 1 stays 1.
      spacing = Math.max(1, spacing - 1);
    }
    adjustInsets();
    super.placeNodes(pruned);
    spacing = given;
  }

  protected void routeEdges() {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      String shape = labelGraph.getShape(e);
      // A missing or empty shape counts as '_', which starts vertically.
      char first = shape == null || shape.isEmpty() ? '_' : shape.charAt(0);
      // Bend style 1 flips the start axis that the shape gives.
      boolean vertical = (first == '^' || first == '_') != (bendStyle == 1);
      routeEdge(e, vertical, twoBends);
      if (costModel != null) {
        // The cost is read after each routing because it prices the route the graph holds at that
        // moment.
        int cost = costModel.cost(graph, e);
        routeEdge(e, !vertical, twoBends);
        // On a tie the route after the shape wins, so it is routed again, since the second routing
        // replaced it.
        if (costModel.cost(graph, e) >= cost) {
          routeEdge(e, vertical, twoBends);
        }
      }
    }
  }
}
