package app.routing.order;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.layout.planar.FaceCursor;
import app.layout.planar.GraphContext;
import app.layout.planar.Port;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Vector;

/**
 * Builds the routing graph in which an edge is routed through a planar embedding: one routing
 * node per face, and for every edge of the embedding a routing edge from the face it runs along
 * to the face on its other side, whose cost is that of crossing the edge. Routes leave the
 * source of the operation at level 0 and reach every other node from the level below it, so all
 * routing nodes lie on level 0.
 */
public class RouteCreator {
  private final GraphContext context;
  private final EdgeIntMap portMapper;
  private final Graph2 graph = new Graph2();
  private final EdgeMap costs = graph.createEdgeMap();
  private final IdentityHashMap<Port, Vector> nodesOfFace = new IdentityHashMap<>();
  private final HashMap<Edge2, Edge2> crossed = new HashMap<>();
  private final HashMap<Node2, String> labels = new HashMap<>();
  private EdgeMap sourceCosts;
  private EdgeMap sinkCosts;
  private Node2 source;

  public RouteCreator(GraphContext context, EdgeIntMap portMapper) {
    this.context = context;
    this.portMapper = portMapper;
  }

  /** Edges marked here cost more to cross. */
  public void setSourceCosts(EdgeMap sourceCosts) {
    this.sourceCosts = sourceCosts;
  }

  /** Edges marked here cost more to cross. */
  public void setSinkCosts(EdgeMap sinkCosts) {
    this.sinkCosts = sinkCosts;
  }

  /**
   * Builds the routing graph for the operation. Crossing an edge costs 1, or 2 when it has a
   * direction, or 1000 when the source or sink costs mark it. The edges still to route are not
   * in the embedding.
   */
  public void build(Edge2 operation, EdgeList pending) {
    // Only the source is kept, because nodeIndex places it alone at level 0.
    source = operation.source();
    for (FaceCursor fc = context.faces(); fc.ok(); fc.next()) {
      Node2 v = graph.createNode();
      // Labels number the faces from 0, in cursor order.
      setLabel(v, "F" + nodesOfFace.size());
      // Each face has a single level, so this list holds one routing node.
      Vector level = new Vector();
      level.add(v);
      nodesOfFace.put(fc.face(), level);
    }
    for (EdgeCursor ec = context.graph().edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      Edge2 back = context.oppositeEdge(e);
      // Edges without an opposite edge get no routing edge.
      if (back == null) {
        continue;
      }
      // The edge runs from the face of e to the face of its opposite edge, that is across e; each
      // edge of a pair adds one routing edge.
      Edge2 r = graph.createEdge((Node2) nodesFor(e).get(0), (Node2) nodesFor(back).get(0));
      Edge2 original = context.mappedEdge(e);
      boolean dear = sourceCosts != null && sourceCosts.getBool(original)
          || sinkCosts != null && sinkCosts.getBool(original);
      // The cost 1000 keeps routes off marked edges wherever another way exists; an unmarked edge
      // with a side costs 2.
      setCost(r, dear ? 1000.0 : 1.0 + (portMapper.getSide(e) == EdgeIntMap.SIDE_NONE ? 0 : 1));
      // The key is the embedding edge e, not its mapped original.
      crossed.put(r, e);
    }
  }

  public Graph2 getGraph() {
    return graph;
  }

  /** The level at which routes leave or reach a node: 0 at the source, 1 elsewhere. */
  public int nodeIndex(Node2 v) {
    return v == source ? 0 : 1;
  }

  /** The first level of the routing nodes of the face. */
  public int offset(Port face) {
    // Always 0, since every face has only level 0.
    return 0;
  }

  /** The routing nodes, by level, of the face the edge runs along. */
  public Vector nodesFor(Edge2 e) {
    return nodesOfFace.get(context.getPort(e));
  }

  /** Whether the routing nodes stand for a face that has a twin list; none has here. */
  public boolean isDouble(Vector nodes) {
    return false;
  }

  public Vector twin(Vector nodes) {
    // Since no twin exists, the list stands for itself.
    return nodes;
  }

  public void setLabel(Node2 v, String label) {
    labels.put(v, label);
  }

  public void setCost(Edge2 e, double cost) {
    costs.setDouble(e, cost);
  }

  /** The cost of every routing edge, read by getDouble. */
  public EdgeMap costs() {
    return costs;
  }

  /** The edge of the embedding that a routing edge crosses; null for the other routing edges. */
  public Edge2 originalEdge(Edge2 routingEdge) {
    return crossed.get(routingEdge);
  }
}
