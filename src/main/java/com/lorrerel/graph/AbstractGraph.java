package com.lorrerel.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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

  private Set<Edge> visible(Collection<Edge> edges) {
    // A new set on each call, in the order of the graph's lists, so callers may change it without
    // touching the graph.
    Set<Edge> result = new LinkedHashSet<Edge>();
    for (Edge e : edges) {
      if (accepts(e)) {
        result.add(e);
      }
    }
    return result;
  }

  public Iterable<Vertex> vertices() {
    // Copied, so vertices may be added or removed while the result is iterated.
    return new ArrayList<Vertex>(base().mVertices.values());
  }

  public Set<Edge> edges() {
    return visible(base().mEdges.values());
  }

  public Vertex source(Edge edge) {
    return edge.mSource;
  }

  public Vertex target(Edge edge) {
    return edge.mTarget;
  }

  public Set<Edge> inEdges(Vertex vertex) {
    return visible(vertex.mIn);
  }

  public Set<Edge> outEdges(Vertex vertex) {
    return visible(vertex.mOut);
  }

  public int inDegree(Vertex vertex) {
    // Builds the filtered set each time, so it costs as much as inEdges.
    return visible(vertex.mIn).size();
  }

  public int outDegree(Vertex vertex) {
    return visible(vertex.mOut).size();
  }

  /** Some in edge of the vertex, or null when it has none. */
  public Edge anyInEdge(Vertex vertex) {
    Set<Edge> edges = visible(vertex.mIn);
    // The first visible edge in list order.
    return edges.isEmpty() ? null : edges.iterator().next();
  }

  public Edge anyOutEdge(Vertex vertex) {
    Set<Edge> edges = visible(vertex.mOut);
    return edges.isEmpty() ? null : edges.iterator().next();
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

  public Set<Vertex> children(Vertex group) throws GroupRequiredException {
    requireGroup(group);
    // A copy; changing it moves no vertex.
    return new LinkedHashSet<Vertex>(group.mChildren);
  }

  void requireGroup(Vertex vertex) throws GroupRequiredException {
    // A null vertex counts as not a group.
    if (vertex == null || !isGroup(vertex)) {
      throw new GroupRequiredException();
    }
  }

  /** The outermost collapsed group that holds the vertex, or null when none does. */
  public Vertex greatestCollapsedAncestorGroup(Vertex vertex) {
    Vertex result = null;
    for (Vertex p = vertex.mParent; p != null; p = p.mParent) {
      // No break: the walk runs to the top, so the last collapsed group met is the outermost.
      if (p.mCollapsed) {
        result = p;
      }
    }
    return result;
  }

  /** While set, the graph's toElement appends to each element the extra element that the output gives for it. */
  public void setExtendedXMLElementOutput(ExtendedXMLElementOutput output) {
    // Set on the graph itself, so setting it through a view changes what the graph writes.
    base().mExtendedOutput = output;
  }

  public Object getAttribute(GraphElement element, String name) {
    return element.mAttributes.get(name);
  }

  public Object getAttribute(String name) {
    return base().mAttributes.get(name);
  }

  public void setAttribute(GraphElement element, String name, Object value, UndoableEdit edit) {
    // Writes go to the graph, so they are recorded there and fall under its overlay.
    base().setAttribute(element, name, value, edit);
  }

  public void setAttribute(String name, Object value, UndoableEdit edit) {
    base().setAttribute(name, value, edit);
  }
}
