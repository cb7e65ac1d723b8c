package graph.routing;

import app.graph.layout.AbstractLayouter2;
import app.graph.layout.Graph2;

/**
 * The orthogonal edge router as a layout stage: its core layouter runs first, then the edges
 * are routed along the tracks between the nodes. The affected edges mode chooses what is routed:
 * 0 all edges, 2 the edges marked by {@link app.graph.layout.Core#SELECTED_EDGES_KEY}, 4 the
 * edges at the nodes marked by {@link app.graph.layout.Core#SELECTED_NODES_KEY}.
 */
public class GroupRouterStage extends AbstractLayouter2 {
  private final OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
  /**
   * Handed to the router only in doLayout, so a change takes effect on the next layout.
   */
  private byte affectedEdgesMode = OrthogonalEdgeRouter.MODE_NONE;

  public boolean canLayout(Graph2 graph) {
    // The core is set before each query as well as before each layout, since getCore may differ
    // between calls.
    router.setCore(getCore());
    return router.canLayout(graph);
  }

  public void doLayout(Graph2 graph) {
    router.setCore(getCore());
    router.setMode(affectedEdgesMode);
    router.doLayout(graph);
  }

  public byte getAffectedEdgesMode() {
    return affectedEdgesMode;
  }

  public void setAffectedEdgesMode(byte mode) {
    affectedEdgesMode = mode;
  }

  /** The width of the border that group nodes get while their edges are routed. */
  public double getBorderWidth() {
    // A fixed value that no setter on this stage changes.
    return 1.0;
  }

  /** The size of the node that stands for a group border while routing. */
  public double getNodeSize() {
    return 1.0;
  }

  /**
   * Sets a router option: "TT" (Boolean) runs a second track assignment with the segment
   * directions reversed, "addS" (Boolean) adds spacing, "AllowRigModification" (Boolean) as
   * {@link #setAllowRigModification}. Other keys are ignored.
   */
  public void setProperty(String key, Object value) {
    // This key never reaches the router's options. A non-Boolean value for it falls through to
    // setOption instead.
    if ("AllowRigModification".equals(key) && value instanceof Boolean) {
      setAllowRigModification(((Boolean) value).booleanValue());
    } else {
      router.setOption(key, value);
    }
  }

  /**
   * Whether the router may change the graph while it works: split edges with many bends at a
   * temporary node, which it joins again at the end.
   */
  public void setAllowRigModification(boolean allow) {
    // Written straight into the router and kept for later layouts until it is set again.
    router.splitEdges = allow;
  }
}
