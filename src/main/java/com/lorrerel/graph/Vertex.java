package com.lorrerel.graph;

import java.util.ArrayList;

/**
 * Fields are package-private so only the graph code here maintains them.
 */
public class Vertex extends GraphElement {
  final ArrayList<Edge> mIn = new ArrayList<Edge>();
  final ArrayList<Edge> mOut = new ArrayList<Edge>();
  /** null while the vertex is not a group */
  ArrayList<Vertex> mChildren;
  Vertex mParent;
  boolean mCollapsed;

  Vertex(EID eid) {
    super(eid);
  }
}
