package com.lorrerel;

import java.util.Iterator;

/**
 * An iterator that cannot remove: subclasses give hasNext and next.
 */
public abstract class AbstractImmutableIterator<T> implements Iterator<T> {
  @Override
  public void remove() {
    // Every subclass inherits this, so removing through any of them always throws.
    throw new UnsupportedOperationException();
  }
}
