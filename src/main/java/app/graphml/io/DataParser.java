/*
 * Collects an edge element's attributes while its graphics and LabelGraphics children are parsed.
 * On finish it looks up both endpoint nodes by id in the shared node map, creates the edge with
 * any parsed shape, and records the edge in the edge map under its own id. clearAttributes resets
 * the shape, edge and label list, so nothing carries over from one edge to the next.
 */
package app.graphml.io;

import app.graph.model.Edge2;
import app.graph.model.Node2;
import app.view.RealizedGraph;
import app.view.ShapeBase;
import app.view.TextShape;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads an edge element: its source and target ids, its graphics and its label graphics, and
 * adds the edge between the nodes read under those ids.
 */
public class DataParser extends ElementParser {
  private final RealizedGraph graph;
  private final Map nodeMap;
  private final Map edgeMap;
  private final EdgeParseHandler graphicsParser = new EdgeParseHandler();
  private final LabelConfigurator labelParser = new LabelConfigurator();
  private final List labels = new ArrayList();
  private ShapeBase shape;
  private Edge2 edge;

  public DataParser(RealizedGraph graph, Map nodeMap, Map edgeMap) {
    this.graph = graph;
    this.nodeMap = nodeMap;
    this.edgeMap = edgeMap;
    addChild("graphics", graphicsParser);
    addChild("LabelGraphics", labelParser);
  }

  public void clearAttributes() {
    super.clearAttributes();
    shape = null;
    edge = null;
    labels.clear();
  }

  public void childEnded(ElementParser child) {
    if (child == graphicsParser) {
      shape = graphicsParser.getShape();
    } else if (child == labelParser) {
      // Each LabelGraphics child adds one property map, so the labels keep their document order;
      // the parser is reset for the next label.
      labels.add(labelParser.getValue());
      labelParser.resetProperties();
    }
  }

  public void finish() {
    Node2 source = (Node2) nodeMap.get(attributes.get("source"));
    Node2 target = (Node2) nodeMap.get(attributes.get("target"));
    if (source == null || target == null) {
      // If the source or target id was never read as a node, no edge is created.
      return;
    }
    edge = shape != null ? graph.addEdge(source, target, shape) : graph.addEdge(source, target);
    ShapeBase s = graph.getEdgeRealizer(edge);
    String text = getString("label");
    if (text.length() > 0) {
      s.setText(text);
    }
    for (int i = 0; i < labels.size(); i++) {
      // Missing labels are added first; for example, three label maps on a realizer with one label
      // add two TextShapes, and then map i is applied to label i.
      if (s.labelCount() < i + 1) {
        s.addLabel(new TextShape());
      }
      labelParser.setProperties((Map) labels.get(i));
      labelParser.applyAttributes(s.getLabel(i));
    }
    labelParser.resetProperties();
    Object id = attributes.get("id");
    if (id != null) {
      edgeMap.put(id, edge);
    }
  }

  public Object getValue() {
    return edge;
  }
}
