package com.lannetia.display;

import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.AID;
import com.lannetia.app.FLDocument;

/**
 * The document's own user-defined attributes, shown below the diagram. It stands for no element,
 * so it cannot be selected.
 */
public class DocUserDefinedAttrsShape extends UserDefinedAttrsShape implements DecorationShape {
	/**
	 * Lays out and draws exactly as UserDefinedAttrsShape. Only the DecorationShape marker
	 * differs.
	 */
	public DocUserDefinedAttrsShape(AID key, Rect2 frame, FLDocument document, CanvasComponent canvas) {
		super(key, frame, document, canvas);
	}
}
