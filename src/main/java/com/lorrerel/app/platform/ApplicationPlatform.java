package com.lorrerel.app.platform;

import com.lorrerel.app.DocumentWindow;
import com.lorrerel.app.RDocument;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.filedialog.RFileDialog;

import java.util.Iterator;

import javax.swing.JRootPane;

/**
 * The platform hooks that concern the program's document windows: how a title shows that the
 * document is modified, and which file dialogs are used.
 */
public abstract class ApplicationPlatform extends Platform {

  /** The platform for the running system: the Mac one on macOS, the Windows one elsewhere. */
  public static ApplicationPlatform makePlatform() {
    // A missing property counts as empty, and every system that is not macOS, Linux included, gets
    // the Windows platform.
    String os = System.getProperty("os.name", "").toLowerCase();
    return os.startsWith("mac") ? new MacintoshPlatform() : new WindowsPlatform();
  }

  /** The window title for a document of that name, marked when the window's document is modified. */
  public abstract String makeWindowTitleModified(DocumentWindow window, String title);

  /** Marks the window's title or frame as modified or not, as its document is. */
  protected abstract void showWindowModified(DocumentWindow window);

  /**
   * Follows notifications of that name, whose object is a document, by marking the document's
   * windows.
   */
  @Override
  public void setDocumentModifiedNotification(String notificationName) {
    NotificationCenter.defaultCenter().addObserver((Notification notification) -> {
      // Notifications whose object is not a document are ignored.
      if (notification.object() instanceof RDocument) {
        RDocument<?, ?, ?, ?> document = (RDocument<?, ?, ?, ?>) notification.object();
        // A destroyed document has no controller, so it is skipped.
        if (document.documentController() == null)
          return;
        for (Iterator<? extends DocumentWindow<?, ?, ?, ?>> i = document.documentController().documentWindowsIterator(); i.hasNext(); )
          showWindowModified(i.next());
      }
    }, notificationName, null, true);
  }

  @Override
  public RFileDialog getFileOpener(JRootPane root, String defaultPath) {
    // Opening and saving both use SwingFileDialog here; the root pane is not used.
    return new SwingFileDialog(defaultPath);
  }

  @Override
  public RFileDialog getFileSaver(JRootPane root, String defaultPath) {
    return new SwingFileDialog(defaultPath);
  }
}
