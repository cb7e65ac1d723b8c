package com.lannetia.app.inspectors;

import com.lorrerel.ui.ToggleAction;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * A small icon toggle button of an inspector, made from a toggle action whose on/off state it
 * shares.
 */
public class InspectorToggleButton extends JToggleButton {
	public InspectorToggleButton(ToggleAction action) {
		super(action);
		// Sharing the action's model keeps this button selected exactly when the action, and
		// anything else on that model, is.
		setModel(action.getModel());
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
