package app.layout;

import java.util.Properties;

/**
 * Reads tag names and attributes from an {@link XmlTokenizer}. An end tag is named with a leading
 * slash ("/PACKAGE"); a tag closed by "/>" is named without it.
 */
public class TagParser {
  private TagParser() {
  }

  /** Reads the next tag, puts its attributes into props and returns its name; null at the end. */
  public static String nextTag(XmlTokenizer tk, Properties props) {
    return parseTag(tk.nextTag(), props);
  }

  /** Puts the attributes of the given tag text into props and returns its name; null for null. */
  private static String parseTag(String tag, Properties props) {
    if (tag == null) return null;
    // A self-closing tag loses its slash so that neither the name nor the last value carries it;
    // callers check the raw text to tell it apart.
    if (tag.endsWith("/")) tag = tag.substring(0, tag.length() - 1).trim();
    // The name runs up to the first whitespace; for "/PACKAGE" it keeps the slash.
    int i = 0;
    while (i < tag.length() && !Character.isWhitespace(tag.charAt(i))) i++;
    String name = tag.substring(0, i);
    while (i < tag.length()) {
      // Each round reads one key=value pair. Text without a further '=' ends the loop and is
      // dropped.
      int eq = tag.indexOf('=', i);
      if (eq < 0) break;
      String key = tag.substring(i, eq).trim();
      int q = eq + 1;
      while (q < tag.length() && Character.isWhitespace(tag.charAt(q))) q++;
      if (q >= tag.length()) break;
      char quote = tag.charAt(q);
      // A quoted value runs to the matching quote, an unquoted one to the next whitespace. For
      // example, a=1 b='x y' gives a=1 and b=x y.
      int end = quote == '"' || quote == '\'' ? tag.indexOf(quote, q + 1) : q;
      if (end < 0) break;
      if (quote != '"' && quote != '\'') {
        while (end < tag.length() && !Character.isWhitespace(tag.charAt(end))) end++;
        props.setProperty(key, tag.substring(q, end));
      } else {
        props.setProperty(key, tag.substring(q + 1, end));
        // Moves past the closing quote so that the next key starts after it.
        end++;
      }
      i = end;
    }
    return name;
  }

  /**
   * Reads on to the tag of the given name and returns its attributes. For an end tag the tags of
   * the same name opened on the way are skipped with their own end tags. Empty properties if the
   * text ends first.
   */
  public static Properties parseProperties(XmlTokenizer tk, String name) {
    // Only a search for an end tag tracks nesting, by the name without its slash.
    String open = name.startsWith("/") ? name.substring(1) : null;
    int depth = 0;
    while (true) {
      Properties props = new Properties();
      String raw = tk.nextTag();
      String tag = parseTag(raw, props);
      if (tag == null) return new Properties();
      if (tag.equals(name) && depth == 0) return props;
      // A nested opening tag of that name raises the depth and its end tag lowers it, so inner
      // pairs are skipped. Self-closing tags open nothing.
      if (open != null && tag.equals(open) && !raw.endsWith("/")) depth++;
      else if (tag.equals(name)) depth--;
    }
  }
}
