package com.lorrerel.app;

import com.lorrerel.ui.ActionResource;
import com.lorrerel.ui.InlineEditorManager;
import com.lorrerel.ui.RMenu;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The Format menu for styled text: bold, italic, underline, strikethrough, bigger, smaller, and
 * plain text (a link removed). Each command sends the window a map of the style to set: "weight"
 * and "posture" with the constants below, "underline" 1 or 0, "strikethrough", "bigger",
 * "smaller" or "plain" true. The text pane being edited shows its style in the menu through the
 * listener delegates added to it.
 */
public class FormatMenu extends RMenu {
  private static final long serialVersionUID = 1L;
  public static final float WEIGHT_REGULAR = 1.0f;
  public static final float WEIGHT_BOLD = 2.0f;
  public static final float POSTURE_REGULAR = 0.0f;
  public static final float POSTURE_OBLIQUE = 0.2f;

  /**
   * Menu order follows this array, and each name needs a case in styleNamesToMap or choosing it
   * throws.
   */
  private static final String[] STYLES = { "bold", "italic", "underline", "strikethrough" };
  private final List<MenuListener> mDelegates = new ArrayList<>();
  private final HashMap<String, JCheckBoxMenuItem> mStyleItems = new HashMap<>();
  /**
   * Every command item, so setFormat can enable or disable them all together; separators are not
   * in it.
   */
  private final List<JMenuItem> mItems = new ArrayList<>();

  public FormatMenu(final DocumentWindow<?, ?, ?, ?> window) {
    super(new ActionResource("app.menu.format", AppRes.r));
    for (final String style : STYLES) {
      final JCheckBoxMenuItem item = new JCheckBoxMenuItem();
      item.setAction(new AbstractAction(AppRes.r.get("app.menu.format." + style)) {
        @Override
        public void actionPerformed(ActionEvent e) {
          // A check box item has already toggled itself when its action runs, so isSelected is the
          // state to apply.
          window.setFormatFontStyle(styleNamesToMap(style, item.isSelected()));
        }
      });
      mStyleItems.put(style, item);
      addItem(item);
    }
    addSeparator();
    for (final String size : new String[] { "bigger", "smaller" }) {
      addItem(new JMenuItem(new AbstractAction(AppRes.r.get("app.menu.format." + size)) {
        @Override
        public void actionPerformed(ActionEvent e) {
          window.setFormatFontStyle(sizeNameToMap(size));
        }
      }));
    }
    addSeparator();
    addItem(new JMenuItem(new AbstractAction(AppRes.r.get("app.menu.format.plain")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("plain", Boolean.TRUE);
        window.setFormatOtherStyle(map);
      }
    }));

    addMenuListener(new MenuListener() {
      @Override
      public void menuSelected(MenuEvent e) {
        // Clears every check mark and disables all commands first; only a delegate for the pane
        // being edited turns them back on, so with no delegates the menu opens blank and disabled.
        setFormat(new HashMap<String, Object>(), false);
        // Iterates a copy so a delegate may add or remove delegates while it is being told.
        for (MenuListener l : new ArrayList<>(mDelegates))
          l.menuSelected(e);
      }

      @Override
      public void menuDeselected(MenuEvent e) {
        for (MenuListener l : new ArrayList<>(mDelegates))
          l.menuDeselected(e);
      }

      @Override
      public void menuCanceled(MenuEvent e) {
        for (MenuListener l : new ArrayList<>(mDelegates))
          l.menuCanceled(e);
      }
    });
  }

  private void addItem(JMenuItem item) {
    mItems.add(item);
    add(item);
  }

  /** The map that turns the named style on or off. */
  public static HashMap<String, Object> styleNamesToMap(String style, boolean on) {
    HashMap<String, Object> map = new HashMap<>();
    // An unknown style name throws IllegalArgumentException rather than sending an empty map.
    switch (style) {
      case "bold":
        map.put("weight", on ? WEIGHT_BOLD : WEIGHT_REGULAR);
        break;
      case "italic":
        map.put("posture", on ? POSTURE_OBLIQUE : POSTURE_REGULAR);
        break;
      case "underline":
        // Underline is sent as the Integer 1 or 0, the same type setFormat reads back.
        map.put("underline", on ? 1 : 0);
        break;
      case "strikethrough":
        map.put("strikethrough", on);
        break;
      default:
        throw new IllegalArgumentException(style);
    }
    return map;
  }

  /** The map for "bigger" or "smaller". */
  public static HashMap<String, Object> sizeNameToMap(String size) {
    HashMap<String, Object> map = new HashMap<>();
    // The name goes in unchecked as the key, so "bigger" gives {bigger=true}.
    map.put(size, Boolean.TRUE);
    return map;
  }

  /** Shows the style of the text being edited and enables the commands when it is editable. */
  public void setFormat(HashMap<String, Object> format, boolean editable) {
    // The value must be a Float or the cast throws; an absent weight leaves bold unchecked.
    Float weight = (Float) format.get("weight");
    // Exact comparison: only 2.0f shows as bold, so a weight of 1.5f shows unchecked.
    mStyleItems.get("bold").setSelected(weight != null && weight == WEIGHT_BOLD);
    Float posture = (Float) format.get("posture");
    mStyleItems.get("italic").setSelected(posture != null && posture == POSTURE_OBLIQUE);
    // Only the Integer 1 checks the item; a Boolean true or a Long 1 leaves it unchecked.
    mStyleItems.get("underline").setSelected(Integer.valueOf(1).equals(format.get("underline")));
    mStyleItems.get("strikethrough").setSelected(Boolean.TRUE.equals(format.get("strikethrough")));
    for (JMenuItem item : mItems)
      item.setEnabled(editable);
  }

  public void addMenuListenerDelegate(MenuListener listener) {
    mDelegates.add(listener);
  }

  public void removeMenuListenerDelegate(MenuListener listener) {
    mDelegates.remove(listener);
  }

  public int getListenerCount() {
    return mDelegates.size();
  }

  /** Lets the inline editor stay open while these commands are used. */
  public void addAllowedItems(InlineEditorManager inlineEditorManager) {
    // Buttons without an action, and separators, are skipped.
    for (Component item : getMenuComponents()) {
      if (item instanceof AbstractButton) {
        Action action = ((AbstractButton) item).getAction();
        if (action != null)
          inlineEditorManager.addAllowedAction(action);
      }
    }
  }
}
