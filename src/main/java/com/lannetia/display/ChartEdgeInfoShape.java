/*
 * Draws a small rectangle attached to an edge that can show a note-number icon and a weight
 * spinner, and lets the user drag the spinner to change the edge weight. syncToAttributes pulls
 * the note number, weight, weight visibility and spinner display type from the document. Each
 * setter reports whether its value changed. Pressing inside the frame while the weight is visible
 * creates a press handler that selects the edge and opens a document overlay. The handler writes
 * each spinner value into that overlay, then commits it (posting EDGE_WEIGHT_CHANGED) or rolls it
 * back. premeasure computes the needed size from document state alone, without an instance.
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
import com.lorrerel.ui.ClickMagnet;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.GestureHandler;
import com.lorrerel.ui.gesture.handler.SpinnerPressHandler;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLRes;

import java.awt.Graphics2D;

public class ChartEdgeInfoShape extends RectShape<RKey> implements PressHandler, GraphShape, ClickMagnet, NoteIconVisualImpl {
	public static final Delta2 SPINNER_SIZE = new Delta2(15, 15);

	/**
	 * Passed to SpinnerPressHandler together with the -1 to 1 weight range.
	 */
	private final static double CONSTRAIN_QUANTA = .05;
	private final static double OUTLINE_WIDTH = 1.5;
	private final static double SPACER = 4;
	private final static double MARGIN = 3;	// between frame and contents

	private CanvasComponent.DisplayTheme mTheme;
	private FLDocument document;
	private ChartComponent canvas;
	private Spinner weightSpinner;
	/**
	 * A null value means no note icon is drawn or hit-tested.
	 */
	private Integer noteNumber;
	/**
	 * Gates spinner drawing, spinner press handling and click snapping onto the spinner.
	 */
	private boolean weightVisible;
	
	public ChartEdgeInfoShape(AID key, Rect2 frame, FLDocument document, ChartComponent canvas) {
		super(key, frame);
		this.document = document;
		this.canvas = canvas;
		weightSpinner = new PositiveNegativeSpinner(false);
		setOutlineWidth(OUTLINE_WIDTH);
		setTheme(document.getDisplayTheme());
	}
	
	/**
	 * Clicks within 10 units outside the frame are clamped 5 units inside it. With a 0..100 by
	 * 0..20 frame, (-8,10) becomes (5,10). When the weight is visible, points within 5 units of
	 * the spinner snap to its center.
	 */
	@Override
	public Point2 magnetizeClick(Point2 point) {
		Rect2 myFrame = frame();
		if (myFrame.inset(-10).contains(point)) {
			point = point.clampInside(myFrame.inset(5));
			if (weightVisible) {
				Rect2 weightSpinnerFrame = weightSpinnerFrame();
				if (weightSpinnerFrame.inset(-5).contains(point)) {
					point = weightSpinnerFrame.center();					
				}
			}
		}
		return point;
	}

	/**
	 * Only an actual theme change updates the colors and returns true, so repeated calls with the
	 * same theme are no-ops.
	 */
	@Override
	public boolean setTheme(CanvasComponent.DisplayTheme newTheme) {
		boolean result = false;

		if (ObjectUtils.different(mTheme, newTheme)) {
			mTheme = newTheme;

			setOutlineColor(mTheme.getVertexBorderColor());
			setFillColor(mTheme.getEntityDefaultFillColor());
			weightSpinner.setEnabledColor(mTheme.getEnabledWeightBorderColor());

			result = true;
		}

		return result;
	}
	
	public boolean hasNote() {
		return noteNumber != null;
	}

	/**
	 * Invalidates the cached drawing only when the number really changes, including changes to or
	 * from null.
	 */
	private boolean setNoteNumber(Integer newValue) {
		boolean result = false;
		if (ObjectUtils.different(newValue, noteNumber)) {
			noteNumber = newValue;
			invalidateCache();
			result = true;
		}
		return result;
	}

	private void drawNoteIcon(Graphics2D g2) {
		if (hasNote()) {
			NoteIcon.draw(g2, getNoteIconFrame(), noteNumber);
		}
	}
	
	@Override
	public boolean overNoteIcon(Point2 point) {
		if (hasNote()) {
			return getNoteIconFrame().contains(point);
		}
		return false;
	}

	/**
	 * The icon is sized for the current note number and placed inside the frame after the MARGIN
	 * inset.
	 */
	public Rect2 getNoteIconFrame() {
		Rect2 nif = NoteIcon.frame(noteNumber);
		return nif.alignTo(frame().inset(MARGIN), 20);
	}
	
	/**
	 * Hit-tests the frame in user coordinates. The handler itself is given the original viewport
	 * point.
	 */
	@Override
	public GestureHandler getPressHandler(GestureManager gm, Point2 pressPointViewport, int clicks, int buttonIndex) {
		GestureHandler result = null;

		Point2 pressPointUser = canvas.convertViewportToUser(pressPointViewport);
		Rect2 myFrame = frame();
		if (weightVisible && myFrame.contains(pressPointUser) && !overNoteIcon(pressPointViewport)) {
			result = new EdgeWeightSpinnerPressHandler(gm, pressPointViewport, buttonIndex);
		}

		return result;
	}
	
	/**
	 * begin opens the overlay that setOutputValue, rollback and commit act on, so it has to run
	 * before them. Exceptions from the overlay are printed, not propagated.
	 */
	private class EdgeWeightSpinnerPressHandler extends SpinnerPressHandler {

		public EdgeWeightSpinnerPressHandler(GestureManager gm, Point2 pressPointViewport, int buttonIndex) {
			// The spinner is driven over the frame converted to viewport coordinates, limited to
			// -1..1 and quantized by CONSTRAIN_QUANTA.
			super(gm, pressPointViewport, buttonIndex,
					weightSpinner, canvas.convertUserToViewport(frame()),
					-1, 1, CONSTRAIN_QUANTA);
		}

		@Override
		protected void begin() {
			EID eid = ((AID) key()).eid();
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
				EID eid = ((AID) key()).eid();
				document.setEdgeWeightOverlay(eid, scaledValue);
			} catch (OverlayException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void rollback() {
			try {
				document.rollbackOverlay();
			} catch (OverlayException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void commit() {
			try {
				// postOp is handed to the commit and also run right after it, so listeners get
				// EDGE_WEIGHT_CHANGED for this document.
				document.commitOverlay(postOp);
				postOp.run();
			} catch (OverlayException e) {
				e.printStackTrace();
			}
		}
		
		private Runnable postOp = new Runnable() { public void run() {
			NotificationCenter.defaultCenter().postNotification(new Notification("EDGE_WEIGHT_CHANGED", document));
		} };
		
	}
	
	public Spinner.DisplayType getEdgeWeightDisplayType() {
		return weightSpinner.getDisplayType();
	}

	public double getWeight() {
		return weightSpinner.getValue();
	}

	/**
	 * Clamps to [-1, 1] before comparing. Asking for 1.7 when the spinner already reads 1 changes
	 * nothing and returns false.
	 */
	public boolean setWeight(double newWeight) {
		boolean result = false;

		double clampedWeight = MathUtils.clamp(newWeight, -1, 1);
		if (!MathUtils.approximatelyEquals(clampedWeight, weightSpinner.getValue())) {
			weightSpinner.setValue(clampedWeight);
			invalidateCache();
			result = true;
		}

		return result;
	}
	
	public boolean setEdgeWeightDisplayType(Spinner.DisplayType displayType) {
		boolean result = false;
		if (getEdgeWeightDisplayType() != displayType) {
			weightSpinner.setDisplayType(displayType);
			invalidateCache();
			result = true;
		}
		return result;
	
	}

	private boolean setWeightVisible(boolean newWeightVisible) {
		boolean result = (newWeightVisible != weightVisible);
		if (result) {
			weightVisible = newWeightVisible;
		}
		return result;
	}
	
	/**
	 * A 15 by 15 rectangle aligned inside the margin-inset frame. Both drawing and click snapping
	 * use this frame.
	 */
	public Rect2 weightSpinnerFrame() {
		return new Rect2(Point2.ZERO, SPINNER_SIZE).alignTo(frame().inset(MARGIN), 9);
	}

	/**
	 * The note icon is drawn after the spinner, so it paints over it where they overlap.
	 */
	@Override
	public void drawOver(Graphics2D g2, boolean flat) {
		if (weightVisible) {
			drawWeightSpinner(g2, flat);
		}
		drawNoteIcon(g2);
	}

	private void drawWeightSpinner(Graphics2D g2, boolean flat) {
		weightSpinner.draw(g2, weightSpinnerFrame(), flat);
	}
	
	/**
	 * Uses non-short-circuit |= so all four setters always run. The result is true if any value
	 * changed.
	 */
	@Override
	public boolean syncToAttributes() {
		boolean result = false;
		
		EID eid = ((AID)key()).eid();
			
		result |= setNoteNumber(document.displayedNoteNumberForElement(eid));
		result |= setWeight(document.getEdgeWeight(eid));
		result |= setWeightVisible(document.isEdgeWeightVisibleForEID(eid));
		result |= setEdgeWeightDisplayType(FLApplication.myApp().getSpinnerDisplayType());
		
		return result;
	}

	/**
	 * Returns ZERO when there is neither a note nor a visible weight. Weight only gives 15+6 by
	 * 15+6, so 21 by 21. A 12 by 12 note alone gives 12+4+6 by 12+6, so 22 by 18, because SPACER
	 * is added whenever a note is present.
	 */
	public static Delta2 premeasure(FLDocument document, EID key) {
		Delta2 size = Delta2.ZERO;
		
		Integer noteNumber = document.displayedNoteNumberForElement(key);
		boolean hasWeight = document.isEdgeWeightVisibleForEID(key);
		
		if (noteNumber != null || hasWeight) {
			Rect2 noteFrame = noteNumber != null ? NoteIcon.frame(noteNumber) : Rect2.ZERO;

			double maxHeight = Math.max(noteNumber != null ? noteFrame.height() : 0, hasWeight ? SPINNER_SIZE.height() : 0);
	
			double noteWidth = noteNumber != null ? noteFrame.width() : 0;
			double spacerWidth = noteWidth > 0 ? SPACER : 0;
			double spinnerWidth = hasWeight ? SPINNER_SIZE.width() : 0;
			double componentWidths = noteWidth + spacerWidth + spinnerWidth;
			
			size = new Delta2(componentWidths + (2*MARGIN), maxHeight + (2*MARGIN));
		}

		return size;
	}

}
