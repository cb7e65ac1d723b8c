/*
 * Tracks hovering over reconnectable edge ends and over shapes that supply their own enter/exit
 * handling, and yields handlers for entering and leaving them. On enter, getHandler hit-tests the
 * point, builds a handler, and records three things: the hovered key, a circular hot zone, and,
 * for edge ends, the attached vertex's shape to exclude. isInside then tests later points against
 * that zone minus the excluded shape, in user space. On exit with a remembered key, a leaving
 * handler is produced and the key is cleared. exiting drops the zone, so hasInside then reports
 * false.
 */
package com.lannetia.app.gesture.recognizer;

import com.lorrerel.RKey;
import com.lorrerel.geom.Point2;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphUtils;
import com.lorrerel.graph.Vertex;
import com.lorrerel.shape.AbstractLineShape;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.EnterExitGestureHandler;
import com.lorrerel.ui.gesture.recognizer.EnterExitGestureRecognizer;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentController;
import com.lannetia.app.gesture.handler.FLEnterExitGestureHandler;
import com.lannetia.display.CanvasComponent;
import com.lannetia.display.ChartEdgeShape;
import com.lannetia.display.EdgeHeadShape;
import com.lannetia.display.EdgeSegmentShape;
import com.lannetia.display.EnterExitHandler;

import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;

import javax.swing.SwingUtilities;

public class FLEnterExitGestureRecognizer extends EnterExitGestureRecognizer {
	private FLDocumentController	mController;
	private CanvasComponent	mCanvas;
	/**
	 * Key of the element currently hovered. Set on enter together with mCurrentInside and
	 * mCurrentExclude.
	 */
	private RKey mCurrentKey;
	/**
	 * Hot-zone circle in user coordinates; null when nothing is tracked.
	 */
	private Shape	mCurrentInside;
	/**
	 * Shape of the vertex at the hovered edge end, cut out of the hot zone; null for non-edge
	 * shapes.
	 */
	private AbstractShape mCurrentExclude;
	
	public FLEnterExitGestureRecognizer(final GestureManager manager, final FLDocumentController controller, final CanvasComponent canvas) {
		super(manager);
		
		mController = controller;
		mCanvas = canvas;
	}

	@Override
	protected EnterExitGestureHandler getHandler(Point2 p, int modifiers, MouseEvent event, boolean enter, boolean exit) {
		EnterExitGestureHandler gestureHandler = null;
		if (event.getSource() == mCanvas) {
			// The tracking fields are unsynchronized, so calls are expected on the event dispatch
			// thread.
			assert(SwingUtilities.isEventDispatchThread());
			
			// While a layout is pending, no enter or exit handler is produced and the tracked
			// state is left untouched.
			if (mController.myDocument().getNeedsLayout()) {
				return null;
			}
			
			if (enter) {
				FLDocument doc = mController.myDocument();
				if (doc == null) {
					return null;
				}
				Point2 origin = p;
				Point2 hit_point = mCanvas.convertViewportToUser(origin);
				RKey key = mCanvas.keyHitByPoint(hit_point);
				EID eid = GraphUtils.eidForKey(key);
				
				if(eid != null) {
					AbstractShape shape = mCanvas.shapeForKey(key);
					
					if (shape instanceof AbstractLineShape) {
						Point2 point = mCanvas.convertViewportToUser(origin);
						AbstractLineShape.LinePart linePart = ((AbstractLineShape)shape).linePartHitByPoint(point);
						switch (linePart) {
							case HEAD:
								// A ChartEdgeShape head always qualifies. Other heads follow the
								// drag recognizer's rule: an EdgeSegmentShape with visible weight
								// or annotation does not.
								if ((shape instanceof ChartEdgeShape) || !((shape instanceof EdgeSegmentShape) && ( doc.isEdgeWeightVisibleForEID(eid) || doc.isEdgeAnnotationVisibleForEID(eid) )))
								{
									if (doc.canStartReconnect(eid, linePart)) {
										Edge edge = doc.edgeForKey(eid);
										if (edge != null) {
											Vertex target = doc.graph().target(edge);
											// The target vertex's shape is excluded so that points
											// over the vertex itself are not inside the hot zone.
											// If that vertex has no shape, the method returns null
											// at once and skips the exit handling below.
											mCurrentExclude = mCanvas.shapeForKey(target.eid());
											if (mCurrentExclude == null) {
												return null;
											}
											gestureHandler = new FLEnterExitGestureHandler(manager(), true, exit, mCanvas, origin, mController, key, "head");
											Point2 point2 = ((AbstractLineShape)shape).headPoint();
											// Circle centred on the head point with radius equal
											// to the hit distance. Example: head at (100,50) and
											// hit distance 6 give bounds (94,44) with size 12x12.
											mCurrentInside =
												new Ellipse2D.Double(
													point2.x - ((AbstractLineShape)shape).getLineEndHitDistance(),
													point2.y - ((AbstractLineShape)shape).getLineEndHitDistance(),
													2.0 * ((AbstractLineShape)shape).getLineEndHitDistance(),
													2.0 * ((AbstractLineShape)shape).getLineEndHitDistance()
												);
											mCurrentKey = key;
										}
									}
								}
								break;
							case TAIL:
								// Tails use the same rule with EdgeHeadShape, and also exclude
								// shapes keyed by the "middle" AID, unless the shape is a
								// ChartEdgeShape.
								if ((shape instanceof ChartEdgeShape) || (
										!((shape instanceof EdgeHeadShape) && 
												( doc.isEdgeWeightVisibleForEID(eid) || doc.isEdgeAnnotationVisibleForEID(eid) )
										) &&
										!((shape.key() instanceof AID) && ((AID)shape.key()).key().equals("middle"))
								))
								{
									if (doc.canStartReconnect(eid, linePart)) {
										Edge edge = doc.edgeForKey(eid);
										if (edge != null) {
											Vertex source = doc.graph().source(edge);
											// For a tail, the source vertex's shape is excluded
											// instead of the target's.
											mCurrentExclude = mCanvas.shapeForKey(source.eid());
											if (mCurrentExclude == null) {
												return null;
											}
											gestureHandler = new FLEnterExitGestureHandler(manager(), true, exit, mCanvas, origin, mController, key, "tail");
											Point2 point2 = ((AbstractLineShape)shape).tailPoint();
											mCurrentInside =
												new Ellipse2D.Double(
													point2.x - ((AbstractLineShape)shape).getLineEndHitDistance(),
													point2.y - ((AbstractLineShape)shape).getLineEndHitDistance(),
													2.0 * ((AbstractLineShape)shape).getLineEndHitDistance(),
													2.0 * ((AbstractLineShape)shape).getLineEndHitDistance()
												);
											mCurrentKey = key;
										}
									}
								}
								break;
							default:
								break;
						}
					} else {
						if (shape instanceof EnterExitHandler) {
							// The shape builds its own handler; a null result leaves the tracked
							// state unchanged.
							gestureHandler = ((EnterExitHandler)shape).getEnterExitHandler(manager(), origin, true, exit, false);
							if(gestureHandler != null) {
								mCurrentKey = key;
								mCurrentExclude = null;
								// Fixed 16x16 box, i.e. a radius-8 circle around the hit point in
								// user space.
								mCurrentInside =
									new Ellipse2D.Double(
										hit_point.x - 8,
										hit_point.y - 8,
										16,
										16
								);
							}
						}
					}
				}
			}
			// Exit handling runs only when no enter handler was built and a key is still
			// remembered.
			if (gestureHandler == null && exit && (mCurrentKey != null)) {
				AbstractShape shape = mCanvas.shapeForKey(mCurrentKey);
				if (shape instanceof AbstractLineShape) {
					// Line shapes get a generic leaving handler with no origin, key or end name.
					gestureHandler = new FLEnterExitGestureHandler(manager(), false, true, mCanvas, null, mController, null, null);
				} else {
					if (shape instanceof EnterExitHandler) {
						// The last argument tells the shape's handler whether the exit came from a
						// mouse press.
						gestureHandler = ((EnterExitHandler)shape).getEnterExitHandler(manager(), p, false, true, event.getID() == MouseEvent.MOUSE_PRESSED);
					}
				}
				// Cleared even when no leaving handler was built, for example when the shape no
				// longer exists.
				mCurrentKey = null;
			}
		}
		return gestureHandler;
	}
	
	@Override
	protected boolean hasInside() {
		return mCurrentInside != null;
	}
	
	@Override
	protected boolean isInside(Point2 p) {
		// No zone means nothing is tracked, so no point counts as inside.
		if(mCurrentInside == null) {
			return false;
		}
		
		Point2 point2 = mCanvas.convertViewportToUser(p);
		// The circle and the excluded shape are both tested in user space.
		return mCurrentInside.contains(point2.x, point2.y) &&
				((mCurrentExclude == null) || (!mCurrentExclude.containsInFill(point2)));
	}
	
	@Override
    protected void exiting() {
    	if(mCurrentInside != null) {
    	}
    	// Only the zone is cleared; mCurrentKey stays set so the next exit call to getHandler can
    	// still build a leaving handler.
    	mCurrentInside = null;
    }
}
