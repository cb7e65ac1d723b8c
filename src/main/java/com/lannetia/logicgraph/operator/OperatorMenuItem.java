package com.lannetia.logicgraph.operator;

import com.lorrerel.ui.RMenuItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A menu item that stands for a vertex operator: its name, with a swatch in the operator's
 * colour.
 */
public class OperatorMenuItem extends RMenuItem {
	private static final long serialVersionUID = 1L;
	private static final int SWATCH = 12;

	private final VertexOperator operator;

	public OperatorMenuItem(VertexOperator operator) {
		this.operator = operator;
		setText(operator.getName());
		setIcon(new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				// An operator without a colour gets only the grey outline, leaving the swatch
				// empty inside.
				if (operator.getColor() != null) {
					g.setColor(operator.getColor().asColor());
					g.fillRect(x, y, SWATCH, SWATCH);
				}
				g.setColor(Color.GRAY);
				// The outline is drawn after the fill so it stays on top; drawRect covers one
				// extra pixel, so SWATCH - 1 keeps it inside the 12 by 12 icon.
				g.drawRect(x, y, SWATCH - 1, SWATCH - 1);
			}

			public int getIconWidth() {
				return SWATCH;
			}

			public int getIconHeight() {
				return SWATCH;
			}
		});
	}

	public VertexOperator getOperator() {
		return operator;
	}

	/**
	 * The combo box renderer shows an item by its string.
	 */
	@Override
	public String toString() {
		return getText();
	}
}
