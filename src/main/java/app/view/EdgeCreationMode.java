package app.view;

import app.graph.model.Edge2;
import app.graph.model.Node2;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/** Mouse handler for creating edges and nodes.
 * 
 * <p>A press on a source node starts a preview edge whose target follows
 * the pointer. Further input either adds bends or places a new target
 * node, which commits the edge. The cancel key aborts the creation while
 * the mouse is up.</p>
 */
public class EdgeCreationMode extends NavigationMode {
  private Node2 pressedNode;
  private boolean readyToStart = true;
  private boolean creating = false;
  private boolean allowBends = true;
  private boolean mouseDown = false;
  private KeyListener cancelKeyListener;
  private int cancelKeyCode = KeyEvent.VK_ESCAPE;
  private PreviewGraph tempGraph = new PreviewGraph();
  private Node2 targetNode;
  private Node2 sourceNode;
  private Edge2 tempEdge;
  private boolean active = false;
  
  public EdgeCreationMode(final GridContext view) {
    super(view);
  }

  public EdgeCreationMode() {
    super();
  }
  
  /** Prepare for a new edge creation. */
  public void reset() {
    this.readyToStart = true;
  }
  
  /** True if bends may be added while dragging.
   * <p>TRUE is the default.</p>
   */
  public void setAllowBends(boolean allowBends) {
    this.allowBends = allowBends;
  }
  
  public boolean isAllowBends() {
    return allowBends;
  }
  
  public void mousePressed(double x, double y) {
    mouseDown = true;
    startEdge(x, y, false);
  }

  /** Start an edge, offsetting its source port to the press location. */
  public void pressAndStart(double x, double y) {
    mouseDown = true;
    startEdge(x, y, true);
  }
  
  void startEdge(double x, double y, boolean drag) {
    if (!readyToStart) {
      return;
    }
    
    RealizedGraph graph = getGraph();

    HitResult result = hitTest(toWorldX(x), toWorldY(y));
    pressedNode = result.getHitNode();
    
    if (pressedNode == null) {
      return;
    }

    if (!acceptsSource(pressedNode, x, y)) {
      onSourceRejected(pressedNode, x, y);
      return;
    }
    
    // A negative cancel key code disables cancelling by key.
    if (cancelKeyListener == null && cancelKeyCode >= 0) {
      cancelKeyListener = new KeyListener() {
        public void keyTyped(KeyEvent e) {
        }
        public void keyPressed(KeyEvent e) {
        }
        public void keyReleased(KeyEvent e) {
          // Cancel only if the mouse is up
          if (!mouseDown && active && e.getKeyCode() == cancelKeyCode) {
            cancel();
          }
          // The listener removes itself after the mode becomes inactive, so a stale listener does
          // not survive a completed edge.
          if (!active) {
            // remove listener
            view.removeKeyListener(this);
            cancelKeyListener = null;
          }
        }
      };
      view.addKeyListener(cancelKeyListener);
    }
    
    this.tempGraph.clear();
    view.addDrawable(tempGraph);
    setActive(true);
    this.sourceNode = tempGraph.addNodeFromModel(
        getSourceRealizerTemplate(graph.getNodeRealizer(pressedNode)));
    this.targetNode =  tempGraph.addNodeFromModel(createTargetNode(x, y));
    this.tempEdge = tempGraph.addEdge(this.sourceNode, this.targetNode, getEdgeRealizerTemplate());
    
    creating = true;
    // All node and edge layers are set to 1 while creating and back to 0 on commit or cancel.
    graph.setAllLayers((byte) 1);
    
    this.view.setViewCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
    
    // Cleared so that repeated presses do not start a second edge; stop and reset set it again.
    readyToStart = false;
    active = true;
    
    if (drag) {
      // Offset the source port to the press location
      Figure f = this.tempGraph.getNodeRealizer(this.sourceNode);
      double cx = toWorldX(x) - f.getCenterX();
      double cy = toWorldY(y) - f.getCenterY();
      this.tempGraph.getEdgeRealizer(this.tempEdge).
        getSourceProvider().setOffsets(cx, cy);
    }
  }

  /** Create the realizer for a new target node, labelled with the next node number. */
  protected Figure createTargetRealizer() {
    // The new node is labelled with the node count plus one, for example "4" when the graph has 3
    // nodes.
    final Figure copy = getGraph().getNodeModel().copy();
    copy.setText(Integer.toString(getGraph().nodeCount() + 1));
    
    return copy;
  }
  
  /** Retrieve the edge realizer to use as a template when creating
   * edges.
   * @return template for creating edges.
   */
  protected ShapeBase getEdgeRealizerTemplate() {
    return getGraph().getEdgeModel().copy();
  }
  
  protected ShapeBase getTempEdgeRealizer() {
    // The preview edge exists only between startEdge and clear, and calls outside that window
    // throw.
    if (this.tempGraph == null || this.tempGraph.edgeCount() < 1) {
      throw new IllegalStateException("EdgeRealizer not yet created!");
    }
    return this.tempGraph.getEdgeRealizer(this.tempEdge);
  }
  
  /**
   * Create the preview realizer for the source node
   * @param pressedRealizer realizer of the pressed node
   */
  protected Figure getSourceRealizerTemplate(Figure pressedRealizer) {
    return pressedRealizer.copy();
  }
  
  /**
   * Create the realizer of the preview target node
   * @param x 
   * @param y 
   */
  protected Figure createTargetNode(double x, double y) {
    StyledShape result = new StyledShape();
    // The preview target has zero size, so the edge ends exactly at the pointer.
    result.setSize(0, 0);
    result.setCenter(x, y);
    result.setShapeType((byte) 0);
    return result;
  }
  
  protected Figure getSourceRealizer() {
    if (this.tempGraph == null || this.tempGraph.edgeCount() < 1) {
      throw new IllegalStateException("Edge not yet created!");
    }
    return this.tempGraph.getNodeRealizer(this.tempEdge.source());
  }
  
  protected Figure getTargetRealizer() {
    if (this.tempGraph == null || this.tempGraph.edgeCount() < 1) {
      throw new IllegalStateException("Edge not yet created!");
    }
    return this.tempGraph.getNodeRealizer(this.tempEdge.target());
  }
  

  public void mouseReleased(double x, double y) {
    mouseDown = false;
    if (!active) {
      return;
    }
    RealizedGraph graph = getGraph();
    ShapeBase realizer = tempGraph.getEdgeRealizer(tempEdge);
    
    int bendCount = realizer.bendCount();
    // While the edge has more bends than its maximum, the release adds a bend and the creation
    // continues.
    if (bendCount > realizer.minBendCount()) {
      Bend drop = realizer.getControlPoint(bendCount - 1);
      realizer.addBend(drop.getX(), drop.getY());

      view.refresh();
      return; //not yet complete
    }
    cancel();
    setActive(false);
    graph.updateAllViews();
    stop();
  }
  
  public void mouseDragged(double x, double y) {
    // Dragging and moving both clear mouseDown, so the cancel key works again once the pointer
    // moves.
    mouseDown = false;
    finishEdge(x, y, true);
  }

  /** Handles hovering behavior for finishEdge mode. */
  public void mouseMoved(double x, double y) {
    mouseDown = false;
    finishEdge(x, y, false);
  }
  
  void finishEdge(double x, double y, boolean dragging) {
    if (!active) {
      return;
    }
    double wx = toWorldX(x);
    double wy = toWorldY(y);
    RealizedGraph graph = getGraph();

    ShapeBase realizer = tempGraph.getEdgeRealizer(tempEdge);
    
    final Figure modelTarget = createTargetRealizer();
    // A permitted drag only moves the last bend; any other move commits a new target node and the
    // real edge, reusing the preview realizer.
    if (dragging && canAddBend(pressedNode, x, y)) {
      if (allowBends) {
        realizer.moveLastBend(wx, wy);
      }
    }
    else {
      modelTarget.setCenter(wx, wy);
      Node2 inode = graph.addNodeFromModel(modelTarget);
      onNodeCreated(inode);
      
      Edge2 iedge = graph.addEdge(pressedNode, inode, realizer);
      graph.setAllLayers((byte) 0);
      this.view.setViewCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
      
      this.view.removeDrawable(tempGraph);
      onEdgeCreated(iedge);
      setActive(false);
      graph.updateAllViews();
      stop();
    }   
  }
  
  /** Test if a bend may be added at the current pointer location.
   * <p>By default, this returns the value of 
   * {@link #isAllowBends()}</p>
   */
  protected boolean canAddBend(Node2 inode, double dx, double dy) {
    return allowBends;
  }

  public void moveTarget(double x, double y) {
    updateTargetPosition(x, y);
  }


  public void stop() {
    if (cancelKeyListener != null) {
      view.removeKeyListener(cancelKeyListener);
      cancelKeyListener = null;
    }
    active = false;
    readyToStart = true;
    super.stop();
  }

  protected void onTargetMoved(double x, double y) {
  }

  protected void onEdgeCreated(Edge2 edge) {
  }

  protected void onNodeCreated(Node2 node) {
  }

  protected void cancel() {
    tempGraph.clear();
    this.creating = false;
    if (cancelKeyListener != null) {
      view.removeKeyListener(cancelKeyListener);
      cancelKeyListener = null;
    }
    getGraph().setAllLayers((byte) 0);
    this.view.setViewCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
    
    this.view.removeDrawable(tempGraph);
    this.view.refresh();
    setActive(false);
    stop();
  }
  /** Test if edge creation is able to proceed with this source node. */
  protected boolean acceptsSource(Node2 inode, double x, double y) {
    return true;
  }
  
  protected void onSourceRejected(Node2 inode, double x, double y) {
  }

  public int getCancelKeyCode() {
    return cancelKeyCode;
  }

  public void setCancelKeyCode(int cancelKeyCode) {
    this.cancelKeyCode = cancelKeyCode;
  }

  /** Cancel the edge creation if the mode is running. */
  public void stopWithCheck() throws UnsupportedOperationException {
    if (isRunning()) {
      cancel();
    }
  }

  /** Move the preview target node to the pointer. */
  public void updateTargetPosition(double x, double y) {
    if (!active) {
      return;
    }
    double wx = toWorldX(x);
    double wy = toWorldY(y);
    tempGraph.getNodeRealizer(targetNode).setCenter(wx, wy);
    
    onTargetMoved(wx, wy);
    view.refresh();    
  }
  
  static class PreviewGraph extends RealizedGraph implements GraphListener {
    @Override
    public void paint(final Graphics2D gr) {
      if (edgeCount() > 0) {
        this.getEdgeRealizer(firstEdge()).paint(gr);
      }
    }
    
    @Override
    public Rectangle getBounds() {
      return computeBounds();
    }
  };
  
}
