package com.lorrerel;

import java.util.Objects;

public class ObjectUtils {
  /** Whether both are null or equal. */
  public static boolean same(Object a, Object b) {
    return Objects.equals(a, b);
  }

  public static boolean different(Object a, Object b) {
    // The inverse of same: two nulls are not different.
    return !Objects.equals(a, b);
  }
}
