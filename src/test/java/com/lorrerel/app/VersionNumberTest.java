/*
 * Checks that parsed version numbers order a d pre-release before a b pre-release, before the
 * release, before a three-part release, and that toString output parses back to an equal value.
 */
package com.lorrerel.app;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VersionNumberTest {
  @Test
  void preReleasesSortBeforeTheirReleaseAndParseRoundTrips() {
    VersionNumber d = VersionNumber.parse("5.1d2");
    VersionNumber b = VersionNumber.parse("5.1b1");
    VersionNumber r = VersionNumber.parse("5.1");
    VersionNumber p = VersionNumber.parse("5.1.1");
    assertTrue(d.compareTo(b) < 0);
    assertTrue(b.compareTo(r) < 0);
    assertTrue(r.compareTo(p) < 0);
    // 5.10 ranks above 5.9, so the parts compare as numbers, not as text.
    assertTrue(VersionNumber.parse("5.10").compareTo(VersionNumber.parse("5.9")) > 0);
    // The leading zero in 5.08 is ignored, giving the same value as the parts 5, 8 and 0.
    assertEquals(VersionNumber.parse("5.08"), new VersionNumber(5, 8, 0));
    assertEquals(p, VersionNumber.parse(p.toString()));
    // A lone major number is refused.
    assertThrows(IllegalArgumentException.class, () -> VersionNumber.parse("5"));
  }
}
