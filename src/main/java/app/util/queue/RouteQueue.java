package app.util.queue;

import app.graph.model.BoolDataProvider;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A priority queue of arbitrary items with int priorities, smallest first,
 * whose priorities can be changed while queued. The two providers the
 * callers pass belong to the items' own store; the queue keeps its
 * positions itself.
 */
public class RouteQueue {
  private final ArrayList<Object> heap;
  private final HashMap<Object, Integer> position = new HashMap<>();
  private final HashMap<Object, Integer> priority = new HashMap<>();

  /**
   * capacity only presizes the heap; the two providers are not kept.
   */
  public RouteQueue(int capacity, BoolDataProvider values, BoolDataProvider acceptor) {
    heap = new ArrayList<>(capacity);
  }

  public boolean isEmpty() {
    return heap.isEmpty();
  }

  public boolean contains(Object item) {
    return position.containsKey(item);
  }

  public void add(Object item, int p) {
    heap.add(item);
    position.put(item, heap.size() - 1);
    priority.put(item, p);
    // Sifting up keeps the heap rule that no parent's priority is above its children's.
    up(heap.size() - 1);
  }

  /** Changes the priority of a queued item. */
  public void update(Object item, int p) {
    priority.put(item, p);
    // position is read again because up may have moved the item; an item not queued throws
    // NullPointerException on unboxing.
    up(position.get(item));
    down(position.get(item));
  }

  /** Removes and returns an item of the smallest priority. */
  public Object poll() {
    // An empty queue throws IndexOutOfBoundsException.
    Object min = heap.get(0);
    Object last = heap.remove(heap.size() - 1);
    position.remove(min);
    priority.remove(min);
    // When the polled item was the only one there is nothing to move to the root.
    if (last != min) {
      heap.set(0, last);
      position.put(last, 0);
      down(0);
    }
    return min;
  }

  /** Empties the queue. */
  public void flush() {
    heap.clear();
    position.clear();
    priority.clear();
  }

  private int key(int i) {
    return priority.get(heap.get(i));
  }

  private void up(int i) {
    // The parent of i is (i - 1) / 2; 3 and 4 both have parent 1.
    while (i > 0 && key((i - 1) / 2) > key(i)) {
      swap(i, (i - 1) / 2);
      i = (i - 1) / 2;
    }
  }

  private void down(int i) {
    while (true) {
      int c = 2 * i + 1;
      if (c >= heap.size()) return;
      // The smaller child is taken so it, not the larger, rises above the other.
      if (c + 1 < heap.size() && key(c + 1) < key(c)) c++;
      if (key(i) <= key(c)) return;
      swap(i, c);
      i = c;
    }
  }

  private void swap(int i, int j) {
    Object t = heap.get(i);
    heap.set(i, heap.get(j));
    heap.set(j, t);
    // Both positions are rewritten so contains and update keep finding the items.
    position.put(heap.get(i), i);
    position.put(heap.get(j), j);
  }
}
