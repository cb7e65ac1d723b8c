package app.geom;

/**
 * A step function along one axis, such as the outline of a group of boxes
 * seen from one side. It is held as a list of entries sorted by position: each
 * entry's value holds from its position up to the next entry's position, and
 * the last entry marks where the range ends.
 */
public class LayoutRange {
  /** A position where the value may change. */
  public static class Entry {
    double position;
    double value;
    Entry next;
    Entry prev;

    Entry(double position, double value) {
      this.position = position;
      this.value = value;
    }
  }

  private Entry first;
  private Entry last;

  /** The range from min to max with the given value everywhere. */
  public LayoutRange(double min, double max, double value) {
    first = new Entry(min, value);
    last = new Entry(max, value);
    first.next = last;
    last.prev = first;
  }

  /** The whole axis with the given value everywhere. */
  public LayoutRange(double value) {
    // -MAX_VALUE is used because Double.MIN_VALUE is the smallest positive double, not the most
    // negative one.
    this(-Double.MAX_VALUE, Double.MAX_VALUE, value);
  }

  public Entry first() {
    return first;
  }

  public Entry last() {
    return last;
  }

  /** The entry after the given one, or null after the last. */
  public Entry next(Entry e) {
    return e.next;
  }

  public double position(Entry e) {
    return e.position;
  }

  public double value(Entry e) {
    return e.value;
  }

  /** Sets the value to v between from and to. */
  public void set(double from, double to, double v) {
    apply(from, to, v, 0);
  }

  /** Lowers the value to v between from and to where it is higher. */
  public void setMin(double from, double to, double v) {
    apply(from, to, v, -1);
  }

  /** Raises the value to v between from and to where it is lower. */
  public void setMax(double from, double to, double v) {
    apply(from, to, v, 1);
  }

  private void apply(double from, double to, double v, int mode) {
    // Only the covered span is changed, which also keeps split's argument inside the range; an
    // empty or reversed interval changes nothing.
    from = Math.max(from, first.position);
    to = Math.min(to, last.position);
    if (from >= to) return;
    Entry a = split(from);
    Entry b = split(to);
    for (Entry e = a; e != b; e = e.next) {
      e.value = mode == 0 ? v : mode < 0 ? Math.min(e.value, v) : Math.max(e.value, v);
    }
    // neighbouring entries with equal values are joined
    for (Entry e = first.next; e != null && e != last; e = e.next) {
      // first and last are never removed, as they mark the ends; a removed entry's next link still
      // leads on, so the walk continues.
      if (e.value == e.prev.value) {
        e.prev.next = e.next;
        e.next.prev = e.prev;
      }
    }
  }

  /** The entry at the given position, made by splitting the entry that covers it. */
  private Entry split(double x) {
    // x must lie in [first.position, last.position]: past the last entry e.next is null, and
    // before the first the new entry would break the order.
    Entry e = first;
    while (e.next != null && e.next.position <= x) e = e.next;
    if (e.position == x) return e;
    Entry n = new Entry(x, e.value);
    n.next = e.next;
    n.prev = e;
    e.next.prev = n;
    e.next = n;
    return n;
  }

  /**
   * At an entry's own position that entry's value holds, e.g. a change from 1 to 3 at x=4 gives 3
   * at 4.
   */
  private double valueAt(double x) {
    Entry e = first;
    while (e.next != null && e.next.position <= x) e = e.next;
    return e.value;
  }

  /**
   * The smallest difference other(x) - this(x) over the positions both ranges
   * cover, or Double.MAX_VALUE if they cover none in common.
   */
  public double getMinDistance(LayoutRange other) {
    double from = Math.max(first.position, other.first.position);
    double to = Math.min(last.position, other.last.position);
    double min = Double.MAX_VALUE;
    if (from >= to) return min;
    // Both functions are constant between consecutive breaks of either range, so checking at each
    // break finds the minimum. E.g. this 2 everywhere, other 5 except 1 on [4,6): -1.
    double x = from;
    while (x < to) {
      min = Math.min(min, other.valueAt(x) - valueAt(x));
      x = Math.min(nextBreak(this, x), nextBreak(other, x));
    }
    return min;
  }

  private static double nextBreak(LayoutRange r, double x) {
    for (Entry e = r.first; e != null; e = e.next) {
      if (e.position > x) return e.position;
    }
    return Double.MAX_VALUE;
  }

  /** Raises this range to the other one wherever the other is higher. */
  public void merge(LayoutRange other) {
    for (Entry e = other.first; e.next != null; e = e.next) setMax(e.position, e.next.position, e.value);
  }

  /** Adds delta to every value. */
  public void shift(double delta) {
    for (Entry e = first; e != null; e = e.next) e.value += delta;
  }

  /** A copy, mirrored along the axis and with negated values as the flags ask. */
  public LayoutRange copy(boolean mirror, boolean negate) {
    LayoutRange c = new LayoutRange(0);
    c.first = null;
    Entry prev = null;
    for (Entry e = mirror ? last : first; e != null; e = mirror ? e.prev : e.next) {
      // Mirroring turns the step left of a position into the step right of it, so each new entry
      // takes the old previous entry's value. E.g. 0:a, 5:b, end 10 becomes -10:b, -5:a, end 0.
      Entry source = mirror ? (e.prev != null ? e.prev : e) : e;
      Entry n = new Entry(mirror ? -e.position : e.position, negate ? -source.value : source.value);
      if (prev == null) c.first = n;
      else {
        prev.next = n;
        n.prev = prev;
      }
      prev = n;
    }
    c.last = prev;
    return c;
  }
}
