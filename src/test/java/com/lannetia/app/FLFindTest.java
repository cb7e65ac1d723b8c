/*
 * Checks that FLFind writes find options to a preferences node and reads them back, with defaults
 * when nothing is stored. A setting counts as on when the loaded attributes hold a value under its
 * attribute name, and as off when get returns null.
 */
package com.lannetia.app;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lorrerel.app.find.FindAttributes;

import java.util.UUID;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The find options are kept in the user's preferences between runs. */
class FLFindTest {
  /**
   * The random suffix gives each test its own node, because JUnit makes a new instance per test by
   * default, so tests never read one another's or the user's stored options.
   */
  private final Preferences node = Preferences.userRoot().node("lannetia-test-" + UUID.randomUUID());

  @AfterEach
  void removeNode() throws Exception {
    node.removeNode();
  }

  @Test
  void optionsAreStoredAndReadBack() {
    FindAttributes attrs = new FindAttributes();
    attrs.put(FindAttributes.StandardSettings.CASE_SENSITIVE.toAttributeName(), FindAttributes.StandardSettings.CASE_SENSITIVE);
    attrs.put(FLFind.FLFindSettings.SEARCH_RESOURCES.toAttributeName(), FLFind.FLFindSettings.SEARCH_RESOURCES);
    // SEARCH_TITLES is left out of attrs, so it is saved as off.
    FLFind.saveToPreferences(node, attrs);

    FindAttributes loaded = FLFind.loadFromPreferences(node);
    assertNotNull(loaded.get(FindAttributes.StandardSettings.CASE_SENSITIVE.toAttributeName()));
    assertNotNull(loaded.get(FLFind.FLFindSettings.SEARCH_RESOURCES.toAttributeName()));
    // Switched off and stored as off, titles stay off although they are searched by default.
    assertNull(loaded.get(FLFind.FLFindSettings.SEARCH_TITLES.toAttributeName()));
  }

  @Test
  void withNothingStoredTitlesAndAnnotationsAreSearched() {
    FindAttributes loaded = FLFind.loadFromPreferences(node);
    assertNotNull(loaded.get(FLFind.FLFindSettings.SEARCH_TITLES.toAttributeName()));
    assertNotNull(loaded.get(FLFind.FLFindSettings.SEARCH_ANNOTATIONS.toAttributeName()));
    assertNull(loaded.get(FLFind.FLFindSettings.SEARCH_ENTITYID.toAttributeName()));
  }
}
