package layout.kandinsky;

import app.geom.Point3;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.layout.orthogonal.core.LabelGraph;
import app.layout.orthogonal.core.LabelingStage;
import app.layout.planar.GraphContext;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * The labeling stage that gives the edges their bends through a flow network. For the time it
 * runs, every edge of the graph gets an opposite edge, the edges around each node are ordered by
 * the directions in which their other ends lie, and self-loops and nodes without edges leave the
 * graph; the faces of that
 * embedding carry the network that {@link #buildBendConstraints} builds and
 * {@link #computeEdgeCosts} solves into a form for each edge: '&lt;' a turn to the left, '&gt;'
 * a turn to the right, from which the label graph gives each edge its shape.
 */
public abstract class EdgeRouterBase implements LabelingStage {
  /** The cost of a unit of flow on an arc that only carries supply or demand. */
  protected static final Integer DEFAULT_WEIGHT = 0;

  protected Graph2 graph;
  protected LabelGraph labelGraph;
  protected EdgeMap segmentEdges, pathEdges, sourceEdges, targetEdges, leftEdges;
  /** The corner arcs that follow and precede each corner arc around its node. */
  protected EdgeMap nextLinks, prevLinks;
  /** Whether nodes with at most four edges get no corner structure. */
  protected boolean strictDegree;
  protected final BendFlowSolver flowSolver = new BendFlowSolver();
  /** The number of bends of all edges of the last run. */
  protected int totalBends;

  private PlacementStrategy placementStrategy;

  public void setLabelGraph(LabelGraph labelGraph) {
    this.labelGraph = labelGraph;
    this.graph = labelGraph.getGraph();
  }

  public void setPlacementStrategy(PlacementStrategy placementStrategy) {
    this.placementStrategy = placementStrategy;
  }

  /** The number of nodes of the graph that stand for crossings of edges. */
  public int getCrossings() {
    int crossings = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (labelGraph.isCrossing(nc.node())) {
        crossings++;
      }
    }
    return crossings;
  }

  /** Computes or applies the bends of the edges. */
  public abstract void layoutEdges();

  protected abstract int buildBendConstraints(Graph2 g, EdgeMap weights, ArrayList penalties,
      Node2[] terminals, IntNodeMap labels, ArrayList constraintLinks);

  protected abstract double computeEdgeCosts(Graph2 g, int cost, EdgeMap weights,
      Node2[] terminals, ArrayList penalties, ArrayList constraintLinks, EdgeMap edgeForms,
      IntNodeMap labels);

  public void placeLabels() {
    app.graph.layout.Graph2 layout = labelGraph.getGraph();
    ArrayList<Edge2> loops = new ArrayList<>();
    // Loops leave first, so a node whose only edges were loops counts as lone below.
    for (Edge2 e : graph.edgeArray()) {
      if (e.isLoop()) {
        loops.add(e);
        graph.removeEdge(e);
      }
    }
    ArrayList<Node2> lone = new ArrayList<>();
    for (Node2 v : graph.getNodeArray()) {
      if (v.degree() == 0) {
        lone.add(v);
        graph.removeNode(v);
      }
    }
    // Holds only the original edges, taken before the opposites are created. Each of them gets
    // exactly one opposite, and only those opposites are removed again.
    Edge2[] edges = graph.edgeArray();
    GraphContext context = new GraphContext(graph);
    for (Edge2 e : edges) {
      context.mapEdge(e, graph.createEdge(e.target(), e.source()));
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Point3 c = layout.getCenter(nc.node());
      // Every node now has an outgoing edge to each neighbour, so sorting out-edges by the angle
      // to the target orders all its edges.
      nc.node().sortOutEdges(Comparator.comparingDouble((Object o) -> {
        Point3 p = layout.getCenter(((Edge2) o).target());
        return Math.atan2(p.y - c.y, p.x - c.x);
      }));
    }
    // The label graph gets the solver only while the context exists; both are cleared below.
    labelGraph.setContext(context, this::solve);
    // Without edges no routing runs, but the graph is still restored below.
    if (edges.length > 0) {
      layoutEdges();
      labelGraph.placeEdgeLabels();
    }
    for (Edge2 e : edges) {
      graph.removeEdge(context.oppositeEdge(e));
    }
    labelGraph.setContext(null, null);
    // Nodes go back before loops, so each loop finds its node in the graph.
    for (Node2 v : lone) {
      graph.insertNode(v);
    }
    for (Edge2 e : loops) {
      graph.insertEdge(e);
    }
  }

  /** Builds the flow network on the present faces and solves it into the forms of the edges. */
  private void solve(EdgeMap forms) {
    // Each call builds its network in a new graph, so no arcs carry over from an earlier solve.
    Graph2 g = new Graph2();
    EdgeMap weights = g.createEdgeMap();
    IntNodeMap labels = g.createNodeMap();
    ArrayList penalties = new ArrayList();
    ArrayList constraintLinks = new ArrayList();
    Node2[] terminals = new Node2[2];
    int cost = buildBendConstraints(g, weights, penalties, terminals, labels, constraintLinks);
    computeEdgeCosts(g, cost, weights, terminals, penalties, constraintLinks, forms, labels);
  }

  /** Starts a run: no bends counted yet, and unless kept, no edge has a bend. */
  protected void resetLayout(boolean keepBends) {
    totalBends = 0;
    if (!keepBends) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        labelGraph.setBends(ec.edge(), 0);
      }
    }
  }

  /** Gives every edge with a form in the map as many bends as its form has marks. */
  protected void applyBendRequests(EdgeMap forms) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Object form = forms.get(ec.edge());
      if (form != null) {
        // A form of "<>" gives 2 bends.
        labelGraph.setBends(ec.edge(), ((String) form).length());
      }
    }
  }

  /** Appends the mark the given number of times. */
  protected void appendMark(StringBuffer line, int count, char mark) {
    for (int i = 0; i < count; i++) {
      line.append(mark);
    }
  }
}
