package app.graph.layout;

import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

import java.util.HashMap;

/**
 * Runs a layouter on a copy of a graph, so the graph itself does not change while it runs:
 * {@link #computeResult} gives the layout found, {@link #doLayout} puts it on the graph in one go.
 * The data providers of the graph are seen on the copy as well.
 */
public class LayoutOperation implements Core {
  private final Core layouter;

  public LayoutOperation(Core layouter) {
    this.layouter = layouter;
  }

  public boolean canLayout(Graph2 graph) {
    return layouter.canLayout(graph);
  }

  /** The layout the layouter finds for the graph, read by the nodes and edges of the graph. */
  public SourceLayout computeResult(final Graph2 graph) {
    // copies maps graph items to copy items, originals the reverse; both serve lookups after the
    // run.
    final HashMap<Object, Object> copies = new HashMap<>();
    final HashMap<Object, Object> originals = new HashMap<>();
    final DefaultLayoutGraph copy = new DefaultLayoutGraph() {
      public BoolDataProvider getDataProvider(Object key) {
        BoolDataProvider own = super.getDataProvider(key);
        final BoolDataProvider p = graph.getDataProvider(key);
        // A provider set on the copy wins; otherwise the graph's provider is asked with copy items
        // turned back into originals, other keys unchanged.
        if (own != null || p == null) return own;
        return new BoolDataProvider() {
          public Object get(Object k) {
            return p.get(originals.getOrDefault(k, k));
          }

          public int getInt(Object k) {
            return p.getInt(originals.getOrDefault(k, k));
          }

          public double getDouble(Object k) {
            return p.getDouble(originals.getOrDefault(k, k));
          }

          public boolean getBool(Object k) {
            return p.getBool(originals.getOrDefault(k, k));
          }
        };
      }
    };
    // Nodes first: the edges below need the copied end nodes.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 v = nc.node();
      Node2 c = copy.createNode();
      copy.setSize(c, graph.getWidth(v), graph.getHeight(v));
      copy.setLocation(c, graph.getX(v), graph.getY(v));
      copies.put(v, c);
      originals.put(c, v);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      Edge2 c = copy.createEdge((Node2) copies.get(e.source()), (Node2) copies.get(e.target()));
      // Size and location are already copied, so the ports come out relative to the same centres
      // as in the graph.
      copy.setPoints(c, graph.getPoints(e));
      copies.put(e, c);
      originals.put(c, e);
    }
    // Only the copy is laid out; the graph stays unchanged until doLayout copies the result.
    layouter.doLayout(copy);
    return new SourceLayout() {
      public NodeLayout getNodeLayout(Node2 node) {
        return copy.getNodeLayout((Node2) copies.get(node));
      }

      public NodeLabel[] nodeLabels(Node2 node) {
        return copy.nodeLabels((Node2) copies.get(node));
      }

      public EdgePath getEdgePath(Edge2 edge) {
        return copy.getEdgePath((Edge2) copies.get(edge));
      }

      public EdgeLabel[] edgeLabels(Edge2 edge) {
        return copy.edgeLabels((Edge2) copies.get(edge));
      }
    };
  }

  public void doLayout(Graph2 graph) {
    GraphLayoutUtils.copyLayout(graph, computeResult(graph));
  }
}
