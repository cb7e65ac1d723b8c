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
    // Without a core nothing is enlarged, so the graph stays as it is.
    if (getCore() == null) return;
    java.util.IdentityHashMap<Node2, double[]> own = new java.util.IdentityHashMap<>();
    if (translateNodeLabels) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node2 v = nc.node();
        NodeLabel[] labels = graph.nodeLabels(v);
        // Nodes without labels keep their box and get no entry in own.
        if (labels.length == 0) continue;
        NodeLayout box = graph.getNodeLayout(v);
        Rectangle2D all = new Rectangle2D.Double(box.getX(), box.getY(), box.getWidth(), box.getHeight());
        for (NodeLabel label : labels) {
          NodeBox size = label.box();
          Point3 at = label.layoutModel().place(size, box, label.offset());
          all.add(new Rectangle2D.Double(at.x, at.y, size.width, size.height));
        }
        // Offset of the own box in the larger one, then its size: box (10,10) 30x30 with a 30x10
        // label at (10,0) gives all (10,0,30,40) and {0,10,30,30}.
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
        // This runs before the boxes are restored, since onNode reads the enlarged box of each
        // node.
        EdgePath path = graph.getEdgePath(ec.edge());
        path.setStart(onNode(graph, ec.edge().source(), own.get(ec.edge().source()), path.start(), path, 0));
        path.setEnd(onNode(graph, ec.edge().target(), own.get(ec.edge().target()), path.end(), path, path.size() - 1));
      }
      for (Node2 v : own.keySet()) {
        double[] b = own.get(v);
        NodeLayout box = graph.getNodeLayout(v);
        // The own box keeps its offset in the larger box, wherever the core put that.
        box.setLocation(box.getX() + b[0], box.getY() + b[1]);
        box.setSize(b[2], b[3]);
      }
    }
  }

  /**
   * The end p, relative to the centre of v, moved onto the node's own box b, if the node has one. The
   * bend i next to the end moves along with it, so that an axis-parallel end segment stays so.
   */
  private static Point3 onNode(Graph2 graph, Node2 v, double[] b, Point3 p, EdgePath path, int i) {
    if (b == null) return p;
    // Clamped to half the own size each way: p (25,0) on an own box 30 wide gives (15,0).
    Point3 q = new Point3(Math.max(-b[2] / 2, Math.min(b[2] / 2, p.x)), Math.max(-b[3] / 2, Math.min(b[3] / 2, p.y)));
    if (path.size() > 0) {
      Point3 bend = path.pointAt(i);
      // The bend shares the end's x, so it gets the new end's x in absolute terms.
      if (Math.abs(bend.x - graph.getCenterX(v) - p.x) < 1e-6) path.setPoint(i, graph.getX(v) + b[0] + b[2] / 2 + q.x, bend.y);
      else if (Math.abs(bend.y - graph.getCenterY(v) - p.y) < 1e-6) path.setPoint(i, bend.x, graph.getY(v) + b[1] + b[3] / 2 + q.y);
    }
    return q;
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
