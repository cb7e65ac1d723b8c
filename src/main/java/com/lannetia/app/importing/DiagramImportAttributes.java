/*
 * Holds the three project-import switches in a map, with defaults set by the constructor, and
 * copies them to and from a Preferences node under the same key strings.
 */
package com.lannetia.app.importing;

import java.util.HashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/** Settings for importing a diagram from a project file; all values are Booleans. */
public class DiagramImportAttributes extends HashMap<String, Object> {
  public static final String NEW_DOCUMENT = "NewDocument";
  public static final String IMPORT_PM_DOMAIN = "ImportPMDomain";
  public static final String INCLUDE_IMPLICIT_TOP_GROUP = "IncludeImplicitTopGroup";

  public DiagramImportAttributes() {
    put(NEW_DOCUMENT, true);
    put(IMPORT_PM_DOMAIN, true);
    put(INCLUDE_IMPLICIT_TOP_GROUP, false);
  }

  public static void saveToPreferences(Preferences prefs, DiagramImportAttributes attrs) {
    for (String key : new String[] { NEW_DOCUMENT, IMPORT_PM_DOMAIN, INCLUDE_IMPLICIT_TOP_GROUP }) {
      // Each value must be a Boolean; a missing value fails at unboxing, and another type fails at
      // the cast.
      prefs.putBoolean(key, (Boolean) attrs.get(key));
    }
    try {
      // Pushes the values to the backing store now; a failure is only printed.
      prefs.sync();
    } catch (BackingStoreException e) {
      e.printStackTrace();
    }
  }

  public static DiagramImportAttributes loadFromPreferences(Preferences prefs) {
    DiagramImportAttributes attrs = new DiagramImportAttributes();
    for (String key : new String[] { NEW_DOCUMENT, IMPORT_PM_DOMAIN, INCLUDE_IMPLICIT_TOP_GROUP }) {
      // The constructor's default is used for any key the node lacks.
      attrs.put(key, prefs.getBoolean(key, (Boolean) attrs.get(key)));
    }
    return attrs;
  }
}
