package com.lorrerel;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

/**
 * An ArrayList whose changes that take an UndoableEdit can be undone through it.
 */
public class RArrayList<T> extends ArrayList<T> {
  public void add(T item, UndoableEdit edit) {
    change(() -> add(item), edit);
  }

  public void add(int index, T item, UndoableEdit edit) {
    change(() -> add(index, item), edit);
  }

  public void remove(T item, UndoableEdit edit) {
    change(() -> remove(item), edit);
  }

  /**
   * Moves the items at the indices, in their order, to dest, an index in the list as it is before
   * the move.
   */
  public void move(SortedSet<Integer> indices, int dest, UndoableEdit edit) {
    change(() -> {
      List<T> moving = new ArrayList<T>();
      int d = dest;
      for (int i : indices) {
        moving.add(get(i));
        // Each moved item before dest closes a gap ahead of it. Example: moving indices {0, 1} to
        // 4 inserts them at 2.
        if (i < dest) {
          d--;
        }
      }
      List<Integer> order = new ArrayList<Integer>(indices);
      // Removed from the highest index down so the lower indices stay valid.
      for (int k = order.size() - 1; k >= 0; k--) {
        remove((int) order.get(k));
      }
      addAll(d, moving);
    }, edit);
  }

  private void change(Runnable change, UndoableEdit edit) {
    // Whole-list copies before and after the change, so undo and redo work for any change.
    final List<T> before = new ArrayList<T>(this);
    change.run();
    final List<T> after = new ArrayList<T>(this);
    if (edit != null) {
      edit.addEdit(new AbstractUndoableEdit() {
        @Override
        public void undo() {
          super.undo();
          clear();
          addAll(before);
        }

        @Override
        public void redo() {
          super.redo();
          clear();
          addAll(after);
        }
      });
    }
  }
}
