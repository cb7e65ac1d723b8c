package app.graph.model;

import java.util.ArrayList;

/**
 * The history of an undo facility: a stack of things to undo, holding at most
 * a given number (the oldest are dropped), and a stack of things to redo.
 * Adding a new entry clears the redo stack.
 */
public class BoundedStack {
  private final ArrayList<Object> undo = new ArrayList<>();
  private final ArrayList<Object> redo = new ArrayList<>();
  private int limit = Integer.MAX_VALUE;

  public void setLimit(int limit) {
    // Lowering the limit drops the oldest entries at once. The redo stack has no limit.
    this.limit = limit;
    while (undo.size() > limit) undo.remove(0);
  }

  public int getLimit() {
    return limit;
  }

  public void add(Object o) {
    // A new entry makes the undone ones stale, so they can no longer be redone.
    redo.clear();
    undo.add(o);
    // Index 0 is the oldest entry.
    if (undo.size() > limit) undo.remove(0);
  }

  public boolean canUndo() {
    return !undo.isEmpty();
  }

  public boolean canRedo() {
    return !redo.isEmpty();
  }

  /** Moves the latest entry to the redo stack and returns it, or null if there is none. */
  public Object popUndo() {
    if (undo.isEmpty()) return null;
    Object o = undo.remove(undo.size() - 1);
    redo.add(o);
    return o;
  }

  /** Moves the latest undone entry back to the undo stack and returns it, or null if there is none. */
  public Object popRedo() {
    if (redo.isEmpty()) return null;
    Object o = redo.remove(redo.size() - 1);
    undo.add(o);
    return o;
  }

  /** The latest entry that can be undone, or null. */
  public Object peek() {
    return undo.isEmpty() ? null : undo.get(undo.size() - 1);
  }

  public boolean contains(Object o) {
    // Looks in the undo stack only.
    return undo.contains(o);
  }
}
