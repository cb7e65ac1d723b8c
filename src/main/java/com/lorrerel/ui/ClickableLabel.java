/*
 * Turns a JLabel into a simple button. The label shows an inactive color, takes an active color
 * while a press is held over it, and fires an ActionEvent to every registered listener when
 * released there. Both constructors fill the color and listener fields before finishInit attaches
 * the mouse handler that reads them.
 */
package com.lorrerel.ui;

import com.lorrerel.graphics.ColorRGB;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;

import javax.swing.JLabel;

public class ClickableLabel {
	JLabel mLabel;
	Color mInactiveColor;
	Color mActiveColor;
	/**
	 * A set, so a listener added twice is stored and notified only once; notification order is not
	 * defined.
	 */
	HashSet<ActionListener> mListeners;
	/**
	 * True from a press until the next release, so entering or leaving the label recolors it only
	 * while a press is in progress.
	 */
	boolean mActionActive;
	
	public static ClickableLabel makeClickableLabel(JLabel label, ColorRGB inactiveColor, ColorRGB activeColor) {
		return new ClickableLabel(label, inactiveColor, activeColor);
	}

	public static ClickableLabel makeClickableLabel(JLabel label, ColorRGB inactiveColor, ColorRGB activeColor, ActionListener listener) {
		return new ClickableLabel(label, inactiveColor, activeColor, listener);
	}
	
	public ClickableLabel(JLabel label, ColorRGB inactiveColor, ColorRGB activeColor) {
		mLabel = label;
		mInactiveColor = inactiveColor.asColor();
		mActiveColor = activeColor.asColor();
		mListeners = new HashSet<ActionListener>();

		finishInit();
	}

	public ClickableLabel(JLabel label, ColorRGB inactiveColor, ColorRGB activeColor, ActionListener listener) {
		mLabel = label;
		mInactiveColor = inactiveColor.asColor();
		mActiveColor = activeColor.asColor();
		mListeners = new HashSet<ActionListener>();
		if (listener != null) {
			mListeners.add(listener);
		}

		finishInit();
	}
	
	private void finishInit() {
		mLabel.setForeground(mInactiveColor);
		
		mLabel.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				super.mousePressed(e);
				mActionActive = true;
				((JLabel) (e.getSource())).setForeground(mActiveColor);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				super.mouseReleased(e);
				// The foreground is still the active color only if the pointer did not leave the
				// label after the press, since mouseExited restores the inactive color, so
				// releasing outside the label cancels the click.
				boolean selected = ((JLabel) (e.getSource())).getForeground().equals(mActiveColor);
				mActionActive = false;
				((JLabel) (e.getSource())).setForeground(mInactiveColor);
				if (selected) {
					// Listeners see the wrapped label as the source and "selected" as the action
					// command.
					ActionEvent actionEvent = new ActionEvent(mLabel, ActionEvent.ACTION_PERFORMED, "selected", e.getWhen(), e.getModifiersEx());
					for (ActionListener l : mListeners) {
						l.actionPerformed(actionEvent);
					}
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				super.mouseEntered(e);
				if (mActionActive) {
					((JLabel) (e.getSource())).setForeground(mActiveColor);
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				super.mouseExited(e);
				if (mActionActive) {
					((JLabel) (e.getSource())).setForeground(mInactiveColor);
				}
			}
		});
	}
	
	public void addListener(ActionListener listener) {
		if (listener != null) {
			mListeners.add(listener) ;
		}
	}
	
	public void removeListener(ActionListener listener) {
		if (listener != null) {
			mListeners.remove(listener);
		}
	}
}
