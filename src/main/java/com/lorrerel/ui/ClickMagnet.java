package com.lorrerel.ui;

import com.lorrerel.geom.Point2;

/**
 * Something that draws a click near it onto the point where it takes clicks.
 */
public interface ClickMagnet {
  /** The point the click is moved to, or the point itself when it is not drawn in. */
  Point2 magnetizeClick(Point2 point);
}
