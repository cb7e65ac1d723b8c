/*
 * Writes the edge index as an id attribute only for edges that the graph's GraphHelper marks as
 * inter-edges. For each such edge it also adds an EdgeId, built from path keys of the real
 * endpoints, to the HierarchicWriter's edge collection, and then lets an optional delegate write
 * the same edge.
 */
package app.graphml.io;

import app.graph.model.Edge2;
import app.view.RealizedGraph;
import app.view.hierarchy.GraphHelper;

import java.io.IOException;

/**
 * A helper class that writes the ID attribute for edges.
 */
public class EdgeIdWriter implements ElementWriter {
  private ElementWriter delegate;

  private HierarchicWriter nodeKeys;

  /**
   * Creates an EdgeIdWriter with the given delegate and hierarchic writer.
   */
  public EdgeIdWriter(ElementWriter p, HierarchicWriter x) {
    delegate = p;
    nodeKeys = x;
  }

  public void write(Object o, XmlWriter h) throws IOException {
    Edge2 e = (Edge2) o;
    RealizedGraph g = (RealizedGraph) e.getGraph();
    GraphHelper helper = GraphHelper.forGraph(g);
    if (helper != null && helper.isInterEdge(e)) {
      String s = nodeKeys.pathKey(g, helper.getRealSource(e), helper);
      String t = nodeKeys.pathKey(g, helper.getRealTarget(e), helper);
      int b = e.index();
      EdgeId id = new EdgeId(s, t, b);
      h.writeIntAttribute("id", b);
      nodeKeys.getEdges().add(id);
    }
    // Runs after the id so the id attribute comes before anything the delegate writes.
    if (delegate != null)
      delegate.write(o, h);
  }

}
