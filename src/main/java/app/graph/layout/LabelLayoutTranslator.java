package app.graph.layout;

import app.geom.NodeBox;
import app.geom.Point3;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

import java.awt.geom.Rectangle2D;

/**
 * Label stage of a layouter: says which of node labels, edge labels and ports the layout should
 * take into account, and runs the core layouter. With node labels translated, each node takes the
 * box around itself and its labels during the core layout, so that the layout leaves room for
 * the labels; afterwards the node gets its own box back, moved along with the larger one.
 */
public class LabelLayoutTranslator extends AbstractLayouter2 {
  private boolean translateNodeLabels;
  private boolean translateEdgeLabels;
  private boolean translatePorts;

  public boolean canLayout(Graph2 graph) {
    return getCore() == null || getCore().canLayout(graph);
  }

  public void doLayout(Graph2 graph) {
    if (getCore() == null) return;
    java.util.IdentityHashMap<Node2, double[]> own = new java.util.IdentityHashMap<>();
    if (translateNodeLabels) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node2 v = nc.node();
        NodeLabel[] labels = graph.nodeLabels(v);
        if (labels.length == 0) continue;
        NodeLayout box = graph.getNodeLayout(v);
        Rectangle2D all = new Rectangle2D.Double(box.getX(), box.getY(), box.getWidth(), box.getHeight());
        for (NodeLabel label : labels) {
          NodeBox size = label.box();
          Point3 at = label.layoutModel().place(size, box, label.offset());
          all.add(new Rectangle2D.Double(at.x, at.y, size.width, size.height));
        }
        own.put(v, new double[] {box.getX() - all.getX(), box.getY() - all.getY(), box.getWidth(), box.getHeight()});
        box.setLocation(all.getX(), all.getY());
        box.setSize(all.getWidth(), all.getHeight());
      }
    }
    try {
      getCore().doLayout(graph);
    } finally {
      // the edge ends keep their place from the node's centre, as far as the node's own box reaches
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        EdgePath path = graph.getEdgePath(ec.edge());
        path.setStart(onNode(own.get(ec.edge().source()), path.start()));
        path.setEnd(onNode(own.get(ec.edge().target()), path.end()));
      }
      for (Node2 v : own.keySet()) {
        double[] b = own.get(v);
        NodeLayout box = graph.getNodeLayout(v);
        box.setLocation(box.getX() + b[0], box.getY() + b[1]);
        box.setSize(b[2], b[3]);
      }
    }
  }

  /** The end p, relative to the centre, moved onto the node's own box b, if the node has one. */
  private static Point3 onNode(double[] b, Point3 p) {
    return b == null ? p
        : new Point3(Math.max(-b[2] / 2, Math.min(b[2] / 2, p.x)), Math.max(-b[3] / 2, Math.min(b[3] / 2, p.y)));
  }

  public boolean isTranslateNodeLabels() {
    return translateNodeLabels;
  }

  public void setTranslateNodeLabels(boolean translate) {
    translateNodeLabels = translate;
  }

  public boolean isTranslateEdgeLabels() {
    return translateEdgeLabels;
  }

  public void setTranslateEdgeLabels(boolean translate) {
    translateEdgeLabels = translate;
  }

  public boolean isTranslatePorts() {
    return translatePorts;
  }

  public void setTranslatePorts(boolean translate) {
    translatePorts = translate;
  }
}
