package com.lannetia.app.inspectors;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A small icon button of an inspector, made from an action: it shows the action's large icon
 * (or its small one) instead of its name.
 */
public class InspectorButton extends JButton {
	public InspectorButton(Action action) {
		super(action);
		// The "Large Icon" value wins over the small icon; the action's name shows only when
		// neither is set.
		Icon icon = (Icon) action.getValue("Large Icon");
		setIcon(icon != null ? icon : (Icon) action.getValue(Action.SMALL_ICON));
		if (getIcon() != null) {
			setHideActionText(true);
		}
	}

	public void setInsets(Insets insets) {
		setMargin(insets);
	}
}
