/*
 * Builds the application's preferences dialog and exposes each preference through typed accessors.
 * The dialog is a tree of four panes (general, display, project and MCP server), and each pane is
 * assembled from preference widgets bound to FLPreferenceData entries. The constructor builds
 * every pane straight away through makePrefsPanes, so the widget fields behind the getters and
 * setters exist once construction ends. The exceptions are the fields that a platform check or a
 * missing version checker skips. The menu action from getAction opens the dialog, relabels the
 * bias combo for the current orientation, and enables the project and MCP panes only with feature
 * set 2. Getters read a widget's current value; setters set it and then persist it with saveValue.
 */
package com.lannetia.app;

import com.lorrerel.EnumPreference;
import com.lorrerel.RRuntimeException;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.ProxyInfo;
import com.lorrerel.app.TabbedDocumentOption;
import com.lorrerel.app.VersionChecker;
import com.lorrerel.app.prefs.BooleanPreference;
import com.lorrerel.app.prefs.ComboBoxPreference;
import com.lorrerel.app.prefs.DatePreferenceNonControl;
import com.lorrerel.app.prefs.HourAndMinutesPreference;
import com.lorrerel.app.prefs.IntegerPreference;
import com.lorrerel.app.prefs.PreferenceLeafUiNode;
import com.lorrerel.app.prefs.PreferenceUiNode;
import com.lorrerel.app.prefs.PreferenceView;
import com.lorrerel.app.prefs.RadioPreference;
import com.lorrerel.app.prefs.SliderPreference;
import com.lorrerel.app.prefs.StringPreference;
import com.lorrerel.graph.GraphRes;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.shape.widget.Spinner;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.FormPanel;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.ResAction;
import com.lorrerel.ui.ScrollingPanel;
import com.lorrerel.ui.UiUtils;
import com.lannetia.app.inspectors.LayoutInspector;
import com.lannetia.app.mcp.MCPBridge;
import com.lannetia.app.mcp.McpClientTarget;
import com.lannetia.display.EdgeShape;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.RootPaneContainer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeCellRenderer;

public class Settings
	extends PreferenceView
	implements
		ProxyInfo
	{
	
	/**
	 * Static, so the layout combo boxes and their labels share one small font in every instance.
	 */
	private static Font
		comboBoxLabelFont = new Font("Dialog", Font.PLAIN, 11);

	/**
	 * Created on the first getAction call and then reused, so every menu gets the same action
	 * object.
	 */
	private Action
		settingsAction;
	/**
	 * The four top-level tree nodes. They are assigned once by makePrefsPanes, whose null check
	 * keeps them from being rebuilt.
	 */
	private PreferenceUiNode[]
		prefUiNode;
	/**
	 * Kept so showSettings can enable or disable this whole pane each time the dialog opens.
	 */
	private JComponent
		projMgmtView;
	/**
	 * Kept so showSettings can enable or disable this whole pane each time the dialog opens.
	 */
	private JComponent
		mcpServerView;

	/**
	 * These three initializers run before the constructor body, so the speed widgets and the
	 * adaptive check box already exist when makePrefsPanes reaches makeSpeedControl.
	 */
	private SliderPreference
		mConcreteSpeed = makeSpeedView();
	private SliderPreference
		mAdaptiveSpeed = makeAdaptiveSlider();
	private BooleanPreference
		mAdaptiveCheck = makeAdaptiveCheckBox();
	/**
	 * Created in makeSpeedControl, so this stays null until the display pane is built.
	 */
	private RadioPreference<AnimationStyle>
		mStylePrefs;
	private RadioPreference<EdgeShape.Colors>
		mEdgeColorControl;
	private RadioPreference<Spinner.DisplayType>
		mWeightControl;
	private BooleanPreference
		mDarkModePref;
	private IntegerPreference
		mUndoPref;
	private BooleanPreference
		mBackupPref;
	private BooleanPreference
		mAutoRecoverPref;
	private RadioPreference<TabbedDocumentOption>
		mOpenDocsInTabControl;
	private BooleanPreference
		mUpdatePref;
	private BooleanPreference
		mUseProxyPref;
	private StringPreference
		mProxyServerPref;
	private IntegerPreference
		mProxyPortPref;
	private IntegerPreference
		mRecentDocsPref;
	private BooleanPreference
		mAutoeditNewEntityTitlesPref;
	private BooleanPreference
		mDisableControlAltShortcutsPref;
	private BooleanPreference
		mMcpServerEnabledPref;
	private IntegerPreference
		mMcpServerPortPref;
	private IntegerPreference
		mRecentScriptsPref;
	private IntegerPreference
		mRecentImportsPref;
	private IntegerPreference
		mRecentExportsPref;
	private HourAndMinutesPreference
		mDefaultWorkHoursPref;

	/**
	 * Two card layouts flip the speed editor and its label together. Both use the same two page
	 * names, so one show call per layout keeps them matched.
	 */
	private CardLayout
		mSpeedChoice = new CardLayout();
	private CardLayout
		mSpeedLabel = new CardLayout();

	/**
	 * Static and replaced with a new renderer by the first makePrefsPanes call of each instance.
	 */
	private static MyTreeCellRenderer
		sCellRenderer;

	/**
	 * Card names shared by mSpeedWidgetView and mSpeedLabelView.
	 */
	private static final String
		sAdaptiveSpeedPage = "AdaptiveSpeedPage";
	private static final String
		sConcreteSpeedPage = "ConcreteSpeedPage";

	private JPanel
		mSpeedWidgetView;
	private JPanel
		mSpeedLabelView;
	private static final ResourceBundle
		bndl = FLRes.r.getBundle();
	/**
	 * Pixel spacing used for strut heights, border-layout gaps and the outer empty border.
	 */
	private static final int
		GAP = 8;

	/**
	 * Static and public, so these layout combos are shared by all instances. Changing the
	 * orientation combo relabels the bias combo through syncBiasComboBox.
	 */
	public static final ComboBoxPreference<LayoutEngine.Orientation>
		sOrientationControl =
			new ComboBoxPreference<>(
				FLPreferenceData.Orientation,
				LayoutEngine.Orientation.values(),
				new MyFactory<LayoutEngine.Orientation>());

	public static final ComboBoxPreference<LayoutEngine.Bias>
		sBiasControl =
			new ComboBoxPreference<>(
				FLPreferenceData.Bias,
				LayoutEngine.Bias.values(),
				new MyFactory<LayoutEngine.Bias>());

	/**
	 * Uses the factory variant that builds menu items without the resource source, unlike the
	 * orientation and bias combos.
	 */
	public static final ComboBoxPreference<GraphCompactness>
		sCompactnessControl =
			new ComboBoxPreference<>(
				FLPreferenceData.GraphCompactness,
				GraphCompactness.values(),
				new MyFactoryNoIcon<GraphCompactness>());

	public Settings()
		{
		super();
		// Builds every pane and widget now, so the accessors below can be called before the dialog
		// is ever shown.
		prefUiNode = makePrefsPanes();
		}
	
	private void showSettings()
		{
		// The bias labels are recomputed from the stored bias and orientation on every show.
		// setDefaultOrientation changes the orientation without relabeling, so this keeps the
		// labels in step.
		launch(prefUiNode, sCellRenderer);
		syncBiasComboBox(
			sBiasControl.getEditor(),
			sBiasControl.getValue(),
			sOrientationControl.getValue());
		// Both panes are built regardless; only their enabled state depends on feature set 2 being
		// present.
		UiUtils.setComponentsEnabled(
			projMgmtView,
			FLApplication.myApp().hasFeatureSet(2));
		UiUtils.setComponentsEnabled(
			mcpServerView,
			FLApplication.myApp().hasFeatureSet(2));
		}

	private PreferenceUiNode[] makePrefsPanes()
		{
		// setTreeVisible runs on every call, but the panes and the renderer are created only while
		// prefUiNode is still null.
		setTreeVisible(true);
		if (prefUiNode == null)
			{
			// The display pane is built first, which also creates the speed, spinner, layout and
			// dark-mode widgets.
			PreferenceLeafUiNode display = new PreferenceLeafUiNode(FLRes.r.get("fl.prefs.display"), FLRes.r.getSVGIcon("PrefsDisplay.svg", 16), makeDisplayView());
			PreferenceLeafUiNode general = new PreferenceLeafUiNode(bndl.getString("fl.prefs.general"), FLRes.r.getSVGIcon("AppIcon.svg", 16), makeGeneralView());
			projMgmtView = makeProjectView();
			PreferenceLeafUiNode projectMgmt = new PreferenceLeafUiNode(bndl.getString("fl.prefs.project"), FLRes.r.getSVGIcon("DocumentPM.svg", 16), projMgmtView);
			mcpServerView = makeMCPView();
			PreferenceLeafUiNode mcpServer = new PreferenceLeafUiNode(bndl.getString("fl.prefs.mcp"), FLRes.r.getSVGIcon("AppIcon.svg", 16), mcpServerView);
			// The tree order is general, display, project, MCP; it differs from the order the
			// panes are built in.
			PreferenceUiNode[] nodes =
				{
				general,
				display,
				projectMgmt,
				mcpServer,
				};
			display.setShowNameInView(true);
			prefUiNode = nodes;
			sCellRenderer = new MyTreeCellRenderer();
			// Registration with install happens only on the first build, so repeated calls do not
			// register again.
			install(this);
			}
		return prefUiNode;
		}
	
	public Action getAction()
		{
		// Lazy creation: the handler calls showSettings, which relaunches the dialog with the
		// existing panes.
		if (settingsAction == null)
			{
			settingsAction = new ResAction("fl.menu.preferences", FLRes.r)
				{
				@Override
				public void actionPerformed(ActionEvent e)
					{
					showSettings();
					}
				};
			}
		return settingsAction;
		}

	/**
	 * Makes the widget for setting the animation speed.
	 */
	private SliderPreference makeSpeedView()
		{
		FLPreferenceData data = FLPreferenceData.AnimationSpeed;
		// The slider spans 0.0 to 4.0. Its value is what getAnimationSpeed returns, converted to a
		// double.
		return new SliderPreference(data, 0.0, 4.0, 4, 4, 2);
		}

	/**
	 * Makes the speed widget plus the adaptive animation check box and the animation
	 * style widget.
	 */
	private JComponent makeSpeedControl()
		{
		// Both speed editors are added as cards and only one is visible at a time. mSpeedLabelView
		// mirrors this with matching labels.
		mSpeedWidgetView = new JPanel(mSpeedChoice);
		mSpeedWidgetView.add(mConcreteSpeed.getEditor(), sConcreteSpeedPage);
		mSpeedWidgetView.add(mAdaptiveSpeed.getEditor(), sAdaptiveSpeedPage);

		mSpeedLabelView = new JPanel(mSpeedLabel);
		mSpeedLabelView.add(new JLabel(mConcreteSpeed.getDatum().getLabel() + ":"), sConcreteSpeedPage);
		mSpeedLabelView.add(new JLabel(mAdaptiveSpeed.getDatum().getLabel() + ":"), sAdaptiveSpeedPage);

		FormPanel formPanel = new FormPanel();
		formPanel.addWidget(mSpeedLabelView, mSpeedWidgetView);
		// An empty label string places the check box in the widget column with nothing beside it.
		formPanel.addWidget("", mAdaptiveCheck.getEditor());

		// Must run after both card panels exist, because it calls show on them to pick the initial
		// card from the check box state.
		setProperSpeedDisplay();

		FLPreferenceData data = FLPreferenceData.Animation_Style;
		// The style radio group is created here, so mStylePrefs and getAnimationStyle depend on
		// this pane having been built.
		mStylePrefs = new RadioPreference<>(data, AnimationStyle.values());
		formPanel.addWidget("", mStylePrefs.getEditor());

		BorderUtils.addTitledBorder(mStylePrefs.getEditor(), data.getLabel());
		BorderUtils.addTitledBorder(formPanel, bndl.getString("fl.animation"));

		return formPanel;
		}

	private BooleanPreference makeAdaptiveCheckBox()
		{
		// The change listener calls setProperSpeedDisplay. That method relies on mSpeedWidgetView
		// and mSpeedLabelView, which makeSpeedControl creates later.
		BooleanPreference adaptiveCheckBox = new BooleanPreference(FLPreferenceData.AdaptiveAnimation);

		// When adaptive mode switches, change the widget.
		ChangeListener cl =
			changeEvent ->
				{
				setProperSpeedDisplay();
				};
		adaptiveCheckBox.getEditor().addChangeListener(cl);

		return adaptiveCheckBox;
		}

	/**
	 * Shows the correct widget depending on the state of the adaptive animation check
	 * box.
	 */
	private void setProperSpeedDisplay()
		{
		String select;
		// Reads the check box widget itself rather than the stored preference, so the cards follow
		// unsaved clicks. For example, ticking the box shows the adaptive slider and its label;
		// unticking brings back the concrete slider.
		if (mAdaptiveCheck.getEditor().isSelected())
			{
			select = sAdaptiveSpeedPage;
			}
		else
			{
			select = sConcreteSpeedPage;
			}
		mSpeedChoice.show(mSpeedWidgetView, select);
		mSpeedLabel.show(mSpeedLabelView, select);
		}

	private SliderPreference makeAdaptiveSlider()
		{
		// The adaptive slider has its ends labeled with the slow and fast resource strings instead
		// of numbers.
		return new SliderPreference(
			FLPreferenceData.AdaptiveSpeed,
			500, 
			bndl.getString("fl.slow"), 
			bndl.getString("fl.fast"));
		}

	private JComponent makeDisplayView()
		{
		// The box sits in NORTH of a BorderLayout, so its sections keep their preferred heights
		// instead of stretching to fill the scrolling panel.
		JPanel topPanel = new ScrollingPanel(new BorderLayout());
		Box box = new Box(BoxLayout.Y_AXIS);
		topPanel.add(box, BorderLayout.NORTH);
		box.add(makeSpeedControl());
		box.add(makeSpinnerControls());
		box.add(makeLayoutAndOverallPanel());
		BorderUtils.addEmptyBorder(topPanel, 8);
		return topPanel;
		}

	private JComponent makeGeneralView()
		{
		JPanel outerPanel = new ScrollingPanel(new BorderLayout());
		Box box = new Box(BoxLayout.Y_AXIS);
		outerPanel.add(box, BorderLayout.NORTH);
		box.add(makeBackupAndUpdatePanel());
		box.add(makeUndoAndRecentDocsPanel());
		box.add(makeAutoEditPanel());
		BorderUtils.addEmptyBorder(outerPanel, 8);
		return outerPanel;
		}

	private JComponent makeSpinnerControls()
		{
		// GridLayout(1, 0) means one row with as many equal-width columns as components added;
		// here that is two.
		JPanel panel = new JPanel(new GridLayout(1, 0));

		FLPreferenceData colorData = FLPreferenceData.EdgeColors;
		EdgeShape.Colors[] edgeShapeColors = EdgeShape.Colors.values();
		// The radio groups are created here, so mEdgeColorControl and mWeightControl stay null
		// until the display pane is built.
		mEdgeColorControl = new RadioPreference<>(colorData, edgeShapeColors);
		panel.add(makeRadioGroup(mEdgeColorControl));

		FLPreferenceData weightData = FLPreferenceData.SpinnerDisplay;
		Spinner.DisplayType[] spinnerTypes = Spinner.DisplayType.values();
		mWeightControl = new RadioPreference<>(weightData, spinnerTypes);
		panel.add(makeRadioGroup(mWeightControl));

		return panel;
		}

	/**
	 * Makes a panel containing both the layout and the overall widgets.
	 */
	private JComponent makeLayoutAndOverallPanel()
		{
		// Two equal columns: layout combos on the left, the dark-mode box on the right.
		JPanel outerPanel = new JPanel(new GridLayout(1, 0));

		outerPanel.add(makeLayoutControls());
		outerPanel.add(makeOverallControls());

		return outerPanel;
		}

	private JComponent makeLayoutControls()
		{
		JPanel panel = new JPanel(new GridLayout(1, 0));

		Box box = new Box(BoxLayout.Y_AXIS);
		sOrientationControl.setFont(comboBoxLabelFont);
		// When the orientation changes, the listener takes the new orientation from the selected
		// menu item and closes the popup. It then relabels the bias items while keeping the stored
		// bias selected.
		sOrientationControl.getEditor().addActionListener(event ->
			{
			JComboBox<?> combo = (JComboBox<?>)event.getSource();
			Object obj = combo.getSelectedItem();
			assert obj != null;
			// Items are FLEnumPreferenceMenuItem wrappers built by MyFactory, so getPref returns
			// the underlying orientation constant.
			LayoutEngine.Orientation orientation = ((FLEnumPreferenceMenuItem<LayoutEngine.Orientation>)obj).getPref();
			combo.setPopupVisible(false);
			syncBiasComboBox(
				sBiasControl.getEditor(),
				sBiasControl.getValue(),
				orientation);
			});
		box.add(makeLabeledComboBox(sOrientationControl));
		box.add(Box.createVerticalStrut(GAP));
		box.add(makeLabeledComboBox(sBiasControl));
		box.add(Box.createVerticalStrut(GAP));
		box.add(makeLabeledComboBox(sCompactnessControl));
		BorderUtils.addTitledBorder(box, FLRes.r.get("fl.layout"));
		panel.add(box);

		return panel;
		}

	private JComponent makeOverallControls()
		{
		JPanel panel = new JPanel(new GridLayout(1, 0));

		Box box = new Box(BoxLayout.Y_AXIS);
		// Created only while the display pane is built; getDarkMode and setDarkMode check for null
		// before using it.
		mDarkModePref = new BooleanPreference(FLPreferenceData.DarkMode);
		box.add(mDarkModePref.getEditor());
		BorderUtils.addTitledBorder(box, FLRes.r.get("fl.overall"));
		// The glue takes the box's spare height so the check box stays at the top.
		box.add(Box.createGlue());
		panel.add(box);

		return panel;
		}

	private JPanel makeLabeledComboBox(ComboBoxPreference<?> comboPref)
		{
		// The label text is the datum's label plus a colon, drawn in the small combo font and
		// placed above the combo (PAGE_START).
		return UiUtils.makeLabeledComponent(comboPref.getEditor(), comboPref.getDatum().getLabel() + ":", comboBoxLabelFont, BorderLayout.PAGE_START);
		}

	private JPanel makeRadioGroup(RadioPreference<?> comboPref)
		{
		JPanel panel = new JPanel(new BorderLayout());
		// Placing the editor at LINE_START keeps the radio buttons at their natural width on the
		// leading edge inside the titled border.
		panel.add(comboPref.getEditor(), BorderLayout.LINE_START);
		BorderUtils.addTitledBorder(panel, comboPref.getDatum().getLabel());
		return panel;
		}

	private JComponent makeUndoControl()
		{
		JPanel panel = new JPanel(new BorderLayout(GAP, GAP));

		FLPreferenceData undoData = FLPreferenceData.UndoLevel;
		// IntegerPreference for the undo level; the editor sits in CENTER with its label at
		// LINE_START.
		mUndoPref = new IntegerPreference(undoData, 6);
		panel.add(mUndoPref.getEditor(), BorderLayout.CENTER);
		panel.add(new JLabel(undoData.getLabel() + ":"), BorderLayout.LINE_START);

		JPanel outerPanel = new JPanel(new BorderLayout());
		// Wrapping the panel at LINE_START of an outer panel keeps the field and label at
		// preferred width instead of spanning the cell.
		outerPanel.add(panel, BorderLayout.LINE_START);
		BorderUtils.addTitledBorder(outerPanel, bndl.getString("fl.undo"));

		return outerPanel;
		}

	private JComponent makeRecentDocsControl()
		{
		JPanel panel = new JPanel(new BorderLayout(GAP, GAP));

		FLPreferenceData recentDocsData = FLPreferenceData.RecentDocsMax;
		mRecentDocsPref = new IntegerPreference(recentDocsData, 4);
		panel.add(mRecentDocsPref.getEditor(), BorderLayout.CENTER);
		panel.add(new JLabel(recentDocsData.getLabel() + ":"), BorderLayout.LINE_START);

		JPanel outerPanel = new JPanel(new BorderLayout());
		outerPanel.add(panel, BorderLayout.LINE_START);
		BorderUtils.addTitledBorder(outerPanel, bndl.getString("fl.recent.documents"));

		return outerPanel;
		}

	private JComponent makeUndoAndRecentDocsPanel()
		{
		JPanel panel = new JPanel(new GridLayout(1, 0));
		panel.add(makeUndoControl());
		panel.add(makeRecentDocsControl());
		return panel;
		}

	private JComponent makeAutoEditControl()
		{
		// Panels stacked on top of each other
		JPanel parent = new JPanel(new GridLayout(0, 1));

		// The first panel containing a single check box
		Box box = new Box(BoxLayout.Y_AXIS);
		FLPreferenceData autoEditData = FLPreferenceData.AutoeditNewEntityTitles;
		mAutoeditNewEntityTitlesPref = new BooleanPreference(autoEditData);
		box.add(mAutoeditNewEntityTitlesPref.getEditor());
		BorderUtils.addTitledBorder(box, bndl.getString("fl.autoedit"));
		parent.add(box);

		// If the platform can disable Control-Alt shortcuts, add the
		// checkbox for it
		if (Platform.getPlatform().canDisableControlAltShortcuts())
			{
			parent.add(makeDisableControlAltShortcuts());
			}

		return parent;
		}

	private JComponent makeDisableControlAltShortcuts()
		{
		Box box = new Box(BoxLayout.Y_AXIS);

		FLPreferenceData autoEditData = FLPreferenceData.DisableControlAltShortcuts;
		mDisableControlAltShortcutsPref = new BooleanPreference(autoEditData);
		box.add(mDisableControlAltShortcutsPref.getEditor());
		// The leading spaces indent the restart note beneath the check box text.
		box.add(new JLabel("       " + FLRes.r.get("fl.takes.effect.on.program.restart")));

		BorderUtils.addTitledBorder(box, bndl.getString("fl.keyboard.shortcuts"));

		return box;
		}

	private JComponent addRecentScriptsPanel()
		{
		// 3 panels lay on top of each other
		Box box = new Box(BoxLayout.Y_AXIS);

		// Each of the three rows uses the same pattern: a count editor in CENTER with a
		// colon-suffixed label at LINE_START.
		JPanel recentScriptsPanel = new JPanel(new BorderLayout(GAP, GAP));
		FLPreferenceData recentScriptsData = FLPreferenceData.RecentScriptsMax;
		mRecentScriptsPref = new IntegerPreference(recentScriptsData, 4);
		recentScriptsPanel.add(mRecentScriptsPref.getEditor(), BorderLayout.CENTER);
		recentScriptsPanel.add(new JLabel(recentScriptsData.getLabel() + ":"), BorderLayout.LINE_START);
		box.add(recentScriptsPanel);

		JPanel recentImportsPanel = new JPanel(new BorderLayout(GAP, GAP));
		FLPreferenceData recentImportsData = FLPreferenceData.RecentImportsMax;
		mRecentImportsPref = new IntegerPreference(recentImportsData, 4);
		recentImportsPanel.add(mRecentImportsPref.getEditor(), BorderLayout.CENTER);
		recentImportsPanel.add(new JLabel(recentImportsData.getLabel() + ":"), BorderLayout.LINE_START);
		box.add(recentImportsPanel);

		JPanel recentExportsPanel = new JPanel(new BorderLayout(GAP, GAP));
		FLPreferenceData recentExportsData = FLPreferenceData.RecentExportsMax;
		mRecentExportsPref = new IntegerPreference(recentExportsData, 4);
		recentExportsPanel.add(mRecentExportsPref.getEditor(), BorderLayout.CENTER);
		recentExportsPanel.add(new JLabel(recentExportsData.getLabel() + ":"), BorderLayout.LINE_START);
		box.add(recentExportsPanel);

		// NORTH inside fixedPanel, and LINE_START inside outerPanel, keep the three rows at
		// preferred size in the titled box.
		JPanel fixedPanel = new JPanel(new BorderLayout());
		fixedPanel.add(box, BorderLayout.NORTH);

		JPanel outerPanel = new JPanel(new BorderLayout());
		outerPanel.add(fixedPanel, BorderLayout.LINE_START);
		BorderUtils.addTitledBorder(outerPanel, bndl.getString("fl.recent.scripts"));

		return outerPanel;
		}

	private JComponent makeAutoEditPanel()
		{
		JPanel panel = new JPanel(new GridLayout(1, 0));
		panel.add(makeAutoEditControl());
		panel.add(addRecentScriptsPanel());
		return panel;
		}

	private JComponent makeBackupControl()
		{
		// Two stacked rows: the saving check boxes, then the open-documents radio group.
		JPanel parent = new JPanel(new GridLayout(0, 1));

		Box box = new Box(BoxLayout.Y_AXIS);

		FLPreferenceData backupData = FLPreferenceData.MakeBackupOnSave;
		mBackupPref = new BooleanPreference(backupData);
		box.add(mBackupPref.getEditor());

		FLPreferenceData autoRecoverData = FLPreferenceData.AutoRecoveryEnabled;
		mAutoRecoverPref = new BooleanPreference(autoRecoverData);
		box.add(mAutoRecoverPref.getEditor());

		BorderUtils.addTitledBorder(box, bndl.getString("fl.saving.files"));
		parent.add(box);

		Box topBox = new Box(BoxLayout.Y_AXIS);

		FLPreferenceData openDocsInTabData = FLPreferenceData.OpenDocumentsInTab;
		TabbedDocumentOption[] options = TabbedDocumentOption.values();
		mOpenDocsInTabControl = new RadioPreference<>(openDocsInTabData, options);
		topBox.add(makeRadioGroup(mOpenDocsInTabControl));

		parent.add(topBox);

		return parent;
		}

	private JComponent makeUpdateControl()
		{
		// All four preferences are created before the version-checker check. Their fields are
		// therefore set even when this method returns null, and the update and proxy accessors
		// still work without the panel.
		FLPreferenceData autoUpdateData = FLPreferenceData.AutoUpdateEnabled;

		mUpdatePref = new BooleanPreference(autoUpdateData);

		FLPreferenceData useProxyData = FLPreferenceData.UseProxyEnabled;
		mUseProxyPref = new BooleanPreference(useProxyData);

		FLPreferenceData proxyServerData = FLPreferenceData.ProxyServer;
		mProxyServerPref = new StringPreference(proxyServerData, 10);

		FLPreferenceData proxyPortData = FLPreferenceData.ProxyPort;
		mProxyPortPref = new IntegerPreference(proxyPortData, 3);

		VersionChecker versionChecker = AbstractApplication.app().getVersionChecker();

		if (versionChecker == null)
			return null;

		// Registers this object as the proxy source. The checker then reads host and port through
		// getProxyServer and getProxyPort, which report no proxy while use-proxy is off.
		versionChecker.setProxyInfo(this);

		/*
		 * Underlying layout is like so (indenting shows which panel is contained
		 * inside another):
		 * 
		 * outerPanel (BorderLayout)
		 *   outsidePanel (-> North) (BorderLayout)
		 *     panel (-> North) (BorderLayout)
		 *       checkBox (-> North)
		 *       nextCheckInfo (-> Center) [JLabel]
		 *       spacer (-> South)
		 *     useProxyPanel (-> Center) (BorderLayout)
		 *       checkBox (-> North)
		 *       proxyServerPanel (-> West) (BorderLayout)
		 *         proxyServerEditor (-> Center)
		 *         proxyServerLabel (-> LineStart) [JLabel]
		 *       proxyPortPanel (-> East) (BorderLayout)
		 *         proxyPortEditor (-> Center)
		 *         proxyPortLabel (-> LineStart) [JLabel]
		 */

		final JLabel nextCheckInfo;

		// Create outer panel
		JPanel outerPanel = new JPanel(new BorderLayout());

		// Create horizontally-lying panels
		JPanel outsidePanel = new JPanel(new BorderLayout());
		outerPanel.add(outsidePanel, BorderLayout.NORTH);

		// Create panel for auto-checking, and add checkbox and next check time
		// label
		{
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(mUpdatePref.getEditor(), BorderLayout.NORTH);
		// The cast requires the check box editor's model to be a JToggleButton.ToggleButtonModel.
		// The version checker then watches that model for the enabled state.
		versionChecker.linkCheckingEnabledToToggleModel((JToggleButton.ToggleButtonModel)mUpdatePref.getEditor().getModel());

		DatePreferenceNonControl nextCheckDatum = new DatePreferenceNonControl(FLPreferenceData.AutoUpdateSchedule);
		// The editor for the schedule datum is a JLabel that only displays the next check date; it
		// is not an input.
		nextCheckInfo = nextCheckDatum.getEditor();
		panel.add(nextCheckInfo, BorderLayout.CENTER);

		// Leave some space at outside
		panel.add(Box.createRigidArea(new Dimension(6, 6)), BorderLayout.SOUTH);

		outsidePanel.add(panel, BorderLayout.NORTH);
		}

		// Create panel for using a proxy server
		{
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(mUseProxyPref.getEditor(), BorderLayout.NORTH);
		versionChecker.linkUseProxyEnabledToToggleModel((JToggleButton.ToggleButtonModel)mUseProxyPref.getEditor().getModel());

		// Create panel for proxy server settings
		{
		JPanel subPanel = new JPanel(new BorderLayout());
		subPanel.add(mProxyServerPref.getEditor(), BorderLayout.CENTER);
		// The proxy host and port editors are both linked to the version checker, so it is tied to
		// the widgets directly.
		versionChecker.linkProxySettingsToEditor(mProxyServerPref.getEditor());
		subPanel.add(new JLabel(proxyServerData.getLabel() + ":"), BorderLayout.LINE_START);
		panel.add(subPanel, BorderLayout.WEST);
		}
		// Create panel for proxy port settings
		{
		JPanel subPanel = new JPanel(new BorderLayout());
		subPanel.add(mProxyPortPref.getEditor(), BorderLayout.CENTER);
		versionChecker.linkProxySettingsToEditor(mProxyPortPref.getEditor());
		subPanel.add(new JLabel(proxyPortData.getLabel() + ":"), BorderLayout.LINE_START);
		panel.add(subPanel, BorderLayout.EAST);
		}

		outsidePanel.add(panel, BorderLayout.CENTER);
		}

		BorderUtils.addTitledBorder(outerPanel, bndl.getString("fl.updates.title"));

		// Now that the date preference is attached to the parent JLabel, set the
		// correct text on the JLabel as soon as our dialog actually comes up and
		// gets activated.
		nextCheckInfo.addAncestorListener(new AncestorListener()
			{

			// The listener waits until the label is inside a RootPaneContainer, meaning the dialog
			// window. It then removes itself so the window listener is attached only once, and it
			// casts that ancestor to Window.
			@Override
			public void ancestorAdded(AncestorEvent event)
				{
				// When the incoming ancestor is the window holding the preferences
				if (event.getAncestor() instanceof RootPaneContainer)
					{
					// remove this listener from our JLabel since it's no longer
					// needed
					nextCheckInfo.removeAncestorListener(this);

					// add listener to dialog for activation, and immediately
					// force text once
					Window dialog = (Window)event.getAncestor();

					// Each activation reloads the stored schedule string and rewrites the label. A
					// check that ran while the dialog was hidden is therefore shown the next time
					// the dialog is focused.
					WindowListener windowListener = new WindowAdapter()
						{
						@Override
						public void windowActivated(WindowEvent windowEvent)
							{
							// Force this JLabel to update its text.
							Calendar nextUpdate =
								DatePreferenceNonControl.stringToCalendar(FLPreferenceData.AutoUpdateSchedule.loadStringValue());
							DatePreferenceNonControl.setNextUpdateText(
								nextCheckInfo,
								nextUpdate);
							}
						};

					// The window listener stays attached to the dialog for its lifetime. The
					// direct call with a null event works because the handler never reads its
					// argument.
					dialog.addWindowListener(windowListener);

					// force text
					windowListener.windowActivated(null);
					}
				}

			@Override
			public void ancestorMoved(AncestorEvent event) {/* Unused */}

			@Override
			public void ancestorRemoved(AncestorEvent event) {/* Unused */}

			});
		return outerPanel;
		}

	/**
	 * Makes a panel containing both the backup and the update widgets.
	 */
	private JComponent makeBackupAndUpdatePanel()
		{
		JPanel panel = new JPanel(new GridLayout(1, 0));
		panel.add(makeBackupControl());
		// The update panel may be null (no version checker); in that case the grid holds only the
		// backup column.
		JComponent container = makeUpdateControl();
		if (container != null)
			{
			panel.add(container);
			}
		return panel;
		}

	private void syncBiasComboBox(JComboBox<?> comboBox, LayoutEngine.Bias bias, LayoutEngine.Orientation orientation)
		{
		// The selection defaults to index 0 when no item matches the given bias.
		int sel = 0;

		int itemCount = comboBox.getItemCount();
		// The loop visits every item, rewriting its text and icon and noting which index matches
		// the bias.
		for (int i = 0; i < itemCount; ++i)
			{
			@SuppressWarnings("unchecked")
			FLEnumPreferenceMenuItem<LayoutEngine.Bias> item =
				(FLEnumPreferenceMenuItem<LayoutEngine.Bias>)comboBox.getItemAt(i);
			LayoutEngine.Bias thisBias	= item.getPref();
			if (thisBias == bias)
				sel = i;
			String resName = null;
			// START and END take resource keys from the orientation, so their labels name the real
			// side for that orientation. For example, START becomes the text for
			// orientation.getStartSide(), and its 32-pixel icon path is looked up under that key
			// plus ".iconPath".
			switch (thisBias)
				{
				case START:
					resName = orientation.getStartSide();
					break;
				case END:
					resName = orientation.getEndSide();
					break;
				default:
					break;
				}
			item.setText(GraphRes.r.get(resName));
			item.setIcon(FLRes.r.getSVGIcon(GraphRes.r.get(resName + ".iconPath"), 32));
			}
		// The stored bias is reselected and the combo repainted, because changing item text alone
		// does not redraw the visible entry.
		comboBox.setSelectedIndex(sel);
		comboBox.repaint();
		}

	private JComponent makeStandardCalendarPanel()
		{
		JPanel panel = new JPanel(new GridLayout(1, 0));
		JPanel panel2 = new JPanel(new BorderLayout(GAP, GAP));
		FLPreferenceData hourData = FLPreferenceData.DefaultWorkHours;
		// The bounds 1 and 23 match the range that setDefaultWorkHours accepts.
		mDefaultWorkHoursPref = new HourAndMinutesPreference(hourData, 1, 23, 15);
		panel2.add(mDefaultWorkHoursPref.getEditor(), BorderLayout.CENTER);
		panel2.add(new JLabel(bndl.getString("fl.default.work.hours") + ":"), BorderLayout.LINE_START);

		JPanel outerPanel = new JPanel(new BorderLayout());
		outerPanel.add(panel2, BorderLayout.LINE_START);
		BorderUtils.addTitledBorder(outerPanel, bndl.getString("fl.default.standard.calender"));
		panel.add(outerPanel);

		// Empty filler for the second grid cell.
		panel.add(Box.createRigidArea(new Dimension(10, 10)));
		return panel;
		}

	private JComponent makeMCPView() {
		JPanel topPanel = new ScrollingPanel(new BorderLayout());
		Box box = new Box(BoxLayout.Y_AXIS);
		topPanel.add(box, BorderLayout.NORTH);

		JPanel serverPanel = new JPanel(new BorderLayout());
		FLPreferenceData mcpServerData = FLPreferenceData.McpServerPort;
		// The port editor and the enable check box are created here; getMCPServerPort is used both
		// by the copy button and by the install rows.
		mMcpServerPortPref = new IntegerPreference(mcpServerData, 4);
		FLPreferenceData mcpServerEnabledData = FLPreferenceData.McpServerEnabled;
		mMcpServerEnabledPref = new BooleanPreference(mcpServerEnabledData);

		// Put port setting in horizontal panel to the left.
		Box portPanel = new Box(BoxLayout.X_AXIS);
		portPanel.add(new JLabel(bndl.getString("fl.mcp.server.port")));
		portPanel.add(Box.createHorizontalStrut(GAP));
		portPanel.add(mMcpServerPortPref.getEditor());
		portPanel.add(Box.createHorizontalStrut(20));
		serverPanel.add(portPanel, BorderLayout.LINE_START);

		serverPanel.add(mMcpServerEnabledPref.getEditor(), BorderLayout.CENTER);

		// We're putting the "Copy to Clipboard" button on the very bottom of
		// the panel, left-justified.
		JButton buildNameButton = new JButton(bndl.getString("fl.mcp.server.copy.to.clipboard"));
		// Builds a shell-style command line for the CLAUDE_DESKTOP target using the current port.
		// Each argument has its backslashes doubled, is wrapped in double quotes if it contains a
		// space, and is joined to the others by single spaces. For example, an argument C:\a b x
		// becomes "C:\\a b x".
		buildNameButton.addActionListener(event -> {
		StringBuffer sb = new StringBuffer();
		for (String arg : MCPBridge.configCommandLine(McpClientTarget.CLAUDE_DESKTOP, getMCPServerPort())) {
			String escaped = arg.replace("\\", "\\\\"); // escape backslashes if any
			if (sb.length() > 0) sb.append(' ');
			if (arg.indexOf(' ') != -1) sb.append('"').append(escaped).append('"');
			else sb.append(escaped);
		}
		StringSelection s = new StringSelection(sb.toString());
		// The clipboard owner is null, so no notice arrives when other content replaces this text.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(s, null);
		});
		buildNameButton.setToolTipText(bndl.getString("fl.mcp.server.copy.to.clipboard.tooltip"));
		Box buttonBox = new Box(BoxLayout.X_AXIS);
		buttonBox.add(buildNameButton);
		buttonBox.add(Box.createHorizontalGlue());
		serverPanel.add(buttonBox, BorderLayout.SOUTH);

		BorderUtils.addTitledBorder(serverPanel, bndl.getString("fl.prefs.mcp.ai"));

		box.add(serverPanel);
		box.add(Box.createVerticalStrut(GAP));

		// The install panel refreshes its rows by itself whenever it is added to a visible
		// hierarchy.
		McpInstallPanel installPanel = new McpInstallPanel();
		BorderUtils.addTitledBorder(installPanel, bndl.getString("fl.mcp.install.title"));

		box.add(installPanel);

		BorderUtils.addEmptyBorder(topPanel, GAP);
		return topPanel;
		}

	private JComponent makeProjectView() {
		JPanel topPanel = new ScrollingPanel(new BorderLayout());
		Box box = new Box(BoxLayout.Y_AXIS);
		topPanel.add(box, BorderLayout.NORTH);
		box.add(makeStandardCalendarPanel());
		BorderUtils.addEmptyBorder(topPanel, GAP);
		return topPanel;
		}
		
	public LayoutEngine.Orientation getDefaultOrientation()
		{
		// The orientation and bias accessors read and write the shared static combos, so every
		// instance sees the same value.
		return sOrientationControl.getValue();
		}
	
	public void setDefaultOrientation(LayoutEngine.Orientation orient)
		{
		sOrientationControl.setValue(orient);
		sOrientationControl.saveValue();
		}

	public LayoutEngine.Bias getDefaultBias()
		{
		return sBiasControl.getValue();
		}
	
	public void setDefaultBias(LayoutEngine.Bias bias)
		{
		sBiasControl.setValue(bias);
		sBiasControl.saveValue();
		}

	public double getDefaultGraphCompactness()
		{
		// Returns the numeric compactness of the selected constant, not the constant itself.
		return sCompactnessControl.getValue().toValue();
		}
	
	public void setDefaultGraphCompactness(double value)
		{
		// The setter maps an arbitrary number to the nearest bucket at or below it (see fromValue)
		// before storing, so the exact value given is not kept.
		GraphCompactness compact = GraphCompactness.fromValue(value);
		sCompactnessControl.setValue(compact);
		sCompactnessControl.saveValue();
		}

	public double getAnimationSpeed()
		{
		// Every getter here returns the widget's current value. Every setter also calls saveValue,
		// so a programmatic change is persisted at once.
		return mConcreteSpeed.getValue().doubleValue();
		}
	
	public void setAnimationSpeed(double value)
		{
		mConcreteSpeed.setValue(value);
		mConcreteSpeed.saveValue();
		}

	public double getAdaptiveSpeed()
		{
		return mAdaptiveSpeed.getValue().doubleValue();
		}
	
	public void setAdaptiveSpeed(double value)
		{
		mAdaptiveSpeed.setValue(value);
		mAdaptiveSpeed.saveValue();
		}

	public boolean getAdaptiveAnimation()
		{
		return mAdaptiveCheck.getValue().booleanValue();
		}
	
	public void setAdaptiveAnimation(boolean value)
		{
		mAdaptiveCheck.setValue(value);
		mAdaptiveCheck.saveValue();
		}

	public TabbedDocumentOption getOpenDocumentOption()
		{
		return mOpenDocsInTabControl.getValue();
		}
	
	public void setOpenDocumentOption(TabbedDocumentOption isNewTab)
		{
		mOpenDocsInTabControl.setValue(isNewTab);
		mOpenDocsInTabControl.saveValue();
		}

	public EdgeShape.Colors getEdgeColors()
		{
		return mEdgeColorControl.getValue();
		}
	
	public void setEdgeColors(EdgeShape.Colors value)
		{
		mEdgeColorControl.setValue(value);
		mEdgeColorControl.saveValue();
		}

	public Spinner.DisplayType getSpinnerDisplay()
		{
		return mWeightControl.getValue();
		}
	
	public void setSpinnerDisplay(Spinner.DisplayType value)
		{
		mWeightControl.setValue(value);
		mWeightControl.saveValue();
		}

	public boolean getDarkMode()
		{
		// Reports false when the dark-mode widget was never created, rather than failing.
		return mDarkModePref != null ? mDarkModePref.getValue().booleanValue() : false;
		}
	
	public void setDarkMode(boolean value)
		{
		if (mDarkModePref != null)
			{
			mDarkModePref.setValue(value);
			mDarkModePref.saveValue();
			}
		}

	public int getUndoLevels()
		{
		return mUndoPref.getValue().intValue();
		}

	public void setUndoLevels(int undoLevels)
		{
		mUndoPref.setValue(undoLevels);
		mUndoPref.saveValue();
		}

	/**
	 * Reads the same radio control as getOpenDocumentOption.
	 */
	public TabbedDocumentOption getOpenDocumentsInTab()
		{
		return mOpenDocsInTabControl.getValue();
		}

	public void setOpenDocumentsInTab(TabbedDocumentOption value)
		{
		mOpenDocsInTabControl.setValue(value);
		mOpenDocsInTabControl.saveValue();
		}

	public boolean getAutoBackupOnSave()
		{
		return mBackupPref.getValue().booleanValue();
		}

	public void setAutoBackupOnSave(boolean value)
		{
		mBackupPref.setValue(value);
		mBackupPref.saveValue();
		}

	public boolean getAutoRecovery()
		{
		return mAutoRecoverPref.getValue().booleanValue();
		}

	public void setAutoRecovery(boolean value)
		{
		mAutoRecoverPref.setValue(value);
		mAutoRecoverPref.saveValue();
		}

	public boolean getCheckForUpdates()
		{
		return mUpdatePref.getValue().booleanValue();
		}

	public void setCheckForUpdates(boolean value)
		{
		mUpdatePref.setValue(value);
		mUpdatePref.saveValue();
		}

	public boolean getUseProxyServer()
		{
		return mUseProxyPref.getValue().booleanValue();
		}

	public void setUseProxyServer(boolean value)
		{
		mUseProxyPref.setValue(value);
		mUseProxyPref.saveValue();
		}

	@Override
	public String getProxyServer()
		{
		// Returns null while use-proxy is off, whatever host is stored, so the version checker
		// connects directly.
		return getUseProxyServer() ? mProxyServerPref.getValue() : null;
		}

	public void setProxyServer(String value)
		{
		mProxyServerPref.setValue(value);
		mProxyServerPref.saveValue();
		}

	@Override
	public int getProxyPort()
		{
		// Returns 0 while use-proxy is off, matching the null host from getProxyServer.
		return getUseProxyServer() ? mProxyPortPref.getValue().intValue() : 0;
		}

	public void setProxyPort(int value)
		{
		mProxyPortPref.setValue(value);
		mProxyPortPref.saveValue();
		}

	public int getMaxRecentDocuments()
		{
		return mRecentDocsPref.getValue().intValue();
		}

	public void setMaxRecentDocuments(int value)
		{
		mRecentDocsPref.setValue(value);
		mRecentDocsPref.saveValue();
		}

	public int getMaxRecentScripts() {
		return mRecentScriptsPref.getValue().intValue();
	}

	public void setMaxRecentScripts(int value) {
		mRecentScriptsPref.setValue(value);
		mRecentScriptsPref.saveValue();
	}

	public int getMaxRecentImporters() {
		return mRecentImportsPref.getValue().intValue();
	}

	public void setMaxRecentImporters(int value) {
		mRecentImportsPref.setValue(value);
		mRecentImportsPref.saveValue();
	}

	public int getMaxRecentExporters() {
		return mRecentExportsPref.getValue().intValue();
	}

	public void setMaxRecentExporters(int value) {
		mRecentExportsPref.setValue(value);
		mRecentExportsPref.saveValue();
	}

	public boolean getAutoEditNewEntityTitles()
		{
		return mAutoeditNewEntityTitlesPref.getValue().booleanValue();
		}

	public void setAutoEditNewEntityTitles(boolean value)
		{
		mAutoeditNewEntityTitlesPref.setValue(value);
		mAutoeditNewEntityTitlesPref.saveValue();
		}

	public boolean getCanDisableControlAltShortcuts()
		{
		// Short-circuits to false on platforms that cannot disable the shortcuts, where the
		// preference field is never created.
		return Platform.getPlatform().canDisableControlAltShortcuts() && mDisableControlAltShortcutsPref.getValue().booleanValue();
		}

	public void setCanDisableControlAltShortcuts(boolean value)
		{
		// On other platforms this is a no-op and nothing is stored.
		if (Platform.getPlatform().canDisableControlAltShortcuts())
			{
			mDisableControlAltShortcutsPref.setValue(value);
			mDisableControlAltShortcutsPref.saveValue();
			}
		}

	/**
	 * mStylePrefs exists only after makeSpeedControl has run.
	 */
	public AnimationStyle getAnimationStyle() {return mStylePrefs.getValue();}
	public void setAnimationStyle(AnimationStyle value)
		{
		mStylePrefs.setValue(value);
		mStylePrefs.saveValue();
		}

	public double getDefaultWorkHours()
		{
		return mDefaultWorkHoursPref.getValue().doubleValue();
		}

	public void setDefaultWorkHours(double value)
		{
		// Values outside 1 to 23 are ignored silently. For example, 0.5 or 24 leaves the stored
		// hours unchanged.
		if ((value >= 1) && (value <= 23))
			{
			mDefaultWorkHoursPref.setValue(value);
			mDefaultWorkHoursPref.saveValue();
			}
		}

	public boolean getMCPEnabled()
		{
		return mMcpServerEnabledPref.getValue().booleanValue();
		}

	public void setMCPEnabled(boolean value)
		{
		mMcpServerEnabledPref.setValue(value);
		mMcpServerEnabledPref.saveValue();
		}

	public int getMCPServerPort() {
		// Read each time it is needed, so the copy button, refresh and install all use the port
		// currently shown in the editor.
		return mMcpServerPortPref.getValue().intValue();
	}

	public void setMCPServerPort(int value) {
		mMcpServerPortPref.setValue(value);
		mMcpServerPortPref.saveValue();
	}

	/**
	 * Render nodes in the preferences tree with icons associated with the preference
	 * category.
	 */
	private static class MyTreeCellRenderer
		extends DefaultTreeCellRenderer
		{

		@Override
		public Component getTreeCellRendererComponent
			(
			JTree tree, Object value,
			boolean sel,
			boolean expanded,
			boolean leaf,
			int row,
			boolean hasFocus)
			{
			// The default renderer sets the text and selection colors first; leaf nodes then get
			// their own category icon, and other nodes keep the default icon.
			super.getTreeCellRendererComponent
				(tree, value, sel, expanded, leaf, row, hasFocus);
			if (value instanceof PreferenceLeafUiNode)
				{
				PreferenceLeafUiNode leaf1 = (PreferenceLeafUiNode)value;
				this.setIcon(leaf1.getIcon());
				}
			return this;
			}
		}

	/**
	 * Panel shown in the MCP Server preferences pane listing installation
	 * status for each MCP client target.
	 */
	private class McpInstallPanel extends JPanel
		{
		/**
		 * The panel builds one row per McpClientTarget constant in enum order, then adds a
		 * right-aligned refresh button.
		 */
		private static final long serialVersionUID = 1L;

		private final List<ClientRow> rows = new ArrayList<>();

		McpInstallPanel()
			{
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			for (McpClientTarget t : McpClientTarget.values())
				{
				ClientRow row = new ClientRow(t);
				rows.add(row);
				add(row.box);
				add(Box.createVerticalStrut(4));
				}
			add(Box.createVerticalStrut(4));
			Box refreshBox = new Box(BoxLayout.X_AXIS);
			refreshBox.add(Box.createHorizontalGlue());
			JButton refreshBtn = new JButton(bndl.getString("fl.mcp.install.refresh"));
			refreshBtn.addActionListener(e -> refreshAll());
			refreshBox.add(refreshBtn);
			add(refreshBox);
			// Refreshes every time the panel gains an ancestor, so the status is read again each
			// time the pane is shown.
			addAncestorListener(new AncestorListener()
				{
				@Override
				public void ancestorAdded(AncestorEvent event)
					{
					refreshAll();
					}

				@Override
				public void ancestorRemoved(AncestorEvent event) {}

				@Override
				public void ancestorMoved(AncestorEvent event) {}
				});
			}

		void refreshAll()
			{
			// Without feature set 2 the refresh does nothing, so the rows keep their empty status
			// and default button state.
			if (FLApplication.myApp().hasFeatureSet(2))
				{
				// The port is read once so that all rows are compared against the same value.
				int port = getMCPServerPort();
				for (ClientRow row : rows)
					{
					row.refresh(port);
					}
				}
			}

		private class ClientRow
			{
			/**
			 * Each row holds its target and the widgets that refresh updates; box is the
			 * horizontal strip added to the panel.
			 */
			final McpClientTarget target;
			final Box box;

			final JLabel statusLabel;
			final JButton installBtn;
			final JButton uninstallBtn;

			ClientRow(McpClientTarget target)
				{
				this.target = target;
				box = new Box(BoxLayout.X_AXIS);
				JLabel nameLabel = new JLabel(target.getDisplayName());
				// Fixed-width column so status text and buttons line up.
				java.awt.Dimension colSize = new java.awt.Dimension(160, nameLabel.getPreferredSize().height);
				nameLabel.setPreferredSize(colSize);
				nameLabel.setMinimumSize(colSize);
				nameLabel.setMaximumSize(colSize);
				box.add(nameLabel);
				box.add(Box.createHorizontalStrut(6));
				statusLabel = new JLabel();
				box.add(statusLabel);
				box.add(Box.createHorizontalGlue());
				installBtn = new JButton(bndl.getString("fl.mcp.install.button.install"));
				installBtn.addActionListener(e -> doInstall());
				box.add(installBtn);
				box.add(Box.createHorizontalStrut(6));
				uninstallBtn = new JButton(bndl.getString("fl.mcp.install.button.uninstall"));
				uninstallBtn.addActionListener(e -> doUninstall());
				box.add(uninstallBtn);
				}

			void refresh(int port)
				{
				McpClientTarget.InstallState state = target.getInstallState(port);
				// The state decides the status text and which buttons are enabled. A missing
				// config directory disables both buttons, while an installed entry (current or
				// stale) enables reinstall and uninstall. A malformed config still allows install.
				switch (state)
					{
					case NO_CONFIG_DIR:
						statusLabel.setText(bndl.getString("fl.mcp.install.status.noConfigDir"));
						installBtn.setText(bndl.getString("fl.mcp.install.button.install"));
						installBtn.setEnabled(false);
						uninstallBtn.setEnabled(false);
						break;
					case NOT_INSTALLED:
						statusLabel.setText(bndl.getString("fl.mcp.install.status.notInstalled"));
						installBtn.setText(bndl.getString("fl.mcp.install.button.install"));
						installBtn.setEnabled(true);
						uninstallBtn.setEnabled(false);
						break;
					case INSTALLED_CURRENT:
						statusLabel.setText(MessageFormat.format(bndl.getString("fl.mcp.install.status.installed"), port));
						installBtn.setText(bndl.getString("fl.mcp.install.button.reinstall"));
						installBtn.setEnabled(true);
						uninstallBtn.setEnabled(true);
						break;
					case INSTALLED_STALE:
						Integer oldPort = target.getInstalledPort();
						// A stale install shows the port found in the config and the current port,
						// so the mismatch is visible.
						statusLabel.setText(MessageFormat.format(bndl.getString("fl.mcp.install.status.stale"), oldPort, port));
						installBtn.setText(bndl.getString("fl.mcp.install.button.reinstall"));
						installBtn.setEnabled(true);
						uninstallBtn.setEnabled(true);
						break;
					case MALFORMED:
						statusLabel.setText(bndl.getString("fl.mcp.install.status.malformed"));
						installBtn.setText(bndl.getString("fl.mcp.install.button.install"));
						installBtn.setEnabled(true);
						uninstallBtn.setEnabled(false);
						break;
					default:
						break;
					}
				}

			void doInstall()
				{
				try
					{
					// Installs with the current port, then refreshes every row, not just this one.
					// Any exception is reported rather than propagated.
					target.install(getMCPServerPort());
					refreshAll();
					}
				catch (Exception ex)
					{
					showError(ex);
					}
				}

			void doUninstall()
				{
				int choice = JOptionPane.showConfirmDialog(
					McpInstallPanel.this,
					MessageFormat.format(bndl.getString("fl.mcp.install.confirmUninstall"), target.getDisplayName()),
					target.getDisplayName(),
					JOptionPane.YES_NO_OPTION);
				// Any answer other than Yes, including closing the dialog, cancels without
				// touching the config.
				if (choice != JOptionPane.YES_OPTION)
					return;
				try
					{
					target.uninstall();
					refreshAll();
					}
				catch (Exception ex)
					{
					showError(ex);
					}
				}

			void showError(Throwable ex)
				{
				// The message starts with the target's config path, then a blank line and the
				// exception message; the title names the target.
				JOptionPane.showMessageDialog(
					McpInstallPanel.this,
					target.getConfigPath() + "\n\n" + ex.getMessage(),
					MessageFormat.format(bndl.getString("fl.mcp.install.error.title"), target.getDisplayName()),
					JOptionPane.ERROR_MESSAGE);
				}
			}
		}

	static class MyFactory<T extends EnumPreference>
		implements ComboBoxPreference.Factory
		{

		public MyFactory()
			{
			super();
			}
		
		@Override
		public Object[] createComboBoxItems(Object[] prefs)
			{
			// Wraps each enum constant in an FLEnumPreferenceMenuItem with the resource source,
			// which syncBiasComboBox later relies on when it sets text and icons. Each element of
			// prefs must be a T, because the cast is unchecked.
			Object[] array = new Object[prefs.length];
			for (int i = 0; i < prefs.length; ++i)
				{
				@SuppressWarnings("unchecked")
				T pref = (T)prefs[i];
				array[i] = new FLEnumPreferenceMenuItem<T>(pref, FLRes.r);
				}
			return array;
			}
		}

	public enum GraphCompactness implements EnumPreference
		{
		/**
		 * The three constants take their attribute names from indices 0 to 2 of the
		 * LayoutInspector item-name array.
		 */
		RELAXED(LayoutInspector.GRAPH_COMPACTNESS_ITEM_NAMES[0]),
		COMFORTABLE(LayoutInspector.GRAPH_COMPACTNESS_ITEM_NAMES[1]),
		COMPACT(LayoutInspector.GRAPH_COMPACTNESS_ITEM_NAMES[2]);

		private final String
			displayName;
		private final String
			attributeName;
		private final double
			value;

		private GraphCompactness(String attrName)
			{
			this.attributeName = attrName;
			// The display name and the numeric value are both read from resources when the enum
			// initializes. If the resource found under the name plus ".value" does not parse as a
			// double, enum initialization fails.
			this.displayName = FLRes.r.get(attrName);
			String valueAttr = attrName + ".value";
			this.value = Double.parseDouble(FLRes.r.get(valueAttr));
			}

		@Override
		public String toString()
			{
			return displayName;
			}

		public String toAttributeName()
			{
			return attributeName;
			}

		@Override
		public String toPreferenceValue()
			{
			// Stores the numeric value as text. For example, a value of 1.5 is stored as "1.5".
			return Double.toString(value);
			}

		public double toValue()
			{
			return value;
			}

		public static GraphCompactness fromAttributeName(String attrName)
			{
			// Matches names exactly and throws for any other name; fromValue does not throw in the
			// same way.
			if (attrName.equals(RELAXED.attributeName))
				return RELAXED;
			if (attrName.equals(COMFORTABLE.attributeName))
				return COMFORTABLE;
			if (attrName.equals(COMPACT.attributeName))
				return COMPACT;

			throw new RRuntimeException("Unknown compactness: " + attrName);
			}

		public static GraphCompactness fromValue(double value)
			{
			// Returns the first of RELAXED, COMFORTABLE and COMPACT whose value is at most the
			// input, and COMPACT when the input is below all three. For instance, if the values
			// were 3, 2 and 1, an input of 2.5 gives COMFORTABLE and 0.5 gives COMPACT.
			if (value >= RELAXED.value)
				return RELAXED;
			if (value >= COMFORTABLE.value)
				return COMFORTABLE;
			if (value >= COMPACT.value)
				return COMPACT;
			return COMPACT;
			}
		}

	static class MyFactoryNoIcon<T extends EnumPreference>
	implements ComboBoxPreference.Factory
	{

public MyFactoryNoIcon()
	{
	super();
	}

@Override
public Object[] createComboBoxItems(Object[] prefs)
	{
	Object[] array = new Object[prefs.length];
	for (int i = 0; i < prefs.length; ++i)
		{
		@SuppressWarnings("unchecked")
		T pref = (T)prefs[i];
		// Same as MyFactory except that the menu item is built without the resource source; only
		// the compactness combo uses this.
		array[i] = new FLEnumPreferenceMenuItem<T>(pref);
		}
	return array;
	}
}
}
