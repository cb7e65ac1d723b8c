package app.graph.util;

/**
 * A first-in first-out queue of fixed capacity, held in a ring buffer.
 */
public class NodeQueue {
  private final Object[] items;
  private int head;
  private int size;

  public NodeQueue(int capacity) {
    items = new Object[capacity];
  }

  public void enqueue(Object o) {
    // The slot wraps around the buffer, e.g. capacity 4, head 3, size 2 writes index 1. Size is
    // not checked, so callers must stay within capacity.
    items[(head + size) % items.length] = o;
    size++;
  }

  /** Removes and returns the element that was added first. */
  public Object dequeue() {
    Object o = items[head];
    // Cleared so the buffer keeps no reference to a dequeued element.
    items[head] = null;
    head = (head + 1) % items.length;
    size--;
    return o;
  }

  /** The element that was added first. */
  public Object first() {
    return items[head];
  }

  public int size() {
    return size;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public void clear() {
    java.util.Arrays.fill(items, null);
    head = 0;
    size = 0;
  }
}
