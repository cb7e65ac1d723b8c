package com.lannetia.app.inspectors;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;

/**
 * A combo box renderer that draws a JSeparator item as a dividing line and every other item as
 * usual.
 */
public class SeparatorComboBoxRenderer extends DefaultListCellRenderer {
	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		if (value instanceof JSeparator) {
			// The separator itself is the cell, so it gets no selection or focus highlight.
			return (JSeparator) value;
		}
		return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	}
}
