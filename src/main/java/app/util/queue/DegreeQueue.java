package app.util.queue;

import app.graph.model.BoolDataProvider;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import java.util.LinkedHashSet;

/**
 * The nodes of a graph ordered by an int priority between a least and a
 * greatest value, taken out highest first. Priorities are read once from a
 * provider and then moved up or down by one.
 */
public class DegreeQueue {
  private final LinkedHashSet<Node2>[] buckets;
  private final int min;
  private final int[] priority;
  private int size;

  /** Queues all nodes of the graph. */
  public DegreeQueue(Graph2 g, BoolDataProvider priorities, int min, int max) {
    this(g, priorities, min, max, null);
  }

  /** Queues the nodes the filter gives true for, or all nodes if it is null. */
  public DegreeQueue(Graph2 g, BoolDataProvider priorities, int min, int max, BoolDataProvider filter) {
    this.min = min;
    // One bucket per priority, bucket i holding priority min + i; min 2 and max 5 give four
    // buckets.
    buckets = new LinkedHashSet[max - min + 1];
    for (int i = 0; i < buckets.length; i++) buckets[i] = new LinkedHashSet<>();
    // Indexed by node index, so node indices must be below nodeCount.
    priority = new int[g.nodeCount()];
    for (Node2 v : g.getNodeArray()) {
      if (filter == null || filter.getBool(v)) {
        // Priorities outside min..max are clamped, e.g. 9 with max 5 is queued at 5.
        priority[v.index()] = clamp(priorities.getInt(v));
        buckets[priority[v.index()] - min].add(v);
        size++;
      }
    }
  }

  private int clamp(int p) {
    return Math.max(min, Math.min(min + buckets.length - 1, p));
  }

  public boolean isEmpty() {
    return size == 0;
  }

  /** Removes and returns a node of the highest priority, or null if the queue is empty. */
  public Node2 poll() {
    for (int i = buckets.length - 1; i >= 0; i--) {
      if (!buckets[i].isEmpty()) {
        // LinkedHashSet keeps insertion order, so nodes of equal priority leave in the order they
        // entered.
        Node2 v = buckets[i].iterator().next();
        buckets[i].remove(v);
        size--;
        return v;
      }
    }
    return null;
  }

  /** Raises the priority of a queued node by one. */
  public void increase(Node2 v) {
    move(v, 1);
  }

  /** Lowers the priority of a queued node by one. */
  public void decrease(Node2 v) {
    move(v, -1);
  }

  private void move(Node2 v, int delta) {
    int p = priority[v.index()];
    // remove fails for a node not queued, polled or filtered out, so such a node is left alone.
    if (buckets[p - min].remove(v)) {
      // Clamping keeps a node at the edge; increasing a node at max leaves it at max.
      priority[v.index()] = clamp(p + delta);
      buckets[priority[v.index()] - min].add(v);
    }
  }

  /** Empties the queue. */
  public void dispose() {
    // Only the buckets and the count are reset; the priority array keeps its values.
    for (LinkedHashSet<Node2> b : buckets) b.clear();
    size = 0;
  }
}
