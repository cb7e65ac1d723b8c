package app.view;

import java.util.ArrayList;

import app.graph.model.ArrayBendCursor;
import app.graph.model.EdgeCursor;

/**
 * A cursor over a fixed sequence of bends, such as all bends of a graph.
 */
public class Graph2 extends ArrayBendCursor implements BendCursor {
  /** A cursor over the bends of all edges of the graph. */
  public Graph2(RealizedGraph graph) {
    this(allBends(graph));
  }

  public Graph2(Object[] bends) {
    super(bends);
  }

  private static Object[] allBends(RealizedGraph graph) {
    // The bends are collected once; bends added or removed later are not seen by this cursor.
    ArrayList all = new ArrayList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      for (BendCursor bc = graph.getEdgeRealizer(ec.edge()).bendCursor(); bc.ok(); bc.next()) {
        all.add(bc.bend());
      }
    }
    return all.toArray();
  }

  public Bend bend() {
    // pos indexes the array given to the base cursor.
    return (Bend) items[pos];
  }
}
