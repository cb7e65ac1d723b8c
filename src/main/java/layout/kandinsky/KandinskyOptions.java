package layout.kandinsky;

import app.layout.orthogonal.kandinsky.KandinskyLayouter;

/**
 * The grid routing stage of a Kandinsky layout with its options. Enabled, the free space between
 * neighbouring grid lines is the spacing, in whole grid units, plus the least gap, and at least
 * the port gap and the edge gap; a strict layout bends each edge once after its shape, any other
 * bends the edges that need it twice, halfway between their nodes.
 */
public class KandinskyOptions extends KandinskyLayouter {
  /** The key under which the graph holds the priority of each node. */
  public static final Object PRIORITY_KEY = "layout.kandinsky.KandinskyOptions.PRIORITY_KEY";

  private boolean enabled;
  private boolean strict;
  private int spacingLength;
  private int minGap;
  private int portGap;
  private int edgeGap;

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setStrict(boolean strict) {
    this.strict = strict;
  }

  /** The free space between the nodes of neighbouring grid lines, in the units of the graph. */
  public void setSpacing(int spacing) {
    this.spacingLength = spacing;
  }

  /** Grid units added to the spacing. */
  public void setMinGap(short minGap) {
    this.minGap = minGap;
  }

  public void setPortGap(short portGap) {
    this.portGap = portGap;
  }

  public void setEdgeGap(short edgeGap) {
    this.edgeGap = edgeGap;
  }

  protected void placeNodes(boolean pruned) {
    // When disabled, the routing settings of the superclass stay untouched.
    if (enabled) {
      // Rounds the spacing up to whole grid units: spacing 25 on grid 10 gives 3, plus minGap.
      int units = (spacingLength + gridSize - 1) / gridSize + minGap;
      // At least 1, the port gap and the edge gap.
      setRoutingMode(Math.max(1, Math.max(units, Math.max(portGap, edgeGap))));
      twoBends = !strict;
    }
    super.placeNodes(pruned);
  }
}
