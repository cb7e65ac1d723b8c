/*
 * Builds a tabbed inspector panel for the document shown in the sidebar's window, with tabs for
 * document info fields, header and footer text, and project-management scheduling controls. Each
 * tab builder pushes a notification observer into observerPairs, and the constructor attaches
 * those pairs to the current document only after all tabs exist, so document notifications re-run
 * the matching sync method. User edits go back on focus loss, Enter, button clicks or dialog
 * callbacks, straight into observedDocument setters. When the window's selected document changes,
 * the observers move to the new document and syncInspector refreshes every tab. The
 * ignoreNotifications flag keeps programmatic spinner and checkbox updates from being written back
 * as user edits.
 */
package com.lannetia.app.inspectors;

import com.lorrerel.Res;
import com.lorrerel.app.inspector.InspectorPane;
import com.lorrerel.app.inspector.InspectorPanel;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.notification.NotificationPair;
import com.lorrerel.ui.ActionResource;
import com.lorrerel.ui.RMenuItem;
import com.lorrerel.ui.RPopupMenu;
import com.lorrerel.ui.ResAction;
import com.lorrerel.ui.UiUtils;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLRes;
import com.lannetia.app.project.CalendarEditorDialog;
import com.lannetia.app.project.CalendarEvent;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.ResourceCalendarDialog;
import com.lannetia.app.project.ResourceListDialog;
import com.lannetia.app.project.ScheduleBasis;
import com.lannetia.app.project.Workweek;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DocumentInspector extends InspectorPanel {
	/**
	 * Left, middle and right slots; syncFootersHeaders reads exactly indices 0 to 2 of the
	 * document's header and footer arrays.
	 */
	private static final int FIELD_HEADER_TOTAL = 3;
	private static final int FIELD_FOOTER_TOTAL = 3;
	public static final boolean SHOW_UUID = false;

	private static Font tabFont = new Font("SansSerif", Font.PLAIN, 10);
	private static Font labelFont = new Font("SansSerif", Font.PLAIN, 10);
	private static Res bndl = FLRes.r;
	private static FLApplication mApp = FLApplication.myApp();

	/**
	 * Set while this panel writes to the document or fills controls from it; only the hours
	 * spinner and workday checkbox listeners check it, so programmatic updates don't re-run
	 * validateWorkweekChanges.
	 */
	private boolean ignoreNotifications;

	private JTabbedPane mTabbedPane;
	/**
	 * Indexed by tab position to pick the panel-label tip, so the order must match the addTab
	 * order in makeTabbedPane; the project-management tab is last, so removing and re-adding it
	 * leaves the other indices unchanged.
	 */
	private static final String tabIds[] = { "info", "header", "footer", "pm" };

	private JTextField mAuthor;
	private JTextField mTitle;
	private JTextField mKeywords;
	private JTextField mComments;
	private JTextField mUuid;

	private JTextField mHeaderFields[] = new JTextField[FIELD_HEADER_TOTAL];
	private JTextField mFooterFields[] = new JTextField[FIELD_FOOTER_TOTAL];
	private JComponent mProjectManagementTab;
	private JTextField mStartDateField;
	private JTextField mEndDateField;
	private InspectorButton mDirectionBtn;
	/**
	 * Seven boxes; box i stands for bit i of the day mask built in validateWorkweekChanges.
	 */
	private JCheckBox[] mWorkdayCheckBoxes;
	private JSpinner mHoursSpinner;
	private JButton mStartHoursBtn;
	private JButton mEndHoursBtn;
	private Icon mBlankIcon;
	private Icon mNotAtStartIcon;
	private Icon mNotAtStartIconDisabled;
	private Icon mNotAtEndIcon;
	private Icon mNotAtEndIconDisabled;
	private FLDocument mObservedDocument;
	/**
	 * Spinner values for hours per day, where index i means 1 + i/4 hours; the spinner model,
	 * validateWorkweekChanges and syncWorkweek all rely on this mapping.
	 */
	public static Object[] mHourEntries;

	/**
	 * Events of the standard workweek captured by the last syncWorkweek, carried into each
	 * workweek that validateWorkweekChanges builds so that editing days or hours keeps them.
	 */
	private CalendarEvent[] mEvents;

	static {
		if (mHourEntries == null) {
			// Quarter-hour steps from 1:00 up to 23:45
			mHourEntries = new Object[23 * 4];

			// Entry i holds hour i/4 + 1 and minute (i%4)*15, padded to five characters: i = 0
			// gives " 1:00", i = 5 gives " 2:15", i = 91 gives "23:45".
			for (int i = 0; i < mHourEntries.length; ++i) {
				int h = i / 4 + 1;
				int m = (i % 4) * 15;
				mHourEntries[i] = (h < 10 ? " " : "") + h + ":" + (m < 10 ? "0" : "") + m;
			}
		}
	}

	/**
	 * Pairs pushed by the tab builders; they are attached to whichever document is
	 * observedDocument and moved as a group when it changes.
	 */
	private Vector<NotificationPair> observerPairs = new Vector<NotificationPair>();
	private FLDocument observedDocument;

	/**
	 * Locale's short date style, used both to show project dates and to parse typed ones, so
	 * display and input use the same format.
	 */
	private static final DateFormat startDateFormat = DateFormat.getDateInstance(DateFormat.SHORT,
			Locale.getDefault(Locale.Category.FORMAT));

	public DocumentInspector(InspectorPane pane, int visibility) {
		super(bndl, "fl.inspector.document");
		mPane = pane;
		mVisibility = visibility;

		setLayout(new BorderLayout());

		// Tabs are built first because their builders push the observer pairs that the following
		// lines attach to the document.
		mTabbedPane = makeTabbedPane();
		add(mTabbedPane, BorderLayout.CENTER);
		observedDocument = ((InspectorSidebar) mPane).getWindow().myDocument();

		NotificationPair.addObserversForObject(observerPairs, observedDocument);
		// Runs on the event thread: detaches the pairs from the old document, attaches them to the
		// window's current document, then refreshes all tabs.
		NotificationObserver documentObserver = (note) -> SwingUtilities.invokeLater(() -> {
			NotificationPair.removeObserversForObject(observerPairs, observedDocument);
			observedDocument = ((InspectorSidebar) mPane).getWindow().myDocument();
			NotificationPair.addObserversForObject(observerPairs, observedDocument);
			syncInspector();
		});

		NotificationCenter.defaultCenter().addObserver(documentObserver, "selectedDocumentChanged", ((InspectorSidebar) mPane).getWindow(),
				true);

		// The title resource is a format string whose %s receives the info tab's tip, since that
		// tab is selected first; the change listener in makeTabbedPane does the same for the other
		// tabs.
		String label = bndl.get("fl.inspector.document.title");
		String tip = bndl.get("fl.inspector." + tabIds[0] + ".tip");
		setPanelLabel(String.format(label, tip));

		mPane.addInspectorPanel(this);
	}

	private Icon getSVGIcon(String iconName) {
		return bndl.getSVGIcon(iconName, 16.0f);
	}

	/**
	 * Adds the four tabs in tabIds order, with an icon and tooltip but no title, and keeps the
	 * project-management tab in a field so syncProjectManagement can remove and re-add it.
	 */
	private JTabbedPane makeTabbedPane() {
		JTabbedPane tabbedPane = new MyTabbedPane();
		tabbedPane.setFont(tabFont);

		JComponent infoTab = makeInfoTab();
		Icon icon = getSVGIcon("DocumentInfo.svg");
		tabbedPane.addTab(null, icon, infoTab, bndl.get("fl.inspector.info.tip"));

		JComponent formatTab = makeHeaderTab();
		icon = getSVGIcon("DocumentHeader.svg");
		tabbedPane.addTab(null, icon, formatTab, bndl.get("fl.inspector.header.tip"));

		formatTab = makeFooterTab();
		icon = getSVGIcon("DocumentFooter.svg");
		tabbedPane.addTab(null, icon, formatTab, bndl.get("fl.inspector.footer.tip"));

		mProjectManagementTab = makeProjectManagementTab();
		icon = getSVGIcon("DocumentPM.svg");
		tabbedPane.addTab(null, icon, mProjectManagementTab, bndl.get("fl.inspector.pm.tip"));

		// Keeps the panel label in step with the selected tab by looking up its tip through
		// tabIds.
		tabbedPane.addChangeListener(e1 -> {
			JTabbedPane pane = (JTabbedPane) e1.getSource();
			int index = pane.getSelectedIndex();
			String label = bndl.get("fl.inspector.document.title");
			String tip = bndl.get("fl.inspector." + tabIds[index] + ".tip");
			setPanelLabel(String.format(label, tip));
		});

		return tabbedPane;
	}

	/**
	 * Refreshes every tab from observedDocument; each part returns early while the pane is locked.
	 */
	public void syncInspector() {
		syncDocumentInfo();
		syncFootersHeaders();
		syncProjectManagement();
	}

	/**
	 * The four fields share one pattern: text is written to the document only on permanent focus
	 * loss, so a temporary loss, such as focus moving to another window, commits nothing.
	 */
	private JComponent makeInfoTab() {
		Box box = new Box(BoxLayout.Y_AXIS);

		// Document author field --
		mAuthor = new JTextField();
		mAuthor.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent ev) {
				if (ev.isTemporary())
					return;
				ignoreNotifications = true;
				observedDocument.setAuthor(mAuthor.getText());
				ignoreNotifications = false;
			}

			public void focusGained(FocusEvent ev) {
			}
		});
		// Editability is read once here, when the field is built.
		mAuthor.setEnabled(mApp.isEditable());
		box.add(UiUtils.makeLabeledComponent(mAuthor, bndl.get("fl.inspector.info.author"), labelFont, BorderLayout.PAGE_START));

		box.add(Box.createVerticalStrut(4));

		// Document title field --
		mTitle = new JTextField();
		mTitle.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent ev) {
				if (ev.isTemporary())
					return;
				ignoreNotifications = true;
				observedDocument.setTitle(mTitle.getText());
				ignoreNotifications = false;
			}

			public void focusGained(FocusEvent ev) {
			}
		});
		mTitle.setEnabled(mApp.isEditable());
		box.add(UiUtils.makeLabeledComponent(mTitle, bndl.get("fl.inspector.info.title"), labelFont, BorderLayout.PAGE_START));

		box.add(Box.createVerticalStrut(4));

		// Document keyword field --
		mKeywords = new JTextField();
		mKeywords.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent ev) {
				if (ev.isTemporary())
					return;
				ignoreNotifications = true;
				observedDocument.setKeywords(mKeywords.getText());
				ignoreNotifications = false;
			}

			public void focusGained(FocusEvent ev) {
			}
		});
		mKeywords.setEnabled(mApp.isEditable());
		box.add(UiUtils.makeLabeledComponent(mKeywords, bndl.get("fl.inspector.info.keywords"), labelFont, BorderLayout.PAGE_START));

		box.add(Box.createVerticalStrut(4));

		// Document comments field --
		mComments = new JTextField();
		mComments.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent ev) {
				if (ev.isTemporary())
					return;
				ignoreNotifications = true;
				observedDocument.setComments(mComments.getText());
				ignoreNotifications = false;
			}

			public void focusGained(FocusEvent ev) {
			}
		});
		mComments.setEnabled(mApp.isEditable());
		box.add(UiUtils.makeLabeledComponent(mComments, bndl.get("fl.inspector.info.comments"), labelFont, BorderLayout.PAGE_START));

		// Any DOCUMENT_INFO_CHANGED from the observed document reloads all four fields, replacing
		// text typed but not yet committed.
		NotificationObserver listener = (note) -> syncDocumentInfo();
		NotificationPair.pushNotificationPair(observerPairs, "DOCUMENT_INFO_CHANGED", listener);
		return UiUtils.wrapInBorderLayout(box, BorderLayout.NORTH);
	}

	/**
	 * These accessors only touch the text fields; the document itself is updated by the focus
	 * listeners, not by setAuthor and the other setters.
	 */
	public String getAuthor() {
		return mAuthor.getText();
	}

	public void setAuthor(String author) {
		mAuthor.setText(author);
	}

	public String getTitle() {
		return mTitle.getText();
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public String getKeywords() {
		return mKeywords.getText();
	}

	public void setKeywords(String keywords) {
		mKeywords.setText(keywords);
	}

	public String getComments() {
		return mComments.getText();
	}

	public void setComments(String comments) {
		mComments.setText(comments);
	}

	public void setGuid(String guid) {
	}

	/**
	 * Copies the four document properties into the fields; while the pane is locked the fields are
	 * left as they are.
	 */
	private void syncDocumentInfo() {
		if (mPane.isLocked())
			return;

		setAuthor(observedDocument.getAuthor());
		setTitle(observedDocument.getTitle());
		setKeywords(observedDocument.getKeywords());
		setComments(observedDocument.getComments());

	}

	/**
	 * Builds left, middle and right header slots at indices 0 to 2 of mHeaderFields; the false
	 * argument makes their focus listeners write headers.
	 */
	private JComponent makeHeaderTab() {
		int fieldIndex;
		Box box = new Box(BoxLayout.Y_AXIS);
		fieldIndex = 0;

		box.add(makeHeaderFooterPanel(mHeaderFields, fieldIndex, "fl.left", false));
		++fieldIndex;
		box.add(Box.createVerticalStrut(4));
		box.add(makeHeaderFooterPanel(mHeaderFields, fieldIndex, "fl.middle", false));
		++fieldIndex;
		box.add(Box.createVerticalStrut(4));
		box.add(makeHeaderFooterPanel(mHeaderFields, fieldIndex, "fl.right", false));

		// This one observer reloads both headers and footers, so makeFooterTab registers none of
		// its own.
		NotificationObserver headerNotificationObserver = (note) -> syncFootersHeaders();
		NotificationPair.pushNotificationPair(observerPairs, "HEADERS_FOOTERS_CHANGED", headerNotificationObserver);

		return UiUtils.wrapInBorderLayout(box, BorderLayout.NORTH);
	}

	private void syncFootersHeaders() {
		if (mPane.isLocked())
			return;
		// Expects the document to return at least three entries for both the header and the
		// footer.
		String[] values = observedDocument.getHeader();

		mHeaderFields[0].setText(values[0]);
		mHeaderFields[1].setText(values[1]);
		mHeaderFields[2].setText(values[2]);

		values = observedDocument.getFooter();

		mFooterFields[0].setText(values[0]);
		mFooterFields[1].setText(values[1]);
		mFooterFields[2].setText(values[2]);

	}
	/**
	 * Same layout as makeHeaderTab, filling mFooterFields; true makes their focus listeners write
	 * footers.
	 */
	private JComponent makeFooterTab() {
		int fieldIndex;
		Box box = new Box(BoxLayout.Y_AXIS);
		fieldIndex = 0;

		box.add(makeHeaderFooterPanel(mFooterFields, fieldIndex, "fl.left", true));
		++fieldIndex;
		box.add(Box.createVerticalStrut(4));
		box.add(makeHeaderFooterPanel(mFooterFields, fieldIndex, "fl.middle", true));
		++fieldIndex;
		box.add(Box.createVerticalStrut(4));
		box.add(makeHeaderFooterPanel(mFooterFields, fieldIndex, "fl.right", true));

		return UiUtils.wrapInBorderLayout(box, BorderLayout.NORTH);
	}

	/**
	 * Creates a labelled field with an Insert button on its east side and stores the field at
	 * mFields[index]; the sync argument becomes HeaderFooterFocusListener's isFooter flag.
	 */
	private JPanel makeHeaderFooterPanel(JTextField[] mFields, int index, String labelKey, boolean sync) {

		JTextField field = new JTextField();
		field.addFocusListener(new HeaderFooterFocusListener(index, sync));

		JPanel panel = UiUtils.makeLabeledComponent(field, bndl.get(labelKey), labelFont, BorderLayout.PAGE_START);
		InsertButton insertButton = new InsertButton(bndl.get("fl.insert"), field);
		// Each Insert button opens the shared insert menu anchored to itself, which tells the menu
		// which field to insert into.
		insertButton.addActionListener((ev) -> {
			if (FLApplication.checkNotCrippled()) {
				showInsertMenu((InsertButton) ev.getSource());
			}
		});

		field.setEnabled(mApp.isEditable());

		panel.add(insertButton, BorderLayout.EAST);

		mFields[index] = field;
		return panel;
	}

	/**
	 * The component is the popup's invoker, which showInsertMenu only ever sets to an
	 * InsertButton, so the cast holds.
	 */
	private void insertText(Component component, String key) {
		InsertButton insertButton = (InsertButton) component;
		insertButton.insertTextFromKey(key);
	}

	/**
	 * Built lazily on first use and shared by all six Insert buttons; the button in use is tracked
	 * through the popup's invoker.
	 */
	private JPopupMenu mInsertMenu = null;

	public void showInsertMenu(InsertButton component) {
		if (mInsertMenu == null) {
			mInsertMenu = new RPopupMenu();

			// Each item inserts the resource text for its token key into the invoking button's
			// field, replacing any selection.
			RMenuItem menuItem = new RMenuItem(bndl.get("fl.command.insert.document.name"), true);
			menuItem.addActionListener((ev) -> {
				if (FLApplication.checkNotCrippled()) {
					insertText(mInsertMenu.getInvoker(), "fl.token.document.name");
				}
			});
			mInsertMenu.add(menuItem);

			menuItem = new RMenuItem(bndl.get("fl.command.insert.author"), true);
			menuItem.addActionListener((ev) -> {
				if (FLApplication.checkNotCrippled()) {
					insertText(mInsertMenu.getInvoker(), "fl.token.author");
				}
			});
			mInsertMenu.add(menuItem);

			menuItem = new RMenuItem(bndl.get("fl.command.insert.title"), true);
			menuItem.addActionListener((ev) -> {
				if (FLApplication.checkNotCrippled()) {
					insertText(mInsertMenu.getInvoker(), "fl.token.title");
				}
			});
			mInsertMenu.add(menuItem);

			menuItem = new RMenuItem(bndl.get("fl.command.insert.page.number"), true);
			menuItem.addActionListener((ev) -> {
				if (FLApplication.checkNotCrippled()) {
					insertText(mInsertMenu.getInvoker(), "fl.token.page.number");
				}
			});
			mInsertMenu.add(menuItem);

			menuItem = new RMenuItem(bndl.get("fl.command.insert.page.of"), true);
			menuItem.addActionListener((ev) -> {
				if (FLApplication.checkNotCrippled()) {
					insertText(mInsertMenu.getInvoker(), "fl.token.page.of");
				}
			});
			mInsertMenu.add(menuItem);

			menuItem = new RMenuItem(bndl.get("fl.command.insert.date.printed"), true);
			menuItem.addActionListener((ev) -> {
				if (FLApplication.checkNotCrippled()) {
					insertText(mInsertMenu.getInvoker(), "fl.token.date.printed");
				}
			});
			mInsertMenu.add(menuItem);
		}

		// Rebinding the invoker on every show sends the next menu choice to this button's field.
		mInsertMenu.setInvoker(component);
		mInsertMenu.setLocation(component.getLocationOnScreen());
		final JPopupMenu menu = mInsertMenu;
		// Made visible on a later event-thread pass, after the current button action has finished.
		SwingUtilities.invokeLater(() -> menu.setVisible(true));
	}

	// Project management tab

	private JComponent makeProjectManagementTab() {
		// Lays out the start and end date fields with their hour buttons and the
		// schedule-direction toggle, then the workweek checkboxes and hours spinner, the dialog
		// buttons and the erase button; one observer is registered for both
		// PROJECT_MANAGEMENT_CHANGED and DID_LAYOUT.
		Box box = new Box(BoxLayout.Y_AXIS);

		Insets buttonInsets = new Insets(6, 6, 6, 6);

		// The hour buttons switch between the blank icon and the not-at-start or not-at-end icons;
		// sync() below compares icons by identity, so these same instances must be reused.
		mBlankIcon = bndl.getSVGIcon(bndl.get("fl.inspector.pm.blank.icon"), 20.0f);
		mNotAtStartIcon = bndl.getSVGIcon(bndl.get("fl.inspector.pm.not.at.start.icon"), 20.0f);
		mNotAtStartIconDisabled = bndl.getSVGIcon(bndl.get("fl.inspector.pm.not.at.start.icon"), 20.0f, null, true);
		mNotAtEndIcon = bndl.getSVGIcon(bndl.get("fl.inspector.pm.not.at.end.icon"), 20.0f);
		mNotAtEndIconDisabled = bndl.getSVGIcon(bndl.get("fl.inspector.pm.not.at.end.icon"), 20.0f, null, true);

		Box startLine = new Box(BoxLayout.X_AXIS);
		JPanel startDatePanel;

		// The placeholder text sizes the field, because a JTextField without a column count
		// prefers the width of its text; syncProjectManagement replaces it with the real date.
		mStartDateField = new JTextField("88/88/88");
		// One listener object handles Enter, focus, edits and Alt+arrow keys so that they all
		// share its changed and lastText state.
		StartDateListener dateListener = new StartDateListener(mStartDateField);
		mStartDateField.addActionListener(dateListener);
		mStartDateField.addFocusListener(dateListener);
		mStartDateField.getDocument().addDocumentListener(dateListener);
		mStartDateField.addKeyListener(dateListener);
		mStartDateField.setEnabled(mApp.isEditable());
		startDatePanel = UiUtils.makeLabeledComponent(mStartDateField, bndl.get("fl.inspector.pm.startDate"), labelFont,
				BorderLayout.PAGE_START);

		// Starts blank and disabled; syncProjectManagement enables it only when a non-zero start
		// time is shown and scheduling runs from the start date.
		mStartHoursBtn = new JButton(mBlankIcon);
		mStartHoursBtn.setBorder(new EmptyBorder(0, 0, 0, 0));
		mStartHoursBtn.setEnabled(false);
		mStartHoursBtn.addActionListener((ev) -> {
			if (FLApplication.checkNotCrippled(2)) {
				// Re-applies the window's current document's start date with null as the second
				// argument.
				FLDocument document = ((InspectorSidebar) mPane).getWindow().myDocument();
				document.setProjectStartDate((FLDate) document.getProjectStartDate(), null);
			}
		});
		startDatePanel.add(mStartHoursBtn, BorderLayout.EAST);
		startLine.add(startDatePanel);

		// Flips the document between START_DATE and END_DATE and updates enabling at once; the
		// direction icon itself is swapped in syncProjectManagement.
		ResAction action = new ResAction(new ActionResource("fl.pm.schedulebasis", FLRes.r)) {
			public void actionPerformed(ActionEvent e) {
				ignoreNotifications = true;
				if (FLApplication.checkNotCrippled(2)) {
					if (observedDocument.getScheduleBasis() == ScheduleBasis.START_DATE) {
						observedDocument.setScheduleBasis(ScheduleBasis.END_DATE);
					} else {
						observedDocument.setScheduleBasis(ScheduleBasis.START_DATE);
					}
					sync();
				}
				ignoreNotifications = false;
			}

			// Makes only the date field matching the basis editable. Hour buttons are touched only
			// while they show a time icon, because a button showing the blank icon must stay
			// disabled.
			private void sync() {
				Action action = mDirectionBtn.getAction();
				ScheduleBasis basis = observedDocument.getScheduleBasis();
				switch (basis) {
				case START_DATE:
					action.putValue(Action.SHORT_DESCRIPTION, FLRes.r.get("fl.pm.schedulebasis"));
					mStartDateField.setEnabled(mApp.isEditable(2));
					mEndDateField.setEnabled(false);
					if (mStartHoursBtn.getIcon() == mNotAtStartIcon) {
						mStartHoursBtn.setEnabled(mApp.isEditable(2));
					}
					if (mEndHoursBtn.getIcon() == mNotAtEndIcon) {
						mEndHoursBtn.setEnabled(false);
					}
					break;
				case END_DATE:
					action.putValue(Action.SHORT_DESCRIPTION, FLRes.r.get("fl.pm.schedulebasis.selToolTip"));
					mStartDateField.setEnabled(false);
					mEndDateField.setEnabled(mApp.isEditable(2));
					if (mStartHoursBtn.getIcon() == mNotAtStartIcon) {
						mStartHoursBtn.setEnabled(false);
					}
					if (mEndHoursBtn.getIcon() == mNotAtEndIcon) {
						mEndHoursBtn.setEnabled(mApp.isEditable(2));
					}
					break;
				}
			}

		};
		// Icons for START_DATE and END_DATE; syncProjectManagement picks one according to the
		// basis.
		action.putValue("Large Icon", FLRes.r.getSVGIcon("ScheduleForward.svg", 16.0f));
		action.putValue("Large On Icon", FLRes.r.getSVGIcon("ScheduleReverse.svg", 16.0f));
		mDirectionBtn = new InspectorButton(action);
		mDirectionBtn.setInsets(buttonInsets);
		mDirectionBtn.setEnabled(mApp.isEditable(2));
		startLine.add(mDirectionBtn);

		JPanel endDatePanel;

		// Starts disabled, matching the start-date layout set up above; syncProjectManagement
		// corrects both fields from the actual basis.
		mEndDateField = new JTextField("88/88/88");
		EndDateListener endDateListener = new EndDateListener(mEndDateField);
		mEndDateField.addActionListener(endDateListener);
		mEndDateField.addFocusListener(endDateListener);
		mEndDateField.getDocument().addDocumentListener(endDateListener);
		mEndDateField.addKeyListener(endDateListener);
		mEndDateField.setEnabled(false);
		endDatePanel = UiUtils.makeLabeledComponent(mEndDateField, bndl.get("fl.inspector.pm.endDate"), labelFont, BorderLayout.PAGE_START);

		mEndHoursBtn = new JButton(mBlankIcon);
		mEndHoursBtn.setBorder(new EmptyBorder(0, 0, 0, 0));
		mEndHoursBtn.setEnabled(false);
		// Mirrors the start hour button, re-applying the current end date with a null second
		// argument.
		mEndHoursBtn.addActionListener((ev) -> {
			if (FLApplication.checkNotCrippled(2)) {
				FLDocument document = ((InspectorSidebar) mPane).getWindow().myDocument();
				document.setProjectEndDate((FLDate) document.getProjectEndDate(), null);
			}
		});
		endDatePanel.add(mEndHoursBtn, BorderLayout.EAST);
		startLine.add(endDatePanel);

		box.add(startLine);

		box.add(Box.createVerticalStrut(4));

		// Standard calendar
		Box calendarLine = new Box(BoxLayout.X_AXIS);
		calendarLine.add(Box.createHorizontalGlue());
		JLabel calendarLabel;
		calendarLabel = new JLabel(bndl.get("fl.inspector.pm.standard.calendar"));
		calendarLabel.setFont(labelFont);
		calendarLine.add(calendarLabel);
		calendarLine.add(Box.createHorizontalGlue());
		box.add(calendarLine);

		box.add(Box.createVerticalStrut(4));

		// Workweek checkboxes
		Box workweekLine = new Box(BoxLayout.X_AXIS);
		JLabel workdayLabel;
		workdayLabel = new JLabel(bndl.get("fl.inspector.pm.workdays"));
		workdayLabel.setFont(labelFont);
		workweekLine.add(workdayLabel);
		workweekLine.add(Box.createHorizontalStrut(2));
		JComponent box2 = makeWorkweekCheckBoxes();
		workweekLine.add(box2);
		box.add(workweekLine);

		box.add(Box.createVerticalStrut(4));

		// Hours / day
		Box hoursLine = new Box(BoxLayout.X_AXIS);

		hoursLine.add(Box.createHorizontalStrut(4));

		// The spinner values are the mHourEntries strings, so later code maps a value back to
		// hours by its index in that table.
		SpinnerListModel hoursModel = new SpinnerListModel(mHourEntries);
		mHoursSpinner = new JSpinner(hoursModel);
		mHoursSpinner.setFont(labelFont);
		mHoursSpinner.setEnabled(mApp.isEditable(2));
		// Each user change rebuilds the standard workweek; setValue in syncWorkweek runs while
		// ignoreNotifications is set and is skipped here.
		mHoursSpinner.addChangeListener((ev) -> {
			if (ignoreNotifications)
				return;
			this.validateWorkweekChanges();
		});

		JLabel hoursLabel = new JLabel(bndl.get("fl.inspector.pm.hours.per.day"));
		hoursLabel.setFont(labelFont);
		hoursLine.add(hoursLabel);
		hoursLine.add(mHoursSpinner);
		hoursLine.add(Box.createHorizontalStrut(1));

		JButton exceptionsButton = new JButton(bndl.get("fl.inspector.pm.exceptions"));
		exceptionsButton.setFont(labelFont);
		exceptionsButton.addActionListener((ev) -> {
			// With no standard workweek, the dialog starts from the same default workweek that
			// syncWorkweek displays.
			Workweek week = (Workweek) observedDocument.getStandardWorkweek();
			if (week == null) {
				week = new Workweek(1, 62,
						FLApplication.myApp().getSettings().getDefaultWorkHours(), null, FLRes.r.get("fl.standard"));
			}
			// The callback replaces the document's standard workweek with the dialog's result.
			ResourceCalendarDialog dialog = new ResourceCalendarDialog(((InspectorSidebar) mPane).getWindow().getFrame(), week,
					(newWeek) -> {
						observedDocument.setStandardWorkweek(newWeek);
					});
			dialog.setVisible(true);
		});
		hoursLine.add(exceptionsButton);
		box.add(hoursLine);

		box.add(Box.createVerticalStrut(4));

		// Resources
		Box resourceLine = new Box(BoxLayout.X_AXIS);

		JButton jButton = new JButton(bndl.get("fl.inspector.pm.edit.resources"));
		jButton.setFont(labelFont);
		jButton.addActionListener((ev) -> {
			// Both editors work on the document's graph and hand their results back through a
			// callback that writes them to observedDocument.
			ResourceListDialog editor = new ResourceListDialog(((InspectorSidebar) mPane).getWindow().getFrame(), observedDocument.graph(),
					(resources, calendars) -> {
						observedDocument.setResources(resources, calendars);
					});
			editor.setVisible(true);
		});
		resourceLine.add(jButton);
		resourceLine.add(Box.createHorizontalGlue());

		jButton = new JButton(bndl.get("fl.inspector.pm.edit.calendars"));
		jButton.setFont(labelFont);
		jButton.addActionListener((ev) -> {
			CalendarEditorDialog editor = new CalendarEditorDialog(((InspectorSidebar) mPane).getWindow().getFrame(), observedDocument.graph(),
					(resources, calendars) -> {
						observedDocument.setCalendars(resources, calendars);
					});
			editor.setVisible(true);
		});
		resourceLine.add(jButton);
		box.add(resourceLine);

		box.add(Box.createVerticalStrut(4));

		// Erase all button
		Box eraseLine = new Box(BoxLayout.X_AXIS);
		eraseLine.add(Box.createHorizontalGlue());
		JButton eraseAllButton = new JButton(bndl.get("fl.inspector.pm.erase.all"));
		eraseAllButton.setFont(labelFont);
		eraseAllButton.addActionListener((ev) -> {
			if (FLApplication.checkNotCrippled(2)) {
				int result = JOptionPane.showConfirmDialog(((InspectorSidebar) mPane).getWindow().getFrame(),
						bndl.get("fl.inspector.pm.erase.project.management"), "", JOptionPane.OK_CANCEL_OPTION);
				// Only an explicit OK continues with the erase. Closing the dialog returns
				// CLOSED_OPTION, which aborts the erase like Cancel.
				if (result != JOptionPane.OK_OPTION)
					return;
				observedDocument.setProjectStartDate(null);
			}
		});
		eraseAllButton.setEnabled(true);
		eraseLine.add(eraseAllButton);
		eraseLine.add(Box.createHorizontalGlue());
		box.add(eraseLine);

		box.add(Box.createVerticalStrut(4));

		// One observer serves both notifications, so a layout pass also refreshes the dates and
		// the workweek.
		NotificationObserver listener = (note) -> syncProjectManagement();
		NotificationPair.pushNotificationPair(observerPairs, "PROJECT_MANAGEMENT_CHANGED", listener);
		NotificationPair.pushNotificationPair(observerPairs, "DID_LAYOUT", listener);
		return UiUtils.wrapInBorderLayout(box, BorderLayout.NORTH);
	}

	/**
	 * Seven day checkboxes labelled from resources with suffixes 0 to 6; an attempt to untick the
	 * last remaining day is undone by re-ticking the box and beeping.
	 */
	private JComponent makeWorkweekCheckBoxes() {
		Box box = new Box(BoxLayout.X_AXIS);

		ActionListener actionListener = (ev) -> {
			if (ignoreNotifications)
				return;
			// validateWorkweekChanges fails only when no box is ticked, which can only follow an
			// untick, so re-selecting the source box restores one workday.
			if (!validateWorkweekChanges()) {
				((JCheckBox) ev.getSource()).setSelected(true);
				Toolkit.getDefaultToolkit().beep();
			}
		};

		mWorkdayCheckBoxes = new JCheckBox[7];

		for (int i = 0; i < 7; ++i) {
			JCheckBox checkBox = new JCheckBox(bndl.get("fl.inspector.pm.dayofweek2." + i));
			checkBox.setVerticalTextPosition(AbstractButton.TOP);
			checkBox.setHorizontalTextPosition(AbstractButton.CENTER);
			checkBox.setFont(labelFont);
			checkBox.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			checkBox.addActionListener(actionListener);
			checkBox.setEnabled(mApp.isEditable(2));
			mWorkdayCheckBoxes[i] = checkBox;
			box.add(checkBox);
		}
		return box;
	}

	/**
	 * Builds a day mask from the checkboxes, turns the spinner value back into hours and stores a
	 * new standard workweek; returns false and writes nothing when no day is ticked. Example:
	 * boxes 0 and 2 ticked give mask 1 | 4 = 5.
	 */
	private boolean validateWorkweekChanges() {
		int dayMask = 0;
		for (int i = 0; i < 7; ++i) {
			if (mWorkdayCheckBoxes[i].isSelected()) {
				dayMask |= (1 << i);
			}
		}
		if (dayMask == 0) {
			// A workweek without any workday isn't valid
			return false;
		}

		double hours;

		Object object = mHoursSpinner.getValue();

		int i = 0;
		// Linear search for the spinner value; if it isn't in the table, nothing is written but
		// true is still returned.
		while (i < mHourEntries.length) {
			if (mHourEntries[i].equals(object)) {

				// Inverse of the table: index 5 (" 2:15") gives 1 + 5 * 0.25 = 2.25 hours.
				hours = 1.0 + i * 0.25;

				Workweek oldWeekday = (Workweek) observedDocument.getStandardWorkweek();
				if (oldWeekday == null) {
					oldWeekday = new Workweek(1, 62,
							FLApplication.myApp().getSettings().getDefaultWorkHours(), null, FLRes.r.get("fl.standard"));
				}
				// The new workweek keeps the calendar ID and name of the current standard
				// workweek, and reuses the events captured by the last syncWorkweek. Without a
				// standard workweek, the same default as syncWorkweek shows supplies them.
				Workweek newWorkweek = new Workweek(oldWeekday.getCalendarID(), dayMask, hours, mEvents, oldWeekday.getName());
				observedDocument.setStandardWorkweek(newWorkweek);
				break;
			}
			++i;
		}

		return true;
	}

	/**
	 * Shows or hides the project-management tab according to the document's visibility flag. When
	 * the tab is shown, it fills the dates, hour buttons, direction and workweek while
	 * ignoreNotifications is set.
	 */
	private void syncProjectManagement() {
		if (mPane.isLocked())
			return;

		((InspectorSidebar) mPane).getWindow();
		if (observedDocument.isProjectManagementVisible()) {
			// Re-added at the end, so it stays at index 3 and tabIds stays aligned.
			if (mProjectManagementTab.getParent() == null) {
				Icon icon = bndl.getSVGIcon("DocumentPM.svg", 16.0f);
				mTabbedPane.addTab(null, icon, mProjectManagementTab, bndl.get("fl.inspector.pm.tip"));
				contentChanged();
			}
			ignoreNotifications = true;
			Workweek standardWorkweek = (Workweek) observedDocument.getStandardWorkweek();
			// Falls back to 192 seconds when the document has no standard workweek; the value is
			// the end-time cutoff used below.
			int secondsPerDay = (standardWorkweek != null) ? standardWorkweek.getHoursPerDayInSeconds() : 192;

			ScheduleBasis scheduleBasis = observedDocument.getScheduleBasis();

			Action action = mDirectionBtn.getAction();

			if (scheduleBasis == ScheduleBasis.START_DATE) {
				mDirectionBtn.setIcon((Icon) action.getValue("Large Icon"));
				action.putValue(Action.SHORT_DESCRIPTION, FLRes.r.get("fl.pm.schedulebasis"));
				mStartDateField.setEnabled(mApp.isEditable(2));
				mEndDateField.setEnabled(false);
			} else {
				mDirectionBtn.setIcon((Icon) action.getValue("Large On Icon"));
				action.putValue(Action.SHORT_DESCRIPTION, FLRes.r.get("fl.pm.schedulebasis.selToolTip"));
				mStartDateField.setEnabled(false);
				mEndDateField.setEnabled(mApp.isEditable(2));
			}

			FLDate projectStartDate = (FLDate) observedDocument.getProjectStartDate();
			// A missing date is shown as a freshly constructed FLDate, not as an empty field.
			if (projectStartDate == null) {
				projectStartDate = new FLDate();
			}
			FLTimeInterval projectStartTime = (FLTimeInterval) observedDocument.getProjectStartTime();
			// A start time of zero seconds counts as no time, which gives the blank icon, a
			// disabled button and no tooltip.
			if (projectStartTime != null && projectStartTime.toSeconds() == 0) {
				projectStartTime = null;
			}

			mStartDateField.setText(dateToString(projectStartDate));
			if (projectStartTime == null) {
				mStartHoursBtn.setIcon(mBlankIcon);
				mStartHoursBtn.setDisabledIcon(mBlankIcon);
			} else {
				mStartHoursBtn.setIcon(mNotAtStartIcon);
				mStartHoursBtn.setDisabledIcon(mNotAtStartIconDisabled);
			}

			// Enabled only when editing is allowed, a start time is shown and scheduling runs from
			// the start date; the tooltip then also carries the reset hint.
			boolean buttonEnabled = mApp.isEditable(2) && projectStartTime != null
					&& scheduleBasis == ScheduleBasis.START_DATE;
			mStartHoursBtn.setEnabled(buttonEnabled);
			mStartHoursBtn.setToolTipText(timeToTooltipOrNull(projectStartTime, false, buttonEnabled));

			FLDate projectEndDate = (FLDate) observedDocument.getProjectEndDate();
			if (projectEndDate == null) {
				projectEndDate = new FLDate();
			}
			FLTimeInterval projectEndTime = (FLTimeInterval) observedDocument.getProjectEndTime();
			// An end time at or beyond the day length counts as no time. With 8-hour days (28800
			// s), an end time of 28800 s is hidden, while 27000 s shows the icon.
			if (projectEndTime != null && projectEndTime.toSeconds() >= secondsPerDay) {
				projectEndTime = null;
			}

			mEndDateField.setText(dateToString(projectEndDate));
			if (projectEndTime == null) {
				mEndHoursBtn.setIcon(mBlankIcon);
				mEndHoursBtn.setDisabledIcon(mBlankIcon);
			} else {
				mEndHoursBtn.setIcon(mNotAtEndIcon);
				mEndHoursBtn.setDisabledIcon(mNotAtEndIconDisabled);
			}

			buttonEnabled = mApp.isEditable(2) && projectEndTime != null
					&& scheduleBasis == ScheduleBasis.END_DATE;
			mEndHoursBtn.setEnabled(buttonEnabled);
			mEndHoursBtn.setToolTipText(timeToTooltipOrNull(projectEndTime, true, buttonEnabled));

			// Runs inside the ignoreNotifications window, so the spinner's change event doesn't
			// rebuild the workweek.
			syncWorkweek(observedDocument);

			ignoreNotifications = false;
		} else if (mProjectManagementTab.getParent() != null) {
			mTabbedPane.remove(mProjectManagementTab);
			contentChanged();
		}
	}

	/**
	 * Loads the checkbox states, spinner value and events from the standard workweek or, if there
	 * is none, from a default built with the settings' default work hours.
	 */
	private void syncWorkweek(FLDocument document) {
		Workweek standardWorkweek = (Workweek) document.getStandardWorkweek();
		if (standardWorkweek == null) {
			standardWorkweek = new Workweek(1, 62,
					FLApplication.myApp().getSettings().getDefaultWorkHours(), null, FLRes.r.get("fl.standard"));
		}
		for (int day = 0; day < 7; ++day) {
			mWorkdayCheckBoxes[day].setSelected(standardWorkweek.isWorkDay(day));
		}

		double hoursPerDay = standardWorkweek.getHoursPerDay();
		// Maps hours to a table index: 7.5 hours gives hour 7, quarter floor(0.5 * 4) = 2 and
		// index 7*4 - 4 + 2 = 26, which is " 7:30". Only values from 1.0 up to 23.75 land inside
		// the table, and fractions are rounded down to the quarter hour.
		int hour = (int) Math.floor(hoursPerDay);
		double minutes = hoursPerDay - hour;
		int quarter = (int) Math.floor(minutes * 4);

		mHoursSpinner.setValue(mHourEntries[hour * 4 - 4 + quarter]);
		// Captured so that validateWorkweekChanges can carry these events into the next workweek
		// it builds.
		mEvents = standardWorkweek.getEvents();
	}

	private String dateToString(FLDate d) {
		return startDateFormat.format(d.date());
	}

	/**
	 * Returns null for no time, which clears the tooltip. Exactly 3600 seconds uses the singular
	 * resource; otherwise the hours are truncated to two decimals, so 5000 s, which is 1.3888
	 * hours, shows as 1.38. When reset is true, the reset hint is appended.
	 */
	private String timeToTooltipOrNull(FLTimeInterval time, boolean isEndTime, boolean reset) {
		if (time == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();

		if (time.toSeconds() == 3600) {
			// One hour
			sb.append(bndl.get(isEndTime ? "fl.inspector.pm.finish.hour.tip" : "fl.inspector.pm.start.hour.tip"));
		} else {
			double hours = ((double) time.toSeconds()) / (3600);
			double chopped = Math.floor(100.0 * hours) / 100.0;
			sb.append(MessageFormat.format(bndl.get(isEndTime ? "fl.inspector.pm.finish.hours.tip.0" : "fl.inspector.pm.start.hours.tip.0"), chopped));
		}

		if (reset) {
			sb.append(" ").append(bndl.get("fl.inspector.pm.reset.tip"));
		}

		return sb.toString();
	}

	private String dateAndTimeToString(FLDate d, FLTimeInterval t) {
		return startDateFormat.format(d.date());
	}

	/**
	 * Fixes the preferred height at 240 pixels and keeps the width computed on the first call;
	 * later content changes don't alter the cached size.
	 */
	static class MyTabbedPane extends JTabbedPane {
		private Dimension mySize;

		@Override
		public Dimension getPreferredSize() {
			Dimension size = super.getPreferredSize();
			if (mySize == null) {
				mySize = new Dimension(size.width, 240);
			}
			return mySize;
		}
	}

	/**
	 * Writes one header or footer slot on permanent focus loss; index picks the left, middle or
	 * right slot.
	 */
	private class HeaderFooterFocusListener implements FocusListener {
		private int index;
		private boolean isFooter;

		public HeaderFooterFocusListener(int index, boolean isFooter) {
			this.index = index;
			this.isFooter = isFooter;
		}

		@Override
		public void focusGained(FocusEvent ev) {
		}

		@Override
		public void focusLost(FocusEvent ev) {
			try {
				if (ev.isTemporary())
					return;
				JTextField component = (JTextField) ev.getComponent();
				if (isFooter) {
					observedDocument.setFooter(index, component.getText());
				} else {
					observedDocument.setHeader(index, component.getText());
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Remembers its field; insertTextFromKey replaces the field's selection, or inserts at the
	 * caret, with the resource text for a token key and then returns focus to the field.
	 */
	static class InsertButton extends JButton {
		JTextField mField;

		InsertButton(String label, JTextField field) {
			super(label);
			mField = field;
			this.setFont(labelFont);
			this.setEnabled(true);
		}

		void insertTextFromKey(String key) {
			mField.replaceSelection(bndl.get(key));
			mField.requestFocusInWindow();
		}
	}

	/**
	 * Commits typed dates only on Enter or focus loss, and only if the text changed since focus
	 * was gained. A valid date is written through setDocumentDate and reformatted, while anything
	 * else reverts to the last good text.
	 */
	private abstract static class DateListener implements ActionListener, FocusListener, DocumentListener, KeyListener {

		JTextField field;
		String lastText;
		boolean changed;

		public DateListener(JTextField field) {
			this.field = field;
		}

		public void actionPerformed(ActionEvent e) {
			processAction(false);
		}

		/**
		 * Snapshot to revert to; changed is cleared so that the snapshot itself isn't treated as
		 * an edit.
		 */
		public void focusGained(FocusEvent e) {
			lastText = field.getText();
			changed = false;
		}

		public void focusLost(FocusEvent e) {
			processAction(true);
		}

		/**
		 * Every document event marks the field as changed, including text set by code.
		 */
		@Override
		public void changedUpdate(DocumentEvent e) {
			processUpdate();

		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			processUpdate();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			processUpdate();
		}

		@Override
		public void keyTyped(KeyEvent e) {
		}

		@Override
		public void keyPressed(KeyEvent e) {
		}


		// Alt+Up / Alt+Down moves the entered date by one day
		public void keyReleased(KeyEvent e) {
			int modifiers = e.getModifiersEx();
			if ((modifiers & InputEvent.ALT_DOWN_MASK) == InputEvent.ALT_DOWN_MASK) {
				String text = field.getText();
				if (text.length() > 0) {
					Date date = null;
					try {
						date = parse(text);
					} catch (ParseException pe) {
						// Not a valid string. Too bad. Nothing we can do.
						return;
					}
					int keyCode = e.getKeyCode();
					int delta = 0;
					if (keyCode == KeyEvent.VK_UP) {
						delta = 1;
					} else if (keyCode == KeyEvent.VK_DOWN) {
						delta = -1;
					}
					// Other keys held with Alt leave the text alone. The new text raises document
					// events, so the shifted date is committed on the next Enter or focus loss.
					if (delta != 0) {
						FLDate fldate = new FLDate(date);
						FLDate newDate = fldate.addDays(delta);
						date = newDate.date();
						field.setText(startDateFormat.format(date));
					}
				}
			}

		}

		protected abstract void setDocumentDate(FLDate d);

		/**
		 * Empty or unparseable text restores lastText, while a parsed date is stored and lastText
		 * becomes its formatted form. changed is cleared last, because setText itself fires
		 * document events that set it again.
		 */
		private void processAction(boolean isFocusEvent) {
			if (!changed) {
				return;
			}

			String text = field.getText();

			if (text.length() > 0) {
				try {
					Date date = parse(text);
					FLDate newDate = new FLDate(date);

					setDocumentDate(newDate);
					lastText = startDateFormat.format(date);

					field.setText(lastText);
				} catch (ParseException pe) {
					field.setText(lastText);
				}
			} else {
				field.setText(lastText);
			}
			changed = false;
		}

		private void processUpdate() {
			changed = true;
		}

		/**
		 * Tries the short format first. On failure, the first of '/', '.' or ',' that splits the
		 * text into exactly two parts is taken as a missing year, and that delimiter plus the
		 * current year are appended before parsing again. Text with no such delimiter rethrows the
		 * first error.
		 */
		private Date parse(String dateString) throws ParseException {
			Date date = null;

			try {
				date = startDateFormat.parse(dateString);
			} catch (ParseException e) {
				ParseException ee = e;
				// This could be because the user didn't enter a year. We'll
				// supply it.
				char delimString[] = { '/', '.', ',' };

				String delim = null;

				for (int i = 0; i < delimString.length; ++i) {
					String[] fields = dateString.split(Pattern.quote(String.valueOf(delimString[i])));
					if (fields.length == 2) {
						delim = String.valueOf(delimString[i]);
						break;
					}
				}

				if (delim != null) {
					// If this second parse fails, its exception goes to the caller.
					dateString = String.format("%s" + delim + "%d", dateString, new FLDate().year());
					date = startDateFormat.parse(dateString);
				} else {
					throw ee;
				}
			}

			return date;
		}

	}

	// UPDATE DOCUMENT START DATE (PROJECT MANAGEMENT)

	private class StartDateListener extends DateListener {

		public StartDateListener(JTextField field) {
			super(field);
		}

		@Override
		protected void setDocumentDate(FLDate d) {
			// Writes through observedDocument, so after a document switch, edits go to the newly
			// selected document.
			observedDocument.setProjectStartDate(d);
		}
	}
	
	// UPDATE DOCUMENT END DATE (PROJECT MANAGEMENT)

	private class EndDateListener extends DateListener {
		public EndDateListener(JTextField field) {
			super(field);
		}

		protected void setDocumentDate(FLDate d) {
			observedDocument.setProjectEndDate(d);
		}
	}
	
}
