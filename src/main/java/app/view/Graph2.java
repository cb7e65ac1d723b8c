package app.view;

import java.util.ArrayList;

import app.graph.model.EdgeCursor;

/**
 * A cursor over a fixed sequence of bends, such as all bends of a graph.
 */
public class Graph2 implements BendCursor {
  private final Object[] bends;
  private int pos;

  /** A cursor over the bends of all edges of the graph. */
  public Graph2(RealizedGraph graph) {
    this(allBends(graph));
  }

  public Graph2(Object[] bends) {
    this.bends = bends;
  }

  private static Object[] allBends(RealizedGraph graph) {
    ArrayList all = new ArrayList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      for (BendCursor bc = graph.getEdgeRealizer(ec.edge()).bendCursor(); bc.ok(); bc.next()) {
        all.add(bc.bend());
      }
    }
    return all.toArray();
  }

  public boolean ok() {
    return pos >= 0 && pos < bends.length;
  }

  public void next() {
    pos++;
  }

  public void prev() {
    pos--;
  }

  public void reset() {
    pos = 0;
  }

  public void toLast() {
    pos = bends.length - 1;
  }

  public int size() {
    return bends.length;
  }

  public Object current() {
    return bends[pos];
  }

  public Bend bend() {
    return (Bend) bends[pos];
  }
}
