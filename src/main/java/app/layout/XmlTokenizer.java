package app.layout;

/**
 * Reads the tags of an XML text one after the other; text between tags, comments and processing
 * instructions are passed over.
 */
public class XmlTokenizer {
  private final String text;
  private int pos;

  public XmlTokenizer(String text) {
    this.text = text;
  }

  /** The inside of the next tag, between its angle brackets, or null at the end of the text. */
  public String nextTag() {
    while (true) {
      int open = text.indexOf('<', pos);
      if (open < 0) {
        pos = text.length();
        return null;
      }
      // Comments are skipped whole, so a '>' inside one does not end a tag. An unclosed comment
      // ends the text.
      if (text.startsWith("<!--", open)) {
        int end = text.indexOf("-->", open + 4);
        pos = end < 0 ? text.length() : end + 3;
        continue;
      }
      int close = text.indexOf('>', open + 1);
      if (close < 0) {
        pos = text.length();
        return null;
      }
      // The position moves past the tag before the '?' and '!' check, so skipped tags are not read
      // again.
      pos = close + 1;
      String tag = text.substring(open + 1, close).trim();
      // Declarations and processing instructions are consumed but not returned.
      if (!tag.startsWith("?") && !tag.startsWith("!")) return tag;
    }
  }
}
