package com.lannetia.display;

import com.lorrerel.geom.Point2;

/**
 * A shape that can show a note icon; the canvas asks it whether a point is over the icon, to
 * show the note as the tool tip.
 */
public interface NoteIconVisualImpl {
	boolean overNoteIcon(Point2 point);
}
