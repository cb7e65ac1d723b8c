package com.lorrerel.app;

import com.lorrerel.ui.ActionResource;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.RMenu;
import com.lorrerel.ui.ResAction;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;

import javax.swing.Action;

/**
 * The Help menu. Its items come from makeAboutActions, which a subclass extends; addAboutActions
 * puts them in once the menu is in its bar.
 */
public class HelpMenu extends RMenu {
  private static final long serialVersionUID = 1L;
  private final String mApplicationName;

  public HelpMenu(String applicationName) {
    super(new ActionResource("app.menu.help", AppRes.r));
    mApplicationName = applicationName;
  }

  /** About the application, where the platform keeps it in the Help menu, and the update check. */
  public Action[] makeAboutActions() {
    Action check = new ResAction("app.menu.check.for.updates", AppRes.r) {
      @Override
      public void actionPerformed(ActionEvent e) {
        AbstractApplication.app().getVersionChecker().askForUpdateCheck(AbstractApplication.app().getTopWindow());
      }
    };
    // Disabled when there is no version checker, so the item cannot be chosen with nothing to
    // call.
    check.setEnabled(AbstractApplication.app().getVersionChecker() != null);
    // On other platforms About is shown somewhere else, so only the update check goes here.
    if (!Platform.getPlatform().isAboutInHelpMenu())
      return new Action[] { check };
    Action about = new ResAction("app.menu.about", AppRes.r) {
      @Override
      public void actionPerformed(ActionEvent e) {
        AbstractApplication.app().about();
      }
    };
    // The name is a MessageFormat pattern whose {0} takes the application name; a single quote in
    // it must be doubled.
    about.putValue(Action.NAME, MessageFormat.format((String) about.getValue(Action.NAME), mApplicationName));
    return new Action[] { about, check };
  }

  /**
   * Each call adds the items again, so call it once.
   */
  public void addAboutActions() {
    for (Action action : makeAboutActions())
      add(action);
  }
}
