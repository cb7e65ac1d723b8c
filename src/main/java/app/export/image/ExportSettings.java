package app.export.image;

import app.view.GridContext;
import app.view.RealizedGraph;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Rectangle2D;

/**
 * Common image export settings.
 */
public class ExportSettings {
	public static byte MODE_GRAPH = 0;
	public static byte MODE_VIEW = 1;

	public static byte FIT_NONE = 0;
	public static byte FIT_WIDTH = 1;
	public static byte FIT_HEIGHT = 2;

	private byte boundsMode = MODE_GRAPH;
	private byte fitMode = FIT_NONE;
	private int width = 500;
	private int height = 500;
	private int margin = 15;

	/*
	 * The graph and view to which this settings will apply
	 */
	private GridContext view;
	private RealizedGraph graph;
	private double scale = 1.0;


	/**
	 * Applies the current capabilities setting to the context.
	 * <p>
	 * This is an utility method that is able to compute a translation vector
	 * and scale that will fit the graph size on a canvas of given size using
	 * simple heuristics.
	 */
	public void applyTo(GridContext context) {
		double width = getWidth();
		double height = getHeight();
		double imgScale = 1.0;
		Point position = context.getViewPoint();

		/*
		 * Grab bounds according to user's settings and zoom appropriately.
		 */
		if (getBoundsMode() == MODE_GRAPH) {
			Rectangle2D bounds = getGraph().computeBounds().getBounds2D();
			// The margin is set in output pixels. Dividing by scale here and multiplying by scale
			// below leaves exactly margin pixels per side. Example: width 100, margin 15, scale 2
			// gives 7.5 + 100 + 7.5 = 115, then 230 = 200 + 2 × 15.
			double margin = getMargin() / scale;
			bounds.setFrame(bounds.getX() - margin, bounds.getY() - margin, bounds.getWidth() + 2 * margin, bounds.getHeight() + 2 * margin);

			if (getFitMode() == FIT_HEIGHT) {
				width = height * bounds.getWidth() / bounds.getHeight();
			} else if (getFitMode() == FIT_WIDTH) {
				height = width * bounds.getHeight() / bounds.getWidth();
			} else {
				width = bounds.getWidth();
				height = bounds.getHeight();
			}

			// This is 1 with FIT_NONE. With FIT_WIDTH 500 and bounds 115 wide it is about 4.35.
			imgScale = width / bounds.getWidth();
			// The cast truncates toward zero, so a fractional corner moves by less than one unit.
			position = new Point((int) bounds.getX(), (int) bounds.getY());
		} else if (getBoundsMode() == MODE_VIEW) {
			GridContext view = getView();
			Dimension size = view.getCanvasSize();

			if (getFitMode() == FIT_HEIGHT) {
				width = height * size.getWidth() / size.getHeight();
			} else if (getFitMode() == FIT_WIDTH) {
				height = width * size.getHeight() / size.getWidth();
			} else {
				width = size.getWidth();
				height = size.getHeight();
			}

			position = view.getViewPoint();
			// Keeps the view's zoom, rescaled by the ratio of output width to canvas width, so the
			// image shows the same region the view shows.
			imgScale = view.getZoom() * width / size.getWidth();
		}

		// If the bounds mode matches neither branch, the configured width and height, zoom 1 and
		// the context's own view point are used.
		width *= scale;
		height *= scale;

		context.setZoom(imgScale * scale);
		context.setSize((int) width, (int) height);
		context.setViewPoint(position.x, position.y);
	}

	/**
	 * Sets the scale. Note that this is not a "zoom" that zooms in or out of
	 * the image but shows "x" times relatively bigger amount of data...
	 */
	public void setScale(double scale) {
		// Zero or a negative value would break the margin division in applyTo.
		if (scale <= 0)
			throw new IllegalArgumentException("Scale must be positive!");
		this.scale = scale;
	}

	/**
	 * @see #setScale(double)
	 */
	public double getScale() {
		return this.scale;
	}

	/**
	 * Sets the margin around graphic output if content based dimension is used.
	 */
	public void setMargin(int margin) {
		this.margin = margin;
	}

	/**
	 * @see #setMargin(int)
	 */
	public int getMargin() {
		return this.margin;
	}

	/**
	 * How local bounds are handled
	 *
	 * @see #MODE_VIEW
	 * @see #MODE_GRAPH
	 */
	public void setBoundsMode(byte boundsMode) {
		this.boundsMode = boundsMode;
	}

	/**
	 * @see #setBoundsMode
	 */
	public byte getBoundsMode() {
		return boundsMode;
	}

	/**
	 * How to deal in case of differing aspectRatio?
	 */
	public void setFitMode(byte fitMode) {
		this.fitMode = fitMode;
	}

	/**
	 * How to deal in case of differing aspectRatio?
	 *
	 * @see #FIT_NONE
	 * @see #FIT_WIDTH
	 * @see #FIT_HEIGHT
	 */
	public byte getFitMode() {
		return fitMode;
	}

	/**
	 * Pins the primary image width. In case of {@link #FIT_HEIGHT} fitMode
	 * this value may be altered to scale the image correctly.
	 */
	public void setWidth(int width) {
		if (width < 1)
			throw new IllegalArgumentException("Width must be positive!");
		this.width = width;
	}

	/**
	 * Returns the image width.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Pins the primary image height. In case of {@link #FIT_WIDTH} fitMode
	 * this value may be altered to scale the image correctly.
	 */
	public void setHeight(int height) {
		if (height < 1)
			throw new IllegalArgumentException("Height must be positive!");
		this.height = height;
	}

	/**
	 * Returns the image height.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * View that will be used to export.
	 */
	public void setView(GridContext view) {
		this.view = view;
	}

	/**
	 * Graph that will be used to export.
	 */
	public void setGraph(RealizedGraph graph) {
		this.graph = graph;
	}

	/**
	 * @see #setGraph
	 */
	public RealizedGraph getGraph() {
		return graph;
	}

	/**
	 * @see #setView
	 */
	public GridContext getView() {
		return view;
	}
}
