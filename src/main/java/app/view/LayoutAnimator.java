/*
 * Animates a graph from its current geometry to a SourceLayout. start resizes nodes and copies
 * label and port offsets at once, records each node's starting position, and for each edge
 * reconciles the current bends with the layout's bends, inserting projected bends or planning to
 * flatten surplus ones, then stores each bend's total displacement. update interpolates node
 * positions, moves bends by the share of progress since the last call, and pans or zooms the view;
 * at 1 it copies the final layout. start must run before update, node and edge cursor order must
 * not change in between, and stop restores the view's preferred size.
 */
package app.view;

import app.animation.Animation;
import app.animation.AnimationRunner;
import app.animation.AnimationUtils;
import app.geom.Geometry;
import app.geom.NodeBox;
import app.geom.Point3;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.layout.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.layout.Bounds;
import app.graph.layout.EdgeLabel;
import app.graph.layout.EdgeLabelLayouter;
import app.graph.layout.NodeLayout;
import app.graph.layout.EdgePath;
import app.graph.layout.SourceLayout;
import app.graph.layout.GraphLayoutUtils;
import app.graph.layout.LayoutModel;
import app.graph.layout.NodeLabel;
import app.util.DebugLog;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

/** Apply a SourceLayout to a RealizedGraph.
 * 
 * <p>By default the layout will be applied directly to the RealizedGraph
 * instance, and may be animated between the current and final layouts.</p>
 */
public class LayoutAnimator implements Animation {

  /** Graph being updated */
  RealizedGraph graph;
  /** New graph layout */
  SourceLayout graphLayout;
  
  /** Starting center */
  Point2D initialCenter;
  /** Ending center */
  Point2D targetCenter;
  /** Starting zoom */
  double initialZoom;
  /** Ending zoom */
  double targetZoom;
  /**
   * Value last passed to update, starting at 0; bends move by the difference between the new value
   * and this one, so their shifts over a run add up to the full displacement.
   */
  double progress;
  
  /** If not null, the view is centered on this node */
  Node2 focusNode;
  /** Whether to pan and zoom to fit the result. */
  boolean fitToView = false;
  /** Destination view */
  GridContext view; 
  /** Duration of animation, in milliseconds */
  long duration;
  private boolean animate = true;
  /**
   * Preferred view size captured in start, before the view is shrunk, and put back by stop.
   */
  int viewWidth;
  int viewHeight;
  /** Preserve the viewing area in case the animation places
   * the graph outside this area.
   */
  private boolean keepViewport = false;
  
  /** Create runner from view and layout. */
  public LayoutAnimator(final GridContext view, SourceLayout graphLayout) {
    // The graph is read from the view once here, and the default duration is 300 milliseconds.
    this.graph = view.getGraph();
    this.view = view;
    this.graphLayout = graphLayout;
    this.duration = 300;
  }
  
  /** True if animation is to be run.
   * If false, the layout will be set immediately at the end.
   */
  public boolean isAnimate() {
    return animate;
  }

  /** Set true if animation is to be run.
   * If false, the layout will be set immediately at the end.
   */
  public void setAnimate(boolean animate) {
    this.animate = animate;
  }
  
  /** Milliseconds to steadily animate update. */
  public long getDuration() {
    return duration;
  }

  /** Milliseconds to steadily animate update. */
  public void setDuration(long duration) {
    this.duration = duration;
  }

  /** Center the view on a node while the layout is applied. */
  public void setFocusNode(Node2 focusNode) {
    this.focusNode = focusNode;
  }

  /** Fit graph to view while the layout is applied.
   *  The focus node, if set, takes precedence.
   */
  public void setFitToView(boolean fitToView) {
    this.fitToView = fitToView;
  }
  
  public void start() {
    // Recorded before any view change so update can interpolate the center from it.
    initialCenter = view.getCenter();
    progress = 0;
    viewWidth = view.getPreferredSize().width;
    viewHeight = view.getPreferredSize().height;
    
    // Do two passes, first nodes, then edges
    initialNodeX = new double[graph.nodeCount()];
    initialNodeY = new double[graph.nodeCount()];
    int counter = 0;
    NodeCursor nodes = graph.nodes();
    while(nodes.ok()) {
      final Node2 node = nodes.node();
      NodeLayout layoutBounds = graphLayout.getNodeLayout(nodes.node());
      double width = graph.getNodeWidth(node);
      double height = graph.getNodeHeight(node);
      // Node sizes jump to the layout size rather than animating, and the starting position below
      // is read after the resize.
      if (layoutBounds.getWidth() != width || layoutBounds.getHeight() != height) {
        graph.setNodeSize(node, layoutBounds.getWidth(), layoutBounds.getHeight());
      }
      initialNodeX[counter] = graph.getNodeX(node);
      initialNodeY[counter] = graph.getNodeY(node);
      NodeLabel[] layout = graphLayout.nodeLabels(node);
      // Only the first layout label's offset is applied, to the node's label.
      if (layout != null && layout.length > 0) {
        // Place labels
        graph.getNodeRealizer(node).getLabel().setOffset(layout[0].offset());
      }
      nodes.next();
      counter++;
    }
    
    edgeBendX = new double[graph.edgeCount()][];
    edgeBendY = new double[graph.edgeCount()][];
    int edgeIndex = 0;
    bendIndexMap = new int[graph.edgeCount()][];
    Rectangle2D.Double bounds = new Rectangle2D.Double();
    EdgeCursor e = graph.edges();
    while (e.ok()) {
      final Edge2 edge = e.edge();
      ShapeBase realizer = graph.getEdgeRealizer(edge);
      realizer.growBounds(bounds);
      EdgePath edgeLayout = graphLayout.getEdgePath(edge);
      
      if (edgeLayout == null) {
        DebugLog.log((Object) ("edgelayout is null! " + edge));
        // Without a path the existing bends keep their positions.
        edgeBendX[edgeIndex] = new double[realizer.bendCount()];
        edgeBendY[edgeIndex] = new double[realizer.bendCount()];
      }
      else {
        final int oldBendCount = realizer.bendCount();
        final int newBendCount = edgeLayout.size();
        Point3 p;
  
        // Handle changes in number of bends
        p = edgeLayout.start();
        // Port offsets take the layout's values immediately instead of being interpolated.
        realizer.getSourceProvider().setOffsets(p.getX(), p.getY());
        p = edgeLayout.end();
        realizer.getTargetProvider().setOffsets(p.getX(), p.getY());
        
        // More layout bends than existing ones: each existing bend is matched to a layout bend,
        // the unmatched layout bends get new bends inserted on the current path so the shape does
        // not change at first, and then every bend gets its displacement.
        if (newBendCount > oldBendCount) {
          edgeBendX[edgeIndex] = new double[newBendCount];
          edgeBendY[edgeIndex] = new double[newBendCount];
          bendIndexMap[edgeIndex] = new int[newBendCount];
          Arrays.fill(bendIndexMap[edgeIndex], -1);
          int layoutIndex = 0;
          int bendIndex = 0;
          int bendTotal = realizer.bendCount();
          
          while (bendIndex < bendTotal) {
            // Figure out which new bend point is closest to this old one
            p = realizer.pointAt(bendIndex);
            // The last argument reserves room for the old bends still to place; with 2 old bends
            // and 4 layout points the first search covers layout 0 to 2, and the next starts just
            // after the match, so matches stay in order and distinct.
            layoutIndex = findClosestBend(p, edgeLayout, layoutIndex, bendTotal - bendIndex - 1);
            
            // Apply p to this bend
            bendIndexMap[edgeIndex][layoutIndex] = bendIndex++;
            
            layoutIndex++;
          }
          
          // Each run of -1 entries between two matched layout positions is filled by
          // bendEdgeRange, and the call after the loop fills the run after the last match up to
          // the target end.
          int previousValid = -1;
          for (int c = 0; c < bendIndexMap[edgeIndex].length; c++) {
            if (bendIndexMap[edgeIndex][c] > -1) {
              bendEdgeRange(realizer, edgeLayout, edgeIndex, previousValid, c);
              previousValid = c;
            }
          }
          bendEdgeRange(realizer, edgeLayout, edgeIndex, previousValid, newBendCount);
          
          // Now compute bend deltas
          int b = 0;
          Bend bend;
          for (BendCursor c = realizer.bendCursor(); c.ok(); c.next(), b++) {
            p = edgeLayout.pointAt(b);
            bend = c.bend();
            edgeBendX[edgeIndex][b] = p.x - bend.getX();
            edgeBendY[edgeIndex][b] = p.y - bend.getY();
          }
          
          // The map only served the insertion step, so it is dropped.
          bendIndexMap[edgeIndex] = null;
        }
        else if (newBendCount < oldBendCount) {
          edgeBendX[edgeIndex] = new double[oldBendCount];
          edgeBendY[edgeIndex] = new double[oldBendCount];
          bendIndexMap[edgeIndex] = new int[oldBendCount];
          
          Arrays.fill(bendIndexMap[edgeIndex], -1);
          int bendIndex = 0;
          int layoutIndex = 0;
          while (layoutIndex < newBendCount) {
            p = edgeLayout.pointAt(layoutIndex);
            // Figure out which old bend this one could go with
            bendIndex = findClosestBend(p, realizer, bendIndex, newBendCount - layoutIndex - 1);
            // In this branch the map is indexed by existing bend and holds the layout index.
            bendIndexMap[edgeIndex][bendIndex] = layoutIndex++;
            Bend bend = realizer.getControlPoint(bendIndex);
            edgeBendX[edgeIndex][bendIndex] = p.getX() - bend.getX();
            edgeBendY[edgeIndex][bendIndex] = p.getY() - bend.getY();
            bendIndex++;
          }
          int previous = -1;
          for (int c = 0; c < bendIndexMap[edgeIndex].length; c++) {
            if (bendIndexMap[edgeIndex][c] > -1) {
              bendEdgeRangeReversed(edgeLayout, realizer, edgeIndex, previous, c);
              previous = c;
            }
          }
          bendEdgeRangeReversed(edgeLayout, realizer, edgeIndex, previous, realizer.bendCount());
        }
        else {
          // Same count: bends pair with layout points by position.
          edgeBendX[edgeIndex] = new double[oldBendCount];
          edgeBendY[edgeIndex] = new double[oldBendCount];
          int b = 0;
          Bend bend;
          for (BendCursor c = realizer.bendCursor(); c.ok(); c.next(), b++) {
            p = edgeLayout.pointAt(b);
            bend = c.bend();
            edgeBendX[edgeIndex][b] = p.getX() - bend.getX();
            edgeBendY[edgeIndex][b] = p.getY() - bend.getY();
          }
        }
  
        // Now place labels along the edges
        EdgeLabel[] graphLabels = graph.edgeLabels(edge);
        EdgeLabel[] templateLabels = graphLayout.edgeLabels(edge);
        // Offsets are copied at once by index; each graph edge label takes the offset of the
        // layout label at the same position.
        if (graphLabels != null && templateLabels != null) {
          for (int c = 0; c < graphLabels.length; c++) {
            graphLabels[c].setOffset(templateLabels[c].offset());
          }
        }
      }
      e.next();
      edgeIndex++;
    }
    
    // Compute target viewport 
    Rectangle bound2;
    bound2 = null;
    Rectangle2D bounds2 = null;
    // A focus node takes precedence over fitToView and keepViewport; its layout center becomes the
    // target, and update pans toward it without zooming.
    if (focusNode != null) {
      // Center on the focus node
      NodeLayout layoutBounds = graphLayout.getNodeLayout(focusNode);
      targetCenter = new Point2D.Double(
          layoutBounds.getX() + layoutBounds.getWidth() * 0.5,
          layoutBounds.getY() + layoutBounds.getHeight() * 0.5);
    }
    else if (fitToView) {
      // The preferred size is set to a fixed small size before validation so that visible-rect and
      // zoom calculations start from the size the container gives; stop puts the original back.
      view.setPreferredSize(new Dimension(21, 31));
      view.validate();
      // A negative width tells computeBounds to seed the rectangle from the first node instead of
      // growing it from the origin.
      bound2 = new Rectangle(0, 0, -1, -1);
      bounds2 = computeBounds(graph, graphLayout, bound2);
      targetCenter = new Point2D.Double(bounds2.getX() + bounds2.getWidth() * 0.5,
          bounds2.getY() + bounds2.getHeight() * 0.5);
      
      // The zoom that fits the new bounds is found by applying them, reading the zoom, then
      // restoring the old visible area and zoom, so the change itself happens gradually in update.
      Rectangle visibleRect = view.getVisibleRect();
      initialZoom = view.getZoom();
      view.setVisibleRect(bound2);
      targetZoom = view.getZoom();
      view.setVisibleRect(visibleRect);
      view.setZoom(initialZoom);
    }
    else if (keepViewport) {
      // No target center is set, so update neither pans nor zooms.
      view.setPreferredSize(new Dimension(21, 31));
      view.validate();
    }
    else {
      // Set view to bounds
      bound2 = new Rectangle(0, 0, -1, -1);
      if (bound2 != null) {
        bounds2 = computeBounds(graph, graphLayout, bound2);
        view.setPreferredSize(new Dimension(21, 31));
        view.validate();
        
        view.setVisibleRect(bound2);
      }
    }
  }
  
  double[] initialNodeX;
  double[] initialNodeY;

  double[][] edgeBendX;
  double[][] edgeBendY;
  /** Mapping from bend to other bend index. */
  int[][] bendIndexMap;
  
  /**
   * Adds bends for layout indices strictly between previousValid and c, which have no matched old
   * bend. Each goes to the point nearest its layout position on the segment bounding the gap: from
   * the source port (source center plus start offset) when previousValid is -1, else the old bend
   * mapped there, to the target port when c equals the path size, else the old bend mapped at c.
   * An adjacent or empty range returns early.
   */
  private void bendEdgeRange(final ShapeBase realizer, final EdgePath edgeLayout, int edgeIndex, int previousValid, int c) {
    if (previousValid >= c - 1) {
      return;
    }
    Point3 start;
    Point3 end;
    if (-1 == previousValid) {
      Figure source = realizer.getSourceFigure(); 
      Point3 p = realizer.start();
      start = new Point3(
          p.getX() + source.getCenterX(),
          p.getY() + source.getCenterY());
    }
    else {
      start = realizer.pointAt(bendIndexMap[edgeIndex][previousValid]);
    }
    if (edgeLayout.size() == c) {
      Figure target= realizer.getTargetFigure();
      Point3 p2 = realizer.end();
      end = new Point3(
          p2.getX() + target.getCenterX(),
          p2.getY() + target.getCenterY());
    }
    else {
      end = realizer.pointAt(bendIndexMap[edgeIndex][c]);
    }
    Point3 p3;
    Bend p2;
    // With no bends, or a gap at the tail, new bends are appended in order; otherwise they are
    // inserted relative to the bend mapped at c. A null result stops the loop.
    if (realizer.bendCount() == 0 || edgeLayout.size() == c) {
      for (int i = previousValid + 1; i < c; i++) {
        Point3 bend = edgeLayout.pointAt(i);
        p3 = nearestPoint(bend, start, end);
        if (null == realizer.addBend(p3.getX(), p3.getY())) {
          break;
        }
      }
    }
    else {
      // Insert new bends next to the mapped bend
      p2 = realizer.getControlPoint(bendIndexMap[edgeIndex][c]);
      for (int i = previousValid + 1; i < c; i++) {
        p3 = nearestPoint(edgeLayout.pointAt(i), start, end);
        if (null == realizer.insertPoint(p3.getX(), p3.getY(), p2, 1)) {
          break;
        }
      }
    }
  }
  /**
   * Counterpart for surplus old bends: for existing bend indices strictly between previousValid
   * and c, stores the displacement from each bend to its nearest point on the segment bounding the
   * gap. Those ends come from the layout, not the graph: a port end is the layout node's center
   * plus the path's start or end offset, and an inner end is the layout point mapped to the
   * neighboring bend.
   */
  private void bendEdgeRangeReversed(final EdgePath edgeLayout, final ShapeBase realizer,
      int edgeIndex, int previousValid, int c) {
    if (previousValid >= c - 1) {
      return;
    }
    Point3 start;
    Point3 end;
    if (-1 == previousValid) {
      Bounds layoutBounds = graphLayout.getNodeLayout(realizer.getEdge().source());
      Point3 p = edgeLayout.start();
      start = new Point3(
        p.getX() + layoutBounds.getX() + layoutBounds.getWidth() * 0.5,
        p.getY() + layoutBounds.getY() + layoutBounds.getHeight() * 0.5);
    }
    else {
      start = edgeLayout.pointAt(bendIndexMap[edgeIndex][previousValid]);
    }
    if (realizer.bendCount() == c) {
      Bounds layoutBounds = graphLayout.getNodeLayout(realizer.getEdge().target());
      Point3 p2 = edgeLayout.end();
      end = new Point3(
        p2.getX() + layoutBounds.getX() + layoutBounds.getWidth() * 0.5,
        p2.getY() + layoutBounds.getY() + layoutBounds.getHeight() * 0.5);
    }
    else {
      end = edgeLayout.pointAt(bendIndexMap[edgeIndex][c]);
    }
    for (int i = previousValid + 1; i < c; i++) {
      Bend bend = realizer.getControlPoint(i);
      Point3 p3 = nearestPointAt(bend.getX(), bend.getY(), start, end);
      edgeBendX[edgeIndex][i] = p3.getX() - bend.getX();
      edgeBendY[edgeIndex][i] = p3.getY() - bend.getY();
    }
  }
  
  
  /** Find the closest layout bend at or after start, leaving room for the remaining bends. */
  private int findClosestBend(final Point3 p, final EdgePath edgeLayout,
      int start, int remainingOldBends) {
    // The loop stops once fewer than remainingOldBends layout points would remain after i; with
    // size 5, start 1 and 2 remaining, only 1 and 2 are tried. If no index qualifies, start is
    // returned. Squared distance keeps the ordering without a square root.
    double minDif = Double.MAX_VALUE;
    int bestIndex = start;
    int limit = edgeLayout.size();
    for (int i = start; i + remainingOldBends < limit && i < limit; i++) {
      final Point3 t = edgeLayout.pointAt(i);
      final double dx = p.getX() - t.getX();
      final double dy = p.getY() - t.getY();
      final double dif = dx * dx + dy * dy;
      if (minDif > dif) {
        minDif = dif; 
        bestIndex = i;
      }
    }
    return bestIndex;
  }

  /** Find the closest existing bend at or after start, leaving room for the remaining bends. */
  private int findClosestBend(final Point3 p, final ShapeBase realizer,
      int start, int remainingNewBends) {
    // Same search over existing bends, reserving room for the layout bends still to place.
    double minDif = Double.MAX_VALUE;
    int bestIndex = start;
    int limit = realizer.bendCount();
    for (int i = start; i + remainingNewBends < limit && i < limit; i++) {
      final Point3 t = realizer.pointAt(i);
      final double dx = p.getX() - t.getX();
      final double dy = p.getY() - t.getY();
      final double dif = dx * dx + dy * dy;
      if (minDif > dif) {
        minDif = dif; 
        bestIndex = i;
      }
    }
    return bestIndex;
  }

  /** Compute proposed bounds of a graph, including its labels. */
  protected Rectangle2D computeBounds(final Graph2 graph2, SourceLayout layout, Rectangle2D bounds) {

    // Mutates and returns the given rectangle, covering each node box, each node label box placed
    // by its layout model, both edge ports as node center plus offset, every bend and each edge
    // label box; edges without a path are skipped together with their labels.
    NodeCursor nc = graph2.nodes();
    while(nc.ok()) {
      NodeLayout b = layout.getNodeLayout(nc.node());
      // A negative width marks an empty rectangle, so the first node's box replaces it instead of
      // being joined to it.
      if (bounds.getWidth() < 0) {
        bounds.setFrame(b.getX(), b.getY(), b.getWidth(), b.getHeight());
      }
      bounds.add(b.getX(), b.getY());
      bounds.add(b.getX() + b.getWidth(), b.getY() + b.getHeight());
      NodeLabel[] nodeLabels = layout.nodeLabels(nc.node());

      if (nodeLabels != null && nodeLabels.length > 0) {
        LayoutModel model;
        NodeBox model2;
        for (int c = 0; c < nodeLabels.length; c++) {
          model = nodeLabels[c].layoutModel();
          model2 = nodeLabels[c].box();
          Point3 p = model.place(model2, b, nodeLabels[c].offset());
          bounds.add(p.x, p.y);
          bounds.add(p.x + model2.width, p.y + model2.height);
        }
      }
      
      nc.next();
    }
    EdgePath edga;
    EdgeCursor ec = graph2.edges();
    while (ec.ok()) {
      EdgeLabel[] labels = layout.edgeLabels(ec.edge());
      
      edga = layout.getEdgePath(ec.edge());
      if (edga == null) {
        ec.next();
        continue;
      }
      NodeLayout sb = layout.getNodeLayout(ec.edge().source());
      NodeLayout tb = layout.getNodeLayout(ec.edge().target());
      bounds.add(sb.getX() + sb.getWidth() * 0.5+ edga.start().x, sb.getY() + sb.getHeight() * 0.5 + edga.start().y);
      bounds.add(tb.getX() + tb.getWidth() * 0.5 + edga.end().x, tb.getY() + tb.getHeight() * 0.5 + edga.end().y);
      for (int i = 0; i < edga.size(); i++) {
        Point3 p = edga.pointAt(i);
        bounds.add(p.x, p.y);
      }

      if (labels != null && labels.length > 0) {
        EdgeLabelLayouter model;
        NodeBox model2;
        Point3 p;
        for (int c = 0; c < labels.length; c++) {
          model = labels[c].layouter();
          model2 = labels[c].box();
          p = model.place(model2, edga, sb, tb, labels[c].offset());
          bounds.add(p.x, p.y);
          bounds.add(p.x + model2.width, p.y + model2.height);
        }
      }
      
      ec.next();
    }
    return bounds;
  }
 
  /** Apply the state at the given progress, from 0 to 1. */
  public void update(double value) {
    // Nodes are set absolutely from their stored start and the layout, while bends move by delta
    // times their total displacement; going from 0.25 to 0.5, a bend with a 40-unit displacement
    // moves 10.
    double delta = value - progress;
    double rest = 1 - value;
    
    progress = value;
    if (value < 1.0) {
      int c = 0;
      // The counters follow cursor order, which must match the order used when start filled the
      // arrays.
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next(), c++) {
        Bounds layoutBounds = graphLayout.getNodeLayout(nc.node());
        Figure f = graph.getNodeRealizer(nc.node());
        f.setX(initialNodeX[c] *rest + value * layoutBounds.getX());
        f.setY(initialNodeY[c] *rest + value * layoutBounds.getY());
      }
      int b = 0;
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next(), b++) {
        ShapeBase realizer = graph.getEdgeRealizer(ec.edge());
        int bendIndex = 0;
        for (BendCursor bc = realizer.bendCursor(); bc.ok(); bc.next(), bendIndex++) {
          bc.bend().translate(delta * this.edgeBendX[b][bendIndex], delta * this.edgeBendY[b][bendIndex]);
        }
      }
    }
    else {
      // At 1 the final layout is copied outright, so the end state does not depend on summed
      // increments.
      GraphLayoutUtils.copyLayout(graph, graphLayout);
    }
    
    if (focusNode != null) {
      view.setCenter(rest * initialCenter.getX() + value * targetCenter.getX(), 
          rest * initialCenter.getY() + value * targetCenter.getY());
    }
    else if (fitToView) {
      // Pan and zoom concurrently
      view.setCenter(rest * initialCenter.getX() + value * targetCenter.getX(), 
          rest * initialCenter.getY() + value * targetCenter.getY());
      // Only fitToView interpolates zoom; keepViewport and the plain case leave the view alone
      // here.
      view.setZoom(rest * initialZoom + value * targetZoom);
    }
  }

  /** Restore the original view size after the animation */
  public void stop() {
    // Set view size back to its original
    view.setPreferredSize(new Dimension(viewWidth, viewHeight));
    view.update();
    view.validate();
  }
  
  /** Plays the update, animated or not. */
  public void play() {
    AnimationRunner runner = new AnimationRunner();
    runner.setView(this.view);
    if (animate) {
      runner.play(AnimationUtils.wrap(this));
    }
    else {
      runner.play(this);
    }
  }
  

  /** Manually apply the final layout. */
  protected static void applyLayout(RealizedGraph graph, SourceLayout layout) {
    // Sets node positions and edge ports from the layout without animation; bends move only up to
    // the smaller of the existing bend count and the path size, so none are added or removed.
    Figure figure;
    
    // Set all node positions
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      figure = graph.getNodeRealizer(nc.node());
      Bounds bounds = layout.getNodeLayout(nc.node());
      figure.setX(bounds.getX());
      figure.setY(bounds.getY());
    }
    
    // Set all edge bends
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgePath p = layout.getEdgePath(ec.edge()) ;
      ShapeBase realizer = graph.getEdgeRealizer(ec.edge());
      
      realizer.setStart(p.start());
      realizer.setEnd(p.end());
      
      int c = 0;
      for (BendCursor bc = realizer.bendCursor(); bc.ok() && c < p.size(); bc.next(), c++) {
        Point3 bend = p.pointAt(c);
        bc.bend().moveTo(bend.getX(), bend.getY());
      }
    }
  }
  
  private static Point3 nearestPoint(final Point3 point,
      final Point3 start, final Point3 end) {
    return Geometry.nearestPoint(point.getX(), point.getY(), start.getX(),
          start.getY(), end.getX(), end.getY());
  }

  private static Point3 nearestPointAt(final double x, final double y, final Point3 start,
      final Point3 end) {
    return Geometry.nearestPoint(x, y, start.getX(),
          start.getY(), end.getX(), end.getY());
  }

  public boolean isKeepViewport() {
    return keepViewport;
  }

  public void setKeepViewport(boolean keepViewport) {
    this.keepViewport = keepViewport;
  }
  
  
}
