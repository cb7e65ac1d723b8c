package com.lannetia.app;

import java.awt.Desktop;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * What the program needs from the machine it runs on beyond the framework's Platform: the address
 * of the version check and the opening of documents handed over by the desktop.
 */
public class FLPlatform {
  private static FLPlatform sPlatform;

  public static synchronized FLPlatform getFLPlatform() {
    if (sPlatform == null) {
      sPlatform = new FLPlatform();
    }
    return sPlatform;
  }

  /** Documents that the desktop asks the program to open (double-click, drop on the icon) are opened. */
  public void enableFullFileHandling() {
    // Where the desktop offers no open-file action, no handler is set.
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_FILE)) {
      Desktop.getDesktop().setOpenFileHandler(event -> {
        // One request can carry several files; each is opened in turn as its own document.
        for (File file : event.getFiles()) {
          FLApplication.myApp().openDocumentFromFile(file.getPath());
        }
      });
    }
  }

  /** The URL of the version document that the update check reads. */
  public URL getUpdateUrl() throws MalformedURLException {
    // Throws when the fl.update.url resource is not a valid URL.
    return new URL(FLRes.r.get("fl.update.url"));
  }
}
