/*
 * Hosts one or more document controllers as tabs in a single JFrame and tracks which one is
 * current; the current controller supplies the frame title, undo system and active document.
 * Closing runs through performClose, which asks controllers whether they may close, temporarily
 * detaches focus listeners, closes documents whose only window this is, and then either drops one
 * tab or disposes the whole frame through close. setUndecorated replaces the JFrame with a fresh
 * one, moves the content pane and menu bar across, tells every controller about the swap, and
 * keeps the decorated bounds and state so toggling back restores them.
 */
package com.lorrerel.app;

import com.lorrerel.app.platform.ApplicationPlatform;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.undo.RUndoSystem;

import java.awt.Component;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.WindowConstants;

import org.jetbrains.annotations.Nullable;

public abstract class DocumentWindow<D extends RDocument<D, DC, DW, E>, DC extends DocumentController<D, DC, DW, E>, DW extends DocumentWindow<D, DC, DW, E>, E> {
	private JFrame mFrame;
	private JMenu mWindowMenu;
	protected boolean mKeepSetBounds;
	private DC currentDocumentController;
	private List<DC> documentControllers;

    /**
     * Builds each frame this window uses; the override records the bounds just before any state
     * change made while the frame is NORMAL, so setUndecorated can later restore the un-maximized
     * size.
     */
    private JFrame makeFrame(String title) {
    	return new JFrame(title) {
    		@Override
    		public void setExtendedState(int extendedState) {
    			if (getExtendedState() == Frame.NORMAL)
    				mDecoratedFrameBounds = getBounds();
    			super.setExtendedState(extendedState);
    		}
    	};
    }

    { 	// initializer
		// Runs before the constructor body, so mFrame already exists when the constructor calls
		// getFrame().
		mFrame = makeFrame("");		
    }
	
	protected DocumentWindow(DC documentController) {
		// getWindowIcon may return null, in which case the frame keeps its default icon.
		ImageIcon icon = getWindowIcon();

		if (icon != null) {
			getFrame().setIconImage(icon.getImage());
		}

		mFrame.setLocationByPlatform(true);

		// The controller must be current before setTitle runs, because setTitle ignores any
		// controller that is not current.
		currentDocumentController = documentController;
		documentControllers = new ArrayList<DC>();
		documentControllers.add(documentController);
		
		setUpWindowCloser();
		setTitle(documentController);

		// On every "all" change the event source is cast to D, passed to the updateWindow hook,
		// and the frame is repainted.
		PropertyChangeListener l = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				D document = (D) event.getSource();
				updateWindow(document);
				mFrame.repaint();
			}
		};

		// Registered on the first controller's document; addTab and addDocumentController do not
		// register it.
		documentController.document().addPropertyChangeListener("all", l);
	}
	
	/**
	 * Appends the controller, makes it current and retitles the frame after it.
	 */
	protected void addTab(DC documentController) {
		currentDocumentController = documentController;
		documentControllers.add(documentController);
		setTitle(documentController);
	}
	
	/**
	 * Appends the controller without changing the current one or the title.
	 */
	protected void addDocumentController(DC documentController) {
		documentControllers.add(documentController);
	}
	
	protected void removeTab(DC documentController) {
		assert documentControllers.size() != 0;
		
		// Both indexes are taken before removal. Example: tabs [A,B,C] with B current (index 1);
		// removing B leaves [A,C] and index 1 selects C. Removing a tab that is not current leaves
		// the current one unchanged once two or more remain.
		int currentIndex = currentControllerIndex();
		int documentIndex = documentControllers.indexOf(documentController);
		documentControllers.remove(documentController);
		
		if (documentControllers.size() == 0) {
			currentDocumentController = null;
		} else if (documentControllers.size() == 1) {
			currentDocumentController = documentControllers.get(0);
		} else if (currentIndex == documentIndex) {
			// The removed current tab was last, so the index now points past the end and steps
			// back one.
			if (currentIndex == documentControllers.size())
				currentIndex--;
			currentDocumentController = documentControllers.get(currentIndex);
		}
		
		if (currentDocumentController != null)
			setTitle(currentDocumentController);
	}
	
	public int documentControllerCount() {
		return documentControllers.size();
	}
	
	public List<DC> getDocumentControllers() {
		return documentControllers;
	}

	/**
	 * Returns -1 when there is no current controller or it is not in the list.
	 */
	public int currentControllerIndex() {
		return documentControllers.indexOf(currentDocumentController);
	}
	
	/**
	 * A controller that is not already in this window is ignored.
	 */
	public void setCurrentDocumentController(DC theCurrentDocumentController) {
		if (documentControllers.contains(theCurrentDocumentController)) {
			currentDocumentController = theCurrentDocumentController;
			setTitle(currentDocumentController);
		}
	}
	
	@Nullable
	protected ImageIcon getWindowIcon() {
		AbstractApplication<?, ?, ?, ?> app = AbstractApplication.app();
		ImageIcon defaultIcon = app.getDefaultIcon();
		return defaultIcon;
	}

	private void setUpWindowCloser() {
		// DO_NOTHING_ON_CLOSE sends the close box through performClose, so a controller can veto
		// the close.
		mFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		mFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				performClose();
			}

			public void windowClosed(WindowEvent e) {
				// The listener removes itself once the frame has closed.
				mFrame.removeWindowListener(this);
			}
		});
	}

	protected void setUndecorated(boolean undecorated) {
		// A displayable frame cannot change its decoration in AWT, so a new frame is built and the
		// old one is retired.
		getFrame().setVisible(false);
		JFrame newFrame = makeFrame(getFrame().getTitle());
		newFrame.setIconImage(mFrame.getIconImage());

		if (undecorated) {
			mDecoratedState = mFrame.getExtendedState();
			// Bounds are kept only while the frame is NORMAL; null means restoring the state
			// alone, with no bounds.
			if (mDecoratedState == Frame.NORMAL) {
				mDecoratedFrameBounds = mFrame.getBounds();
			} else {
				mDecoratedFrameBounds = null;
			}
		} else {
			if (mDecoratedFrameBounds != null) {
				// Bounds are applied before the saved extended state, so the normal size is in
				// place under a maximized frame.
				newFrame.setBounds(mDecoratedFrameBounds);
			}
			newFrame.setExtendedState(mDecoratedState);
		}

		final JFrame oldFrame = mFrame;
		newFrame.setContentPane(mFrame.getContentPane());
		newFrame.setJMenuBar(mFrame.getJMenuBar());
		// The old frame gets an empty panel so the moved content pane is held by the new frame
		// alone.
		oldFrame.setContentPane(new JPanel());
		mFrame = newFrame;
		oldFrame.setVisible(false);
		
		// Each controller is told the old and new frames so it can move its own references.
		for (DC documentController : documentControllers)
			documentController.replaceWindow(getThisDW(), oldFrame, newFrame);

		if (undecorated) {
			// The decoration is set while the new frame has not yet been shown.
			mFrame.setUndecorated(undecorated);
		}

		setUpWindowCloser();

		WindowListener zOrderWatch = AbstractApplication.app().getZOrderWatch();
		// The old frame is disposed only once the new one has opened, and this listener then
		// removes itself.
		WindowListener openedDisposer = new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				oldFrame.dispose();
				e.getWindow().removeWindowListener(this);
			}
		};
		mFrame.addWindowListener(openedDisposer);
		// The application's z-order watch moves from the old frame to the new one.
		mFrame.addWindowListener(zOrderWatch);
		oldFrame.removeWindowListener(zOrderWatch);
	}

	public JMenu getWindowMenu() {
		return mWindowMenu;
	}

	public void setWindowMenu(JMenu windowMenu) {
		mWindowMenu = windowMenu;
	}

	// ------------------------------------------------------------------------
	// title
	// ------------------------------------------------------------------------

	public static final String FRAME_TITLE_CHANGED = "FRAME_TITLE_CHANGED";

	public void setTitle(DocumentController<?, ?, ?, ?> documentController) {
		// Only the current controller may set the title; calls for any other tab are ignored.
		if (this.currentDocumentController == documentController) {
			String name = documentController.getFileName();

			ApplicationPlatform p = (ApplicationPlatform) Platform.getPlatform();
			// The platform builds the displayed title from this window and the file name.
			String title = p.makeWindowTitleModified(this, name);
			mFrame.setTitle(title);

			// Listeners are told with FRAME_TITLE_CHANGED, the file name and this window.
			Notification notification = new Notification(FRAME_TITLE_CHANGED, name, this);
			NotificationCenter.defaultCenter().postNotification(notification);
		}
	}

	public String getTitle() {
		// Requires a current controller.
		return currentDocumentController.getFileName();
	}
	
	public DocumentController<D, DC, DW, E> documentController() {
		return currentDocumentController;
	}
	
	public boolean isModified() {
		// True when any tab's document is modified, not only the current one.
		for (DocumentController documentController : documentControllers) {
			if (documentController.document().isModified())
				return true;
		}
		return false;
	}

	// ------------------------------------------------------------------------
	// perform close
	// ------------------------------------------------------------------------

	public boolean performClose() {
		return performClose(true, null);
	}
	
	public boolean performClose(D document) {
		return performClose(true, document);
	}


	public boolean performClose(boolean save) {
		return performClose(save, null);
	}

	/**
	 * A null document closes the whole window; otherwise only tabs showing that document. The
	 * first controller to refuse stops the loop and returns false before anything changes. With
	 * save false, no controller is asked.
	 */
	public boolean performClose(boolean save, D theDocument) {
		// Runs before the checks, on the current document.
		postDocumentNeedsData();

		boolean canClose = true;
		if (save) {
			for (DocumentController documentController : documentControllers) {
				if (theDocument == null || documentController.document() == theDocument) {
					if (!documentController.windowShouldClose(this)) {
						canClose = false;
						break;
					}
				}
			}
		}
		boolean stopClose = save && !canClose;
		if (stopClose)
			return false;

		// Detach the focus listeners of a focus owner in this window while closing.
		Vector<FocusListener> focusListeners = new Vector<FocusListener>();
		KeyboardFocusManager focusManager = FocusManager.getCurrentManager();
		Component permanentFocusOwner = focusManager.getPermanentFocusOwner();
		// Listeners are taken off the permanent focus owner only when it lies in this window's
		// root pane; they are put back only on the path that keeps the frame open.
		if (permanentFocusOwner instanceof JComponent) {
			if (((JComponent)permanentFocusOwner).getRootPane() == getRootPane()) {
				FocusListener[] listeners = permanentFocusOwner.getFocusListeners();
				for (FocusListener l : listeners) {
					permanentFocusOwner.removeFocusListener(l);
					focusListeners.add(l);
				}
			}
		}

		// Read before close() can set it, so removal from the window menu happens only when this
		// window was not already destroyed.
		boolean weAreDestroyed = destroyed;
		boolean frameIsOpen = false;
		
		if (theDocument != null) {
			DC dcToRemove = null;
			int docWindowCount = 0;
			for (DC documentController : documentControllers) {
				if (documentController.document() == theDocument) {
					docWindowCount = documentController.getWindowCount();
					// This is the document's only window, so the document itself is closed.
					if (docWindowCount == 1) {
				        documentController.closeDocument();
				        frameIsOpen = true;
				        dcToRemove = documentController;
				        break;
					} else if (documentControllers.size() > 1) {
						documentController.removeWindow(getThisDW());
						dcToRemove = documentController;
						break;
					}
				}
			}
		
			if (dcToRemove != null || documentControllers.size() > 1) {
				// Example: tabs A and B, closing A: A is removed, B becomes current, the frame
				// stays and true is returned.
				if (documentControllers.size() > 1) {
					if (dcToRemove != null)
						removeTab(dcToRemove);
					
					// Restore focus listeners
					for (FocusListener l : focusListeners) {
						permanentFocusOwner.addFocusListener(l);
					}

					return true;
				} else if (documentControllers.size() == 1) {
					// The last tab went, so the list is emptied and the frame falls through to
					// close().
					documentControllers.clear();
					frameIsOpen = false;
					currentDocumentController = null;
				}
			}
		} else {		
			// Documents still shown in other windows stay open; the list is then emptied so
			// close() detaches nothing further.
			for (DocumentController documentController : documentControllers) {
				if (documentController.getWindowCount() == 1) {
					documentController.closeDocument();
				}
			}
			documentControllers.clear();
		}
		
		if (!frameIsOpen)
			close();
        
		if (!weAreDestroyed)
			WindowMenuMaster.getInstance().removeWindow(this);

		return true;
	}

	public void close() {
		close(null);
	}
	
	public void close(DC exceptDocumentController) {
		// No-op once destroyed. A given controller is detached alone while other tabs remain;
		// otherwise the frame is disposed and every remaining controller detached.
		if (!destroyed) {
			if (exceptDocumentController == null || documentControllers.size() <= 1) {
				mFrame.dispose();
				for (DocumentController documentController : documentControllers) {
					documentController.removeWindow(getThisDW());
				}
				System.gc();
				destroyed = true;
			} else {
				exceptDocumentController.removeWindow(getThisDW());
			}
		}
	}
	
	private DW getThisDW() {
		return (DW)this;
	}
	
	protected boolean isDestroyed() {
		return destroyed;
	}
	
	public boolean performCloseTab() {
		// Closes the current document's tab with save checks; requires a current controller.
		return performClose(true, currentDocumentController.document());
	}
	
	public static final JMenu[] EMPTY_JMENU_ARRAY = new JMenu[0];
	
	// ------------------------------------------------------------------------
	// misc
	// ------------------------------------------------------------------------

	public RUndoSystem getUndoSystem() {
		// Follows the current tab, so it changes when the tab does.
		return documentController().document().getUndoSystem();
	}

	public Window getWindow() { return mFrame; }
	public RootPaneContainer getRootPaneContainer() { return mFrame; }

	/**
	 * Hook called by the constructor's property listener; empty by default.
	 */
	public void updateWindow(RDocument<?, ?, ?, ?> document) {
	}
	
	public boolean shouldKeepSetBounds() {
		return mKeepSetBounds;
	}
	
	public void moveToTop() {
		mFrame.toFront();
	}
	
	/**
	 * The document is ignored here.
	 */
	public void moveToTop(RDocument<?, ?, ?, ?> document) {
		moveToTop();
	}
	
	/**
	 * Shared empty array, so subclasses that add no menus allocate nothing.
	 */
	public JMenu[] makeAdditionalMenus() {
		return EMPTY_JMENU_ARRAY;
	}

	public void postDocumentNeedsData() {
		D document = currentDocumentController.document();
		document.fireDocumentNeedsData();
	}
	
	public JRootPane getRootPane() {
		return mFrame.getRootPane();
	}

	public JFrame getFrame() {
		return mFrame;
	}
	
	public void didBecomeVisible() {
	}
	
	public boolean isActiveDocument(D document) {
		// Compares by identity.
		return currentDocumentController.document() == document;
	}
	
	public FormatMenu getFormatMenu() {
		return null;
	}
	
	public void setFormatFontStyle(HashMap<String, Object> fontStyle) {}

	public void setFormatOtherStyle(HashMap<String, Object> style) {}
	
	/**
	 * Saved by makeFrame and setUndecorated; null when the frame was not NORMAL at the time.
	 */
	private Rectangle mDecoratedFrameBounds;
	private int mDecoratedState;
	/**
	 * Set once by close and never reset.
	 */
	private boolean destroyed = false;
}
