package layout.random;

import app.geom.Point3;
import app.graph.layout.AbstractLayouter;
import app.graph.layout.Graph2;
import app.graph.layout.GraphLayoutUtils;
import app.graph.model.NodeCursor;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Random;

/**
 * Computes a random layout for a graph.
 */
public class RandomLayout extends AbstractLayouter {

	/**
	 * Bounds in which the nodes are placed.
	 */
	private Rectangle bounds = new Rectangle(0, 0, 500, 500);

	/**
	 * The random seed to create positions from.
	 */
	private long seed;

	/**
	 * Creates a new random layout.
	 */
	public RandomLayout() {
		setStagesEnabled(false);
		// set the seed
		seed = System.currentTimeMillis();
	}

	public void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}

	public Rectangle getBounds() {
		return bounds;
	}

	public boolean canLayoutCore(Graph2 graph) {
		return true;
	}

	public void doLayoutCore(Graph2 graph) {
		GraphLayoutUtils.resetAllEdges(graph);
		double maxWidth = 0;
		double maxHeight = 0;
		NodeCursor nc = graph.nodes();
		while (nc.ok()) {
			maxWidth = Math.max(maxWidth, graph.getWidth(nc.node()));
			maxHeight = Math.max(maxHeight, graph.getHeight(nc.node()));
			nc.next();
		}

		// Nodes are inset by half the largest node size on each side, so a node centred anywhere
		// in this frame stays inside bounds. Example: bounds 500x500 at 0,0 with largest node
		// 40x20 gives a frame at 20,10 sized 460x480.
		Rectangle2D layoutBounds = new Rectangle2D.Double();
		layoutBounds.setFrame(bounds.x + maxWidth / 2.0, bounds.y + maxHeight
				/ 2.0, bounds.width - maxWidth, bounds.height - maxHeight);

		// A fresh generator from the same seed makes the positions reproducible for the same graph
		// and node order.
		Random random = new Random(seed);
		nc = graph.nodes();
		while (nc.ok()) {
			Point3 pos = new Point3(layoutBounds.getX()
					+ random.nextDouble() * layoutBounds.getWidth(),
					layoutBounds.getY() + random.nextDouble()
							* layoutBounds.getHeight());
			graph.setCenter(nc.node(), pos.x, pos.y);
			nc.next();
		}
	}

	/**
	 * Returns the random seed to create positions from.
	 */
	public long getSeed() {
		return seed;
	}

	/**
	 * Sets the random seed.
	 */
	public void setSeed(long seed) {
		this.seed = seed;
	}
}
