package com.lannetia.display;

import com.lorrerel.geom.Point2;

/**
 * A chart row with a part that shows a tool tip of its own.
 */
public interface ChartRowTipImpl {
	/**
	 * When true, the tool tip comes from tooltipForRow for the same point.
	 */
	boolean overRowTip(Point2 point);

	String tooltipForRow(Point2 point);
}
