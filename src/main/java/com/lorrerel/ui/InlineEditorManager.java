package com.lorrerel.ui;

import java.awt.Component;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JTextPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuListener;

import org.jetbrains.annotations.Nullable;

/**
 * The text editor laid over a window's canvas for editing a title or note in place. Clicking
 * elsewhere closes it, except on the buttons, actions and kinds of component allowed here (such as
 * the Format menu), which act on the text being edited.
 */
public class InlineEditorManager {
  /** Told when the editor closes. */
  public interface InlineListener {
    void inlineEditorClosed();
  }

  /** Applies the Format menu's styles to the edited text. */
  public interface StyledTextProxy {
    void setFormatFontStyle(JTextPane textPane, HashMap<String, Object> formatAttributes);

    void setFormatOtherStyle(JTextPane textPane, HashMap<String, Object> formatAttributes);

    void autoRemoveListener(MenuListener listener);
  }

  /**
   * Static, so it is shared by every window's manager.
   */
  private static boolean sInModalDialog;

  private final RootPaneContainer mRootPaneContainer;
  private final Set<Class<?>> mAllowedClasses = new HashSet<>();
  private final Set<Action> mAllowedActions = new HashSet<>();
  private StyledTextProxy mStyledTextProxy;
  private InlineListener mInlineListener;
  @Nullable
  private JTextPane mTextPane;

  public InlineEditorManager(RootPaneContainer rootPaneContainer) {
    mRootPaneContainer = rootPaneContainer;
  }

  /** Set while a modal dialog opened from the editor is up, so the editor stays open meanwhile. */
  public static void setInModalDialog(boolean inModalDialog) {
    sInModalDialog = inModalDialog;
  }

  public static boolean inModalDialog() {
    return sInModalDialog;
  }

  public void addAllowedComponentClass(Class<?> componentClass) {
    mAllowedClasses.add(componentClass);
  }

  public void addAllowedAction(Action action) {
    mAllowedActions.add(action);
  }

  public boolean isAllowed(AbstractButton button) {
    // A button counts only through its action, so a button without one is never allowed.
    return button != null && isAllowed(button.getAction());
  }

  public boolean isAllowed(Action action) {
    return action != null && mAllowedActions.contains(action);
  }

  public boolean isAllowed(Class<?> componentClass) {
    for (Class<?> allowed : mAllowedClasses) {
      // Subclasses of an allowed class are allowed too.
      if (allowed.isAssignableFrom(componentClass))
        return true;
    }
    return false;
  }

  public void setStyledTextProxy(StyledTextProxy styledTextProxy) {
    mStyledTextProxy = styledTextProxy;
  }

  public void setInlineListener(InlineListener inlineListener) {
    mInlineListener = inlineListener;
  }

  public boolean isVisible() {
    // The pane must also be on screen, not just set.
    return mTextPane != null && mTextPane.isShowing();
  }

  /** Whether the component is the editor or inside it. */
  public boolean isInEditor(Component component) {
    // Components inside the pane count as in the editor.
    return mTextPane != null && component != null && (component == mTextPane || SwingUtilities.isDescendingFrom(component, mTextPane));
  }

  public void setFormatFontStyle(HashMap<String, Object> formatAttributes) {
    // Styles are ignored while the editor is not showing or no proxy is set.
    if (isVisible() && mStyledTextProxy != null)
      mStyledTextProxy.setFormatFontStyle(mTextPane, formatAttributes);
  }

  public void setFormatOtherStyle(HashMap<String, Object> formatAttributes) {
    if (isVisible() && mStyledTextProxy != null)
      mStyledTextProxy.setFormatOtherStyle(mTextPane, formatAttributes);
  }

  /** Closes the editor and tells the listener; the edited text is taken by the edit's owner when commit is true. */
  public void performHide(boolean commit) {
    if (mTextPane == null)
      return;
    // The field is cleared before removing and notifying. A call made again from the listener or
    // during removal then returns at once instead of closing twice.
    JTextPane pane = mTextPane;
    mTextPane = null;
    if (pane.getParent() != null) {
      pane.getParent().remove(pane);
      // Redraws the layered pane where the editor was.
      mRootPaneContainer.getLayeredPane().repaint();
    }
    if (mInlineListener != null)
      mInlineListener.inlineEditorClosed();
  }
}
