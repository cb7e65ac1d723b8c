/*
 * Holds two fixed values, either possibly null, compared and hashed together.
 */
package com.lorrerel;

import java.util.Objects;

public class Pair<A, B> {
  public final A a;
  public final B b;

  public Pair(A a, B b) {
    this.a = a;
    this.b = b;
  }

  @Override
  public boolean equals(Object o) {
    // Nulls in matching places count as equal.
    return o instanceof Pair && Objects.equals(a, ((Pair<?, ?>) o).a) && Objects.equals(b, ((Pair<?, ?>) o).b);
  }

  @Override
  public int hashCode() {
    return Objects.hash(a, b);
  }
}
