package app.binding;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Finds the texts of a model's options in a resource bundle.
 */
public class ResourceLocator {
  private ResourceBundle bundle;

  /** Loads the bundle of that base name; throws MissingResourceException if there is none. */
  public void setBaseName(String baseName) {
    bundle = ResourceBundle.getBundle(baseName);
  }

  /** The text for the key, or null. */
  public String getString(String key) {
    try {
      // Before setBaseName succeeds every key gives null; a key the bundle lacks also gives null
      // instead of throwing.
      return bundle == null ? null : bundle.getString(key);
    } catch (MissingResourceException e) {
      return null;
    }
  }
}
