package com.lorrerel.app;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

/** The pages that Help > Licence and Help > Credits show. */
class HelpPagesTest {
  @Test
  void licenceAndCreditsPagesAreFound() {
    // Both pages are looked up by base name and extension for the current language; null here
    // leaves the Help item with nothing to show.
    assertNotNull(AbstractApplication.getRootResourceForLocaleLanguage("license", "html"));
    assertNotNull(AbstractApplication.getRootResourceForLocaleLanguage("credits", "html"));
  }
}
