/*
 * Computes box-based layouts of tree subtrees. layoutSubtree builds a box for a node and places
 * its children's boxes, either stacked along y or side by side along x depending on the alignment.
 * It then shifts the parent box against the children according to the root alignment, routes the
 * parent's out-edges, and adds connector points for the node's first incoming edge. Edge style 1
 * bends routes on the coordinate 0 line used as the common reference for parent and children,
 * style 2 uses a single bend, and style 3 leaves routes alone. getComparator hands out one of two
 * static sibling comparators, chosen by the same alignment test that picks the layout axis.
 */
package layout.radial;

import app.geom.LayoutRange;
import app.geom.Point3;
import app.graph.layout.Bounds;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.layout.Port;
import app.graph.model.Edge2;
import app.graph.model.Node2;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

public class TreeLayoutStyle extends Layers implements SubtreePlacer, Cloneable {
    public final static byte MODE_TREE_LEFT = 1;
    public final static byte MODE_TREE_CENTER = 3;
    public final static byte MODE_TREE_RIGHT = 2;
  public final static byte PLACE_TOP = 0;
  /**
   * Shares the value 0 with PLACE_TOP, so a root alignment of PLACE_NONE is handled by the
   * PLACE_TOP branch of both switches in layoutSubtree.
   */
  public final static byte PLACE_NONE = 0;
  public final static byte PLACE_BOTTOM = 1;
  public final static byte PLACE_CENTER_X = 2;
  public final static byte PLACE_CENTER_Y = 3;
  public final static byte PLACE_LEFT = 4;
  public final static byte PLACE_RIGHT = 5;
  public final static byte SIDE_LEFT = 1;
  public final static byte SIDE_RIGHT = 2;
  public final static byte SIDE_TOP = 3;
  public final static byte SIDE_BOTTOM = 4;
  private double nodeSpacing;
  private double levelSpacing;
  /**
   * Values 0 and 2 place children side by side along x, and any other value stacks them along y;
   * only 1 selects the lastToFirst offsets. The same test picks the bend axis in routeEdge and the
   * comparator in getComparator.
   */
  private byte alignment = 0;
  /**
   * The initializer value is always overwritten, since every constructor chains to the
   * five-argument one; the constructors without a rootAlignment parameter pass 2.
   */
  private byte rootAlignment = 1;
  /**
   * Read by routeEdge and getInEdgeSide: 1 bends twice on the 0 line, 2 bends once, and 3 leaves
   * paths alone and makes getInEdgeSide return -2. Any other value clears the path and adds no
   * points.
   */
  private byte edgeStyle = 1;
  /**
   * Static instances shared by every TreeLayoutStyle, so a setSign call on either one would change
   * the ordering for all of them. The first orders sibling edges by target center y, the second by
   * center x.
   */
  private static final Comparator firstCoordinateComparator = new SiblingComparator(true);
  private static final Comparator secondCoordinateComparator = new SiblingComparator(false);

  /**
   * Construct a new TreeLayoutStyle with the default settings:
   * alignment 0, root alignment 2, edge style 1 and
   * <i>nodeSpacing = levelSpacing = 40.0d</i>
   */
  public TreeLayoutStyle() {
    this((byte) 0, (byte) 2, (byte) 1, 40.0d, 40.0d);
  }

  /**
   * Construct a new TreeLayoutStyle with root alignment 2 and edge style 1.
   *
   * @param alignment   the alignment style to be used.
   * @param nodeSpacing the space between adjacent nodes on the same level.
   * @param levelSpacing the space between two adjecent levels.
   */
  public TreeLayoutStyle(byte alignment, double nodeSpacing, double levelSpacing) {
    this(alignment, (byte) 2, (byte) 1, nodeSpacing, levelSpacing);
  }

  /**
   * Construct a new TreeLayoutStyle with edge style 1.
   *
   * @param alignment     the alignment style to be used.
   * @param rootAlignment the root alignment style
   * @param nodeSpacing   the space between adjacent nodes on the same level.
   * @param levelSpacing  the space between two adjecent levels.
   */
  public TreeLayoutStyle(byte alignment, byte rootAlignment, double nodeSpacing, double levelSpacing) {
    this(alignment, rootAlignment, (byte) 1, nodeSpacing, levelSpacing);
  }

  /**
   * Construct a new TreeLayoutStyle.
   *
   * @param alignment     the alignment style to be used.
   * @param rootAlignment the root alignment style
   * @param edgeStyle     the edge style to be used.
   * @param nodeSpacing   the space between adjacent nodes on the same level.
   * @param levelSpacing  the space between two adjecent levels.
   */
  public TreeLayoutStyle(byte alignment, byte rootAlignment, byte edgeStyle,
                         double nodeSpacing, double levelSpacing) {
    this.alignment = alignment;
    this.rootAlignment = rootAlignment;
    this.edgeStyle = edgeStyle;
    this.nodeSpacing = nodeSpacing;
    this.levelSpacing = levelSpacing;
  }

  /**
   * Layout a subtree rooted at node and return its layout box.
   */
  protected SubtreeShape.LayoutBox layoutSubtree(Node2 node, byte side) {
    // The node's own layout rectangle; it is used below for routing the out-edges and for the
    // incoming edge's connector points, not as the group box.
    Bounds bounds = graph.getNodeLayout(node);
    SubtreeShape.LayoutBox group;

    // A leaf gets only its own box, but it still reaches the incoming-edge connector step after
    // the branch.
    if (node.outDegree() == 0) {           //leaf
      group = createNodeBox(node);
    } else {

      SubtreeShape.LayoutBox childrenGroup = null;
      group = createNodeBox(node);

      SubtreeShape.LayoutBox child;
      // Read before any move of group; both root-alignment switches measure the parent against
      // these bounds.
      Rectangle2D groupBounds = group.getBounds();
      // children are stacked one below the other
      if (alignment != 2 && alignment != 0) {

        // Reached for alignment 1 and for every value other than 0 and 2. lastToFirst swaps which
        // borders are measured and flips the sign of the half levelSpacing offsets for the parent
        // and for the children.
        boolean lastToFirst = (alignment == 1);

        // the current bounds of the children layout
        LayoutRange currentChildrenBounds =
                new LayoutRange(-Double.MAX_VALUE, Double.MAX_VALUE, 0.0d);
        // Accumulates border 2 of every placed child, so each new child is pushed nodeSpacing
        // clear of all earlier siblings, not just the previous one.
        LayoutRange childBounds = null;
        double middleChildPos = 0.0d;

        int childCount = 0;
        // For 5 children middleIndex is 2, the third child. For 4 it is 1, and the loop then
        // averages the connector y of children 1 and 2. A count of 0 never gets here, since leaves
        // take the branch above.
        int middleIndex =
                node.outDegree() % 2 == 1 ? (node.outDegree() - 1) / 2 : node.outDegree() / 2 - 1;
        boolean evenChildCount = node.outDegree() % 2 == 0;
        //the position of the parent box
        if (lastToFirst) {
          // The parent and every child are measured against the same range at coordinate 0, using
          // opposite borders and opposite signs of levelSpacing * 0.5. The x = 0 line is where
          // routeEdge style 1 places its bends in this orientation.
          group.move(-currentChildrenBounds.getMinDistance(group.getBorder(3)) + levelSpacing * 0.5d, 0.0d);
        } else {
          group.move(group.getBorder(1).getMinDistance(currentChildrenBounds) - levelSpacing * 0.5d,
                  0.0d);
        }

        //the position of the children and entering edges reference
        Edge2 edge = node.firstOutEdge();
        while (edge != null) {
          // Children are visited in out-edge order, and that order fixes their sequence along y.
          child = getSubtreeBox(edge.target());

          if (lastToFirst) {
            child.move((child.getBorder(1).getMinDistance(currentChildrenBounds) - levelSpacing * 0.5d), 0.0d);
          } else {
            child.move(-currentChildrenBounds.getMinDistance(child.getBorder(3)) + levelSpacing * 0.5d, 0.0d);
          }
          // Projects the connector's second point onto x = 0 at the child's connector y, which
          // matches the second bend routeEdge style 1 adds at (0, connector y).
          child.setConnector(child.getConnectorX(), child.getConnectorY(), 0.0d, child.getConnectorY());

          // place each child below the previous one
          if (childBounds == null) {
            // The first child keeps its y position, and later children are moved relative to the
            // merged borders.
            childBounds = child.getBorder(2);
          } else {
            child.move(0.0d, -childBounds.getMinDistance(child.getBorder(0)) + nodeSpacing);
            childBounds.merge(child.getBorder(2));
          }

          if (childrenGroup == null) {
            // The first child's box object becomes the accumulator: later children are merged into
            // it, and it is then merged into group.
            childrenGroup = child;
          } else {
            childrenGroup.merge(child);
          }

          // remember the position of the middle child (or the middle of the two middle children)
          if (evenChildCount) {
            if (childCount == middleIndex) {
              middleChildPos = child.getConnectorY();
            } else if (childCount == middleIndex + 1) {
              middleChildPos = (middleChildPos + child.getConnectorY()) * 0.5d;
            }
          } else {
            if (childCount == middleIndex) {
              middleChildPos = child.getConnectorY();
            }
          }

          // Empties the path of the edge into this child; routeEdge refills it after all children
          // are placed.
          finishIncomingEdge(null, child, edge);

          //next child
          edge = edge.nextOutEdge();
          ++childCount;
        }

        // Only ty is set in this branch; tx stays 0, so the parent keeps the x offset from the
        // lastToFirst step.
        double tx = 0.0d, ty = 0.0d;
        switch (rootAlignment) {
          case PLACE_TOP:
            // Example: children minY 100, parent maxY 30 and nodeSpacing 40 give ty = 100 - 30 -
            // 40 = 30. The parent's maxY moves to 60, which is 40 short of the first child.
            ty = childrenGroup.getMinY() - groupBounds.getMaxY() - nodeSpacing;
            break;
          case PLACE_BOTTOM:
            // Aligns the parent's top (getY) with the children's minY.
            ty = childrenGroup.getMinY() - groupBounds.getY();
            break;
          case PLACE_CENTER_Y:
            // Centers the parent on the middle child's connector y, or on the midpoint of the two
            // middle connectors when the count is even.
            ty = middleChildPos - groupBounds.getCenterY();
            break;
          case PLACE_LEFT:
            // Aligns the parent's maxY with the children's maxY.
            ty = childrenGroup.getMaxY() - groupBounds.getMaxY();
            break;
          case PLACE_RIGHT:
            // Puts the parent's minY nodeSpacing past the children's maxY.
            ty = childrenGroup.getMaxY() - groupBounds.getMinY() + nodeSpacing;
            break;
          case PLACE_CENTER_X:
          default:
            // PLACE_CENTER_X and any unlisted value center the parent on the midpoint of the
            // children's y extent.
            ty = (childrenGroup.getMaxY() + childrenGroup.getMinY()) * 0.5d -
                    groupBounds.getCenterY();
        }
        group.move(tx, ty);
        // Merging after the move makes group cover both the parent and all children; this is the
        // box the method returns.
        group.merge(childrenGroup);
      }
      // or children are placed side by side
      else {  //layout in the x-direction

        // Mirrors the stacked branch with the axes swapped. Siblings are separated along x by
        // levelSpacing, and the parent and children are offset along y by nodeSpacing * 0.5.
        double MiddleChildPos = 0d;

        LayoutRange currentChildrenBounds
                = new LayoutRange(-Double.MAX_VALUE, Double.MAX_VALUE, 0d);
        LayoutRange childBounds = null;

        double minChildX = Double.MAX_VALUE;
        double maxChildX = -Double.MAX_VALUE;
        // Alignment 0 measures the parent's border 2 and the children's border 0 against the
        // reference. Alignment 2 uses the opposite borders and signs.
        if (alignment == 0) {
          group.move(0d, group.getBorder(2).getMinDistance(currentChildrenBounds) -
                  nodeSpacing * 0.5d);
        } else {
          group.move(0d, -currentChildrenBounds.getMinDistance(group.getBorder(0)) +
                  nodeSpacing * 0.5d);
        }

        int childCount = 0;
        int middleIndex =
                node.outDegree() % 2 == 1 ? (node.outDegree() - 1) / 2 : node.outDegree() / 2 - 1;
        boolean evenChildCount = node.outDegree() % 2 == 0;
        // iterate over all the children
        Edge2 edge = node.firstOutEdge();
        while (edge != null) {
          child = getSubtreeBox(edge.target());

          if (alignment == 0) {
            child.move(0d, -currentChildrenBounds.getMinDistance(child.getBorder(0)) +
                    nodeSpacing * 0.5d);
          } else {
            child.move(0.0D,
                    child.getBorder(2).getMinDistance(currentChildrenBounds) -
                            nodeSpacing * 0.5D);
          }
          // Projects the connector onto y = 0 at the child's connector x, where routeEdge style 1
          // bends in this orientation.
          child.setConnector(child.getConnectorX(), child.getConnectorY(), child.getConnectorX(), 0d);

          // place each child beside the previous one
          if (childBounds == null) {
            childBounds = child.getBorder(1);
          } else {
            // Shifts each child along x so its border 3 clears the merged border 1 of all earlier
            // siblings by levelSpacing.
            child.move(-childBounds.getMinDistance(child.getBorder(3)) +
                    levelSpacing, 0.0d);
            childBounds.merge(child.getBorder(1));
          }
          minChildX = Math.min(minChildX, child.getConnectorX());
          maxChildX = Math.max(maxChildX, child.getConnectorX());

          if (childrenGroup == null) {
            childrenGroup = child;
          } else {
            childrenGroup.merge(child);
          }

          // remember the position of the middle child (or the middle of the two middle children)
          if (evenChildCount) {
            if (childCount == middleIndex) {
              MiddleChildPos = child.getConnectorX();
            } else if (childCount == middleIndex + 1) {
              MiddleChildPos = (MiddleChildPos + child.getConnectorX()) * 0.5d;
            }
          } else {
            if (childCount == middleIndex) {
              MiddleChildPos = child.getConnectorX();
            }
          }

          finishIncomingEdge(null, child, edge);

          // next child
          edge = edge.nextOutEdge();
          ++childCount;
        }

        // align the group bounds of the parent with the children groups
        double tx = 0.0d, ty = 0.0d;
        // Applies the same rules as the stacked branch along x, with levelSpacing as the gap.
        // Example: children minX 200, parent maxX 50 and levelSpacing 40 under PLACE_TOP give tx =
        // 110, so the parent's maxX ends at 160, 40 short of the children.
        switch (rootAlignment) {
          case PLACE_TOP:
            tx = childrenGroup.getMinX() - groupBounds.getMaxX() - levelSpacing;
            break;
          case PLACE_BOTTOM:
            tx = childrenGroup.getMinX() - groupBounds.getX();
            break;
          case PLACE_CENTER_Y:
            tx = MiddleChildPos - groupBounds.getCenterX();
            break;
          case PLACE_LEFT:
            tx = childrenGroup.getMaxX() - groupBounds.getMaxX();
            break;
          case PLACE_RIGHT:
            tx = childrenGroup.getMaxX() - groupBounds.getMinX() + levelSpacing;
            break;
          case PLACE_CENTER_X:
          default:
            tx = (childrenGroup.getMaxX() + childrenGroup.getMinX()) * 0.5d -
                    groupBounds.getCenterX();
            break;
        }
        group.move(tx, ty);
        group.merge(childrenGroup);

      }

      // Runs only after every child is positioned, so routeEdge reads final connector positions;
      // each routed edge is then added to group.
      for (Edge2 edge = node.firstOutEdge(); edge != null;
           edge = edge.nextOutEdge()) {
        routeEdge(bounds, getSubtreeBox(edge.target()), edge);
        group.addEdge(graph, edge);
      }
    }
    // Only the first incoming edge is used; a node with no incoming edge gets no connector points.
    if (node.firstInEdge() != null) {
      EdgePath inEdgePath = graph.getEdgePath(node.firstInEdge());
      addConnectorPoints(graph, node, bounds, group, node.firstInEdge(),
              inEdgePath, side);
    }

    return group;
  }

  /**
   * Adds connector points for the incoming edge of a subtree depending on
   * the port constraint of the edge, the alignment and the given side.
   */
  protected void addConnectorPoints(final Graph2 graph,
                                final Node2 node,
                                final Bounds bounds,
                                final SubtreeShape.LayoutBox group,
                                final Edge2 edge,
                                final EdgePath path,
                                final byte side) {
    // -2 is what getInEdgeSide returns for edge style 3. For -2 or -1 no points are added and
    // finishConnector is not called.
    if ((side == -2) || (side == -1)) {
      return;
    }

    Port sp = Port.sourcePort(graph, edge);

    // An edge without a source port is treated as having the port built from orientation 0.
    if (sp == null) {
      sp = Port.fromOrientation((byte) 0);
    }

    // right and bottom border of the node
    double abx = bounds.getX() + bounds.getWidth();
    double aby = bounds.getY() + bounds.getHeight();

    // Half and quarter spacings used as offsets. For example, nodeSpacing 40 and levelSpacing 60
    // give AlignT 20, AlignB 30, AlignT2 10 and AlignB2 15.
    double AlignT = nodeSpacing * 0.5d;
    double AlignB = levelSpacing * 0.5d;
    double AlignT2 = nodeSpacing * 0.25d;
    double AlignB2 = levelSpacing * 0.25d;

    // The outer switch is on alignment and the inner one on side. Within each case the source port
    // direction adds zero, one or two points, and some sides then add a detour past an edge of
    // group. An alignment outside 0..3 or an unlisted side adds nothing, but finishConnector still
    // runs.
    switch (alignment) {
      case 0:
        switch (side) {
          // Points sit levelSpacing/2 beyond the node's right or left edge at the connector y, or
          // nodeSpacing/4 past its bottom. A south port adds both the bottom point and a left-side
          // point.
          case 0:
            if (sp.isEast()) {
              group.addConnectorPoint(abx + AlignB, group.getConnectorY());
            } else if (sp.isSouth()) {
              group.addConnectorPoint(group.getConnectorX(), aby + AlignT2);
              group.addConnectorPoint(bounds.getX() - AlignB, group.getConnectorY());
            } else if (sp.isWest()) {
              group.addConnectorPoint(bounds.getX() - AlignB, group.getConnectorY());
            }
            break;
          case 1:
            if (sp.isNorth()) {
              group.addConnectorPoint(group.getConnectorX(), bounds.getY() - AlignT);
            } else if (sp.isSouth()) {
              group.addConnectorPoint(group.getConnectorX(), aby + AlignT2);
            } else if (sp.isWest()) {
              group.addConnectorPoint(bounds.getX() - AlignB, group.getConnectorY());
              group.addConnectorPoint(group.getConnectorX(), group.getMinY() - AlignT);
            }
            break;
          case 2:
          case 3:
            if (sp.isEast()) {
              group.addConnectorPoint(abx + AlignB, group.getConnectorY());
              group.addConnectorPoint(group.getConnectorX(), group.getMinY() - AlignT);
            } else if (sp.isNorth()) {
              group.addConnectorPoint(group.getConnectorX(), bounds.getY() - AlignT);
            } else if (sp.isSouth()) {
              group.addConnectorPoint(group.getConnectorX(), aby + AlignT2);
            }
            // For side 2 the route also passes levelSpacing/2 beyond the group's minX, first at
            // the connector y and then at the group's maxY.
            if (side == 2) {
              group.addConnectorPoint(group.getMinX() - AlignB, group.getConnectorY());
              group.addConnectorPoint(group.getMinX() - AlignB, group.getMaxY());
            }
            break;
          default:
            break;
        }
        break;

      case 1:
        switch (side) {
          case 0:
          case 3:
            if (sp.isEast()) {
              group.addConnectorPoint(group.getMaxX() + AlignB, group.getConnectorY());
            } else if (sp.isSouth()) {
              group.addConnectorPoint(group.getConnectorX(), aby + AlignT);
              group.addConnectorPoint(group.getMaxX() + AlignB, group.getConnectorY());
            } else if (sp.isWest()) {
              group.addConnectorPoint(bounds.getX() - AlignB2, group.getConnectorY());
            }
            // Side 3 adds two points at minY - nodeSpacing/2: one at the connector x and one at
            // the group's minX.
            if (side == 3) {
              group.addConnectorPoint(group.getConnectorX(), group.getMinY() - AlignT);
              group.addConnectorPoint(group.getMinX(), group.getMinY() - AlignT);
            }
            break;
          case 1:
            if (sp.isNorth()) {
              group.addConnectorPoint(group.getConnectorX(), bounds.getY() - AlignT);
            } else if (sp.isSouth()) {
              group.addConnectorPoint(group.getConnectorX(), aby + AlignT);
            } else if (sp.isWest()) {
              group.addConnectorPoint(bounds.getX() - AlignB2, group.getConnectorY());
              group.addConnectorPoint(group.getConnectorX(), bounds.getY() - AlignT);
            }
            break;
          case 2:
            if (sp.isEast()) {
              group.addConnectorPoint(group.getMaxX() + AlignB, group.getConnectorY());
            } else if (sp.isNorth()) {
              group.addConnectorPoint(group.getConnectorX(), bounds.getY() - AlignT);
              group.addConnectorPoint(group.getMaxX() + AlignB, group.getConnectorY());
            } else if (sp.isWest()) {
              group.addConnectorPoint(bounds.getX() - AlignB2, group.getConnectorY());
            }
            break;
          default:
            break;
        }
        break;

      case 2:
        switch (side) {
          case 0:
          case 3:
            if (sp.isEast()) {
              group.addConnectorPoint(abx + AlignB, group.getConnectorY());
              group.addConnectorPoint(group.getConnectorX(), group.getMaxY() + AlignT);
            } else if (sp.isNorth()) {
              group.addConnectorPoint(group.getConnectorX(), bounds.getY() - AlignT2);
            } else if (sp.isSouth()) {
              group.addConnectorPoint(group.getConnectorX(), aby + AlignT);
            }
            // Side 0 adds two points at the group's minX - levelSpacing/2: one at the connector y
            // and one at the group's minY.
            if (side == 0) {
              group.addConnectorPoint(group.getMinX() - AlignB, group.getConnectorY());
              group.addConnectorPoint(group.getMinX() - AlignB, group.getMinY());
            }
            break;
          case 1:
            if (sp.isNorth()) {
              group.addConnectorPoint(group.getConnectorX(), bounds.getY() - AlignT2);
            } else if (sp.isSouth()) {
              group.addConnectorPoint(group.getConnectorX(), group.getMaxY() + AlignT);
            } else if (sp.isWest()) {
              group.addConnectorPoint(bounds.getX() - AlignB, group.getConnectorY());
              group.addConnectorPoint(group.getConnectorX(), group.getMaxY() + AlignT);
            }
            break;
          case 2:
            if (sp.isEast()) {
              group.addConnectorPoint(abx + AlignB, group.getConnectorY());
            } else if (sp.isNorth()) {
              group.addConnectorPoint(group.getConnectorX(), bounds.getY() - AlignT2);
              group.addConnectorPoint(bounds.getX() - AlignB, group.getConnectorY());
            } else if (sp.isWest()) {
              group.addConnectorPoint(bounds.getX() - AlignB, group.getConnectorY());
            }
            break;
          default:
            break;
        }
        break;

      case 3:
        switch (side) {
          case 0:
          case 1:
            if (sp.isEast()) {
              group.addConnectorPoint(abx + AlignB2, group.getConnectorY());
            } else if (sp.isSouth()) {
              group.addConnectorPoint(group.getConnectorX(), aby + AlignT);
              group.addConnectorPoint(group.getMinX() - AlignB, group.getConnectorY());
            } else if (sp.isWest()) {
              group.addConnectorPoint(bounds.getX() - AlignB, group.getConnectorY());
            }
            // Side 1 adds two points at minY - nodeSpacing/2: one at the connector x and one at
            // the group's maxX.
            if (side == 1) {
              group.addConnectorPoint(group.getConnectorX(), group.getMinY() - AlignT);
              group.addConnectorPoint(group.getMaxX(), group.getMinY() - AlignT);
            }
            break;
          case 2:
            if (sp.isEast()) {
              group.addConnectorPoint(abx + AlignB2, group.getConnectorY());
            } else if (sp.isNorth()) {
              group.addConnectorPoint(group.getConnectorX(), bounds.getY() - AlignT);
              group.addConnectorPoint(group.getMinX() - AlignB, group.getConnectorY());
            } else if (sp.isWest()) {
              group.addConnectorPoint(group.getMinX() - AlignB2, group.getConnectorY());
            }
            break;
          case 3:
            if (sp.isNorth()) {
              group.addConnectorPoint(group.getConnectorX(), bounds.getY() - AlignT);
            } else if (sp.isSouth()) {
              group.addConnectorPoint(group.getConnectorX(), aby + AlignT);
            } else if (sp.isEast()) {
              group.addConnectorPoint(abx + AlignB2, group.getConnectorY());
              group.addConnectorPoint(group.getConnectorX(), bounds.getY() - AlignT);
            }
            break;
          default:
            break;
        }
        break;

      default:
        break;
    }

    // Reached for every side except -1 and -2, including alignments and sides that added no point.
    group.finishConnector();
  }

  /**
   * Complete the routing of the incoming edge
   */
  protected void finishIncomingEdge(final Bounds bounds,
                                    final SubtreeShape.LayoutBox ad,
                                    final Edge2 edge) {
    // Leaves the path empty; routeEdge later rebuilds it for the parent's out-edges.
    EdgePath path = graph.getEdgePath(edge);
    path.clear();
  }

  /**
   * Routes an edge from the node to one of its children
   * according to the edge style.
   */
  protected void routeEdge(final Bounds bounds,
                           final SubtreeShape.LayoutBox ad,
                           final Edge2 edge) {
    EdgePath path;

    // Style 3 leaves the existing path untouched and does not attach it to the box.
    if (edgeStyle == 3) {
      return;
    }

    path = graph.getEdgePath(edge);
    // Every other style starts from an empty path, so an unlisted style attaches an empty path.
    path.clear();

    switch (edgeStyle) {
      case 1: {
        // In the stacked orientation the edge bends twice on x = 0; side by side it bends twice on
        // y = 0. Example: source (15, 10) and child connector y 80 give (0, 10) then (0, 80).
        Point3 t = graph.getSourcePoint(edge);
        if (alignment != 2 && alignment != 0) {
          path.addPoint(0d, t.y);
          path.addPoint(0d, ad.getConnectorY());
        } else {
          path.addPoint(t.x, 0d);
          path.addPoint(ad.getConnectorX(), 0d);
        }
      }
      break;
      case 2: {
        Point3 t = graph.getSourcePoint(edge);
        if (alignment != 2 && alignment != 0) {
          // Single bend, at the source's x and the child's connector y when stacked, or at the
          // child's connector x and the source's y when side by side.
          path.addPoint(t.x, ad.getConnectorY());
        } else {
          path.addPoint(ad.getConnectorX(), t.y);
        }
      }
      break;
      default:
        break;
    }
    ad.addPath(path);
  }

  public byte getAlignment() {
    return alignment;
  }

  public void setAlignment(byte alignment) {
    this.alignment = alignment;
  }

  public byte getRootAlignment() {
    return rootAlignment;
  }

  public void setRootAlignment(byte rootAlignment) {
    this.rootAlignment = rootAlignment;
  }

  /**
   * For edge style 3 this gives -2, which addConnectorPoints skips. Otherwise the alignment value
   * serves as the side.
   */
  protected byte getInEdgeSide(Node2 node) {
    if (edgeStyle == 3) {
      return -2;
    } else {
      return alignment;
    }
  }

  public byte getEdgeStyle() {
    return edgeStyle;
  }

  public void setEdgeStyle(byte edgeStyle) {
    this.edgeStyle = edgeStyle;
  }

  public double getNodeSpacing() {
    return nodeSpacing;
  }

  public void setNodeSpacing(double nodeSpacing) {
    this.nodeSpacing = nodeSpacing;
  }

  public double getLevelSpacing() {
    return levelSpacing;
  }

  public void setLevelSpacing(double levelSpacing) {
    this.levelSpacing = levelSpacing;
  }

  /**
   * return a Comparator that will sort the edges collection according to the
   * node adjacency nodes at the end of the edge.
   *
   * @return a Comparator for edges adjacency nodes.
   */
  public Comparator getComparator() {
    // Uses the same orientation test as layoutSubtree: stacked layouts order siblings by target
    // center y, side-by-side layouts by center x.
    if (alignment != 0 && alignment != 2) {
      return firstCoordinateComparator;
    }
    return secondCoordinateComparator;
  }

  public Object clone() {
    try {
      // The checked exception is rethrown unchecked, so callers of clone need no throws clause.
      // The static comparators are shared by the copy.
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new RuntimeException(ex.toString());
    }
  }

  static final class SiblingComparator implements Comparator {
    // the sign used in comparison
    private int sign = 1;
    /**
     * When true, compare uses the targets' center y; when false, their center x.
     */
    private final boolean firstCoordinate;

    /**
     * get the sign of this Comparator
     */
    public int getSign() {
      return sign;
    }

    /**
     * set the sign of the Comparator
     */
    public void setSign(int sign) {
      // compare multiplies its -1/0/1 result by this value, so -1 reverses the order.
      this.sign = sign;
    }

    SiblingComparator(boolean firstCoordinate) {
      this.firstCoordinate = firstCoordinate;
    }

    /**
     * Compares the target nodes of two edges by their center coordinate.
     */
    public int compare(Object o1, Object o2) {
      Edge2 e1 = (Edge2) o1;
      Edge2 e2 = (Edge2) o2;
      // Both targets are looked up in the first edge's graph, which is cast to Graph2.
      Graph2 graph = (Graph2) e1.getGraph();

      double c;
      if (firstCoordinate) {
        c = graph.getCenterY(e1.target()) - graph.getCenterY(e2.target());
      } else {
        c = graph.getCenterX(e1.target()) - graph.getCenterX(e2.target());
      }

      // Reduces the difference to -1, 0 or 1 before applying sign. For example, centers 10 and 25
      // give c = -15 and a result of -1 when sign is 1.
      return sign * (c > 0 ? 1 : c < 0 ? -1 : 0);
    }
  }
}
