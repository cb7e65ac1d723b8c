package com.lannetia.app;

import javax.swing.SwingUtilities;

/**
 * The program's start: makes the application on the event thread, shows the splash, recovers the
 * documents of an interrupted run and opens the files named on the command line, or a new
 * document when there are none.
 */
public class FLMain {
  public static void main(String[] args) {
    // All setup runs on the event dispatch thread, as Swing requires. Recovered documents are
    // opened first, and a new document is made only when nothing else opened.
    SwingUtilities.invokeLater(() -> {
      FLApplication app = new FLApplication(FLRes.r.get("fl.flying.logic"));
      app.splash();
      app.processDocumentQueue(false);
      for (String path : args) {
        app.openDocumentFromFile(path);
      }
      if (app.documents().isEmpty()) {
        app.newDocument();
      }
    });
  }
}
