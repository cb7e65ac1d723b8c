/*
 * Draws a collection of keyed shapes from back to front, skipping any shape whose screen frame
 * misses the graphics clip, and can return the union of all their screen frames. Subclasses supply
 * the ordering iterator, the size and the key lookup, and may override the pre and post hooks that
 * run around each drawn shape.
 */
package com.lorrerel.shape;

import com.lorrerel.geom.Rect2i;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.Iterator;
import java.util.Set;

public abstract class AbstractDisplayList<K> {
	private static final boolean DEBUG = false;
	
	public AbstractDisplayList() {
	}

	public void draw(Graphics2D g, boolean forComposite) {
		Shape clip = g.getClip();
		Iterator<AbstractShape<K>> i = backToFrontIterator();
		while (i.hasNext()) {
			AbstractShape<K> shape = i.next();
			Rect2i screenFrame = shape.screenFrame();
			// Skip shapes that lie entirely outside the clip region
			if (clip == null || clip.intersects(screenFrame.origin.x,
					screenFrame.origin.y, screenFrame.size.dx,
					screenFrame.size.dy)) {
				// The hooks run only for shapes that pass the clip test, and they always wrap that
				// shape's own draw call.
				preDrawShape(g, forComposite, shape);
				shape.drawOrComposite(g, forComposite);
				postDrawShape(g, forComposite, shape);
			}
		}
	}
	
	public Rect2i screenFrame() {
		// The union starts from ZERO, so a list with no shapes returns ZERO.
		Rect2i result = Rect2i.ZERO;
		Iterator<AbstractShape<K>> i = backToFrontIterator();
		while (i.hasNext()) {
			result = result.unionWithEmpty(i.next().screenFrame());
		}
		return result;
	}
	

	public void preDrawShape(Graphics2D g, boolean forComposite, AbstractShape<K> shape) {
	}
	
	public void postDrawShape(Graphics2D g, boolean forComposite, AbstractShape<K> shape) {
	}
	
	public abstract Iterator<AbstractShape<K>> backToFrontIterator();
	public abstract int size();
	public abstract Set<K> keys();
	public abstract AbstractShape<K> get(K k);
	
}
