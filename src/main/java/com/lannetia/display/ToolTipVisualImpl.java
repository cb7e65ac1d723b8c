package com.lannetia.display;

import com.lorrerel.geom.Point2;

/**
 * A shape with a part that shows a tool tip of its own when the pointer is over it.
 */
public interface ToolTipVisualImpl {
	/**
	 * True when point lies on the part that has its own tool tip.
	 */
	boolean overToolTipVisual(Point2 point);

	String toolTipForVisual();
}
