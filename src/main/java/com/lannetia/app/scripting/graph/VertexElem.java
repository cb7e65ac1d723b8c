package com.lannetia.app.scripting.graph;

import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Vertex;
import com.lorrerel.shape.AbstractShape;
import com.lannetia.app.FLDocument;

import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyTuple;

/** Parent class for scripted vertices: entities, junctors and groups. */
public class VertexElem extends GraphElem {

  public VertexElem(FLDocument doc, EID eid) {
    super(doc, eid);
  }

  @Override
  public boolean getCanHaveParent() {
    return true;
  }

  @Override
  public boolean getHasParent() {
    // A vertex at the top level has no parent.
    return document.getParent(document.vertexForKey(eid)) != null;
  }

  /** The group holding this vertex, or None at the top level. */
  public Group getParent() {
    Vertex parent = document.getParent(document.vertexForKey(eid));
    return parent != null ? new Group(document, parent.eid()) : null;
  }

  /** Moves this vertex into the group, or to the top level for None. */
  public void setParent(Group group) {
    document.setParent(eid, group != null ? group.getEIDObj() : null);
  }

  public PyList getInEdges() {
    PyList result = new PyList();
    // Fully qualified, since the scripting Edge class has the same simple name.
    for (com.lorrerel.graph.Edge e : document.graph().inEdges(document.vertexForKey(eid))) {
      result.add(new Edge(document, e.eid()));
    }
    return result;
  }

  public PyList getOutEdges() {
    PyList result = new PyList();
    for (com.lorrerel.graph.Edge e : document.graph().outEdges(document.vertexForKey(eid))) {
      result.add(new Edge(document, e.eid()));
    }
    return result;
  }

  /** The frame of the vertex's shape after layout; a zero rectangle when it has none. */
  @Override
  public PyTuple getFrame() {
    // Brings layout up to date first, so the shape's frame reflects pending changes.
    document.layoutIfNeededButFrozen();
    AbstractShape shape = document.getCanvasComponent().shapeForKey(eid);
    Rect2 frame = shape != null ? shape.frame() : null;
    // No shape, or a shape without a frame, both give the zero rectangle.
    return frame != null ? makePyTupleFromRect2(frame) : zeroRectPyTuple;
  }

  /** Starts with the whole frame; subclasses add their parts. */
  @Override
  public PyDictionary getPartFrames() {
    PyDictionary frames = new PyDictionary();
    // Stored under "frame"; subclasses add their parts under other keys.
    frames.put("frame", getFrame());
    return frames;
  }
}
