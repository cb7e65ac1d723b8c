package app.view;

/**
 * The request to create a bend at a place of a graph: the place, the direction in which the
 * bend list is searched, and the codes of the parts of the edge that may take the bend.
 */
public class BendCreation {
  final RealizedGraph graph;
  final double x;
  final double y;
  final boolean reverse;
  final int[] parts;

  public BendCreation(RealizedGraph graph, double x, double y, boolean reverse, int... parts) {
    this.graph = graph;
    this.x = x;
    this.y = y;
    this.reverse = reverse;
    // The array is kept as passed, not copied, so later changes by the caller show here.
    this.parts = parts;
  }
}
