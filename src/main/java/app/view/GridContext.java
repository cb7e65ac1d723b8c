package app.view;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import app.graph.model.EdgeCursor;
import app.graph.model.NodeCursor;

/**
 * The component that shows a graph. It maps world coordinates to its own by a zoom factor and a
 * view point, the world point at its upper left corner. It paints the background, the
 * secondary layers, the edges, the nodes, the drawables of the graph and its own drawables, in
 * that order.
 */
public class GridContext extends JComponent implements GraphView {
  private final RealizedGraph graph;
  /**
   * View = (world - view point) * zoom: with zoom 2 and view point (100, 0), world x 105 shows at
   * view x 10.
   */
  private double zoom = 1;
  private double viewX;
  private double viewY;
  private LabelPainter backgroundRenderer;
  private double gridResolution;
  private final List drawables = new ArrayList();
  private final List underlays = new ArrayList();

  public GridContext(RealizedGraph graph) {
    this.graph = graph;
    graph.addView(this);
    backgroundRenderer = new LabelBackground(this);
    setPreferredSize(new Dimension(500, 500));
    setSize(500, 500);
  }

  public RealizedGraph getGraph() {
    return graph;
  }

  public double getZoom() {
    return zoom;
  }

  public void setZoom(double zoom) {
    this.zoom = zoom;
    repaint();
  }

  /** The world point shown at the upper left corner. */
  public Point getViewPoint() {
    // Floored, so a view point of -0.5 gives -1, not 0 as a plain cast would.
    return new Point((int) Math.floor(viewX), (int) Math.floor(viewY));
  }

  public void setViewPoint(double x, double y) {
    viewX = x;
    viewY = y;
    repaint();
  }

  /** The world point shown at the middle of the view. */
  public java.awt.geom.Point2D getCenter() {
    // Half the size over the zoom: a view 500 wide at zoom 2 spans 250 world units, so the center
    // is viewX + 125.
    return new java.awt.geom.Point2D.Double(viewX + getWidth() / 2.0 / zoom, viewY + getHeight() / 2.0 / zoom);
  }

  /** Scrolls the view so that the world point shows at its middle. */
  public void setCenter(double x, double y) {
    viewX = x - getWidth() / 2.0 / zoom;
    viewY = y - getHeight() / 2.0 / zoom;
    repaint();
  }

  /** Zooms and scrolls so that the world rectangle fills the view. */
  public void setVisibleRect(Rectangle r) {
    if (r.width > 0 && r.height > 0) {
      // The smaller ratio keeps the whole rectangle visible: a 500 by 500 view and a 1000 by 250
      // rectangle give zoom 0.5. An empty rectangle keeps the zoom and is only centered.
      zoom = Math.min(getWidth() / (double) r.width, getHeight() / (double) r.height);
    }
    setCenter(r.getCenterX(), r.getCenterY());
  }

  /** Sets the world area the view can show: its size at the zoom becomes the preferred size. */
  public void setWorldRect(int x, int y, int width, int height) {
    // The preferred size uses the zoom of this call; a later zoom change does not update it.
    setPreferredSize(new Dimension((int) Math.ceil(width * zoom), (int) Math.ceil(height * zoom)));
    revalidate();
  }

  public Dimension getCanvasSize() {
    return getSize();
  }

  public LabelPainter getBackgroundRenderer() {
    return backgroundRenderer;
  }

  public void setBackgroundRenderer(LabelPainter renderer) {
    backgroundRenderer = renderer;
    repaint();
  }

  public void addDrawable(GraphListener d) {
    drawables.add(d);
    repaint();
  }

  public void removeDrawable(GraphListener d) {
    drawables.remove(d);
    repaint();
  }

  /** The drawables painted over the graph. */
  public List getDrawables() {
    return drawables;
  }

  /** The drawables painted under the graph, over the background. */
  public List getSecondaryLayers() {
    return underlays;
  }

  public double toWorldX(double x) {
    return viewX + x / zoom;
  }

  public double toWorldY(double y) {
    return viewY + y / zoom;
  }

  public int toViewX(double x) {
    // Rounded to the nearest pixel, while toWorld is exact, so a round trip can move a point by up
    // to half a pixel.
    return (int) Math.round((x - viewX) * zoom);
  }

  public int toViewY(double y) {
    return (int) Math.round((y - viewY) * zoom);
  }

  /** The distance of the grid points that edits snap to; 0 for none. */
  public double getGridResolution() {
    return gridResolution;
  }

  public void setGridResolution(double r) {
    gridResolution = r;
  }

  /** Puts an empty border of the given widths around the view. */
  public void setMargins(int vertical, int horizontal) {
    setBorder(javax.swing.BorderFactory.createEmptyBorder(vertical, horizontal, vertical, horizontal));
  }

  public void setViewCursor(java.awt.Cursor cursor) {
    setCursor(cursor);
  }

  public void refresh() {
    repaint();
  }

  public void update() {
    repaint();
  }

  public void repaintRegion(double x, double y, double width, double height) {
    // One pixel before and three more in size cover rounding at both ends and anti-aliased pixels
    // at the border.
    repaint(toViewX(x) - 1, toViewY(y) - 1, (int) Math.ceil(width * zoom) + 3,
        (int) Math.ceil(height * zoom) + 3);
  }

  protected void paintComponent(Graphics g) {
    // A copy, so the transform and hints set in paintView never reach the caller's graphics;
    // disposed in finally even if painting throws.
    Graphics2D g2 = (Graphics2D) g.create();
    try {
      Rectangle clip = g2.getClipBounds();
      // Without a clip the whole component is painted.
      if (clip == null) {
        clip = new Rectangle(0, 0, getWidth(), getHeight());
        g2.setClip(clip);
      }
      paintView(g2, clip);
    } finally {
      g2.dispose();
    }
  }

  /** Paints the given part, in view coordinates, of the view onto the graphics. */
  public void paintView(Graphics2D g, Rectangle clip) {
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    AffineTransform t = g.getTransform();
    // Scale first, then translate, so the world point (viewX, viewY) lands at the component's
    // origin.
    g.scale(zoom, zoom);
    g.translate(-viewX, -viewY);
    if (backgroundRenderer != null) {
      backgroundRenderer.paint(g, clip.x, clip.y, clip.width, clip.height);
    }
    for (int i = 0; i < underlays.size(); i++) {
      ((GraphListener) underlays.get(i)).paint(g);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      graph.getEdgeRealizer(ec.edge()).paint(g);
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Figure f = graph.getNodeRealizer(nc.node());
      // Handles are drawn after the node, so they lie over it.
      f.paintPreservingState(g);
      if (f.isSelected()) {
        f.paintHandles(g);
      }
    }
    // The drawables registered with the graph, such as running effects, show in all its views.
    for (app.graph.model.BendCursor c = graph.graphListenerCursor(); c.ok(); c.next()) {
      ((GraphListener) c.current()).paint(g);
    }
    for (int i = 0; i < drawables.size(); i++) {
      ((GraphListener) drawables.get(i)).paint(g);
    }
    // Restores the transform the caller passed in.
    g.setTransform(t);
  }
}
