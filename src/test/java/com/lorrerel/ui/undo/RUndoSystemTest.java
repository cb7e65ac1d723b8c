/*
 * Tests the undo system with edits that append strings to a shared list and remove them on undo.
 * compound groups several appends into one named edit that is already applied when it is
 * registered through undoableEditHappened. The tests cover undoing and redoing a group as one
 * step, the changed flag measured against a saved point, and menu items registered as undo and
 * redo buttons.
 */
package com.lorrerel.ui.undo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;

import org.junit.jupiter.api.Test;

class RUndoSystemTest {
  /**
   * JUnit 5 makes a new test instance per test method by default, so each test starts with an
   * empty list.
   */
  private final List<String> mList = new ArrayList<>();

  /** Appends an item to the list; undo takes it off again. */
  private AbstractUndoableEdit append(String item) {
    // The item is added at once, so the returned edit describes a change already made; undo drops
    // the last element, which holds only when edits are undone in reverse order.
    mList.add(item);
    return new AbstractUndoableEdit() {
      @Override
      public void undo() {
        super.undo();
        mList.remove(mList.size() - 1);
      }

      @Override
      public void redo() {
        super.redo();
        mList.add(item);
      }
    };
  }

  private SmartNamedCompoundEdit compound(String name, String... items) {
    SmartNamedCompoundEdit edit = new SmartNamedCompoundEdit(name);
    for (String item : items)
      edit.addEdit(append(item));
    edit.end();
    return edit;
  }

  @Test
  void compoundEditUndoesAndRedoesAsOneStep() {
    RUndoSystem undo = new RUndoSystem();
    undo.undoableEditHappened(new UndoableEditEvent(this, compound("Add Two", "a", "b")));
    assertEquals(List.of("a", "b"), mList);

    undo.getUndoAction().actionPerformed(null);
    assertEquals(List.of(), mList);
    // After the only edit is undone nothing remains to undo, so the undo action is disabled while
    // redo becomes enabled.
    assertFalse(undo.getUndoAction().isEnabled());
    assertTrue(undo.getRedoAction().isEnabled());

    undo.getRedoAction().actionPerformed(null);
    assertEquals(List.of("a", "b"), mList);
    assertTrue(undo.canUndo());
  }

  @Test
  void modifiedStateFollowsTheSavedState() {
    RUndoSystem undo = new RUndoSystem();
    undo.undoableEditHappened(new UndoableEditEvent(this, compound("One", "a")));
    // The assertions below treat this point, one compound edit in, as the saved state.
    undo.resetChangeCount(); // saved here
    assertFalse(undo.hasChanged());

    undo.undo();
    assertTrue(undo.hasChanged());
    undo.redo();
    assertFalse(undo.hasChanged(), "redo back to the saved state is unmodified");

    // Undo past the save, then a new edit: the saved state can no longer be reached.
    undo.undo();
    undo.undoableEditHappened(new UndoableEditEvent(this, compound("Other", "x")));
    assertFalse(undo.canRedo());
    assertTrue(undo.hasChanged(), "one step from the start is not the saved state");
  }

  @Test
  void menuItemsRegisteredAsButtonsUndoAndRedo() {
    RUndoSystem undo = new RUndoSystem();
    JMenuItem undoItem = new JMenuItem();
    JMenuItem redoItem = new JMenuItem();
    undo.addUndoButton(undoItem);
    undo.addRedoButton(redoItem);
    undo.undoableEditHappened(new UndoableEditEvent(this, compound("Add Two", "a", "b")));
    // The registered undo item takes the undo presentation name as its text; the redo item stays
    // disabled until something has been undone.
    assertEquals(undo.getUndoPresentationName(), undoItem.getText());
    assertFalse(redoItem.isEnabled());

    undoItem.doClick();
    assertEquals(List.of(), mList);
    assertTrue(redoItem.isEnabled());
    redoItem.doClick();
    assertEquals(List.of("a", "b"), mList);
  }
}
