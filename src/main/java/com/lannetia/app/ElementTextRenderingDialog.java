/*
 * Builds a modal dialog with four tabs for editing the fonts used to draw entity titles, entity
 * classes, project management text, group titles, annotations and user-defined attribute text,
 * along with an entity title width multiple and a bit set of which project management values are
 * shown. The constructor copies the current values from the FLDocument into working fields. Each
 * tab's font controls come from makeFontEditingArea and report edits through a FontChangeListener
 * lambda, which replaces the matching GraphFontSpec, sets its changed flag, repaints that tab's
 * preview panel and refreshes the Apply button. applyChanges sends only the changed values back to
 * the document. The project management font and shown bits are shared by the entity and group
 * tabs, which mirror each other's controls.
 */
package com.lannetia.app;

import com.lorrerel.MathUtils;
import com.lorrerel.Res;
import com.lorrerel.app.AppRes;
import com.lorrerel.app.RSlider;
import com.lorrerel.app.fontdialog.ScrollingFontList;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.AWT;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.UiUtils;
import com.lannetia.display.AnnotationShape;
import com.lannetia.display.EntityShape;
import com.lannetia.display.GraphFontSpec;
import com.lannetia.display.GroupShape;
import com.lannetia.display.UserDefinedAttrsShape;
import com.lannetia.logicgraph.entityclass.EntityClass;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ElementTextRenderingDialog extends JDialog {
	// @ Styles ===============================================================
	public static final int OUTSIDE_BORDER = 16; // for panels around the sides
	/**
	 * Spacing in pixels for the content pane's BorderLayout. Halved to 4, it spaces the check box
	 * grids and label borders, and GAP + GAP / 2 gives the 12-pixel strut above each font Reset
	 * button.
	 */
	public static final int GAP = 8;

	/**
	 * Bundle for this dialog's own strings; the shared OK, Cancel, font, style and size labels
	 * come from AppRes.r instead.
	 */
	private static Res bndl = FLRes.r;

	// @ Private
	// Fields =============================================================
	private FLDocument mDocument;

	/**
	 * Enabled only while some changed flag is set. manageApplyButton recomputes it after each
	 * edit, and the Apply action disables it again after pushing changes.
	 */
	JButton applyButton;

	/**
	 * When true, every FontChangeListener lambda returns at once. It is raised around programmatic
	 * syncControlsToSpec calls so that selecting list items and combo entries from code is not
	 * taken as a user edit that would set a changed flag.
	 */
	boolean ignoreUpdates;

	// For entities
	private GraphFontSpec entityTitlesFont;
	/**
	 * Each xxxChanged flag means the matching working value differs from what was last sent to the
	 * document; applyChanges clears the flag once the value is sent.
	 */
	private boolean entityTitlesFontChanged;
	private GraphFontSpec entityClassesFont;
	private boolean entityClassesFontChanged;
	private GraphFontSpec projMgmtFont;
	private boolean projMgmtFontChanged;
	/**
	 * Width restored by the width Reset button; it equals the slider's lower bound of 1.0.
	 */
	private static double defaultEntityTitleWidth = 1.0;
	/**
	 * Working copy of the document's title width. It feeds the entity preview and, clamped to
	 * 1.0..6.0, sets the slider's starting position.
	 */
	private double entityWidths;
	private boolean entityWidthsChanged;
	/**
	 * Bit set edited by the four entity check boxes: 1 for dates, 2 for effort, 4 for duration and
	 * 8 for resources. The group tab edits only bits 1 and 4.
	 */
	private int projMgmtShown;
	/**
	 * Value at open or at the last apply. The shown-changed flag compares against it, so ticking
	 * and unticking the same box clears the flag again.
	 */
	private int initialProjMgmtShown;
	private boolean projMgmtShownChanged;

	private FontEditingControls entityFontControls;
	private JRadioButton entityTitleRadioBtn;
	private JRadioButton entityClassRadioBtn;
	private JRadioButton entityProjMgmtRadioBtn;
	/**
	 * Whether the "Auto" size item sits at index 0 of the entity size combo. Only the entity title
	 * font may use it, so the radio handlers insert or remove it as the selection moves and use
	 * this flag to avoid doing so twice.
	 */
	private boolean autoAdded;
	/**
	 * Visible only while the entity title radio button is selected, since width applies to titles
	 * only.
	 */
	private JPanel widthPanel;
	private RSlider widthSlider;
	/**
	 * Hidden at start and shown only while the entity project management radio button is selected.
	 */
	private JPanel projMgmtPanel;
	private JCheckBox showDatesCheckBox;
	private JCheckBox showDurationCheckBox;
	private JCheckBox showEffortCheckBox;
	private JCheckBox showResourcesCheckBox;

	private EntityPreviewPanel entityPreview;

	// For groups
	private GraphFontSpec groupTitlesFont;
	private boolean groupTitlesFontChanged;
	private FontEditingControls groupFontControls;
	private JRadioButton groupTitleRadioBtn;
	private JRadioButton groupProjMgmtRadioBtn;
	/**
	 * Holds only the dates and duration boxes, which share bits 1 and 4 with the entity tab's
	 * boxes.
	 */
	private JPanel groupProjMgmtPanel;
	private JCheckBox showGroupDatesCheckBox;
	private JCheckBox showGroupDurationCheckBox;
	private GroupPreviewPanel groupPreview;

	// For annotations
	private GraphFontSpec defaultNotesFont;
	private boolean defaultNotesFontChanged;
	private FontEditingControls noteFontControls;
	private AnnotationPreviewPanel notePreview;

	// For user defined attributes
	private GraphFontSpec udaTextFont;
	private boolean udaTextFontChanged;
	private FontEditingControls udaFontControls;
	private UDAPreviewPanel udaPreview;

	// @ Private Constants
	// =================================================
	private static final int FAMILY_CHANGED = 1;
	/**
	 * Together with FAMILY_CHANGED, these codes tell a FontChangeListener which control fired.
	 * makeFontEditingArea sends each code from its own control's listener, and every callback
	 * switches on it.
	 */
	private static final int SIZE_CHANGED = 2;
	private static final int STYLE_CHANGED = 3;
	private static final int RESET_TO_DEFAULT = 4;

	// @ Init + CTOR =============================================================
	public ElementTextRenderingDialog(Frame owner, FLDocument document) {
		// Modal, so showing the dialog blocks the caller until it closes.
		super(owner, bndl.get("fl.elementtext.title"), true);

		// Remember the document
		mDocument = document;

		// Working copies of each document value. They are edited here and only written back
		// through applyChanges.
		entityTitlesFont = mDocument.getEntityTitleFont();
		entityClassesFont = mDocument.getEntityClassFont();
		projMgmtFont = mDocument.getProjectManagementFont();
		entityWidths = mDocument.getTitleWidth();
		projMgmtShown = mDocument.getProjectManagementShown();
		// Baseline for detecting whether projMgmtShown has really changed.
		initialProjMgmtShown = projMgmtShown;

		groupTitlesFont = mDocument.getGroupTitleFont();

		defaultNotesFont = mDocument.getDefaultNoteFont();

		udaTextFont = mDocument.getUserDefinedAttrsFont();

		// OK and Cancel post WINDOW_CLOSING, and this setting makes that event dispose the dialog.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(GAP, GAP));
		BorderUtils.addEmptyBorder((JComponent) getContentPane(), OUTSIDE_BORDER);

		// createDialogContents builds every tab and assigns all control fields. It must run before
		// the syncControlsToSpec calls below, which use those fields.
		add(createDialogContents(), BorderLayout.CENTER);

		// Loading the starting values into the controls fires their selection listeners.
		// ignoreUpdates makes those callbacks return so that no changed flag is set. The entity
		// controls start on the title font because the entity title radio button starts selected.
		ignoreUpdates = true;
		syncControlsToSpec(entityFontControls, entityTitlesFont);
		syncControlsToSpec(groupFontControls, groupTitlesFont);
		syncControlsToSpec(noteFontControls, defaultNotesFont);
		syncControlsToSpec(udaFontControls, udaTextFont);
		ignoreUpdates = false;

		AppRes.addCloseActionToDialog(this);

		// Packs to preferred sizes, including the fixed preferred sizes of the preview panels,
		// before centring.
		pack();
		UiUtils.centerWindow(this);
	}

	/**
	 * Stacks the four-tab pane above a row of OK, Apply and Cancel buttons. The entity tab's
	 * handlers refer to group-tab fields such as groupProjMgmtRadioBtn and showGroupDatesCheckBox,
	 * which exist only after createGroupsContents runs. This works because handlers read those
	 * fields at event time, after construction is complete.
	 */
	private JComponent createDialogContents() {
		Box outerBox = new Box(BoxLayout.Y_AXIS);

		JTabbedPane tabPane = new JTabbedPane();
		tabPane.add(bndl.get("fl.entity"), createEntitiesContents());
		tabPane.add(bndl.get("fl.group"), createGroupsContents());
		tabPane.add(bndl.get("fl.annotation"), createAnnotationContents());
		tabPane.add(bndl.get("fl.udas"), createUDAContents());
		outerBox.add(tabPane);

		outerBox.add(Box.createVerticalStrut(20));

		Box buttonBox = new Box(BoxLayout.X_AXIS);
		final JButton okButton = new JButton(AppRes.r.get("app.ok"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Applies first so that OK keeps every pending edit. The dialog window is then
				// found through the button's root pane.
				applyChanges();
				Window w = (Window) ((JButton) evt.getSource())
						.getRootPane().getParent();
				// Posting WINDOW_CLOSING routes the close through the dialog's normal window
				// handling, so DISPOSE_ON_CLOSE disposes it.
				Toolkit.getDefaultToolkit().getSystemEventQueue()
						.postEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
			}
		});
		buttonBox.add(okButton);
		buttonBox.add(Box.createHorizontalStrut(20));
		applyButton = new JButton(bndl.get("fl.apply"));
		applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				applyChanges();
				// After applying, nothing is pending, so the button stays disabled until the next
				// edit sets a flag.
				applyButton.setEnabled(false);
			}
		});
		// Starts disabled because no working value differs from the document yet.
		applyButton.setEnabled(false);
		buttonBox.add(applyButton);
		buttonBox.add(Box.createHorizontalStrut(20));
		final JButton cancelButton = new JButton(AppRes.r.get("app.cancel"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Cancel only closes. Values already sent through Apply stay in the document.
				Window w = (Window) ((JButton) evt.getSource())
						.getRootPane().getParent();
				Toolkit.getDefaultToolkit().getSystemEventQueue()
						.postEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
			}
		});
		buttonBox.add(cancelButton);

		outerBox.add(buttonBox);

		return outerBox;
	}

	/**
	 * Recomputed from all eight flags. Unticking a shown box back to its baseline clears that flag
	 * and can disable Apply again, but a font flag is cleared only by applyChanges, even if the
	 * font is edited back to its old value.
	 */
	private void manageApplyButton() {
		boolean dirty = (entityTitlesFontChanged || entityClassesFontChanged ||
				projMgmtFontChanged || entityWidthsChanged ||
				projMgmtShownChanged || groupTitlesFontChanged ||
				defaultNotesFontChanged || udaTextFontChanged);
		applyButton.setEnabled(dirty);
	}

	/**
	 * Sends the changed values in one setElementTextAttributes call, clearing each flag as it
	 * goes. Unchanged arguments are sentinels: null for fonts, 0 for the width and -1 for the
	 * shown bits. Example: if only the width moved to 3.0 and the dates box was ticked on a
	 * baseline of 8, the call gets null fonts, 3.0 and 9.
	 */
	private void applyChanges() {
		// If there aren't any changes, get out quick!
		if (!(entityTitlesFontChanged || entityClassesFontChanged ||
				projMgmtFontChanged || entityWidthsChanged ||
				projMgmtShownChanged || groupTitlesFontChanged ||
				defaultNotesFontChanged || udaTextFontChanged))
			return;

		// Unchanged values are passed as null, 0 or -1
		GraphFontSpec tempEntityTitlesFont = null;
		GraphFontSpec tempEntityClassesFont = null;
		GraphFontSpec tempProjMgmtFont = null;
		GraphFontSpec tempGroupTitlesFont = null;
		GraphFontSpec tempDefaultNoteFont = null;
		GraphFontSpec tempUDATextFont = null;
		// 0 never clashes with a sent width: when the width flag is set, the value came from the
		// slider or its Reset button, so it is at least 1.0.
		double tempTitleWidth = 0;
		// -1 lies outside the values the check boxes can form, which combine 1, 2, 4 and 8 into
		// 0..15.
		int tempProjectManagementShown = -1;

		if (entityTitlesFontChanged) {
			entityTitlesFontChanged = false;
			tempEntityTitlesFont = entityTitlesFont;
		}
		if (entityClassesFontChanged) {
			entityClassesFontChanged = false;
			tempEntityClassesFont = entityClassesFont;
		}
		if (projMgmtFontChanged) {
			projMgmtFontChanged = false;
			tempProjMgmtFont = projMgmtFont;
		}
		if (entityWidthsChanged) {
			entityWidthsChanged = false;
			tempTitleWidth = entityWidths;
		}
		if (projMgmtShownChanged) {
			projMgmtShownChanged = false;
			tempProjectManagementShown = projMgmtShown;
			// Moves the baseline so that later toggles compare against what the document now
			// holds.
			initialProjMgmtShown = projMgmtShown;
		}
		if (groupTitlesFontChanged) {
			groupTitlesFontChanged = false;
			tempGroupTitlesFont = groupTitlesFont;
		}
		if (defaultNotesFontChanged) {
			defaultNotesFontChanged = false;
			tempDefaultNoteFont = defaultNotesFont;
		}
		if (udaTextFontChanged) {
			udaTextFontChanged = false;
			tempUDATextFont = udaTextFont;
		}

		// Tell the document to set the new stuff
		mDocument.setElementTextAttributes(
				tempEntityTitlesFont,
				tempEntityClassesFont,
				tempProjMgmtFont,
				tempTitleWidth,
				tempProjectManagementShown,
				tempGroupTitlesFont,
				tempDefaultNoteFont,
				tempUDATextFont);
	}

	/**
	 * Entity tab: the preview, with the width and project management settings beneath it, on the
	 * left, and the font controls on the right. A radio row picks which of the three entity fonts
	 * (title, class or project management) the single set of controls edits. The callback routes
	 * each edit to the font of the selected radio button.
	 */
	private JComponent createEntitiesContents() {
		Box outerBox = new Box(BoxLayout.X_AXIS);

		JPanel outerPanel = new JPanel(new BorderLayout());

		entityPreview = new EntityPreviewPanel();
		outerPanel.add(entityPreview, BorderLayout.CENTER);

		outerPanel.add(createEntityOtherSettings(), BorderLayout.SOUTH);

		outerBox.add(outerPanel);

		// Routing checks the class button, then the title button, and treats anything else as the
		// project management font.
		entityFontControls = makeFontEditingArea(
				(controls, whichAttribute) -> {
					if (ignoreUpdates)
						return;

					switch (whichAttribute) {
						case FAMILY_CHANGED: {
							// A new GraphFontSpec keeps the old style and size with the chosen
							// family. The equality check means a selection event that leaves the
							// family as it was sets no flag.
							String family = (String) controls.fontList
									.getList()
									.getSelectedValue();

							if (entityClassRadioBtn.isSelected()) {
								if (!entityClassesFont.family
										.equals(family)) {
									entityClassesFont = new GraphFontSpec(family, entityClassesFont.style, entityClassesFont.size);
									entityClassesFontChanged = true;
									entityPreview.repaint();
									manageApplyButton();
								}
							} else if (entityTitleRadioBtn.isSelected()) {
								if (!entityTitlesFont.family
										.equals(family)) {
									entityTitlesFont = new GraphFontSpec(family, entityTitlesFont.style, entityTitlesFont.size);
									entityTitlesFontChanged = true;
									entityPreview.repaint();
									manageApplyButton();
								}
							} else {
								if (!projMgmtFont.family
										.equals(family)) {
									projMgmtFont = new GraphFontSpec(family, projMgmtFont.style, projMgmtFont.size);
									projMgmtFontChanged = true;
									entityPreview.repaint();

									// The project management font is shared,
									// so keep the group controls in step
									if (groupProjMgmtRadioBtn.isSelected()) {
										// The group controls are set without raising
										// ignoreUpdates. The group callbacks this fires compare
										// against projMgmtFont, which already holds the new value,
										// so they make no further change.
										syncControlsToSpec(groupFontControls, projMgmtFont);
									}
									manageApplyButton();
								}
							}
						}
						break;

						case SIZE_CHANGED: {
							String selectedValue = ((String) controls.fontSizesComboBox
									.getSelectedItem());
							int selectedSize;
							// "Auto" maps to size 0, which syncControlsToSpec turns back into
							// "Auto". Typed text that is not a number makes parseInt throw, and
							// the combo's listener in makeFontEditingArea catches it, so nothing
							// changes. Typing "15" gives size 15 even though 15 is not listed.
							if (selectedValue.equals(bndl
									.get("fl.auto")))
								selectedSize = 0;
							else
								selectedSize = Integer.parseInt(selectedValue);

							if (entityClassRadioBtn.isSelected()) {
								if (entityClassesFont.size != selectedSize) {
									entityClassesFont = new GraphFontSpec(entityClassesFont.family, entityClassesFont.style, selectedSize);
									entityClassesFontChanged = true;
									entityPreview.repaint();
									manageApplyButton();
								}
							} else if (entityTitleRadioBtn.isSelected()) {
								if (entityTitlesFont.size != selectedSize) {
									entityTitlesFont = new GraphFontSpec(entityTitlesFont.family, entityTitlesFont.style, selectedSize);
									entityTitlesFontChanged = true;
									entityPreview.repaint();
									manageApplyButton();
								}
							} else {
								if (projMgmtFont.size != selectedSize) {
									projMgmtFont = new GraphFontSpec(projMgmtFont.family, projMgmtFont.style, selectedSize);
									projMgmtFontChanged = true;
									entityPreview.repaint();

									// The project management font is shared,
									// so keep the group controls in step
									if (groupProjMgmtRadioBtn.isSelected()) {
										syncControlsToSpec(groupFontControls, projMgmtFont);
									}
									manageApplyButton();
								}
							}
						}
						break;

						case STYLE_CHANGED: {
							// The list order is plain, bold, italic, bold italic, so index 3 maps
							// to Font.BOLD | Font.ITALIC. This is the inverse of the bit sum built
							// in syncControlsToSpec.
							int selectedInt = controls.fontStylesList
									.getSelectedIndex();
							int selectedStyle;
							switch (selectedInt) {
								case 0:
									selectedStyle = Font.PLAIN;
									break;
								case 1:
									selectedStyle = Font.BOLD;
									break;
								case 2:
									selectedStyle = Font.ITALIC;
									break;
								case 3:
									selectedStyle = Font.BOLD | Font.ITALIC;
									break;
								default:
									selectedStyle = selectedInt;
									break;
							}

							if (entityClassRadioBtn.isSelected()) {
								if (entityClassesFont.style != selectedStyle) {
									entityClassesFont = new GraphFontSpec(entityClassesFont.family, selectedStyle, entityClassesFont.size);
									entityClassesFontChanged = true;
									entityPreview.repaint();
									manageApplyButton();
								}
							} else if (entityTitleRadioBtn.isSelected()) {
								if (entityTitlesFont.style != selectedStyle) {
									entityTitlesFont = new GraphFontSpec(entityTitlesFont.family, selectedStyle, entityTitlesFont.size);
									entityTitlesFontChanged = true;
									entityPreview.repaint();
									manageApplyButton();
								}
							} else {
								if (projMgmtFont.style != selectedStyle) {
									projMgmtFont = new GraphFontSpec(projMgmtFont.family, selectedStyle, projMgmtFont.size);
									projMgmtFontChanged = true;
									entityPreview.repaint();

									// The project management font is shared,
									// so keep the group controls in step
									if (groupProjMgmtRadioBtn.isSelected()) {
										syncControlsToSpec(groupFontControls, projMgmtFont);
									}
									manageApplyButton();
								}
							}
						}
						break;

						// Reset replaces the selected font with the EntityShape default for that
						// kind. It then re-syncs the controls under ignoreUpdates so the visible
						// selections match without re-entering this callback. Nothing happens when
						// the font already equals the default.
						case RESET_TO_DEFAULT: {
							if (entityClassRadioBtn.isSelected()) {
								if (!entityClassesFont.equals(EntityShape.getDefaultClassFont())) {
									entityClassesFont = EntityShape.getDefaultClassFont();
									entityClassesFontChanged = true;
									entityPreview.repaint();
									manageApplyButton();

									ignoreUpdates = true;
									syncControlsToSpec(entityFontControls, entityClassesFont);
									ignoreUpdates = false;
								}
							} else if (entityTitleRadioBtn.isSelected()) {
								if (!entityTitlesFont.equals(EntityShape.getDefaultTitleFont())) {
									entityTitlesFont = EntityShape.getDefaultTitleFont();
									entityTitlesFontChanged = true;
									entityPreview.repaint();
									manageApplyButton();

									ignoreUpdates = true;
									syncControlsToSpec(entityFontControls, entityTitlesFont);
									ignoreUpdates = false;
								}
							} else {
								// The project management reset uses EntityShape's default date
								// font, as does the group tab's reset, so both tabs agree.
								if (!projMgmtFont.equals(EntityShape.getDefaultDateFont())) {
									projMgmtFont = EntityShape.getDefaultDateFont();
									projMgmtFontChanged = true;
									entityPreview.repaint();
									manageApplyButton();

									ignoreUpdates = true;
									syncControlsToSpec(entityFontControls, projMgmtFont);

									// The project management font is shared,
									// so keep the group controls in step
									if (groupProjMgmtRadioBtn.isSelected()) {
										syncControlsToSpec(groupFontControls, projMgmtFont);
									}
									ignoreUpdates = false;
								}
							}
						}
						break;
					}
				});

		// Add the "Auto" option for the entity title font size
		entityFontControls.fontSizesComboBox.insertItemAt(bndl.get("fl.auto"), 0);
		autoAdded = true;

		// Add the radio selectors
		Box radioBox = new Box(BoxLayout.X_AXIS);
		radioBox.add(Box.createHorizontalGlue());

		entityTitleRadioBtn = new JRadioButton(bndl.get("fl.entity.title"));
		entityTitleRadioBtn.setSelected(true);
		// Each radio handler raises ignoreUpdates while it swaps the Auto item and loads its font
		// into the controls, since both steps fire control listeners. It sets all three radio
		// states itself because the buttons share no ButtonGroup.
		entityTitleRadioBtn.addActionListener(ae -> {
			ignoreUpdates = true;

			// Insert "Auto" if it's not there
			if (!autoAdded) {
				entityFontControls.fontSizesComboBox.insertItemAt(bndl.get("fl.auto"), 0);
				autoAdded = true;
			}

			syncControlsToSpec(entityFontControls, entityTitlesFont);
			entityTitleRadioBtn.setSelected(true);
			entityClassRadioBtn.setSelected(false);
			entityProjMgmtRadioBtn.setSelected(false);
			// The width setting applies only to titles, so its panel shows only here.
			widthPanel.setVisible(true);
			projMgmtPanel.setVisible(false);
			entityPreview.repaint();

			ignoreUpdates = false;
		});
		radioBox.add(entityTitleRadioBtn);

		radioBox.add(Box.createHorizontalStrut(10));
		entityClassRadioBtn = new JRadioButton(bndl.get("fl.entity.class"));
		entityClassRadioBtn.addActionListener(ae -> {
			ignoreUpdates = true;

			// Remove "Auto" if it's there
			if (autoAdded) {
				// Removing a selected Auto item moves the combo selection and fires an action
				// event. ignoreUpdates drops that event before syncControlsToSpec sets the real
				// size.
				entityFontControls.fontSizesComboBox.removeItemAt(0);
				autoAdded = false;
			}

			syncControlsToSpec(entityFontControls, entityClassesFont);
			entityTitleRadioBtn.setSelected(false);
			entityClassRadioBtn.setSelected(true);
			entityProjMgmtRadioBtn.setSelected(false);
			widthPanel.setVisible(false);
			projMgmtPanel.setVisible(false);
			entityPreview.repaint();

			ignoreUpdates = false;
		});
		radioBox.add(entityClassRadioBtn);

		radioBox.add(Box.createHorizontalStrut(10));
		entityProjMgmtRadioBtn = new JRadioButton(bndl.get("fl.proj.mgmt"));
		entityProjMgmtRadioBtn.addActionListener(ae -> {
			ignoreUpdates = true;

			// Remove "Auto"
			if (autoAdded) {
				entityFontControls.fontSizesComboBox.removeItemAt(0);
				autoAdded = false;
			}

			syncControlsToSpec(entityFontControls, projMgmtFont);
			entityTitleRadioBtn.setSelected(false);
			entityClassRadioBtn.setSelected(false);
			entityProjMgmtRadioBtn.setSelected(true);
			widthPanel.setVisible(false);
			// Only the project management selection shows the check boxes for the shown bits.
			projMgmtPanel.setVisible(true);
			entityPreview.repaint();

			ignoreUpdates = false;
		});
		radioBox.add(entityProjMgmtRadioBtn);

		// The controls panel uses BorderLayout with NORTH left free, so the radio row sits above
		// the font widgets.
		entityFontControls.panel.add(radioBox, BorderLayout.NORTH);

		BorderUtils.addEtchedBorder(entityFontControls.panel);

		outerBox.add(entityFontControls.panel);

		return outerBox;
	}

	/**
	 * Builds the width panel and the project management panel shown below the entity preview; the
	 * entity radio buttons decide which one is visible. The check boxes edit projMgmtShown one bit
	 * at a time and mirror the dates and duration bits onto the group tab's boxes.
	 */
	private JComponent createEntityOtherSettings() {
		Box outerBox = new Box(BoxLayout.Y_AXIS);

		widthPanel = new JPanel(new BorderLayout());

		// Slider range is 1.0 to 6.0, and the starting value is clamped into it. A stored width of
		// 0.5 shows as 1.0, while entityWidths keeps 0.5 until the slider moves.
		widthSlider = new RSlider(SwingConstants.HORIZONTAL,
				1.0, 6.0, 4, 5, MathUtils.clamp(entityWidths, 1.0, 6.0));
		widthSlider.labelMajorTickMarks((DecimalFormat) DecimalFormat.getIntegerInstance());

		widthSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Events during a drag are skipped, so only the value at release is recorded and
				// repainted.
				if (!widthSlider.getModel().getValueIsAdjusting()) {
					// If a different value is returned, record it and redraw
					double newEntityWidth = widthSlider.getDoubleValue();
					if (entityWidths != newEntityWidth) {
						entityWidths = newEntityWidth;
						entityWidthsChanged = true;
						entityPreview.repaint();
						manageApplyButton();
					}
				}
			}
		});
		widthPanel.add(widthSlider, BorderLayout.CENTER);

		// Add the Reset To Default button
		Box buttonBox = new Box(BoxLayout.Y_AXIS);
		buttonBox.add(Box.createVerticalGlue());
		JButton resetWidthButton = new JButton(bndl.get("fl.reset.to.default"));
		resetWidthButton.addActionListener(ae -> {
			// entityWidths is set before setDoubleValue, so any change event the slider fires
			// finds the values equal and does nothing more.
			if (entityWidths != defaultEntityTitleWidth) {
				entityWidths = defaultEntityTitleWidth;
				widthSlider.setDoubleValue(defaultEntityTitleWidth);
				entityWidthsChanged = true;
				entityPreview.repaint();
				manageApplyButton();
			}
		});
		buttonBox.add(resetWidthButton);
		buttonBox.add(Box.createVerticalGlue());

		widthPanel.add(buttonBox, BorderLayout.EAST);

		BorderUtils.addTitledBorder(widthPanel, bndl.get("fl.maximum.width.multiple"));
		outerBox.add(widthPanel);

		// For the project management values shown
		projMgmtPanel = new JPanel(new BorderLayout());

		// Two-by-two grid with 4-pixel gaps for the four shown-value boxes.
		JPanel projMgmtCenterPanel = new JPanel(new GridLayout(2, 2, GAP / 2, GAP / 2));
		showDatesCheckBox = new JCheckBox(bndl.get("fl.show.dates"));
		showDatesCheckBox
				.setSelected((projMgmtShown & 1) != 0);
		// Sets or clears bit 1, then compares against the baseline. Example: from 9, unticking
		// dates gives 8 and sets the flag; ticking it again gives 9 and clears the flag.
		showDatesCheckBox.addActionListener(ae -> {
			boolean checked = showDatesCheckBox.isSelected();
			if (checked)
				projMgmtShown |= 1;
			else
				projMgmtShown &= ~1;

			projMgmtShownChanged = (initialProjMgmtShown != projMgmtShown);

			entityPreview.repaint();

			// This one's also in the group's panel
			showGroupDatesCheckBox.setSelected(checked);

			manageApplyButton();
		});
		projMgmtCenterPanel.add(showDatesCheckBox);

		showDurationCheckBox = new JCheckBox(bndl.get("fl.show.duration"));
		showDurationCheckBox.setSelected(
				(projMgmtShown & 4) != 0);
		showDurationCheckBox.addActionListener(ae -> {
			boolean checked = showDurationCheckBox.isSelected();
			if (checked)
				projMgmtShown |= 4;
			else
				projMgmtShown &= ~4;

			projMgmtShownChanged = (initialProjMgmtShown != projMgmtShown);

			entityPreview.repaint();

			// This one's also in the group's panel
			showGroupDurationCheckBox.setSelected(checked);

			manageApplyButton();
		});
		projMgmtCenterPanel.add(showDurationCheckBox);

		// The effort box uses bit 2 and exists only on the entity tab, so there is nothing to
		// mirror.
		showEffortCheckBox = new JCheckBox(bndl.get("fl.show.effort"));
		showEffortCheckBox.setSelected(
				(projMgmtShown & 2) != 0);
		showEffortCheckBox.addActionListener(ae -> {
			if (showEffortCheckBox.isSelected())
				projMgmtShown |= 2;
			else
				projMgmtShown &= ~2;

			projMgmtShownChanged = (initialProjMgmtShown != projMgmtShown);

			entityPreview.repaint();

			manageApplyButton();
		});
		projMgmtCenterPanel.add(showEffortCheckBox);

		// The resources box uses bit 8 and, like effort, appears only on the entity tab.
		showResourcesCheckBox = new JCheckBox(bndl.get("fl.show.resources"));
		showResourcesCheckBox.setSelected(
				(projMgmtShown & 8) != 0);
		showResourcesCheckBox.addActionListener(ae -> {
			if (showResourcesCheckBox.isSelected())
				projMgmtShown |= 8;
			else
				projMgmtShown &= ~8;

			projMgmtShownChanged = (initialProjMgmtShown != projMgmtShown);

			entityPreview.repaint();

			manageApplyButton();
		});
		projMgmtCenterPanel.add(showResourcesCheckBox);

		projMgmtPanel.add(projMgmtCenterPanel, BorderLayout.CENTER);

		// Add the Reset To Default button
		Box projMgmtButtonBox = new Box(BoxLayout.Y_AXIS);
		projMgmtButtonBox.add(Box.createVerticalGlue());
		JButton projMgmtResetButton = new JButton(bndl.get("fl.reset.to.default"));
		// Reset sets the bits to 9, that is 1 plus 8, ticking dates and resources and clearing
		// duration and effort. All six boxes on both tabs are then updated. Example: from 6
		// (effort plus duration) the value becomes 9 and the flag is recomputed against the
		// baseline.
		projMgmtResetButton.addActionListener(ae -> {
			if (projMgmtShown != 9) {
				projMgmtShown = 9;

				showDatesCheckBox.setSelected((projMgmtShown & 1) != 0);
				showDurationCheckBox.setSelected((projMgmtShown & 4) != 0);
				showEffortCheckBox.setSelected((projMgmtShown & 2) != 0);
				showResourcesCheckBox.setSelected((projMgmtShown & 8) != 0);

				// These are also in the group's panel
				showGroupDatesCheckBox.setSelected((projMgmtShown & 1) != 0);
				showGroupDurationCheckBox.setSelected((projMgmtShown & 4) != 0);

				projMgmtShownChanged = (initialProjMgmtShown != projMgmtShown);

				entityPreview.repaint();

				manageApplyButton();
			}
		});
		projMgmtButtonBox.add(projMgmtResetButton);
		projMgmtButtonBox.add(Box.createVerticalGlue());

		projMgmtPanel.add(projMgmtButtonBox, BorderLayout.EAST);

		Box checkBox = new Box(BoxLayout.X_AXIS);
		checkBox.add(Box.createHorizontalGlue());
		JLabel sameLabel = new JLabel(bndl.get("fl.field.also.in.groups"));
		BorderUtils.addEmptyBorder(sameLabel, GAP / 2);
		checkBox.add(sameLabel);
		checkBox.add(Box.createHorizontalGlue());

		projMgmtPanel.add(checkBox, BorderLayout.SOUTH);

		BorderUtils.addTitledBorder(projMgmtPanel, bndl.get("fl.project.management.values.shown"));
		// Hidden at start because the entity title radio button is selected by default.
		projMgmtPanel.setVisible(false);

		outerBox.add(projMgmtPanel);

		return outerBox;
	}

	/**
	 * Group tab: preview and shown-value settings on the left, font controls on the right. A
	 * two-button radio row chooses between the group title font and the shared project management
	 * font. Unlike the entity tab, the size combo has no Auto item.
	 */
	private JComponent createGroupsContents() {
		Box outerBox = new Box(BoxLayout.X_AXIS);

		JPanel outerPanel = new JPanel(new BorderLayout());

		groupPreview = new GroupPreviewPanel();
		outerPanel.add(groupPreview, BorderLayout.CENTER);

		outerPanel.add(createGroupOtherSettings(),
				BorderLayout.SOUTH);

		outerBox.add(outerPanel);

		// Same routing pattern as the entity callback but with two targets. Project management
		// edits are mirrored into the entity controls only while the entity project management
		// radio button is selected.
		groupFontControls = makeFontEditingArea((controls, picked) -> {
			if (ignoreUpdates)
				return;

			switch (picked) {
				case FAMILY_CHANGED: {
					String family = (String) controls.fontList.getList()
							.getSelectedValue();

					if (groupTitleRadioBtn.isSelected()) {
						if (!groupTitlesFont.family.equals(family)) {
							groupTitlesFont = new GraphFontSpec(
									family, groupTitlesFont.style, groupTitlesFont.size);
							groupTitlesFontChanged = true;
							groupPreview.repaint();
							manageApplyButton();
						}
					} else {
						if (!projMgmtFont.family
								.equals(family)) {
							projMgmtFont = new GraphFontSpec(
									family, projMgmtFont.style, projMgmtFont.size);
							projMgmtFontChanged = true;
							groupPreview.repaint();

							// The project management font is shared,
							// so keep the entity controls in step
							if (entityProjMgmtRadioBtn.isSelected()) {
								syncControlsToSpec(entityFontControls, projMgmtFont);
							}
							manageApplyButton();
						}
					}
				}
				break;

				case SIZE_CHANGED: {
					String selectedValue = (String) controls.fontSizesComboBox
							.getSelectedItem();
					// Parsed directly, since this combo has no Auto item. Unparseable text throws,
					// and the combo listener catches it.
					int selectedSize = Integer.parseInt(selectedValue);

					if (groupTitleRadioBtn.isSelected()) {
						if (groupTitlesFont.size != selectedSize) {
							groupTitlesFont = new GraphFontSpec(groupTitlesFont.family, groupTitlesFont.style, selectedSize);
							groupTitlesFontChanged = true;
							groupPreview.repaint();
							manageApplyButton();
						}
					} else {
						if (projMgmtFont.size != selectedSize) {
							projMgmtFont = new GraphFontSpec(projMgmtFont.family, projMgmtFont.style, selectedSize);
							projMgmtFontChanged = true;
							groupPreview.repaint();

							// The project management font is shared,
							// so keep the entity controls in step
							if (entityProjMgmtRadioBtn.isSelected()) {
								syncControlsToSpec(entityFontControls, projMgmtFont);
							}
							manageApplyButton();
						}
					}
				}
				break;

				case STYLE_CHANGED: {
					int selectedInt = controls.fontStylesList.getSelectedIndex();
					int selectedStyle;
					switch (selectedInt) {
						case 0:
							selectedStyle = Font.PLAIN;
							break;
						case 1:
							selectedStyle = Font.BOLD;
							break;
						case 2:
							selectedStyle = Font.ITALIC;
							break;
						case 3:
							selectedStyle = Font.BOLD | Font.ITALIC;
							break;
						default:
							selectedStyle = selectedInt;
							break;
					}
					if (groupTitleRadioBtn.isSelected()) {
						if (groupTitlesFont.style != selectedStyle) {
							groupTitlesFont = new GraphFontSpec(groupTitlesFont.family, selectedStyle, groupTitlesFont.size);
							groupTitlesFontChanged = true;
							groupPreview.repaint();
							manageApplyButton();
						}
					} else {
						if (projMgmtFont.style != selectedStyle) {
							projMgmtFont = new GraphFontSpec(projMgmtFont.family, selectedStyle, projMgmtFont.size);
							projMgmtFontChanged = true;
							groupPreview.repaint();

							// The project management font is shared,
							// so keep the entity controls in step
							if (entityProjMgmtRadioBtn.isSelected()) {
								syncControlsToSpec(entityFontControls, projMgmtFont);
							}
							manageApplyButton();
						}
					}
				}
				break;

				case RESET_TO_DEFAULT: {
					if (groupTitleRadioBtn.isSelected()) {
						if (!groupTitlesFont.equals(GroupShape.getDefaultTitleFont())) {
							groupTitlesFont = GroupShape.getDefaultTitleFont();
							groupTitlesFontChanged = true;
							groupPreview.repaint();
							manageApplyButton();

							ignoreUpdates = true;
							syncControlsToSpec(groupFontControls, groupTitlesFont);
							ignoreUpdates = false;
						}
					} else {
						if (!projMgmtFont.equals(EntityShape.getDefaultDateFont())) {
							projMgmtFont = EntityShape.getDefaultDateFont();
							projMgmtFontChanged = true;
							groupPreview.repaint();
							manageApplyButton();

							ignoreUpdates = true;
							syncControlsToSpec(groupFontControls, projMgmtFont);

							// The project management font is shared,
							// so keep the entity controls in step
							if (entityProjMgmtRadioBtn.isSelected()) {
								// Mirrored without dropping ignoreUpdates, which is still raised
								// here, so the entity callback ignores the events this fires.
								syncControlsToSpec(entityFontControls, projMgmtFont);
							}
							ignoreUpdates = false;
						}
					}
				}
				break;
			}
		});

		// Add the radio selectors
		Box radioBox = new Box(BoxLayout.X_AXIS);
		radioBox.add(Box.createHorizontalGlue());

		groupTitleRadioBtn = new JRadioButton(bndl.get("fl.group.title"));
		groupTitleRadioBtn.setSelected(true);
		// Same pattern as the entity radios: ignoreUpdates is raised while the chosen font is
		// loaded, and both radio states are set by hand.
		groupTitleRadioBtn.addActionListener(ae -> {
			ignoreUpdates = true;

			syncControlsToSpec(groupFontControls, groupTitlesFont);
			groupTitleRadioBtn.setSelected(true);
			groupProjMgmtRadioBtn.setSelected(false);
			widthPanel.setVisible(true);
			groupProjMgmtPanel.setVisible(false);
			groupPreview.repaint();

			ignoreUpdates = false;
		});
		radioBox.add(groupTitleRadioBtn);

		radioBox.add(Box.createHorizontalGlue());
		groupProjMgmtRadioBtn = new JRadioButton(bndl.get("fl.proj.mgmt"));
		groupProjMgmtRadioBtn.addActionListener(ae -> {
			ignoreUpdates = true;

			syncControlsToSpec(groupFontControls, projMgmtFont);
			groupTitleRadioBtn.setSelected(false);
			groupProjMgmtRadioBtn.setSelected(true);
			widthPanel.setVisible(false);
			groupProjMgmtPanel.setVisible(true);
			groupPreview.repaint();

			ignoreUpdates = false;
		});
		radioBox.add(groupProjMgmtRadioBtn);
		radioBox.add(Box.createHorizontalGlue());

		groupFontControls.panel.add(radioBox, BorderLayout.NORTH);

		BorderUtils.addEtchedBorder(groupFontControls.panel);

		outerBox.add(groupFontControls.panel);

		return outerBox;
	}

	/**
	 * Builds the group project management panel with only the dates and duration boxes, bits 1 and
	 * 4. Every change is mirrored onto the entity tab's boxes so both tabs show the one shared bit
	 * set.
	 */
	private JComponent createGroupOtherSettings() {
		Box outerBox = new Box(BoxLayout.Y_AXIS);

		groupProjMgmtPanel = new JPanel(new BorderLayout());

		JPanel groupProjMgmtCenterPanel = new JPanel(new GridLayout(1, 2, GAP / 2, GAP / 2));
		showGroupDatesCheckBox = new JCheckBox(bndl.get("fl.show.dates"));
		showGroupDatesCheckBox.setSelected((projMgmtShown & 1) != 0);
		// Same bit logic as the entity dates box; changes are compared against the same baseline,
		// so either tab can clear the flag.
		showGroupDatesCheckBox.addActionListener(ae -> {
			boolean checked = showGroupDatesCheckBox.isSelected();
			if (checked)
				projMgmtShown |= 1;
			else
				projMgmtShown &= ~1;

			projMgmtShownChanged = (initialProjMgmtShown != projMgmtShown);

			groupPreview.repaint();

			// This one's also in the entity's panel
			showDatesCheckBox.setSelected(checked);

			manageApplyButton();
		});
		groupProjMgmtCenterPanel.add(showGroupDatesCheckBox);

		showGroupDurationCheckBox = new JCheckBox(bndl.get("fl.show.duration"));
		showGroupDurationCheckBox
				.setSelected((projMgmtShown & 4) != 0);
		showGroupDurationCheckBox.addActionListener(ae -> {
			boolean checked = showGroupDurationCheckBox.isSelected();
			if (checked)
				projMgmtShown |= 4;
			else
				projMgmtShown &= ~4;

			projMgmtShownChanged = (initialProjMgmtShown != projMgmtShown);

			groupPreview.repaint();

			// This one's also in the entity's panel
			showDurationCheckBox.setSelected(checked);

			manageApplyButton();
		});
		groupProjMgmtCenterPanel.add(showGroupDurationCheckBox);

		groupProjMgmtPanel.add(groupProjMgmtCenterPanel, BorderLayout.CENTER);

		// Add the Reset To Default button
		Box groupProjMgmtButtonBox = new Box(BoxLayout.Y_AXIS);
		groupProjMgmtButtonBox.add(Box.createVerticalGlue());
		JButton groupProjMgmtResetButton = new JButton(bndl.get("fl.reset.to.default"));
		// Reset also updates all four entity boxes, since bits 2 and 8 are visible only there.
		groupProjMgmtResetButton.addActionListener(ae -> {
			if (projMgmtShown != 9) {
				projMgmtShown = 9;

				showGroupDatesCheckBox.setSelected((projMgmtShown & 1) != 0);
				showGroupDurationCheckBox.setSelected((projMgmtShown & 4) != 0);

				// These are also in the entity's panel
				showDatesCheckBox.setSelected((projMgmtShown & 1) != 0);
				showDurationCheckBox.setSelected((projMgmtShown & 4) != 0);
				showEffortCheckBox.setSelected((projMgmtShown & 2) != 0);
				showResourcesCheckBox.setSelected((projMgmtShown & 8) != 0);

				projMgmtShownChanged = (initialProjMgmtShown != projMgmtShown);

				groupPreview.repaint();

				manageApplyButton();
			}
		});
		groupProjMgmtButtonBox.add(groupProjMgmtResetButton);
		groupProjMgmtButtonBox.add(Box.createVerticalGlue());

		groupProjMgmtPanel.add(groupProjMgmtButtonBox, BorderLayout.EAST);

		Box groupCheckBox = new Box(BoxLayout.X_AXIS);
		groupCheckBox.add(Box.createHorizontalGlue());
		JLabel sameGroupLabel = new JLabel(bndl.get("fl.field.also.in.entities"));
		BorderUtils.addEmptyBorder(sameGroupLabel, GAP / 2);
		groupCheckBox.add(sameGroupLabel);
		groupCheckBox.add(Box.createHorizontalGlue());

		groupProjMgmtPanel.add(groupCheckBox, BorderLayout.SOUTH);

		BorderUtils.addTitledBorder(groupProjMgmtPanel, bndl.get("fl.project.management.values.shown"));
		// Hidden until the group project management radio button is selected.
		groupProjMgmtPanel.setVisible(false);

		outerBox.add(groupProjMgmtPanel);

		return outerBox;
	}

	/**
	 * Annotation tab with a single font and no radio row; the callback writes defaultNotesFont
	 * directly and repaints the note preview.
	 */
	private JComponent createAnnotationContents() {
		Box outerBox = new Box(BoxLayout.X_AXIS);

		JPanel outerPanel = new JPanel(new BorderLayout());
		notePreview = new AnnotationPreviewPanel();
		outerPanel.add(notePreview, BorderLayout.CENTER);

		outerBox.add(outerPanel);

		noteFontControls = makeFontEditingArea((
				controls, whichAttribute) -> {
			if (ignoreUpdates)
				return;

			switch (whichAttribute) {
				case FAMILY_CHANGED: {
					String family = (String) controls.fontList
							.getList()
							.getSelectedValue();

					if (!defaultNotesFont.family
							.equals(family)) {
						defaultNotesFont = new GraphFontSpec(family, defaultNotesFont.style, defaultNotesFont.size);
						defaultNotesFontChanged = true;
						notePreview.repaint();
						manageApplyButton();
					}
				}
				break;

				case SIZE_CHANGED: {
					String selectedValue = (String) controls.fontSizesComboBox
							.getSelectedItem();
					// The annotation size combo has no Auto item, so the value is parsed as is;
					// bad text is caught by the combo listener.
					int selectedSize = Integer.parseInt(selectedValue);

					if (defaultNotesFont.size != selectedSize) {
						defaultNotesFont = new GraphFontSpec(defaultNotesFont.family, defaultNotesFont.style, selectedSize);
						defaultNotesFontChanged = true;
						notePreview.repaint();
						manageApplyButton();
					}
				}
				break;

				case STYLE_CHANGED: {
					int selectedInt = controls.fontStylesList
							.getSelectedIndex();
					int selectedStyle;
					switch (selectedInt) {
						case 0:
							selectedStyle = Font.PLAIN;
							break;
						case 1:
							selectedStyle = Font.BOLD;
							break;
						case 2:
							selectedStyle = Font.ITALIC;
							break;
						case 3:
							selectedStyle = Font.BOLD | Font.ITALIC;
							break;
						default:
							selectedStyle = selectedInt;
							break;
					}

					if (defaultNotesFont.style != selectedStyle) {
						defaultNotesFont = new GraphFontSpec(defaultNotesFont.family, selectedStyle, defaultNotesFont.size);
						defaultNotesFontChanged = true;
						notePreview.repaint();
						manageApplyButton();
					}
				}
				break;

				case RESET_TO_DEFAULT: {
					// Reset uses AnnotationShape's default note font and re-syncs the controls
					// under ignoreUpdates.
					if (!defaultNotesFont.equals(AnnotationShape.getDefaultNoteFont())) {
						defaultNotesFont = AnnotationShape.getDefaultNoteFont();
						defaultNotesFontChanged = true;
						notePreview.repaint();
						manageApplyButton();

						ignoreUpdates = true;
						syncControlsToSpec(noteFontControls, defaultNotesFont);
						ignoreUpdates = false;
					}
				}
				break;
			}
		});

		// Build a little legend
		Box textBox = new Box(BoxLayout.X_AXIS);
		textBox.add(Box.createHorizontalGlue());
		// Legend naming what the controls edit, placed where the other tabs put their radio rows.
		textBox.add(new JLabel(bndl.get("fl.default.annotation.font")));
		textBox.add(Box.createHorizontalGlue());

		noteFontControls.panel.add(textBox, BorderLayout.NORTH);

		BorderUtils.addEtchedBorder(noteFontControls.panel);

		outerBox.add(noteFontControls.panel);

		return outerBox;
	}

	/**
	 * User-defined attribute tab, built like the annotation tab around udaTextFont and its
	 * preview.
	 */
	private JComponent createUDAContents() {
		Box outerBox = new Box(BoxLayout.X_AXIS);

		JPanel outerPanel = new JPanel(new BorderLayout());
		udaPreview = new UDAPreviewPanel();
		outerPanel.add(udaPreview, BorderLayout.CENTER);

		outerBox.add(outerPanel);

		udaFontControls = makeFontEditingArea((
				controls, whichAttribute) -> {
			if (ignoreUpdates)
				return;

			switch (whichAttribute) {
				case FAMILY_CHANGED: {
					String family = (String) controls.fontList
							.getList()
							.getSelectedValue();

					if (!udaTextFont.family
							.equals(family)) {
						udaTextFont = new GraphFontSpec(family, udaTextFont.style, udaTextFont.size);
						udaTextFontChanged = true;
						udaPreview.repaint();
						manageApplyButton();
					}
				}
				break;

				case SIZE_CHANGED: {
					String selectedValue = (String) controls.fontSizesComboBox
							.getSelectedItem();
					int selectedSize = Integer.parseInt(selectedValue);

					if (udaTextFont.size != selectedSize) {
						udaTextFont = new GraphFontSpec(udaTextFont.family, udaTextFont.style, selectedSize);
						udaTextFontChanged = true;
						udaPreview.repaint();
						manageApplyButton();
					}
				}
				break;

				case STYLE_CHANGED: {
					int selectedInt = controls.fontStylesList
							.getSelectedIndex();
					int selectedStyle;
					switch (selectedInt) {
						case 0:
							selectedStyle = Font.PLAIN;
							break;
						case 1:
							selectedStyle = Font.BOLD;
							break;
						case 2:
							selectedStyle = Font.ITALIC;
							break;
						case 3:
							selectedStyle = Font.BOLD | Font.ITALIC;
							break;
						default:
							selectedStyle = selectedInt;
							break;
					}

					if (udaTextFont.style != selectedStyle) {
						udaTextFont = new GraphFontSpec(udaTextFont.family, selectedStyle, udaTextFont.size);
						udaTextFontChanged = true;
						udaPreview.repaint();
						manageApplyButton();
					}
				}
				break;

				case RESET_TO_DEFAULT: {
					// Reset uses UserDefinedAttrsShape's default font; nothing happens if the font
					// already matches it.
					if (!udaTextFont.equals(UserDefinedAttrsShape.getDefaultUDAFont())) {
						udaTextFont = UserDefinedAttrsShape.getDefaultUDAFont();
						udaTextFontChanged = true;
						udaPreview.repaint();
						manageApplyButton();

						ignoreUpdates = true;
						syncControlsToSpec(udaFontControls, udaTextFont);
						ignoreUpdates = false;
					}
				}
				break;
			}
		});

		// Build a little legend
		Box textBox = new Box(BoxLayout.X_AXIS);
		textBox.add(Box.createHorizontalGlue());
		textBox.add(new JLabel(bndl.get("fl.udas.font")));
		textBox.add(Box.createHorizontalGlue());

		udaFontControls.panel.add(textBox, BorderLayout.NORTH);

		BorderUtils.addEtchedBorder(udaFontControls.panel);

		outerBox.add(udaFontControls.panel);

		return outerBox;
	}

	/**
	 * Stacks a family list, a style list, an editable size combo and a Reset button vertically
	 * inside a BorderLayout panel whose NORTH slot is left for the caller's radio row or legend.
	 * Each control reports only its attribute code through controls.listener; the callback reads
	 * the new value back from the controls itself.
	 */
	private FontEditingControls makeFontEditingArea(final FontChangeListener listener) {
		FontEditingControls controls = new FontEditingControls();

		// Remember the callback listener
		controls.listener = listener;

		Box outerBox = new Box(BoxLayout.Y_AXIS);

		JPanel innerPanel = new JPanel();

		controls.fontList = new ScrollingFontList();
		controls.fontList.getList().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Fires for every selection change, including ones made from code, which is why
				// callers guard with ignoreUpdates.
				if (controls.listener != null) {
					controls.listener.valueChanged(controls, FAMILY_CHANGED);
				}
			}
		});
		innerPanel.add(controls.fontList);

		BorderUtils.addTitledBorder(innerPanel, AppRes.r.get("app.font"));
		outerBox.add(innerPanel);

		innerPanel = new JPanel();

		// This order must match the index mapping used by the callbacks and by syncControlsToSpec:
		// 0 plain, 1 bold, 2 italic, 3 bold italic.
		final String[] fontStyles = new String[]{
				AppRes.r.get("app.plain"),
				AppRes.r.get("app.bold"),
				AppRes.r.get("app.italic"), AppRes.r.get("app.bold.italic")
		};
		controls.fontStylesList = new JList(fontStyles);
		controls.fontStylesList.addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						if (controls.listener != null) {
							controls.listener.valueChanged(controls, STYLE_CHANGED);
						}
					}
				});
		controls.fontStylesList.setBorder(BorderFactory.createEtchedBorder());
		// Width fixed at 120 pixels; the height keeps the list's own preferred height.
		controls.fontStylesList.setPreferredSize(new Dimension(120, controls.fontStylesList.getPreferredSize().height));

		innerPanel.add(controls.fontStylesList);
		BorderUtils.addTitledBorder(innerPanel, AppRes.r.get("app.style"));
		outerBox.add(innerPanel);

		innerPanel = new JPanel();

		// Listed sizes only; the combo is editable, so other numbers can be typed.
		final String[] fontSizes = new String[]{
				"6", "8", "9", "10", "11", "12", "13", "14", "16", "18", "20",
				"24", "28", "32", "40", "44", "48", "54", "60"
		};
		controls.fontSizesComboBox = new JComboBox(fontSizes);
		controls.fontSizesComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
				// Any exception from the callback is swallowed. This covers parseInt failing on
				// typed text, or on Auto in a combo whose callback does not handle it, so such an
				// edit is simply ignored.
				try {
					if (controls.listener != null) {
						controls.listener.valueChanged(controls, SIZE_CHANGED);
					}
				} catch (Exception ex) {
					// do nothing when the parse fails
				}
			}
		});
		controls.fontSizesComboBox.setEditable(true);
		innerPanel.add(controls.fontSizesComboBox);
		BorderUtils.addTitledBorder(innerPanel, AppRes.r.get("app.size"));
		outerBox.add(innerPanel);

		outerBox.add(Box.createVerticalStrut(GAP + GAP / 2));

		// Add the Reset To Default button
		innerPanel = new JPanel();
		JButton resetButton = new JButton(bndl
				.get("fl.reset.to.default"));
		resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(@SuppressWarnings("unused") ActionEvent ae) {
				// Unlike the other widgets, the reset path calls the listener without a null
				// check, relying on the assignment made at the start of this method.
				controls.listener.valueChanged(controls, RESET_TO_DEFAULT);
			}
		});
		innerPanel.add(resetButton);
		outerBox.add(innerPanel);

		// Return the main control panel
		controls.panel = new JPanel(new BorderLayout());
		controls.panel.add(outerBox, BorderLayout.CENTER);
		return controls;
	}

	/**
	 * Loads a spec into the controls: selects and scrolls to the family, converts the style bits
	 * to a list index, and picks the size string, with 0 becoming Auto. Example: Font.BOLD |
	 * Font.ITALIC gives index 1 | 2 = 3, and size 12 gives "12". Each setter fires listeners, so
	 * callers raise ignoreUpdates unless the callbacks would find the values already equal.
	 */
	private void syncControlsToSpec(FontEditingControls controls, GraphFontSpec fontSpec) {
		controls.fontList.getList().setSelectedValue(fontSpec.family, true);
		int selectedStyle = 0;
		if ((fontSpec.style & Font.BOLD) != 0)
			selectedStyle |= 1;
		if ((fontSpec.style & Font.ITALIC) != 0)
			selectedStyle |= 2;
		controls.fontStylesList.setSelectedIndex(selectedStyle);
		String sizeItem = (fontSpec.size == 0) ? bndl.get("fl.auto") : Integer
				.toString(fontSpec.size);
		controls.fontSizesComboBox.setSelectedItem(sizeItem);
	}

	/**
	 * One tab's font widgets plus its callback; makeFontEditingArea fills in every field.
	 */
	private class FontEditingControls {
		public JPanel panel;
		public ScrollingFontList fontList;
		public JComboBox fontSizesComboBox;
		public JList fontStylesList;
		public FontChangeListener listener;
	}

	// @ Private Classes
	// =====================================================
	private interface FontChangeListener {
		/**
		 * whichAttribute is one of FAMILY_CHANGED, SIZE_CHANGED, STYLE_CHANGED or
		 * RESET_TO_DEFAULT.
		 */
		public void valueChanged(FontEditingControls controls, int whichAttribute);
	}

	/**
	 * Builds a new sample EntityShape on each paint from the current working fields, so an edit
	 * only needs a repaint to show. It uses the document's preview entity class and display theme,
	 * and passes whether the project management radio button is selected along with the shown
	 * bits.
	 */
	private class EntityPreviewPanel extends JPanel {
		public void paint(Graphics g) {
			super.paint(g);
			Graphics2D g2 = (Graphics2D) g;
			AWT.setHighQualityRenderingHints(g2);

			// The bounds are moved to the origin because painting works in the panel's own
			// coordinates, not its parent's.
			Rect2 theRect = new Rect2(getBounds()).setOrigin(Point2.ZERO);

			EntityClass entityClass = mDocument.getDefaultPreviewEntityClass();
			EntityShape sampleEntity = new EntityShape(this,
					FLRes.r.get("fl.elementtext.preview.long"), entityClass,
					entityTitlesFont, entityClassesFont, projMgmtFont, entityWidths,
					entityProjMgmtRadioBtn.isSelected(), projMgmtShown,
					mDocument.getDisplayTheme());
			// The sample's frame is aligned inside the panel inset by 5 pixels before drawing.
			sampleEntity.setFrame(sampleEntity.frame().alignTo(
					theRect.inset(5.0), 18));
			sampleEntity.draw(g2, true);
		}

		public Dimension getPreferredSize() {
			// Fixed preferred size that pack uses to size the entity tab.
			return new Dimension(600, 200);
		}
	}

	private class GroupPreviewPanel extends JPanel {
		public void paint(Graphics g) {
			super.paint(g);
			Graphics2D g2 = (Graphics2D) g;
			AWT.setHighQualityRenderingHints(g2);

			Rect2 theRect = new Rect2(getBounds()).setOrigin(Point2.ZERO);

			// Project management values appear in the group sample only while that radio button is
			// selected; otherwise 0 is passed and none are shown.
			GroupShape sampleGroup = new GroupShape(this,
					FLRes.r.get("fl.elementtext.preview.short"),
					groupTitlesFont,
					projMgmtFont,
					(groupProjMgmtRadioBtn.isSelected()) ?
							projMgmtShown : 0,
					false,
					mDocument.getDisplayTheme());
			sampleGroup.setFrame(sampleGroup.frame().alignTo(
					theRect.inset(5.0), 18));
			sampleGroup.draw(g2, true);
		}

		public Dimension getPreferredSize() {
			return new Dimension(400, 200);
		}
	}

	private class AnnotationPreviewPanel extends JPanel {
		public void paint(Graphics g) {
			super.paint(g);
			Graphics2D g2 = (Graphics2D) g;
			AWT.setHighQualityRenderingHints(g2);

			Rect2 theRect = new Rect2(getBounds()).setOrigin(Point2.ZERO);

			// The annotation sample uses the same long preview text as the entity sample, drawn in
			// the working note font.
			AnnotationShape sampleNote = new AnnotationShape(this,
					FLRes.r.get("fl.elementtext.preview.long"), 0,
					defaultNotesFont, mDocument.getDisplayTheme());
			sampleNote.setFrame(sampleNote.frame().alignTo(
					theRect.inset(5.0), 18));
			sampleNote.draw(g2, true);
		}

		public Dimension getPreferredSize() {
			return new Dimension(400, 200);
		}
	}

	private class UDAPreviewPanel extends JPanel {
		public void paint(Graphics g) {
			super.paint(g);
			Graphics2D g2 = (Graphics2D) g;
			AWT.setHighQualityRenderingHints(g2);

			Rect2 theRect = new Rect2(getBounds()).setOrigin(Point2.ZERO);

			// Draws the cached example attributes in the working UDA font.
			UserDefinedAttrsShape sampleUDAs = new UserDefinedAttrsShape(this,
					getExampleMap(), udaTextFont, mDocument.getDisplayTheme());
			sampleUDAs.setFrame(sampleUDAs.frame().alignTo(
					theRect.inset(5.0), 18));
			sampleUDAs.draw(g2, true);
		}

		public Dimension getPreferredSize() {
			return new Dimension(400, 200);
		}

		/**
		 * Built once from resources and then cached in the static field, so every dialog instance
		 * shares it. The TreeMap keeps the keys sorted. Double.valueOf throws
		 * NumberFormatException if that resource text is not a number, and Boolean.valueOf gives
		 * true only for "true" in any letter case.
		 */
		private SortedMap<String, Object> getExampleMap() {
			if (udaExampleMap == null) {
				FLRes res = FLRes.r;
				udaExampleMap = new TreeMap<>();
				udaExampleMap.put(
						res.get("fl.uda.example1.key"),
						res.get("fl.uda.example1.value"));
				udaExampleMap.put(
						res.get("fl.uda.example2.key"),
						Double.valueOf(res.get("fl.uda.example2.value")));
				udaExampleMap.put(
						res.get("fl.uda.example3.key"),
						Boolean.valueOf(res.get("fl.uda.example3.value")));
			}
			return udaExampleMap;
		}
	}

	/**
	 * Filled lazily by the first UDA preview paint and kept for the life of the class.
	 */
	private static TreeMap<String, Object> udaExampleMap;
}
