/*
 * Converts styled note text to and from a small HTML subset. On read, the markup is parsed with
 * the XML DOM parser, and ReaderStyleState walks the tree, inserting each text node with the style
 * built up from its enclosing tags over the editor font. On write, a range goes to
 * DocumentWriterStyleState, which emits one tagged span per character run. Links travel as URL
 * values under LINK, built from href text by the static URI helpers. In a pane, the kit also turns
 * link clicks into hyperlink events.
 */
package com.lorrerel.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads and writes styled notes as simple, well-formed HTML: &lt;b&gt;, &lt;i&gt;, &lt;u&gt;,
 * &lt;strike&gt;, &lt;font face size color&gt;, &lt;a href&gt; and &lt;br/&gt; inside
 * &lt;html&gt;&lt;body&gt;. Text that does not start with '&lt;' is read as plain text. Styles equal
 * to the editor font are not written. Links are kept in the LINK character attribute as URLs;
 * INVALID_LINK marks text that was a link and no longer is.
 */
public class RHTMLEditorKit extends StyledEditorKit {
  private static final long serialVersionUID = 1L;

  /** The character attribute holding a run's link. */
  public static final Object LINK = new Object() {
    @Override
    public String toString() {
      return "link";
    }
  };

  /** The LINK value of text that is not a link. */
  public static final URL INVALID_LINK = makeInvalidLink();

  private static final Color LINK_COLOR = new Color(0, 0, 238);

  private Font mEditorFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

  /**
   * http is a protocol every runtime supports, so the catch only turns the checked exception into
   * an unchecked one for the static initialiser.
   */
  private static URL makeInvalidLink() {
    try {
      return new URL("http", "invalid", "/");
    }
    catch (MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Compares with INVALID_LINK by identity, so only that one instance is excluded; null and
   * non-URL values are not links either.
   */
  static boolean isLink(Object link) {
    return link instanceof URL && link != INVALID_LINK;
  }

  /** The styled document notes are edited in. */
  public static class MyStyledDocument extends DefaultStyledDocument {
    private static final long serialVersionUID = 1L;

    /** Shows the links between start and end underlined in the link colour again. */
    public void fixupLinksInRange(int start, int end) {
      // Walks run by run; the max with pos + 1 makes every pass advance even if an element ends at
      // or before pos. Merging (replace false) adds underline and colour and keeps LINK and the
      // other attributes.
      for (int pos = start; pos < end; ) {
        Element run = getCharacterElement(pos);
        if (isLink(run.getAttributes().getAttribute(LINK))) {
          SimpleAttributeSet look = new SimpleAttributeSet();
          StyleConstants.setUnderline(look, true);
          StyleConstants.setForeground(look, LINK_COLOR);
          // Clipped so a run reaching past end is restyled only up to end.
          int runEnd = Math.min(run.getEndOffset(), end);
          setCharacterAttributes(pos, runEnd - pos, look, false);
        }
        pos = Math.max(pos + 1, run.getEndOffset());
      }
    }

    /** Points every link at the given address instead, keeping the link text. */
    public void redactLinks(String address) throws MalformedURLException {
      // Built before the loop, so a malformed address throws with the document unchanged; all
      // redacted runs then share this one URL instance.
      URL redacted = new URL(address);
      for (int pos = 0; pos < getLength(); ) {
        Element run = getCharacterElement(pos);
        if (isLink(run.getAttributes().getAttribute(LINK))) {
          SimpleAttributeSet link = new SimpleAttributeSet();
          link.addAttribute(LINK, redacted);
          // Only LINK is replaced; colour, underline and the text stay as they were.
          setCharacterAttributes(pos, run.getEndOffset() - pos, link, false);
        }
        pos = Math.max(pos + 1, run.getEndOffset());
      }
    }
  }

  /**
   * Puts the text of an HTML DOM into a document from a position on, each run in the style of
   * the tags around it over the base font.
   */
  public static class ReaderStyleState {
    /**
     * Public so read can give plain text the same base family and size the markup path uses.
     */
    public final String defaultFontFamily;
    public final int defaultFontSize;
    private final Document mDocument;
    /**
     * The document offset for the next text; it grows with every insert, so nodes land in document
     * order.
     */
    private int mPosition;

    public ReaderStyleState(Document document, int position, Font baseFont) {
      mDocument = document;
      mPosition = position;
      defaultFontFamily = baseFont.getFamily();
      defaultFontSize = baseFont.getSize();
    }

    public void parseDom(Node node) throws BadLocationException {
      SimpleAttributeSet base = new SimpleAttributeSet();
      StyleConstants.setFontFamily(base, defaultFontFamily);
      StyleConstants.setFontSize(base, defaultFontSize);
      parse(node, base);
    }

    /**
     * Depth-first walk: text and CDATA go in with the inherited style, while comments, processing
     * instructions and other node kinds are skipped along with their content.
     */
    private void parse(Node node, SimpleAttributeSet style) throws BadLocationException {
      if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
        String text = node.getNodeValue();
        mDocument.insertString(mPosition, text, style);
        mPosition += text.length();
        return;
      }
      if (node.getNodeType() != Node.ELEMENT_NODE && node.getNodeType() != Node.DOCUMENT_NODE)
        return;
      String tag = node.getNodeName().toLowerCase();
      if (tag.equals("br")) {
        // A line break takes the current style and ends the walk for that element.
        mDocument.insertString(mPosition++, "\n", style);
        return;
      }
      // The test is on the document offset, so text read at offset 0 gets no blank first line, but
      // reading into existing text at a later offset does start with a newline.
      if ((tag.equals("p") || tag.equals("div")) && mPosition > 0)
        mDocument.insertString(mPosition++, "\n", style);
      // A copy per element keeps a tag's style to its own descendants: in <b>x</b>y, y is not
      // bold.
      SimpleAttributeSet inner = new SimpleAttributeSet(style);
      applyTag(tag, node, inner);
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        parse(child, inner);
    }

    /**
     * Tags not listed, such as html, body or span, add no style, but parse still reads their
     * children.
     */
    private static void applyTag(String tag, Node node, SimpleAttributeSet style) {
      switch (tag) {
        case "b":
        case "strong":
          StyleConstants.setBold(style, true);
          break;
        case "i":
        case "em":
          StyleConstants.setItalic(style, true);
          break;
        case "u":
          StyleConstants.setUnderline(style, true);
          break;
        case "s":
        case "strike":
          StyleConstants.setStrikeThrough(style, true);
          break;
        case "font": {
          String face = attribute(node, "face");
          if (face != null)
            StyleConstants.setFontFamily(style, face);
          String size = attribute(node, "size");
          if (size != null) {
            try {
              // The number is used directly as a point size, which is what the writer emits.
              StyleConstants.setFontSize(style, Integer.parseInt(size.trim()));
            }
            catch (NumberFormatException e) {
              // a size that is not a number leaves the size as it was
            }
          }
          String color = attribute(node, "color");
          if (color != null) {
            try {
              StyleConstants.setForeground(style, Color.decode(color.trim()));
            }
            catch (NumberFormatException e) {
              // a colour that is not #rrggbb leaves the colour as it was
            }
          }
          break;
        }
        case "a": {
          String href = attribute(node, "href");
          try {
            // A missing href stores INVALID_LINK. An href that fails to become a URI or URL does
            // too, but because href is present, the text is still underlined in the link colour
            // below.
            style.addAttribute(LINK, href != null ? makeURL(stringToURI(href)) : INVALID_LINK);
          }
          catch (Exception e) {
            style.addAttribute(LINK, INVALID_LINK);
          }
          if (href != null) {
            StyleConstants.setUnderline(style, true);
            StyleConstants.setForeground(style, LINK_COLOR);
          }
          break;
        }
        default:
          break;
      }
    }

    private static String attribute(Node node, String name) {
      Node attribute = node.getAttributes() != null ? node.getAttributes().getNamedItem(name) : null;
      return attribute != null ? attribute.getNodeValue() : null;
    }
  }

  /** Writes a styled document, or part of it, as the HTML the reader reads. */
  public static class DocumentWriterStyleState {
    private final StyledDocument mDocument;
    private final Font mBaseFont;
    private final int mStart;
    private final int mEnd;

    public DocumentWriterStyleState(StyledDocument document, Font baseFont) {
      this(document, baseFont, 0, document.getLength());
    }

    DocumentWriterStyleState(StyledDocument document, Font baseFont, int start, int end) {
      mDocument = document;
      mBaseFont = baseFont;
      mStart = start;
      mEnd = end;
    }

    public void generate(Writer out) throws IOException {
      out.write("<html><body>");
      try {
        // Runs are clipped to [mStart, mEnd). For example, with a bold run "Hello" (0–5) and a
        // plain run " world" (5–11), writing from 3 to 8 gives bold "lo" then " wo".
        for (int pos = mStart; pos < mEnd; ) {
          Element run = mDocument.getCharacterElement(pos);
          int runEnd = Math.min(run.getEndOffset(), mEnd);
          writeRun(out, run.getAttributes(), mDocument.getText(pos, runEnd - pos));
          pos = Math.max(pos + 1, runEnd);
        }
      }
      catch (BadLocationException e) {
        // generate declares only IOException, so a bad offset is wrapped.
        throw new IOException(e);
      }
      out.write("</body></html>");
    }

    private void writeRun(Writer out, AttributeSet style, String text) throws IOException {
      // Opening tags are appended and closing ones prepended, so they nest as
      // <a><font><b>text</b></font></a>.
      StringBuilder open = new StringBuilder();
      StringBuilder close = new StringBuilder();
      Object link = style.getAttribute(LINK);
      boolean isLink = isLink(link);
      if (isLink)
        wrap(open, close, "a href=\"" + escape(link.toString()) + "\"", "a");
      StringBuilder font = new StringBuilder();
      String family = StyleConstants.getFontFamily(style);
      // Family and size are written only when set on the run and different from the base font,
      // because the reader supplies the base itself.
      if (style.isDefined(StyleConstants.FontFamily) && !family.equals(mBaseFont.getFamily()))
        font.append(" face=\"").append(escape(family)).append('"');
      int size = StyleConstants.getFontSize(style);
      if (style.isDefined(StyleConstants.FontSize) && size != mBaseFont.getSize())
        font.append(" size=\"").append(size).append('"');
      Color color = StyleConstants.getForeground(style);
      // A link's own colour, like its underline below, is left out because the reader adds both
      // back from the href.
      if (style.isDefined(StyleConstants.Foreground) && !(isLink && LINK_COLOR.equals(color)))
        font.append(" color=\"").append(String.format("#%06x", color.getRGB() & 0xffffff)).append('"');
      if (font.length() > 0)
        wrap(open, close, "font" + font, "font");
      if (StyleConstants.isBold(style))
        wrap(open, close, "b", "b");
      if (StyleConstants.isItalic(style))
        wrap(open, close, "i", "i");
      if (StyleConstants.isUnderline(style) && !isLink)
        wrap(open, close, "u", "u");
      if (StyleConstants.isStrikeThrough(style))
        wrap(open, close, "strike", "strike");
      out.write(open.toString());
      // Escaping runs first, so the inserted <br/> tags are not escaped themselves.
      out.write(escape(text).replace("\n", "<br/>"));
      out.write(close.toString());
    }

    private static void wrap(StringBuilder open, StringBuilder close, String openTag, String closeTag) {
      open.append('<').append(openTag).append('>');
      close.insert(0, "</" + closeTag + ">");
    }

    private static String escape(String text) {
      // & is replaced first; replacing it later would turn the & of &lt; into &amp;lt;.
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
  }

  /** The font text without a font of its own is in. */
  public void setEditorFont(Font font) {
    mEditorFont = font;
  }

  @Override
  public String getContentType() {
    return "text/html";
  }

  @Override
  public Document createDefaultDocument() {
    // Panes using this kit get a MyStyledDocument, so fixupLinksInRange and redactLinks work on
    // their documents.
    return new MyStyledDocument();
  }

  /** A reader state for inserting into doc at pos, in the editor font. */
  public ReaderStyleState prepareDocForRead(Document doc, int pos) {
    return new ReaderStyleState(doc, pos, mEditorFont);
  }

  @Override
  public void read(Reader in, Document doc, int pos) throws IOException, BadLocationException {
    StringBuilder text = new StringBuilder();
    char[] buffer = new char[4096];
    // Reads to the end of the stream first, since the '<' test and the DOM parser need the whole
    // text.
    for (int n; (n = in.read(buffer)) > 0; )
      text.append(buffer, 0, n);
    ReaderStyleState state = prepareDocForRead(doc, pos);
    String markup = text.toString();
    // Leading whitespace is ignored by the test; plain text goes in as one run in the base font,
    // newlines included.
    if (!markup.trim().startsWith("<")) {
      SimpleAttributeSet plain = new SimpleAttributeSet();
      StyleConstants.setFontFamily(plain, state.defaultFontFamily);
      StyleConstants.setFontSize(plain, state.defaultFontSize);
      doc.insertString(pos, markup, plain);
      return;
    }
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Note text comes from documents: no external entities or DTDs are read.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      // &nbsp; is the only HTML entity rewritten: without a DTD an XML parser knows just the five
      // predefined entities, so it becomes its numeric form.
      org.w3c.dom.Document dom = builder.parse(new InputSource(new StringReader(markup.replace("&nbsp;", "&#160;"))));
      // Starts at the root element, so the html and body wrappers are walked as tags without
      // style.
      state.parseDom(dom.getDocumentElement());
    }
    catch (BadLocationException | IOException e) {
      // Insertion and stream errors pass through unchanged; parser setup and syntax errors are
      // wrapped in IOException below.
      throw e;
    }
    catch (Exception e) {
      throw new IOException(e);
    }
  }

  @Override
  public void write(Writer out, Document doc, int pos, int len) throws IOException, BadLocationException {
    // doc must be a StyledDocument; pos and len become the range [pos, pos + len).
    new DocumentWriterStyleState((StyledDocument) doc, mEditorFont, pos, pos + len).generate(out);
  }

  /** Clicking a link in a pane that is not being edited tells the pane's hyperlink listeners. */
  @Override
  public void install(final JEditorPane pane) {
    super.install(pane);
    pane.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // In an editable pane a plain click only moves the caret, and a Ctrl or Meta click follows
        // the link; a read-only pane follows a link on any click.
        if (pane.isEditable() && !e.isControlDown() && !e.isMetaDown())
          return;
        int pos = pane.viewToModel2D(e.getPoint());
        // viewToModel2D gives a negative value when the point maps to no position.
        if (pos < 0 || !(pane.getDocument() instanceof StyledDocument))
          return;
        Object link = ((StyledDocument) pane.getDocument()).getCharacterElement(pos).getAttributes().getAttribute(LINK);
        if (isLink(link))
          pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, (URL) link));
      }
    });
  }

  /** The URI the text names, with spaces and other characters not allowed in URIs escaped. */
  public static URI stringToURI(String text) throws URISyntaxException {
    StringBuilder escaped = new StringBuilder();
    // Each listed character and every non-ASCII one becomes its UTF-8 bytes as %XX. Other
    // characters, % included, stay as they are, so existing escapes survive: "my notes é" becomes
    // my%20notes%20%C3%A9.
    for (char c : text.trim().toCharArray()) {
      if (c == ' ' || c == '"' || c == '<' || c == '>' || c == '\\' || c == '^' || c == '`' || c == '{' || c == '|' || c == '}' || c > 127)
        for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8))
          escaped.append(String.format("%%%02X", b));
      else
        escaped.append(c);
    }
    return new URI(escaped.toString());
  }

  /**
   * A URI without a scheme is taken as a path relative to the document: notes.txt becomes
   * file:notes.txt, for which isRelativeFileURL returns true.
   */
  public static URL makeURL(URI uri) throws MalformedURLException {
    if (uri.isAbsolute())
      return uri.toURL();
    return new URL("file:" + uri.getRawSchemeSpecificPart());
  }

  public static URI makeURI(URL url) throws URISyntaxException {
    return url.toURI();
  }

  /** Whether the URL names a file by a path relative to the document, as file:notes.txt does. */
  public static boolean isRelativeFileURL(URL url) {
    return "file".equals(url.getProtocol()) && !url.getPath().startsWith("/");
  }

  /** The text with its %-escapes decoded; a '+' stays a '+'. */
  public static String decodeComponent(String text) {
    // URLDecoder would turn '+' into a space, so it is first escaped as %2B: a+b%20c gives a+b c.
    return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
  }
}
