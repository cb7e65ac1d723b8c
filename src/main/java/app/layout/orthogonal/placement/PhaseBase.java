package app.layout.orthogonal.placement;

import app.geom.Point3;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeMap;
import app.layout.orthogonal.core.Phase;
import app.layout.planar.GraphContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A phase that lets the edges running opposite ways between two nodes share one route. Each such
 * edge is flagged and paired with its partner and holds a list of the edges that share its
 * route; after {@link #runPhase()} every edge on another edge's list is out of the graph until
 * {@link #restoreGraph()} puts it back on the route of that edge, reversed.
 */
public class PhaseBase implements Phase {
  protected Graph2 graph;
  protected boolean running;
  protected Flags edgeFlags;
  protected Pairs edgePairs;
  protected EdgeMap edgeLists;
  private final List<Edge2[]> hidden = new ArrayList<>();

  /** Edge flags by edge index. */
  public static class Flags {
    private final boolean[] flags;

    Flags(int size) {
      flags = new boolean[size];
    }

    public boolean[] getFlags() {
      return flags;
    }
  }

  /** The pairs of opposite edges. Edges are never split here: each is its own root, none merged. */
  public static class Pairs {
    private final GraphContext pairs;

    Pairs(GraphContext pairs) {
      this.pairs = pairs;
    }

    public Edge2 partnerOf(Edge2 e) {
      Edge2 partner = pairs.oppositeEdge(e);
      return partner != null ? partner : e;
    }

    public Edge2 rootOf(Edge2 e) {
      return e;
    }

    public boolean isMerged(Edge2 e) {
      return false;
    }
  }

  public void setContext(GraphContext context) {
    graph = (Graph2) context.graph();
  }

  public void setLevel(int level) {
  }

  public void buildSplitGraph() {
    running = true;
    GraphContext pairs = new GraphContext(graph);
    edgePairs = new Pairs(pairs);
    // Flags are indexed by edge index, so every index must lie below the edge count at this point.
    edgeFlags = new Flags(graph.edgeCount());
    edgeLists = graph.createEdgeMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      // Stops as soon as e has a partner, so each edge is paired with at most one other.
      for (EdgeCursor oc = e.target().outEdges(); oc.ok() && pairs.oppositeEdge(e) == null; oc.next()) {
        Edge2 f = oc.edge();
        // f must still be unpaired: with a→b, b→a, b→a only one pair forms, and the edge left over
        // gets neither flag nor list.
        if (f.target() == e.source() && f != e && pairs.oppositeEdge(f) == null) {
          // Registers both directions, so when the outer loop reaches f its inner loop stops at
          // once.
          pairs.mapEdge(e, f);
          for (Edge2 x : new Edge2[] {e, f}) {
            edgeFlags.getFlags()[x.index()] = true;
            ArrayList<Edge2> list = new ArrayList<>();
            list.add(x);
            // Only e's list holds its partner, so runPhase takes out f and keeps e.
            if (x == e) {
              list.add(f);
            }
            edgeLists.set(x, list);
          }
        }
      }
    }
    runPhase();
  }

  /** Takes every edge that is on the list of another edge out of the graph. */
  public void runPhase() {
    // Removals are collected first so the graph does not change while its edges are walked.
    List<Edge2[]> out = new ArrayList<>();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Object list = edgeLists.get(ec.edge());
      if (list != null) {
        for (Object x : (List) list) {
          if (x != ec.edge()) {
            out.add(new Edge2[] {(Edge2) x, ec.edge()});
          }
        }
      }
    }
    for (Edge2[] pair : out) {
      graph.removeEdge(pair[0]);
    }
    // Entries add up over calls until restoreGraph clears them.
    hidden.addAll(out);
  }

  public GraphContext getResultGraph() {
    return null;
  }

  public void restoreGraph() {
    for (Edge2[] pair : hidden) {
      // The edge goes back first so its path can be set.
      graph.insertEdge(pair[0]);
      EdgePath from = graph.getEdgePath(pair[1]);
      EdgePath to = graph.getEdgePath(pair[0]);
      to.clear();
      // True for every pair formed here except two loops at one node, whose sources are equal.
      boolean reversed = pair[0].source() != pair[1].source();
      to.setStart(reversed ? from.end() : from.start());
      to.setEnd(reversed ? from.start() : from.end());
      for (int i = 0; i < from.size(); i++) {
        // Reversed, the points are copied back to front. Example: p0, p1, p2 become p2, p1, p0.
        Point3 p = from.pointAt(reversed ? from.size() - 1 - i : i);
        to.addPoint(p.x, p.y);
      }
    }
    hidden.clear();
    // The lists are gone after this; a new buildSplitGraph makes fresh ones.
    graph.disposeEdgeMap(edgeLists);
  }
}
