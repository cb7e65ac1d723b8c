/*
 * Supplies the start points, end points and move fractions used when a display list animates from
 * one graph layout to another. For a shape that is entering, it looks for a related anchor shape
 * and uses the center of that shape's frame. The anchor is a neighbouring edge decoration, the
 * edge's source vertex or a junctor's target, looked up first in displayList1 and then in
 * displayList2. Exiting line shapes use the center of their tail shape. Whenever no anchor is
 * found, the shape's own frame center is used. The graph field resolves keys to edges, vertices
 * and junctors for these lookups.
 */
package com.lannetia.display;

import com.lorrerel.RKey;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphUtils;
import com.lorrerel.graph.Vertex;
import com.lorrerel.shape.AbstractLineShape;
import com.lorrerel.shape.AbstractRectShape;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.shape.InterpolableDisplayList;
import com.lorrerel.shape.StaticDisplayList;
import com.lannetia.decisiongraph.DecisionGraph;

public class CanvasInterpolableDisplayList extends InterpolableDisplayList<RKey> {
	/**
	 * Used to map shape keys to edges, sources, targets and junctors. It must describe the same
	 * elements that both display lists hold.
	 */
	protected DecisionGraph				graph;
	protected CanvasComponent.DisplayTheme	theme;

	public CanvasInterpolableDisplayList(DecisionGraph g, CanvasComponent.DisplayTheme theTheme) {
		super();
		graph = g;
		theme = theTheme;
	}

	/**
	 * Picks a branch by shape type, and each branch tries a fixed chain of lookups until one
	 * returns a shape. The casts to GraphDisplayList require that the lists passed in are of that
	 * type.
	 */
	@Override
	public Point2 enteringPointForShape(AbstractShape<RKey> shape, StaticDisplayList<RKey> displayList1, StaticDisplayList<RKey> displayList2) {
		Point2 result = null;

		if (shape instanceof EdgeSegmentShape) {
			EID eid = GraphUtils.eidForKey(shape.key());


			AbstractShape<RKey> tailShape = null;
			RKey headKey = ((EdgeSegmentShape)shape).headKey();
			RKey tailKey = ((EdgeSegmentShape)shape).tailKey();

			// The head/tail lookups below run only when both endpoint keys are AIDs. Otherwise
			// control goes straight to the source-vertex fallback.
			if (headKey instanceof AID && tailKey instanceof AID) {
				if (displayList1.get(headKey) == null) {
					// "head" is not in the first list, so use geometry of "tail"
					tailShape = displayList1.get(tailKey);
					if (tailShape == null) {
						tailShape = displayList2.get(tailKey);
					}
				} else {
					// The head already exists in displayList1, so the tail edge shape registered
					// for this edge is tried first, then the head shape itself.
					tailShape = ((GraphDisplayList)displayList1).tailEdgeShapeForEID(eid);

					if (tailShape == null) {
						tailShape = displayList1.get(headKey);
						if (tailShape == null) {
							tailShape = displayList2.get(headKey);
						}
					}
				}
			}
			// Source-vertex fallback: collapseProxy maps the edge's source to the vertex that is
			// actually drawn, so a proxied source is anchored on its visible shape.
			if (tailShape == null) {
				Edge e = graph.edgeForEID(eid);
				Vertex source = graph.collapseProxy(graph.source(e));
				tailShape = displayList1.get(source.eid());
				if (tailShape == null) {
					tailShape = displayList2.get(source.eid());
				}
			}

			result = tailShape.frame().center();
		} else if (shape instanceof UserDefinedAttrsShape && !(shape instanceof DecorationShape)) {
			EID eid = GraphUtils.eidForKey(shape.key());

			AbstractShape<RKey> tailShape = null;

			// If the edge already shows a weight or an annotation in displayList1, the
			// user-defined attributes grow out of the edge's tail shape.
			if (((GraphDisplayList)displayList1).edgeWeightShapeForEID(eid) != null) {
				tailShape = ((GraphDisplayList)displayList1).tailEdgeShapeForEID(eid);
			}
			if (((GraphDisplayList)displayList1).annotationShapeForEID(eid) != null) {
				tailShape = ((GraphDisplayList)displayList1).tailEdgeShapeForEID(eid);
			}
			if (tailShape == null) {
				Edge e = graph.edgeForEID(eid);
				Vertex source = graph.collapseProxy(graph.source(e));
				tailShape = displayList1.get(source.eid());
				if (tailShape == null) {
					tailShape = displayList2.get(source.eid());
				}
			}

			// The hoisted edge cap is the last resort, checked only after the source vertex was
			// not found in either list.
			if (tailShape == null) tailShape = ((GraphDisplayList)displayList1).hoistEdgeCapShapeForEID(eid);
			if (tailShape == null) tailShape = ((GraphDisplayList)displayList2).hoistEdgeCapShapeForEID(eid);

			result = tailShape.frame().center();
		} else if (shape instanceof EdgeWeightShape) {
			EID eid = GraphUtils.eidForKey(shape.key());

			AbstractShape<RKey> tailShape = null;

			if (((GraphDisplayList)displayList1).annotationShapeForEID(eid) != null) {
				tailShape = ((GraphDisplayList)displayList1).tailEdgeShapeForEID(eid);
			}
			if (tailShape == null) tailShape = ((GraphDisplayList)displayList1).userDefinedAttrsShapeForEID(eid);
			if (tailShape == null) tailShape = ((GraphDisplayList)displayList2).userDefinedAttrsShapeForEID(eid);

			if (tailShape == null) {
				Edge e = graph.edgeForEID(eid);
				Vertex source = graph.collapseProxy(graph.source(e));
				tailShape = displayList1.get(source.eid());
				if (tailShape == null) {
					tailShape = displayList2.get(source.eid());
				}
			}

			if (tailShape == null) tailShape = ((GraphDisplayList)displayList1).hoistEdgeCapShapeForEID(eid);
			if (tailShape == null) tailShape = ((GraphDisplayList)displayList2).hoistEdgeCapShapeForEID(eid);

			result = tailShape.frame().center();
		} else if (shape instanceof AnnotationShape) {
			EID eid = GraphUtils.eidForKey(shape.key());

			AbstractShape<RKey> tailShape;

			tailShape = ((GraphDisplayList)displayList1).edgeWeightShapeForEID(eid);
			if (tailShape == null) tailShape = ((GraphDisplayList)displayList2).edgeWeightShapeForEID(eid);
			if (tailShape == null) tailShape = ((GraphDisplayList)displayList1).userDefinedAttrsShapeForEID(eid);
			if (tailShape == null) tailShape = ((GraphDisplayList)displayList2).userDefinedAttrsShapeForEID(eid);

			if (tailShape == null) {
				Edge e = graph.edgeForEID(eid);

				// A null edge means this EID names a vertex, so the annotation anchors on that
				// vertex's own shape.
				if (e != null) {
					Vertex source = graph.collapseProxy(graph.source(e));
					tailShape = displayList1.get(source.eid());
					if (tailShape == null) {
						tailShape = displayList2.get(source.eid());
					}
				} else {
					Vertex v = graph.vertexForEID(eid);
					tailShape = displayList1.get(v.eid());
					if (tailShape == null) {
						tailShape = displayList2.get(v.eid());
					}
				}
			}

			if (tailShape == null) tailShape = ((GraphDisplayList)displayList1).hoistEdgeCapShapeForEID(eid);
			if (tailShape == null) tailShape = ((GraphDisplayList)displayList2).hoistEdgeCapShapeForEID(eid);

			result = tailShape.frame().center();
		} else if (shape instanceof AbstractLineShape) {

			AbstractLineShape<RKey> line = (AbstractLineShape<RKey>) shape;

			EID eid = GraphUtils.eidForKey(line.key());
			Edge edge = graph.edgeForEID(eid);
			Vertex entityVertex = graph.source(edge);

			if (graph.isJunctor(entityVertex))
				result = enteringTerminalPointForJunctorUID(entityVertex.eid(), displayList1, displayList2);
			else
				result = enteringTerminalPointForEntityUID(entityVertex.eid(), displayList1, displayList2);

		} else if (shape instanceof JunctorShape) {
			result = enteringTerminalPointForJunctorUID((EID)shape.key(), displayList1, displayList2);
		}

		// Covers unmatched shape types and helper lookups that returned null.
		if (result == null) {
			result = shape.frame().center();
		}		

		return result;
	}

	/**
	 * Returns the frame center of the shape for uid, preferring displayList1, or null when neither
	 * list contains it.
	 */
	protected Point2 enteringTerminalPointForEntityUID(EID uid, StaticDisplayList<RKey> displayList1, StaticDisplayList<RKey> displayList2) {
		Point2 result = null;		

		AbstractShape<RKey> shape = displayList1.get(uid);

		if (shape == null)
			shape = (AbstractShape<RKey>) displayList2.get(uid);

		if (shape != null)
			result = shape.frame().center();

		return result;
	}

	/**
	 * A junctor has no position of its own here, so the shape at the target of one of its out
	 * edges stands in. The result is null if there are no out edges or that target is in neither
	 * list.
	 */
	protected Point2 enteringTerminalPointForJunctorUID(EID uid, StaticDisplayList<RKey> displayList1, StaticDisplayList<RKey> displayList2) {
		Point2			result = null;

		Vertex			junctorVertex = (Vertex) graph.elementForEID(uid);

		Edge			outEdge = graph.anyOutEdge(junctorVertex);

		if (outEdge!=null) {
			EID				targetUID = graph.target(outEdge).eid();

			AbstractShape<RKey> shape = displayList1.get(targetUID);

			if (shape == null)
				shape = (AbstractShape<RKey>) displayList2.get(targetUID);

			if (shape != null)
				result = shape.frame().center();
		}

		return result;
	}


	/**
	 * Unlike entering, the tail lookup prefers displayList2 and falls back to displayList1.
	 * Non-line shapes, or lines whose tail is missing, exit at their own center.
	 */
	@Override
	public Point2 exitingPointForShape(AbstractShape<RKey> shape, StaticDisplayList<RKey> displayList1, StaticDisplayList<RKey> displayList2) {
		Point2 result = null;	
		AbstractShape<RKey> tailShape = null;

		if (shape instanceof AbstractLineShape) {
			AbstractLineShape<RKey> line = (AbstractLineShape<RKey>) shape;
			RKey tailKey = line.tailKey();
			if (tailKey == null) {
				System.out.println("oops");
			}
			tailShape = (AbstractShape<RKey>) displayList2.get(tailKey);
			if (tailShape==null) {
				tailShape = (AbstractShape<RKey>) displayList1.get(tailKey);
			}
			if (tailShape != null) {
				result = tailShape.frame().center();
			}
		}			
		if (result == null) {
			result=shape.frame().center();
		}

		return result;
	}

	/**
	 * Returns 0 for anything other than rect shapes. For rect shapes it is the center-to-center
	 * distance to the reference shape divided by the distance the shape would move to align with
	 * frame2. Example: a distance of 50 to the reference and an aligned frame 100 away give 0.5.
	 */
	@Override
	protected double changeFraction(AbstractShape<RKey> shape, AbstractShape<RKey> referenceFrameShape, Rect2 frame2) {
		double result = 0;		

		if (shape instanceof AbstractRectShape) {

			double			distanceBetweenShapes = shape.frame().center().distance(referenceFrameShape.frame().center());
			Point2			ps = frame2.center();
			Rect2 			fs = shape.frame();

			Point2			shapeCenter = fs.center();
			Rect2 			alignedFrame;

			// The alignment code depends on whether the shape's center has a smaller x and a
			// smaller y than frame2's center, which gives four cases.
			if (shapeCenter.x < ps.x) {
				if (shapeCenter.y < ps.y) {
					alignedFrame = fs.alignTo(frame2, 36);
				} else {
					alignedFrame = fs.alignTo(frame2, 12);
				}
			} else {
				if (shapeCenter.y < ps.y) {
					alignedFrame = fs.alignTo(frame2, 33);
				} else {
					alignedFrame = fs.alignTo(frame2, 9);
				}					
			}

			Point2 as = alignedFrame.center();

			double distanceToAlignedFrame = shapeCenter.distance(as);

			result = distanceBetweenShapes / distanceToAlignedFrame;
		}

		return result;
	}

	/**
	 * Shared constant, 400 by 400, returned by getMinRangeFrameSize.
	 */
	private static final Delta2 MIN_RANGE_FRAME_SIZE = new Delta2(400,400);

	@Override
	protected Delta2 getMinRangeFrameSize() {
		return MIN_RANGE_FRAME_SIZE;
	}
}
