package app.graph.model;

/**
 * Cursor over a fixed array of nodes or edges, taken when the cursor was made,
 * so the graph may change while it is walked.
 */
class ArrayCursor extends ArrayBendCursor implements NodeCursor, EdgeCursor {
  int start;

  ArrayCursor(Object[] items) {
    super(items);
  }

  public Node2 node() {
    return (Node2) items[pos];
  }

  public Edge2 edge() {
    return (Edge2) items[pos];
  }

  public void cyclicNext() {
    // Going past the last item returns to 0. With 3 items, 2 gives 0.
    pos = pos + 1 >= items.length ? 0 : pos + 1;
  }

  public void cyclicPrev() {
    // At 0 or before it, goes to the last item.
    pos = pos <= 0 ? items.length - 1 : pos - 1;
  }
}
