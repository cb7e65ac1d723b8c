package com.lannetia.app.classes;

import com.lannetia.app.inspectors.ColorSquareIcon;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws the domain and class tree: each node by its name, classes with a square of their colour,
 * and the row under a drag outlined as the drop target.
 */
public class FLClassTreeRenderer extends DefaultTreeCellRenderer {
	/**
	 * -1 matches no row, so no outline shows until a drag sets a row.
	 */
	private int mDropRow = -1;

	public void setDropRow(int dropRow) {
		mDropRow = dropRow;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// The superclass sets selection colours and default icons first. The node's name and
		// colour square then replace its text and icon.
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		if (value instanceof FLTreeNode) {
			setText(((FLTreeNode<?>) value).getName());
		}
		if (value instanceof FLClassNode) {
			setIcon(new ColorSquareIcon(((FLClassNode) value).getEntityClass().getColor()));
		}
		// The border is set on every call because one component draws every row.
		setBorder(row == mDropRow ? BorderFactory.createLineBorder(Color.GRAY) : null);
		return this;
	}
}
