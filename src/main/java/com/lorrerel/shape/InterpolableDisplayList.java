package com.lorrerel.shape;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The display list of an animation from one static display list to another. Every key of either
 * list gets an item with its start and end shapes; a shape only in the new list enters from an
 * invisible copy of itself at its entering point, and one only in the old list leaves towards its
 * exiting point. Items keep the layers of their lists.
 */
public abstract class InterpolableDisplayList<K> extends AbstractDisplayList<K> {
	/**
	 * One animated shape: startShape and endShape are the states at fraction 0 and 1, and shape
	 * the one drawn.
	 */
	public static class Item<K> {
		public AbstractShape<K> startShape;
		public AbstractShape<K> endShape;
		public AbstractShape<K> shape;
	}

	/**
	 * The items of the layer being organized, while {@link #organizeLayer(int, int)} runs.
	 */
	protected List<Item<K>> listItems;

	private final List<List<Item<K>>> layers = new ArrayList<List<Item<K>>>();
	/**
	 * Keyed by the end shape's key, so a shape held by both lists gets a single item.
	 */
	private final Map<K, Item<K>> items = new HashMap<K, Item<K>>();
	/**
	 * The frame changeFraction measures against; set by beginInterpolation.
	 */
	private Rect2 rangeFrame = Rect2.ZERO;

	public InterpolableDisplayList() {
	}

	/**
	 * Where a shape that only the new list holds comes from; by default its own center.
	 */
	public Point2 enteringPointForShape(AbstractShape<K> shape, StaticDisplayList<K> newList, StaticDisplayList<K> oldList) {
		return shape.frame().center();
	}

	/**
	 * Where a shape that only the old list holds goes to; by default its own center.
	 */
	public Point2 exitingPointForShape(AbstractShape<K> shape, StaticDisplayList<K> newList, StaticDisplayList<K> oldList) {
		return shape.frame().center();
	}

	/**
	 * Lets a subclass reorder listItems, the items of the layer at layerIndex, which holds
	 * itemCount items.
	 */
	public void organizeLayer(int layerIndex, int itemCount) {
	}

	/**
	 * How far a shape moves between its two states, relative to frame, the frame the animation
	 * covers; 0 by default.
	 */
	protected double changeFraction(AbstractShape<K> shape, AbstractShape<K> referenceFrameShape, Rect2 frame) {
		return 0.0;
	}

	/**
	 * The least size of the frame the change fractions are measured against.
	 */
	protected Delta2 getMinRangeFrameSize() {
		return Delta2.ZERO;
	}

	public void beginInterpolation(StaticDisplayList<K> oldList, StaticDisplayList<K> newList) {
		layers.clear();
		items.clear();
		// Layers past a list's count are taken as empty for that list.
		int layerCount = Math.max(oldList.layerCount(), newList.layerCount());
		for (int layer = 0; layer < layerCount; layer++) {
			listItems = new ArrayList<Item<K>>();
			if (layer < newList.layerCount()) {
				// New-list shapes come first in each layer, so a shape held by both lists takes
				// its new layer and position.
				for (Iterator<AbstractShape<K>> i = newList.layerIterator(layer); i.hasNext(); ) {
					AbstractShape<K> endShape = i.next();
					AbstractShape<K> startShape = oldList.get(endShape.key());
					if (startShape == null) {
						startShape = endShape.makeTerminalShape(enteringPointForShape(endShape, newList, oldList));
					}
					addItem(startShape, endShape);
				}
			}
			if (layer < oldList.layerCount()) {
				// Old-only shapes follow, drawn above that layer's new shapes unless organizeLayer
				// reorders them.
				for (Iterator<AbstractShape<K>> i = oldList.layerIterator(layer); i.hasNext(); ) {
					AbstractShape<K> startShape = i.next();
					// Shapes the new list still holds were added in its pass, possibly in another
					// layer.
					if (newList.get(startShape.key()) == null) {
						addItem(startShape, startShape.makeTerminalShape(exitingPointForShape(startShape, newList, oldList)));
					}
				}
			}
			organizeLayer(layer, listItems.size());
			layers.add(listItems);
		}
		// listItems is only meaningful inside organizeLayer.
		listItems = null;

		// Union of every start and end frame, entering and leaving shapes included.
		Rect2 frame = Rect2.ZERO;
		for (Item<K> item : items.values()) {
			frame = frame.unionWithEmpty(item.startShape.frame()).unionWithEmpty(item.endShape.frame());
		}
		Delta2 minSize = getMinRangeFrameSize();
		// Grown to at least the minimum size about the same center. For example, a 40 by 10 frame
		// with a minimum of 100 by 100 becomes 100 by 100.
		rangeFrame = frame.setSize(frame.size.clampGreaterEqual(minSize)).setCenter(frame.center());
		// Shapes begin in their start state.
		setInterpolation(0.0);
	}

	private void addItem(AbstractShape<K> startShape, AbstractShape<K> endShape) {
		Item<K> item = new Item<K>();
		item.startShape = startShape;
		item.endShape = endShape;
		// Each item gets its own transition shape, which setInterpolation rewrites while
		// startShape and endShape stay fixed.
		item.shape = startShape.makeTransitionShape(endShape);
		listItems.add(item);
		items.put(endShape.key(), item);
	}

	/**
	 * Sets every shape to the state at fraction (0 to 1) of the way.
	 */
	public void setInterpolation(double fraction) {
		for (Item<K> item : items.values()) {
			item.shape.setInterpolation(item.startShape, item.endShape, fraction);
		}
	}

	/**
	 * The largest change fraction of a shape held by both lists.
	 */
	public double getMaxChangeFraction() {
		double result = 0.0;
		for (Item<K> item : items.values()) {
			// Items with a fully transparent start or end, such as entering and leaving shapes,
			// are skipped. With none left, the result is 0.
			if (item.startShape.opacity() > 0.0 && item.endShape.opacity() > 0.0) {
				result = Math.max(result, changeFraction(item.startShape, item.endShape, rangeFrame));
			}
		}
		return result;
	}

	public void endInterpolation() {
		// Afterwards the list is empty until the next beginInterpolation.
		layers.clear();
		items.clear();
	}

	@Override
	public Iterator<AbstractShape<K>> backToFrontIterator() {
		// Goes layer by layer, each layer in the item order left by organizeLayer.
		List<AbstractShape<K>> all = new ArrayList<AbstractShape<K>>(items.size());
		for (List<Item<K>> layer : layers) {
			for (Item<K> item : layer) {
				all.add(item.shape);
			}
		}
		return all.iterator();
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public Set<K> keys() {
		// A copy, so later interpolations do not change it.
		return new HashSet<K>(items.keySet());
	}

	@Override
	public AbstractShape<K> get(K key) {
		Item<K> item = items.get(key);
		return item == null ? null : item.shape;
	}
}
