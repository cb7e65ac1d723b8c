/*
 * Lets the user choose which side of a node an edge attaches to by dragging the edge's first or
 * last bend. It draws arrows around the source or target node during the drag and writes the
 * chosen side into an edge map on release. The first drag event picks the single selected bend and
 * adds a highlight drawable to the view, and later drag events rebuild that highlight. Release
 * computes the side from the bend's position, stores it if it changed, removes the highlight and
 * re-arms bend selection. needsRefresh, pendingTarget and activeHighlight carry this state between
 * the mouse calls.
 */
package app.view;

import app.geom.Point3;
import app.graph.layout.PortConstraint;
import app.graph.model.Edge2;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.EdgeMap;
import java.awt.Color;
import java.awt.geom.GeneralPath;

/**
 * Overlay that, while the first or last bend of an edge is dragged, shows
 * arrows around the adjacent node and stores the chosen side in the start or
 * end side map.
 */
public class LeaderArrowTool extends MouseTool {
  /**
   * A bend lying this far or farther beyond the node's border, along the chosen axis, gets side 0
   * from computeSide instead of a real side.
   */
  private float maxDistance = 500;
  
  /**
   * Calls the no-argument MouseTool constructor; either map may be null to turn off that end of
   * the edge.
   */
  public LeaderArrowTool(EdgeMap startSides, EdgeMap endSides) {
    setStartSides(startSides);
    setEndSides(endSides);
  }

  /**
   * Only the view of the given tool is taken over; nothing else of it is kept.
   */
  public LeaderArrowTool(MouseTool c, EdgeMap startSides, EdgeMap endSides) {
    super(c.view);
    setStartSides(startSides);
    setEndSides(endSides);
  }

  /**
   * Receives the computed side for the source end (start) and the target end (end); a null map
   * makes hasSideMap false, so that end is neither highlighted nor written.
   */
  protected EdgeMap startSides;
  protected EdgeMap endSides;
  
  /**
   * Drawable currently added to the view for the tracked bend, or null; it is removed from the
   * view before being replaced or dropped.
   */
  protected GraphListener activeHighlight;
  
  /**
   * True until the first drag event of a gesture has chosen the bend; reset in mouseReleased so
   * each new drag chooses again.
   */
  private boolean needsRefresh = true;
  
  /**
   * The single selected bend being dragged, or null when the gesture is not tracked.
   */
  private Bend pendingTarget;
  
  @Override
  public void mouseReleased(double mx, double my) {
    super.mouseReleased(mx, my);
    
    // Holds the edge whose side was written, so the hook runs once after the state is reset, even
    // when both ends change.
    Edge2 changed = null;

    try {
      if (pendingTarget != null) {
        if (startSides != null) {
          EdgeMap map = startSides;

          Edge2 e = pendingTarget.getOwner().getEdge();

          // A bend that is both first and last, as on an edge with one bend, passes both blocks
          // and may write both maps.
          if (isFirstBend(pendingTarget) && hasSideMap(e, true)) {
            PortConstraint side = computeSide(pendingTarget, true);
            
            // Writes only when the new side differs from the stored one; a missing or
            // non-PortConstraint entry counts as different, and a side of 0 is written like any
            // other.
            if (side != null && !(map.get(e) instanceof PortConstraint
                && ((PortConstraint) map.get(e)).sides() == side.sides())) {
              map.set(e, side);
              
              changed = e;
            }
          }
        }
        
        if (endSides != null) {
          EdgeMap map = endSides;

          Edge2 e = pendingTarget.getOwner().getEdge();

          if (isLastBend(pendingTarget) && hasSideMap(e, false)) {
            PortConstraint side = computeSide(pendingTarget, false);
            
            if (side != null && !(map.get(e) instanceof PortConstraint
                && ((PortConstraint) map.get(e)).sides() == side.sides())) {
              map.set(e, side);
              
              changed = e;
            }
          }
        }
        
        pendingTarget = null;
        
        if (activeHighlight != null) {
          view.removeDrawable(activeHighlight);
          
          onHighlightReplaced(activeHighlight);
          
          activeHighlight = null;
        }
      }
    } finally {
      // In finally so that an exception from the maps or the hook still leaves the tool ready to
      // choose a bend on the next drag.
      needsRefresh = true;
    }
    
    // Runs after the finally block, so the hook sees the tool already reset.
    if (changed != null) {
      onSideChanged(changed);
    }
  }
  
  protected void onSideChanged(Edge2 edge) {
    // hook called after the side of the given edge has been changed
  }
  
  @Override
  public void mouseDragged(double mx, double my) {
    // on the first drag event, pick the single selected bend (if no nodes are selected)
    if (needsRefresh) {
      needsRefresh = false;
      
      RealizedGraph r = getGraph();
      
      NodeCursor nc = r.getSelectedNodes();
      BendCursor bc = r.getSelectedBendCursor();

      // The cursor is advanced once; if a second bend is selected the choice is cancelled, so only
      // exactly one selected bend with no selected nodes is tracked.
      if (!nc.ok() && bc.ok()) {
        pendingTarget = bc.bend();
        
        bc.next();
        
        if (bc.ok()) {
          pendingTarget = null;
        }
      } else {
        pendingTarget = null;
      }
      
      if (pendingTarget != null) {
        activeHighlight = createHighlight(pendingTarget);
        
        if (activeHighlight != null) {
          view.addDrawable(activeHighlight);
        } else {
          // No highlight means neither end applies, so the target is dropped and release writes
          // nothing.
          pendingTarget = null;
        }
      }
    }
    else if (pendingTarget != null) {
      // The default updateHighlight builds a new shape on each call, so the drawable is swapped on
      // every drag event while a bend is tracked.
      GraphListener test = updateHighlight(activeHighlight, pendingTarget);
      
      if (test != activeHighlight) {
        if (activeHighlight != null) {
          view.removeDrawable(activeHighlight);
        }
        
        activeHighlight = test;
        
        if (activeHighlight != null) {
          view.addDrawable(activeHighlight);
        }
      }
    }
    
    super.mouseDragged(mx, my);
  }
  
  /**
   * Identity comparison against control point 0 of the edge's realizer.
   */
  protected boolean isFirstBend(Bend bend) {
    Edge2 e = bend.getOwner().getEdge();
    ShapeBase r = getGraph().getEdgeRealizer(e);

    return r.getControlPoint(0) == bend;
  }
  
  /**
   * Identity comparison against the control point at index bendCount() - 1.
   */
  protected boolean isLastBend(Bend bend) {
    Edge2 e = bend.getOwner().getEdge();
    ShapeBase r = getGraph().getEdgeRealizer(e);
    
    return r.getControlPoint(r.bendCount() - 1) == bend;
  }

  protected GraphListener createHighlight(Bend onBend) {
    // Passing null as the previous highlight builds it from scratch.
    return updateHighlight(null, onBend);
  }
  
  protected void onHighlightReplaced(GraphListener l) {
    // hook called when the highlight is removed at the end of a drag
  }

  /**
   * Scales x offsets by width over height, each clamped to at least 20, so the node acts as a
   * square, and the larger offset picks the axis. Example: a node 100 wide and 40 high gives scale
   * 2.5; a bend 100 right and 30 below the center gives dx 40 and dy 30, so the horizontal branch
   * returns 4, east in DIRECTIONS, because the gap to the right border, 50, is below maxDistance.
   */
  protected PortConstraint computeSide(Bend onBend, boolean source) {
    Node2 n = source? onBend.getOwner().getEdge().source() : onBend.getOwner().getEdge().target();
    
    Figure l = getGraph().getNodeRealizer(n);
    
    double scale = Math.max(20.0, l.getWidth()) / Math.max(20.0, l.getHeight());

    // A bend within 20 units of the center or inside the node gives no usable direction, so side 0
    // is returned.
    if (Point3.distance(
        l.getCenterX(), l.getCenterY(), 
        onBend.getX(), onBend.getY()) < (20)
      || l.containsPoint(onBend.getX(), onBend.getY())) {
      return PortConstraint.create((byte) 0);
    }

    double dx = (onBend.getX() - l.getCenterX()) / scale;
    double dy = (onBend.getY() - l.getCenterY());
    
    // The four branches return 4, 8, 2 and 1, which DIRECTIONS lists as east, west, south and
    // north, or 0 when the border gap is not below maxDistance.
    if (Math.abs(dx) > Math.abs(dy)) {
      if (dx > 0) {
        byte s = (onBend.getX() - l.getCenterX() - l.getWidth() * 0.5 < maxDistance)? 
            (byte) 4: (byte) 0;
        
        return PortConstraint.create(s);
      }
      else {
        byte s = (l.getCenterX() - l.getWidth() * 0.5 - onBend.getX() < maxDistance)?
            (byte) 8: (byte) 0;
        
        return PortConstraint.create(s);
      }
    }
    else {
      if (dy > 0) {
        byte s = (onBend.getY() - l.getCenterY() - l.getHeight() * 0.5 < maxDistance)? 
            (byte) 2: (byte) 0;
  
        return PortConstraint.create(s);
      }
      else {
        byte s = (l.getCenterY() - l.getHeight() * 0.5 - onBend.getY() < maxDistance)? 
            (byte) 1: (byte) 0;
  
        return PortConstraint.create(s);
      }
    }
  }
  
  
  /**
   * For each end the bend may set, shows every candidate side as a large arrow when the computed
   * side is null or 0, only the computed side as a large arrow when it is a candidate, or that
   * side as a large arrow crossed out when it is not. Returns null only when no end applies.
   */
  protected GraphListener updateHighlight(
    GraphListener last, Bend onBend) {
    
    PortConstraint[] asPort = null;
    PortConstraint[] asPort2 = null;

    if (isFirstBend(onBend) && hasSideMap(onBend.getOwner().getEdge(), true)) {
      asPort = getCandidateSides(onBend.getOwner().getEdge(), true);
      
      PortConstraint s = computeSide(onBend, true);
            
      if (s != null && s.sides() != 0) {
        boolean cont = false;
        
        for (int i = 0; i < asPort.length; ++ i) {
          if (asPort[i].sides() == s.sides()) {
            cont = true;
            break;
          }
        }
        
        if (!cont) {
          // The side that is not a candidate goes to the second array, drawn with inUse false, and
          // the candidate arrows are hidden.
          asPort2 = new PortConstraint[] { s };
          asPort = null;
        }
        else {
          // A new one-element array rather than a write into asPort, which by default is the
          // shared DIRECTIONS array.
          asPort = new PortConstraint[] { s };
        }
      }
    }

    PortConstraint[] bsPort = null;
    PortConstraint[] bsPort2 = null;

    // Same selection as for the source end, applied to the target node.
    if (isLastBend(onBend) && hasSideMap(onBend.getOwner().getEdge(), false)) {
      bsPort = getCandidateSides(onBend.getOwner().getEdge(), false);
      
      PortConstraint s = computeSide(onBend, false);
            
      if (s != null && s.sides() != 0) {
        boolean cont = false;
        
        for (int i = 0; i < bsPort.length; ++ i) {
          if (bsPort[i].sides() == s.sides()) {
            cont = true;
            break;
          }
        }
        
        if (!cont) {
          bsPort2 = new PortConstraint[] { s };
          bsPort = null;
        }
        else {
          bsPort = new PortConstraint[] { s };
        }
      }
    }
    
    if (
        asPort == null
    &&  bsPort == null
    &&  bsPort2 == null
    &&  asPort2 == null) {
      return null;
    }
    
    CompositeShape set = new CompositeShape();
    
    Edge2 e = onBend.getOwner().getEdge();
    Node2 n = e.source();
    
    if (asPort != null) {
      for (int i = 0; i < asPort.length; ++ i) {
        set.add(buildArrow(asPort[i], n, e, true, true));
      }
    }
    
    if (asPort2 != null) {
      for (int i = 0; i < asPort2.length; ++ i) {
        set.add(buildArrow(asPort2[i], n, e, true, false));
      }
    }
    
    n = e.target();
    
    if (bsPort != null) {
      for (int i = 0; i < bsPort.length; ++ i) {
        set.add(buildArrow(bsPort[i], n, e, false, true));
      }
    }
    
    if (bsPort2 != null) {
      for (int i = 0; i < bsPort2.length; ++ i) {
        set.add(buildArrow(bsPort2[i], n, e, false, false));
      }
    }    
    
    return set;
  }

  /**
   * Returns the shared static array, so callers must not change its elements.
   */
  protected PortConstraint[] getCandidateSides(Edge2 e, boolean source) {
    return DIRECTIONS;
  }
  
  // north, east, south, west
  private static final PortConstraint[] DIRECTIONS = {
    PortConstraint.create((byte) 1),
    PortConstraint.create((byte) 4),
    PortConstraint.create((byte) 2),
    PortConstraint.create((byte) 8)
  };
  
  private static final float ARROW_OFFSET = 5;
  private static final float ARROW_LENGTH = 10;
  private static final float ARROW_WIDTH = 15;

  /**
   * Arrow outline as x, y pairs in a local frame with its tip at (0, -7.5); buildArrow rotates
   * each pair into place.
   */
  private static final float[] LARGE_ARROW_SHAPE = {
    -1.6666666f, 7.5f,
    -1.6666666f, 0.0f,
    -5.0f, 0.0f,
    0.0f, -7.5f,
    5.0f, 0.0f,
    1.6666666f, 0.0f,
    1.6666666f, 7.5f
    };
  
  private static final float STEP_SIZE = ARROW_OFFSET * 0.5f;
  private static final float HALF_STEP = STEP_SIZE * 2;
  private static final float HALF_SIZE = ARROW_OFFSET * 1.5f;

  /**
   * X-shaped outline as x, y pairs, drawn in red over the large arrow for a side that is not a
   * candidate.
   */
  private static final float[] SMALL_ARROW_SHAPE = {
    0.0f, 2.5f,
    5.0f, 7.5f,
    7.5f, 5.0f,
    2.5f, 0.0f,
    7.5f, -5.0f,
    5.0f, -7.5f,
    0.0f, -2.5f,
    -5.0f, -7.5f,
    -7.5f, -5.0f,
    -2.5f, 0.0f,
    -7.5f, 5.0f,
    -5.0f, 7.5f
    };
  
  /**
   * Returns null for a null or 0 side. With inUse true, returns a green large arrow; otherwise a
   * composite of that large arrow, built by a recursive call, and a red X drawn over it.
   */
  protected GraphListener buildArrow(
    PortConstraint side, Node2 n, Edge2 e, boolean source, boolean inUse) {
    if (side == null || side.sides() == 0) {
      return null;
    }
    
    Figure l = getGraph().getNodeRealizer(n);
    
    GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 14);

    // rotation of the shape: (ux, uy) for the first, (vx, vy) for the second coordinate
    float ux;
    float uy;
    float vx;
    float vy;
    
    float ox = (float) l.getCenterX();
    float oy = (float) l.getCenterY();
    
    // The arrow origin sits 12.5 units outside the node border on the chosen side.
    float OFFSET = 12.5f;
    
    // For the target end while enabled, this table turns the arrow to point toward the node; the
    // lower table, used for the source end or when enabled is false, points it away. Any side
    // value not matched falls into the final else of each table.
    if (!source && enabled) {
      if (side.sides() == PortConstraint.SOUTH) {
        ux = 1;
        uy = 0;
        vx = 0;
        vy = 1;
        oy += (float) l.getHeight() * 0.5f + OFFSET;
      }
      else if (side.sides() == PortConstraint.WEST) {
        ux = 0;
        uy = 1;
        vx = -1;
        vy = 0;
        ox -= (float) l.getWidth() * 0.5f + OFFSET;
      }
      else if (side.sides() == PortConstraint.NORTH) {
        ux = -1;
        uy = 0;
        vx = 0;
        vy = -1;
        oy -= (float) l.getHeight() * 0.5f + OFFSET;
      }
      else {
        ux = 0;
        uy = -1;
        vx = 1;
        vy = 0;
        ox += (float) l.getWidth() * 0.5f + OFFSET;
      }
    } else {
      if (side.sides() == PortConstraint.NORTH) {
        ux = 1;
        uy = 0;
        vx = 0;
        vy = 1;
        oy -= (float) l.getHeight() * 0.5f + OFFSET;
      }
      else if (side.sides() == PortConstraint.EAST) {
        ux = 0;
        uy = 1;
        vx = -1;
        vy = 0;
        ox += (float) l.getWidth() * 0.5f + OFFSET;
      }
      else if (side.sides() == PortConstraint.SOUTH) {
        ux = -1;
        uy = 0;
        vx = 0;
        vy = -1;
        oy += (float) l.getHeight() * 0.5f + OFFSET;
      }
      else {
        ux = 0;
        uy = -1;
        vx = 1;
        vy = 0;
        ox -= (float) l.getWidth() * 0.5f + OFFSET;
      }
    }
    
    float[] arrowShape = inUse? LARGE_ARROW_SHAPE : SMALL_ARROW_SHAPE;
    
    // Each pair (x, y) maps to (ox + x*ux + y*vx, oy + x*uy + y*vy). Example: NORTH in the lower
    // table uses u (1, 0) and v (0, 1), so the tip (0, -7.5) lands 7.5 above the origin.
    p.moveTo(ox + arrowShape[0] * ux + arrowShape[1] * vx, oy + arrowShape[0] * uy + arrowShape[1] * vy);

    for (int i = 2; i < arrowShape.length; i += 2) {
      p.lineTo(ox + arrowShape[i] * ux + arrowShape[i + 1] * vx, oy + arrowShape[i] * uy + arrowShape[i + 1] * vy);
    }
    
    p.closePath();
    
    if (inUse) {
      return new ColoredPath(p, Color.green, Color.black);
    } else {
      CompositeShape compos = new CompositeShape();
      
      compos.add(buildArrow(side, n, e, source, true));
      compos.add(new ColoredPath(p, Color.red, Color.black));
      
      return compos;    
    }
  }
  
  /**
   * Depends only on whether the map for that end is set; the edge argument is not inspected here.
   */
  protected boolean hasSideMap(Edge2 ne, boolean source) {
    if (source) {
      return startSides != null;
    } else {
      return endSides != null;
    }
  }

  /**
   * @return the startSides
   */
  public EdgeMap getStartSides() {
    return startSides;
  }

  /**
   * @param startSides the startSides to set
   */
  public void setStartSides(EdgeMap startSides) {
    this.startSides = startSides;
  }

  /**
   * @return the endSides
   */
  public EdgeMap getEndSides() {
    return endSides;
  }

  /**
   * @param endSides the endSides to set
   */
  public void setEndSides(EdgeMap endSides) {
    this.endSides = endSides;
  }

  /**
   * @return the maxDistance
   */
  public float getMaxDistance() {
    return maxDistance;
  }

  /**
   * @param maxDistance the maxDistance to set
   */
  public void setMaxDistance(float maxDistance) {
    // Takes effect at the next computeSide call, which includes the next drag event's highlight.
    this.maxDistance = maxDistance;
  }
  
  /**
   * Read only by buildArrow, where it selects the orientation table for target-end arrows.
   */
  private boolean enabled = true;

  /**
   * @return the enabled
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * @param enabled the enabled to set
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

}
