/*
 * Builds the Edit menu: undo and redo items tied to an RUndoSystem, and four shared static
 * clipboard actions (cut, copy, paste, delete). A static listener on the keyboard focus manager
 * records, per root pane, the last permanently focused component that has a TransferHandler, and
 * re-evaluates the four actions each time. When an action fires, it resolves that remembered
 * component from the event source's root pane and moves data through the system clipboard.
 * Enabling needs both a per-component check through ClipboardAction and a per-action check on the
 * TransferHandler.
 */
package com.lorrerel.app;

import com.lorrerel.Res;
import com.lorrerel.ui.ActionResource;
import com.lorrerel.ui.RMenu;
import com.lorrerel.ui.RMenuItem;
import com.lorrerel.ui.ResAction;
import com.lorrerel.ui.TransferComponent;
import com.lorrerel.ui.undo.RUndoSystem;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import javax.swing.Action;
import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

import org.jetbrains.annotations.Nullable;

public class EditMenu extends RMenu {
	private static final long serialVersionUID = 1L;
	private static Res r = AbstractApplication.r;

	/**
	 * Base for the four clipboard actions; each starts disabled and is enabled by the focus
	 * watcher or adjustClipboardActions.
	 */
	public abstract static class ClipboardTransferAction extends ResAction {
		ClipboardTransferAction(String resName) {
			super(resName, r);
			setEnabled(false);
			putValue("BLOCK_FOCUS_IN_TOOLBAR", true);
		}

		// -----------------------------------------------------------------------
		// action
		// -----------------------------------------------------------------------

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			// The event source must be a JComponent; it serves only to find the root pane, and the
			// transfer targets the remembered component.
			JComponent currentComponent = (JComponent) actionEvent.getSource();

			// get the remembered component for this root pane
			JRootPane rootPane = RMenuItem.getRootPane(currentComponent);
			WeakReference<JComponent> weakReference = sWindowWatcher.get(rootPane);
			if (weakReference == null)
				return;
			// The weak reference can already be cleared, and then nothing is done.
			currentComponent = weakReference.get();
			if (currentComponent == null)
				return;

			TransferHandler transferHandler = currentComponent.getTransferHandler();

			// transfer through clipboard
			Clipboard clipboard = currentComponent.getToolkit().getSystemClipboard();
			try {
				// The transfer is skipped when there is no clipboard or handler; afterwards focus
				// returns to the target component.
				if (clipboard != null && transferHandler != null) {
					int modifiers = actionEvent.getModifiers();
					performTransfer(currentComponent, transferHandler, clipboard, modifiers);
					currentComponent.requestFocusInWindow();
				}
			} catch (IllegalStateException e) {
				// clipboard was unavailable
				UIManager.getLookAndFeel().provideErrorFeedback(currentComponent);
			}
		}

		public abstract void performTransfer(JComponent currentComponent, TransferHandler transferHandler, Clipboard clipboard, int modifiers) throws IllegalStateException;

		public void adjustState() {

			// enable according to the permanent focus owner and its
			// TransferHandler
			KeyboardFocusManager kfm = FocusManager.getCurrentManager();
			// When the focus owner is not a JComponent, the enabled state is left as it was.
			Component comp = kfm.getPermanentFocusOwner();
			if (comp instanceof JComponent) {
				JComponent c = (JComponent) comp;
				setEnabled(isEnabled(c.getTransferHandler(), c));
			}
		}

		abstract boolean isAllowedByHandler(TransferHandler th, Clipboard clipboard, JComponent c);

		final boolean isEnabled(TransferHandler th, JComponent c) {
			// Both isAllowedByComponent and isAllowedByHandler must agree.
			if (th == null)
				return false; // no handler, disabled

			Toolkit tk = Toolkit.getDefaultToolkit();
			Clipboard clipboard = tk.getSystemClipboard();

			return isAllowedByComponent(c) && isAllowedByHandler(th, clipboard, c);
		}

		public abstract ClipboardAction getClipboardAction();

		protected <CMP extends JComponent> boolean isAllowedByComponent(CMP component) {
			ClipboardAction action = getClipboardAction();
			// A TransferComponent answers directly; any other component needs a
			// ClipboardStateDecoder, and without one the action is disabled.
			if (component instanceof TransferComponent) {
				return action.isAllowed((TransferComponent) component);
			} else {
				ClipboardStateDecoder<CMP> state = ClipboardStateDecoder.getTranferState(component);
				if (state == null)
					return false;
				// The decoder is pointed at this component before it is asked.
				state.setTemporaryComponent(component);
				return action.isAllowed(state);
			}
		}

		@Nullable
		public JComponent getLastClipboardComponent(JComponent currentComponent) {
			// Uses the component's own root pane, while actionPerformed resolves it through
			// RMenuItem.getRootPane.
			JRootPane rootPane = currentComponent.getRootPane();
			WeakReference<JComponent> weakReference = sWindowWatcher.get(rootPane);
			return weakReference != null ? weakReference.get() : null;
		} 
	}

	/**
	 * Static and shared, so one enabled state serves every EditMenu and window.
	 */
	public static final ClipboardTransferAction sCutAction = makeCutActiveAction();
	public static final ClipboardTransferAction sCopyAction = makeCopyActiveAction();
	public static final ClipboardTransferAction sPasteAction = makePasteActiveAction();
	public static final ClipboardTransferAction sClearAction = new DeleteAction();

	/**
	 * May be null, in which case no undo or redo items are added.
	 */
	private RUndoSystem mUndoSystem;

	/**
	 * Keys are weak so root panes can be collected; values are weak references so components can
	 * be collected too.
	 */
	private static WeakHashMap<JRootPane, WeakReference<JComponent>> sWindowWatcher;
	private static PrintStream nullStream = makeNullPrintStream();

	static {
		// Static initializers run in order, so the four actions and nullStream exist before the
		// focus listener that uses them is registered.
		loadFocusWatcher();
	}

	/**
	 * Undo and redo take items 0 and 1; refreshUndoRedoActions depends on that order.
	 */
	public EditMenu(RUndoSystem undoSystem) {
		super(new ActionResource("app.menu.edit", AbstractApplication.getResources()));
		mUndoSystem = undoSystem;
		addUndoAction();
		addRedoAction();
		addSeparator();
		addCutAction();
		addCopyAction();
		addPasteAction();
		addClearAction();
	}

	public void addAction(Action action, String resourceName) {
		// Resolves the resource name against the shared application resources in r.
		addAction(action, resourceName, r);
	}

	public void addCutAction() {
		addAction(sCutAction);
	}

	public void addCopyAction() {
		addAction(sCopyAction);
	}

	public void addPasteAction() {
		addAction(sPasteAction);
	}

	public void addClearAction() {
		addAction(sClearAction);
	}

	public void addUndoAction() {
		if (mUndoSystem != null) {
			// The created menu item is also registered with the undo system as its undo button.
			JMenuItem item = addAction(mUndoSystem.getUndoAction());
			mUndoSystem.addUndoButton(item);
		}
	}

	public void addRedoAction() {
		if (mUndoSystem != null) {
			JMenuItem item = addAction(mUndoSystem.getRedoAction());
			mUndoSystem.addRedoButton(item);
		}
	}

	/**
	 * Rebinds items 0 and 1 to another undo system; assumes the menu was built with a non-null
	 * one.
	 */
	public void refreshUndoRedoActions(RUndoSystem undoSystem) {
		mUndoSystem = undoSystem;
		JMenuItem undoItem = getItem(0);
		undoItem.setAction(mUndoSystem.getUndoAction());
		mUndoSystem.addUndoButton(undoItem);
		JMenuItem redoItem = getItem(1);
		redoItem.setAction(mUndoSystem.getRedoAction());
		mUndoSystem.addRedoButton(redoItem);
	}

	// -----------------------------------------------------------------------
	// clipboard actions
	// -----------------------------------------------------------------------

	private static ClipboardTransferAction makeCutActiveAction() {
		return new ClipboardTransferAction("app.menu.cut") {
			private static final long serialVersionUID = 1L;

			@Override
			public void performTransfer(JComponent currentComponent, TransferHandler transferHandler, Clipboard clipboard, int modifiers) throws IllegalStateException {
				transferHandler.exportToClipboard(currentComponent, clipboard, TransferHandler.MOVE);
			}

			protected boolean isAllowed(TransferComponent component) {
				return component.canCut();
			}

			@Override
			boolean isAllowedByHandler(TransferHandler th, Clipboard clipboard, JComponent c) {
				// Example: COPY_OR_MOVE is 3, and 3 & MOVE (2) is 2, so cut is enabled; COPY alone
				// is 1, and 1 & 2 is 0, so it is disabled.
				return (th.getSourceActions(c) & TransferHandler.MOVE) != 0;
			}

			protected boolean isAllowed(ClipboardStateDecoder<JComponent> state, JComponent component) {
				return state.canCut(component);
			}

			@Override
			public ClipboardAction getClipboardAction() {
				return ClipboardAction.cut;
			}
		};
	}

	private static ClipboardTransferAction makeCopyActiveAction() {
		return new ClipboardTransferAction("app.menu.copy") {
			private static final long serialVersionUID = 1L;

			@Override
			public void performTransfer(JComponent currentComponent, TransferHandler transferHandler, Clipboard clipboard, int modifiers) throws IllegalStateException {
				transferHandler.exportToClipboard(currentComponent, clipboard, TransferHandler.COPY);
			}

			protected boolean isAllowed(TransferComponent component) {
				return component.canCopy();
			}

			@Override
			boolean isAllowedByHandler(TransferHandler th, Clipboard clipboard, JComponent c) {
				// Any source action other than NONE, copy or move, enables copy.
				return th.getSourceActions(c) != TransferHandler.NONE;
			}

			protected boolean isAllowed(ClipboardStateDecoder<JComponent> state, JComponent component) {
				return state.canCopy(component);
			}

			@Override
			public ClipboardAction getClipboardAction() {
				return ClipboardAction.copy;
			}
		};
	}

	private static ClipboardTransferAction makePasteActiveAction() {
		return new ClipboardTransferAction("app.menu.paste") {
			private static final long serialVersionUID = 1L;

			@Override
			public void performTransfer(JComponent currentComponent, TransferHandler transferHandler, Clipboard clipboard, int modifiers) throws IllegalStateException {
				// Nothing is imported when the clipboard holds no contents.
				Transferable trans = clipboard.getContents(null);
				if (trans != null) {
					transferHandler.importData(currentComponent, trans);
				}
			}

			protected boolean isAllowed(TransferComponent component) {
				return component.canPaste();
			}

			@Override
			boolean isAllowedByHandler(TransferHandler th, Clipboard clipboard, JComponent c) {

				// silence System.err while querying the clipboard flavors
				PrintStream savedErr = System.err;
				// System.err is swapped for a discarding stream while flavors are read, and any
				// exception leaves the flavors null.
				System.setErr(nullStream);
				DataFlavor[] flavors = null;
				try {
					flavors = clipboard.getAvailableDataFlavors();
				} catch (Exception e) {
				}
				System.setErr(savedErr);
				// Enabled only when flavors were read and the handler accepts at least one of
				// them.
				return flavors != null && th.canImport(c, flavors);
			}

			protected boolean isAllowed(ClipboardStateDecoder<JComponent> state, JComponent component) {
				return state.canPaste(component);
			}

			@Override
			public ClipboardAction getClipboardAction() {
				return ClipboardAction.paste;
			}
		};
	}

	// -----------------------------------------------------------------------
	// focus watcher
	// -----------------------------------------------------------------------

	private static void loadFocusWatcher() {
		sWindowWatcher = new WeakHashMap<JRootPane, WeakReference<JComponent>>();
		PropertyChangeListener focusOwnerListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				Object newValue = event.getNewValue();
				if (newValue instanceof JComponent) {
					JComponent c = (JComponent) newValue;
					// A newly focused component without a handler neither replaces the stored
					// entry nor re-evaluates the actions.
					if (c.getTransferHandler() != null) {
						// remember the last focused component with a
						// TransferHandler for its root pane
						sWindowWatcher.put(RMenuItem.getRootPane(c), new WeakReference<JComponent>(c));
						sCutAction.adjustState();
						sCopyAction.adjustState();
						sPasteAction.adjustState();
						sClearAction.adjustState();
					}
				}
			}
		};
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", focusOwnerListener);
	}

	/**
	 * Re-evaluates all four actions against the given component rather than the focus owner; the
	 * component must also be a JComponent.
	 */
	public static void adjustClipboardActions(TransferComponent component) {
		TransferHandler transferHandler = component.getTransferHandler();
		sCutAction.setEnabled(sCutAction.isEnabled(transferHandler, (JComponent) component));
		sCopyAction.setEnabled(sCopyAction.isEnabled(transferHandler, (JComponent) component));
		sPasteAction.setEnabled(sPasteAction.isEnabled(transferHandler, (JComponent) component));
		sClearAction.setEnabled(sClearAction.isEnabled(transferHandler, (JComponent) component));
	}

	private static PrintStream makeNullPrintStream() {
		// Every byte written is discarded.
		OutputStream nullOutput = new OutputStream() {
			@Override
			public void write(int b) {
			}
		};
		return new PrintStream(nullOutput);
	}

	// ------------------------------------------------------------------------
	// undo / redo
	// ------------------------------------------------------------------------

	public void undo() {
		if (mUndoSystem != null) {
			Action undoAction = mUndoSystem.getUndoAction();
			// Fires only when the undo action is enabled, with this menu as the event source.
			if (undoAction.isEnabled()) {
				undoAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "undo"));
			}
		}
	}

	public void redo() {
		if (mUndoSystem != null) {
			Action redoAction = mUndoSystem.getRedoAction();
			// Fires only when the redo action is enabled, with this menu as the event source.
			if (redoAction.isEnabled()) {
				redoAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "redo"));
			}
		}
	}

	// ------------------------------------------------------------------------
	// delete action
	// ------------------------------------------------------------------------
	public static class DeleteAction extends ClipboardTransferAction {
		public DeleteAction() {
			super("app.menu.delete");
		}

		@Override
		boolean isAllowedByHandler(TransferHandler th, Clipboard clipboard, JComponent c) {
			// The handler check always passes, but isEnabled and actionPerformed still require a
			// non-null handler.
			return true;
		}

		@Override
		public ClipboardAction getClipboardAction() {
			// Enablement reuses the cut rule, so delete is allowed by the component exactly when
			// cut is.
			return ClipboardAction.cut;
		}

		@Override
		public void performTransfer(JComponent component, TransferHandler transferHandler, Clipboard clipboard, int modifiers) throws IllegalStateException {
			// The clipboard and handler go unused; the selection is cleared through the component
			// or its decoder, and modifiers are passed only to TransferComponent.clear.
			if (component instanceof TransferComponent) {
				TransferComponent tc = (TransferComponent) component;
				tc.clear(modifiers);
			} else {
				ClipboardStateDecoder<JComponent> state = ClipboardStateDecoder.getTranferState(component);
				state.clear(component);
			}
		}
	}
}
