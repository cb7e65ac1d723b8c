/*
 * Shows an edge's weight in a spinner and lets a drag change it. syncToAttributes copies the
 * document's weight and the application's spinner display type into the spinner. getPressHandler
 * returns a handler that maps its begin, value, rollback and commit steps onto a document overlay,
 * so the values a drag previews become one edit or none.
 */
package com.lannetia.display;

import com.lorrerel.MathUtils;
import com.lorrerel.ObjectUtils;
import com.lorrerel.RKey;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.OverlayException;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.shape.RectShape;
import com.lorrerel.shape.widget.PositiveNegativeSpinner;
import com.lorrerel.shape.widget.Spinner;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.GestureHandler;
import com.lorrerel.ui.gesture.handler.SpinnerPressHandler;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLRes;

import java.awt.Graphics2D;

/**
 * The weight of an edge shown on the edge as a spinner, which a drag sets from -1 to 1.
 */
public class EdgeWeightShape extends RectShape<RKey> implements PressHandler, GraphShape {
	public static final Delta2 SIZE = new Delta2(17, 17);
	/**
	 * This step size goes to the press handler along with the -1 to 1 range.
	 */
	private static final double CONSTRAIN_QUANTA = .05;

	private final FLDocument document;
	private final CanvasComponent canvas;
	private final Spinner weightSpinner = new PositiveNegativeSpinner(false);
	private CanvasComponent.DisplayTheme theme;

	public EdgeWeightShape(AID key, Rect2 frame, FLDocument document, CanvasComponent canvas) {
		super(key, frame);
		this.document = document;
		this.canvas = canvas;
		setTheme(document.getDisplayTheme());
	}

	public boolean setTheme(CanvasComponent.DisplayTheme newTheme) {
		if (ObjectUtils.same(theme, newTheme)) {
			return false;
		}
		theme = newTheme;
		weightSpinner.setEnabledColor(theme.getEnabledWeightBorderColor());
		invalidateCache();
		return true;
	}

	public boolean syncToAttributes() {
		boolean changed = false;
		EID eid = ((AID) key()).eid();
		Double weight = document.getEdgeWeight(eid);
		// A missing weight shows as 1.0, and out-of-range weights are clamped; for example, 1.7
		// shows as 1.0 and -3 shows as -1.0.
		double clamped = MathUtils.clamp(weight != null ? weight : 1.0, -1, 1);
		// The approximate comparison keeps rounding noise from counting as a change.
		if (!MathUtils.approximatelyEquals(clamped, weightSpinner.getValue())) {
			weightSpinner.setValue(clamped);
			changed = true;
		}
		Spinner.DisplayType displayType = FLApplication.myApp().getSpinnerDisplayType();
		if (weightSpinner.getDisplayType() != displayType) {
			weightSpinner.setDisplayType(displayType);
			changed = true;
		}
		// The cache is invalidated once, and only if either the value or the display type changed.
		if (changed) {
			invalidateCache();
		}
		return changed;
	}

	@Override
	public void drawOver(Graphics2D g, boolean forComposite) {
		weightSpinner.draw(g, frame(), forComposite);
	}

	public GestureHandler getPressHandler(GestureManager gestureManager, Point2 pressPointViewport, int modifiers, int buttonIndex) {
		// The press point is converted to user coordinates to test it against the frame; a press
		// outside it gets null.
		if (!frame().contains(canvas.convertViewportToUser(pressPointViewport))) {
			return null;
		}
		// The handler works in viewport coordinates, so the frame is converted to match the press
		// point.
		return new SpinnerPressHandler(gestureManager, pressPointViewport, buttonIndex, weightSpinner,
				canvas.convertUserToViewport(frame()), -1, 1, CONSTRAIN_QUANTA) {
			// The edge is fixed once, when the handler is created.
			private final EID eid = ((AID) key()).eid();

			@Override
			protected void begin() {
				// An overlay lets the drag preview weights and then commit or roll back as one edit.
				document.setSelection(eid);
				try {
					document.beginOverlay(eid, FLRes.r.get("fl.edit.edge.weight"));
				} catch (OverlayException e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void spinnerNeedsRedraw() {
				canvas.repaint(screenFrame());
			}

			@Override
			protected void setOutputValue(double scaledValue) {
				try {
					// Each value from the drag goes into the overlay and is not yet committed.
					document.setEdgeWeightOverlay(eid, scaledValue);
				} catch (OverlayException e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void rollback() {
				try {
					// Rolling back discards every value written during the drag.
					document.rollbackOverlay();
				} catch (OverlayException e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void commit() {
				// Listeners learn of the new weight through EDGE_WEIGHT_CHANGED, sent with the
				// document.
				Runnable postOp = () -> NotificationCenter.defaultCenter().postNotification(new Notification("EDGE_WEIGHT_CHANGED", document));
				try {
					document.commitOverlay(postOp);
					postOp.run();
				} catch (OverlayException e) {
					e.printStackTrace();
				}
			}
		};
	}
}
