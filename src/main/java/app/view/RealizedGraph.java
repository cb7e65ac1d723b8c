/*
 * Pairs every node with a Figure, held by NodeImpl, and every edge with a ShapeBase, held by
 * RealizedEdge, on top of the layout graph it extends. New elements start from the node and edge
 * models: the add methods insert a copy() of the prototype and fire a graph event only while
 * isFiring() holds. Bounds, layers, selection and translation walk the node, edge and bend cursors
 * and ask each figure, shape or bend, while bulk selection changes are bracketed by beginUpdate
 * and endUpdate. Separate lists hold views, graph listeners, observers and property listeners, and
 * one change listener receives fireNodesChanged and fireEdgesChanged.
 */
package app.view;

import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.GraphEvent;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.view.hierarchy.GraphHelper;

import java.awt.Rectangle;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A graph which manages node figures and edge shapes besides its
 * topology (model).
 */
public class RealizedGraph extends app.graph.layout.Graph2 {

  /**
   * Prototype for new nodes; the add methods call copy() on it rather than inserting it, and
   * setNodeModel only affects nodes added afterwards.
   */
  private Figure nodeModel;
  private ShapeBase edgeModel;
  /**
   * Holds GraphView instances; getActiveView falls back to its first entry, and updateAllViews and
   * repaintViewsRegion walk all of them.
   */
  private DoublyLinkedList viewListeners;
  private DoublyLinkedList graphListeners;
  private GraphView activeView;
  private URL url;
  private GraphHelper hierarchyManager;
  /**
   * Only one change listener is kept: setChangeListener replaces it, and addEventSink installs any
   * sink that implements GraphListener.
   */
  private GraphListener changeListener;
  /**
   * Observers get onNodeChanged from fireUserObjectChanged, while eventListeners below get
   * onPropertyChanged from firePropertyChanged.
   */
  private ArrayList graphObservers;
  private ArrayList eventListeners;

  /** Creates the registry object used by this graph. */
  protected app.graph.util.Registries.Registry createRenderer() {
    // The registry this graph uses is a RenderContext.Factory.
    return new RenderContext.Factory();
  }

  /** Creates a new empty graph with default node and edge models. */
  public RealizedGraph() {
    // Default models are a StyledShape for nodes and a PolylineShape for edges.
    initModels(new StyledShape(), new PolylineShape());
  }

  /** Creates a new graph with the node and edge models of <code>g</code>,
   *  inserting copy of every node and edge in the specified graph.
   */
  public RealizedGraph(final RealizedGraph g) {
    this(g, g.nodes());
  }

  /** Creates a new graph containing a copy of the subgraph of
   *  graph <code>g</code> induced by the nodes of the given cursor.
   *  @param nodes the nodes of <code>g</code> to copy
   */
  public RealizedGraph(RealizedGraph g, app.graph.model.BendCursor nodes) {
    // Both prototypes are copied, so changing a model in one graph leaves the other's untouched.
    initModels(g.nodeModel.copy(), g.edgeModel.copy());
    // Maps each original node to its copy; the edge loop looks up both ends here.
    java.util.HashMap copies = new java.util.HashMap();
    for (nodes.reset(); nodes.ok(); nodes.next()) {
      copies.put(nodes.current(), ((Node2) nodes.current()).copyInto(this));
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Node2 s = (Node2) copies.get(ec.edge().source()), t = (Node2) copies.get(ec.edge().target());
      // An edge is copied only when both ends were copied, which yields the induced subgraph; with
      // nodes A and B chosen, A->B is copied and A->C is skipped because C has no entry.
      if (s != null && t != null) ec.edge().copyInto(this, s, t);
    }
  }

  /**
   * Runs in the two constructors that do not delegate; it must precede any listener registration,
   * since it creates the four listener lists.
   */
  private void initModels(Figure nodeModel, ShapeBase edgeModel) {
    this.nodeModel = nodeModel;
    this.edgeModel = edgeModel;
    viewListeners = new DoublyLinkedList();
    graphListeners = new DoublyLinkedList();
    graphObservers = new ArrayList();
    eventListeners = new ArrayList();
  }

  public app.graph.model.Graph2 copy() {
    // Delegates to the copy constructor, so every node and every edge between them is copied.
    return new RealizedGraph(this);
  }

  public app.graph.model.Graph2 newInstance() {
    return new RealizedGraph();
  }

  /** Changes the end points of an edge and invalidates its shape.
   */
  public void reconnectEdge(Edge2 e,
			                      Node2 newSource, Edge2 preds,
			                      int sourceMode,
			                      Node2 newTarget, Edge2 predt,
			                      int targetMode) {

    // The superclass moves the edge; the shape is then invalidated because its ends now belong to
    // other nodes. An edge created with a null shape has none, hence the null check.
    super.reconnectEdge(e, newSource, preds, sourceMode,
			  newTarget, predt, targetMode);
    ShapeBase re = getEdgeRealizer(e);
    if (re != null) re.invalidate();
  }

  /** Changes the end nodes of an edge and invalidates its shape.
   */
  public void reconnectEdgeEnds(Edge2 e,
				                        Node2 newSource,
				                        Node2 newTarget) {

    super.reconnectEdgeEnds(e, newSource, newTarget);
    ShapeBase re = getEdgeRealizer(e);
    if (re != null) re.invalidate();
  }

  /** Sets the GraphHelper associated with this graph.
   * @param pt GraphHelper to associate with this graph.
   */
  public void setHierarchyManager(GraphHelper pt) {
    hierarchyManager = pt;
  }

  /**
   * Returns the GraphHelper associated with this graph.
   *
   * @return GraphHelper instance of this graph, or null if none have been set.
   */
  public GraphHelper getHierarchyManager() {
    return hierarchyManager;
  }

  public Edge2 addEdge(Node2 sourceNode, Node2 targetNode) {
    // Each new edge gets its own copy of the edge model.
    return addEdge(sourceNode, targetNode, edgeModel.copy());
  }

  public Edge2 addEdge(Node2 sourceNode, Node2 targetNode,
			                 ShapeBase edgeRealizer) {
    // Delegates with null predecessors and zero modes to the full overload.
    return addEdgeBetweenPorts(sourceNode, null, targetNode, null, 0, 0, edgeRealizer);
  }

  public Edge2 addEdgeBetweenPorts(Node2 sourceNode, Edge2 sourceNodePred,
				                           Node2 targetNode, Edge2 targetNodePred,
				                           int sourceNodeMode, int targetNodeMode) {
    return addEdgeBetweenPorts(sourceNode, sourceNodePred, targetNode, targetNodePred,
        sourceNodeMode, targetNodeMode, edgeModel.copy());
  }

  public Edge2 addEdgeBetweenPorts(Node2 sourceNode, Edge2 sourceNodePred,
				                           Node2 targetNode, Edge2 targetNodePred,
				                           int sourceNodeMode, int targetNodeMode,
				                           ShapeBase edgeRealizer) {
    // The RealizedEdge constructor attaches the shape and calls setEdge on it when the shape is
    // not null.
    RealizedEdge edge=new RealizedEdge(this, sourceNode, sourceNodePred, targetNode,
      targetNodePred, sourceNodeMode, targetNodeMode, edgeRealizer);
    // The event is built only while firing is on; the node path at addNodeFromModel follows the
    // same rule.
    if (isFiring()) {
      fireEvent(new GraphEvent(this, (byte) 1, edge));
    }
    return edge;
  }

  public Node2 addNode() {
    return addNodeFromModel(nodeModel.copy());
  }

  public Node2 addNodeAt(double x, double y) {
    Figure node = nodeModel.copy();
    node.setCenter(x, y);
    return addNodeFromModel(node);
  }

  public Node2 addLabeledNodeAt(double x, double y, String label) {
    Figure node = nodeModel.copy();
    node.setCenter(x, y);
    node.setText(label);
    return addNodeFromModel(node);
  }

  public Node2 addSizedLabeledNodeAt(double x, double y, double width, double height, String label) {
    Figure node = nodeModel.copy();
    // The size is set first so that the following setCenter places the already resized figure at
    // (x, y).
    node.setSize(width, height);
    node.setCenter(x, y);
    node.setText(label);
    return addNodeFromModel(node);
  }

  public Node2 addNodeFromModel(Figure node) {
    // NodeImpl stores the figure; getNodeRealizer reads it back from the node's realizer field.
    NodeImpl nn = new NodeImpl(this, node);
    if (isFiring()) {
      fireEvent(new GraphEvent(this, (byte) 0, nn));
    }
    return nn;
  }

  /** Removes all nodes and edges. */
  public void clear() {
    // Removes one node at a time until none remain.
    while (nodeCount() > 0) {
      removeNode(anyNode());
    }
  }

  public Rectangle computeBounds() {
    // Starts with negative width and height; with no nodes and no edges this rectangle is returned
    // unchanged.
    Rectangle r = new Rectangle(0, 0, -1, -1);
    NodeCursor nc = nodes();
    while (nc.ok()) {
      getNodeRealizer(nc.node()).growBounds(r);
      nc.next();
    }
    EdgeCursor ec = edges();
    while (ec.ok()) {
      getEdgeRealizer(ec.edge()).growBounds(r);
      ec.next();
    }
    return r;
  }

  /** Computes bounds for the elements with the specified layer.
   */
  public Rectangle computeBoundsByLayer(byte layer) {
    Rectangle r = new Rectangle(0, 0, -1, -1);
    NodeCursor nc = nodes();
    while (nc.ok()) {
      getNodeRealizer(nc.node())
          .growBoundsIfLayer(r, layer);
      nc.next();
    }
    EdgeCursor ec = edges();
    while (ec.ok()) {
      ShapeBase e = getEdgeRealizer(ec.edge());
      // Node figures test the layer themselves through growBoundsIfLayer, whereas edges are tested
      // here before growing.
      if (e.getLayer() == layer) e.growBounds(r);
      ec.next();
    }
    return r;
  }

  /** Puts all the model elements at the same level.
   */
  public void setAllLayers(byte layer) {
    NodeCursor nc = nodes();
    while (nc.ok()) {
      getNodeRealizer(nc.node()).setLayer(layer);
      nc.next();
    }
    EdgeCursor ec = edges();
    while (ec.ok()) {
      getEdgeRealizer(ec.edge()).setLayer(layer);
      ec.next();
    }
  }

  public Rectangle moveBoundsTo(double x, double y) {
    Rectangle r = computeBounds();
    // The offset moves the bounds' top-left corner to (x, y); with bounds at (10, 20) and target
    // (0, 0), dx = -10 and dy = -20 for every node and bend.
    double dx = x - r.getX(), dy = y - r.getY();
    translateNodes(nodes(), dx, dy);
    translateBends(getBendCursor(), dx, dy);
    // The location is truncated to int; the size stays as computeBounds returned it.
    r.setLocation((int) x, (int) y);
    return r;
  }

  public BendCursor getBendCursor() {
    // A new cursor is built on every call, so callers never share iteration state.
    return new Graph2(this);
  }

  public void setNodeModel(Figure nodeModel) {
    this.nodeModel = nodeModel;
  }

  public void setEdgeModel(ShapeBase edgeModel) {
    this.edgeModel = edgeModel;
  }

  public Figure getNodeModel() {
    return nodeModel;
  }

  public ShapeBase getEdgeModel() {
    return edgeModel;
  }

  public Figure getNodeRealizer(Node2 node) {
    // The cast requires nodes created by this kind of graph.
    return ((NodeImpl) node).realizer;
  }

  public ShapeBase getEdgeRealizer(Edge2 edge) {
    return ((RealizedEdge) edge).shape;
  }

  public void setNodeRealizer(Node2 node, Figure realizer) {
    Figure oldRealizer = ((NodeImpl) node).realizer;
    // The new figure is linked to its node before it is stored, and the event carries the old and
    // new figures.
    realizer.setNode(node);
    ((NodeImpl) node).realizer = realizer;
    firePropertyChanged(node, "realizer", oldRealizer, realizer);
  }

  public void setEdgeRealizer(Edge2 edge, ShapeBase realizer) {
    ShapeBase oldRealizer = ((RealizedEdge) edge).shape;
    realizer.setEdge(edge);
    ((RealizedEdge) edge).shape = realizer;
    firePropertyChanged(edge, "realizer", oldRealizer, realizer);
  }

  public app.graph.layout.NodeLayout getNodeLayout(Node2 node) {
    // A new wrapper per call; layout reads and writes go straight to the node's figure.
    return new FigureLayout(getNodeRealizer(node));
  }

  public app.graph.layout.EdgePath getEdgePath(Edge2 edge) {
    // The edge shape itself serves as the layout path.
    return getEdgeRealizer(edge);
  }

  /** The box of a node as the layout sees it: its figure. */
  private static final class FigureLayout extends app.graph.layout.NodeLayout {
    private final Figure figure;

    FigureLayout(Figure figure) {
      this.figure = figure;
    }

    public double getX() {
      return figure.getX();
    }

    public double getY() {
      return figure.getY();
    }

    public double getWidth() {
      return figure.getWidth();
    }

    public double getHeight() {
      return figure.getHeight();
    }

    public void setLocation(double x, double y) {
      figure.setPosition(x, y);
    }

    public void setSize(double width, double height) {
      // The top-left corner is saved and restored, so resizing keeps it fixed; a figure at (10,
      // 10) resized from 20x20 to 40x40 stays at (10, 10).
      double x = figure.getX(), y = figure.getY();
      figure.setSize(width, height);
      figure.setPosition(x, y);
    }
  }

  public app.graph.layout.NodeLabel[] nodeLabels(Node2 node) {
    Figure realizer = getNodeRealizer(node);
    app.graph.layout.NodeLabel[] labels
        = new app.graph.layout.NodeLabel[realizer.getLabelCount()];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = realizer.getLabelAt(i);
    }
    return labels;
  }

  public app.graph.layout.EdgeLabel[] edgeLabels(Edge2 edge) {
    ShapeBase realizer = getEdgeRealizer(edge);
    app.graph.layout.EdgeLabel[] labels
        = new app.graph.layout.EdgeLabel[realizer.labelCount()];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = realizer.getLabel(i);
    }
    return labels;
  }

  public Node2 getNodeOfLabel(app.graph.layout.NodeLabel label) {
    // Labels must be NodeLabel instances; the owner node comes from the label.
    return ((NodeLabel) label).getOwnerNode();
  }

  public Edge2 getEdgeOfLabel(app.graph.layout.EdgeLabel label) {
    // Edge labels must be TextShape instances, which know their edge.
    return ((TextShape) label).getEdge();
  }

  /** Returns true if no nodes, edges and bends are selected.
   */
  public boolean isSelectionEmpty() {
    // Each of the three calls scans the whole graph and builds a new list.
    return getSelectedNodes().size() == 0 &&
        getSelectedBendCursor().size() == 0 &&
        getSelectedEdges().size() == 0;
  }

  /** Returns true if one node or one bend is selected.
   */
  public boolean hasSingleSelection() {
    // Selected edges are not counted, and the sum must be exactly one; one selected node plus one
    // selected bend gives 2 and so false.
    return getSelectedNodes().size() + getSelectedBendCursor().size() == 1;
  }

  /** Returns a cursor over the selected nodes.
   */
  public NodeCursor getSelectedNodes() {
    // The result is collected into a new list in node order, so the returned cursor does not
    // follow later selection changes.
    NodeList2 result = new NodeList2();
    NodeCursor nc = nodes();
    while (nc.ok()) {
      if (getNodeRealizer(nc.node()).isSelected()) {
        result.addLast(nc.node());
      }
      nc.next();
    }
    return result.cursor();
  }

  /** Returns a cursor over the selected edges.
   */
  public EdgeCursor getSelectedEdges() {
    EdgeList result = new EdgeList();
    EdgeCursor ec = edges();
    while (ec.ok()) {
      ShapeBase r = getEdgeRealizer(ec.edge());
      if (r.isSelected()) {
        result.addLast(ec.edge());
      }
      ec.next();
    }
    return result.cursor();
  }

  /** Returns a cursor over the selected bends.
   */
  public BendCursor getSelectedBendCursor() {
    // Bends from all edges are gathered in a SelectionList, in the order of getBendCursor.
    SelectionList result = new SelectionList();
    BendCursor nc = getBendCursor();
    while (nc.ok()) {
      if (nc.bend().isSelected()) {
        result.addLast(nc.bend());
      }
      nc.next();
    }
    return result.toCursor();
  }

  public void unselectAll() {
    // Bends are cleared through each edge's own bendCursor, together with that edge's flag.
    beginUpdate();
    NodeCursor nc = nodes();
    while (nc.ok()) {
      getNodeRealizer(nc.node()).setSelected(false);
      nc.next();
    }

    EdgeCursor ec = edges();
    while (ec.ok()) {
      ShapeBase r = getEdgeRealizer(ec.edge());
      r.setSelected(false);
      BendCursor bc = r.bendCursor();
      while (bc.ok()) {
        bc.bend().setSelected(false);
        bc.next();
      }
      ec.next();
    }
    endUpdate();
  }

  public void unselectAllNodes() {
    beginUpdate();
    NodeCursor nc = nodes();
    while (nc.ok()) {
      getNodeRealizer(nc.node()).setSelected(false);
      nc.next();
    }
    endUpdate();
  }

  public void unselectAllEdges() {
    beginUpdate();
    EdgeCursor ec = edges();
    while (ec.ok()) {
      ShapeBase r = getEdgeRealizer(ec.edge());
      r.setSelected(false);
      ec.next();
    }
    endUpdate();
  }

  public void unselectAllBends() {
    beginUpdate();
    BendCursor bc = getBendCursor();
    while (bc.ok()) {
      bc.bend().setSelected(false);
      bc.next();
    }
    endUpdate();
  }

  /** Translates the position of a collection of nodes.
   */
  public void translateNodes(NodeCursor nodeCursor, double dx, double dy) {
    // The cursor is reset first, so even a partly consumed cursor moves every node it holds.
    nodeCursor.reset();
    while (nodeCursor.ok()) {
      getNodeRealizer(nodeCursor.node()).translate(dx, dy);
      nodeCursor.next();
    }
  }

  /** Translates the position of a collection of bends.
   */
  public void translateBends(BendCursor bendCursor, double dx, double dy) {
    bendCursor.reset();
    while (bendCursor.ok()) {
      bendCursor.bend().translate(dx, dy);
      bendCursor.next();
    }
  }

  /** Removes the selected bends of all edges, then unselects the selected
   * edges and nodes.
   */
  public void normalizeBends() {
    // The update bracket is opened only while firing; the finally block closes it even when a
    // removal throws.
    if (isFiring()) beginUpdate();
    try {
      EdgeCursor esc = edges();
      while (esc.ok()) {
        ShapeBase e = getEdgeRealizer(esc.edge());
        boolean bendsSelected = false;
        BendCursor bc = e.bendCursor();
        while (bc.ok()) {
          // Scanning stops at the first selected bend, since one is enough to mark the edge.
          bendsSelected |= bc.bend().isSelected();
          if (bendsSelected) {
            break;
          }
          bc.next();
        }
        if (bendsSelected) {
          // The change listener hears about the edge before its selected bends are removed below.
          fireEdgesChanged(new EdgeList(esc.edge()).cursor());

          e = getEdgeRealizer(esc.edge());
          BendCursor bc1 = e.bendCursor();
          while (bc1.ok()) {
            if (bc1.bend().isSelected()) {
              // Only the selected bends are removed; the others stay in place.
              e.removePoint(bc1.bend());
            }
            bc1.next();
          }
        }
        // Selected edges are unselected whether or not they had selected bends.
        if (e.isSelected()) {
          setEdgeSelected(esc.edge(), false);
        }
        esc.next();
      }
      NodeCursor nc = nodes();
      while (nc.ok()) {
        if (getNodeRealizer(nc.node()).isSelected()) {
          setNodeSelected(nc.node(), false);
        }
        nc.next();
      }
    } finally {
      if (isFiring()) endUpdate();
    }
  }

  /** Selects the nodes whose center lies in the rectangle
   * and the bends intersecting it.
   */
  public void selectInArea(Rectangle r) {
    selectInArea(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  /** Selects the nodes whose center lies in the area
   * and the bends intersecting it.
   */
  public void selectInArea(double x, double y, double width, double height) {
    NodeCursor nc = nodes();
    while (nc.ok()) {
      Node2 n = nc.node();
      // Nodes count only when their centre lies in the area, and they are selected through
      // EdgeHelper rather than by setting the figure's flag directly.
      if (getNodeRealizer(n).isCenterInside(x, y, width, height)) {
        EdgeHelper.select(this, n);
      }
      nc.next();
    }

    BendCursor bc = getBendCursor();
    while (bc.ok()) {
      Bend b = bc.bend();
      // Bends count when they merely intersect the area.
      if (b.intersects(x, y, width, height)) {
        b.setSelected(true);
      }
      bc.next();
    }
  }

  /** Same as {@link #createBend(double,double,boolean)} with
   * <code>reverse</code> set to <code>true</code>.
   */
  public BendCreation createBend(double x, double y) {
    return createBend(x, y, true);
  }

  /** Creates a bend creation object for the given position.
   * @param x
   * @param y
   * @param reverse passed on to the created object
   */
  public BendCreation createBend(double x, double y, boolean reverse) {
    // Only the position and reverse come from the caller; the remaining arguments are fixed.
    return new BendCreation(this, x, y, reverse, 0, 1, 2, 3, 4, 5);
  }

  public void setNodeLabelText(Node2 node, String labelText) {
    getNodeRealizer(node).setText(labelText);
  }

  public String getNodeLabelText(Node2 node) {
    return getNodeRealizer(node).getText();
  }

  public void setEdgeLabelText(Edge2 edge, String labelText) {
    getEdgeRealizer(edge).setText(labelText);
  }

  public String getEdgeLabelText(Edge2 edge) {
    return getEdgeRealizer(edge).getText();
  }

  public void setEdgeSelected(Edge2 edge, boolean selected) {
    getEdgeRealizer(edge).setSelected(selected);
  }

  public void setEdgesSelected(EdgeCursor ec, boolean selected) {
    if (!ec.ok()) return;
    beginUpdate();
    while (ec.ok()) {
      getEdgeRealizer(ec.edge()).setSelected(selected);
      ec.next();
    }
    endUpdate();
  }

  public void setNodeSelected(Node2 node, boolean selected) {
    getNodeRealizer(node).setSelected(selected);
  }

  public void setNodesSelected(NodeCursor nc, boolean selected) {
    if (!nc.ok()) return;
    beginUpdate();
    while (nc.ok()) {
      getNodeRealizer(nc.node()).setSelected(selected);
      nc.next();
    }
    endUpdate();
  }

  public void setBendsSelected(BendCursor bc, boolean selected) {
    if (!bc.ok()) return;
    beginUpdate();
    while (bc.ok()) {
      bc.bend().setSelected(selected);
      bc.next();
    }
    endUpdate();
  }

  public void setEdgeAndBendsSelected(Edge2 edge, boolean selected) {
    // The edge's own selection flag and the selection of its bends are both set here.
    setEdgeSelected(edge, selected);
    // An edge without bends gives an empty cursor, and setBendsSelected then returns at once.
    setBendsSelected(getEdgeRealizer(edge).bendCursor(), selected);
  }

  public void setEdgesAndBendsSelected(EdgeCursor ec, boolean selected) {
    // An empty cursor returns before beginUpdate, so no update bracket is opened.
    if (!ec.ok()) return;
    beginUpdate();
    while (ec.ok()) {
      setEdgeAndBendsSelected(ec.edge(), selected);
      ec.next();
    }
    endUpdate();
  }

  public void setAllSelected(boolean selected) {
    beginUpdate();
    // The nested calls open their own brackets inside this outer one.
    setNodesSelected(nodes(), selected);
    setEdgesAndBendsSelected(edges(), selected);
    endUpdate();
  }

  public boolean isEdgeSelected(Edge2 edge) {
    return getEdgeRealizer(edge).isSelected();
  }

  public boolean isNodeSelected(Node2 node) {
    return getNodeRealizer(node).isSelected();
  }

  public double getNodeX(Node2 node) {
    return getNodeRealizer(node).getCenterX();
  }

  public double getNodeY(Node2 node) {
    return getNodeRealizer(node).getCenterY();
  }

  public double getNodeWidth(Node2 node) {
    return getNodeRealizer(node).getWidth();
  }

  public double getNodeHeight(Node2 node) {
    return getNodeRealizer(node).getHeight();
  }

  public double getNodeDepth(Node2 node) {
    return getNodeRealizer(node).getWidth();
  }

  public double getNodeOrder(Node2 node) {
    return getNodeRealizer(node).getHeight();
  }

  public void setNodeSize(Node2 node, double width, double height) {
    getNodeRealizer(node).setSize(width, height);
  }

  public void setNodeLocation(Node2 node, double x, double y) {
    getNodeRealizer(node).setPosition(x, y);
  }

  public void setNodeCenter(Node2 node, double x, double y) {
    getNodeRealizer(node).setCenter(x, y);
  }

  public void setUrl(URL url) {
    // The old value is read before the field changes so that the event can report both.
    URL oldUrl = getUrl();
    this.url = url;
    firePropertyChanged(this, "URL", oldUrl, url);
  }

  public URL getUrl() {
    return url;
  }

  public void addGraphListener(app.view.GraphListener l) {
    graphListeners.addLast(l);
  }

  /** Cursor over the registered graph listeners. */
  public app.graph.model.BendCursor graphListenerCursor() {
    return graphListeners.cursor();
  }

  public void removeGraphListener(app.view.GraphListener l) {
    graphListeners.remove(l);
  }

  /** Cursor over the registered views. */
  public app.graph.model.BendCursor viewListenerCursor() {
    return viewListeners.cursor();
  }

  /**
   * Returns the active view, if any has been specified, or the first view, or
   * null if no view instance exists for this graph.
   * @return GraphView instance
   */
  public GraphView getActiveView() {
    // An explicitly set view wins; otherwise the first registered view is used, and with none,
    // null.
    if (activeView != null) {
      return activeView;
    } else {
      if (viewListeners.size() > 0) {
        return (GraphView) viewListeners.getFirst();
      }
      return null;
    }
  }

  /** Explicitly sets the view returned by {@link #getActiveView()}.
   */
  public void setActiveView(GraphView graphView) {
    activeView = graphView;
  }

  public void addView(GraphView graphView) {
    viewListeners.addLast(graphView);
  }

  public void removeView(GraphView graphView) {
    // Clears the explicit active view only when it is the one being removed.
    if (getActiveView() == graphView) {
      setActiveView((GraphView) null);
    }
    viewListeners.remove(graphView);
  }

  /** Updates all the views.
   */
  public void updateAllViews() {
    app.graph.model.BendCursor views = viewListeners.cursor();
    while (views.ok()) {
      ((GraphView) views.current()).update();
      views.next();
    }
  }

  /** Repaints the specified area in the views displaying this graph.
   */
  public void repaintViewsRegion(double x, double y, double width, double height) {
    app.graph.model.BendCursor views = viewListeners.cursor();
    while (views.ok()) {
      ((GraphView) views.current()).repaintRegion(x, y, width, height);
      views.next();
    }
  }

  /** Refreshes the active view if it is a GridContext.
   */
  public void refreshActiveView() {
    // instanceof is false for null, so with no view this returns.
    if (!(getActiveView() instanceof GridContext)) {
      return;
    }
    ((GridContext) getActiveView()).refresh();
  }

  public void setChangeListener(GraphListener changeListener) {
    this.changeListener = changeListener;
  }

  public GraphListener getChangeListener() {
    return changeListener;
  }

  /** A sink that is also a GraphListener (an UndoSupport) becomes the change listener too. */
  public void addEventSink(app.graph.model.EventSink sink) {
    super.addEventSink(sink);
    if (sink instanceof GraphListener) {
      // The last such sink added replaces any earlier change listener.
      setChangeListener((GraphListener) sink);
    }
  }

  public void refreshSelectionState() {
    beginUpdate();
    // Both cursors cover every node and edge, not only selected ones.
    fireNodesChanged(nodes());
    fireEdgesChanged(edges());
    endUpdate();
  }

  public void fireEdgesChanged(EdgeCursor ec) {
    // Without a change listener the cursor is ignored.
    if (changeListener != null) {
      changeListener.onEdgesChanged(this, ec);
    }
  }

  public void fireNodesChanged(NodeCursor nc) {
    if (changeListener != null) {
      changeListener.onNodesChanged(this, nc);
    }
  }

  public void addGraphObserver(GraphObserver argObserver) {
    graphObservers.add(argObserver);
  }

  public void removeGraphObserver(GraphObserver argObserver) {
    graphObservers.remove(argObserver);
  }

  public Iterator getGraphObservers() {
    return graphObservers.iterator();
  }

  /** Informs the observers that a new user data object has been assigned.
   */
  public void fireUserObjectChanged(Object userData) {
    // One UserEvent is shared by all observers, which are called in registration order.
    UserEvent ue = new UserEvent(this, userData);
    for (int i = 0; i < graphObservers.size(); i++) {
      ((GraphObserver) graphObservers.get(i)).onNodeChanged(ue);
    }
  }

  public void addEventListener(EventListener eventListener) {
    eventListeners.add(eventListener);
  }

  public void removeEventListener(EventListener eventListener) {
    eventListeners.remove(eventListener);
  }

  public Iterator getEventListeners() {
    return eventListeners.iterator();
  }

  /** Notifies the event listeners that a property has changed.
   */
  public void firePropertyChanged(Object source, String property, Object oldData, Object newData) {
    // The graph is passed as the event's first argument and the changed element as its source, and
    // one event goes to all listeners in registration order.
    PropertyEvent pe = new PropertyEvent(this, source, property, oldData, newData);
    for (int i = 0; i < eventListeners.size(); i++) {
      ((EventListener) eventListeners.get(i)).onPropertyChanged(pe);
    }
  }

  /**
   * Receives the node and edge cursors passed to
   * {@link #fireNodesChanged(NodeCursor)} and {@link #fireEdgesChanged(EdgeCursor)}.
   */
  public interface GraphListener {
    void onNodesChanged(RealizedGraph graph, NodeCursor nc);

    void onEdgesChanged(RealizedGraph graph, EdgeCursor ec);
  }

}
