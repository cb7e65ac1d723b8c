package layout.force;

import app.graph.layout.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

/**
 * Looks at the last round of a running {@link OrganicLayoutPipeline}.
 */
public final class Scoring {
  private Scoring() {
  }

  /** Takes back the last move of the nodes of a run and shows the result in the graph. */
  public static class Reverser {
    private final OrganicLayoutPipeline pipeline;
    private final Graph2 graph;

    public Reverser(OrganicLayoutPipeline pipeline, Graph2 graph) {
      this.pipeline = pipeline;
      this.graph = graph;
    }

    public void reverse() {
      ForceLayout layout = pipeline.editor();
      if (layout == null) {
        return;
      }
      for (ForceNode n : layout.nodes) {
        // Undoes only the velocity step of move(); shifts made by the stages after it stay.
        n.x -= n.vx;
        n.y -= n.vy;
        // Cleared so the undone move is not carried into the next round by inertia.
        n.vx = 0;
        n.vy = 0;
        // Only nodes of this graph are written.
        if (graph.contains(n.node)) {
          graph.setCenter(n.node, n.x, n.y);
        }
      }
    }
  }

  /** Measures the forces of the last round on the nodes of a graph. */
  public static class Measurer {
    private final OrganicLayoutPipeline pipeline;
    private final Graph2 graph;

    public Measurer(OrganicLayoutPipeline pipeline, Graph2 graph) {
      this.pipeline = pipeline;
      this.graph = graph;
    }

    /**
     * The work the forces do when every node of the graph moves by dx,dy: positive when the move
     * goes with the forces and lowers the energy.
     */
    public double evaluate(double dx, double dy) {
      double sum = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node2 v = nc.node();
        ForceNode n = pipeline.getForceNode(v);
        // Nodes of the graph that are not in the run add nothing.
        if (n != null) {
          // Dot product of force and move; force 3,0 and move 1,1 add 3.
          sum += n.fx * dx + n.fy * dy;
        }
      }
      return sum;
    }
  }
}
