/*
 * Applies character formatting and hyperlinks to styled text panes, and reports the formatting at
 * the selection back to a format menu. Requests arrive as string-keyed maps ("weight", "posture",
 * "underline", "fontsize", "bigger", "plain", "link" and so on), and makeMenuMap builds the same
 * keys from the document so a MyMenuListener can show the current state in the window's format
 * menu. Edits are not made at once: they are wrapped in a FocussingRunnable, which runs through
 * invokeLater if the pane already has focus, or otherwise requests focus and runs when focus is
 * gained. Link creation, change, removal and plain reset are packaged as LinkAction objects, with
 * the affected span widened to the whole run of characters carrying the same link value.
 * HyperlinkIdentifier watches insertions and links typed or pasted words that parse as absolute
 * URIs, and MyHyperlinkListener opens activated links, resolving relative file URLs against the
 * folder of the document's own file.
 */
package com.lorrerel.app;

import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.ui.InlineEditorManager;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.RHTMLEditorKit;
import com.lorrerel.ui.UiUtils;
import com.lorrerel.ui.filedialog.RFileDialog;
import com.lorrerel.xml.XML;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class StyledTextManager
{
    /**
     * Marker key placed in the pending attribute set when underline is switched off; run() removes
     * it before applying the set so it never reaches the document, and uses its presence to
     * trigger a link fix-up over the selection.
     */
    private static final String sUnderlineOffComment = "STM_UNDERLINEOFF";

    /**
     * Lower bound for both shrink paths, applied after flooring: 4 shrinks to floor(3.6) = 3 and
     * is raised back to 4.
     */
    private static final int MIN_FONT_SIZE = 4;

    /**
     * Bit flags for makeMenuMap's preSet mask, one per map key, so each key is put at most once
     * while scanning the range.
     */
    private static final int IS_BOLD = 1;
    private static final int IS_ITALIC = 2;
    private static final int IS_UNDERLINE = 4;
    private static final int IS_STRIKETHROUGH = 8;
    private static final int IS_LINK = 16;

    /**
     * Builds one SimpleAttributeSet from the keys present in the map and merges it into the pane's
     * character attributes on a later focused run, leaving absent keys untouched. An explicit
     * "fontsize" wins over "bigger"/"smaller". With no selection, a relative size is computed once
     * from the caret's input attributes and applied like any other attribute. With a selection,
     * each character is scaled from its own size, so mixed sizes stay mixed: sizes 12 and 10
     * become 14 and 11 when enlarged. Panes whose document is not MyStyledDocument are ignored.
     */
    public static void setFormatFontStyle(JTextPane textPane, HashMap<String, Object> formatAttributes)
    {
        if (!(textPane.getDocument() instanceof RHTMLEditorKit.MyStyledDocument))
        {
            return;
        }

        SimpleAttributeSet attrSet = new SimpleAttributeSet();
        // Caret input attributes give the base size for a relative change when nothing is
        // selected.
        AttributeSet inputAttrs = textPane.getCharacterAttributes();

        Boolean enlarge = Boolean.FALSE;
        Boolean shrink = Boolean.FALSE;

        Float weight = (Float) formatAttributes.get("weight");
        if (weight != null)
        {
            StyleConstants.setBold(attrSet,
                    weight.floatValue() == FormatMenu.WEIGHT_BOLD);
        }

        Float posture = (Float) formatAttributes.get("posture");
        if (posture != null)
        {
            StyleConstants.setItalic(attrSet,
                    posture.floatValue() == FormatMenu.POSTURE_OBLIQUE);
        }

        Integer underline = (Integer) formatAttributes
                .get("underline");
        if (underline != null)
        {
            // Only the value 1 turns underline on; any other value turns it off and also adds the
            // marker.
            StyleConstants.setUnderline(attrSet, (underline == 1));

            if (underline != 1)
            {
                attrSet.addAttribute(sUnderlineOffComment, sUnderlineOffComment);
            }
        }

        Boolean strikethrough = (Boolean) formatAttributes
                .get("strikethrough");
        if (strikethrough != null)
        {
            StyleConstants.setStrikeThrough(attrSet, strikethrough);
        }

        String fontFamily = (String) formatAttributes
                .get("fontfamily");
        if (fontFamily != null)
        {
            StyleConstants.setFontFamily(attrSet, fontFamily);
        }

        Integer fontSize = (Integer) formatAttributes
                .get("fontsize");
        // A given size skips the relative branch entirely, so "bigger" and "smaller" have no
        // effect alongside it.
        if (fontSize != null)
        {
            StyleConstants.setFontSize(attrSet, fontSize);
        }
        else
        {
            Boolean bigger = (Boolean) formatAttributes.get("bigger");
            enlarge = bigger != null && bigger;

            Boolean smaller = (Boolean) formatAttributes.get("smaller");
            // If both flags are set, enlarge wins and shrink stays false.
            shrink = !enlarge && smaller != null && smaller;

            // Without a selection the new size goes straight into attrSet and the flag is cleared,
            // so the per-character loop in run() is skipped; a caret in 12 point text yields
            // ceil(13.08) = 14.
            if ((enlarge || shrink) && textPane.getSelectionStart() == textPane.getSelectionEnd())
            {
                if (enlarge)
                {
                    StyleConstants.setFontSize(attrSet, biggerFontSize(StyleConstants.getFontSize(inputAttrs)));
                    enlarge = false;
                }
                else
                {
                    int newSize = smallerFontSize(StyleConstants.getFontSize(inputAttrs));
                    if (newSize < MIN_FONT_SIZE) newSize = MIN_FONT_SIZE;
                    StyleConstants.setFontSize(attrSet, newSize);
                    shrink = false;
                }
            }
        }

        Color fgColor = (Color) formatAttributes.get("fgcolor");
        if (fgColor != null)
        {
            StyleConstants.setForeground(attrSet, fgColor);
        }

        // The two flags count as work even though attrSet may be empty, because the selection case
        // applies sizes per character inside run().
        if (!attrSet.isEmpty() || enlarge || shrink)
        {
            // Copied into final locals so the anonymous runnable below can capture them.
            final Boolean goBigger = enlarge;
            final Boolean goSmaller = shrink;

            // The anonymous subclass overrides run(), and the FocussingRunnable constructor
            // schedules this instance, so the body executes later on the event thread once the
            // pane has focus.
            new FocussingRunnable(textPane)
            {
                @Override
                public void run()
                {
                    // Selection is read when the edit runs, not when it was requested, so focus
                    // changes in between decide the range.
                    int selStart = mPane.getSelectionStart();
                    int selEnd = mPane.getSelectionEnd();
                    Boolean underlineOff = false;
                    // The marker must be stripped before setCharacterAttributes, otherwise it
                    // would be stored as a character attribute.
                    if (attrSet.getAttribute(sUnderlineOffComment) != null)
                    {
                        underlineOff = true;
                        attrSet.removeAttribute(sUnderlineOffComment);
                    }
                    // Merging rather than replacing keeps every attribute the map did not mention.
                    mPane.setCharacterAttributes(attrSet, false /* replace */);

                    // if font size changed
                    if (goBigger || goSmaller)
                    {
                        DefaultStyledDocument doc = (DefaultStyledDocument) mPane
                                .getDocument();
                        // fontSize and lastPos describe the run of positions sharing one computed
                        // size; -1 means no run has started yet.
                        int fontSize = -1;
                        int lastPos = -1;
                        int pos = selStart;

                        // Consecutive positions with the same new size are grouped into one
                        // document call: sizes 12, 12, 10, 10 under enlarge become 14, 14, 11, 11
                        // and are written as two calls, (0, 2, 14) and (2, 2, 11).
                        while (pos < selEnd)
                        {
                            Element charElt = doc.getCharacterElement(pos);
                            AttributeSet attrs = charElt.getAttributes();

                            int oldSize = StyleConstants.getFontSize(attrs);
                            int newSize = 0;

                            if (goBigger)
                            {
                                newSize = biggerFontSize(oldSize);
                            }
                            else
                            {
                                newSize = smallerFontSize(oldSize);
                            }

                            // Same clamp as the caret-only branch.
                            if (newSize < MIN_FONT_SIZE) newSize = MIN_FONT_SIZE;

                            // if font size not equal to last size we set
                            // attribute to document
                            // and store new position
                            if (fontSize != newSize)
                            {
                                // A size change closes the previous run and writes it; nothing is
                                // written for the very first position.
                                if (lastPos != -1)
                                {
                                    SimpleAttributeSet attr = new SimpleAttributeSet();
                                    StyleConstants.setFontSize(attr, fontSize);
                                    doc.setCharacterAttributes(lastPos,
                                            pos - lastPos,
                                            attr /* attrs */, 
                                            false /* replace */);
                                }
                                lastPos = pos;
                                fontSize = newSize;
                            }
                            pos++;
                        }

                        // The last open run is never closed inside the loop, so it is written here
                        // up to the selection end.
                        if (lastPos < selEnd)
                        {
                            SimpleAttributeSet attr = new SimpleAttributeSet();
                            StyleConstants.setFontSize(attr, fontSize);
                            doc.setCharacterAttributes(lastPos,
                                    selEnd - lastPos, 
                                    attr /* attrs */, 
                                    false /* replace */);
                        }
                    } // if (goBigger || goSmaller)

                    // Once underline has been switched off, the styled document gets a pass over
                    // the selection through fixupLinksInRange.
                    if (underlineOff)
                    {
                        ((RHTMLEditorKit.MyStyledDocument) mPane.getDocument()).fixupLinksInRange(selStart, selEnd);
                    }
                } // run
            }; // FocussingRunnable
        }
        else
        {
            // Even when nothing is applied, focus returns to the pane.
            if (!textPane.hasFocus()) textPane.requestFocusInWindow();
        }
    }

    /**
     * Handles the "plain" request and link editing. With "plain" present, formatting is reset and
     * any link removed across the link run or selection. Otherwise a modal link dialog is shown.
     * OK with a non-empty URL either changes the existing link or inserts a new one, Remove drops
     * the link, and any other result does nothing. The caret counts as on an existing link only
     * when its input attributes carry a URL and the map's "link" entry is not TRUE.
     */
    public static void setFormatOtherStyle(JTextPane textPane, HashMap<String, Object> formatAttributes)
    {
        Boolean plain = (Boolean) formatAttributes.get("plain");

        Boolean onLink = (Boolean) formatAttributes.get("link");
        Object link = textPane.getCharacterAttributes().getAttribute(RHTMLEditorKit.LINK);
        // Only a URL value counts as a link; any other stored value is treated as no link.
        if (!(link instanceof URL)) link = null;
        int selStart = textPane.getSelectionStart();
        int selEnd = textPane.getSelectionEnd();
        int pos = textPane.getCaretPosition();

        if (plain != null)
        {
            sendChangeOrRemoveLinkAction(textPane, pos, selStart, selEnd, link,
                    null /* linkText */, null /* url */, true /* plain */);
        }
        else
        {
            boolean onExistingLink = (link != null && !Boolean.TRUE.equals(onLink));
            // For an existing link the dialog starts with the full link run's text and its URL;
            // otherwise it starts with the selected text and no URL.
            LinkPropertiesDialog dlg = new LinkPropertiesDialog(AbstractApplication.app().getTopJFrame(),
                    onExistingLink ? getLinkText(textPane, pos, link) : textPane.getSelectedText(),
                    onExistingLink ? (URL) link : null, onExistingLink);
            // Set before showing; the dialog's Remove button and its value listener set it back to
            // false.
            InlineEditorManager.setInModalDialog(true);
            // The dialog is modal, so this call blocks until it is hidden and the result can be
            // read straight after.
            dlg.setVisible(true);
            
            int result = dlg.getResult();

            // if OK Button pushed
            if (result == 0)
            {
                String linkText = dlg.getText();
                String url = dlg.getURL();

                // OK with an empty URL makes no edit and only refocuses the pane.
                if (url.length() > 0)
                {
                    // Empty link text falls back to the URL itself as the visible text.
                    if (linkText.length() == 0) linkText = url; // default
                    
                    if (onExistingLink)
                    {
                        sendChangeOrRemoveLinkAction(textPane, pos, selStart,
                            selEnd, link, linkText, url, false /* plain */);
                    }
                    else
                    {
                        // create a new LinkAction and send it to the swing
                        // thread to be executed later
                        LinkAction linkRunnable = new LinkAction(textPane, linkText, url, pos,
                                selStart, selEnd, -1, -1, false, false, false);
                        // tagStart and tagEnd of -1 send LinkAction into its insert branch, which
                        // replaces the selection with linkText and links it.
                        new FocussingRunnable(textPane, linkRunnable);
                    }
                }
                else
                {
                    textPane.requestFocusInWindow();
                }
            }
            // if we have old link and remove Button pushed
            else if (result == 1)
            {
                // A null linkText sets LinkAction's remove flag and, with no URL, leads to its
                // removal branch over the whole link run.
                sendChangeOrRemoveLinkAction(textPane, pos, selStart, selEnd, link,
                        null /* linkText */, null /* url */, false /* plain */);
            }
        }
    }

    /**
     * Rounds up so any positive size grows by at least one point: 1 becomes ceil(1.09) = 2 and 12
     * becomes 14.
     */
    private static int biggerFontSize(int oldSize)
    {
        return (int)Math.ceil(oldSize * 1.09);
    }

    /**
     * Rounds down so sizes always shrink: 10 becomes 9, and 4 becomes 3, which callers then clamp
     * to MIN_FONT_SIZE.
     */
    private static int smallerFontSize(int oldSize)
    {
        return (int)Math.floor(oldSize * 0.9);
    }

    /**
     * Finds the full text of the link under the caret by starting from the character element at
     * pos and extending backwards and forwards over neighbouring elements whose link value equals
     * link. Returns null if reading the text fails.
     */
    private static String getLinkText(JTextPane textPane, int pos, Object link)
    {
        Element linkElement = ((DefaultStyledDocument)textPane.getDocument()).getCharacterElement(pos);
        int tagStart = linkElement.getStartOffset();
        int tagEnd = linkElement.getEndOffset();

        // find start of link
        while (tagStart > 0)
        {
            // Element ending just before the current start; the scan stops at the first neighbour
            // with no link or a different one.
            Element prevElement = ((DefaultStyledDocument)textPane.getDocument()).getCharacterElement(tagStart-1);
            
            Object prevLink = prevElement.getAttributes().getAttribute(RHTMLEditorKit.LINK);
            if (prevLink == null || !prevLink.equals(link))
                break;
            
            linkElement = ((DefaultStyledDocument)textPane.getDocument()).getCharacterElement(tagStart-1);
            tagStart = linkElement.getStartOffset();
        }
        
        // find end of link
        while (tagEnd < linkElement.getDocument().getLength())
        {
            // Element starting at the current end; its end offset extends the span while its link
            // matches.
            linkElement = ((DefaultStyledDocument)textPane.getDocument()).getCharacterElement(tagEnd);
            
            Object nextLink = linkElement.getAttributes().getAttribute(RHTMLEditorKit.LINK);
            if (nextLink == null || !nextLink.equals(link))
                break;
            
            int newTagEnd = linkElement.getEndOffset();
            // Only reports an element that does not advance the end; the loop continues
            // regardless.
            if ( newTagEnd == tagEnd) {
                System.err.println("StyledTextManager.getLinkText, newTagEnd == tagEnd");
            }
            tagEnd = newTagEnd;
        }

        String text = null;
        try {
            // Any failure reading the span is swallowed and null is returned.
            text = textPane.getText(tagStart, tagEnd - tagStart);
        } catch (Exception e) {}
        return text;
    }

    /**
     * Works out the range a change, removal or plain reset applies to and schedules a LinkAction
     * for it. With a link, the range is the whole run of matching link characters around selStart,
     * found as in getLinkText; with no link it is just the selection. A null linkText marks the
     * action as a removal.
     */
    private static void sendChangeOrRemoveLinkAction(JTextPane textPane, int pos,
            int selStart, int selEnd, Object link, String linkText, String url,
            boolean isPlain)
    {
        // The link run is located from the selection start, which equals the caret when nothing is
        // selected.
        Element linkElement = ((DefaultStyledDocument)textPane.getDocument()).getCharacterElement(selStart);
        int tagStart = selStart;
        int tagEnd = selEnd;

        if (link != null)
        {

            tagStart = linkElement.getStartOffset();
            tagEnd = linkElement.getEndOffset();
            
            // find start of link
            while (tagStart > 0)
            {
                Element prevElement = ((DefaultStyledDocument)textPane.getDocument()).getCharacterElement(tagStart-1);

                Object prevLink = prevElement.getAttributes().getAttribute(RHTMLEditorKit.LINK);
                if (prevLink == null || !prevLink.equals(link))
                    break;
                
                linkElement = ((DefaultStyledDocument)textPane.getDocument()).getCharacterElement(tagStart-1);
                tagStart = linkElement.getStartOffset();
            }
            
            // find end of link
            while (tagEnd < linkElement.getDocument().getLength())
            {
                linkElement = ((DefaultStyledDocument)textPane.getDocument()).getCharacterElement(tagEnd);
                
                Object nextLink = linkElement.getAttributes().getAttribute(RHTMLEditorKit.LINK);
                if (nextLink == null || !nextLink.equals(link))
                    break;
                
                int newTagEnd = linkElement.getEndOffset();
                if ( newTagEnd == tagEnd) {
                    System.err.println("StyledTextManager.getLinkText, newTagEnd == tagEnd");
                }
                tagEnd = newTagEnd;
            }
            
        }

        // create a new LinkAction and send it to the swing thread to
        // be executed later
        LinkAction linkRunnable = new LinkAction(textPane, linkText, url,
                pos, selStart, selEnd, tagStart, tagEnd, linkText == null, false, isPlain);
        // The action runs on a later focused pass, not during this call.
        new FocussingRunnable(textPane, linkRunnable);
    }

    /**
     * Wraps plain text in an html body, encoding its special characters.
     * Text that already starts with an html tag is returned unchanged.
     */
    public static String convertToEditorText(String text)
    {
        // Null yields an empty html document rather than null.
        if (text == null) {
            return "<html><body></body></html>";
        }
    
        // The length test means text that is exactly "<html>" and nothing more is still wrapped as
        // plain text.
        if (text.length() > 6 && text.substring(0,6).toLowerCase().startsWith("<html>")) {
            return text;
        }
        
        return "<html><body>"+XML.encodeSpecialChars(text)+"</body></html>";
    }
    
    /**
     * Colours the text with a font tag. Unlike the single-argument form, null input returns null.
     * For html input only the first literal lowercase "<body>" and "</body>" are wrapped, so a
     * body tag with attributes or in capitals is left without colour. Plain text is encoded and
     * wrapped in a new html body.
     */
    public static String convertToEditorText(String text, ColorRGB color)
    {
        if (text == null) {
            return null;
        }
    
        if (text.length() > 6 && text.substring(0,6).toLowerCase().startsWith("<html>")) {
            return text.replaceFirst("\\<body\\>", "<body><font color='" + color.webColor() + "'>")
                       .replaceFirst("\\</body\\>", "</font></body>");
        }
        
        return "<html><body><font color='" + color.webColor() + "'>" + XML.encodeSpecialChars(text) + "</font></body></html>";
    }
    
    /**
     * Percent-decodes as UTF-8 (URLDecoder also turns '+' into a space); on any failure the input
     * is returned unchanged.
     */
    private static String decodeURL(String url)
    {
        try
        {
            url = URLDecoder.decode(url, "UTF-8");
        }
        catch (Exception e) {}
        
        return url;
    }
    
	/**
	 * The targeted flag becomes the listener's exclusive mode, in which it refreshes the menu even
	 * when other delegates are registered.
	 */
	public static MenuListener makeMenuListener(JTextPane textPane, boolean targeted) {
		return new MyMenuListener(textPane, targeted);
	}
	
	/**
	 * Only listeners made by makeMenuListener are registered; any other MenuListener is ignored.
	 */
	public static void autoAddListener(MenuListener listener, DocumentWindow window) {
		if (listener instanceof MyMenuListener) {
			((MyMenuListener)listener).autoAdd(window);
		}
	}
	
	public static void autoRemoveListener(MenuListener listener) {
		if (listener instanceof MyMenuListener) {
			((MyMenuListener)listener).autoRemove();
		}
	}
	/**
	 * Only a URL value counts; null or any other stored value reads as no link.
	 */
	private static boolean hasLinkSet(AttributeSet attrs)
	{
		return (attrs.getAttribute(RHTMLEditorKit.LINK) instanceof URL);
	}
	
	/**
	 * Builds a format map for the menu from the selection. With no selection it looks at the
	 * character before the caret, or the first character when the caret is at 0. Bold, italic,
	 * underline, strikethrough and link keys are present if any character in the range has the
	 * style and absent otherwise. Family, size and colour come from the first character only.
	 * Underline belonging to a link is not reported as underline.
	 */
	public static HashMap<String, Object> makeMenuMap(JTextComponent textComponent)
	{
		int selStart = textComponent.getSelectionStart();
		int selEnd = textComponent.getSelectionEnd();
		int pos = textComponent.getCaretPosition();
		// without a selection, look at the character left of the caret
		if (selStart == selEnd)
		{
			// Diagnostic only; processing continues with the selection start.
			if (selStart != pos) {
				System.err.println("StyledTextManager.makeMenuMap, start != pos");
			}
			if (selStart > 0) {
				selStart -= 1;
			}
			else {
				selEnd = selStart + 1;
			}
		}

		HashMap<String, Object> map = new HashMap<String, Object>();
		DefaultStyledDocument doc = (DefaultStyledDocument) textComponent
				.getDocument();
		
		// Bit mask of keys already put, using the IS_ flags.
		int preSet = 0;

		for (int pos2 = selStart; pos2 < selEnd; pos2++)
		{
			Element charElt = doc.getCharacterElement(pos2);
			AttributeSet attrs = charElt.getAttributes();

			if ((preSet & IS_BOLD) == 0 && StyleConstants.isBold(attrs))
			{
				map.put("weight", FormatMenu.WEIGHT_BOLD);
				preSet |= IS_BOLD;
			}

			if ((preSet & IS_ITALIC) == 0 && StyleConstants.isItalic(attrs))
			{
				map.put("posture", FormatMenu.POSTURE_OBLIQUE);
				preSet |= IS_ITALIC;
			}

			// Underline that comes with a link attribute is left out, so links do not show as
			// underlined text in the menu.
			if ((preSet & IS_UNDERLINE) == 0 && StyleConstants.isUnderline(attrs)
					&& !hasLinkSet(attrs))
			{
				map.put("underline", 1);
				preSet |= IS_UNDERLINE;
			}

			if ((preSet & IS_STRIKETHROUGH) == 0 && StyleConstants.isStrikeThrough(attrs))
			{
				map.put("strikethrough", Boolean.TRUE);
				preSet |= IS_STRIKETHROUGH;
			}
			
			// check is there any link
			if ((preSet & IS_LINK) == 0 && hasLinkSet(attrs))
			{
				map.put("link", Boolean.TRUE);
				preSet |= IS_LINK;
			}

			// Font family, size and colour describe only the first character of the range.
			if (pos2 == selStart)
			{
				String fontfamily = StyleConstants.getFontFamily(attrs);
				if (fontfamily == null)
				{
					fontfamily = textComponent.getFont().getFamily();
				}
				map.put("fontfamily", fontfamily);

				Integer fontsize = StyleConstants.getFontSize(attrs);
				if (fontsize == null)
				{
					fontsize = textComponent.getFont().getSize();
				}
				map.put("fontsize", fontsize);

				Color fgColor = StyleConstants.getForeground(attrs);
				if (fgColor == null)
				{
					fgColor = Color.BLACK;
				}
				map.put("fgcolor", fgColor);
			}
		}
		
		return map;
	}
    
    public static void openHyperLink(DocumentWindow window, URL url)
    {
        if (RHTMLEditorKit.isRelativeFileURL(url)) {

            try
            {
                // Decoded first so the spliced path holds plain characters before stringToURI
                // parses it again.
                String localPath = decodeURL(url.toString());
                String selfDir;
                
                String selfName = window.documentController().getFilePath();
                if (selfName != null && selfName.length() > 0) {

                    StringBuffer buffer = new StringBuffer("file://");

                    selfDir = new File(selfName).getParent();
                    
                    // A directory without a leading slash gets one, so the result still starts
                    // with three slashes.
                    if (!selfDir.startsWith("/")) {
                        buffer.append('/');
                    }
                    
                    buffer.append(selfDir);
                    buffer.append('/');
                    buffer.append(localPath.substring("file:".length()));
                    
                    url = RHTMLEditorKit.makeURL(RHTMLEditorKit.stringToURI(buffer.toString()));
                }
            }
            catch (Exception e) {}
        }
        
        if (!window.documentController().openURLInternally(url)) {
            Platform.getPlatform().launchURL(url.toString());
        }
    }
    
    /**
     * Each call adds a new listener; calling twice would open activated links twice.
     */
    public static void addHyperlinkListener(JTextPane pane, DocumentWindow window)
    {
        pane.addHyperlinkListener(new MyHyperlinkListener(window));
    }
    
    public static DocumentListener hyperlinkIdentifierFactory(JTextPane pane)
    {
        return new HyperlinkIdentifier(pane);
    }

    /**
     * Document listener that turns newly typed or pasted words into links when they read as
     * absolute URIs; removals and attribute changes are ignored.
     */
    static class HyperlinkIdentifier implements DocumentListener
    {
        JTextPane mTextPane;
        
        public HyperlinkIdentifier(JTextPane textPane)
        {
            mTextPane = textPane;
        }

        /**
         * The event length is the length of inserted text, not of the document. A single space
         * typed with no selection checks the word just before it; a longer insertion is scanned
         * word by word. Every edit is deferred to a LinkAction, since the document cannot be
         * changed while it is notifying listeners.
         */
        public void insertUpdate(DocumentEvent e)
        {
            /* check for hyperlinks inserted into the document and add 
               the appropriate attribute */

            int docLen = e.getLength();
            int offset = e.getOffset();
            int selStart = mTextPane.getSelectionStart();
            int selEnd = mTextPane.getSelectionEnd();

            try
            {
                // if a single whitespace character was inserted
                if (docLen == 1 && offset > 0 && selStart == selEnd)
                {
                    // check if this character is whitespace
                    char character = mTextPane.getText(offset, 1).charAt(0);

                    // Only a plain space triggers the check, not tabs or newlines; the word ends
                    // at offset - 1 and the caret goes just after the space.
                    if (character == ' ')
                    {
                        /* here we check, if this inserted whitespace ends a
                           text which could be interpreted as link. In this
                           case we add an attribute to the word*/
                        examine(offset - 1, offset + 1);
                    }
                }
                else if (docLen > 1)
                {
                    /* here we implement the case that copy & paste
                       inserted an area of text, which contains
                       hyper links */
                    //get the area which has been inserted
                    String text = mTextPane.getText(offset, docLen);
                    // Each word is examined by its last character, and the caret target is always
                    // the end of the insertion: "ab cd" inserted at 10 examines 11 (end of "ab")
                    // and then 14 (end of "cd"), both with caret target 15.
                    int pos = 0;

                    /* now we examine all words of the phrase seperated by
                       white spaces. The last word is checked on its own
                       because the area may end without a white space. */
                    while (pos < docLen)
                    {
                        int oldPos = pos;
                        pos = text.indexOf(" ", pos);

                        if (pos >= 0)
                        {
                            // if there is at least one character between the
                            // previous and the current whitespace
                            if (pos > oldPos)
                            {
                                // pos is the space, so pos - 1 is the last character of the word
                                // before it.
                                examine(offset + pos - 1, offset + docLen);
                            }
                            // Skips past the space; a run of spaces makes pos equal oldPos and
                            // examines nothing.
                            pos++;
                        }
                        else
                        {
                            // Last word, which need not be followed by a space.
                            examine(offset + docLen - 1, offset + docLen);
                            pos = docLen;
                        }
                    }
                }
            }
            catch (Exception ex)
            {}
        }

        public void removeUpdate(DocumentEvent e)
        {}

        public void changedUpdate(DocumentEvent e)
        {}

        /* examines the word ending at the character at endIndex and, if it
         * can be interpreted as a link, schedules setting the link attribute
         * on it. The caret is then placed at ptr. Returns true if a link was
         * found.
         */
        private boolean examine(int endIndex, int ptr)
        {
            try
            {
                // Trailing '.', ',', ';' or ':' is left outside the link by starting one character
                // earlier, so a word ending a sentence is linked without its full stop.
                char character = mTextPane.getText(endIndex, 1).charAt(0);
                int startIndex = endIndex;
                // check, if it is a punctuation character, which will not
                // be colored at the end of hyper links
                if (character == '.' || character == ',' || character == ';'
                        || character == ':')
                {
                    // there would be no character before this punctuation char
                    if (startIndex == 0)
                    {
                        return false;
                    }

                    // get the character before this punctuation character
                    startIndex -= 1;
                }

                // The word is searched only inside this character element, so text before an
                // attribute change in the same word is not part of it.
                Element charElt = ((DefaultStyledDocument)mTextPane
                        .getDocument()).getCharacterElement(startIndex);
                AttributeSet attrs = charElt.getAttributes();

                // detect, if this character has already an attribute to a link
                // ==> do not check further
                if ( attrs.getAttribute(RHTMLEditorKit.LINK) != null )
                {
                    return false;
                }

                // the character has no link attribute
                // so get the whole word for link interpreting
                int startOffset = charElt.getStartOffset();
                int endOffset = charElt.getEndOffset();

                String word = mTextPane.getText(startOffset, endOffset
                        - startOffset);

                int startPos = 0;
                int endPos = 0;

                // let's check if there is any content in the
                // String
                if (word != null)
                {
                    // Position inside the element's text; the word starts after the last space at
                    // or before it, or at the element start.
                    int pos = startIndex - startOffset;
                    // Find last whitespace
                    startPos = word.lastIndexOf(" ", pos);
                    // when whitespace has been found
                    if (startPos >= 0)
                    {
                        // increase by one to start after whitespace
                        startPos += 1;
                    }
                    else
                    {
                        // no whitespace; start from beginning of word
                        startPos = 0;
                    }

                    // the ending position should be the inserted whitespace
                    // startindex + 1
                    endPos = startIndex + 1 - startOffset;

                    // get the part of the word between initiated start and
                    // end position
                    String fragment = word.substring(startPos, endPos);

                    int colonIndex = fragment.indexOf(':');

                    // The colon must sit at index 2 or later, so a single-letter prefix such as
                    // "C:" is never linked; an absolute URI also needs a scheme.
                    if (colonIndex > 1)
                    {
                        // let's check if we got an interpretable link
                        if (RHTMLEditorKit.stringToURI(fragment).isAbsolute())
                        {
                            // The result is not kept; if makeURL throws, the catch below makes
                            // examine return false and no link is scheduled.
                            RHTMLEditorKit.makeURL(RHTMLEditorKit.stringToURI(fragment));

                            // create a new LinkAction and send it to
                            // the swing thread to be executed later
                            LinkAction linkRunnable = new LinkAction(mTextPane, null, fragment,
                                    ptr, -1, -1, startOffset + startPos, startOffset + endPos, false, true, false);
                            // autoLink=true selects LinkAction's first branch, which links exactly
                            // the fragment's span and then moves the caret to ptr.
                            new FocussingRunnable(mTextPane, linkRunnable);
                            return true;
                        }
                    }
                }
            }
            catch (Exception ex) {}

            return false;
        }
    }

    /**
     * Lets the inline editor reach the static methods through its proxy interface; each method
     * just delegates.
     */
    public static class StyledTextManagerProxy implements InlineEditorManager.StyledTextProxy
    {
        @Override
        public void setFormatFontStyle(JTextPane textPane, HashMap<String, Object> formatAttributes)
        {
            StyledTextManager.setFormatFontStyle(textPane, formatAttributes);
        }

        @Override
        public void setFormatOtherStyle(JTextPane textPane, HashMap<String, Object> formatAttributes)
        {
            StyledTextManager.setFormatOtherStyle(textPane, formatAttributes);
        }
        
        @Override
        public void autoRemoveListener(MenuListener listener)
        {
        	StyledTextManager.autoRemoveListener(listener);
        }
    }
	
	
	/**
	 * Refreshes the window's format menu from the pane when the menu opens. mWindow is only set by
	 * autoAdd, so autoAdd must run before menuSelected or autoRemove.
	 */
	static class MyMenuListener implements MenuListener {
		JTextPane mPane;
		DocumentWindow mWindow;
		boolean mExclusive;
		
		public MyMenuListener(JTextPane pane, boolean exclusive) {
			mPane = pane;
			mExclusive = exclusive;
		}
		
		public void autoAdd(DocumentWindow window) {
			mWindow = window;
			mWindow.getFormatMenu().addMenuListenerDelegate(this);
		}
		
		public void autoRemove() {
			mWindow.getFormatMenu().removeMenuListenerDelegate(this);
		}

		public void menuDeselected(MenuEvent e) {}

		public void menuCanceled(MenuEvent e) {}

		public void menuSelected(MenuEvent e) {

	        // A non-exclusive listener updates the menu only when it is the sole registered
	        // delegate, so several panes do not overwrite each other's state.
	        if (mExclusive || mWindow.getFormatMenu().getListenerCount() == 1) {
				HashMap<String, Object> map = StyledTextManager.makeMenuMap(mPane);
				mWindow.getFormatMenu().setFormat(map, mPane.isEditable());
	        }
		}
	}
    
    /**
     * Defers an edit until the pane has focus. With focus already present it is posted through
     * invokeLater; otherwise it waits for the next focus gain and runs inside that event, and if
     * focus never comes the edit never runs. The base run() only runs the LinkAction, if any;
     * subclasses override run() for other work.
     */
    private static class FocussingRunnable implements Runnable, FocusListener
    {
        JTextPane mPane;
        LinkAction mAction;
        
        public FocussingRunnable(JTextPane pane)
        {
            this(pane, null);
        }

        public FocussingRunnable(JTextPane pane, LinkAction action)
        {
            mPane = pane;
            mAction = action;
            if (mPane.hasFocus())
            {
                SwingUtilities.invokeLater(this);
            }
            else
            {
                mPane.addFocusListener(this);
                mPane.requestFocusInWindow();
            }
        }

        public void focusGained(FocusEvent arg0)
        {
            // Removed before running so the work happens once even if focus is gained again.
            mPane.removeFocusListener(this);
            run();
        }
        
        public void focusLost(FocusEvent arg0)
        {}
    
        public void run()
        {
            if (mAction != null) mAction.run();
        }
        
    }
    
    private static class MyHyperlinkListener implements HyperlinkListener
    {
        DocumentWindow mWindow;
        
        public MyHyperlinkListener(DocumentWindow window)
        {
            mWindow = window;
        }

        public void hyperlinkUpdate(HyperlinkEvent linkEvent)
        {
            // Only activation opens a link; hover enter and exit events are ignored.
            if (linkEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
            {
                URL url = linkEvent.getURL();
                openHyperLink(mWindow, url);
            }
        }
    }
    
    /**
     * One deferred link edit, chosen in run() in this order: autoLink links a detected span; a URL
     * with tagStart -1 inserts new linked text over the selection; a URL with text changes an
     * existing link run; anything else removes the link from the run, with plain also resetting
     * formatting. Offsets are captured when the action is built and checked against the document
     * length when it runs.
     */
    static class LinkAction implements Runnable
    {
        JTextPane pane;
        String text;
        String url;
        int pos;
        int selStart;
        int selEnd;
        int tagStart;
        int tagEnd;
        boolean remove;
        boolean autoLink;
        boolean plain;

        public LinkAction(JTextPane pane, String text, String url, int pos, int selStart,
                int selEnd, int tagStart, int tagEnd, boolean remove, boolean autoLink, boolean plain)
        {
            this.pane = pane;
            this.text = text;
            this.url = url;
            this.pos = pos;
            this.selStart = selStart;
            this.selEnd = selEnd;
            this.tagStart = tagStart;
            this.tagEnd = tagEnd;
            this.remove = remove;
            this.autoLink = autoLink;
            this.plain = plain;
        }

        public void run()
        {
            // A URL that cannot be parsed shows an error and aborts before any edit.
            URL uri = null;
            if(this.url != null)
            {
                try
                {
                    uri = RHTMLEditorKit.makeURL(RHTMLEditorKit.stringToURI(url));
                } catch (Exception ex)
                {
                    javax.swing.JOptionPane.showMessageDialog(null, url.toString()+"\n"+AppRes.r.get("app.is.not.valid.url"), AppRes.r.get("app.parsing.error"),
                                      javax.swing.JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }

            if (autoLink)
            {
                // check if one of the parts exceeds the length of the document
                int docLen = pane.getDocument().getLength();
                // The document may have changed since scheduling, so out-of-range offsets cancel
                // the action.
                if ( tagStart < 0 || tagStart > docLen || tagEnd < 0 || tagEnd > docLen || pos < 0 || pos > docLen)
                    return;

                // set the Attribute LINK to all elements from tagStart to
                // tagEnd, then move the caret to pos.
                SimpleAttributeSet linkAttr = new SimpleAttributeSet();
                // The URL object is stored as the link value, which is what the URL checks
                // elsewhere in this class look for.
                linkAttr.addAttribute(RHTMLEditorKit.LINK, uri);

                // we set this attribute, so that the user knows, that there
                // is a link
                StyleConstants.setUnderline(linkAttr, true /* underline */);

                pane.setSelectionStart(tagStart);
                pane.setSelectionEnd(tagEnd);
                pane.setCharacterAttributes(linkAttr, false /* replace */);
                pane.setCaretPosition(pos);
            }
            else if (url != null && tagStart == -1) {
                SimpleAttributeSet linkAttr = new SimpleAttributeSet();
                linkAttr.addAttribute(RHTMLEditorKit.LINK, uri);
                
                // we set this attribute, so that the user knows, that there
                // is a link
                StyleConstants.setUnderline(linkAttr, true /* underline */);
                
                // Replaces the current selection with the link text; selStart still marks where it
                // begins.
                pane.replaceSelection(text);

                int docLen = pane.getDocument().getLength();
                if ( selStart < 0 || selStart > docLen || selStart + text.length() > docLen)
                    return;
                
                pane.setSelectionStart(selStart);
                selEnd = selStart + text.length();
                pane.setSelectionEnd(selEnd);
                pane.setCharacterAttributes(linkAttr, false /* replace */);

                // clear the link attribute at the caret after the new link
                SimpleAttributeSet linkAttr2 = new SimpleAttributeSet();
                // Applied at an empty selection right after the link, this sets the pane's input
                // attributes so text typed next gets the non-URL link value and no underline
                // rather than continuing the link.
                linkAttr2.addAttribute(RHTMLEditorKit.LINK, RHTMLEditorKit.INVALID_LINK);
                
                StyleConstants.setUnderline(linkAttr2, false);
                
                pane.setSelectionStart(selEnd);
                pane.setCharacterAttributes(linkAttr2, false /* replace */);
            }
            else if (url != null && text != null) {
                // replace the text of the existing link and set the
                // new link on it, replacing its previous attributes

                SimpleAttributeSet linkAttr = new SimpleAttributeSet();
                linkAttr.addAttribute(RHTMLEditorKit.LINK, uri);

                // we set this attribute, so that the user knows, that there
                // is a link
                StyleConstants.setUnderline(linkAttr, true);

                int docLen = pane.getDocument().getLength();
                if ( tagStart < 0 || tagStart > docLen || tagEnd < 0 || tagEnd > docLen)
                    return;
                

                pane.setSelectionStart(tagStart);
                pane.setSelectionEnd(tagEnd);
                // The old link text is replaced first, then the new span is re-selected for the
                // attributes.
                pane.replaceSelection(text);
                
                pane.setSelectionStart(tagStart);
                pane.setSelectionEnd(tagStart + text.length());
                // replace=true drops all other attributes on the new text, leaving only the link
                // and underline.
                pane.setCharacterAttributes(linkAttr, true);
                
                // The caret is restored only if it still falls inside the rewritten span.
                if (pos >= 0 && pos < (tagStart + text.length())) {
                    pane.setCaretPosition(pos);
                }
            }
            else {

                int docLen = pane.getDocument().getLength();
                if ( tagStart < 0 || tagStart > docLen || tagEnd < 0 || tagEnd > docLen || 
                     selStart < 0 || selStart > docLen || selEnd < 0 || selEnd > docLen || 
                     pos < 0 || pos > docLen)
                    return;
                

            	SimpleAttributeSet linkAttr = new SimpleAttributeSet();
                // A non-URL link value with a merge overrides the existing URL, which a merge
                // without this key would keep.
                linkAttr.addAttribute(RHTMLEditorKit.LINK, RHTMLEditorKit.INVALID_LINK);

                StyleConstants.setUnderline(linkAttr, false);

                // Plain also resets style to the pane's own font family and size and black text.
                if (plain)
                {
                    StyleConstants.setBold(linkAttr, false);
                    StyleConstants.setItalic(linkAttr, false);
                    StyleConstants.setStrikeThrough(linkAttr, false);
                    StyleConstants.setFontSize(linkAttr, pane.getFont().getSize());
                    StyleConstants.setFontFamily(linkAttr, pane.getFont().getFamily());
                    StyleConstants.setForeground(linkAttr, Color.BLACK);
                }

                pane.setSelectionStart(tagStart);
                pane.setSelectionEnd(tagEnd);
                pane.setCharacterAttributes(linkAttr, false);

                // Selection and caret are put back as they were when the action was built.
                pane.setSelectionStart(selStart);
                pane.setSelectionEnd(selEnd);
                pane.setCaretPosition(pos);
            }
        } // run
    } // class LinkAction

    /**
     * Modal link editor laid out by a JOptionPane with OK, Remove and Cancel options. Remove is a
     * real button so it can be disabled when there is no link; OK and Cancel are plain strings
     * that JOptionPane turns into buttons. Any choice sets the option pane's value, whose change
     * hides the dialog and clears the inline editor's modal flag, and getResult maps that value to
     * a code.
     */
    private static class LinkPropertiesDialog extends JDialog
    {
    	JOptionPane optionPane;
        JTextField textField;
        JTextField urlField;
        JButton removeBtn;

        public LinkPropertiesDialog(Frame parent, String name, URL url, boolean hasLink)
        {
            super(parent, true /* modal */);
            setTitle(AppRes.r.get("app.hypertext.link.properties"));
            
            Box fieldBox = new Box(BoxLayout.X_AXIS);
            
            textField = new JTextField(30);
            textField.setText(name != null ? name : "");
            fieldBox.add(textField);

            // place a button in the text box, to copy the text to the url
            JButton button = new JButton("\u25bc");
            // Copies the link text into the URL field.
            button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    urlField.setText(textField.getText());
                }
            });
            fieldBox.add(button);

            Box box2 = new Box(BoxLayout.X_AXIS);
            urlField = new JTextField(30);
            // Starting text when there is no existing link.
            String urlText = "https://";
            if (url != null) {
                try {
                    // The existing URL is shown decoded; if conversion fails the default text
                    // stays.
                    urlText = decodeURL(RHTMLEditorKit.makeURI(url).toString());
                } catch (Exception e) {}
            }
            urlField.setText(urlText);
            box2.add(urlField);
            
            JButton browseBtn = new JButton(AppRes.r.get("app.browse"));
            browseBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    final Platform platform = Platform.getPlatform();
                    
                    // After the chosen file, the path is made relative to the front document's
                    // file when they share leading directories: document /a/b/doc.x and file
                    // /a/c/f.png give ../c/f.png, and a file beside the document gives just f.png.
                    final RFileDialog fileOpener = platform.getFileOpener(getRootPane(), null);
                    
                    fileOpener.askForLoadFile(getRootPane());
             
                    File file = fileOpener.getSelectedFile();
                    if (file != null) {
                        String urlString = file.toString();
                        String selfName = AbstractApplication.app().getTopDocument().documentController().getFilePath();
                        
                        if (selfName != null) {
                            // make filenames relative to current if they're on the same volume, but only if they have a common initial set of dirs
                            int commonPrefix = 0;
                            String separatorAsRegEx = platform.getSeparatorAsRegEx();
                            String[] selfFields = selfName.split(separatorAsRegEx);
                            String[] urlFields = urlString.split(separatorAsRegEx);
                        
                            while (commonPrefix < selfFields.length && commonPrefix < urlFields.length && 
                                    selfFields[commonPrefix].equals(urlFields[commonPrefix])) {
                                commonPrefix += 1;
                            }
                            // A leading empty field from an absolute path does not count as
                            // shared, so at least one real directory or volume must match;
                            // otherwise the absolute path is kept.
                            if (commonPrefix > (urlFields[0].length() == 0 ? 1 : 0)) {
                                // have the same volume and some init dirs are common: make path relative
                                // add "../" for all dirs in selfName not common to urlName
                                StringBuffer newName = new StringBuffer();

                                // Number of document directories below the common part; the last
                                // field is the document file itself.
                                int diffCount = selfFields.length - commonPrefix - 1;
                                
                                for (int i = 0; i < diffCount; i++) {
                                    if (i > 0) {
                                        newName.append(File.separator);
                                    }
                                    newName.append("..");
                                }
                                
                                for (int i = commonPrefix; i < urlFields.length; i++) {
                                    if (diffCount > 0 || i > commonPrefix) {
                                        newName.append(File.separator);
                                    }
                                    newName.append(urlFields[i]);
                                }
                                urlString = newName.toString();
                            }
                        }
                        urlField.setText(urlString);
                    }
                } // actionPerformed
            });
            box2.add(browseBtn);
            
            Object[] fields = new Object[]
            {
                    AppRes.r.get("app.link.text"), fieldBox, 
                    AppRes.r.get("app.link.url"),  box2
            };
            
            removeBtn = new JButton(AppRes.r.get("app.remove"));
            removeBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Setting the value fires the option pane's value change, which the listener
                    // below uses to hide the dialog.
                    optionPane.setValue(removeBtn);
                    optionPane.setVisible(false);
                    InlineEditorManager.setInModalDialog(false);
                }
                
            });
            
            // Remove only makes sense on an existing link.
            if (!hasLink) {
                removeBtn.setEnabled(false);
            }
            
            Object options[] = new Object[]
                    {
                    AppRes.r.get("app.ok"),
                    removeBtn,
                    AppRes.r.get("app.cancel")
                    };

            // options[0], the OK string, is the initial default button.
            optionPane = new JOptionPane(fields, JOptionPane.PLAIN_MESSAGE,
                    JOptionPane.YES_NO_CANCEL_OPTION, null /* customIcon */, options, options[0]);
            setContentPane(optionPane);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            
            optionPane.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    String prop = e.getPropertyName();
                    // The visibility check avoids hiding or clearing the flag again when the
                    // dialog is already closed.
                    if (isVisible()
                     && (e.getSource() instanceof JOptionPane)
                     && (prop.equals(JOptionPane.VALUE_PROPERTY))) {
                        setVisible(false);
                        InlineEditorManager.setInModalDialog(false);
                    }
                }
            });
    
            pack();
            UiUtils.centerWindow(this);
        }
        
        /**
         * Null gives -1, the OK string 0, the Remove button 1, and anything else 2;
         * setFormatOtherStyle acts only on 0 and 1.
         */
        int getResult()
        {
            Object result = optionPane.getValue();

            if (result == null)
            {
                return -1;
            }

            if (result.equals(AppRes.r.get("app.ok")))
            {
                return 0;
            }
            else if (result.equals(removeBtn))
            {
                return 1;
            }
            else
            {
                return 2;
            }
        }

        String getText()
        {
            return textField.getText();
        }

        String getURL()
        {
            return urlField.getText();
        }
    }
    
}
