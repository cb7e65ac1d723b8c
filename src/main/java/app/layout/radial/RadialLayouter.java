package app.layout.radial;

import app.graph.layout.AbstractLayouter;
import app.graph.layout.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Places the nodes of each connected component on rings around a centre node: each node on the
 * ring of its edge distance from the centre, the nodes of a ring evenly apart in the order they
 * are reached. Components lie side by side; flipped, the layout is mirrored top to bottom.
 */
public class RadialLayouter extends AbstractLayouter {
  private final RadialSettings settings;
  private boolean flipLayout;

  public RadialLayouter(RadialSettings settings) {
    this.settings = settings;
  }

  public void setFlipLayout(boolean flipLayout) {
    this.flipLayout = flipLayout;
  }

  public boolean canLayoutCore(Graph2 graph) {
    return true;
  }

  public void doLayoutCore(Graph2 graph) {
    // The ring spacing is at least 40 and twice the largest node side, so nodes on neighbouring
    // rings keep clear; a 30 by 50 node gives 100.
    double ring = 40;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      ring = Math.max(ring, 2 * Math.max(graph.getWidth(nc.node()), graph.getHeight(nc.node())));
    }
    boolean[] seen = new boolean[graph.nodeCount()];
    double left = 0;
    while (true) {
      Node2 seed = null;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node2 v = nc.node();
        // Unless SEED_FIRST is set, the highest degree wins; only a strictly larger degree
        // replaces the seed, so ties keep the earlier node.
        if (!seen[v.index()] && (seed == null
            || settings.getSeedMode() != RadialSettings.SEED_FIRST && v.degree() > seed.degree())) {
          seed = v;
        }
      }
      // Each pass marks a whole component, so once no unseen node is left every node is placed.
      if (seed == null) {
        return;
      }
      List<List<Node2>> rings = new ArrayList<>();
      List<Node2> current = new ArrayList<>();
      current.add(seed);
      seen[seed.index()] = true;
      while (!current.isEmpty()) {
        rings.add(current);
        List<Node2> next = new ArrayList<>();
        for (Node2 u : current) {
          for (NodeCursor nc = u.neighbors(); nc.ok(); nc.next()) {
            if (!seen[nc.node().index()]) {
              seen[nc.node().index()] = true;
              next.add(nc.node());
            }
          }
        }
        current = next;
      }
      // This is the radius of the outermost ring; the component's centre sits this far right of
      // left.
      double radius = (rings.size() - 1) * ring;
      for (int k = 0; k < rings.size(); k++) {
        List<Node2> r = rings.get(k);
        for (int i = 0; i < r.size(); i++) {
          // Ring k of n nodes puts node i at angle 2πi/n; ring 0 holds only the seed, at radius 0.
          double a = 2 * Math.PI * i / r.size();
          double y = k * ring * Math.sin(a);
          graph.setCenter(r.get(i), left + radius + k * ring * Math.cos(a), flipLayout ? -y : y);
        }
      }
      // The next component starts one ring spacing past the right edge of this one.
      left += 2 * radius + ring;
    }
  }
}
