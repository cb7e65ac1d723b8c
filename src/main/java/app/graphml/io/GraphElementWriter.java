package app.graphml.io;

import app.graph.model.Node2;
import app.view.RealizedGraph;
import app.view.hierarchy.GraphHelper;

import java.io.IOException;

public class GraphElementWriter implements ElementWriter {
  private HierarchicWriter keys;
  private ElementWriter delegate;
  private GraphmlSerializer serializer;

  /**
   * Creates a GraphElementWriter without a delegate.
   * @param x A hierarchical writer for a graph.
   * @param k The serializer that writes inner graphs.
   */
  public GraphElementWriter(HierarchicWriter x, GraphmlSerializer k) {
    this(null, x, k);
  }

  /**
   * Creates a GraphElementWriter with the given delegate.
   * @param p Delegate node writer or null for no delegate.
   * @param x A hierarchical writer for a graph.
   * @param k The serializer that writes inner graphs.
   */
  public GraphElementWriter(ElementWriter p, HierarchicWriter x,
                            GraphmlSerializer k) {
    keys = x;
    serializer = k;
    delegate = p;
  }

  public void write(Object o, XmlWriter h) throws IOException {
    // The delegate's output comes before the nested graph and the group attributes.
    if (delegate != null)
      delegate.write(o, h);
    Node2 n = (Node2) o;
    GraphHelper helper = GraphHelper.forGraph((RealizedGraph) n.getGraph());
    if (helper != null) {
      if (helper.isFolderNode(n)) {
        RealizedGraph g = (RealizedGraph) helper.getInnerGraph(n);
        // The nested graph is written between a balanced start and end pair, using a writer
        // obtained from the serializer.
        h.startElement("graph");
        serializer.createWriter(null).write(g, h);
        h.endElement();
      } else if (helper.isGroupNode(n)) {
        h.writeBooleanAttribute("isGroup", true);
      }
      // gid carries the parent's index. It is omitted when the parent is a folder node.
      Node2 p = helper.getParentNode(n);
      if (p != null && !helper.isFolderNode(p))
        h.writeAttributeValue("gid", p.index());
    }
  }
}
