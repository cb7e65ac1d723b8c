package com.lannetia.display;

import com.lorrerel.ObjectUtils;
import com.lorrerel.app.StyledTextManager;
import com.lorrerel.graph.EID;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.ui.undo.UndoSystem;
import com.lannetia.app.FLDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Shows and edits one text of the selected element (its title or its note) in a text pane. The
 * text is read when the selection or the text changes and written back when the pane loses the
 * focus or on saveImmediately. With no single element selected, or one that takes no such text,
 * the pane is disabled and shows the user message instead.
 */
public class GraphTextViewer {
	/**
	 * Half transparent, so a watermark across a diagram leaves it readable; also the colours of
	 * the window's edition label.
	 */
	public static final Color REGISTERED_WATERMARK_COLOR = new Color(100, 100, 100, 128);
	/**
	 * The same transparency, in red.
	 */
	public static final Color UNREGISTERED_WATERMARK_COLOR = new Color(200, 0, 0, 128);

	/**
	 * Carries the text between the document and the viewer.
	 */
	public interface TextShuttle {
		String readText(FLDocument doc, EID eid);

		void saveText(FLDocument doc, String s, EID eid);

		boolean isTextAllowed(FLDocument doc, EID eid);
	}

	public interface UserMessage {
		String getNoTextMessage(GraphTextViewer viewer);
	}

	private FLDocument document;
	private final JTextPane textPane;
	private final boolean styled;
	private final TextShuttle shuttle;
	private final JPanel textView;
	/**
	 * Every observed notification reloads the text.
	 */
	private final NotificationObserver observer = notification -> reloadText();
	private UserMessage userMessageMaker;
	private boolean editable = true;
	private EID eid;
	private String loadedText;
	private CaretListener caretListener;

	/**
	 * @param styled whether the text is styled (HTML, through the pane's editor kit) rather than plain
	 * @param height the height of the view, or 0 to leave it to the layout
	 */
	public GraphTextViewer(FLDocument document, JTextPane textPane, boolean styled, int height, TextShuttle shuttle) {
		this.document = document;
		this.textPane = textPane;
		this.styled = styled;
		this.shuttle = shuttle;
		textView = new JPanel(new BorderLayout());
		JScrollPane scrollPane = new JScrollPane(textPane);
		// A height of 0 or less leaves the scroll pane's own preferred height.
		if (height > 0) {
			scrollPane.setPreferredSize(new Dimension(scrollPane.getPreferredSize().width, height));
		}
		textView.add(scrollPane, BorderLayout.CENTER);
		textPane.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Losing the focus is the usual moment an edit is written back.
				saveImmediately();
			}
		});
	}

	public JComponent getTextView() {
		return textView;
	}

	public FLDocument getDocument() {
		return document;
	}

	/**
	 * Starts following the document: the selection, and the notifications that the text and its
	 * default font changed (either may be null). The undo system records the edits the document
	 * makes when the text is saved, so the viewer adds none itself.
	 */
	public void install(UndoSystem undoSystem, String textChangedNotification, String fontChangedNotification) {
		NotificationCenter center = NotificationCenter.defaultCenter();
		center.addObserver(observer, FLDocument.SELECTION_CHANGED, null, false);
		if (textChangedNotification != null) {
			center.addObserver(observer, textChangedNotification, null, false);
		}
		if (fontChangedNotification != null) {
			center.addObserver(observer, fontChangedNotification, null, false);
		}
		// Loads the current selection at once, before any notification arrives.
		reloadText();
	}

	public void changeDocument(FLDocument newDocument) {
		if (newDocument != document) {
			// Saves first, so a pending edit goes to the document it was made in.
			saveImmediately();
			document = newDocument;
			reloadText();
		}
	}

	public void setUserMessageMaker(UserMessage userMessageMaker) {
		this.userMessageMaker = userMessageMaker;
	}

	public void addTrackChangesListener(DocumentListener listener) {
		textPane.getDocument().addDocumentListener(listener);
	}

	public void setCaretListener(CaretListener listener) {
		if (caretListener != null) {
			textPane.removeCaretListener(caretListener);
		}
		caretListener = listener;
		// Only one caret listener is kept; a new one replaces the last.
		textPane.addCaretListener(listener);
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		// The pane is editable only while an element is loaded, whatever the flag says.
		textPane.setEditable(editable && eid != null);
	}

	/**
	 * Shows the text of the single selected element that takes one, or the user message.
	 */
	public void reloadText() {
		// While the pane has the focus with an element loaded, a notification cannot replace the
		// text being typed.
		if (textPane.hasFocus() && eid != null) {
			return;
		}
		Set<EID> selection = document != null ? document.selection() : null;
		// An empty or multiple selection loads nothing.
		EID selected = (selection != null && selection.size() == 1) ? selection.iterator().next() : null;
		if (selected != null && !shuttle.isTextAllowed(document, selected)) {
			selected = null;
		}
		eid = selected;
		if (eid != null) {
			setPaneText(shuttle.readText(document, eid));
			loadedText = getPaneText();
			textPane.setEnabled(true);
		} else {
			setPaneText(userMessageMaker != null ? userMessageMaker.getNoTextMessage(this) : null);
			// With nothing loaded, saveImmediately returns at once, so the user message is never
			// saved.
			loadedText = null;
			textPane.setEnabled(false);
		}
		textPane.setEditable(editable && eid != null);
	}

	/**
	 * Writes the pane's text to the element if it changed since it was loaded. (A styled text
	 * differs in its markup from what the pane writes back, so the comparison is with what the
	 * pane made of the loaded text.)
	 */
	public void saveImmediately() {
		if (eid == null || !editable || document == null) {
			return;
		}
		String text = getPaneText();
		if (ObjectUtils.different(text, loadedText)) {
			// loadedText is updated first, so the same text is not saved twice.
			loadedText = text;
			// An empty pane saves null rather than an empty string. For styled text the length is
			// that of the visible text, so leftover markup still counts as empty.
			shuttle.saveText(document, textPane.getDocument().getLength() == 0 ? null : text, eid);
		}
	}

	public void setFormatFontStyle(HashMap<String, Object> fontAttributes) {
		StyledTextManager.setFormatFontStyle(textPane, fontAttributes);
	}

	public void setFormatOtherStyle(HashMap<String, Object> fontAttributes) {
		StyledTextManager.setFormatOtherStyle(textPane, fontAttributes);
	}

	private void setPaneText(String text) {
		if (styled) {
			read(textPane, text);
		} else {
			textPane.setText(text);
		}
	}

	private String getPaneText() {
		return styled ? write(textPane) : textPane.getText();
	}

	/**
	 * Reads into the pane's own document, so the listeners on it stay.
	 */
	private static void read(JTextPane pane, String text) {
		Document doc = pane.getDocument();
		try {
			// The old content is removed first, since the kit reads into the existing document at
			// offset 0.
			doc.remove(0, doc.getLength());
			pane.getEditorKit().read(new StringReader(StyledTextManager.convertToEditorText(text)), doc, 0);
		} catch (Exception e) {
			// unreadable text leaves the pane empty
		}
	}

	private static String write(JTextPane pane) {
		StringWriter writer = new StringWriter();
		try {
			pane.getEditorKit().write(writer, pane.getDocument(), 0, pane.getDocument().getLength());
		} catch (Exception e) {
			// If writing fails, whatever was written so far is returned.
			e.printStackTrace();
		}
		return writer.toString();
	}
}
