/*
 * Chooses which handler runs a mouse drag on the document canvas. The choice depends on what lies
 * under the drag origin, the modifier keys, whether the application is editable, and whether the
 * space bar is held. One AWT key listener for the whole application tracks the space bar in a
 * static flag that every instance shares. getHandler reads that flag so that a space-drag pans or
 * marquee-selects even when it starts over an element. Right-button drags in gesture table mode
 * get a doubled jitter box before they count as drags.
 */
package com.lannetia.app.gesture.recognizer;

import com.lorrerel.RKey;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Point2;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.GraphUtils;
import com.lorrerel.shape.AbstractLineShape;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.AnimatingGestureHandler;
import com.lorrerel.ui.gesture.handler.GestureHandler;
import com.lorrerel.ui.gesture.recognizer.DragGestureRecognizer;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentController;
import com.lannetia.app.gesture.handler.FLConnectGestureHandler;
import com.lannetia.app.gesture.handler.FLMultiselectGestureHandler;
import com.lannetia.app.gesture.handler.FLReconnectGestureHandler;
import com.lannetia.app.gesture.handler.FLSlideCanvasGestureHandler;
import com.lannetia.display.CanvasComponent;
import com.lannetia.display.EdgeHeadShape;
import com.lannetia.display.EdgeSegmentShape;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public class FLDragGestureRecognizer extends DragGestureRecognizer {
	private FLDocumentController	controller;
	private CanvasComponent	canvas;
	/**
	 * Read from the application once, in the constructor; nothing in this class refreshes it
	 * afterwards.
	 */
	boolean	isEditable;
	
	public FLDragGestureRecognizer(final GestureManager manager, final FLDocumentController controller, final CanvasComponent canvas) {
		super(manager);
		
		this.controller = controller;
		this.canvas = canvas;
		this.isEditable = FLApplication.myApp().isEditable();
		
		// installKeyListener is static and guarded by a null check, so creating several
		// recognizers still adds only one listener to the toolkit.
		installKeyListener();
	}
	
	/**
	 * ANDed against the modifiers passed to getHandler, the same ones tested against
	 * InputEvent.SHIFT_DOWN_MASK, to detect a marquee/multiselect drag.
	 */
	public final static int MULTI_SELECT_MASK = Platform.getPlatform().getMarqueeKeyboardModifier();
	
	private static AWTEventListener keyListener;
	/**
	 * Static, so one value serves every recognizer; true from a space KEY_PRESSED until a space
	 * KEY_RELEASED or a typed non-space character.
	 */
	private static boolean spaceKeyPressed = false;
	
	private static void installKeyListener() {
		if (keyListener == null) {
            keyListener = new AWTEventListener() {
		    	@Override
				public void eventDispatched(AWTEvent event) {
		    		if (event instanceof KeyEvent) {
		    			KeyEvent e = (KeyEvent)event;
		    			int id = e.getID();
		    			if (id == KeyEvent.KEY_PRESSED) {
		    				if (e.getKeyCode() == KeyEvent.VK_SPACE) {
		    					spaceKeyPressed = true;
		    				}
		    			} else if (id == KeyEvent.KEY_RELEASED) {
		    				if (e.getKeyCode() == KeyEvent.VK_SPACE) {
		    					spaceKeyPressed = false;
		    				}
		    			} else if (id == KeyEvent.KEY_TYPED) {
		    				// Typing any other character clears the flag, so it cannot stay set
		    				// once ordinary text input resumes.
		    				if (e.getKeyChar() != ' ') {
		    					spaceKeyPressed = false;
		    				}
		    			}
		    		}
				}
		    };
		    
		    // A toolkit-level listener receives key events dispatched anywhere in the application,
		    // not just those for this canvas, which is why the flag is application-wide.
		    Toolkit.getDefaultToolkit().addAWTEventListener(keyListener, AWTEvent.KEY_EVENT_MASK);
		}
	}

	@Override
	protected com.lorrerel.geom.Delta2 jitterBoxSizeForEvent(java.awt.event.MouseEvent event) {
		Delta2 superBoxSize = super.jitterBoxSizeForEvent(event);
		// Example: if the base jitter box is 4x4, a right-button drag in gesture table mode uses
		// 8x8, so the mouse must move twice as far before a drag is recognized.
		if (event.getButton() == MouseEvent.BUTTON3 && controller.document().inGestureTableMode()) {
			return superBoxSize.multiply(2.0);
		} else {
			return superBoxSize;
		}
	}

	@Override
	protected GestureHandler getHandler(Point2 origin, Point2 current, int modifiers, MouseEvent event) {
		AnimatingGestureHandler gestureHandler = null;
		// Drags on other components fall through and return null.
		if (event.getSource() == canvas) {
			FLDocument doc = controller.myDocument();
			boolean shiftDown = (modifiers & InputEvent.SHIFT_DOWN_MASK) != 0; 
			Point2 hit_point = canvas.convertViewportToUser(origin);
			RKey key = canvas.keyHitByPoint(hit_point);
			// A hit key that is not selectable yields a null eid, so the drag is treated like one
			// in empty space.
			EID eid = canvas.keyIsSelectable(key) ? GraphUtils.eidForKey(key) : null;
			if (isEditable && eid != null && !spaceKeyPressed) {
				// dragging on a key
				AbstractShape shape = canvas.shapeForKey(key);
				if (shape instanceof AbstractLineShape) {
					Point2 point = canvas.convertViewportToUser(origin);
					AbstractLineShape.LinePart linePart = ((AbstractLineShape)shape).linePartHitByPoint(point);
					switch (linePart) {
						case HEAD:
							// A head is not grabbed for reconnect on an EdgeSegmentShape whose
							// weight or annotation is visible; such drags fall through to the
							// connect handler below.
							if (!((shape instanceof EdgeSegmentShape) && 
										( doc.isEdgeWeightVisibleForEID(eid) || doc.isEdgeAnnotationVisibleForEID(eid) )
							 	)
							) {
								if (doc.canStartReconnect(eid, linePart)) {
									gestureHandler = new FLReconnectGestureHandler(manager(), canvas, origin, current, controller, eid, linePart);
								} else {
									// Reconnect refused: a warning is shown and gestureHandler
									// stays null, so the drag still becomes a connect gesture at
									// the fallback below.
									controller.setWarning("fl.warning.edge.end.in.collapsed.group");
								}
							}
							break;
						case TAIL:
							// Same rule for tails, using EdgeHeadShape. In addition, shapes keyed
							// by an AID whose key is "middle" never start a tail reconnect.
							if (
									!((shape instanceof EdgeHeadShape) && 
											( doc.isEdgeWeightVisibleForEID(eid) || doc.isEdgeAnnotationVisibleForEID(eid) )
									) &&
									!((shape.key() instanceof AID) && ((AID)shape.key()).key().equals("middle"))
							) {
								if (doc.canStartReconnect(eid, linePart)) {
									gestureHandler = new FLReconnectGestureHandler(manager(), canvas, origin, current, controller, eid, linePart);
								} else {
									controller.setWarning("fl.warning.edge.end.in.collapsed.group");
								}
							}
							break;
						default:
							break;
					}
				} else {
					// With the multiselect modifier held on a group, the multiselect gesture
					// starts seeded with that group's eid.
					if ((modifiers & MULTI_SELECT_MASK) != 0 && doc.isGroup(eid)) {
						gestureHandler = new FLMultiselectGestureHandler(manager(), canvas, origin, current, controller, eid, shiftDown);
					}
				}
				// Fallback for any drag on a selectable element that got no reconnect or
				// multiselect handler, including the body of a line shape.
				if (gestureHandler == null && isEditable) {
					gestureHandler = new FLConnectGestureHandler(manager(), canvas, origin, current, controller, eid, shiftDown, (modifiers & MULTI_SELECT_MASK) != 0);
				}
			} else {
				// dragging in space or spacebar dragging is in effect
				if ((modifiers & MULTI_SELECT_MASK) != 0) {
					gestureHandler = new FLMultiselectGestureHandler(manager(), canvas, origin, current, controller, null, shiftDown);
				} else {
					// Without the multiselect modifier, an empty-space or space-bar drag scrolls
					// the canvas's scroll pane.
					gestureHandler = new FLSlideCanvasGestureHandler(manager(), canvas.getScrollPane(), origin, current, controller);
				}
			}
		}
		
		return gestureHandler;
	}
}
