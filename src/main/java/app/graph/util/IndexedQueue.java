package app.graph.util;

/**
 * A stack of fixed capacity: poll and peek give the element added last.
 */
public class IndexedQueue {
  private final Object[] items;
  private int size;

  public IndexedQueue(int capacity) {
    items = new Object[capacity];
  }

  public void add(Object o) {
    // The array never grows: adding beyond the capacity throws ArrayIndexOutOfBoundsException.
    items[size++] = o;
  }

  /** Removes and returns the element added last. */
  public Object poll() {
    // Polling an empty stack throws; the freed slot is cleared so it keeps no reference.
    Object o = items[--size];
    items[size] = null;
    return o;
  }

  /** The element added last. */
  public Object peek() {
    return items[size - 1];
  }

  public boolean isEmpty() {
    return size == 0;
  }
}
