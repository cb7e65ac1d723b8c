package com.lorrerel.graph;

import com.lorrerel.Res;

/**
 * The texts of the graph framework (graph.properties beside this class).
 */
public class GraphRes extends Res {
  /**
   * The single shared instance; the private constructor prevents any other.
   */
  public static final GraphRes r = new GraphRes();

  private GraphRes() {
    super("graph");
  }
}
