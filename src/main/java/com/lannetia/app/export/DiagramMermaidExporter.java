/*
 * Builds the Mermaid text in a StringBuilder and writes it as UTF-8 in one go. The header line
 * takes its direction from the document's orientation. writeMembers nests each group's members
 * between "subgraph" and "end", starting from the vertices with no parent. Links come last, named
 * through the same id map, so each link refers to the node its vertex was given.
 */
package com.lannetia.app.export;

import com.lorrerel.LazyOpenOutputStream;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lannetia.app.FLDocument;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.logicgraph.operator.VertexOperator;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the diagram as a Mermaid flowchart: entities as boxes labelled "class: title", junctors
 * as circles labelled with their operator, groups as subgraphs, and one link per edge.
 */
public class DiagramMermaidExporter implements Exporter {
  private final DecisionGraph graph;
  private final LayoutEngine.Orientation orientation;
  private final Map<Vertex, String> ids = new HashMap<>();

  public DiagramMermaidExporter(FLDocument document) {
    graph = document.graph();
    orientation = document.getOrientation();
  }

  @Override
  public void export(LazyOpenOutputStream stream) throws Exception {
    StringBuilder sb = new StringBuilder("flowchart ").append(direction()).append('\n');
    writeMembers(sb, null, "  ");
    for (Edge e : graph.edges()) {
      // Back edges become dotted links "-.->"; all other edges become solid "-->".
      sb.append("  ").append(id(graph.source(e))).append(graph.isBackEdge(e) ? " -.-> " : " --> ")
          .append(id(graph.target(e))).append('\n');
    }
    Writer w = new OutputStreamWriter(stream.getOutputStream(), StandardCharsets.UTF_8);
    w.write(sb.toString());
    w.flush();
  }

  /** The flowchart's direction follows the diagram's orientation; inner and outer run top down. */
  private String direction() {
    switch (orientation) {
      case LEFT_TO_RIGHT: return "LR";
      case RIGHT_TO_LEFT: return "RL";
      case BOTTOM_TO_TOP: return "BT";
      default: return "TB";
    }
  }

  private void writeMembers(StringBuilder sb, Vertex parent, String indent) {
    for (Vertex v : graph.vertices()) {
      if (graph.parent(v) != parent) {
        continue;
      }
      if (graph.isGroup(v)) {
        // A group is written as subgraph id["title"]; its members follow two spaces further in,
        // and an "end" line closes it.
        sb.append(indent).append("subgraph ").append(id(v)).append('[').append(quote(graph.getTitle(v))).append("]\n");
        writeMembers(sb, v, indent + "  ");
        sb.append(indent).append("end\n");
      } else if (graph.isEntity(v)) {
        String label = graph.getEntityClass(v).getName() + ": " + DiagramDOTExporter.nonNull(graph.getTitle(v));
        sb.append(indent).append(id(v)).append('[').append(quote(label)).append("]\n");
      } else {
        String label = ((VertexOperator) graph.getForwardOperator(v)).getAbbreviation();
        // Junctors use double parentheses, which Mermaid draws as a circle; entities use square
        // brackets, which give a box.
        sb.append(indent).append(id(v)).append("((").append(quote(label)).append("))\n");
      }
    }
  }

  private String id(Vertex v) {
    // The lambda runs before the entry is stored, so the size counts only earlier ids: the first
    // vertex becomes "n1", the next "n2".
    return ids.computeIfAbsent(v, k -> "n" + (ids.size() + 1));
  }

  private static String quote(String s) {
    // A raw double quote would end the label and a raw newline would end the statement. Quotes
    // therefore become the "#quot;" entity code and newlines become "<br/>"; null becomes an empty
    // label.
    return '"' + DiagramDOTExporter.nonNull(s).replace("\"", "#quot;").replace("\n", "<br/>") + '"';
  }
}
