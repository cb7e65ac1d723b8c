/*
 * Builds the DOT text in a StringBuilder and writes it as UTF-8 in one go. writeMembers starts
 * with the vertices that have no parent and recurses into each group as a cluster. Edges are
 * listed at the top level only after all nodes are written. Node names come from id, whose map is
 * shared by both passes, so an edge uses the same name its vertex was given.
 */
package com.lannetia.app.export;

import com.lorrerel.LazyOpenOutputStream;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.Vertex;
import com.lannetia.app.FLDocument;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.logicgraph.operator.VertexOperator;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the diagram as a Graphviz DOT digraph: entities as boxes labelled "class: title",
 * junctors as circles labelled with their operator, groups as clusters, and one arrow per edge.
 */
public class DiagramDOTExporter implements Exporter {
  private final DecisionGraph graph;
  private final Map<Vertex, String> ids = new HashMap<>();

  public DiagramDOTExporter(FLDocument document) {
    graph = document.graph();
  }

  @Override
  public void export(LazyOpenOutputStream stream) throws Exception {
    StringBuilder sb = new StringBuilder("digraph G {\n");
    writeMembers(sb, null, "  ");
    for (Edge e : graph.edges()) {
      sb.append("  ").append(id(graph.source(e))).append(" -> ").append(id(graph.target(e)));
      // Back edges are drawn dashed; all other edges get the default solid arrow.
      sb.append(graph.isBackEdge(e) ? " [style=dashed];\n" : ";\n");
    }
    sb.append("}\n");
    Writer w = new OutputStreamWriter(stream.getOutputStream(), StandardCharsets.UTF_8);
    w.write(sb.toString());
    w.flush();
  }

  private void writeMembers(StringBuilder sb, Vertex parent, String indent) {
    for (Vertex v : graph.vertices()) {
      // Each call scans all vertices and keeps only those whose parent is this one, so a vertex is
      // written inside its own group's cluster.
      if (graph.parent(v) != parent) {
        continue;
      }
      if (graph.isGroup(v)) {
        sb.append(indent).append("subgraph cluster_").append(id(v)).append(" {\n");
        sb.append(indent).append("  label=").append(quote(graph.getTitle(v))).append(";\n");
        writeMembers(sb, v, indent + "  ");
        sb.append(indent).append("}\n");
      } else if (graph.isEntity(v)) {
        String label = graph.getEntityClass(v).getName() + ": " + nonNull(graph.getTitle(v));
        sb.append(indent).append(id(v)).append(" [shape=box, label=").append(quote(label)).append("];\n");
      } else {
        String label = ((VertexOperator) graph.getForwardOperator(v)).getAbbreviation();
        sb.append(indent).append(id(v)).append(" [shape=circle, label=").append(quote(label)).append("];\n");
      }
    }
  }

  private String id(Vertex v) {
    // The lambda runs before the new entry is stored, so the size counts only earlier ids: the
    // first vertex seen becomes "n1", the second "n2".
    return ids.computeIfAbsent(v, k -> "n" + (ids.size() + 1));
  }

  static String nonNull(String s) {
    return s == null ? "" : s;
  }

  private static String quote(String s) {
    // Backslashes are doubled first so that the backslashes added afterwards for quotes and
    // newlines are not doubled again; null becomes an empty quoted string.
    return '"' + nonNull(s).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
  }
}
