package com.lorrerel.graph;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

/**
 * The read side of a graph, shared by {@link Graph} and the views over it (see
 * {@link FilterEdgesAdaptor}). A view sees all of its graph's vertices but only the edges it
 * accepts; attributes are read and written in the graph itself.
 */
public abstract class AbstractGraph {
  /** The graph that holds the elements. */
  abstract Graph base();

  /** Whether this view shows the edge. */
  abstract boolean accepts(Edge edge);

  private List<Edge> visible(List<Edge> edges) {
    List<Edge> result = new ArrayList<Edge>(edges.size());
    for (Edge e : edges) {
      if (accepts(e)) {
        result.add(e);
      }
    }
    return result;
  }

  public Iterable<Vertex> vertices() {
    return new ArrayList<Vertex>(base().mVertices.values());
  }

  public Iterable<Edge> edges() {
    return visible(new ArrayList<Edge>(base().mEdges.values()));
  }

  public Vertex source(Edge edge) {
    return edge.mSource;
  }

  public Vertex target(Edge edge) {
    return edge.mTarget;
  }

  public Iterable<Edge> inEdges(Vertex vertex) {
    return visible(vertex.mIn);
  }

  public Iterable<Edge> outEdges(Vertex vertex) {
    return visible(vertex.mOut);
  }

  public int inDegree(Vertex vertex) {
    return visible(vertex.mIn).size();
  }

  public int outDegree(Vertex vertex) {
    return visible(vertex.mOut).size();
  }

  /** Some in edge of the vertex, or null when it has none. */
  public Edge anyInEdge(Vertex vertex) {
    List<Edge> edges = visible(vertex.mIn);
    return edges.isEmpty() ? null : edges.get(0);
  }

  public Edge anyOutEdge(Vertex vertex) {
    List<Edge> edges = visible(vertex.mOut);
    return edges.isEmpty() ? null : edges.get(0);
  }

  public Iterable<Vertex> inAdjacents(Vertex vertex) {
    List<Vertex> result = new ArrayList<Vertex>();
    for (Edge e : inEdges(vertex)) {
      result.add(e.mSource);
    }
    return result;
  }

  public Iterable<Vertex> outAdjacents(Vertex vertex) {
    List<Vertex> result = new ArrayList<Vertex>();
    for (Edge e : outEdges(vertex)) {
      result.add(e.mTarget);
    }
    return result;
  }

  public boolean isGroup(Vertex vertex) {
    return vertex.mChildren != null;
  }

  public Iterable<Vertex> children(Vertex group) throws GroupRequiredException {
    requireGroup(group);
    return new ArrayList<Vertex>(group.mChildren);
  }

  void requireGroup(Vertex vertex) throws GroupRequiredException {
    if (vertex == null || !isGroup(vertex)) {
      throw new GroupRequiredException();
    }
  }

  /** The outermost collapsed group that holds the vertex, or null when none does. */
  public Vertex greatestCollapsedAncestorGroup(Vertex vertex) {
    Vertex result = null;
    for (Vertex p = vertex.mParent; p != null; p = p.mParent) {
      if (p.mCollapsed) {
        result = p;
      }
    }
    return result;
  }

  public Object getAttribute(GraphElement element, String name) {
    return element.mAttributes.get(name);
  }

  public Object getAttribute(String name) {
    return base().mAttributes.get(name);
  }

  public void setAttribute(GraphElement element, String name, Object value, UndoableEdit edit) {
    base().setAttribute(element, name, value, edit);
  }

  public void setAttribute(String name, Object value, UndoableEdit edit) {
    base().setAttribute(name, value, edit);
  }
}
