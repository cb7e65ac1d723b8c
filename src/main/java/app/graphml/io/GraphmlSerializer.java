/*
 * Writes a graph hierarchy in the form the parsers of GraphmlSerializerFactory read. createWriter
 * wires a HierarchicWriter whose node writer is a GraphWriter built from writeNode and writeEdge,
 * and whose edge writer is writeInterEdge. Each element method writes the element's own attributes
 * first and then opens child elements such as graphics and LabelGraphics, whose attributes follow
 * their startElement. The two label and edge-graphics writers are shared by every node and edge
 * this serializer writes.
 */
package app.graphml.io;

import app.graph.model.Edge2;
import app.graph.model.Node2;
import app.graphml.GraphReader;
import app.view.Figure;
import app.view.NodeLabel;
import app.view.RealizedGraph;
import app.view.ShapeBase;
import app.view.StyledShape;
import app.view.TextShape;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Puts together the writers of a graph: nodes with their id, label, graphics, label graphics
 * and inner graph; edges with their ends, graphics and label graphics; and the inter-edges of
 * a hierarchy. It writes what the parsers of {@link GraphmlSerializerFactory} read.
 */
public class GraphmlSerializer {
  /**
   * Indexed by the shape type, so the position of a name is its type number; a type outside 0 to
   * 10 throws ArrayIndexOutOfBoundsException.
   */
  private static final String[] SHAPE_NAMES = {"rectangle", "roundrectangle", "ellipse",
      "parallelogram", "hexagon", "triangle", "rectangle3d", "octagon", "diamond", "trapezoid",
      "trapezoid2"};

  private final NodeLabelWriter labelWriter = new NodeLabelWriter();
  private final EdgeRealizerWriter edgeGraphicsWriter = new EdgeRealizerWriter();

  /** A writer of the content of a graph; the parent writes the graph that encloses it, if any. */
  public ElementWriter createWriter(HierarchicWriter parent) {
    // The hierarchy is made first so the node and edge writers can refer to it; the setters below
    // then give it the writers that use them.
    HierarchicWriter hierarchy = new HierarchicWriter(parent);
    ElementWriter nodes = new GraphElementWriter(this::writeNode, hierarchy, this);
    ElementWriter edges = new EdgeIdWriter(this::writeEdge, hierarchy);
    hierarchy.setNodeWriter(new GraphWriter(nodes, edges));
    hierarchy.setEdgeWriter(this::writeInterEdge);
    return hierarchy;
  }

  void writeNode(Object o, XmlWriter h) throws IOException {
    Node2 n = (Node2) o;
    Figure f = ((RealizedGraph) n.getGraph()).getNodeRealizer(n);
    // The node index is the id that writeEdge uses for source and target, so the two must stay the
    // same numbering.
    h.writeIntAttribute("id", n.index());
    h.writeStringAttribute("label", f.getText());
    h.startElement("graphics");
    h.writeDoubleAttribute("x", f.getCenterX());
    h.writeDoubleAttribute("y", f.getCenterY());
    h.writeDoubleAttribute("w", f.getWidth());
    h.writeDoubleAttribute("h", f.getHeight());
    if (f instanceof StyledShape) {
      h.writeStringAttribute("type", SHAPE_NAMES[((StyledShape) f).getShapeType()]);
    }
    // A missing fill is written as hasFill false instead of leaving the attribute out; the outline
    // below works the same way.
    if (f.getFillColor() != null) {
      h.writeStringAttribute("fill", GraphReader.colorToString(f.getFillColor()));
    } else {
      h.writeBooleanAttribute("hasFill", false);
    }
    if (f.getTextColor() != null) {
      h.writeStringAttribute("fill2", GraphReader.colorToString(f.getTextColor()));
    }
    if (f.getBorderColor() != null) {
      h.writeStringAttribute("outline", GraphReader.colorToString(f.getBorderColor()));
    } else {
      h.writeBooleanAttribute("hasOutline", false);
    }
    // The line width is cut to an int, so a width of 1.5 is written as 1.
    h.writeIntAttribute("width", (int) f.getStrokeStyle().getLineWidth());
    h.writeStringAttribute("outlineStyle", EdgeRealizerWriter.lineStyleName(f.getStrokeStyle().getKind()));
    h.endElement();
    for (int i = 0; i < f.getLabelCount(); i++) {
      NodeLabel l = f.getLabelAt(i);
      h.startElement("LabelGraphics");
      labelWriter.write(l, h);
      if (l.getModelType() == NodeLabel.FREE) {
        // Free labels store an absolute place, the node's top-left plus the label offset; a node
        // at x 10 with offset 5 gives x 15.
        h.writeDoubleAttribute("x", f.getX() + l.getOffsetX());
        h.writeDoubleAttribute("y", f.getY() + l.getOffsetY());
      } else {
        // Internal labels take their anchor name from the side table, all other non-free labels
        // from the compass table; with no matching key no anchor is written.
        Map anchors = l.getModelType() == NodeLabel.INTERNAL ? LabelConfigurator.sideAnchors : LabelConfigurator.compassAnchors;
        String anchor = nameOf(anchors, l.getPosition());
        if (anchor != null) {
          h.writeStringAttribute("anchor", anchor);
        }
        h.writeStringAttribute("model", nameOf(LabelConfigurator.modelTypes, l.getModelType()));
      }
      h.writeDoubleAttribute("borderDistance", l.getDistance());
      h.endElement();
    }
  }

  void writeEdge(Object o, XmlWriter h) throws IOException {
    Edge2 e = (Edge2) o;
    ShapeBase s = ((RealizedGraph) e.getGraph()).getEdgeRealizer(e);
    h.writeIntAttribute("source", e.source().index());
    h.writeIntAttribute("target", e.target().index());
    h.startElement("graphics");
    edgeGraphicsWriter.write(s, h);
    h.endElement();
    for (int i = 0; i < s.labelCount(); i++) {
      TextShape l = s.getLabel(i);
      h.startElement("LabelGraphics");
      labelWriter.write(l, h);
      h.writeStringAttribute("model", nameOf(LabelConfigurator.edgeLabelModels, l.getModelType()));
      // Labels placed anywhere store the top-left of their bounding box; the others store a named
      // position from the table.
      if (l.getPosition() == TextShape.ANYWHERE) {
        h.writeDoubleAttribute("x", l.getBoundingBox().x);
        h.writeDoubleAttribute("y", l.getBoundingBox().y);
      } else {
        h.writeStringAttribute("position", nameOf(LabelConfigurator.edgePositions, l.getPosition()));
      }
      h.endElement();
    }
  }

  void writeInterEdge(Object o, XmlWriter h) throws IOException {
    EdgeId id = (EdgeId) o;
    h.writeStringAttribute("sourcePath", id.sourcePath);
    h.writeStringAttribute("targetPath", id.targetPath);
    h.writeIntAttribute("representative", id.representative);
  }

  /** The key under which the table holds the byte value. */
  private static String nameOf(Map table, byte value) {
    for (Iterator it = table.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry) it.next();
      if (((Byte) entry.getValue()).byteValue() == value) {
        return (String) entry.getKey();
      }
    }
    return null;
  }
}
