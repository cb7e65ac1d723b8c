/*
 * Closes an inline editor popup when the user clicks or changes windows outside it, using a single
 * shared instance. registerPopup installs a global AWT listener for mouse and window events and
 * sets this instance as the editor's inline listener. Presses inside the editor, presses on a
 * JMenu, and presses on allowed buttons or classes are let through; anything else hides the editor
 * and forgets it. The listener is removed when the popup is cancelled, when the editor reports it
 * has closed, or through cancel(). mInlineEditor is read and written under the instance lock,
 * because events arrive on the dispatch thread.
 */
package com.lorrerel.app.platform;

import com.lorrerel.ui.InlineEditorManager;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class PopupManager implements InlineEditorManager.InlineListener, AWTEventListener {
	private InlineEditorManager mInlineEditor;
	private static PopupManager sSharedInstance = new PopupManager();

	private PopupManager() {
	}

	public static void registerPopup(InlineEditorManager inlineEditor) {
		// Locks the same object that eventDispatched and the other helpers lock, so the editor is
		// swapped in atomically.
		synchronized (sSharedInstance) {
			sSharedInstance.grabWindow();
			sSharedInstance.mInlineEditor = inlineEditor;
			inlineEditor.setInlineListener(sSharedInstance);
		}
	}

	private void grabWindow() {
		Toolkit tk = Toolkit.getDefaultToolkit();
		tk.addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
	}

	public static void cancel() {
		sSharedInstance.ungrabWindow();
	}

	private void ungrabWindow() {
		Toolkit tk = Toolkit.getDefaultToolkit();
		tk.removeAWTEventListener(this);
	}

	@Override
	public void eventDispatched(AWTEvent evt) {
		synchronized (this) {
			// While an editor is registered and reports a modal dialog, every event is ignored, so
			// the popup stays open behind the dialog.
			if ( mInlineEditor != null )
				if ( InlineEditorManager.inModalDialog() ) {
					return;
				}
		}
		switch (evt.getID()) {
		case WindowEvent.WINDOW_CLOSING:
		case WindowEvent.WINDOW_CLOSED:
		case WindowEvent.WINDOW_DEACTIVATED:
		case WindowEvent.WINDOW_LOST_FOCUS:
			// Window events whose source is a JDialog do not close the popup.
			if ( !(evt.getSource() instanceof JDialog) ) {
				cancelPopupMenu();
			}
			break;
		case MouseEvent.MOUSE_PRESSED: {
			Component c = (Component) evt.getSource();
			if ( isAllowed(c) ) {
				return;
			}
			if ( isInPopup(c) || c instanceof JMenu ) {
				return;
			}
			cancelPopupMenu();
			break;
		}
		case MouseEvent.MOUSE_RELEASED: {
			Component c = (Component) evt.getSource();
			// A release over a JMenu is tested against that menu's popup. Inside the popup, an
			// allowed component keeps the editor open and anything else closes it; outside the
			// popup, nothing happens.
			if ( c instanceof JMenu ) {
				JMenu m = (JMenu) c;
				Point p = ((MouseEvent) evt).getPoint();
				JPopupMenu pm = m.getPopupMenu();
				Point pp = SwingUtilities.convertPoint(c, p, pm);
				if ( pm.contains(pp) ) {
					if ( isAllowed(pm.getComponentAt(pp)) ) {
						return;
					}
					cancelPopupMenu();
				}
			} else {
				if ( isInPopup(c) ) {
					return;
				}
				if ( isAllowed(c) ) {
					return;
				}
				cancelPopupMenu();
			}
			break;
		}
		}
	}

	/**
	 * Checks the button itself, then its action, then the component's class. With no editor, or a
	 * null component that is not a button, the answer is false.
	 */
	private boolean isAllowed(Component c) {
		synchronized (this) {
			if ( mInlineEditor == null ) {
				return false;
			}

			if ( c instanceof AbstractButton ) {
				AbstractButton a = (AbstractButton) c;
				if ( mInlineEditor.isAllowed(a) ) {
					return true;
				}
				if ( mInlineEditor.isAllowed(a.getAction()) ) {
					return true;
				}
			}
			return c != null && mInlineEditor.isAllowed(c.getClass());
		}
	}

	private boolean isInPopup(Component c) {
		synchronized (this) {
			return mInlineEditor != null && mInlineEditor.isInEditor(c);
		}
	}

	private void cancelPopupMenu() {
		synchronized (this) {
			if ( mInlineEditor != null ) {
				mInlineEditor.performHide(true);
			}
			// Cleared so that later events see no editor and isAllowed and isInPopup return false.
			mInlineEditor = null;
		}
		ungrabWindow();
	}

	@Override
	public void inlineEditorClosed() {
		// Only stops listening; mInlineEditor stays set until the next registerPopup.
		ungrabWindow();
	}
}
