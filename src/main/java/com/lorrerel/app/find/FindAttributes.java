package com.lorrerel.app.find;

import com.lorrerel.Attributes;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The options of a search, each kept under its attribute name while it is on. The standard ones
 * say how the searched-for text matches: exactly as typed or in any case, anywhere or as whole
 * words only, as plain text or as a regular expression; and whether the search runs while typing.
 */
public class FindAttributes extends Attributes {
  private static final long serialVersionUID = 1L;

  public enum StandardSettings {
    LIVE_SEARCH("app.find.live.search"),
    CASE_SENSITIVE("app.find.case.sensitive"),
    WHOLE_WORDS_ONLY("app.find.whole.words.only"),
    REGULAR_EXPRESSION("app.find.regular.expression");

    private final String mAttributeName;

    StandardSettings(String attributeName) {
      mAttributeName = attributeName;
    }

    public String toAttributeName() {
      return mAttributeName;
    }
  }

  public FindAttributes() {
  }

  private boolean isOn(StandardSettings setting) {
    // A setting is on when any value is stored under its name; the value itself is not looked at.
    return get(setting.toAttributeName()) != null;
  }

  /**
   * Turns the searched-for text into the matcher that isMatch takes.
   *
   * @throws PatternSyntaxException when it is to be a regular expression and is not a valid one
   */
  public Object prepareSearch(String searchString) throws PatternSyntaxException {
    // Plain text is quoted so characters such as "." or "(" match literally.
    String regex = isOn(StandardSettings.REGULAR_EXPRESSION) ? searchString : Pattern.quote(searchString);
    if (isOn(StandardSettings.WHOLE_WORDS_ONLY))
      regex = "(?<![\\p{L}\\p{N}_])(?:" + regex + ")(?![\\p{L}\\p{N}_])";
    // UNICODE_CASE makes non-ASCII letters match in any case too.
    int flags = isOn(StandardSettings.CASE_SENSITIVE) ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    return Pattern.compile(regex, flags);
  }

  /** Whether the text holds a match of the prepared search. */
  public boolean isMatch(Object preparedSearch, String text) {
    // find, not matches: a match anywhere in the text counts. Only a value from prepareSearch may
    // be passed in.
    return ((Pattern) preparedSearch).matcher(text).find();
  }
}
