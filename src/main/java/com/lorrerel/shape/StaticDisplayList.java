package com.lorrerel.shape;

import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2i;

import java.awt.Graphics2D;
import java.awt.Shape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * A display list of shapes in layers: layer 0 is drawn first, and within a layer shapes are drawn
 * in the order they were added. Hit tests go the other way, front to back.
 */
public abstract class StaticDisplayList<K> extends AbstractDisplayList<K> {
	private final List<List<AbstractShape<K>>> layers;
	private final Map<K, AbstractShape<K>> shapes = new HashMap<K, AbstractShape<K>>();
	/**
	 * The layer of each key, needed to find the old shape when that key is added again.
	 */
	private final Map<K, Integer> layerOfKey = new HashMap<K, Integer>();

	public StaticDisplayList(int layerCount) {
		layers = new ArrayList<List<AbstractShape<K>>>(layerCount);
		for (int i = 0; i < layerCount; i++) {
			layers.add(new ArrayList<AbstractShape<K>>());
		}
	}

	/**
	 * Adds shape on top of layer; a shape already held under key is replaced.
	 */
	public void add(K key, AbstractShape<K> shape, int layer) {
		AbstractShape<K> old = shapes.put(key, shape);
		if (old != null) {
			// A replaced shape leaves its old layer, and the new one goes on top of layer even if
			// the layer is the same.
			layers.get(layerOfKey.get(key)).remove(old);
		}
		layers.get(layer).add(shape);
		layerOfKey.put(key, layer);
	}

	int layerCount() {
		return layers.size();
	}

	@Override
	public AbstractShape<K> get(K key) {
		return shapes.get(key);
	}

	@Override
	public Set<K> keys() {
		// The map's live key set, not a copy.
		return shapes.keySet();
	}

	@Override
	public int size() {
		return shapes.size();
	}

	/**
	 * The shapes of layer, back to front.
	 */
	public Iterator<AbstractShape<K>> layerIterator(int layer) {
		return layers.get(layer).iterator();
	}

	@Override
	public Iterator<AbstractShape<K>> backToFrontIterator() {
		List<AbstractShape<K>> all = new ArrayList<AbstractShape<K>>(shapes.size());
		for (List<AbstractShape<K>> layer : layers) {
			all.addAll(layer);
		}
		return all.iterator();
	}

	public Iterator<AbstractShape<K>> frontToBackIterator() {
		List<AbstractShape<K>> all = new ArrayList<AbstractShape<K>>(shapes.size());
		// Starts with the last layer, and within each layer with the last shape added.
		for (ListIterator<List<AbstractShape<K>>> i = layers.listIterator(layers.size()); i.hasPrevious(); ) {
			List<AbstractShape<K>> layer = i.previous();
			for (ListIterator<AbstractShape<K>> j = layer.listIterator(layer.size()); j.hasPrevious(); ) {
				all.add(j.previous());
			}
		}
		return all.iterator();
	}

	/**
	 * Draws layer by layer, back to front, and calls postDrawLayer after each layer.
	 */
	@Override
	public void draw(Graphics2D g, boolean forComposite) {
		// A null clip means no clipping, so every shape is drawn.
		Shape clip = g.getClip();
		for (int layer = 0; layer < layers.size(); layer++) {
			for (AbstractShape<K> shape : layers.get(layer)) {
				Rect2i frame = shape.screenFrame();
				// Shapes whose screen frame misses the clip are skipped, along with their pre and
				// post hooks.
				if (clip == null || clip.intersects(frame.origin.x, frame.origin.y, frame.size.dx, frame.size.dy)) {
					preDrawShape(g, forComposite, shape);
					shape.drawOrComposite(g, forComposite);
					postDrawShape(g, forComposite, shape);
				}
			}
			// Called for every layer, whether or not it is empty.
			postDrawLayer(g, forComposite, layer);
		}
	}

	protected void postDrawLayer(Graphics2D g, boolean forComposite, int layer) {
	}

	/**
	 * The frontmost shape hit by point, or null.
	 */
	public AbstractShape<K> itemHitByPoint(Point2 point) {
		// The frontmost shape wins, matching what is seen on top.
		for (Iterator<AbstractShape<K>> i = frontToBackIterator(); i.hasNext(); ) {
			AbstractShape<K> shape = i.next();
			if (shape.isHitByPoint(point)) {
				return shape;
			}
		}
		return null;
	}

	/**
	 * The frontmost shape with a part hit by point, or null.
	 */
	public AbstractShape<K> itemPartHitByPoint(Point2 point) {
		for (Iterator<AbstractShape<K>> i = frontToBackIterator(); i.hasNext(); ) {
			AbstractShape<K> shape = i.next();
			if (shape.isPartHitByPoint(point)) {
				return shape;
			}
		}
		return null;
	}
}
