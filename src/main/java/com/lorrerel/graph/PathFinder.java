package com.lorrerel.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Finds every path between two vertices of a graph (which must be acyclic), from the first to the
 * second or, where there is none, from the second to the first. Each path is a Stack that
 * alternates edges and the vertices they lead to: edge, vertex, … edge, end vertex.
 */
public class PathFinder {
  private final AbstractGraph mGraph;
  private final List<Stack<Object>> mPaths = new ArrayList<Stack<Object>>();

  public PathFinder(AbstractGraph graph) {
    mGraph = graph;
  }

  public void findAllPaths(Vertex from, Vertex to) {
    // Results of an earlier call are discarded.
    mPaths.clear();
    Stack<Object> path = new Stack<Object>();
    walk(from, to, path);
    // The reverse direction is tried only when the forward walk found nothing; path is empty
    // again, since every push is popped.
    if (mPaths.isEmpty())
      walk(to, from, path);
  }

  private void walk(Vertex v, Vertex to, Stack<Object> path) {
    if (v == to) {
      // Cloned because path keeps changing while the walk backtracks.
      @SuppressWarnings("unchecked")
      Stack<Object> found = (Stack<Object>) path.clone();
      mPaths.add(found);
      return;
    }
    for (Edge e : mGraph.outEdges(v)) {
      Vertex w = mGraph.target(e);
      // only what still reaches the end is walked, so the search stays within the paths' vertices
      if (GraphAlgorithm.reaches(mGraph, w, to)) {
        path.push(e);
        path.push(w);
        walk(w, to, path);
        path.pop();
        path.pop();
      }
    }
  }

  /** The paths found by the last findAllPaths, each a Stack of vertices and edges. */
  public List<Stack<Object>> paths() {
    return mPaths;
  }
}
