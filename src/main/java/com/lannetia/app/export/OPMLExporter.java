/*
 * Builds an OPML 1.0 outline of the decision graph and writes it as UTF-8 to the given stream.
 * export creates the opml, head and body elements. It then starts one outline for each entity
 * vertex that has no edges leading into it in the chosen direction. addVertex recursively nests
 * outlines along the edges in that direction. Constructor options choose Unicode or ASCII symbols
 * and whether equation text is appended to each label. The dom field is created in export and used
 * by addVertex, so addVertex only works during an export call.
 */
package com.lannetia.app.export;

import com.lorrerel.LazyOpenOutputStream;
import com.lorrerel.MathUtils;
import com.lorrerel.StringUtils;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.Vertex;
import com.lorrerel.xml.XML;
import com.lannetia.app.FLDocument;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.logicgraph.operator.VertexOperator;

import java.io.OutputStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OPMLExporter implements Exporter {
  private static final String DOCUMENT_TAG = "opml";
  private static final String VERSION_ATTR = "version";
  private static final String VERSION_VALUE = "1.0";
  private static final String HEAD_TAG = "head";
  private static final String BODY_TAG = "body";
  private static final String OUTLINE_TAG = "outline";
  private static final String TEXT_ATTR = "text";
  private static final String NOTE_ATTR = "_note";
  private final DecisionGraph graph;
  private Document dom;
  private boolean forward;
  private boolean unicode;
  private boolean includeEquation;
  private String multiplyChar;
  private String ellipsisChar;

  public OPMLExporter(FLDocument doc, OPMLExportAttributes attrs) {
    graph = doc.graph();
    forward = (Boolean)attrs.get("OPMLExportForward");
    unicode = (Boolean)attrs.get("OPMLExportUnicode");
    includeEquation = (Boolean)attrs.get("OPMLExportIncludeEquation");
    multiplyChar = unicode ? "\u00D7" : "x";
    ellipsisChar = unicode ? "\u2026" : "...";
  }

  @Override
  public void export(LazyOpenOutputStream laos) throws Exception {
    dom = XML.newDocument(DOCUMENT_TAG);
    Element root = dom.getDocumentElement();
    XML.setAttribute(root, VERSION_ATTR, VERSION_VALUE);

    Element head = XML.newElement(dom, HEAD_TAG);
    root.appendChild(head);
    Element body = XML.newElement(dom, BODY_TAG);
    root.appendChild(body);

    // iterate through the top-level nodes
    for (Vertex v: graph.orderedVertices()) {
      if (graph.isEntity(v)) {
        // In forward export, a root is an entity nothing feeds into; in backward export, it is an
        // entity that feeds into nothing.
        int degree = forward ? graph.inDegree(v, true) : graph.outDegree(v, true);
        if (degree == 0) {
          // A null incoming edge marks a root, so its label never gets a weight prefix.
          addVertex(v, (Edge)null, body, forward);
        }
      }
    }
    
    // The whole document is serialized before the output stream is requested, so a failure here
    // happens before anything is written.
    String xml = XML.toString(dom);
    OutputStreamWriter osw = null;
    
    try {
      osw = new OutputStreamWriter(laos.getOutputStream(), "UTF-8");
      osw.write(xml);
      osw.flush();
    } finally {
      if (osw != null) {
        osw.close();
      }
    }
  }

  /**
   * Appends one outline for v under parentOutline, then recurses into its neighbours. inEdge is
   * the edge that led here, or null for a root.
   */
  private void addVertex(Vertex v, Edge inEdge, Element parentOutline, boolean forward) {
    Element outline = XML.newElement(dom, OUTLINE_TAG);
    parentOutline.appendChild(outline);
    VertexOperator operator = (VertexOperator)graph.getForwardOperator(v);
    String opStr = unicode ? operator.getAbbreviation() : operator.getAsciiAbbreviation();
    String label = null;

    // Entities are labelled "class name: title". A junctor gets the bare operator only when
    // equation text is off, because the equation text already carries the operator.
    if (graph.isEntity(v)) {
      label = graph.getEntityClass(v).getName() + ": " + graph.getTitle(v);
    } else if (graph.isJunctor(v)) {
      if (!includeEquation) {
        label = opStr;
      }
    }
    
    String textStr = null;
    if (includeEquation) {
      String weightStr = null;
      if (inEdge != null) {
        Double weight = graph.getEdgeWeight(inEdge);
        if (weight != null) {
          // A weight of about 1.0 changes nothing, so no weight prefix is shown for it.
          if (!MathUtils.approximatelyEquals(weight, 1.0)) {
            weightStr = operator.stringForIncomingEdgeWeight(weight);
          }
        }
      }
      
      // Input count always uses in-degree, whatever the export direction. With more than one input
      // the operator is shown as "op(…)", and an entity with at most one input shows no operator.
      int degree = graph.inDegree(v, true);
      boolean parens = degree > 0;
      boolean showOp = degree > 1;
      if (showOp) {
        opStr = String.format("%s(%s)", opStr, ellipsisChar);
      } else if (graph.isEntity(v)) {
        opStr = null;
      }
      
      String confidenceStr = operator.stringForConfidence(graph.getConfidence(v));
      String eqSign = null;
      // The "=" appears only when the vertex has inputs, linking its operator to the confidence it
      // produces.
      if (confidenceStr != null && parens) {
        eqSign = "=";
      }
      
      textStr = StringUtils.joinObjects(" ", false, opStr, eqSign, confidenceStr);
      
      if (textStr.length() > 0) {
        textStr = String.format("(%s)", textStr);
      }
      
      if (weightStr != null) {
        // Example: operator text "op(…)", confidence "c" and weight "w" become "(op(…) = c)" and
        // then "(w × (op(…) = c))" when unicode is on.
        textStr = String.format("(%s %s %s)", weightStr, multiplyChar, textStr);
      }
    }
    
    label = StringUtils.joinObjects(" ", false, label, textStr);
    
    XML.setAttribute(outline, TEXT_ATTR, label);
    
    String note = graph.getNote(v, false);
    if (note != null) {
      XML.setAttribute(outline, NOTE_ATTR, note);
    }
    
    // Children follow edges in the export direction. Back edges are skipped so the recursion never
    // steps back to an ancestor in a cycle.
    Iterable<Edge> outEdges = forward ? graph.outEdges(v) : graph.inEdges(v);
    for (Edge e: outEdges) {
      if (!graph.isBackEdge(e)) {
        Vertex v2 = forward ? graph.target(e) : graph.source(e);
        addVertex(v2, e, outline, forward);
      }
    }
  }
}
