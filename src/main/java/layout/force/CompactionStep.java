package layout.force;

/**
 * Compacts the layout after the force rounds: pulls the nodes towards their center, then pushes
 * apart all nodes that come closer than the node spacing, until no node moves farther than the
 * threshold or the rounds are used up. Nodes with mass 1 stay in place.
 */
public class CompactionStep extends Stage {
  /** Mode bit: compact along the x axis. */
  static final byte HORIZONTAL = 1;
  /** Mode bit: compact along the y axis. */
  static final byte VERTICAL = 2;
  /** Compacts along both axes. */
  public static final byte DEFAULT_MODE = HORIZONTAL | VERTICAL;

  private final ForceParameters parameters;
  private byte mode;
  private double threshold;
  private final int iterations;

  public CompactionStep(ForceParameters parameters, byte mode, double threshold, int iterations) {
    this.parameters = parameters;
    this.mode = mode;
    this.threshold = threshold;
    this.iterations = iterations;
  }

  public void setMode(byte mode) {
    this.mode = mode;
  }

  public void setThreshold(double threshold) {
    this.threshold = threshold;
  }

  @Override
  protected void finish(ForceLayout layout) {
    ForceNode[] ns = layout.nodes;
    // With fewer than two nodes there is nothing to compact, and the centre never divides by zero.
    if (!parameters.isEnabled() || ns.length < 2) {
      return;
    }
    double spacing = parameters.getNodeSpacing();
    for (int it = 0; it < iterations; it++) {
      double cx = 0, cy = 0;
      for (ForceNode n : ns) {
        cx += n.x;
        cy += n.y;
      }
      // The centre is the plain mean of the positions, not weighted by mass.
      cx /= ns.length;
      cy /= ns.length;
      // The positions before this round, used to measure how far each node moved.
      double[] ox = new double[ns.length], oy = new double[ns.length];
      for (int i = 0; i < ns.length; i++) {
        ForceNode n = ns[i];
        ox[i] = n.x;
        oy[i] = n.y;
        // Moves 10% of the gap times (1 - mass): from 0 towards a centre at 100, mass 0.5 moves 5,
        // and mass 1 does not move.
        if ((mode & HORIZONTAL) != 0) n.x += (cx - n.x) * 0.1 * (1 - n.mass);
        if ((mode & VERTICAL) != 0) n.y += (cy - n.y) * 0.1 * (1 - n.mass);
      }
      separate(ns, spacing);
      double max = 0;
      for (int i = 0; i < ns.length; i++) {
        // Movement is |dx| + |dy| and includes the separation pushes.
        max = Math.max(max, Math.abs(ns[i].x - ox[i]) + Math.abs(ns[i].y - oy[i]));
      }
      // Stops early once the largest move is within the threshold.
      if (max <= threshold) {
        break;
      }
    }
    // the last pull may have left nodes too close
    for (int k = 0; k < 100 && separate(ns, spacing); k++) {
    }
  }

  /**
   * Pushes apart every two nodes whose boxes come closer than the spacing, along the axis where
   * they overlap least, each by its share.
   * @return whether a node moved
   */
  static boolean separate(ForceNode[] ns, double spacing) {
    // Later pairs see positions already moved by earlier pairs in the same sweep, so one sweep may
    // leave overlaps; callers repeat it.
    boolean moved = false;
    for (int i = 0; i < ns.length; i++) {
      for (int j = i + 1; j < ns.length; j++) {
        ForceNode a = ns[i], b = ns[j];
        // How far the pair is inside the spacing along x: widths 20 and 20, spacing 10 and centres
        // 25 apart give 20 + 10 - 25 = 5.
        double px = (a.width + b.width) / 2 + spacing - Math.abs(a.x - b.x);
        double py = (a.height + b.height) / 2 + spacing - Math.abs(a.y - b.y);
        // If either axis already keeps the spacing, the pair is left alone.
        if (px <= 1e-9 || py <= 1e-9) {
          continue;
        }
        double wa = 1 - a.mass, wb = 1 - b.mass;
        // Two nodes of mass 1 stay put; this also avoids dividing by zero.
        if (wa + wb == 0) {
          continue;
        }
        // The shares add up to 1: masses 0 and 0.5 give 2/3 and 1/3, and a node of mass 1 gets
        // none.
        double sa = wa / (wa + wb), sb = wb / (wa + wb);
        // Pushes along the axis that needs the smaller move; on a tie, along y.
        if (px < py) {
          // Here i is always less than j, so on equal coordinates a goes to the lower side.
          double dir = a.x < b.x || (a.x == b.x && i < j) ? -1 : 1;
          // Together the two moves add px, so the pair ends exactly the spacing apart on this
          // axis.
          a.x += dir * px * sa;
          b.x -= dir * px * sb;
        } else {
          double dir = a.y < b.y || (a.y == b.y && i < j) ? -1 : 1;
          a.y += dir * py * sa;
          b.y -= dir * py * sb;
        }
        moved = true;
      }
    }
    return moved;
  }
}
