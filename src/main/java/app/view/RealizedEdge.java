package app.view;

import app.graph.model.Edge2;
import app.graph.model.Graph2;
import app.graph.model.Node2;

/** Edge of a {@link RealizedGraph} that carries its shape.
 *  @see RealizedGraph
 */
class RealizedEdge extends Edge2 {

  ShapeBase shape;

  /** Creates a new edge and attaches the given shape to it, if any. */
  protected RealizedEdge(RealizedGraph g, Node2 source, Edge2 sourcePred,
			                   Node2 target, Edge2 targetPred, int sourceMode, int targetMode, ShapeBase shape) {
    super(g, source, sourcePred, target, targetPred, sourceMode, targetMode);
    // With a null shape, the field stays null and the shape is not told about the edge.
    if (shape != null) {
      this.shape = shape;
      shape.setEdge(this);
    }
  }

  public RealizedGraph getGraph() {
    return (RealizedGraph) super.getGraph();
  }

  public Edge2 copyInto(Graph2 g, Node2 sourceCopy, Node2 targetCopy) {
    if (g instanceof RealizedGraph) {
      // The shape is copied so that the two graphs never share a shape object. The copy links to
      // the new edge in the constructor.
      return new RealizedEdge((RealizedGraph) g, sourceCopy, null, targetCopy, null, 0, 0, shape != null ? shape.copy() : null);
    }
    return super.copyInto(g, sourceCopy, targetCopy);
  }

  protected void onDetach() {
    super.onDetach();
    // After removal from the graph, the shape is invalidated so that cached geometry is not
    // reused.
    if (shape != null) {
      shape.invalidate();
    }
  }

}
