package com.lorrerel.app;

import com.lorrerel.ui.ActionResource;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.RMenu;
import com.lorrerel.ui.ResAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import org.jetbrains.annotations.Nullable;

/**
 * The File menu of a document window: new, open, open recent, close, save, save as, save as
 * template and, where the platform has it there, exit. With no window (the menu bar shown while no
 * document is open) the commands on a document are disabled.
 */
public class FileMenu extends RMenu {
  private static final long serialVersionUID = 1L;
  /** Where the Open Recent submenu sits, for subclasses inserting items beside it. */
  protected int mOpenRecentMenuIndex;

  public FileMenu(@Nullable DocumentWindow<?, ?, ?, ?> window) {
    this(window, false);
  }

  /** With allowTemplates the menu offers saving the document as a template. */
  public FileMenu(@Nullable DocumentWindow<?, ?, ?, ?> window, boolean allowTemplates) {
    super(new ActionResource("app.menu.file", AppRes.r));
    addMenuActions(window, allowTemplates);
  }

  public void addMenuActions(@Nullable final DocumentWindow<?, ?, ?, ?> window, boolean allowTemplates) {
    add(new ResAction("app.menu.new", AppRes.r) {
      @Override
      public void actionPerformed(ActionEvent e) {
        AbstractApplication.app().newDocument();
      }
    });
    add(new ResAction("app.menu.open", AppRes.r) {
      @Override
      public void actionPerformed(ActionEvent e) {
        AbstractApplication<?, ?, ?, ?> app = AbstractApplication.app();
        // Open always uses the first document type. Passing no file makes the user choose one.
        app.openDocumentFromFile(app.getDocumentTypes().get(0));
      }
    });
    // The index is recorded before adding, so it is the submenu's own position.
    mOpenRecentMenuIndex = getItemCount();
    add(new OpenRecentMenu());
    addSeparator();
    // Close acts on the window itself, not on the document controller passed in.
    add(documentAction("app.menu.close", window, dc -> window.performClose()));
    add(documentAction("app.menu.save", window, dc -> dc.saveDocument()));
    add(documentAction("app.menu.save.as", window, dc -> dc.saveDocument(true)));
    if (allowTemplates)
      add(documentAction("app.menu.save.as.template", window, dc -> dc.saveAsTemplate()));
    // Exit is only added on platforms where the File menu carries it.
    if (Platform.getPlatform().isExitUsed()) {
      addSeparator();
      add(new ResAction("app.menu.exit", AppRes.r) {
        @Override
        public void actionPerformed(ActionEvent e) {
          // The program exits only when every window closed; a cancel keeps it running.
          if (AbstractApplication.app().close(true, true))
            System.exit(0);
        }
      });
    }
  }

  private interface DocumentCommand {
    void run(DocumentController<?, ?, ?, ?> documentController);
  }

  /** An action on the window's current document, disabled when there is no window. */
  private static Action documentAction(String resourceName, @Nullable final DocumentWindow<?, ?, ?, ?> window, final DocumentCommand command) {
    Action action = new ResAction(resourceName, AppRes.r) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The window's document controller is looked up when the command runs, not when the menu
        // is built.
        command.run(window.documentController());
      }
    };
    // Disabled with no window, so the command never runs against a null window.
    action.setEnabled(window != null);
    return action;
  }
}
