/*
 * Tests that paper settings saved as strings are parsed into a page format, and that settings
 * built over a base keep the base's values wherever their own strings are empty or cannot be read.
 * Also tests that a clone changes apart from its source.
 */
package com.lannetia.app.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.print.PageFormat;
import java.awt.print.Paper;

import org.junit.jupiter.api.Test;

/** Paper settings as a document saves them, read back and layered over the defaults. */
class PrintPreferencesTest {
  @Test
  void savedStringsReadBackAndEmptyOnesKeepTheBase() throws Exception {
    PrintPreferences saved = new PrintPreferences(null, "A4", "595.0,842.0", "landscape", "36.0,18.0,36.0,54.0");
    assertFalse(saved.isDefaults());
    assertEquals(PageFormat.LANDSCAPE, saved.getPageFormat().getOrientation());
    // The paper is 842 points high, and its four margins add up to 72 points on each axis, so both
    // pairings give an imageable height of 842 - 72 = 770.
    assertEquals(770.0, saved.getPageFormat().getPaper().getImageableHeight(), 1e-9);

    // Three strings are empty and the margins string does not parse, so all four values come from
    // saved.
    PrintPreferences loaded = new PrintPreferences(saved, "", "", "", "not margins");
    assertEquals("A4", loaded.getSizeName());
    assertEquals("595.0,842.0", loaded.getPageSizeString());
    assertEquals("landscape", loaded.getOrienationString());
    assertEquals("36.0,18.0,36.0,54.0", loaded.getMarginsString());
    // With no base and only empty strings, nothing is set, so the result counts as defaults.
    assertTrue(new PrintPreferences(null, "", "", "", "").isDefaults());

    PrintPreferences copy = (PrintPreferences) loaded.clone();
    Paper letter = new Paper();
    // A new Paper is US letter size, so the copy now holds a different size from loaded.
    copy.set(letter, PageFormat.PORTRAIT, "Letter", false);
    // loaded still reports the A4 size, which shows that setting the clone left its source alone.
    assertEquals("595.0,842.0", loaded.getPageSizeString());
    assertEquals("portrait", copy.getOrienationString());
  }
}
