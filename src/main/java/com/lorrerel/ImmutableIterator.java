package com.lorrerel;

import java.util.Iterator;

/**
 * Walks another iterator without letting the caller remove from its collection.
 */
public class ImmutableIterator<T> extends AbstractImmutableIterator<T> {
  private final Iterator<? extends T> mIterator;

  public ImmutableIterator(Iterator<? extends T> iterator) {
    mIterator = iterator;
  }

  @Override
  public boolean hasNext() {
    return mIterator.hasNext();
  }

  @Override
  public T next() {
    // Only hasNext and next pass through; remove is refused by the parent class.
    return mIterator.next();
  }
}
