/*
 * Installs java.awt.Desktop handlers for each of the four actions the desktop supports and skips
 * the rest; with no application or no Desktop support it does nothing.
 */
package com.lorrerel.app.platform.mac;

import com.lorrerel.app.AbstractApplication;

import java.awt.Desktop;
import java.io.File;

/**
 * Hands the macOS application menu's About, Settings and Quit, and files opened from the Finder,
 * to the application.
 */
public class MacOSXAdapter {
  private MacOSXAdapter() {
  }

  /**
   * Setting a handler replaces any handler set before, so a second call takes over from the first.
   */
  public static void registerMacOSXApplication(final AbstractApplication<?, ?, ?, ?> app) {
    if (app == null || !Desktop.isDesktopSupported())
      return;
    Desktop desktop = Desktop.getDesktop();
    if (desktop.isSupported(Desktop.Action.APP_ABOUT))
      desktop.setAboutHandler(e -> app.about());
    if (desktop.isSupported(Desktop.Action.APP_PREFERENCES))
      desktop.setPreferencesHandler(e -> app.showPreferenceWindow());
    if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER))
      desktop.setQuitHandler((e, response) -> {
        // The quit goes ahead only when the application's close returns true; otherwise it is
        // cancelled.
        if (app.close(true, true))
          response.performQuit();
        else
          response.cancelQuit();
      });
    if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE))
      desktop.setOpenFileHandler(e -> {
        // Every file the Finder hands over is opened by its path, in the order given.
        for (File file : e.getFiles())
          app.openDocumentFromFile(file.getPath());
      });
  }
}
