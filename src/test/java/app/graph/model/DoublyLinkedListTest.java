/*
 * Tests the list's bulk insert at an index and its list iterator on an empty list.
 */
package app.graph.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class DoublyLinkedListTest {
  @Test
  void addAllAtAnIndexInsertsBeforeThatElement() {
    DoublyLinkedList list = new DoublyLinkedList();
    list.addAll(0, Arrays.asList("b"));
    list.addAll(0, Arrays.asList("a"));
    // Index 2 equals the size of [a, b], so this insert appends; the next insert at 2 then lands
    // before d.
    list.addAll(2, Arrays.asList("d", "e"));
    list.addAll(2, Arrays.asList("c"));

    assertEquals(List.of("a", "b", "c", "d", "e"), List.copyOf(list));
  }

  @Test
  void listIteratorAtTheEndOfAnEmptyListHasNoNext() {
    assertFalse(new DoublyLinkedList().listIterator(0).hasNext());
  }
}
