/*
 * Checks how search settings change the way a search string is prepared and matched: a plain
 * search that is literal and ignores case, a case-sensitive search, whole-word matching, and
 * regular expressions alone and combined with whole words.
 */
package com.lorrerel.app.find;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.PatternSyntaxException;

import org.junit.jupiter.api.Test;

class FindAttributesTest {
  /**
   * Matching goes through prepareSearch first, so each case sees the search string in the form the
   * settings turn it into.
   */
  private static boolean matches(FindAttributes attrs, String search, String text) {
    return attrs.isMatch(attrs.prepareSearch(search), text);
  }

  private static FindAttributes with(FindAttributes.StandardSettings... settings) {
    FindAttributes attrs = new FindAttributes();
    for (FindAttributes.StandardSettings s : settings)
      attrs.put(s.toAttributeName(), s);
    return attrs;
  }

  @Test
  void plainSearchIsLiteralAndIgnoresCase() {
    FindAttributes plain = with();
    assertTrue(matches(plain, "a.b", "see A.B here"));
    // The dot is taken literally, so it does not match the x.
    assertFalse(matches(plain, "a.b", "axb"));
    assertFalse(matches(with(FindAttributes.StandardSettings.CASE_SENSITIVE), "cost", "Cost"));
  }

  @Test
  void wholeWordsAndRegularExpressions() {
    FindAttributes words = with(FindAttributes.StandardSettings.WHOLE_WORDS_ONLY);
    assertTrue(matches(words, "cat", "the cat."));
    assertFalse(matches(words, "cat", "concatenate"));
    // Word bounds still hold when the search ends in non-word characters such as plus signs.
    assertTrue(matches(words, "c++", "write c++ code"));

    FindAttributes regex = with(FindAttributes.StandardSettings.REGULAR_EXPRESSION, FindAttributes.StandardSettings.WHOLE_WORDS_ONLY);
    assertTrue(matches(regex, "ca[rt]", "a car"));
    // With whole words on, the match of car at the start of cartoon is rejected because the word
    // goes on.
    assertFalse(matches(regex, "ca[rt]", "cartoon"));
    // A malformed expression fails when it is prepared, before any text is matched.
    assertThrows(PatternSyntaxException.class, () -> regex.prepareSearch("ca[rt"));
  }
}
