package com.lorrerel.graph;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * The checks that keep a graph acyclic and free of parallel edges, and its topological order.
 * Where an element to connect is an edge, the check treats it as the junctor that connecting
 * will insert into that edge.
 */
public class GraphAlgorithm {
  /** Whether target can be reached from source along the graph's edges (or is source). */
  static boolean reaches(AbstractGraph g, Vertex source, Vertex target) {
    // The seen set lets the walk end on graphs that already hold a cycle, and an explicit stack
    // keeps deep graphs from overflowing the call stack.
    Set<Vertex> seen = new HashSet<Vertex>();
    Deque<Vertex> todo = new ArrayDeque<Vertex>();
    todo.push(source);
    while (!todo.isEmpty()) {
      Vertex v = todo.pop();
      // This is checked before the seen test, so source equal to target gives true even with no
      // edges.
      if (v == target) {
        return true;
      }
      if (seen.add(v)) {
        for (Vertex w : g.outAdjacents(v)) {
          todo.push(w);
        }
      }
    }
    return false;
  }

  /**
   * Whether an edge from element0 to element1 would close a cycle in g. From an edge, the new
   * junctor is reached only through that edge's source; into an edge, the new junctor leads on to
   * that edge's target.
   */
  public static boolean wouldCreateCycle(AbstractGraph g, GraphElement element0, GraphElement element1) {
    Vertex from = element0 instanceof Edge ? g.source((Edge) element0) : (Vertex) element0;
    Vertex to = element1 instanceof Edge ? g.target((Edge) element1) : (Vertex) element1;
    // A new edge from→to closes a cycle exactly when from is already reachable from to. With a→b,
    // adding b→a asks reaches(a, b), which is true; a self-loop is always a cycle.
    return reaches(g, to, from);
  }

  public static void assertWouldNotCreateCycle(AbstractGraph g, GraphElement element0, GraphElement element1) throws WouldCreateCycleException {
    if (wouldCreateCycle(g, element0, element1)) {
      throw new WouldCreateCycleException();
    }
  }

  /**
   * Whether an edge from element0 to element1 would run beside an edge between the same two
   * vertices in the same direction. A junctor inserted into an edge already has an edge to that
   * edge's target and one from its source.
   */
  public static boolean wouldCreateParallelEdge(Graph g, GraphElement element0, GraphElement element1) {
    if (element0 instanceof Edge) {
      // The junctor in element0 already has an edge to that edge's target, so only that target
      // duplicates it.
      return element1 == g.target((Edge) element0);
    } else if (element1 instanceof Edge) {
      return element0 == g.source((Edge) element1);
    }
    for (Edge e : g.outEdges((Vertex) element0)) {
      if (g.target(e) == element1) {
        return true;
      }
    }
    return false;
  }

  public static void assertWouldNotCreateParallelEdge(Graph g, GraphElement element0, GraphElement element1) throws WouldCreateParallelEdgeException {
    if (wouldCreateParallelEdge(g, element0, element1)) {
      throw new WouldCreateParallelEdgeException();
    }
  }

  /**
   * All vertices, each before the targets of its edges; ties keep the order the vertices were
   * added in. Vertices on a cycle (which g should not have) come last.
   */
  public static LinkedList<Vertex> topologicalSort(AbstractGraph g) {
    // These are the remaining in-degrees; a vertex becomes ready when its count hits 0. With a→c
    // and b→c, c starts at 2 and is emitted after both a and b.
    Map<Vertex, Integer> inDegree = new HashMap<Vertex, Integer>();
    LinkedList<Vertex> ready = new LinkedList<Vertex>();
    for (Vertex v : g.vertices()) {
      inDegree.put(v, g.inDegree(v));
      if (g.inDegree(v) == 0) {
        ready.add(v);
      }
    }
    LinkedList<Vertex> result = new LinkedList<Vertex>();
    while (!ready.isEmpty()) {
      Vertex v = ready.removeFirst();
      result.add(v);
      for (Vertex w : g.outAdjacents(v)) {
        int d = inDegree.get(w) - 1;
        inDegree.put(w, d);
        if (d == 0) {
          ready.add(w);
        }
      }
    }
    for (Vertex v : g.vertices()) {
      if (inDegree.get(v) > 0) {
        result.add(v);
      }
    }
    return result;
  }

  public static LinkedList<Vertex> reverseTopologicalSort(AbstractGraph g) {
    LinkedList<Vertex> result = topologicalSort(g);
    java.util.Collections.reverse(result);
    return result;
  }

  /** A text of the graph's vertices and edges with their attributes, in EID order, for comparing graphs. */
  public static String stringRepresentation(Graph g) {
    StringBuilder b = new StringBuilder();
    for (GraphElement e : g.elements()) {
      b.append(e);
      if (e instanceof Edge) {
        b.append(' ').append(g.source((Edge) e).eid()).append("->").append(g.target((Edge) e).eid());
      } else if (g.parent((Vertex) e) != null) {
        b.append(" in ").append(g.parent((Vertex) e).eid());
      }
      // Attributes are copied into a TreeMap so their keys print sorted, whatever the HashMap
      // iteration order.
      b.append(' ').append(new java.util.TreeMap<String, Object>(g.attributes(e))).append('\n');
    }
    return b.toString();
  }
}
