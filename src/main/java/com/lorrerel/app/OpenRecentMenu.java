/*
 * Keeps the recent document paths in a preferences node below the user's node, under the keys "0"
 * to "9" in list order, newest first. addRecentDocument moves or inserts a path at the front and
 * trims the list. The menu rebuilds its items from the stored paths each time it opens, so changes
 * made from other windows show up there.
 */
package com.lorrerel.app;

import com.lorrerel.ui.ActionResource;
import com.lorrerel.ui.RMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The documents saved or opened last, newest first, kept in the user's preferences; the menu lists
 * them each time it opens.
 */
public class OpenRecentMenu extends RMenu {
  private static final long serialVersionUID = 1L;
  public static final int MAX_RECENT_DOCUMENTS = 10;
  private static final String NODE = "recent.documents";

  public OpenRecentMenu() {
    super(new ActionResource("app.menu.open.recent", AppRes.r));
    addMenuListener(new MenuListener() {
      @Override
      public void menuSelected(MenuEvent e) {
        rebuild();
      }

      @Override
      public void menuDeselected(MenuEvent e) {
      }

      @Override
      public void menuCanceled(MenuEvent e) {
      }
    });
  }

  private void rebuild() {
    // The menu is rebuilt on every opening, so the old items must go first or they would pile up.
    removeAll();
    for (final String path : getRecentPaths()) {
      JMenuItem item = new JMenuItem(new File(path).getName());
      item.setToolTipText(path);
      item.addActionListener(e -> AbstractApplication.app().openDocumentFromFile(path));
      add(item);
    }
    addSeparator();
    JMenuItem clear = new JMenuItem(AppRes.r.get("app.menu.clear.menu"));
    clear.addActionListener(e -> storeRecentPaths(new ArrayList<>()));
    add(clear);
  }

  /** Puts the controller's file first in the list. */
  public static void addRecentDocument(DocumentController<?, ?, ?, ?> documentController) {
    String path = documentController.getFilePath();
    if (path == null)
      return;
    List<String> paths = getRecentPaths();
    // Removing before inserting moves a path already listed to the front instead of listing it
    // twice: [a, b, c] with b added becomes [b, a, c].
    paths.remove(path);
    paths.add(0, path);
    while (paths.size() > MAX_RECENT_DOCUMENTS)
      paths.remove(paths.size() - 1);
    storeRecentPaths(paths);
  }

  static List<String> getRecentPaths() {
    Preferences node = node();
    List<String> paths = new ArrayList<>();
    for (int i = 0; i < MAX_RECENT_DOCUMENTS; i++) {
      String path = node.get(Integer.toString(i), null);
      if (path != null)
        paths.add(path);
    }
    return paths;
  }

  private static void storeRecentPaths(List<String> paths) {
    Preferences node = node();
    try {
      // Cleared first so keys from a longer earlier list do not remain: storing three paths over
      // five would otherwise keep keys "3" and "4".
      node.clear();
    }
    catch (BackingStoreException e) {
      e.printStackTrace();
    }
    for (int i = 0; i < paths.size(); i++)
      node.put(Integer.toString(i), paths.get(i));
  }

  private static Preferences node() {
    return AbstractApplication.app().getUserPreferenceNode().node(NODE);
  }
}
