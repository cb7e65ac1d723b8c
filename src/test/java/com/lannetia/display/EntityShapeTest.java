package com.lannetia.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EntityShapeTest {
  /** The bold date font is the date font in bold, at the date font's size. */
  @Test
  void thePreferredDateFontIsTheDateFontInBold() {
    assertTrue(EntityShape.getPreferDateFont().isBold());
    // Only boldness and size are compared, not the font family.
    assertEquals(EntityShape.getDateFont().getSize(), EntityShape.getPreferDateFont().getSize());
  }
}
