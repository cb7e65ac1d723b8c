package app.binding;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.net.URI;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The texts and help actions of the editors of a model. A key without a text stands for itself.
 */
public class BindingContext {
  private final ResourceLocator locator;

  public BindingContext(ResourceLocator locator) {
    this.locator = locator;
  }

  public String getString(String key) {
    String s = locator == null ? null : locator.getString(key);
    // A missing text, or a missing locator, gives back the key itself.
    return s != null ? s : key;
  }

  /** An action that opens the help page whose URL the key names, or null if there is none. */
  public Action getAction(String key) {
    final String url = locator == null ? null : locator.getString(key);
    if (url == null) {
      return null;
    }
    // The action's text is the text of the HELP key.
    return new AbstractAction(getString("HELP")) {
      public void actionPerformed(ActionEvent e) {
        try {
          Desktop.getDesktop().browse(new URI(url));
        } catch (Exception ex) {
          // A bad URI or a desktop that cannot browse is logged, and nothing is thrown to the
          // caller.
          app.util.DebugLog.log(ex);
        }
      }
    };
  }
}
