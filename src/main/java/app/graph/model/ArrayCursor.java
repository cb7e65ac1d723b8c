package app.graph.model;

/**
 * Cursor over a fixed array of nodes or edges, taken when the cursor was made,
 * so the graph may change while it is walked.
 */
class ArrayCursor implements NodeCursor, EdgeCursor {
  final Object[] items;
  int pos;
  int start;

  ArrayCursor(Object[] items) {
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
    return items[pos];
  }

  public Node2 node() {
    return (Node2) items[pos];
  }

  public Edge2 edge() {
    return (Edge2) items[pos];
  }

  public void cyclicNext() {
    pos = pos + 1 >= items.length ? 0 : pos + 1;
  }

  public void cyclicPrev() {
    pos = pos <= 0 ? items.length - 1 : pos - 1;
  }
}
