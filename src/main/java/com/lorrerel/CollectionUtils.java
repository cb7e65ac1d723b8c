package com.lorrerel;

import java.util.ArrayList;

public class CollectionUtils {
  public static <T> ArrayList<T> toArrayList(Iterable<T> items) {
    ArrayList<T> list = new ArrayList<T>();
    for (T item : items) {
      list.add(item);
    }
    return list;
  }

  /** The first item the collection gives, or null when it is empty. */
  public static <T> T firstItem(Iterable<T> items) {
    for (T item : items) {
      return item;
    }
    // Also null when the first item is itself null; callers cannot tell the two apart.
    return null;
  }
}
