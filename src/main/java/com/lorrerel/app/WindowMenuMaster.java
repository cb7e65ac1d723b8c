/*
 * Singleton that keeps the open document windows in the order they were added. Each add or remove
 * rebuilds, in every tracked window's Window menu, a list of check items, one per window, with the
 * menu's own window checked. The list sits after the items the menu held when it was first
 * rebuilt. The start index is stored on the menu as a client property. The static addPlatformItems
 * is separate and adds the minimize and zoom items.
 */
package com.lorrerel.app;

import com.lorrerel.ui.Platform;
import com.lorrerel.ui.RMenu;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Keeps the list of open document windows at the end of every window's Window menu, where the
 * platform shows such a list; choosing an entry brings that window to the front.
 */
public class WindowMenuMaster {
  private static final WindowMenuMaster sInstance = new WindowMenuMaster();
  private static final String LIST_START = "WindowMenuMaster.listStart";
  private final List<DocumentWindow<?, ?, ?, ?>> mWindows = new ArrayList<>();

  public static WindowMenuMaster getInstance() {
    return sInstance;
  }

  /** Minimize and zoom, where the platform puts them in the Window menu. */
  public static void addPlatformItems(RMenu windowMenu) {
    // On other platforms nothing is added, not even the separator.
    if (!Platform.getPlatform().addWindowSizeMenuItems())
      return;
    windowMenu.add(new AbstractAction(AppRes.r.get("app.menu.minimize")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        Frame frame = AbstractApplication.app().getTopJFrame();
        if (frame != null)
          frame.setState(Frame.ICONIFIED);
      }
    });
    windowMenu.add(new AbstractAction(AppRes.r.get("app.menu.zoom")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        Frame frame = AbstractApplication.app().getTopJFrame();
        if (frame != null)
          frame.setExtendedState(frame.getExtendedState() ^ Frame.MAXIMIZED_BOTH);
      }
    });
    windowMenu.addSeparator();
  }

  public void addWindow(DocumentWindow<?, ?, ?, ?> window) {
    // A window added twice is listed once, but the menus are still rebuilt.
    if (!mWindows.contains(window))
      mWindows.add(window);
    updateMenus();
  }

  public void removeWindow(DocumentWindow<?, ?, ?, ?> window) {
    mWindows.remove(window);
    updateMenus();
  }

  private void updateMenus() {
    // Windows are still tracked where there is no list, so only the menus go unbuilt.
    if (!Platform.getPlatform().hasWindowsListInMenu())
      return;
    for (DocumentWindow<?, ?, ?, ?> owner : mWindows) {
      JMenu menu = owner.getWindowMenu();
      if (menu == null)
        continue;
      // The first rebuild records the menu's item count as the list start; a menu of 3 items gets
      // start 3, and with two windows the list fills indexes 3 and 4. Anything added after that
      // lies past start and is cleared by the next rebuild.
      Integer start = (Integer) menu.getClientProperty(LIST_START);
      if (start == null) {
        start = menu.getMenuComponentCount();
        menu.putClientProperty(LIST_START, start);
      }
      while (menu.getMenuComponentCount() > start)
        menu.remove(start.intValue());
      for (final DocumentWindow<?, ?, ?, ?> window : mWindows) {
        // The title is read when the menu is rebuilt, so a later title change shows only after the
        // next add or remove.
        JMenuItem item = new JCheckBoxMenuItem(window.getFrame().getTitle(), window == owner);
        item.addActionListener(e -> window.moveToTop());
        menu.add(item);
      }
    }
  }
}
