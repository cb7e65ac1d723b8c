/*
 * Builds an inspector panel that edits the title and the annotation note of the selected graph
 * element, and adds formatting buttons for the annotation text. Two GraphTextViewer instances are
 * created lazily and move text between their panes and the document through shuttle objects that
 * read and save titles or notes. Caret moves and edits in the annotation pane call
 * syncButtonsToSelection. That method caches the styling at the selection in the current* fields,
 * which the font and color dialogs start from and compare against. When the application is not
 * editable, both viewers are made read-only and the buttons stay disabled.
 */
package com.lannetia.app.inspectors;

import com.lorrerel.Res;
import com.lorrerel.app.AppRes;
import com.lorrerel.app.FormatMenu;
import com.lorrerel.app.StyledTextManager;
import com.lorrerel.app.fontdialog.RFontDialog;
import com.lorrerel.app.inspector.InspectorPane;
import com.lorrerel.app.inspector.InspectorPanel;
import com.lorrerel.graph.EID;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.ui.ActionResource;
import com.lorrerel.ui.InlineEditorManager;
import com.lorrerel.ui.RHTMLEditorKit;
import com.lorrerel.ui.ResAction;
import com.lorrerel.ui.ToggleAction;
import com.lorrerel.ui.UiUtils;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentWindow;
import com.lannetia.app.FLRes;
import com.lannetia.display.GraphTextViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultEditorKit;

import org.jetbrains.annotations.Nullable;

//----------------------------------------------------------------------------

public class TextInspector extends InspectorPanel {

//----------------------------------------------------------------------------

	private static Res bndl = FLRes.r;

	/**
	 * Shared application instance whose isEditable result decides whether the viewers get
	 * listeners and key bindings and whether the buttons can be enabled.
	 */
	private static FLApplication mApp = FLApplication.myApp();

	private static final Font ANNOTATION_FONT = new Font("SansSerif", Font.PLAIN, 12);
	private static final Font TITLE_FONT = new Font("SansSerif", Font.PLAIN, 12);

	/**
	 * setPanelHeight ignores any request below this height, so the panel can never shrink under
	 * 170.
	 */
	private static final int MIN_PANEL_HEIGHT = 170;
	/**
	 * Starting height, set by the constructor and recorded in currentHeight so that later resizes
	 * can be applied as a difference.
	 */
	private static final int DEFAULT_PANEL_HEIGHT = 220;

//----------------------------------------------------------------------------

	private int currentHeight;
	
	/**
	 * Style cache for the annotation selection, filled by syncButtonsToSelection: style holds
	 * Font.BOLD and Font.ITALIC bits, and family, size and color fall back to "Sans Serif", 12 and
	 * black when the selection reports none.
	 */
	private int currentFontStyle;
	private String currentFontFamily;
	private int currentFontSize;
	private Color currentFontColor;
	/**
	 * The link button sends the inverse of this cached value, not the button's own selected state.
	 */
	private boolean currentLinkExists;
	
	/**
	 * Built in makeButtonArea and null before it runs, which is why disableAllButtons checks for
	 * null first.
	 */
	private InspectorToggleButton boldButton;
	private InspectorToggleButton italicButton;
	private InspectorToggleButton underlineButton;
	private InspectorToggleButton strikethroughButton;
	private InspectorToggleButton linkButton;
	private InspectorButton biggerButton;
	private InspectorButton smallerButton;
	private InspectorButton fontsButton;
	private InspectorButton colorsButton;

	/**
	 * Connects the annotation viewer to the element notes: reads through noteForElement, saves
	 * through setNoteForElement, and allows text for every element.
	 */
	private GraphTextViewer.TextShuttle mAnnotationShuttle = new GraphTextViewer.TextShuttle() {

		@Nullable
		public String readText(FLDocument doc, EID eid) {
			return doc.noteForElement(eid, true);
		}

		public void saveText(FLDocument doc, String s, EID eid) {
			doc.setNoteForElement(s, eid);
		}

		public boolean isTextAllowed(FLDocument doc, EID eid) {
			return true;
		}
	};

	/**
	 * Connects the title viewer to element titles; text is allowed only where the document reports
	 * canElementHaveTitle.
	 */
	private GraphTextViewer.TextShuttle mTitleShuttle = new GraphTextViewer.TextShuttle() {

		@Nullable
		public String readText(FLDocument doc, EID eid) {
			return doc.titleForElement(eid);
		}

		public void saveText(FLDocument doc, String s, EID eid) {
			doc.setTitleForElement(s, eid);
		}

		public boolean isTextAllowed(FLDocument doc, EID eid) {
			return doc.canElementHaveTitle(eid);
		}
	};

	/**
	 * Text panes and viewers below are created on first use by their getters; the observers are
	 * kept in fields so each viewer's document-switch listener stays referenced.
	 */
	private JTextPane _annotationTextArea;
	private GraphTextViewer _annotationViewer;
	private NotificationObserver _annotationViewerSelDocChangeObserver;
	private JTextPane _titleField;
	private GraphTextViewer _titleViewer;
	private NotificationObserver _titleViewerSelDocChangeObserver;
	private JToggleButton _browseAnnotationButton;
	private Box _browseAnnotationBox;

//----------------------------------------------------------------------------

	public TextInspector(InspectorPane surfacePane, int visibility) {
		super(FLRes.r, "fl.inspector.text");
		mPane = surfacePane;
		mVisibility = visibility;

		// The order matters: the title and annotation viewers are built before makeButtonArea, so
		// a disableAllButtons call made while the annotation viewer is built finds no buttons and
		// returns early.
		setLayout(new BorderLayout());
		add(makeTitleArea(), BorderLayout.NORTH);
		add(makeAnnotationArea(), BorderLayout.CENTER);
		add(makeButtonArea(), BorderLayout.SOUTH);
		
		// Width 100 is only a preferred value; the height is what setPanelHeight later adjusts.
		setPreferredSize(new Dimension(100, DEFAULT_PANEL_HEIGHT));
		currentHeight = DEFAULT_PANEL_HEIGHT;

		// Registers with the pane only after all three areas exist.
		mPane.addInspectorPanel(this);
	}

//----------------------------------------------------------------------------

	private JComponent makeTitleArea() {
		Box row = new Box(BoxLayout.X_AXIS);
		row.add(getTitleViewer().getTextView());
		return row;
	}

	private JComponent makeAnnotationArea() {
		Box row = new Box(BoxLayout.X_AXIS);
		row.add(getAnnotationViewer().getTextView());
		row.add(getAnnotationTextEditBox());
		return row;
	}

	private JComponent makeButtonArea() {
		Box column = new Box(BoxLayout.Y_AXIS);
		// One Insets object is shared by every button in both rows.
		Insets insets = new Insets(6, 6, 6, 6);

		Box row = new Box(BoxLayout.X_AXIS);
		row.add(Box.createHorizontalGlue());

		// Each style toggle acts only when FLApplication.checkNotCrippled() returns true, and
		// sends the window a one-entry style map built from the style name and the button's
		// selected state.
		boldButton = new InspectorToggleButton(new ToggleAction(new ActionResource("fl.inspector.text.bold", FLRes.r)) {
			public void actionPerformed(ActionEvent ae) {
				if (FLApplication.checkNotCrippled()) {
					((InspectorSidebar)mPane).getWindow().setFormatFontStyle(FormatMenu.styleNamesToMap("bold", boldButton.isSelected()));
				}
			}
		});
		boldButton.setInsets(insets);
		// Non-focusable buttons do not take keyboard focus from the text pane when clicked.
		boldButton.setFocusable(false);
		row.add(boldButton);

		italicButton = new InspectorToggleButton(new ToggleAction(new ActionResource("fl.inspector.text.italic", FLRes.r)) {
			public void actionPerformed(ActionEvent ae) {
				if (FLApplication.checkNotCrippled()) {
					((InspectorSidebar)mPane).getWindow().setFormatFontStyle(FormatMenu.styleNamesToMap("italic", italicButton.isSelected()));
				}
			}
		});
		italicButton.setInsets(insets);
		italicButton.setFocusable(false);
		row.add(italicButton);
		
		underlineButton = new InspectorToggleButton(new ToggleAction(new ActionResource("fl.inspector.text.underline", FLRes.r)) {
			public void actionPerformed(ActionEvent ae) {
				if (FLApplication.checkNotCrippled()) {
					((InspectorSidebar)mPane).getWindow().setFormatFontStyle(FormatMenu.styleNamesToMap("underline", underlineButton.isSelected()));
				}
			}
		});
		underlineButton.setInsets(insets);
		underlineButton.setFocusable(false);
		row.add(underlineButton);
		
		strikethroughButton = new InspectorToggleButton(new ToggleAction(new ActionResource("fl.inspector.text.strikethrough", FLRes.r)) {
			public void actionPerformed(ActionEvent ae) {
				if (FLApplication.checkNotCrippled()) {
					((InspectorSidebar)mPane).getWindow().setFormatFontStyle(FormatMenu.styleNamesToMap("strikethrough", strikethroughButton.isSelected()));
				}
			}
		});
		strikethroughButton.setInsets(insets);
		strikethroughButton.setFocusable(false);
		row.add(strikethroughButton);
		
		linkButton = new InspectorToggleButton(new ToggleAction(new ActionResource("fl.inspector.text.link", FLRes.r)) {
			public void actionPerformed(ActionEvent ae) {
				if (FLApplication.checkNotCrippled()) {
					// Sends "link" as the opposite of currentLinkExists, so a selection with a
					// link removes it and one without a link adds it.
					HashMap atts = new HashMap();
					atts.put("link", Boolean.valueOf(!currentLinkExists));
					((InspectorSidebar)mPane).getWindow().setFormatOtherStyle(atts);
				}
			}
		});
		linkButton.setInsets(insets);
		linkButton.setFocusable(false);
		row.add(linkButton);
		
		row.add(Box.createHorizontalGlue());
		column.add(row);

		row = new Box(BoxLayout.X_AXIS);
		row.add(Box.createHorizontalGlue());

		// Bigger and smaller send a size map from FormatMenu.sizeNameToMap instead of a fixed
		// point size.
		biggerButton = new InspectorButton(new ResAction(new ActionResource("fl.inspector.text.bigger", FLRes.r)) {
			public void actionPerformed(ActionEvent ae) {
				if (FLApplication.checkNotCrippled()) {
					((InspectorSidebar)mPane).getWindow().setFormatFontStyle(FormatMenu.sizeNameToMap("bigger"));
				}
			}
		});
		biggerButton.setInsets(insets);
		biggerButton.setFocusable(false);
		row.add(biggerButton);

		smallerButton = new InspectorButton(new ResAction(new ActionResource("fl.inspector.text.smaller", FLRes.r)) {
			public void actionPerformed(ActionEvent ae) {
				if (FLApplication.checkNotCrippled()) {
					((InspectorSidebar)mPane).getWindow().setFormatFontStyle(FormatMenu.sizeNameToMap("smaller"));
				}
			}
		});
		smallerButton.setInsets(insets);
		smallerButton.setFocusable(false);
		row.add(smallerButton);
		
		fontsButton = new InspectorButton(new ResAction(new ActionResource("fl.inspector.text.fonts", FLRes.r)) {
			public void actionPerformed(ActionEvent ae) {
				if (FLApplication.checkNotCrippled()) {
					FLDocumentWindow docWindow = ((InspectorSidebar)mPane).getWindow();
					// The InlineEditorManager modal flag is set for exactly the duration of the
					// pickFont call and cleared once the dialog returns.
					InlineEditorManager.setInModalDialog(true);
					RFontDialog fontDialog = new RFontDialog(docWindow.getFrame());
					// The dialog opens on the cached family, style and size; okay is false when
					// the user cancels, and in that case nothing is sent.
					boolean okay = fontDialog.pickFont(currentFontFamily, currentFontStyle, currentFontSize);
					InlineEditorManager.setInModalDialog(false);
					
					if (okay) {
						// Only attributes that differ from the cache are put in the map. For
						// example, with a cached style of BOLD (1) and a chosen style of
						// BOLD|ITALIC (3), the bold bits match and the italic bits differ, so only
						// posture set to POSTURE_OBLIQUE is sent.
						HashMap atts = new HashMap(); 
						
						int fontSize = fontDialog.getFontSize();
						if (currentFontSize != fontSize) {
							atts.put("fontsize", Integer.valueOf(fontSize));
						}
						
						String fontFamily = fontDialog.getFontFamily();
						if (!currentFontFamily.equals(fontFamily)) {
							atts.put("fontfamily", fontFamily);
						}
						
						int fontStyle = fontDialog.getFontStyle();
						if ((currentFontStyle & Font.BOLD) != (fontStyle & Font.BOLD)) {
							atts.put("weight", ((fontStyle & Font.BOLD) != 0)
									? FormatMenu.WEIGHT_BOLD
									: FormatMenu.WEIGHT_REGULAR);
						}
						if ((currentFontStyle & Font.ITALIC) != (fontStyle & Font.ITALIC)) {
							atts.put("posture", ((fontStyle & Font.ITALIC) != 0)
									? FormatMenu.POSTURE_OBLIQUE
									: FormatMenu.POSTURE_REGULAR);
						}
						// An unchanged choice leaves the map empty and skips the formatting call
						// entirely.
						if (atts.size() > 0) {
							docWindow.setFormatFontStyle(atts);
						}
					}
				}
			}
		});
		fontsButton.setInsets(insets);
		fontsButton.setFocusable(false);
		row.add(fontsButton);

		colorsButton = new InspectorButton(new ResAction(new ActionResource("fl.inspector.text.color", FLRes.r)) {
			public void actionPerformed(ActionEvent ae) {
				if (FLApplication.checkNotCrippled()) {
					final FLDocumentWindow docWindow = ((InspectorSidebar)mPane).getWindow();
					// The chooser opens on the cached selection color.
					final JColorChooser choser = new JColorChooser(currentFontColor);
					// Both the OK and cancel listeners clear the modal flag. OK sends "fgcolor"
					// only when the picked color differs from currentFontColor.
					JDialog dialog = JColorChooser.createDialog(
							docWindow.getRootPane(),
							AppRes.r.getString("app.choose.text.color", "Choose Text Color"),
							true, choser,
							new ActionListener() {
									public void actionPerformed(ActionEvent ae) {
										InlineEditorManager.setInModalDialog(false);
										Color c = choser.getColor();
										if (!currentFontColor.equals(c)) {
											HashMap atts = new HashMap(); 
											atts.put("fgcolor", c);
											docWindow.setFormatFontStyle(atts);
										}
									}
							},
							new ActionListener() {
									public void actionPerformed(ActionEvent ae) {
										InlineEditorManager.setInModalDialog(false);
									}
							});
					// The flag is set before setVisible because a modal dialog blocks inside
					// setVisible until it is closed.
					InlineEditorManager.setInModalDialog(true);
					dialog.setVisible(true);
				}
			}
		});
		colorsButton.setInsets(insets);
		colorsButton.setFocusable(false);
		row.add(colorsButton);
		
		row.add(Box.createHorizontalGlue());
		column.add(row);

		disableAllButtons();
		
		return column;
	}

//----------------------------------------------------------------------------
//	Panel height
//----------------------------------------------------------------------------

	public boolean hasPanelHeight() {
		return true;
	}

	/**
	 * Requests under MIN_PANEL_HEIGHT are ignored. Otherwise the bounds grow by the difference
	 * from currentHeight: going from 220 to 300 adds 80 to the current bounds height. The
	 * preferred size is then updated and contentChanged is called.
	 */
	public void setPanelHeight(int newHeight) {
		if (newHeight < MIN_PANEL_HEIGHT) {
			return;
		}
		Rectangle bounds = getBounds();
		setBounds(bounds.x, bounds.y, bounds.width, bounds.height + newHeight - currentHeight);
		currentHeight = newHeight;
		setPreferredSize(new Dimension(100, currentHeight));
		contentChanged();
	}

	public int getPanelHeight() {
		return currentHeight;
	}

//----------------------------------------------------------------------------

	public JTextPane getAnnotationTextArea() {
		// The annotation pane uses an HTML editor kit, and a hyperlink listener tied to the
		// document window so links in notes can be followed.
		if (_annotationTextArea == null) {
			_annotationTextArea = new JTextPane();
			_annotationTextArea.setFont(ANNOTATION_FONT);
			_annotationTextArea.setEditorKit(new RHTMLEditorKit());
			StyledTextManager.addHyperlinkListener(_annotationTextArea, ((InspectorSidebar)mPane).getWindow());
			UiUtils.leftRightArrowInJTextComponentFix(_annotationTextArea);
			UiUtils.leftRightArrowInJTextComponentFix(_annotationTextArea);
		}

		return _annotationTextArea;
	}

	/**
	 * Builds the viewer on the window's current document with the annotation pane and shuttle. Its
	 * inner scroll pane, taken as component 0 of the text view, is set never to scroll
	 * horizontally.
	 */
	public GraphTextViewer getAnnotationViewer() {
		if (_annotationViewer == null) {
			FLDocumentWindow docWindow = ((InspectorSidebar)mPane).getWindow();
			_annotationViewer = new GraphTextViewer(
					docWindow.myDocumentController().myDocument(),
					getAnnotationTextArea(),
					true,
					0,
					mAnnotationShuttle);
			((JScrollPane)(_annotationViewer.getTextView().getComponent(0)))
					.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			// Registers with the window's undo system under the note-change names used for this
			// viewer.
			_annotationViewer.install(
					docWindow.getUndoSystem(),
					"NOTE_CHANGED",
					"NOTE_DEFAULT_FONT_CHANGED");
			_annotationViewer.setUserMessageMaker(makeUserMessageControl());
			_annotationViewer.addTrackChangesListener( StyledTextManager.hyperlinkIdentifierFactory(
					getAnnotationTextArea()));

			// Only an editable application wires button syncing, document switching and key
			// bindings; otherwise the viewer becomes read-only and the buttons stay disabled.
			if (mApp.isEditable()) {
				_annotationViewer.setCaretListener(new CaretListener() {
					public void caretUpdate(CaretEvent e) {
						// A caret dot of -1 is handled as no caret, so the buttons are cleared and
						// disabled instead of being read from a selection.
						if (e.getDot() == -1) {
							disableAllButtons();
						} else {
							syncButtonsToSelection();
						}
					}
				});
				
				// Edits also resync the buttons, so their state follows styling applied through
				// the formatting calls, not only caret moves.
				_annotationViewer.addTrackChangesListener(
						new DocumentListener() {
							public void insertUpdate(DocumentEvent e) { syncButtonsToSelection(); }
							public void removeUpdate(DocumentEvent e) { syncButtonsToSelection(); }
							public void changedUpdate(DocumentEvent e) { syncButtonsToSelection(); }
						});
				
				// When the window's selected document changes, the viewer is pointed at the
				// window's current document so notes come from it.
				_annotationViewerSelDocChangeObserver = new NotificationObserver() {
					public void observeNotification(Notification aNotification) {
						FLDocumentWindow docWindow = ((InspectorSidebar)mPane).getWindow();
						_annotationViewer.changeDocument(docWindow.myDocumentController().myDocument());
					}
				};
				NotificationCenter.defaultCenter().addObserver(_annotationViewerSelDocChangeObserver, "selectedDocumentChanged", docWindow, false);
				// The annotation pane gets only the Escape and Alt+Enter bindings; Tab and Enter
				// keep their normal editing behavior there.
				addTabEscAltEnterBindings(_annotationViewer, getAnnotationTextArea(), false);
			} else {
				_annotationViewer.setEditable(false);
				disableAllButtons();
			}
		}
		return _annotationViewer;
	}

	public JTextPane getTitleField() {
		if (_titleField == null) {
			_titleField = new JTextPane();
			_titleField.setFont(TITLE_FONT);
			UiUtils.leftRightArrowInJTextComponentFix(_titleField);
		}
		return _titleField;
	}

	/**
	 * Built like the annotation viewer but with the title pane and shuttle, and installed with no
	 * default-font notification name.
	 */
	public GraphTextViewer getTitleViewer() {
		if (_titleViewer == null) {
			FLDocumentWindow docWindow = ((InspectorSidebar)mPane).getWindow();
			_titleViewer = new GraphTextViewer(
					docWindow.myDocumentController().myDocument(),
					getTitleField(),
					false,
					42,
					mTitleShuttle);
			((JScrollPane)(_titleViewer.getTextView().getComponent(0)))
					.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			_titleViewer.install(docWindow.getUndoSystem(), "TITLE_CHANGED", null);

			if (mApp.isEditable()) {
				_titleViewerSelDocChangeObserver = new NotificationObserver() {
					public void observeNotification(Notification aNotification) {
						FLDocumentWindow docWindow = ((InspectorSidebar)mPane).getWindow();
						_titleViewer.changeDocument(docWindow.myDocumentController().myDocument());
					}
				};
				NotificationCenter.defaultCenter().addObserver(_titleViewerSelDocChangeObserver, "selectedDocumentChanged", docWindow, false);
				// The title field also gets Tab and Enter bindings that move focus to the
				// annotation pane.
				addTabEscAltEnterBindings(_titleViewer, getTitleField(), true);
			} else {
				_titleViewer.setEditable(false);
			}
		}
		return _titleViewer;
	}

//  Browse annotation button

	public JToggleButton getAnnotationTextEditButton() {
		// Both getters rely on createAnnotationTextEditButton, which sets the button and its box
		// together. Only the box getter also sets the enabled state from isEditable.
		if (_browseAnnotationButton == null) {
			createAnnotationTextEditButton();
		}
		return _browseAnnotationButton;
	}

	public Box getAnnotationTextEditBox() {
		if (_browseAnnotationBox == null) {
			createAnnotationTextEditButton();
			_browseAnnotationButton.setEnabled(mApp.isEditable());
		}
		return _browseAnnotationBox;
	}

	private JComponent createAnnotationTextEditButton() {
		_browseAnnotationBox = new Box(BoxLayout.Y_AXIS);

		_browseAnnotationButton = new JToggleButton(FLRes.r.getSVGIcon(FLRes.r.get("fl.menu.browse.annotation.iconPath"), 16.0f));
		// Selected means browse mode: the annotation pane becomes read-only, is repainted, and the
		// document's annotations-to-browse flag follows the toggle.
		_browseAnnotationButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				FLDocumentWindow docWindow = ((InspectorSidebar)mPane).getWindow();
				boolean isBrowse = (ie.getStateChange() == ItemEvent.SELECTED);
				JTextPane pane = getAnnotationTextArea();
				pane.setEditable(!isBrowse);
				pane.repaint();
				docWindow.myDocument().setAnnotationsToBrowse(isBrowse);
			}
		});
		_browseAnnotationButton.setSelectedIcon(FLRes.r.getSVGIcon(FLRes.r.get("fl.menu.browse.annotation.iconOnPath"), 16.0f));
		_browseAnnotationButton.setToolTipText(FLRes.r.get("fl.browse.annotation.tip"));
		_browseAnnotationButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		_browseAnnotationButton.setBorderPainted(false);
		_browseAnnotationButton.setContentAreaFilled(false);

		_browseAnnotationBox.add(_browseAnnotationButton);
		_browseAnnotationBox.add(Box.createVerticalGlue());

		return _browseAnnotationBox;
	}

//----------------------------------------------------------------------------

	private GraphTextViewer.UserMessage makeUserMessageControl() {
		// Shown when the viewer has no single element to show: an empty selection gives the
		// nothing-selected text, and any other size gives the multiple-selection text.
		return new GraphTextViewer.UserMessage() {
			public String getNoTextMessage(GraphTextViewer viewer) {
				return (viewer.getDocument().selection().size() == 0)
						? bndl.getBundle().getString("fl.nothing.selected")
						: bndl.getBundle().getString("fl.multiple.selection");
			}
		};
	}

	/**
	 * Reloads only viewers that have already been created, so a theme change never forces a lazy
	 * build.
	 */
	public void themeChanged() {
		if (_annotationViewer != null) {
			_annotationViewer.reloadText();
		}
		if (_titleViewer != null) {
			_titleViewer.reloadText();
		}
	}

//----------------------------------------------------------------------------

	public void disableAllButtons() {
		if (boldButton == null) {
			return;
		}
		
		boldButton.setSelected(false);
		boldButton.setEnabled(false);
		italicButton.setSelected(false);
		italicButton.setEnabled(false);
		underlineButton.setSelected(false);
		underlineButton.setEnabled(false);
		strikethroughButton.setSelected(false);
		strikethroughButton.setEnabled(false);
		linkButton.setSelected(false);
		linkButton.setEnabled(false);
		biggerButton.setEnabled(false);
		smallerButton.setEnabled(false);
		fontsButton.setEnabled(false);
		colorsButton.setEnabled(false);
	}

	/**
	 * In a non-editable application this returns at once and leaves the buttons disabled.
	 */
	public void syncButtonsToSelection() {
		if (!mApp.isEditable()) {
			return;
		}
		
		boldButton.setEnabled(true);
		italicButton.setEnabled(true);
		underlineButton.setEnabled(true);
		strikethroughButton.setEnabled(true);
		linkButton.setEnabled(true);
		
		// Reads the attribute map for the annotation pane's selection; each entry below is cast to
		// the type the formatting code stores for that key.
		HashMap atts = StyledTextManager.makeMenuMap(getAnnotationTextArea());
		
		// The style bits are rebuilt from zero on each call. Bold weight plus oblique posture
		// gives BOLD|ITALIC, which is 3.
		currentFontStyle = 0;
		
		Float weight = (Float)atts.get("weight");
		boolean boldSel = (weight != null && weight.floatValue() == FormatMenu.WEIGHT_BOLD);
		boldButton.setSelected(boldSel);
		if (boldSel) {
			currentFontStyle |= Font.BOLD;
		}
		
		Float posture = (Float)atts.get("posture");
		boolean italicSel = (posture != null && posture.floatValue() == FormatMenu.POSTURE_OBLIQUE);
		italicButton.setSelected(italicSel);
		if (italicSel) {
			currentFontStyle |= Font.ITALIC;
		}

		Integer underline = (Integer)atts.get("underline");
		// Underline shows as on only for the integer value 1; any other value or a missing key
		// leaves it off.
		boolean underlineSel = (underline != null && underline.intValue() == 1);
		underlineButton.setSelected(underlineSel);

		Boolean strikethrough = (Boolean)atts.get("strikethrough");
		boolean strikethroughSel = (strikethrough != null && strikethrough.booleanValue());
		strikethroughButton.setSelected(strikethroughSel);

		Boolean link = (Boolean)atts.get("link");
		currentLinkExists = (link != null && link.booleanValue());
		linkButton.setSelected(currentLinkExists);

		biggerButton.setEnabled(true);
		smallerButton.setEnabled(true);
		fontsButton.setEnabled(true);
		colorsButton.setEnabled(true);
		
		// Missing entries fall back to "Sans Serif", 12 and black, so the font and color dialogs
		// always have a starting value after a sync.
		currentFontFamily = (String)atts.get("fontfamily");
		if (currentFontFamily == null) {
			currentFontFamily = "Sans Serif";
		}
		
		Integer fontSize = (Integer)atts.get("fontsize");
		currentFontSize = (fontSize != null) ? fontSize.intValue(): 12;
		
		Color fontColor = (Color)atts.get("fgcolor");
		currentFontColor = (fontColor != null) ? fontColor: Color.BLACK;
	}

//----------------------------------------------------------------------------

	private void addTabEscAltEnterBindings(final GraphTextViewer viewer, final JTextPane field, boolean bTabAndReturnNeeded) {
		// Binds keys in the field's focused input map. With bTabAndReturnNeeded set, Tab moves
		// focus to the annotation pane, and Enter saves the viewer at once and then moves focus
		// there. Escape always saves at once.
		InputMap map = field.getInputMap(JComponent.WHEN_FOCUSED);
		ActionMap amap = field.getActionMap();
		String actionKey = null;
		if (bTabAndReturnNeeded) {
			actionKey = "tab";
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), actionKey);
			amap.put(actionKey,
				new AbstractAction() {
					public void actionPerformed(ActionEvent ae) {
						getAnnotationTextArea().requestFocusInWindow();
					}
				});
			actionKey = "enter";
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), actionKey);
			amap.put(actionKey,
				new AbstractAction() {
					public void actionPerformed(ActionEvent ae) {
						viewer.saveImmediately();
						getAnnotationTextArea().requestFocusInWindow();
					}
				});
		}
		actionKey = "escape";
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), actionKey);
		amap.put(actionKey,
				new AbstractAction() {
						public void actionPerformed(ActionEvent ae) {
							viewer.saveImmediately();
						}
				});
		// Alt+Enter is mapped to the standard insert-break action, so a line break can still be
		// typed where plain Enter has been rebound.
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.ALT_DOWN_MASK), DefaultEditorKit.insertBreakAction);
	}

//----------------------------------------------------------------------------
//	END OF CLASS
//----------------------------------------------------------------------------

}
