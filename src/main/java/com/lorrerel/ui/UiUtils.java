/*
 * Static Swing helpers in a class that cannot be instantiated. They cover debug dumps of a
 * component tree and of event IDs to standard error, BorderLayout wrapping and labelling of
 * components, window centring, key bindings on a window's content pane for accelerators and
 * closing, a dismissible information dialog remembered through user Preferences, and LEFT/RIGHT
 * keys that collapse a text selection. The methods share no state and work only on the objects
 * passed in. The binding methods write into the content pane's WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
 * maps, so the keys fire whichever child holds focus.
 */
package com.lorrerel.ui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.Nullable;

public class UiUtils {
    private UiUtils() {
    }

    /**
     * Prints the class of the root pane's parent, then walks the content pane's component tree.
     * cmp must already sit in a root pane that has a parent, otherwise these calls throw
     * NullPointerException.
     */
    public static void trace(JComponent cmp) {
        JRootPane rPane = cmp.getRootPane();
        System.err.println("Frame of "
                + String.valueOf(rPane.getParent().getClass()));
        traceBranch(rPane.getContentPane(), 1, 0);
    }

    /**
     * Prints one line per component, indented four spaces per depth level and labelled
     * "depth.index". For example, the third child of the content pane prints as 2.2 behind eight
     * spaces. A container also shows its BorderLayout constraint when its parent uses
     * BorderLayout, then its own layout class, and then the method recurses into its children. cmp
     * must have a parent.
     */
    private static void traceBranch(Component cmp, int pos, int ndx) {
        for (int a = 0; a < pos; a++) {
            System.err.print("    ");
        }
        System.err.print("" + pos + "." + ndx);
        if (cmp instanceof Container) {
            Container cntr = (Container) cmp;
            System.err.print(" Cntr of " + cntr.getClass());
            LayoutManager layout = cmp.getParent().getLayout();
            if (layout instanceof BorderLayout) {
                BorderLayout borderLayout = (BorderLayout) layout;
                Object constraints = borderLayout.getConstraints(cntr);
                System.err.print(" <" + constraints + ">");
            }
            String laytName = showClass(cntr.getLayout());
            if (laytName == null) {
                System.err.println("");
            } else {
                System.err.println("   [Layout of " + laytName + "]");
            }
            for (int a = 0; a < cntr.getComponentCount(); a++) {
                traceBranch(cntr.getComponent(a), pos + 1, a);
            }
        } else {
            System.err.println(" Comp of " + cmp.getClass());
        }
    }

    /**
     * Returns null for a null object, so the caller can leave out the layout note for a container
     * that has no layout.
     */
    @Nullable
    private static String showClass(Object obj) {
        return obj == null ? null : obj.getClass().toString();
    }

    /**
     * Registers a listener that sets the look-and-feel's label background when the component is
     * disabled and the text-field background when it is enabled. Only later changes of the enabled
     * property trigger it; the background at call time is left as it is.
     */
    public static void turnOnDisabledBackgroundColor(final JTextComponent cmp) {
        cmp.addPropertyChangeListener("enabled", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // The property's new value is a Boolean, so any value other than FALSE is treated
                // as enabled.
                if (evt.getNewValue().equals(Boolean.FALSE)) {
                    cmp.setBackground(UIManager.getColor("Label.background"));
                } else {
                    cmp.setBackground(UIManager.getColor("TextField.background"));
                }
            }
        });
    }

    /**
     * Goes through the numeric ID, so AWT events of any class share one lookup.
     */
    public static String decodeID(AWTEvent evt) {
        return decodeID(evt.getID());
    }

    /**
     * Key event names are padded to twelve characters so that key traces line up in columns. Any
     * ID not listed falls through to "Unknown ID: " followed by the number.
     */
    public static String decodeID(int idv) {
        switch (idv) {

            case KeyEvent.KEY_TYPED:
                return "KEY_TYPED   ";

            case KeyEvent.KEY_PRESSED:
                return "KEY_PRESSED ";

            case KeyEvent.KEY_RELEASED:
                return "KEY_RELEASED";

            case WindowEvent.WINDOW_CLOSING:
                return "WINDOW_CLOSING";

            case WindowEvent.WINDOW_CLOSED:
                return "WINDOW_CLOSED";

            case WindowEvent.WINDOW_ICONIFIED:
                return "WINDOW_ICONIFIED";

            case WindowEvent.WINDOW_DEICONIFIED:
                return "WINDOW_DEICONIFIED";

            case WindowEvent.WINDOW_ACTIVATED:
                return "WINDOW_ACTIVATED";

            case WindowEvent.WINDOW_DEACTIVATED:
                return "WINDOW_DEACTIVATED";

            case WindowEvent.WINDOW_GAINED_FOCUS:
                return "WINDOW_GAINED_FOCUS";

            case MouseEvent.MOUSE_CLICKED:
                return "MOUSE_CLICKED";

            case MouseEvent.MOUSE_PRESSED:
                return "MOUSE_PRESSED";

            case MouseEvent.MOUSE_RELEASED:
                return "MOUSE_RELEASED";

            case MouseEvent.MOUSE_MOVED:
                return "MOUSE_MOVED";

            case MouseEvent.MOUSE_ENTERED:
                return "MOUSE_ENTERED";

            case MouseEvent.MOUSE_EXITED:
                return "MOUSE_EXITED";

            case MouseEvent.MOUSE_DRAGGED:
                return "MOUSE_DRAGGED";

            case MouseEvent.MOUSE_WHEEL:
                return "MOUSE_WHEEL";

            default:
                return "Unknown ID: " + idv;
        }
    }

    /**
     * BorderLayout constraints for the labelPos argument of makeLabeledComponent and the third
     * argument of packIntoBox: WEST puts the label to the left of the component, PAGE_START puts
     * it above.
     */
    public static final String LABEL_LEFT = BorderLayout.WEST;
    public static final String LABEL_ABOVE = BorderLayout.PAGE_START;

    /**
     * Adds cmp in the centre, so it fills its wrapping panel.
     */
    public static void packIntoBox(Box box, JComponent cmp) {
        packIntoBox(box, cmp, BorderLayout.CENTER);
    }

    /**
     * Gives cmp its own BorderLayout panel before adding it to the box. The third argument is a
     * BorderLayout constraint, not text; for example, LABEL_LEFT places cmp on the west side of
     * the panel.
     */
    public static void packIntoBox(Box box, JComponent cmp, String label) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(cmp, label);
        box.add(panel);
    }

    /**
     * Centres the window on the default toolkit's screen size, ignoring screen insets. For
     * example, an 800x600 window on a 1920x1080 screen goes to (560, 240). The window should
     * already have its size, for example after pack(). A window larger than the screen gets
     * negative coordinates.
     */
    public static void centerWindow(Window window) {
        final Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        int x = (screenSize.width - window.getWidth()) / 2;
        int y = (screenSize.height - window.getHeight()) / 2;
        window.setLocation(x, y);
    }

    /**
     * Binds each action that has an ACCELERATOR_KEY to that keystroke on the content pane, using
     * the action's NAME as the action-map key; actions without an accelerator are skipped. Two
     * actions with the same name share one action-map entry, so the later one runs for both
     * keystrokes. The content pane must be a JComponent or the cast throws.
     */
    public static void importActionsToDialog(JDialog dialog, Action[] actions) {
        final JComponent cpane = (JComponent) dialog.getContentPane();
        final InputMap imap = cpane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final ActionMap amap = cpane.getActionMap();

        for (Action action : actions) {
            KeyStroke accel = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
            if (accel != null) {
                Object actionName = action.getValue(Action.NAME);
                amap.put(actionName, action);
                imap.put(accel, actionName);
            }
        }
    }

    /**
     * Binds Escape, plus windowCloseKeyStroke when it is not null, to close the dialog in the way
     * its default close operation specifies.
     */
    public static void addCloseActionsToDialog(final JDialog dialog,
                                               KeyStroke windowCloseKeyStroke) {
        addCloseActionsToWindow(dialog, (JComponent) dialog.getContentPane(),
                dialog.getDefaultCloseOperation(), windowCloseKeyStroke);
    }

    public static void addCloseActionsToFrame(final JFrame frame,
                                              KeyStroke windowCloseKeyStroke) {
        addCloseActionsToWindow(frame, (JComponent) frame.getContentPane(),
                frame.getDefaultCloseOperation(), windowCloseKeyStroke);
    }

    /**
     * The callers read the close operation once, so changing the window's default close operation
     * later does not change what the keys do. Calling this again on the same pane replaces the
     * "CloseDialog" action, and keystrokes bound earlier stay mapped to it.
     */
    private static void addCloseActionsToWindow(final Window window, JComponent pane,
                                                final int closeOperation, KeyStroke windowCloseKeyStroke) {
        final InputMap imap = pane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final ActionMap amap = pane.getActionMap();

        AbstractAction closeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                // JDialog's close constants have the same values as JFrame's, since both come from
                // WindowConstants, so one switch serves both window types.
                switch (closeOperation) {
                    case JFrame.DO_NOTHING_ON_CLOSE: {
                        // leave the decision to the window's own listeners
                        WindowEvent winClosingEvent = new WindowEvent(window,
                                WindowEvent.WINDOW_CLOSING);
                        window.dispatchEvent(winClosingEvent);
                        break;
                    }
                    // Hides the window without disposing it, so it can be shown again with its
                    // state intact.
                    case JFrame.HIDE_ON_CLOSE: {
                        window.setVisible(false);
                        break;
                    }
                    case JFrame.EXIT_ON_CLOSE: {
                        // the frame handles WINDOW_CLOSING by exiting, as with the title-bar close
                        window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
                        break;
                    }
                    case JFrame.DISPOSE_ON_CLOSE: {
                        window.dispose();
                        break;
                    }
                    // An unrecognised value trips the assertion only when assertions are enabled;
                    // otherwise the keystroke does nothing.
                    default:
                        assert false : "Unknown Default Close Operaion: " + closeOperation;
                }
            }
        };

        // Escape is bound with no modifiers and after the optional keystroke, so if both are the
        // same the same mapping is simply written twice.
        KeyStroke escKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        String actionKey = "CloseDialog";
        if (windowCloseKeyStroke != null) {
            imap.put(windowCloseKeyStroke, actionKey);
        }
        imap.put(escKey, actionKey);
        amap.put(actionKey, closeAction);
    }

    /**
     * Puts cmp on the given side and vertical glue on the opposite side. direction is compared by
     * reference, so it must be the same String instance as BorderLayout.NORTH, SOUTH, EAST or
     * WEST. Any other value, CENTER included, returns an empty panel.
     */
    public static JPanel wrapInBorderLayout(JComponent cmp, String direction) {
        JPanel panel = new JPanel(new BorderLayout());
        if (BorderLayout.NORTH == direction) {
            panel.add(cmp, direction);
            panel.add(Box.createVerticalGlue(), BorderLayout.SOUTH);
        } else if (BorderLayout.SOUTH == direction) {
            panel.add(cmp, direction);
            panel.add(Box.createVerticalGlue(), BorderLayout.NORTH);
        } else if (BorderLayout.EAST == direction) {
            panel.add(cmp, direction);
            panel.add(Box.createVerticalGlue(), BorderLayout.WEST);
        } else if (BorderLayout.WEST == direction) {
            panel.add(cmp, direction);
            panel.add(Box.createVerticalGlue(), BorderLayout.EAST);
        }
        return panel;
    }

    /**
     * Shows an information dialog with a "don't show again" check box. It is skipped if the user
     * Preferences node for preferenceClass's package holds "Yes" under key + ".suppressed"; a
     * missing entry reads as empty, so the dialog appears. Ticking the box stores "Yes" and syncs
     * the node. A sync failure is only printed to standard error.
     */
    public static void showAlertWithPreferenceSuppression(Component parentComponent, String title,
                                                          String message, Icon icon, String key, Class<?> preferenceClass) {
        Preferences prefs = Preferences.userNodeForPackage(preferenceClass);
        String value = prefs.get(key + ".suppressed", "");
        if (!value.equals("Yes")) {
            JCheckBox dontShowAgainCheckbox = new JCheckBox(UIRes.r
                    .get("dontShowThisMessageAgain"));
            // The appended newline and space leave a gap between the message and the check box in
            // the option pane.
            JOptionPane.showMessageDialog(parentComponent, new Object[] {
                    message + "\n ", dontShowAgainCheckbox }, title,
                    JOptionPane.INFORMATION_MESSAGE, icon);
            if (dontShowAgainCheckbox.isSelected()) {
                prefs.put(key + ".suppressed", "Yes");
                try {
                    prefs.sync();
                } catch (BackingStoreException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces the LEFT and RIGHT bindings in cmp's focused input map with wrapper actions. Each
     * wrapper first collapses a selection and otherwise runs the action that was bound to the key
     * before. That previous action is looked up before its binding is overwritten so the wrapper
     * can delegate to it. Calling this again chains a second wrapper over the first.
     */
    public static void leftRightArrowInJTextComponentFix(final JTextComponent cmp) {
        final Object oldLeftKey = cmp.getInputMap()
                .get(KeyStroke.getKeyStroke("LEFT"));
        final Action oldLeftAction = cmp.getActionMap().get(oldLeftKey);
        final String newLeftKey = "caret-to-start";
        cmp.getInputMap().put(KeyStroke.getKeyStroke("LEFT"), newLeftKey);
        cmp.getActionMap().put(newLeftKey, new MoveCaretLeft(cmp, oldLeftAction));

        final Object oldRightKey = cmp.getInputMap().get(
                KeyStroke.getKeyStroke("RIGHT"));
        final Action oldRightAction = cmp.getActionMap().get(oldRightKey);
        final String newRightKey = "caret-to-end";
        cmp.getInputMap().put(KeyStroke.getKeyStroke("RIGHT"), newRightKey);
        cmp.getActionMap().put(newRightKey, new MoveCaretRight(cmp, oldRightAction));
    }

    /**
     * The label gets a trailing space to separate it from comp. labelPos is a BorderLayout
     * constraint such as LABEL_LEFT or LABEL_ABOVE, and comp takes the centre, so it gets the
     * remaining space.
     */
    public static JPanel makeLabeledComponent(Component comp, String label, String labelPos) {
        JPanel result = new JPanel(new BorderLayout());
        result.add(comp, BorderLayout.CENTER);
        result.add(new JLabel(label + " "), labelPos);
        return result;
    }

    /**
     * Same layout as the other overload, but applies font to both the label and comp, replacing
     * comp's own font.
     */
    public static JPanel makeLabeledComponent(Component comp, String label, Font font, String labelPos) {
        JPanel result = new JPanel(new BorderLayout());
        result.add(comp, BorderLayout.CENTER);
        JLabel lab = new JLabel(label + " ");
        result.add(lab, labelPos);
        lab.setFont(font);
        comp.setFont(font);
        return result;
    }

    /**
     * Sets the flag on cmp and then on every descendant, depth first. Every Swing component is a
     * Container, so the recursion descends into each of them; only plain AWT leaf components take
     * the else branch.
     */
    public static void setComponentsEnabled(Container cmp, boolean enabled) {
        cmp.setEnabled(enabled);
        for (Component comp : cmp.getComponents()) {
            if (comp instanceof Container) {
                setComponentsEnabled((Container) comp, enabled);
            } else {
                comp.setEnabled(enabled);
            }
        }
    }

    /**
     * Bound to LEFT. With a selection, it moves the caret to the selection start, which also drops
     * the selection. Without one, it runs the previous LEFT action if that action exists and is
     * enabled.
     */
    private static class MoveCaretLeft extends AbstractAction {
        JTextComponent cmp;
        Action oldAction;

        public MoveCaretLeft(JTextComponent cmp, Action oldAction) {
            this.cmp = cmp;
            this.oldAction = oldAction;
        }

        public void actionPerformed(ActionEvent evt) {
            final int selStart = cmp.getSelectionStart();
            if (selStart != cmp.getSelectionEnd()) {
                cmp.setCaretPosition(selStart);
            } else {
                if (oldAction != null && oldAction.isEnabled()) {
                    oldAction.actionPerformed(evt);
                }
            }
        }

        /**
         * Enabled while text is selected or while the wrapped action is enabled, so the key still
         * collapses a selection when no previous action exists.
         */
        public boolean isEnabled() {
            return cmp.getSelectedText() != null ||
                    (oldAction != null && oldAction.isEnabled());
        }
    }

    /**
     * Mirror of MoveCaretLeft for RIGHT: a selection collapses to its end; otherwise the previous
     * RIGHT action runs.
     */
    private static class MoveCaretRight extends AbstractAction {
        JTextComponent cmp;
        Action oldAction;

        public MoveCaretRight(JTextComponent cmp, Action oldAction) {
            this.cmp = cmp;
            this.oldAction = oldAction;
        }

        public void actionPerformed(ActionEvent evt) {
            final int selStart = cmp.getSelectionStart();
            final int selEnd = cmp.getSelectionEnd();
            if (selStart != selEnd) {
                cmp.setCaretPosition(selEnd);
            } else {
                if (oldAction != null && oldAction.isEnabled()) {
                    oldAction.actionPerformed(evt);
                }
            }
        }

        public boolean isEnabled() {
            return cmp.getSelectedText() != null ||
                    (oldAction != null && oldAction.isEnabled());
        }
    }
}
