/*
 * Turns the decision graph into one JSON object tree and writes it as UTF-8 text. A single pass
 * over the vertices sorts each into the groups, entities or junctors array by kind, then a second
 * pass fills the edges array. Every object is built through typed, so it starts with its "$class".
 * Vertices and edges are named by their element id values, so source, target and parent fields
 * point at ids that appear elsewhere in the same output.
 */
package com.lannetia.app.export;

import com.lorrerel.FuzzyBoolean;
import com.lorrerel.LazyOpenOutputStream;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.Vertex;
import com.lannetia.app.FLDocument;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.logicgraph.operator.VertexOperator;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes the diagram as a Concerto JSON instance: every object carries its "$class", and
 * elements are referred to by their element ids.
 */
public class ConcertoExporter implements Exporter {
  private static final String NAMESPACE = "com.lannetia.diagram@1.0.0.";
  private final FLDocument document;
  private final DecisionGraph graph;

  public ConcertoExporter(FLDocument document) {
    this.document = document;
    graph = document.graph();
  }

  @Override
  public void export(LazyOpenOutputStream stream) throws Exception {
    JSONObject diagram = typed("Diagram");
    diagram.put("title", DiagramDOTExporter.nonNull(document.getTitle()));
    JSONArray entities = new JSONArray(), junctors = new JSONArray(), groups = new JSONArray(), edges = new JSONArray();
    for (Vertex v : graph.vertices()) {
      JSONObject o;
      if (graph.isGroup(v)) {
        groups.put(o = typed("Group"));
        o.put("title", DiagramDOTExporter.nonNull(graph.getTitle(v)));
      } else if (graph.isEntity(v)) {
        entities.put(o = typed("Entity"));
        o.put("entityClass", graph.getEntityClass(v).getName());
        o.put("title", DiagramDOTExporter.nonNull(graph.getTitle(v)));
        // Confidence is written only when the vertex has one, converted to a number through
        // FuzzyBoolean; an entity without it gets no "confidence" key at all.
        Object confidence = graph.getConfidence(v);
        if (confidence != null) {
          o.put("confidence", FuzzyBoolean.doubleValue(confidence));
        }
      } else {
        junctors.put(o = typed("Junctor"));
        o.put("operator", ((VertexOperator) graph.getForwardOperator(v)).getAbbreviation());
      }
      o.put("id", v.eid().value());
      // A vertex with no parent gets no "parent" key rather than a null value.
      if (graph.parent(v) != null) {
        o.put("parent", graph.parent(v).eid().value());
      }
      String note = graph.getNote(v, true);
      if (note != null) {
        o.put("note", note);
      }
    }
    for (Edge e : graph.edges()) {
      JSONObject o = typed("Edge");
      o.put("id", e.eid().value());
      o.put("source", graph.source(e).eid().value());
      o.put("target", graph.target(e).eid().value());
      Double weight = graph.getEdgeWeight(e);
      if (weight != null) {
        o.put("weight", weight.doubleValue());
      }
      edges.put(o);
    }
    // All four arrays are attached even when empty, so a reader always finds them.
    diagram.put("entities", entities).put("junctors", junctors).put("groups", groups).put("edges", edges);
    // The writer is flushed but not closed, which leaves the stream to the caller; toString(2)
    // indents the JSON by two spaces.
    Writer w = new OutputStreamWriter(stream.getOutputStream(), StandardCharsets.UTF_8);
    w.write(diagram.toString(2));
    w.flush();
  }

  private static JSONObject typed(String type) {
    return new JSONObject().put("$class", NAMESPACE + type);
  }
}
