package app.binding;

import java.util.Iterator;

/**
 * An editor made of other editors.
 */
public interface Group extends Node2 {
  int size();

  /**
   * The index runs from 0 to below size().
   */
  Node2 get(int index);

  Iterator iterator();
}
