/*
 * Exposes one graph edge to Python scripts by reading the edge's canvas shapes and forwarding
 * changes to the document. The frame, spline, arrowhead and part-frame getters first call
 * layoutIfNeededButFrozen. They then copy the shape vector that the canvas holds for the edge's
 * eid and convert the geometry into Python tuples, lists and dictionaries. Weight, annotation,
 * back-edge and junctor operations pass the same eid to the document. The source and target
 * getters wrap endpoint vertices as Entity, Junctor or Group objects.
 */
package com.lannetia.app.scripting.graph;

import com.lorrerel.MathUtils;
import com.lorrerel.RKey;
import com.lorrerel.geom.Bezier2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.GraphUtils;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.ui.text.AutoLayout;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.UnknownAttributeException;
import com.lannetia.app.scripting.Document;
import com.lannetia.app.scripting.LayoutLine;
import com.lannetia.app.scripting.ScriptingException;
import com.lannetia.app.scripting.user.Color;
import com.lannetia.display.AnnotationShape;
import com.lannetia.display.CanvasComponent;
import com.lannetia.display.ChartComponent;
import com.lannetia.display.ChartEdgeInfoShape;
import com.lannetia.display.ChartEdgeShape;
import com.lannetia.display.EdgeHeadShape;
import com.lannetia.display.EdgeSegmentShape;
import com.lannetia.display.EdgeShape;
import com.lannetia.display.EntityEdgeCapShape;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyTuple;

/**
 * The document and eid used throughout are fields inherited from GraphElem, set by the
 * constructor's super call; an Edge holds no state of its own.
 */
public class Edge extends GraphElem
{
  public Edge(FLDocument document, EID eid)
  {
    super(document, eid);
  }

  /**
   * Two Edge wrappers are equal when their EIDs are equal, so separate wrappers made for the same
   * edge compare equal; a non-Edge argument, including null, gives false.
   */
  @Override
  public boolean equals(Object other)
  {
    boolean result;
    if (other instanceof Edge)
      result = ((Edge)other).getEIDObj().equals(eid);
    else
      result = false;

    return result;
  }

  @Override
  public boolean getIsEdge()
  {
    return true;
  }

  /**
   * The frame of this Edge.
   */
  @Override
  public PyTuple getFrame()
  {
    // Stays null when the canvas has no shapes for this eid, which makes the method return
    // zeroRectPyTuple instead.
    Rect2 edgeRect = null;
    // Layout is brought up to date before shapes are read so the frames come from the current
    // layout.
    document.layoutIfNeededButFrozen();
    Vector shapes = document.getCanvasComponent().shapesForKey(eid);

    if (shapes != null)
    {
      // - Iterate over shapes

      ArrayList shapesCopy = new ArrayList(shapes);
      Iterator shapesIterator = shapesCopy.iterator();
      // Starting from Rect2.ZERO means an edge whose shapes include no head, segment or chart-edge
      // shape still gets a rect rather than null.
      edgeRect = Rect2.ZERO;

      while (shapesIterator.hasNext())
      {
        // Only head, segment and chart-edge shapes are unioned into the frame; every other shape
        // keyed by this eid is skipped.
        AbstractShape shape = (AbstractShape)shapesIterator.next();

        // - Look for heads, segments, charts

        if (shape instanceof EdgeHeadShape)
          edgeRect = edgeRect.unionWithEmpty(shape.frame());
        else if (shape instanceof EdgeSegmentShape)
          edgeRect = edgeRect.unionWithEmpty(shape.frame());
        else if (shape instanceof ChartEdgeShape)
          edgeRect = edgeRect.unionWithEmpty(shape.frame());
      }
    }

    // - Turn into a Python tuple for return
  
    PyTuple tuple;
    if (edgeRect != null)
      tuple = makePyTupleFromRect2(edgeRect);
    else
      tuple = zeroRectPyTuple;
    
    return tuple;
  }
  
  /**
   * The edge's splines.
   */
  public PyList getSplines()
  {
    // Null is returned when the canvas has no shapes for the eid; otherwise the list exists and
    // may be empty.
    PyList splines = null;
    document.layoutIfNeededButFrozen();
    Vector shapes = document.getCanvasComponent().shapesForKey(eid);
    
    if (shapes != null)
    {
      // - Create the splines
      
      splines = new PyList();

      // - Iterate over shapes

      ArrayList shapesCopy = new ArrayList(shapes);
      Iterator shapesIterator = shapesCopy.iterator();

      while (shapesIterator.hasNext())
      {
        // Splines of every EdgeShape are flattened into one list, in shape order and then Bezier
        // order, so segment boundaries are not visible in the result.
        AbstractShape shape = (AbstractShape)shapesIterator.next();

        // - Look for edge shapes
  
        if (shape instanceof EdgeShape)
        {
          // - Iterate over bezier splines and add to output
  
          Vector beziers = ((EdgeShape)shape).beziers();
          Iterator bezIterator = beziers.iterator();
  
          while (bezIterator.hasNext())
          {
          	Bezier2 bezier = (Bezier2)bezIterator.next();
            // Each cubic Bezier becomes a tuple of four point tuples, p1 through p4.
            PyTuple bezierTuple = new PyTuple(new PyObject[] {
                makePyTupleFromPoint2(bezier.p1),
                makePyTupleFromPoint2(bezier.p2),
                makePyTupleFromPoint2(bezier.p3),
                makePyTupleFromPoint2(bezier.p4)
            });

            splines.add(bezierTuple);
          }
        }
      }
    }

    return splines;
  }

  /**
   * The edge's splines, keyed by segment.
   */
  public PyDictionary getSplinesDictionary()
  {
    // Same traversal as getSplines, but each EdgeShape's Beziers go into their own list keyed by
    // segment; null when there are no shapes.
    PyDictionary dict = null;
    document.layoutIfNeededButFrozen();
    Vector shapes = document.getCanvasComponent().shapesForKey(eid);
    
    if (shapes != null)
    {
      // - Create the dictionary
      
      dict = new PyDictionary();

      // - Iterate over shapes

      ArrayList shapesCopy = new ArrayList(shapes);
      Iterator shapesIterator = shapesCopy.iterator();

      while (shapesIterator.hasNext())
      {
        AbstractShape shape = (AbstractShape)shapesIterator.next();

        // - Look for edge shapes
  
        if (shape instanceof EdgeShape)
        {
          // - Iterate over bezier splines and add to output
  
          Vector beziers = ((EdgeShape)shape).beziers();
          Iterator bezIterator = beziers.iterator();
          PyList splines = new PyList();
  
          while (bezIterator.hasNext())
          {
          	Bezier2 bezier = (Bezier2)bezIterator.next();
            PyTuple bezierTuple = new PyTuple(new PyObject[] {
                makePyTupleFromPoint2(bezier.p1),
                makePyTupleFromPoint2(bezier.p2),
                makePyTupleFromPoint2(bezier.p3),
                makePyTupleFromPoint2(bezier.p4)
            });

            splines.add(bezierTuple);
          }

          // - Get the segment key 

          RKey keyObj = (RKey)shape.key();
          String segmentKey;
          
          // - It might be the head key, if so use "head"
          
          if (keyObj instanceof AID)
          	segmentKey = ((AID)keyObj).key();
          else
          	segmentKey = "head";

          // - Add segment to dictionary with key and splines
          
          dict.put(segmentKey, splines);
        }
      }
    }

    return dict;
  }
  
  /**
   * Returns the vertices of the first head or chart-edge shape found, as a tuple of three point
   * tuples, or null when there is none.
   */
  public PyTuple getArrowheadVertices()
  {
    document.layoutIfNeededButFrozen();
    Vector shapes = document.getCanvasComponent().shapesForKey(eid);
    
    if (shapes != null)
    {
      // - Iterate over shapes
      
      ArrayList shapesCopy = new ArrayList(shapes);
      Iterator it = shapesCopy.iterator();
      
      while (it.hasNext())
      {
        AbstractShape object = (AbstractShape)it.next();
        
        Point2[] vertices = null;
        
        if (object instanceof EdgeHeadShape)
        {
          vertices = ((EdgeHeadShape)object).getArrowheadVertices();
          // The early return means a head without vertices ends the search with null; later shapes
          // are not checked.
          if (vertices == null)
            return null;
        }
        else if (object instanceof ChartEdgeShape)
        {
          vertices = ((ChartEdgeShape)object).getArrowheadVertices();
          if (vertices == null)
            return null;
        }

        if (vertices != null)
        {
          // Only the first three entries of the vertex array are read, so the array must hold at
          // least three points.
          PyTuple arrowheadVerticesPyTuple = new PyTuple(new PyObject[] {
              makePyTupleFromPoint2(vertices[0]),
              makePyTupleFromPoint2(vertices[1]),
              makePyTupleFromPoint2(vertices[2])
          });

          return arrowheadVerticesPyTuple;
        }
      }
    }
    
    return null;
  }
  
  /**
   * Get the edge's parts.
   */
  @Override
  public PyDictionary getPartFrames()
  {
    // Starts as an empty dictionary, so the result is never null: an edge with no shapes yields an
    // empty dict.
    PyDictionary dict = new PyDictionary();
    document.layoutIfNeededButFrozen();
    Vector shapes = document.getCanvasComponent().shapesForKey(eid);
    
    if (shapes != null)
    {
      dict = new PyDictionary();

      // - Iterate over shapes
      
      ArrayList shapesCopy = new ArrayList(shapes);
      Iterator shapesIterator = shapesCopy.iterator();
      
      while (shapesIterator.hasNext())
      {
        AbstractShape shape = (AbstractShape)shapesIterator.next();
        RKey keyObj = (RKey)shape.key();
        
        if (keyObj instanceof AID)
        {
          // - Get the part key so we can check for hoist caps
          
          String capKey = ((AID)keyObj).key();
          // Both hoist-cap kinds are reported under the single key "hoistcap", so a later one
          // overwrites an earlier one.
          if (capKey.equals("entityhoistcap") || capKey.equals("junctorhoistcap"))
          {
            // - Add to the list of parts

            dict.put("hoistcap", makePyTupleFromRect2(shape.frame()));
            
            // The entity-ID frame is added only for entity caps and only while the document shows
            // entity IDs; the cast relies on those shapes being EntityEdgeCapShape.
            if (document.isEntityIDVisible() && capKey.equals("entityhoistcap"))
            {
              EntityEdgeCapShape hoistCapShape = (EntityEdgeCapShape)shape;
              dict.put("entityid", makePyTupleFromRect2(hoistCapShape.getEntityIDTextFrame()));
            }
          }
          else if (capKey.equals("annotation")) 
          {
            dict.put("annotation", makePyTupleFromRect2(shape.frame()));

            AnnotationShape annotationShape = (AnnotationShape)shape;
            dict.put("annotationtext", makePyTupleFromRect2(annotationShape.getNoteLayoutFrame()));
            
            // A note number of null or zero adds no "annotationnumber" frame.
            Integer number = ((AnnotationShape)shape).getNoteNumber();
            if (number != null && number.intValue() != 0)
              dict.put("annotationnumber", makePyTupleFromRect2(annotationShape.getNoteNumberFrame()));
          } 
          else if (capKey.equals("weight"))
          {
            // - Add weight part
            dict.put("weight", makePyTupleFromRect2(shape.frame()));
          }
        }
        else if (shape instanceof ChartEdgeShape)
        {
          // A cap value of zero adds no hoist-cap entry for chart edges.
          if (((ChartEdgeShape)shape).getCap() != 0)
            dict.put("hoistcap", makePyTupleFromRect2(((ChartEdgeShape)shape).getCapRect()));
        }
        else if (shape instanceof EdgeHeadShape)
        {
          // The head reports its note icon frame only when the document records a note for this
          // edge.
          if (document.elementHasNote(eid))
            dict.put("annotation", makePyTupleFromRect2(((EdgeHeadShape)shape).getNoteIconFrame()));
        }
      }
      
      // In chart mode this block runs after the loop, so its "annotation" and "weight" entries
      // replace any set above. The casts rely on the canvas being a ChartComponent and the overlay
      // being a ChartEdgeInfoShape.
      if (document.getCanvasMode().equals("chart"))
      {
        AbstractShape shape = ((ChartComponent)document.getCanvasComponent()).getOverlayShape();
        if (shape != null)
        {
          // The overlay is shared by the chart, so its key is mapped back to an eid and only this
          // edge's overlay contributes.
          if (GraphUtils.eidForKey(shape.key()).equals(eid))
          {
            // - Add the overlay's parts
            
            dict.put("edgeinfo", makePyTupleFromRect2(((ChartComponent)document.getCanvasComponent()).getOverlayShapeUserFrame()));
    
            if (((ChartEdgeInfoShape)shape).hasNote())
              dict.put("annotation", makePyTupleFromRect2(((ChartEdgeInfoShape)shape).getNoteIconFrame()));
            
            if (document.isEdgeWeightVisibleForEID(eid))
              dict.put("weight", makePyTupleFromRect2(((ChartEdgeInfoShape)shape).weightSpinnerFrame()));
          }
        }
      }
    }

    return dict;
  }


  /**
   * Set the edge weight.
   * 
   * @param weight the new edge weight.
   */
  public void setWeight(double weight)
  {
    // The weight is stored by the document under this edge's eid; the wrapper keeps no copy.
    document.setEdgeWeight(eid, weight);
  }
  
  /**
   * Get the edge weight.
   * 
   * @return the current edge weight.
   */
  public double getWeight()
  {
    return document.getEdgeWeight(eid);
  }

  /**
   * Set the visibility of the weight for this object.
   */
  public void setWeightVisible(boolean visible)
  {
    try {
      // The collection API takes a set, so the single eid is wrapped in one; an
      // UnknownAttributeException is ignored and the call then has no reported effect.
      HashSet eids = new HashSet();
      eids.add(eid);
      document.setCollectionEdgeWeightVisible(eids, false, visible);
    } catch (UnknownAttributeException uae) { }
  }

  /**
   * Get the visibility of the weight of this object.
   */
  public boolean getWeightVisible()
  {
    // Reads through getEdgeWeightVisibleForShape, a different document query from the one
    // isWeightVisible uses.
    return document.getEdgeWeightVisibleForShape(eid);
  }

  /**
   * Is the weight of this object visible.
   */
  public boolean isWeightVisible()
  {
    return document.isEdgeWeightVisibleForEID(eid);
  }

  /**
   * Set the visibility of the annotation for this object.
   */
  public void setAnnotationVisible(boolean visible)
  {
    try {
      // Same single-element-set pattern as setWeightVisible, and exceptions are ignored in the
      // same way.
      HashSet eids = new HashSet();
      eids.add(eid);
      document.setCollectionEdgeAnnotationVisible(eids, false, visible);
    } catch (UnknownAttributeException uae) { }
  }

  /**
   * Get the visibility of the annotation of this object.
   */
  public boolean getAnnotationVisible()
  {
    return document.getEdgeAnnotationVisibleForEID(eid);
  }

  /**
   * Is the annotation of this object visible.
   */
  public boolean isAnnotationVisible()
  {
    return document.isEdgeAnnotationVisibleForEID(eid);
  }

  /**
   * Whether this edge is a back edge.
   */
  public boolean getBackEdge()
  {
    return document.isBackEdge(eid);
  }

  /**
   * Make this edge a back edge or a forward edge.
   */
  public void setBackEdge(boolean backEdge) throws ScriptingException
  {
    // The document returns false when the change is refused. The message depends on direction: a
    // refused conversion to a forward edge is reported as a cycle or parallel edge.
    if ( !document.setEdgeIsBackEdge(eid, backEdge) )
      throw new ScriptingException( backEdge
          ? "setBackEdge: failed to set back edge"
          : "setBackEdge: converting to forward edge would create a cycle or parallel edge" );
  }

  /**
   * Deprecated alias that delegates to getBackEdge.
   */
  @Deprecated
  public boolean getIsBackEdge()
  {
    return getBackEdge();
  }

  /**
   * Deprecated alias that delegates to setBackEdge and throws the same ScriptingException.
   */
  @Deprecated
  public void setIsBackEdge(boolean backEdge) throws ScriptingException
  {
    setBackEdge(backEdge);
  }

  public Color getColor()
  {
    ColorRGB resultColor;
    // The weight is mapped from -1..1 onto the gradient's 0..1, so a weight of 0 picks the
    // gradient colour at 0.5. The light-mode theme's gradient is always used.
    Double weight = document.getEdgeWeight(eid);
    if (weight != null)
    {
      // - Map the weight from -1..1 onto the gradient's 0..1
      weight = MathUtils.map(weight, -1.0, 1.0, 0.0, 1.0);
      resultColor = FLApplication.myApp().getEdgeColors().gradient(CanvasComponent.sLightModeTheme).color(weight);
    }
    else
      resultColor = ColorRGB.BLUE;

    return new Color(resultColor);
  }

  public VertexElem getSource()
  {
    // The endpoint lookup passes the document's scripted-operate flag through to the graph; a
    // missing source gives null.
    Vertex v = document.graph().source(document.edgeForKey(eid),
      document.isScriptedOperate());

    if (v == null)
      return null;
    else
    {
      // Entity is checked before junctor, and any vertex that is neither becomes a Group.
      if (document.isEntity(v.eid()))
        return new Entity(document, v.eid());
      else
      {
        if (document.isJunctor(v.eid()))
          return new Junctor(document, v.eid());
        else
          return new Group(document, v.eid());
      }
    }
  }

  public VertexElem getTarget()
  {
    // Mirrors getSource for the target end, with the same null result and the same entity,
    // junctor, Group order.
    Vertex v = document.graph().target(document.edgeForKey(eid),
      document.isScriptedOperate());

    if (v == null)
      return null;
    else
    {
      if (document.isEntity(v.eid()))
        return new Entity(document, v.eid());
      else
      {
        if (document.isJunctor(v.eid()))
          return new Junctor(document, v.eid());
        else
          return new Group(document, v.eid());
      }
    }
  }
  
  
  public PyList getAnnotationLines()
  {
    // Unlike the geometry getters, no layout call is made first. Null is returned when no
    // AnnotationShape exists for this edge.
    AbstractShape shape = document.getCanvasComponent().annotationShapeForEID(eid);
    if (!(shape instanceof AnnotationShape))
      return null;
    
    Vector lines = ((AnnotationShape)shape).getNoteLines();
    
    PyList result = new PyList();
    Iterator iter = lines.iterator();
    while (iter.hasNext())
    {
      // Each AutoLayout line is wrapped in a LayoutLine for scripts, keeping the note's line
      // order.
      AutoLayout.Line line = (AutoLayout.Line)iter.next();
      result.add(new LayoutLine(line));
    }
    
    return result;
  }
  
  public PyList insertJunctor() throws ScriptingException
  {
    // Success is judged by the document's selection after the insert: an empty selection raises
    // ScriptingException, otherwise the selection is returned as a list.
    document.insertJunctor(document.edgeForKey(eid), document.getDefaultJunctorOperator());
    PyList resultSelection = Document.makeListFromSelection(document);
    if (resultSelection.size() == 0)
      throw new ScriptingException("Insert junctor failed");
    else
      return resultSelection;
  }
  
  public PyList insertJunctor(VertexOperator op) throws ScriptingException
  {
    // Same as the default-operator overload, but uses the underlying operator of the
    // VertexOperator passed in.
    document.insertJunctor(document.edgeForKey(eid), op.getOperator_());
    PyList resultSelection = Document.makeListFromSelection(document);
    if (resultSelection.size() == 0)
      throw new ScriptingException("Insert junctor failed");
    else
      return resultSelection;
  }
}
