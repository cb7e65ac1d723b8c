package app.graph.layout.base;

import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Puts the nodes of a graph into an order one at a time: each step picks candidates from the
 * nodes not yet placed ({@link #selectCandidates}) and places one of them ({@link #advance}).
 * By default the candidates are the nodes of lowest remaining in-degree, so an acyclic graph is
 * ordered topologically. With priorities set, ties go to the node of highest priority.
 */
public class OrdererBase {
  protected Graph2 graph;
  /** The in-degree of each node, by node index, lowered as its predecessors are placed. */
  protected int[] inDegree;
  /** Whether each node, by node index, is already in the order. */
  protected boolean[] placed;
  /** Whether {@link #ordering} breaks ties, that is, whether priorities are set. */
  protected boolean useOrdering;
  /** The unplaced neighbours of the node placed last. */
  protected ArrayList affectedNodes = new ArrayList();
  protected ArrayList candidateNodes = new ArrayList();
  protected final Ordering ordering = new Ordering();
  private BoolDataProvider priorities;

  public void setGraph(Graph2 graph) {
    initGraph(graph);
  }

  /** Sets the priority of each node, read by getInt; null orders without priorities. */
  public void setPriorities(BoolDataProvider priorities) {
    this.priorities = priorities;
    useOrdering = priorities != null;
  }

  /** Allocates the data of the algorithm for the graph. */
  public void initGraph(Graph2 graph) {
    this.graph = graph;
    // Sized by the node count now. Nodes added later need another call, since their indices would
    // lie past the ends.
    inDegree = new int[graph.nodeCount()];
    placed = new boolean[graph.nodeCount()];
  }

  /** Sets the in-degree of every node and marks all nodes unplaced. */
  protected void initCounts() {
    // Resets on every run, so order may be called again on the same graph.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      inDegree[nc.node().index()] = nc.node().inDegree();
      placed[nc.node().index()] = false;
    }
  }

  /** Clears the order and fills it with all nodes of the graph. */
  public void order(NodeList2 order) {
    order.clear();
    initCounts();
    // Kept in index order, so equal candidates fall to the lowest index.
    ArrayList pool = new ArrayList(Arrays.asList(graph.getNodeArray()));
    affectedNodes.clear();
    while (!pool.isEmpty()) {
      // The successors freed by the last step are tried first, so the order runs on from the node
      // just placed.
      selectCandidates(affectedNodes, candidateNodes);
      // Candidates hold the lowest degree. So a first one above 0 means none of the affected nodes
      // is free yet, and the whole pool is searched.
      if (candidateNodes.isEmpty() || inDegree[((Node2) candidateNodes.get(0)).index()] > 0) {
        // In a cycle every remaining degree may be above 0. The lowest is taken then, which breaks
        // the cycle.
        selectCandidates(pool, candidateNodes);
      }
      if (candidateNodes.isEmpty()) throw new RuntimeException("No node can be placed next");
      advance(pool, candidateNodes, affectedNodes, order);
    }
  }

  /** Fills candidates with the nodes of pool of lowest remaining in-degree, in pool order. */
  protected void selectCandidates(ArrayList pool, ArrayList candidates) {
    candidates.clear();
    int min = Integer.MAX_VALUE;
    for (Object o : pool) {
      Node2 v = (Node2) o;
      if (inDegree[v.index()] < min) {
        min = inDegree[v.index()];
        candidates.clear();
      }
      if (inDegree[v.index()] == min) candidates.add(v);
    }
  }

  /**
   * Places one of the candidates, removes it from pool, and fills affected with its unplaced
   * successors, whose in-degree drops by one.
   */
  public void advance(ArrayList pool, ArrayList candidates, ArrayList affected, NodeList2 order) {
    Node2 v = useOrdering ? selectNode(candidates) : (Node2) candidates.get(0);
    pool.remove(v);
    order.add(v);
    placed[v.index()] = true;
    affected.clear();
    // A loop is skipped, as v is placed already. A node reached by two parallel edges loses 2 and
    // is added twice.
    for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
      Node2 w = ec.edge().target();
      if (!placed[w.index()]) {
        inDegree[w.index()]--;
        affected.add(w);
      }
    }
  }

  /** The candidate of highest priority, the first one among equals. */
  protected Node2 selectNode(ArrayList candidates) {
    Node2 best = (Node2) candidates.get(0);
    for (int i = 1; i < candidates.size(); i++) {
      Node2 v = (Node2) candidates.get(i);
      if (priorities.getInt(v) > priorities.getInt(best)) best = v;
    }
    return best;
  }

  /** Sorts nodes by falling priority, and edges by the priority of their source. */
  protected class Ordering {
    /**
     * b is compared with a, so higher priorities come first. Arrays.sort on objects is stable, so
     * equal priorities keep their order.
     */
    private final Comparator<Node2> byPriority =
        (a, b) -> Integer.compare(priorities.getInt(b), priorities.getInt(a));

    public void sort(Node2[] nodes) {
      Arrays.sort(nodes, byPriority);
    }

    public void sort(Edge2[] edges) {
      Arrays.sort(edges, (a, b) -> byPriority.compare(a.source(), b.source()));
    }
  }
}
