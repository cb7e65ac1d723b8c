package com.lorrerel;

import java.util.Iterator;

/**
 * Lets a for-each loop walk an iterator. It can be walked once.
 */
public class Iteration<T> implements Iterable<T> {
  private final Iterator<T> mIterator;

  public Iteration(Iterator<T> iterator) {
    mIterator = iterator;
  }

  @Override
  public Iterator<T> iterator() {
    // The same iterator every time, so a second loop sees only what the first left.
    return mIterator;
  }
}
