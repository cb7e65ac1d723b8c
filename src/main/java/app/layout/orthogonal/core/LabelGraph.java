package app.layout.orthogonal.core;

import app.geom.Point3;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeMap;
import app.graph.model.Node2;
import app.layout.planar.FaceCursor;
import app.layout.planar.GraphContext;
import app.layout.planar.Port;
import app.layout.ports.PortCursor;
import app.layout.ports.PortNodeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.Consumer;

/**
 * The shapes of the edges of a layout graph: the directions of the segments of each edge from
 * its source to its target, one character a segment: '^' up, '_' down, '<' left, '>' right.
 * It also marks the edges whose shapes were kept from their present routes and the nodes that
 * have their places on the grid.
 */
public class LabelGraph {
  private final Graph2 graph;
  private final HashMap<Edge2, String> shapes = new HashMap<>();
  /**
   * Holds edges and nodes alike: mark adds edges and setPlaced adds nodes, so one set answers both
   * tests.
   */
  private final HashSet<Object> marked = new HashSet<>();
  /**
   * The sides in clockwise order: top, right, bottom, left. getExtents reads a turn from the
   * difference of two indexes.
   */
  private static final String SIDES = "^>_<";

  /** The planar embedding of the bidirected graph while the edges get their bends; else null. */
  private GraphContext context;
  private final ArrayList<Port> ports = new ArrayList<>();
  private final HashMap<Edge2, Port> portOfEdge = new HashMap<>();
  private Port outerPort;
  private final HashMap<Edge2, Integer> bends = new HashMap<>();
  /** The form of each edge found by the last computeBends. */
  private final HashMap<Edge2, String> forms = new HashMap<>();
  /** Fills the given map with the form of each edge, on the faces computeBends found. */
  private Consumer<EdgeMap> bendSolver;

  public LabelGraph(Graph2 graph) {
    this.graph = graph;
  }

  public GraphContext getContext() {
    return context;
  }

  public void setContext(GraphContext context, Consumer<EdgeMap> bendSolver) {
    this.context = context;
    this.bendSolver = bendSolver;
  }

  /** The edge of the embedding that runs opposite to the given one. */
  public Edge2 mirror(Edge2 e) {
    return context.oppositeEdge(e);
  }

  /** The embedding, which gives the edge after each one around its source. */
  public GraphContext siblings() {
    return context;
  }

  /**
   * Finds the faces of the embedding, the largest one outside, and lets the bend solver fill the
   * map with the form of every edge. The start edge and mode may name where the drawing begins;
   * the faces do not depend on them.
   */
  public void computeBends(EdgeMap forms, Edge2 start, PlacementMode mode) {
    ports.clear();
    portOfEdge.clear();
    outerPort = null;
    for (FaceCursor fc = context.faces(); fc.ok(); fc.next()) {
      Port port = fc.face();
      ports.add(port);
      for (EdgeCursor ec = port.edges(); ec.ok(); ec.next()) {
        portOfEdge.put(ec.edge(), port);
      }
      // The face with the most edges counts as the outer one; on a tie the first one found stays.
      if (outerPort == null || port.edges().size() > outerPort.edges().size()) {
        outerPort = port;
      }
    }
    bendSolver.accept(forms);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Object form = forms.get(ec.edge());
      // An edge the solver left out gets the empty form, so placeEdgeLabels never reads a null
      // form.
      this.forms.put(ec.edge(), form == null ? "" : (String) form);
    }
  }

  /**
   * Gives every edge without a shape one from the form computeBends found for it: the shape of at
   * most one bend that turns the way its form begins, '&lt;' left or '&gt;' right.
   */
  public void placeEdgeLabels() {
    // The forms hold the edges of the last computeBends; graph.contains skips those since taken
    // out.
    for (Edge2 e : forms.keySet()) {
      if (getShape(e) == null && graph.contains(e)) {
        Point3 s = graph.getCenter(e.source());
        Point3 t = graph.getCenter(e.target());
        boolean left = forms.get(e).startsWith("<");
        // y grows downwards. For a target right of and below the source the product is positive,
        // so a form starting with '<' gives "_>": down, then a left turn. With a product of 0 the
        // shape has at most one segment.
        setShape(e, shapeFor(e, left == ((t.x - s.x) * (t.y - s.y) > 0)));
      }
    }
  }

  /** Gives the opposite edge the shape of this one walked backwards. */
  public void refreshShape(Edge2 e) {
    // The edge needs a shape, and a context must be set, as the mirror comes from the embedding.
    setShape(mirror(e), reverseShape(getShape(e)));
  }

  /** Sets the bends of every edge with a shape to the number of its turns. */
  public void updateBends() {
    for (Edge2 e : shapes.keySet()) {
      // Math.max gives an edge with the empty shape 0 bends, not -1.
      setBends(e, Math.max(0, getShape(e).length() - 1));
    }
  }

  /** Whether the node stands for the crossing of two edges: it has no size and four edges. */
  public boolean isCrossing(Node2 v) {
    return isDummyNode(v) && v.outDegree() == 4;
  }

  /** The faces found by the last computeBends. */
  public PortCursor ports() {
    return new PortCursor(ports);
  }

  /** The face on which the edge lies. */
  public Port portOf(Edge2 e) {
    return portOfEdge.get(e);
  }

  public Port outerPort() {
    return outerPort;
  }

  public PortNodeMap createPortNodeMap() {
    return new PortNodeMap();
  }

  /** Whether the node stands for a chain of edges; no node of a plain graph does. */
  public boolean isChainNode(Node2 v) {
    return false;
  }

  /** Whether the node was put in only to route edges: it has no size. */
  public boolean isDummyNode(Node2 v) {
    return graph.getWidth(v) == 0 && graph.getHeight(v) == 0;
  }

  /** The number of bends the edge was given; 0 before. */
  public int getBends(Edge2 e) {
    return bends.getOrDefault(e, 0);
  }

  public void setBends(Edge2 e, int count) {
    bends.put(e, count);
  }

  public Graph2 getGraph() {
    return graph;
  }

  /** The shape of the edge; null while it has none. */
  public String getShape(Edge2 e) {
    return shapes.get(e);
  }

  public void setShape(Edge2 e, String shape) {
    shapes.put(e, shape);
  }

  /** The shape of the same route walked from the target to the source. */
  public static String reverseShape(String shape) {
    StringBuilder sb = new StringBuilder();
    for (int i = shape.length() - 1; i >= 0; i--) {
      char c = shape.charAt(i);
      // Each direction flips and the order reverses: "^>" becomes "<_". Other characters are
      // copied unchanged.
      sb.append(c == '^' ? '_' : c == '_' ? '^' : c == '<' ? '>' : c == '>' ? '<' : c);
    }
    return sb.toString();
  }

  /**
   * The shape of at most two segments that leads from the centre of the source to the centre of
   * the target as they lie now, vertical first or horizontal first.
   */
  public String shapeFor(Edge2 e, boolean verticalFirst) {
    Point3 s = graph.getCenter(e.source());
    Point3 t = graph.getCenter(e.target());
    // A coordinate both centres share adds no segment, so the shape has 0, 1 or 2 characters.
    String v = t.y < s.y ? "^" : t.y > s.y ? "_" : "";
    String h = t.x < s.x ? "<" : t.x > s.x ? ">" : "";
    return verticalFirst ? v + h : h + v;
  }

  /** The shape of the present route of the edge, or null where a segment of it is slanted. */
  public String currentShape(Edge2 e) {
    EdgePath path = graph.getEdgePath(e);
    StringBuilder sb = new StringBuilder();
    Point3 p = graph.getSourcePoint(e);
    // The pass with i equal to path.size() takes the target point, so the last segment is read
    // too. A bend on the point before adds no character.
    for (int i = 0; i <= path.size(); i++) {
      Point3 q = i < path.size() ? path.pointAt(i) : graph.getTargetPoint(e);
      if (p.x != q.x && p.y != q.y) {
        return null;
      }
      if (p.x != q.x || p.y != q.y) {
        sb.append(q.y < p.y ? '^' : q.y > p.y ? '_' : q.x < p.x ? '<' : '>');
      }
      p = q;
    }
    return sb.toString();
  }

  /** Marks the edge as one whose shape was kept from its present route. */
  public void mark(Edge2 e) {
    marked.add(e);
  }

  public boolean isMarked(Edge2 e) {
    return marked.contains(e);
  }

  /** Marks the node as placed on the grid. */
  public void setPlaced(Node2 v) {
    marked.add(v);
  }

  public boolean isPlaced(Node2 v) {
    return marked.contains(v);
  }

  public boolean contains(Node2 v) {
    return graph.contains(v);
  }

  /** The side of its source at which the edge leaves, after its shape or else its nodes. */
  public PlacementMode modeOf(Edge2 e) {
    String shape = getShape(e);
    if (shape == null || shape.isEmpty()) {
      shape = shapeFor(e, true);
    }
    // An empty shape, with both centres on one point, counts as leaving at the bottom.
    char c = shape.isEmpty() ? '_' : shape.charAt(0);
    return PlacementMode.of(c == '^' ? PlacementMode.TOP : c == '>' ? PlacementMode.RIGHT
        : c == '<' ? PlacementMode.LEFT : PlacementMode.BOTTOM);
  }

  /**
   * For each side of the node, top, right, bottom and left, the numbers of the edges with a shape
   * that leave it there and then turn left, run on straight, or turn right.
   */
  public int[][] getExtents(Node2 v) {
    int[][] extents = new int[4][3];
    for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
      String shape = getShape(ec.edge());
      if (shape == null || shape.isEmpty()) {
        continue;
      }
      // An edge that ends at v is walked backwards, so its first character is always the side at
      // v.
      if (ec.edge().source() != v) {
        shape = reverseShape(shape);
      }
      int side = SIDES.indexOf(shape.charAt(0));
      int d = shape.length() < 2 ? 0 : (SIDES.indexOf(shape.charAt(1)) - side + 4) % 4;
      // d 1 is a right turn, counted at index 2; d 3 is a left turn, at 0. One-segment shapes and
      // reversals count as straight. Example: "^>" gives side 0, d 1, extents[0][2].
      int turn = d == 1 ? 2 : d == 3 ? 0 : 1;
      // A shape starting with any other character gives side -1 and is not counted.
      if (side >= 0) {
        extents[side][turn]++;
      }
    }
    return extents;
  }
}
