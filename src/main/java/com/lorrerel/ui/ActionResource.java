package com.lorrerel.ui;

import com.lorrerel.Res;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.Nullable;

/**
 * The look of an action read from a resource bundle. The value under the resource name is the
 * action's name, optionally followed by "|KEY,MODIFIERS" for its shortcut (see makeAccelerator);
 * the value under the name plus ".tip", where there is one, is its tool tip.
 */
public class ActionResource {
  /**
   * These are bit flags to be combined. MENU_SHORTCUT maps to the platform's menu shortcut key.
   */
  public static final int MENU_SHORTCUT = 1;
  public static final int SHIFT = 2;
  public static final int CTRL = 4;
  public static final int ALT = 8;

  /** Set to give no action a shortcut that holds both Control and Alt, which some keyboards need for typing. */
  public static boolean mDisableControlAltShortcuts = false;

  private final String mResourceName;
  private final Res mRes;

  public ActionResource(String resourceName, Res res) {
    mResourceName = resourceName;
    mRes = res;
  }

  /** The name part of a resource value. */
  public static String extractName(String value) {
    int bar = value.indexOf('|');
    return bar < 0 ? value : value.substring(0, bar);
  }

  /**
   * The shortcut for the key named (as in KeyEvent's VK_ names, without the prefix) with the
   * modifiers, a sum of MENU_SHORTCUT, SHIFT, CTRL and ALT; null when Control-Alt shortcuts are
   * turned off and this is one, or the key is unknown.
   */
  @Nullable
  public static KeyStroke makeAccelerator(String key, int modifiers) {
    int menuMask = menuShortcutMask();
    int mask = 0;
    if ((modifiers & MENU_SHORTCUT) != 0)
      mask |= menuMask;
    if ((modifiers & SHIFT) != 0)
      mask |= InputEvent.SHIFT_DOWN_MASK;
    if ((modifiers & CTRL) != 0)
      mask |= InputEvent.CTRL_DOWN_MASK;
    if ((modifiers & ALT) != 0)
      mask |= InputEvent.ALT_DOWN_MASK;
    int controlAlt = InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK;
    // This applies only when both Control and Alt are held; either one alone is kept.
    if (mDisableControlAltShortcuts && (mask & controlAlt) == controlAlt)
      return null;
    // Upper case matches the KeyEvent names, so "f2" works like "F2". getKeyStroke returns null
    // for text it cannot parse.
    KeyStroke keyStroke = KeyStroke.getKeyStroke(key.toUpperCase());
    if (keyStroke == null || keyStroke.getKeyCode() == KeyEvent.VK_UNDEFINED)
      return null;
    // Only the key code is kept, and the modifiers come from the mask.
    return KeyStroke.getKeyStroke(keyStroke.getKeyCode(), mask);
  }

  private static int menuShortcutMask() {
    try {
      return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    }
    catch (java.awt.HeadlessException e) {
      // Without a display the toolkit throws, so Control stands in for the menu key.
      return InputEvent.CTRL_DOWN_MASK;
    }
  }

  /** The action's name as menus and buttons show it. */
  public String getViewName() {
    return extractName(mRes.get(mResourceName));
  }

  @Nullable
  public String getToolTip() {
    return mRes.getString(mResourceName + ".tip", null);
  }

  @Nullable
  public KeyStroke getAccelerator() {
    String value = mRes.get(mResourceName);
    int bar = value.indexOf('|');
    if (bar < 0)
      return null;
    // For example, "Save|S,3" splits into "S" and "3".
    String[] parts = value.substring(bar + 1).split(",");
    // Without a modifiers part the shortcut is the menu key plus the key. "S,3" adds Shift, since
    // 3 is MENU_SHORTCUT plus SHIFT. A modifiers part that is not a number throws
    // NumberFormatException.
    int modifiers = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : MENU_SHORTCUT;
    return makeAccelerator(parts[0].trim(), modifiers);
  }

  /** Gives the action this resource's name, shortcut and tool tip. */
  public void configureAction(Action action) {
    action.putValue(Action.NAME, getViewName());
    // A null shortcut or tool tip is put as well, replacing any value the action had before.
    action.putValue(Action.ACCELERATOR_KEY, getAccelerator());
    action.putValue(Action.SHORT_DESCRIPTION, getToolTip());
  }
}
