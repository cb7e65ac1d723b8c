package app.graph.model;

/**
 * Cursor over a fixed array, taken when the cursor was made; subclasses give
 * the element the cursor points at its own type.
 */
public abstract class ArrayBendCursor implements BendCursor {
  protected final Object[] items;
  /**
   * Starts at 0, the first item. prev from there gives -1, where ok() is false.
   */
  protected int pos;

  protected ArrayBendCursor(Object[] items) {
    this.items = items;
  }

  public boolean ok() {
    return pos >= 0 && pos < items.length;
  }

  public void next() {
    pos++;
  }

  public void prev() {
    pos--;
  }

  public void reset() {
    pos = 0;
  }

  public void toLast() {
    pos = items.length - 1;
  }

  public int size() {
    return items.length;
  }

  public Object current() {
    // Only valid while ok(). Outside it, the array access throws.
    return items[pos];
  }
}
