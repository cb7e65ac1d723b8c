package com.lorrerel.graph;

import com.lorrerel.ObjectFilter;

/**
 * A view of a graph that hides the edges its filter turns to null. Vertices, groups and
 * attributes are those of the graph, and changes made through the graph show at once.
 */
public class FilterEdgesAdaptor extends AbstractGraph {
  private final Graph mGraph;
  private final ObjectFilter<Edge> mFilter;

  public FilterEdgesAdaptor(Graph graph, ObjectFilter<Edge> filter) {
    mGraph = graph;
    mFilter = filter;
  }

  @Override
  Graph base() {
    return mGraph;
  }

  @Override
  boolean accepts(Edge edge) {
    // The filter runs on every read, so a change in its outcome shows at once; any non-null result
    // keeps the edge.
    return mFilter.filter(edge) != null;
  }
}
