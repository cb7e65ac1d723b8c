/*
 * Adapts the canvas interpolating display list to decision graphs, choosing where each shape
 * starts or ends its animation between an old and a new static display list. For a shape that
 * appears, enteringPointForShape walks a per-type chain of related shapes, such as the edge's tail
 * segment, sibling label shapes, the edge's source vertex and hoisted edge caps, looking in the
 * new list first and then the old one, and uses the first hit's frame center. Group shapes are
 * backfilled with the theme background before drawing and sorted by nesting depth in layer 0.
 */
package com.lannetia.display;

import com.lorrerel.RKey;
import com.lorrerel.geom.Point2;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphUtils;
import com.lorrerel.graph.Vertex;
import com.lorrerel.shape.AbstractLineShape;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.shape.StaticDisplayList;
import com.lannetia.decisiongraph.DecisionGraph;

import java.awt.Graphics2D;

public class GraphInterpolableDisplayList extends CanvasInterpolableDisplayList {

	public GraphInterpolableDisplayList(DecisionGraph graph, CanvasComponent.DisplayTheme theme) {
		super(graph, theme);
	}

	@Override
	public void preDrawShape(Graphics2D gc, boolean isInterpolating, AbstractShape<RKey> shape) {
		// Fills the group's area with the background colour at the group's current opacity, so
		// shapes drawn later in the frame cover what lies beneath it.
		if (shape instanceof GroupShape) {
			double opacity = shape.opacity();
			gc.setColor(theme.getBackgroundColor().setA(opacity).asColor());
			gc.fill(shape.fillArea());
		}
	}

	
	@Override
	public void organizeLayer(int layerTimestamp, int layerMember) {
		// Layer 0 must hold only group shapes, since both ends of each item are cast to
		// GroupShape; other layers keep their order.
		if (layerTimestamp == 0) {
			// order group shapes by nesting depth, outermost first
			listItems.sort((a, b) -> {
				int adepth, bdepth;
				// An item present in only one list takes that end's depth; otherwise the deeper
				// end counts, e.g. start depth 1 and end depth 3 give 3, which sorts after an item
				// of depth 2.
				if (a.startShape == null) adepth = ((GroupShape) a.endShape).getNestingDepth();
				else if (a.endShape == null) adepth = ((GroupShape) a.startShape).getNestingDepth();
				else adepth = Math.max(((GroupShape) a.startShape).getNestingDepth(), ((GroupShape) a.endShape).getNestingDepth());
				if (b.startShape == null) bdepth = ((GroupShape) b.endShape).getNestingDepth();
				else if (b.endShape == null) bdepth = ((GroupShape) b.startShape).getNestingDepth();
				else bdepth = Math.max(((GroupShape) b.startShape).getNestingDepth(), ((GroupShape) b.endShape).getNestingDepth());
				return adepth - bdepth;
			});
		}
	}
	
	
	@Override
	public Point2 enteringPointForShape(AbstractShape<RKey> shape, StaticDisplayList<RKey> newDL, StaticDisplayList<RKey> oldDL) {
		Point2 p = null;
		
		// The branches are tested in order, so a shape matching several types takes the first.
		if (shape instanceof EdgeSegmentShape) {
			EID eid = GraphUtils.eidForKey(shape.key());
			RKey headKey = ((EdgeSegmentShape)shape).headKey();
			RKey tailKey = ((EdgeSegmentShape)shape).tailKey();
			AbstractShape<RKey> s = null;
			// If the head vertex is absent from the new list, the segment grows out of its tail
			// shape; otherwise it starts from the edge's tail segment or, failing that, from the
			// head shape.
			if (headKey instanceof AID && tailKey instanceof AID) {
				if (newDL.get(headKey) == null) {
					s = (AbstractShape<RKey>) newDL.get(tailKey);
					if (s == null)
						s = (AbstractShape<RKey>) oldDL.get(tailKey);
				} else {
					s = ((GraphDisplayList)newDL).tailEdgeShapeForEID(eid);
					if (s == null) {
						s = (AbstractShape<RKey>) newDL.get(headKey);
						if (s == null)
							s = (AbstractShape<RKey>) oldDL.get(headKey);
					}
				}
			} 
			// Fallback: the shape of the edge's source vertex after collapseProxy, new list first.
			if (s == null) {
				Edge e = graph.edgeForEID(eid);
				Vertex vertex = graph.collapseProxy(graph.source(e));
				s = (AbstractShape<RKey>) newDL.get(vertex.eid());
				if (s == null) 
					s = (AbstractShape<RKey>) oldDL.get(vertex.eid());
			}
			p = s.frame().center();
		} else if (shape instanceof UserDefinedAttrsShape && !(shape instanceof DecorationShape)) {
			EID eid = GraphUtils.eidForKey(shape.key());
			AbstractShape<RKey> s = null;
			// When a weight or annotation label exists for the same edge, this shape enters from
			// the edge's tail segment.
			if (((GraphDisplayList)newDL).edgeWeightShapeForEID(eid) != null) {
				s = ((GraphDisplayList)newDL).tailEdgeShapeForEID(eid);
			}
			if (((GraphDisplayList)newDL).annotationShapeForEID(eid) != null) {
				s = ((GraphDisplayList)newDL).tailEdgeShapeForEID(eid);
			}
			if (s == null) {
				Edge e = graph.edgeForEID(eid);
				Vertex vertex = graph.collapseProxy(graph.source(e));
				s = (AbstractShape<RKey>) newDL.get(vertex.eid());
				if (s == null) 
					s = (AbstractShape<RKey>) oldDL.get(vertex.eid());
			}
			// The hoisted edge cap is the last fallback, new list before old.
			if (s == null) s = (AbstractShape<RKey>) ((GraphDisplayList)newDL).hoistEdgeCapShapeForEID(eid);
			if (s == null) s = (AbstractShape<RKey>) ((GraphDisplayList)oldDL).hoistEdgeCapShapeForEID(eid);
			p = s.frame().center();
		} else if (shape instanceof EdgeWeightShape) {
			EID eid = GraphUtils.eidForKey(shape.key());
			AbstractShape<RKey> s = null;
			// The fallback order runs annotation present, then the attributes label, then the
			// source vertex, then the hoisted cap.
			if (((GraphDisplayList)newDL).annotationShapeForEID(eid) != null) {
				s = ((GraphDisplayList)newDL).tailEdgeShapeForEID(eid);
			}
			if (s == null) s = (AbstractShape<RKey>) ((GraphDisplayList)newDL).userDefinedAttrsShapeForEID(eid);
			if (s == null) s = (AbstractShape<RKey>) ((GraphDisplayList)oldDL).userDefinedAttrsShapeForEID(eid);
			if (s == null) {
				Edge e = graph.edgeForEID(eid);
				Vertex vertex = graph.collapseProxy(graph.source(e));
				s = (AbstractShape<RKey>) newDL.get(vertex.eid());
				if (s == null)
					s = (AbstractShape<RKey>) oldDL.get(vertex.eid());
			}
			if (s == null) {
				s = (AbstractShape<RKey>) ((GraphDisplayList)newDL).hoistEdgeCapShapeForEID(eid);
				if (s == null) s = (AbstractShape<RKey>) ((GraphDisplayList)oldDL).hoistEdgeCapShapeForEID(eid);
			}
			p = s.frame().center();
		} else if (shape instanceof AnnotationShape) {
			EID eid = GraphUtils.eidForKey(shape.key());
			AbstractShape<RKey> s = (AbstractShape<RKey>) ((GraphDisplayList)newDL).edgeWeightShapeForEID(eid);
			if (s == null) s = (AbstractShape<RKey>) ((GraphDisplayList)oldDL).edgeWeightShapeForEID(eid);
			if (s == null) s = (AbstractShape<RKey>) ((GraphDisplayList)newDL).userDefinedAttrsShapeForEID(eid);
			if (s == null) s = (AbstractShape<RKey>) ((GraphDisplayList)oldDL).userDefinedAttrsShapeForEID(eid);
			
			// An annotation whose key names no edge belongs to a vertex, so it enters from that
			// vertex's own shape.
			if (s == null) {
				Edge e = graph.edgeForEID(eid);
				if (e != null) {
					Vertex vertex = graph.collapseProxy(graph.source(e));
					s = (AbstractShape<RKey>) newDL.get(vertex.eid());
					if (s == null)
						s = (AbstractShape<RKey>) oldDL.get(vertex.eid());
				} else {				
					Vertex v = graph.vertexForEID(eid);
					s = (AbstractShape<RKey>) newDL.get(v.eid());
					if (s == null) s = (AbstractShape<RKey>) oldDL.get(v.eid());
				}
			}
			
			if (s == null) {
				s = (AbstractShape<RKey>) ((GraphDisplayList)newDL).hoistEdgeCapShapeForEID(eid);
				if (s == null) s = (AbstractShape<RKey>) ((GraphDisplayList)oldDL).hoistEdgeCapShapeForEID(eid);
			}
			p = s.frame().center();
		} else if (shape instanceof AbstractLineShape) {
			EID eid = GraphUtils.eidForKey(shape.key());
			Edge e = graph.edgeForEID(eid);
			Vertex src = graph.source(e);
			// Lines enter from the terminal point of their source, with junctors and entities
			// resolved by separate inherited helpers.
			if (graph.isJunctor(src)) {
				p = enteringTerminalPointForJunctorUID(src.eid(), newDL, oldDL);
			} else {
				p = enteringTerminalPointForEntityUID(src.eid(), newDL, oldDL);
			}
		} else if (shape instanceof JunctorShape) {
			p = enteringTerminalPointForJunctorUID((EID) shape.key(), newDL, oldDL);
		}
		
		// No source found: the shape starts at its own center, so it appears in place.
		if (p == null) {
			p = shape.frame().center();
		}
		
		return p;
	}


	@Override
	public Point2 exitingPointForShape(AbstractShape<RKey> shape, StaticDisplayList<RKey> newDL, StaticDisplayList<RKey> oldDL) {
		AbstractShape<RKey> s = shape;
		// Label shapes leave toward the shape stored under their edge's id, old list first since
		// that is the state being left, and the inherited logic then resolves the point.
		if (s instanceof EdgeWeightShape || s instanceof AnnotationShape || s instanceof UserDefinedAttrsShape && !(s instanceof DecorationShape)) {
			EID eid = GraphUtils.eidForKey(s.key());
			s = (AbstractShape<RKey>) oldDL.get(eid);
			if (s == null) s = (AbstractShape<RKey>) newDL.get(eid);
		}
		return super.exitingPointForShape(s, newDL, oldDL);
	}

}
