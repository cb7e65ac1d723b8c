package com.lorrerel;

/**
 * Passes an object on, possibly changed, or turns it away by returning null.
 */
public interface ObjectFilter<T> {
  /**
   * Callers must test the result for null before using it.
   */
  T filter(T object);
}
