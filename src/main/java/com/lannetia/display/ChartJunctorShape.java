/*
 * Draws a junctor in the chart as a rounded bar whose corner radius is half its height. The theme
 * sets the outline and label colours, and syncToAttributes takes the fill colour and the label
 * from the junctor's operator.
 */
package com.lannetia.display;

import com.lorrerel.ObjectUtils;
import com.lorrerel.RKey;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;
import com.lorrerel.shape.RoundRectShape;
import com.lannetia.app.FLDocument;
import com.lannetia.logicgraph.operator.VertexOperator;

/**
 * A junctor in the chart: a rounded bar across its row in its operator's colour, labelled with
 * the operator's abbreviation.
 */
public class ChartJunctorShape extends RoundRectShape<RKey> implements GraphShape {
	public static final Delta2 SIZE = new Delta2(16, 12);
	private static final double OUTLINE_WIDTH = 1.0;
	private static final double LABEL_FONT_SIZE = 9.0;

	private final FLDocument document;
	private CanvasComponent.DisplayTheme theme;
	private VertexOperator operator;

	public ChartJunctorShape(EID eid, Rect2 frame, FLDocument document, ChartComponent canvas) {
		// A radius of 12 / 2 = 6 makes the 12-high ends fully round.
		super(eid, frame, SIZE.dy / 2.0);
		this.document = document;
		setOutlineWidth(OUTLINE_WIDTH);
		setLabelFontSize(LABEL_FONT_SIZE);
		setTheme(document.getDisplayTheme());
	}

	public boolean setTheme(CanvasComponent.DisplayTheme newTheme) {
		if (ObjectUtils.same(theme, newTheme)) {
			return false;
		}
		theme = newTheme;
		setOutlineColor(theme.getVertexBorderColor());
		setLabelColor(theme.getDefaultTextColor());
		invalidateCachedImage();
		return true;
	}

	public boolean syncToAttributes() {
		// The result starts as whether the theme changed, so a theme change alone reports a
		// change.
		boolean changed = setTheme(document.getDisplayTheme());
		VertexOperator newOperator = document.junctorOperator((EID) key());
		// A null operator keeps the last look. Operators are compared by identity, so only a
		// different object restyles the bar.
		if (newOperator != null && newOperator != operator) {
			operator = newOperator;
			setFillColor(operator.getColor());
			setLabel(operator.getAbbreviation());
			changed = true;
		}
		return changed;
	}
}
