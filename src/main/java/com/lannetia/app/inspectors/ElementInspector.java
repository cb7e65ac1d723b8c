/*
 * Shows and edits the properties of the selected elements of the window's current document in four
 * tabs: entities, edges, junctors and groups. Each sync method walks doc.selection() and folds the
 * values of the matching elements into one value or a multiple-values state, then writes that into
 * the controls. Each control listener sends a user edit back to the document through a
 * setSelected... style call. Both directions raise ignoreNotifications around their writes, so the
 * listeners and the notification-driven syncs those writes trigger return early instead of echoing
 * the change. Observers are gathered in observerPairs and moved to the new document whenever the
 * window reports selectedDocumentChanged. allowPMNotifications lets a project-management resync
 * run during a project-management edit while skipping the field being edited.
 */
package com.lannetia.app.inspectors;

import com.lorrerel.FuzzyBoolean;
import com.lorrerel.GenericObjectList;
import com.lorrerel.ObjectUtils;
import com.lorrerel.Res;
import com.lorrerel.app.inspector.InspectorPane;
import com.lorrerel.app.inspector.InspectorPanel;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Delta2i;
import com.lorrerel.geom.Point2;
import com.lorrerel.graph.EID;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.notification.NotificationPair;
import com.lorrerel.shape.widget.CompletionSpinner;
import com.lorrerel.shape.widget.FuzzyBooleanSpinner;
import com.lorrerel.shape.widget.PositiveNegativeSpinner;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.ui.ClickableLabel;
import com.lorrerel.ui.ComboRenderer;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.TriStateCheckBox;
import com.lorrerel.ui.UiUtils;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentWindow;
import com.lannetia.app.FLMagneticComboBox;
import com.lannetia.app.FLRes;
import com.lannetia.app.SymbolMenuButton;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.FLTimeIntervalFormat;
import com.lannetia.app.project.Resource;
import com.lannetia.app.project.ResourceAssignment;
import com.lannetia.app.project.Workweek;
import com.lannetia.decisiongraph.DecisionGraphOperatorFamily;
import com.lannetia.display.EdgeWeightShape;
import com.lannetia.display.GroupShape;
import com.lannetia.logicgraph.entityclass.Domain;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lannetia.logicgraph.operator.FuzzyAndVertexOperator;
import com.lannetia.logicgraph.operator.FuzzyOrVertexOperator;
import com.lannetia.logicgraph.operator.OperatorMenuItem;
import com.lannetia.logicgraph.operator.VertexOperator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Inspector panel for the properties of the selected entities, edges, junctors and groups.
 */
public class ElementInspector extends InspectorPanel {

    /**
     * Magnet range passed to each FLMagneticComboBox built here: the entity class, junctor
     * operator and group colour combos.
     */
    private static final int sComboMagnetRange = 20;

    private static Font tabFont = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
    private static Font labelFont = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
    private static Font resourceFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    private static Font italicResourceFont = new Font(Font.SANS_SERIF, Font.ITALIC, 12);
    private static Font toolbarMenuFont = new Font("Dialog", Font.PLAIN, 11);
    /**
     * Same bundle object as FLRes.r; the code reaches strings and SVG icons through either name.
     */
    private static Res bndl = FLRes.r;

    /**
     * Size of the confidence and completion spinners; the edge weight spinner takes
     * EdgeWeightShape.SIZE instead.
     */
    private static final Delta2 SPINNER_SIZE = new Delta2(21, 21);
    /**
     * Size and scale for the Symbol.MULTI_SYMBOL icon drawn on the three "multiple selection"
     * combo items.
     */
    private static final Delta2i ICON_SIZE = new Delta2i(20, 20);
    private static final double ICON_SCALE = 15.25;

    /**
     * Edge weight text with two decimals in the default locale, so a weight of -0.25 shows as
     * "-0.25" and 1 as "1.00".
     */
    private static final String DOUBLE_TWO_DECIMAL_PLACES_FORMAT = "%.2f";
    /**
     * Renders an int followed by a literal percent sign, e.g. 40 becomes "40%"; the completion
     * code writes the same pattern inline.
     */
    private static final String INTEGER_PERCENTAGE_FORMAT = "%d%%";

    /**
     * Colours handed to ClickableLabel for the purchase link as its inactive and active colours;
     * the active one is the inactive colour lightened by 0.5.
     */
    private static ColorRGB INACTIVE_COLOR = new ColorRGB(63 / 255.0, 117 / 255.0, 204 / 255.0);
    private static ColorRGB ACTIVE_COLOR = INACTIVE_COLOR.lighten(0.5);

    /**
     * Compile-time switch that gates both the building and the filling of the effort and duration
     * rows.
     */
    private static final boolean EDIT_DURATION = true;

    /**
     * Confidence is shown with exactly two fraction digits in the default locale, e.g. 0.5 as
     * "0.50" or "0,50" where the comma is the decimal mark. Typed confidence is parsed back with
     * this same formatter.
     */
    private static final NumberFormat confidenceFormat =
            NumberFormat.getNumberInstance();
    static {
        confidenceFormat.setMinimumFractionDigits(2);
        confidenceFormat.setMaximumFractionDigits(2);
    }

    /**
     * Passed as the last argument of all three SpinnerControl constructors.
     */
    private static final double CONSTRAIN_QUANTA = 0.05;

    /**
     * Application object queried for isEditable and for the purchase label and URL.
     */
    private static FLApplication mApp = FLApplication.myApp();

    /**
     * Short date style of the default formatting locale. It is used both to show and to parse the
     * start and end fields, so typed dates must follow that locale's short pattern.
     * DateListener.parse retries once with the current year appended.
     */
    private static final DateFormat startEndDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault(Locale.Category.FORMAT));
    /**
     * Formats and parses effort and duration text, always together with the standard workweek's
     * hours per day.
     */
    private static final FLTimeIntervalFormat flTimeFormat = new FLTimeIntervalFormat(
            40,
            true);

    /**
     * Inner panel of the entity tab. The confidence row and the project-management box are added
     * to it or removed from it as the document's visibility flags change.
     */
    private JComponent entityPanel;

    /**
     * Indices follow the order in which makeTabbedPane adds the tabs and match the positions in
     * tabIds.
     */
    private static final int TAB_ENTITY = 0;
    private static final int TAB_EDGE = 1;
    private static final int TAB_JUNCTOR = 2;
    private static final int TAB_GROUP = 3;

    /**
     * Index-aligned with the tabs. The id builds the "fl.inspector.<id>.tip" key whose text fills
     * the panel label, so a new tab needs an entry here at its position.
     */
    private static final String[] tabIds =
        {
            "entity",
            "edge",
            "junctor",
            "group"
        };


    private JComponent confidenceValuePanel;
    private SpinnerControl confidenceSpinner;
    private JTextField confidenceField;
    /**
     * True while the selected entities disagree on confidence. The field then shows the
     * multiple-values text until focus clears it.
     */
    private boolean confidenceHasMultipleValues;

    /**
     * Holds disabled domain headers, one item per entity class, and at most one extra item
     * (tracked by entityClassComboBoxExtra) for the no-selection or multiple-selection state.
     */
    private JComboBox entityClassComboBox;
    /**
     * Maps each entity class to its combo item so a sync can select the class of the selection;
     * rebuilt together with the combo contents.
     */
    private HashMap<EntityClass, JMenuItem> entityClassMap = new HashMap<>();
    private JMenuItem entityClassComboBoxExtra;
    private SymbolMenuButton entitySymbolMenuButton;

    private Box entityProjectManagementBox;
    private boolean registerActionActive;

    private JTextField startDateField;
    private boolean startDateHasMultipleValues;
    private JTextField endDateField;
    private boolean endDateHasMultipleValues;
    private JTextField effortField;
    private boolean effortHasMultipleValues;
    private JTextField durationField;
    private boolean durationHasMultipleValues;
    private JTextField currentResourceField;
    private JButton resourcePopupMenuBtn;
    /**
     * One entry per document resource, in the document's order. Entry i's menu item sits at popup
     * index 2 + i, after the default item and a separator.
     */
    private ArrayList<ResourceMenuInfo> resourceMenuInfoList;
    private boolean resourceHasMultipleValues;
    private JPopupMenu resourceMenu;
    /**
     * True while a separator and a "multiple values" item are appended after the resource items of
     * resourceMenu.
     */
    private boolean resourceMenuHasMixedItem;
    private PopupMenuListener resourceMenuListener;
    private JComboBox resourceAssignmentComboBox;
    private boolean resourceAssignmentHasMultipleValues;
    /**
     * True while a separator at index 3 and a "multiple values" entry at index 4 follow the three
     * fixed assignment choices.
     */
    private boolean resourceAssignmentComboBoxHasMixedItem;
    private JComponent completionValuePanel;
    private SpinnerControl completionSpinner;
    private JTextField completionField;
    private boolean completionHasMultipleValues;

    private JComponent edgePanel;
    private JTextField edgeWeightField;
    private JComponent edgeWeightValuePanel;
    private boolean edgeWeightHasMultipleValues;
    private TriStateCheckBox edgeWeightVisibleCheckBox;
    private TriStateCheckBox annotationVisibleCheckBox;

    private SpinnerControl edgeWeightSpinner;

    private JComboBox junctorOpComboBox;
    private HashMap<VertexOperator, JMenuItem> junctorOpMap = new HashMap<>();
    private JMenuItem junctorOpComboBoxExtra;

    private JButton expandButton;
    private JButton deepExpandButton;
    private JButton collapseButton;
    private JButton deepCollapseButton;

    private JComboBox groupColorComboBox;
    private JMenuItem groupColorComboBoxExtra;
    private SymbolMenuButton groupSymbolMenuButton;

    private HashMap<ColorRGB, JMenuItem> groupColorMap = new HashMap<ColorRGB, JMenuItem>();

    /**
     * Notification-name and observer pairs that are attached to observedDocument as one set and
     * moved to the new document on selectedDocumentChanged.
     */
    private Vector<NotificationPair> observerPairs = new Vector<NotificationPair>();
    private FLDocument observedDocument;

    /**
     * Reentrancy guard, set while the inspector writes to the document or to its own controls.
     * Control listeners and sync methods reached by such a write return at once.
     */
    private boolean ignoreNotifications = false;
    /**
     * Holds one ALLOW_ value. When ignoreNotifications is set and this is not ALLOW_NO_PM_NOTIFY,
     * syncProjectManagementToSelection still runs but leaves alone the field named by the value.
     * For instance, during an effort edit it is ALLOW_PM_NOTIFY_EXCEPT_EFFORT: dates, duration and
     * the rest refresh while the effort text being committed stays.
     */
    private int allowPMNotifications = 0;
    private static final int ALLOW_NO_PM_NOTIFY = 0;
    private static final int ALLOW_PM_NOTIFY_EXCEPT_STARTDATE = 1;
    private static final int ALLOW_PM_NOTIFY_EXCEPT_ENDDATE = 2;
    private static final int ALLOW_PM_NOTIFY_EXCEPT_EFFORT = 3;
    private static final int ALLOW_PM_NOTIFY_EXCEPT_RESOURCES = 4;
    private static final int ALLOW_PM_NOTIFY_EXCEPT_ASSIGNMENT = 5;
    private static final int ALLOW_PM_NOTIFY_EXCEPT_DURATION = 6;

    /**
     * Requires pane to be an InspectorSidebar, since every document lookup casts mPane to it. The
     * tab builders push their observer pairs into observerPairs, so the tabs are built before
     * those pairs are handed to addObserversForObject for the window's document.
     */
    public ElementInspector(final InspectorPane pane, final int visibility) {
        super(FLRes.r, "fl.inspector.element");
        // Set before the tabs are built, because the tab builders already look up the document
        // through mPane.
        mPane = pane;
        mVisibility = visibility;

        setLayout(new BorderLayout());
        add(makeTabbedPane(), BorderLayout.CENTER);

        // observedDocument remembers which document the pairs are attached to, so a later swap can
        // detach them from that same document.
        observedDocument = ((InspectorSidebar)mPane).getWindow().myDocument();
        NotificationPair.addObserversForObject(observerPairs, observedDocument);

        NotificationObserver selectedDocumentChangedObserver = new NotificationObserver() {

            @Override
            public void observeNotification(Notification notification) {

                // The rebinding is queued on the Swing event thread, so it runs after this
                // notification handler has returned.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        // Every pair is detached from the old document before myDocument() is read
                        // again to find the new one.
                        NotificationPair.removeObserversForObject(observerPairs, observedDocument);
                        observedDocument = ((InspectorSidebar)mPane).getWindow().myDocument();
                        NotificationPair.addObserversForObject(observerPairs, observedDocument);

                        // The symbol menus drop the old document's custom symbols and take the new
                        // document's, keeping the standard entries.
                        entitySymbolMenuButton.pruneMenuItemsToStandard();
                        observedDocument.appendCustomSymbolsToSymbolsMenuButton(entitySymbolMenuButton, entitySymbolMenuButton.getActionListener());
                        groupSymbolMenuButton.pruneMenuItemsToStandard();
                        observedDocument.appendCustomSymbolsToSymbolsMenuButton(groupSymbolMenuButton, groupSymbolMenuButton.getActionListener());

                        // The entity class combo is rebuilt from the new document's domains.
                        // addEntityClassesToEntityClassComboBox empties the combo, so the old
                        // extra item is already gone; its reference is cleared before the resync
                        // adds the right one.
                        DomainManager domainManager = observedDocument.getDomainManager();
                        addEntityClassesToEntityClassComboBox(entityClassComboBox, domainManager);
                        entityClassComboBoxExtra = null;
                        syncEntityClassComboBoxToSelection();
                    }

                });

            }

        };

        // Registered directly rather than through observerPairs, and on the window rather than on
        // a document.
        NotificationCenter.defaultCenter().addObserver(selectedDocumentChangedObserver, "selectedDocumentChanged", ((InspectorSidebar)mPane).getWindow(), true);
        
        // The title bundle string is a format with one placeholder that takes the tab's tip. The
        // first tab's tip fills it until a tab change replaces it.
        String title = bndl.get("fl.inspector.element.title");
        String tip = bndl.get("fl.inspector." + tabIds[0] + ".tip");
        setPanelLabel(String.format(title, tip));
        
        mPane.addInspectorPanel(this);
    }

    /**
     * Refreshes every control group after a selection change. Each sync returns at once while
     * ignoreNotifications is set or the pane is locked, so nothing is refreshed while the
     * inspector is writing or the pane is locked.
     */
    public void selectionChanged() {
        syncEntitySymbolMenuButtonToSelection();
        syncEntityClassComboBoxToSelection();
        syncConfidenceToSelection();
        syncProjectManagementToSelection();
        syncEdgesToSelection();
        syncJunctorComboBoxToSelection();
        syncGroupButtonsToSelection();
        syncGroupColorComboBoxToSelection();
        syncGroupSymbolMenuButtonToSelection();
    }

    /**
     * The tabs are added in the order of tabIds, because the change listener looks up tabIds by
     * the selected index.
     */
    private JTabbedPane makeTabbedPane() {
        JTabbedPane tabs = new JTabbedPane();
        tabs.setFont(tabFont);
        tabs.addTab(null, bndl.getSVGIcon("ElementEntity.svg", 16.0f), makeEntityTab(), bndl.get("fl.inspector.entity.tip"));
        tabs.addTab(null, bndl.getSVGIcon("ElementEdge.svg", 16.0f), makeEdgeTab(), bndl.get("fl.inspector.edge.tip"));
        tabs.addTab(null, bndl.getSVGIcon("ElementJunctor.svg", 16.0f), makeJunctorTab(), bndl.get("fl.inspector.junctor.tip"));
        tabs.addTab(null, bndl.getSVGIcon("ElementGroup.svg", 16.0f), makeGroupTab(), bndl.get("fl.inspector.group.tip"));

        ChangeListener changeListener = new ChangeListener() {

            public void stateChanged(ChangeEvent changeEvent) {
                // Rebuilds the panel label from the newly selected tab's tip; e.g. selecting index
                // 1 uses "fl.inspector.edge.tip".
                JTabbedPane sourceTabbedPane = (JTabbedPane) changeEvent.getSource();
                int index = sourceTabbedPane.getSelectedIndex();

                String title = bndl.get("fl.inspector.element.title");
                String tip = bndl.get("fl.inspector." + tabIds[index] + ".tip");

                setPanelLabel(String.format(title, tip));
            }

        };

        tabs.addChangeListener(changeListener);

        return tabs;
    }


    /**** ENTITY TAB *******************************************/

    private JPanel makeEntityTab() {

        // Builds the entity tab: the confidence row on top, the symbol button on the right, the
        // entity class combo in the middle and the project-management box below. It then pushes
        // the observers that resync those parts. The local panel is also kept in the entityPanel
        // field, so the syncs can later remove and re-add the confidence row and the
        // project-management box.
        JPanel entityPanel = new JPanel(new BorderLayout());

        confidenceValuePanel = createConfidenceValuePanel();
        entityPanel.add(confidenceValuePanel, BorderLayout.NORTH);

        entityPanel.add(getEntitySymbolMenuButton(), BorderLayout.EAST);

        // The combo first lists all classes with the last one selected. Adding and selecting the
        // no-selection item makes it show "no selection" until the first sync.
        entityClassComboBox = createEntityClassComboBox();
        entityClassComboBoxExtra = getNoEntitySelectedItem();
        entityClassComboBox.addItem(entityClassComboBoxExtra);
        entityClassComboBox.setSelectedItem(entityClassComboBoxExtra);

        entityPanel.add(entityClassComboBox, BorderLayout.CENTER);

        JComponent projectManagementControls = createProjectManagementControls();
        entityPanel.add(projectManagementControls, BorderLayout.SOUTH);

        NotificationObserver entityClassChangedObserver = new NotificationObserver() {

            @Override
            public void observeNotification(Notification notification) {
                syncEntityClassComboBoxToSelection();
            }

        };

        // Pushed into observerPairs, these pairs are moved along with the others when the window
        // switches documents.
        NotificationPair.pushNotificationPair(observerPairs, "ENTITY_CLASS_CHANGED", entityClassChangedObserver);

        NotificationObserver confidenceChangedOberver = new NotificationObserver() {

            public void observeNotification(Notification notification) {
                syncConfidenceToSelection();
            }
        };

        NotificationPair.pushNotificationPair(observerPairs, "CONFIDENCE_CHANGED", confidenceChangedOberver);

        NotificationObserver groupsChangedObserver = new NotificationObserver() {

            public void observeNotification(Notification notification) {
                syncGroupButtonsToSelection();
            }
        };

        NotificationPair.pushNotificationPair(observerPairs, "GROUPS_CHANGED", groupsChangedObserver);

        NotificationObserver projectChangedOberver = new NotificationObserver() {

            public void observeNotification(Notification notification) {
                syncProjectManagementToSelection();
            }
        };

        NotificationPair.pushNotificationPair(observerPairs, "PROJECT_MANAGEMENT_CHANGED", projectChangedOberver);

        this.entityPanel = entityPanel;

        // wrapInBorderLayout places the tab at the top of a wrapper; the cast assumes the wrapper
        // is a JPanel.
        JComponent container = UiUtils.wrapInBorderLayout(entityPanel, BorderLayout.NORTH);
        return (JPanel) container;
    }

    /**
     * Builds the confidence row: a spinner bounded to 0..1 plus a text field kept in step with it.
     * Typing moves the spinner whenever the text parses into range. Commits always send the
     * spinner's value, not the raw text, to the document as a FuzzyBoolean.
     */
    private JComponent createConfidenceValuePanel() {
        Box panel = new Box(BoxLayout.X_AXIS);
        panel.add(Box.createHorizontalStrut(4));

        confidenceSpinner = new SpinnerControl(new FuzzyBooleanSpinner(),
                SPINNER_SIZE, 0.0, 1.0, CONSTRAIN_QUANTA);

        // Ghosted from the start, because no entity is selected before the first sync.
        confidenceSpinner.setGhosted(true);

        confidenceSpinner.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                // Only the "FINAL" action command writes to the document; any other command from
                // the spinner is ignored here.
                if (ignoreNotifications) return;
                String actionID = event.getActionCommand();
                if (actionID.equals("FINAL")) {
                    double confidence = confidenceSpinner.getValue();
                    // The field is rewritten first. The document is then updated with
                    // ignoreNotifications set, so any resync raised by storing the value returns
                    // early.
                    confidenceField.setText(confidenceFormat.format(confidence));
                    confidenceField.setForeground(UIManager.getColor("TextField.foreground"));
                    ignoreNotifications = true;
                    FLDocument doc = ((InspectorSidebar)mPane).getWindow().myDocument();
                    doc.setSelectedDriversConfidence(new FuzzyBoolean(confidence));
                    ignoreNotifications = false;
                }
            }
        });

        panel.add(confidenceSpinner);

        panel.add(Box.createHorizontalStrut(10));

        JLabel label = new JLabel(FLRes.r.get("fl.inspector.value"));
        panel.add(label);

        confidenceField = new JTextField();
        confidenceField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent arg0) {
                // Entering a field that shows the multiple-values placeholder clears it so the
                // user types into an empty field, and the spinner is no longer marked undefined.
                if (confidenceHasMultipleValues) {
                    confidenceHasMultipleValues = false;
                    confidenceField.setForeground(UIManager.getColor("TextField.foreground"));
                    confidenceField.setText("");
                    confidenceSpinner.setUndefined(false);
                }
            }

            @Override
            public void focusLost(FocusEvent arg0) {
                if (ignoreNotifications) return;
                // An empty field is not a value; the sync puts back what the selection holds.
                if (confidenceField.getText().trim().length() == 0) {
                    syncConfidenceToSelection();
                    return;
                }
                // Commits the spinner value, which the document listener keeps equal to the last
                // in-range text. Typing "0.7" commits 0.7 and the field becomes "0.70". Typing
                // "1.5" leaves the spinner where it was, and the field snaps back to that value.
                ignoreNotifications = true;
                double confidence = confidenceSpinner.getValue();
                confidenceField.setText(confidenceFormat.format(confidence));
                FLDocument doc = ((InspectorSidebar)mPane).getWindow().myDocument();
                doc.setSelectedDriversConfidence(new FuzzyBoolean(confidence));
                ignoreNotifications = false;
            }
        });

        confidenceField.getDocument().addDocumentListener(new DocumentListener() {

            // Mirrors typing into the spinner. NumberFormat.parse reads the longest leading
            // number, so "0.4x" still sets 0.4; values outside 0..1 are dropped.
            private void processUpdate() {
                if (ignoreNotifications) return;
                String text = confidenceField.getText().trim();
                try {
                    if (text.length() > 0) {
                        double confidence = confidenceFormat.parse(text).doubleValue();
                        if (confidence >= 0 && confidence <= 1)
                            confidenceSpinner.setValue(confidence);
                    }
                }
                catch (ParseException exception) {
                    // numbers can be partially formed, so this exception condition must be ignored
                    // it is assumed that this exception will resolve itself on the next document update
                }
            }

            @Override
            public void changedUpdate(DocumentEvent arg0) {
                processUpdate();
            }

            @Override
            public void insertUpdate(DocumentEvent arg0) {
                processUpdate();
            }

            @Override
            public void removeUpdate(DocumentEvent arg0) {
                processUpdate();
            }
        });

        panel.add(confidenceField);

        return panel;
    }

    /**
     * Builds the project-management box from top to bottom: a heading (with a purchase link when
     * isEditable(2) is false), start date, end date, effort, duration, resource, assignment and
     * completion. Text fields start enabled by that same isEditable(2) check.
     * syncProjectManagementToSelection later re-enables them according to the selection.
     */
    private JComponent createProjectManagementControls() {
        entityProjectManagementBox = new Box(BoxLayout.Y_AXIS);

        {
            Box labelBox = new Box(BoxLayout.X_AXIS);

            labelBox.add(Box.createHorizontalGlue());

            JLabel openProjectLabel = new JLabel(FLRes.r.get("fl.inspector.pm.label"));
            openProjectLabel.setFont(labelFont);
            labelBox.add(openProjectLabel);

            if (!mApp.isEditable(2)) {
                labelBox.add(Box.createHorizontalStrut(20));
                JLabel purchaseProjectLabel = new JLabel(mApp.getPurchaseLabel());
                purchaseProjectLabel.setFont(labelFont);

                // Opens mApp's purchase URL through Platform when the label is clicked.
                ActionListener handler = new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        Platform.getPlatform().launchURL(mApp.getPurchaseURL());
                    }

                };

                ClickableLabel.makeClickableLabel(purchaseProjectLabel, INACTIVE_COLOR, ACTIVE_COLOR, handler);
                labelBox.add(purchaseProjectLabel);
            }

            labelBox.add(Box.createHorizontalGlue());

            entityProjectManagementBox.add(labelBox);
        }

        {
            Box box = new Box(BoxLayout.X_AXIS);
            JLabel label = new JLabel(FLRes.r.get("fl.start.date"), JLabel.RIGHT);
            box.add(label);
            startDateField = new JTextField();
            // Starts in the disabled foreground colour, which the sync also uses for dates the
            // user has not set.
            startDateField.setForeground(UIManager.getColor("Label.disabledForeground"));
            // DateListener attaches itself to the field in its constructor, so it lives on as the
            // field's listener after this local goes out of scope.
            DateListener listener = new DateListener(startDateField, false);
            startDateField.setEnabled(mApp.isEditable(2));
            box.add(startDateField);

            entityProjectManagementBox.add(box);
        }

        {
            Box box = new Box(BoxLayout.X_AXIS);
            JLabel label = new JLabel(FLRes.r.get("fl.end.date"), JLabel.RIGHT);
            box.add(label);
            endDateField = new JTextField();
            endDateField.setForeground(UIManager.getColor("Label.disabledForeground"));
            DateListener listener = new DateListener(endDateField, true);
            endDateField.setEnabled(mApp.isEditable(2));
            box.add(endDateField);
            entityProjectManagementBox.add(box);
        }

        if (EDIT_DURATION) {
            Box box = new Box(BoxLayout.X_AXIS);
            JLabel label = new JLabel(FLRes.r.get("fl.effort"), JLabel.RIGHT);
            box.add(label);
            effortField = new JTextField();
            EffortListener listener = new EffortListener(effortField);
            effortField.setEnabled(mApp.isEditable(2));
            box.add(effortField);
            entityProjectManagementBox.add(box);
        }

        if (EDIT_DURATION) {
            Box box = new Box(BoxLayout.X_AXIS);
            JLabel label = new JLabel(FLRes.r.get("fl.duration"), JLabel.RIGHT);
            box.add(label);
            durationField = new JTextField();
            DurationListener listener = new DurationListener(durationField);
            durationField.setEnabled(mApp.isEditable(2));
            box.add(durationField);
            entityProjectManagementBox.add(box);
        }

        entityProjectManagementBox.add(createResourceControls());

        entityProjectManagementBox.add(createResourceAssignmentControls());

        completionValuePanel = createCompletionValuePanel();
        entityProjectManagementBox.add(completionValuePanel);

        return entityProjectManagementBox;
    }

    /**
     * Builds the resource row: a text field listing the assigned resources and a button that opens
     * resourceMenu. The menu made here holds only the default item; generateResourceData replaces
     * it with a full one when the resource list changes.
     */
    private JComponent createResourceControls() {
        JComponent resourceComponent;

        Box box = new Box(BoxLayout.X_AXIS);
        {
            JLabel label = new JLabel(FLRes.r.get("fl.resource"), JLabel.RIGHT);
            box.add(label);

            currentResourceField = new JTextField();
            currentResourceField.setFont(resourceFont);
            box.add(currentResourceField);
        }

        // All three callbacks have empty bodies. The same instance is added to every menu that
        // generateResourceData builds.
        resourceMenuListener = new PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                
            }
        };

        resourceMenu = new JPopupMenu();
        resourceMenu.addPopupMenuListener(resourceMenuListener);

        resourceMenu.add(createDefaultResourceItem());

        resourcePopupMenuBtn = new JButton(bndl.getSVGIcon("LayoutDown.svg", 32));
        resourcePopupMenuBtn.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {

                // FLApplication gate that must pass before the menu opens.
                if (FLApplication.checkNotCrippled(2)) {
                    Component invoker = (Component) ae.getSource();

                    // The menu is anchored at the button's origin, converted to screen
                    // coordinates.
                    resourceMenu.setInvoker(invoker);
                    Point2 lowerLeft = AWT.convertComponentToScreen(invoker, Point2.ZERO);
                    resourceMenu.setLocation((int) lowerLeft.x, (int) lowerLeft.y);

                    // Multiple values: the menu ends with a separator and the mixed item, and only
                    // the mixed item is checked. With n resources the menu holds default,
                    // separator, n items, separator and mixed, so lastIndex = n + 2 is the
                    // trailing separator and the loop clears indices 0 and 2..n+1. For example, n
                    // = 3 gives 7 components: indices 0, 2, 3 and 4 are cleared and 6 is checked.
                    // With no resources the menu is default, separator, mixed: lastIndex = 1, only
                    // 0 is cleared and 2 is checked.
                    if (resourceHasMultipleValues) {

                        if (!resourceMenuHasMixedItem) {
                            resourceMenu.addSeparator();
                            resourceMenu.add(createMixedResourceItem());
                            resourceMenuHasMixedItem = true;
                        }

                        Component[] menuComponents = resourceMenu.getComponents();
                        int lastIndex = menuComponents.length - 2;

                        for (int i = 0; i < lastIndex; i++) {
                            if (i != 1) { // index 1 is the separator
                                JMenuItem menuItem = (JMenuItem) menuComponents[i];
                                menuItem.setSelected(false);
                            }
                        }

                        JMenuItem menuItem = (JMenuItem) menuComponents[lastIndex + 1];
                        menuItem.setSelected(true);

                    }
                    else {

                        // Both indices come from the count taken before removal, so removing the
                        // last item first leaves the separator at menuCount - 2.
                        if (resourceMenuHasMixedItem) {
                            int menuCount = resourceMenu.getComponentCount();
                            resourceMenu.remove(menuCount - 1);
                            resourceMenu.remove(menuCount - 2);
                            resourceMenuHasMixedItem = false;
                        }

                        // update all item states
                        Component[] menuComponents = resourceMenu.getComponents();
                        boolean hasAtLeastOneChecked = false;

                        // Single value: each resource item, at popup index 2 + its list index,
                        // takes the checked state computed by generateResourceData. The default
                        // item is checked only when no resource is.
                        for (ResourceMenuInfo mi : resourceMenuInfoList) {
                            if (mi.checked) hasAtLeastOneChecked = true;
                            JMenuItem menuItem = (JMenuItem) menuComponents[2 + mi.index];
                            menuItem.setSelected(mi.checked);
                        }

                        JMenuItem menuItem = (JMenuItem) menuComponents[0]; // default item
                        boolean isDefaultSelected = !hasAtLeastOneChecked;
                        menuItem.setSelected(isDefaultSelected);

                    }

                    // The menu is shown on a later event-queue turn, after this button event has
                    // finished.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            resourceMenu.setVisible(true);
                        }
                    });
                }

            }

        });

        box.add(resourcePopupMenuBtn);

        resourceComponent = box;

        return resourceComponent;
    }

    /**
     * Builds the assignment combo with fixed effort, fixed duration and fixed units at indices 0,
     * 1 and 2. The sync may append a separator at 3 and a multiple-values entry at 4.
     */
    private JComponent createResourceAssignmentControls() {
        JComponent resourceAssignmentComponent;

        Box box = new Box(BoxLayout.X_AXIS);
        {
            JLabel label = new JLabel(FLRes.r.get("fl.assignment"), JLabel.RIGHT);
            box.add(label);

            String[] choices = {ResourceAssignment.ASSIGN_FIXED_EFFORT.toShortDisplayName(), ResourceAssignment.ASSIGN_FIXED_DURATION.toShortDisplayName(), ResourceAssignment.ASSIGN_FIXED_UNITS.toShortDisplayName()};

            resourceAssignmentComboBox = new JComboBox(choices);

            resourceAssignmentComboBox.setFont(labelFont);
            resourceAssignmentComboBox.setRenderer(new SeparatorComboBoxRenderer());

            resourceAssignmentComboBox.addActionListener(e -> {

                if (ignoreNotifications) return;

                int selectedIndex = resourceAssignmentComboBox.getSelectedIndex();

                // Indices 3 and 4 are the separator and the multiple-values entry, which choose no
                // assignment, so they are ignored.
                if (selectedIndex < 3) {
                    ResourceAssignment assignment = ResourceAssignment.ASSIGN_FIXED_EFFORT;
                    if (selectedIndex == 1) assignment = ResourceAssignment.ASSIGN_FIXED_DURATION;
                    else if (selectedIndex == 2) assignment = ResourceAssignment.ASSIGN_FIXED_UNITS;

                    FLDocumentWindow window = ((InspectorSidebar)mPane).getWindow();
                    ignoreNotifications = true;
                    // Lets a project-management resync raised by this write refresh every field
                    // except this combo.
                    allowPMNotifications = ALLOW_PM_NOTIFY_EXCEPT_ASSIGNMENT;
                    window.myDocument().setSelectedResourceAssignment(assignment);
                    if (resourceAssignmentComboBoxHasMixedItem) {
                        // Index 4 is removed before index 3 so that both the multiple-values item
                        // and the separator are taken out, keeping the indices assumed elsewhere.
                        resourceAssignmentComboBox.removeItemAt(4);
                        resourceAssignmentComboBox.removeItemAt(3);
                        resourceAssignmentComboBoxHasMixedItem = false;
                    }
                    ignoreNotifications = false;
                }

            });

            box.add(resourceAssignmentComboBox);
        }

        resourceAssignmentComponent = box;

        return resourceAssignmentComponent;
    }

    private JMenuItem createDefaultResourceItem() {
        // Checking the default item clears the selection's resources by passing null, unchecks
        // every list entry and rebuilds the resource text. Unchecking it does nothing.
        JCheckBoxMenuItem listItem = new JCheckBoxMenuItem(bndl.get("fl.default"));
        listItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                JMenuItem menuItem = (JMenuItem) ae.getSource();
                boolean selected = menuItem.isSelected();
                if (selected) {

                    FLDocument doc = ((InspectorSidebar)mPane).getWindow().myDocument();
                    ignoreNotifications = true;
                    allowPMNotifications = ALLOW_PM_NOTIFY_EXCEPT_RESOURCES;
                    doc.setSelectedResource(null); // Default
                    for (ResourceMenuInfo mi : resourceMenuInfoList) {
                        mi.checked = false;
                    }
                    resourceHasMultipleValues = false;
                    // generateResourceData is called directly, because a resync raised by the
                    // write skips resources under ALLOW_PM_NOTIFY_EXCEPT_RESOURCES.
                    generateResourceData();
                    ignoreNotifications = false;
                }
            }

        });

        return listItem;
    }

    private JMenuItem createMixedResourceItem() {
        // Carries no listener; it only shows the multiple-values state inside the menu.
        JMenuItem menuItem = new JCheckBoxMenuItem(bndl.get("fl.multiple.values"));
        return menuItem;
    }

    /**
     * Toggles one resource for the whole selection. The item's popup index minus 2 finds its list
     * entry and the checked flag flips. The IDs of all checked entries are then sent in list
     * order, or null when none remain. For example, with entries 0..2 and entry 0 checked,
     * checking the item at popup index 4 sends the IDs of entries 0 and 2.
     */
    private JMenuItem createResourceItem(final Resource resource) {
        JCheckBoxMenuItem listItem = new JCheckBoxMenuItem(resource.getName());
        listItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                JMenuItem menuItem = (JMenuItem) ae.getSource();
                boolean selected = menuItem.isSelected();
                int menuItemIndex = resourceMenu.getComponentIndex(menuItem);

                ResourceMenuInfo itemMenuInfo = null;

                FLDocument doc = ((InspectorSidebar)mPane).getWindow().myDocument();

                for (ResourceMenuInfo mi : resourceMenuInfoList) {
                    if (mi.index == menuItemIndex - 2) {
                        itemMenuInfo = mi;
                        break;
                    }
                }

                // An item whose offset index matches no entry is ignored.
                if (itemMenuInfo != null) {

                    itemMenuInfo.checked = selected;
                    ignoreNotifications = true;
                    allowPMNotifications = ALLOW_PM_NOTIFY_EXCEPT_RESOURCES;

                    int[] resourceIDs = null;

                    int resourceCount = 0;

                    for (ResourceMenuInfo mi : resourceMenuInfoList) {
                        if (mi.checked) {
                            resourceCount++;
                        }
                    }

                    if (resourceCount > 0) {
                        int in = 0;
                        resourceIDs = new int[resourceCount];
                        for (ResourceMenuInfo mi : resourceMenuInfoList) {
                            if (mi.checked) {
                                resourceIDs[in++] = mi.resource.getResourceID();
                            }
                        }
                    }

                    // Null here means no resource, the same value the default item sends.
                    doc.setSelectedResource(resourceIDs);

                    generateResourceData();

                    ignoreNotifications = false;

                }
            }

        });

        return listItem;
    }

    /**
     * Shows or hides the confidence row according to the document's isConfidenceVisible flag. When
     * shown, it folds the selected entities' confidences into one value, with adjustable entities
     * taking precedence. [non-adjustable 0.3, adjustable 0.8, adjustable 0.8] gives 0.8 with the
     * spinner enabled. [non-adjustable 0.3, non-adjustable 0.6] gives multiple values, with
     * spinner and field disabled. A non-adjustable entity seen after an adjustable one is ignored.
     */
    private void syncConfidenceToSelection() {
        if (ignoreNotifications || mPane.isLocked()) return;

        FLDocument doc = ((InspectorSidebar)mPane).getWindow().myDocument();

        if (doc.isConfidenceVisible()) {
            boolean adjustableConfidenceFound = false;
            boolean entityFound = false;
            double confidenceValue = 0;
            if (confidenceValuePanel.getParent() == null) {
                entityPanel.add(confidenceValuePanel, BorderLayout.NORTH);
                contentChanged();
            }

            confidenceHasMultipleValues = false;

            for (EID element : doc.selection()) {

                if (doc.isEntity(element)) {
                    boolean canAdjustConfidence = doc.canAdjustConfidence(element);
                    if (canAdjustConfidence) {
                        // Once an adjustable entity is seen, differences among the non-adjustable
                        // entities seen before it no longer count, and the value seeded by a
                        // non-adjustable entity is replaced.
                        double c = FuzzyBoolean.doubleValue(doc.getConfidence(element));
                        if (!adjustableConfidenceFound) {
                            confidenceHasMultipleValues = false; // do not consider non-adjustable entities when calculating confidence
                            confidenceValue = c;
                        }
                        else if (confidenceValue != c) confidenceHasMultipleValues = true;
                        adjustableConfidenceFound = true;
                    }
                    else {
                        if (!adjustableConfidenceFound) {
                            double c = FuzzyBoolean.doubleValue(doc.getConfidence(element));
                            if (!entityFound) {
                                confidenceValue = c;
                            }
                            else if (entityFound && confidenceValue != c) confidenceHasMultipleValues = true;
                        }
                    }
                    entityFound = true;
                }

            }

            // The controls are written with ignoreNotifications set, so the spinner and field
            // listeners do not send these values back to the document.
            ignoreNotifications = true;
            // With no entity the spinner rests at 0.0 and is ghosted.
            confidenceSpinner.setValue(entityFound ? confidenceValue : 0.0);
            confidenceSpinner.setPressed(adjustableConfidenceFound);
            confidenceSpinner.setEnabled(adjustableConfidenceFound);
            confidenceSpinner.setGhosted(!entityFound);
            confidenceSpinner.setUndefined(confidenceHasMultipleValues);
            confidenceSpinner.repaint();
            confidenceField.setEnabled(adjustableConfidenceFound);

            String text = "";
            if (entityFound) {
                text = confidenceHasMultipleValues ? FLRes.r.get("fl.multiple.values") : confidenceFormat.format(confidenceValue);
            }

            confidenceField.setText(text);

            // Multiple values are shown in the disabled foreground, so the placeholder text reads
            // differently from a real value.
            confidenceField.setForeground(confidenceHasMultipleValues ? UIManager.getColor("Label.disabledForeground") : UIManager.getColor("TextField.foreground"));
            ignoreNotifications = false;
        }
        else {
            if (confidenceValuePanel.getParent() != null) {
                entityPanel.remove(confidenceValuePanel);
                contentChanged();
            }
        }
    }

    /**** ENTITY TAB END *******************************************/

    /**** ENTITY SYMBOL MENU BUTTON ****************************/

    public SymbolMenuButton getEntitySymbolMenuButton() {
        // Creates the button on the first call, which happens while makeEntityTab runs, and pushes
        // its two observer pairs at that time; later calls only return it. Instance field
        // initializers run before the constructor body, so the observer fields declared below
        // already exist by then.
        if (entitySymbolMenuButton == null) {
            entitySymbolMenuButton = new SymbolMenuButton(Symbol.INHERIT_SYMBOL, true, true, new AbstractAction() {

                public void actionPerformed(ActionEvent e) {
                    if (ignoreNotifications) return;
                    // FLApplication gate before any symbol change; importing a new symbol also
                    // requires the stricter checkNotCrippled(2).
                    if (FLApplication.checkNotCrippled()) {
                        FLDocumentWindow documentWindow = ((InspectorSidebar)mPane).getWindow();
                        Symbol symbol = ((SymbolMenuButton.SymbolMenuItem) e.getSource()).getSymbol();
                        // The ADD_SYMBOL entry imports a symbol through the document. A null
                        // result leaves the button and the selection unchanged.
                        if (symbol == Symbol.ADD_SYMBOL) {
                            if (FLApplication.checkNotCrippled(2)) {
                                Symbol importedSymbol = documentWindow.myDocument().importSymbol(null);
                                if (importedSymbol != null) {
                                    ignoreNotifications = true;
                                    entitySymbolMenuButton.setSymbol(importedSymbol);
                                    documentWindow.myDocument().setSelectedEntitiesSymbol(importedSymbol);
                                    ignoreNotifications = false;
                                }
                            }
                        }
                        else {
                            // ignoreNotifications is raised so that any action or SYMBOL_CHANGED
                            // resync triggered by these two calls returns early.
                            ignoreNotifications = true;
                            entitySymbolMenuButton.setSymbol(symbol);
                            documentWindow.myDocument().setSelectedEntitiesSymbol(symbol);
                            ignoreNotifications = false;
                        }
                    }
                }

            });

            FLDocument document = ((InspectorSidebar)mPane).getWindow().myDocument();

            document.appendCustomSymbolsToSymbolsMenuButton(entitySymbolMenuButton, entitySymbolMenuButton.getActionListener());

            NotificationPair.pushNotificationPair(observerPairs, "SYMBOL_CHANGED", _entitySymbolChangedObserver);
            NotificationPair.pushNotificationPair(observerPairs, "CUSTOM_SYMBOLS_CHANGED", _entityCustomSymbolChangedObserver);
        }

        return (SymbolMenuButton) entitySymbolMenuButton;
    }

    private NotificationObserver _entitySymbolChangedObserver = new NotificationObserver() {

        @Override
        public void observeNotification(Notification notification) {
            syncEntitySymbolMenuButtonToSelection();
        }

    };

    private NotificationObserver _entityCustomSymbolChangedObserver = new NotificationObserver() {

        @Override
        public void observeNotification(Notification notification) {
            // The notification carries an Object[] holding a Boolean removal flag and then the
            // affected symbols; any other payload shape fails the casts.
            Object[] params = (Object[]) notification.userInfo();
            boolean removal = (Boolean) params[0];
            if (!removal)
                syncEntitySymbolMenuButtonToAddition(params[1]);
            else
                syncEntitySymbolMenuButtonToRemoval(params[1]);
        }

    };

    /**
     * Folds the selected entities' symbols by identity: the first entity sets the value, and any
     * different symbol turns it into Symbol.MULTI_SYMBOL, so A, A, B gives MULTI_SYMBOL. With no
     * entity selected the button shows Symbol.NO_SYMBOL and is disabled.
     */
    public void syncEntitySymbolMenuButtonToSelection() {
        if (ignoreNotifications || mPane.isLocked()) return;

        FLDocument doc = ((InspectorSidebar)mPane).getWindow().myDocument();

        boolean isVisible = false;
        Symbol symbol = null;

        for (EID element : doc.selection()) {
            if (doc.isEntity(element)) {
                isVisible = true;
                Symbol s = doc.symbolForElement(element);
                if (symbol == null) symbol = s;
                else if (symbol != s) symbol = Symbol.MULTI_SYMBOL;
                else symbol = s;
            }
        }

        if (symbol == null) symbol = Symbol.NO_SYMBOL;

        SymbolMenuButton button = getEntitySymbolMenuButton();
        ignoreNotifications = true;
        button.setEnabled(isVisible);
        button.setSymbol(symbol);
        ignoreNotifications = false;
    }

    /**
     * A payload that is not a Vector is ignored. Each added symbol gets a menu item wired to the
     * button's own listener.
     */
    public void syncEntitySymbolMenuButtonToAddition(Object symbols) {
        if (symbols instanceof Vector) {
            SymbolMenuButton button = getEntitySymbolMenuButton();
            @SuppressWarnings("unchecked")
            Vector<Symbol> addedSymbols = (Vector<Symbol>) symbols;
            for (Symbol s : addedSymbols)
                button.addMenuItemForSymbol(s, button.getActionListener());
        }
    }

    /**
     * A payload that is not a Vector is ignored; each listed symbol loses its menu item.
     */
    public void syncEntitySymbolMenuButtonToRemoval(Object symbols) {
        if (symbols instanceof Vector) {
            SymbolMenuButton button = getEntitySymbolMenuButton();
            @SuppressWarnings("unchecked")
            Vector<Symbol> removedSymbols = (Vector<Symbol>) symbols;
            for (Symbol s : removedSymbols)
                button.removeMenuItemForSymbol(s);
        }
    }

    /**** ENTITY SYMBOL MENU BUTTON END ************************/

    /**** ENTITY CLASS COMBO BOX *******************************/

    private void addEntityClassesToEntityClassComboBox(JComboBox comboBox, DomainManager domainManager) {

        // Refills the combo in this order: a dummy item is added and selected, and all items are
        // removed. Then each domain adds a disabled header followed by one item per class, the
        // last added item is selected and the dummy is removed. ignoreNotifications stays raised
        // throughout, so the selection events these steps fire return early in the combo's
        // listener. With no domains, selectedItem stays null.
        SimpleMenuItem dummySelectedItem = new SimpleMenuItem("dummy");
        JMenuItem selectedItem = null;

        ignoreNotifications = true;
        // The map is rebuilt together with the items, so it points only at items now in the combo.
        entityClassMap.clear();
        comboBox.addItem(dummySelectedItem);
        comboBox.setSelectedItem(dummySelectedItem);
        comboBox.removeAllItems();

        for (Domain domain : domainManager.domains()) {

            // add domain header
            JMenuItem domainItem = new SimpleMenuItem(domain.getName());
            domainItem.setEnabled(false);
            comboBox.addItem(domainItem);
            selectedItem = domainItem;

            for (EntityClass entityClass : domain.classes()) {
                JMenuItem item = new DomainManager.EntityClassMenuItem(entityClass);
                entityClassMap.put(entityClass, item);
                comboBox.addItem(item);
                selectedItem = item;
            }
        }

        comboBox.setSelectedItem(selectedItem);
        comboBox.removeItem(dummySelectedItem);
        ignoreNotifications = false;
    }

    /**
     * Builds the entity class combo, which stays disabled until a sync finds an entity. Choosing a
     * class item applies it to the selected entities. Choosing a header or extra item applies
     * nothing and resyncs, so the combo shows the selection's class again.
     */
    private JComboBox createEntityClassComboBox() {
        DomainManager domainManager = ((InspectorSidebar)mPane).getWindow().myDocument().getDomainManager();

        FLDocumentWindow window = ((InspectorSidebar)mPane).getWindow();
        JComboBox comboBox = new FLMagneticComboBox(sComboMagnetRange, (FLDocument)window.documentController().document());
        addEntityClassesToEntityClassComboBox(comboBox, domainManager);
        comboBox.setRenderer(new ComboRenderer());

        comboBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (ignoreNotifications) return;
                JComboBox comboBox = (JComboBox) e.getSource();
                JMenuItem selectedComboItem = (JMenuItem) comboBox.getSelectedItem();
                comboBox.setPopupVisible(false);
                if (selectedComboItem instanceof DomainManager.EntityClassMenuItem) {
                    FLDocumentWindow window = ((InspectorSidebar)mPane).getWindow();
                    ignoreNotifications = true;
                    EntityClass entityClass = ((DomainManager.EntityClassMenuItem)selectedComboItem).getEntityClass();
                    window.myDocument().setSelectionEntityClass(entityClass);
                    ignoreNotifications = false;
                }
                else {
                    syncEntityClassComboBoxToSelection();
                }
            }

        });

        comboBox.setFont(toolbarMenuFont);

        comboBox.setEnabled(false);

        // Pushes the ENTITY_MENU_CHANGED pair, so a change to the domains rebuilds the combo.
        NotificationPair.pushNotificationPair(observerPairs, DomainManager.ENTITY_MENU_CHANGED, _entityClassesChangedNotificationObserver);
        return comboBox;
    }

    private NotificationObserver _entityClassesChangedNotificationObserver = new NotificationObserver() {

        @Override
        public void observeNotification(Notification notification) {
            // Rebuilds the items from the current document's domains. The extra reference is
            // cleared because the rebuild has already removed that item.
            DomainManager domainManager = ((InspectorSidebar)mPane).getWindow().myDocument().getDomainManager();
            addEntityClassesToEntityClassComboBox(entityClassComboBox, domainManager);
            entityClassComboBoxExtra = null;
            syncEntityClassComboBoxToSelection();
        }

    };

    /**
     * One shared instance, so the syncs can remove it again by identity with removeItem.
     */
    private JMenuItem _noEntitySelectedItem;
    private JMenuItem getNoEntitySelectedItem() {
        if (_noEntitySelectedItem == null) {
            _noEntitySelectedItem = new SimpleMenuItem(bndl.get("fl.inspector.no.selection"), FLRes.r.getSVGIcon("Delete.svg", 16.0f));
        }
        return _noEntitySelectedItem;
    }

    private JMenuItem _multipleEntitySelectedItem;
    private JMenuItem getMultipleEntitySelectedItem() {
        if (_multipleEntitySelectedItem == null) {
            _multipleEntitySelectedItem = new SimpleMenuItem(bndl.get("fl.inspector.multiple.selection"), Symbol.MULTI_SYMBOL.createIcon(ICON_SIZE, ICON_SCALE));
        }
        return _multipleEntitySelectedItem;
    }

    /**
     * Folds the selected entities' classes with equals; after the first mismatch the loop stops
     * comparing. The combo is enabled only when an entity is selected and mApp.isEditable() holds.
     * The old extra item is removed before a new one is added, so the combo never holds more than
     * one. For example, two entities of different classes add and select the multiple-selection
     * item.
     */
    private void syncEntityClassComboBoxToSelection() {
        if (ignoreNotifications || mPane.isLocked()) return;

        FLDocument doc = ((InspectorSidebar)mPane).getWindow().myDocument();

        boolean isVisible = false;
        EntityClass theEntityClass = null;
        boolean multiple = false;

        for (EID element : doc.selection()) {
            if (doc.isEntity(element)) {
                isVisible = true;
                EntityClass entityClass = doc.getEntityClass(element);

                if (!multiple) {
                    if (theEntityClass != null) {
                        multiple = !theEntityClass.equals(entityClass);
                    }
                    else theEntityClass = entityClass;
                }

            }
        }

        ignoreNotifications = true;
        entityClassComboBox.setEnabled(isVisible && mApp.isEditable());

        if (entityClassComboBoxExtra != null)
            entityClassComboBox.removeItem(entityClassComboBoxExtra);

        entityClassComboBoxExtra = null;

        if (!isVisible) {
            entityClassComboBoxExtra = getNoEntitySelectedItem();
            entityClassComboBox.addItem(entityClassComboBoxExtra);
            entityClassComboBox.setSelectedItem(entityClassComboBoxExtra);
        }
        else if (multiple) {
            entityClassComboBoxExtra = getMultipleEntitySelectedItem();
            entityClassComboBox.addItem(entityClassComboBoxExtra);
            entityClassComboBox.setSelectedItem(entityClassComboBoxExtra);
        }
        else {
            // A single class selects its item through entityClassMap.
            JMenuItem item = entityClassMap.get(theEntityClass);
            entityClassComboBox.setSelectedItem(item);
        }

        ignoreNotifications = false;
    }

    /**** ENTITY CLASS COMBO BOX END ***************************/

    private JComponent createCompletionValuePanel() {
        // Builds the completion row: a spinner over 0..1, shown as a whole percentage, plus a text
        // field kept in step with it. For example, 0.375 shows as "38%" because Math.round(37.5)
        // is 38. Typing "42.9%" sets 0.42, because the typed number is floored before dividing by
        // 100.
        Box panel = new Box(BoxLayout.X_AXIS);
        panel.add(Box.createHorizontalStrut(4));

        completionSpinner = new SpinnerControl(new CompletionSpinner(),
                SPINNER_SIZE, 0.0, 1.0, CONSTRAIN_QUANTA);

        completionSpinner.setGhosted(true);

        completionSpinner.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                if (ignoreNotifications) return;

                String actionID = event.getActionCommand();
                if (actionID.equals("FINAL")) {
                    double completion = completionSpinner.getValue();
                    String newText = String.format("%d%%", (int) Math.round(completion * 100));
                    completionField.setText(newText);
                    completionField.setForeground(UIManager.getColor("TextField.foreground"));

                    ignoreNotifications = true;
                    FLDocument doc = ((InspectorSidebar)mPane).getWindow().myDocument();
                    doc.setSelectedCompletion(completion);
                    ignoreNotifications = false;
                }
            }

        });

        // Spinner and field start enabled by isEditable(2). The sync later also requires
        // adjustable completion for the spinner and a selected entity for the field.
        completionSpinner.setEnabled(mApp.isEditable(2));

        panel.add(completionSpinner);

        panel.add(Box.createHorizontalStrut(10));

        JLabel label = new JLabel(bndl.get("fl.inspector.value"));

        panel.add(label);

        completionField = new JTextField();
        completionField.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent arg0) {
                if (completionHasMultipleValues) {
                    completionHasMultipleValues = false;
                    completionField.setForeground(UIManager.getColor("TextField.foreground"));
                    completionField.setText("");
                    completionSpinner.setUndefined(false);
                }
            }

            @Override
            public void focusLost(FocusEvent arg0) {
                if (ignoreNotifications) return;

                if (completionField.getText().trim().length() == 0) {
                    // An empty field restores the selection's completion through the full
                    // project-management sync.
                    syncProjectManagementToSelection();
                    return;
                }
                // Commits the spinner value, which is the last in-range typed value, and rewrites
                // the field as a rounded percentage.
                ignoreNotifications = true;
                double completion = completionSpinner.getValue();
                String newText = String.format("%d%%", (int) Math.round(completion * 100));
                completionField.setText(newText);

                FLDocument doc = ((InspectorSidebar)mPane).getWindow().myDocument();
                doc.setSelectedCompletion(completion);
                ignoreNotifications = false;
            }

        });

        completionField.getDocument().addDocumentListener(new DocumentListener() {

            private void processUpdate() {
                if (ignoreNotifications) return;
                String text = completionField.getText();
                if (text.length() > 0) {
                    try {
                        // The percent sign is optional: "42" and "42%" both give 0.42. Values
                        // above 100 or below 0 leave the spinner alone, and malformed text is
                        // ignored.
                        double completion = Math.floor(Double.parseDouble(text.replace("%", ""))) / 100.0;
                        if (completion >= 0 && completion <= 1)
                            completionSpinner.setValue(completion);
                    }
                    catch (NumberFormatException e) {
                    }
                }
            }

            @Override
            public void changedUpdate(DocumentEvent arg0) {
                processUpdate();
            }

            @Override
            public void insertUpdate(DocumentEvent arg0) {
                processUpdate();
            }

            @Override
            public void removeUpdate(DocumentEvent arg0) {
                processUpdate();
            }

        });

        completionField.setEnabled(mApp.isEditable(2));

        panel.add(completionField);

        return panel;
    }

    /**
     * Shows or hides the project-management box according to isProjectManagementVisible. It folds
     * each property of the selected entities into one value or a multiple-values flag, with the
     * first entity seeding each value. The early return still lets the method run during a
     * project-management edit when allowPMNotifications names the field being edited; that field
     * is then skipped below.
     */
    private void syncProjectManagementToSelection() {
        if ((ignoreNotifications && allowPMNotifications == ALLOW_NO_PM_NOTIFY) || mPane.isLocked()) return;

        // Saved because the method overwrites both flags before writing the controls, and the
        // saved values decide which field to skip.
        boolean oldIgnore = ignoreNotifications;
        int oldAllow = allowPMNotifications;

        FLDocument doc = ((InspectorSidebar)mPane).getWindow().myDocument();

        if (doc.isProjectManagementVisible()) {
            boolean pmFound = false;
            double completionValue = 0;
            boolean canAdjustCompletion = false;
            FLDate startDate = new FLDate();
            boolean preferredStartDate = false;
            FLDate endDate = new FLDate();
            boolean preferredEndDate = false;
            FLTimeInterval effort = null;
            FLTimeInterval duration = null;
            ResourceAssignment resourceAssignment = null;

            if (entityProjectManagementBox.getParent() == null) {
                entityPanel.add(entityProjectManagementBox, BorderLayout.SOUTH);
                contentChanged();
            }

            completionHasMultipleValues = false;
            startDateHasMultipleValues = false;
            endDateHasMultipleValues = false;
            effortHasMultipleValues = false;
            durationHasMultipleValues = false;
            resourceAssignmentHasMultipleValues = false;

            for (EID element : doc.selection()) {

                if (doc.isEntity(element)) {

                    double c = FuzzyBoolean.doubleValue(doc.getCompletion(element));

                    if (!pmFound) {
                        completionValue = c;
                    }
                    else if (pmFound && completionValue != c) completionHasMultipleValues = true;

                    // A preferred start date wins and is marked as preferred. Otherwise the
                    // computed start date is used, and new FLDate() is used when neither exists.
                    // Two entities differ when the date or its preferred flag differs.
                    FLDate preferredStart = (FLDate) doc.getPreferStartDate(element);
                    boolean preferredStartIsDuringWork = (preferredStart != null);
                    if (!preferredStartIsDuringWork) preferredStart = (FLDate) doc.getStartDate(element);
                    if (preferredStart == null) preferredStart = new FLDate();

                    if (!pmFound) {
                        startDate = preferredStart;
                        preferredStartDate = preferredStartIsDuringWork;
                    }
                    else if (pmFound && (!startDate.equals(preferredStart) || preferredStartDate != preferredStartIsDuringWork))
                        startDateHasMultipleValues = true;

                    // Same rule for the end date: preferred first, then computed, then new
                    // FLDate().
                    FLDate preferredEnd = (FLDate) doc.getPreferEndDate(element);
                    boolean preferredEndIsDuringWork = (preferredEnd != null);
                    if (!preferredEndIsDuringWork) preferredEnd = (FLDate) doc.getEndDate(element);
                    if (preferredEnd == null) preferredEnd = new FLDate();

                    if (!pmFound) {
                        endDate = preferredEnd;
                        preferredEndDate = preferredEndIsDuringWork;
                    }
                    else if (pmFound && (!endDate.equals(preferredEnd) || preferredEndDate != preferredEndIsDuringWork))
                        endDateHasMultipleValues = true;

                    if (EDIT_DURATION) {
                        // Effort and duration are compared with ObjectUtils.different, with the
                        // first entity's value seeding the comparison.
                        FLTimeInterval myEffort = (FLTimeInterval) doc.getEffort(element);
                        if (!pmFound) {
                            effort = myEffort;
                        }
                        else if (pmFound && ObjectUtils.different(effort, myEffort)) effortHasMultipleValues = true;
                    }

                    if (EDIT_DURATION) {
                        FLTimeInterval myDuration = (FLTimeInterval) doc.getDuration(element);
                        if (!pmFound) {
                            duration = myDuration;
                        }
                        else if (pmFound && ObjectUtils.different(duration, myDuration)) durationHasMultipleValues = true;
                    }

                    // Completion counts as adjustable if any selected entity allows it.
                    canAdjustCompletion |= doc.canAdjustCompletion(element);

                    ResourceAssignment myResourceAssignment = (ResourceAssignment) doc.getResourceAssignment(element);

                    if (!pmFound) {
                        resourceAssignment = myResourceAssignment;
                    }
                    else if (pmFound && ObjectUtils.different(resourceAssignment, myResourceAssignment)) resourceAssignmentHasMultipleValues = true;

                    pmFound = true;
                }

            }

            // Controls are now written under ignoreNotifications with no exception, so their own
            // listeners stay quiet.
            ignoreNotifications = true;
            allowPMNotifications = ALLOW_NO_PM_NOTIFY;

            completionSpinner.setValue(pmFound ? completionValue : 0.0);
            completionSpinner.setPressed(mApp.isEditable(2) && canAdjustCompletion);
            completionSpinner.setEnabled(mApp.isEditable(2) && canAdjustCompletion);
            completionSpinner.setGhosted(!pmFound);
            completionSpinner.setUndefined(completionHasMultipleValues);
            completionSpinner.repaint();

            String text = "";
            if (pmFound) {
                text = completionHasMultipleValues ? FLRes.r.get("fl.multiple.values") : String.format("%d%%", (int) Math.round(completionValue * 100));
            }

            completionField.setText(text);
            completionField.setForeground(completionHasMultipleValues ? UIManager.getColor("Label.disabledForeground") : UIManager.getColor("TextField.foreground"));

            // Skipped while a start-date edit is sending its value, so the text being committed is
            // not overwritten. Preferred dates show in the normal text colour and computed ones in
            // the disabled colour.
            if (!(oldIgnore && (oldAllow == ALLOW_PM_NOTIFY_EXCEPT_STARTDATE))) {
                if (startDateHasMultipleValues) {
                    startDateField.setText(FLRes.r.get("fl.multiple.values"));
                    startDateField.setForeground(UIManager.getColor("Label.disabledForeground"));
                }
                else {
                    startDateField.setText(startEndDateFormat.format(startDate.date()));
                    startDateField.setForeground(preferredStartDate ? UIManager.getColor("TextField.foreground") : UIManager.getColor("Label.disabledForeground"));
                }
            }

            // Skipped during an end-date edit; the colours follow the same preferred rule as the
            // start date.
            if (!(oldIgnore && (oldAllow == ALLOW_PM_NOTIFY_EXCEPT_ENDDATE))) {
                if (endDateHasMultipleValues) {
                    endDateField.setText(FLRes.r.get("fl.multiple.values"));
                    endDateField.setForeground(UIManager.getColor("Label.disabledForeground"));
                }
                else {
                    endDateField.setText(startEndDateFormat.format(endDate.date()));
                    endDateField.setForeground(preferredEndDate ? UIManager.getColor("TextField.foreground") : UIManager.getColor("Label.disabledForeground"));
                }
            }

            if (EDIT_DURATION) {
                if (!(oldIgnore && oldAllow == ALLOW_PM_NOTIFY_EXCEPT_EFFORT)) {
                    if (effortHasMultipleValues) {
                        effortField.setText(FLRes.r.get("fl.multiple.values"));
                        effortField.setForeground(UIManager.getColor("Label.disabledForeground"));
                    }
                    else {
                        // With no effort the text falls back to
                        // standardWorkweek.getHoursPerDayInSeconds(). The interval is formatted
                        // against the workweek's hours per day.
                        Workweek standardWorkweek = (Workweek) doc.getStandardWorkweek();
                        if (effort == null) effort = new FLTimeInterval(standardWorkweek.getHoursPerDayInSeconds());
                        String effortText = flTimeFormat.format(effort.toSeconds(), standardWorkweek.getHoursPerDay());
                        effortField.setText(effortText);
                        effortField.setForeground(UIManager.getColor("TextField.foreground"));
                    }
                }
            }

            if (EDIT_DURATION) {
                if (!(oldIgnore && oldAllow == ALLOW_PM_NOTIFY_EXCEPT_DURATION)) {
                    if (durationHasMultipleValues) {
                        durationField.setText(FLRes.r.get("fl.multiple.values"));
                        durationField.setForeground(UIManager.getColor("Label.disabledForeground"));
                    }
                    else {
                        Workweek standardWorkweek = (Workweek) doc.getStandardWorkweek();
                        // The same fallback applies for duration, and the value is truncated to
                        // int for the formatter.
                        double duration2 = duration != null ? duration.toSeconds() : standardWorkweek.getHoursPerDayInSeconds();
                        String durationText = flTimeFormat.format((int) duration2, standardWorkweek.getHoursPerDay());
                        durationField.setText(durationText);
                        durationField.setForeground(UIManager.getColor("TextField.foreground"));
                    }
                }
            }

            // The separator and the multiple-values entry are added once and later removed in
            // reverse order, which keeps the three fixed choices at indices 0, 1 and 2. A null
            // assignment is shown as fixed effort.
            if (!(oldIgnore && oldAllow == ALLOW_PM_NOTIFY_EXCEPT_ASSIGNMENT)) {
                if (resourceAssignmentHasMultipleValues) {
                    if (!resourceAssignmentComboBoxHasMixedItem) {
                        resourceAssignmentComboBox.addItem(new JSeparator());
                        resourceAssignmentComboBox.addItem(bndl.get("fl.multiple.values"));
                        resourceAssignmentComboBoxHasMixedItem = true;
                    }
                    resourceAssignmentComboBox.setSelectedIndex(4);
                }
                else {
                    if (resourceAssignmentComboBoxHasMixedItem) {
                        resourceAssignmentComboBox.removeItemAt(4);
                        resourceAssignmentComboBox.removeItemAt(3);
                        resourceAssignmentComboBoxHasMixedItem = false;
                    }
                    if (resourceAssignment == ResourceAssignment.ASSIGN_FIXED_EFFORT || resourceAssignment == null) {
                        resourceAssignmentComboBox.setSelectedIndex(0);
                    }
                    else if (resourceAssignment == ResourceAssignment.ASSIGN_FIXED_DURATION) {
                        resourceAssignmentComboBox.setSelectedIndex(1);
                    }
                    else if (resourceAssignment == ResourceAssignment.ASSIGN_FIXED_UNITS) {
                        resourceAssignmentComboBox.setSelectedIndex(2);
                    }
                }
            }

            // Skipped during a resource edit, whose handler calls generateResourceData itself.
            if (!(oldIgnore && oldAllow == ALLOW_PM_NOTIFY_EXCEPT_RESOURCES)) {
                generateResourceData();
            }

            // Text fields need both isEditable(2) and an entity in the selection. The resource
            // button needs only the entity, since its action runs its own checkNotCrippled(2)
            // gate.
            startDateField.setEnabled(mApp.isEditable(2) && pmFound);
            endDateField.setEnabled(mApp.isEditable(2) && pmFound);
            effortField.setEnabled(mApp.isEditable(2) && pmFound);
            durationField.setEnabled(mApp.isEditable(2) && pmFound);
            currentResourceField.setEnabled(mApp.isEditable(2) && pmFound);
            resourcePopupMenuBtn.setEnabled(pmFound);
            resourceAssignmentComboBox.setEnabled(mApp.isEditable(2) && pmFound);
            completionField.setEnabled(mApp.isEditable(2) && pmFound);

            ignoreNotifications = false;
        }
        else {
            // The box is taken out of the entity panel when project management is not visible.
            if (entityProjectManagementBox.getParent() != null) {
                entityPanel.remove(entityProjectManagementBox);
                contentChanged();
            }
        }
    }

    /**
     * Links one document resource to its popup item. index is the resource's position in the list
     * at build time, with its item at popup index index + 2. checked marks the resource as
     * assigned to the selection, and toString gives the resource name.
     */
    private class ResourceMenuInfo {

        public ResourceMenuInfo(int index, Resource resource) {
            this.index = index;
            this.resource = resource;
        }
        
        int index;
        Resource resource;
        boolean checked;
        public String toString() { return resource.getName(); }


    }

    /**
     * Writes the resource field. Multiple values show the multiple-values text in italics.
     * Otherwise the names of the checked entries are joined by ';' in list order, e.g. "R1;R2", or
     * the default label is shown in italics when none is checked.
     */
    private void fillCurrentResourceField() {
        if (resourceHasMultipleValues) {
            currentResourceField.setText(bndl.get("fl.multiple.values"));
            currentResourceField.setFont(italicResourceFont);
        }
        else {
            StringBuffer resourceString = new StringBuffer();
            for (ResourceMenuInfo mi : resourceMenuInfoList) {
                if (mi.checked) {
                    if (resourceString.length() > 0) {
                        resourceString.append(';');
                    }
                    resourceString.append(mi.resource.getName());
                }
            }

            if (resourceString.length() > 0) {
                currentResourceField.setText(resourceString.toString());
                currentResourceField.setFont(resourceFont);
            }
            else {
                currentResourceField.setText(bndl.get("fl.default"));
                currentResourceField.setFont(italicResourceFont);
            }
        }
    }

    /**
     * Rebuilds resourceMenuInfoList and resourceMenu when the document's resources changed. It
     * then recomputes which resources the selected entities share and refreshes the resource
     * field. A rebuild happens when the list is new, when the sizes differ, or when some document
     * resource ID is missing from the list. For example, list IDs {1,2,3} against document IDs
     * {1,2,4} give 2 matches out of 3, so the menu is rebuilt.
     */
    private void generateResourceData() {
        FLDocument doc = ((InspectorSidebar)mPane).getWindow().myDocument();

        GenericObjectList modelResources = doc.getResources();

        boolean rebuildPopupMenu = (resourceMenuInfoList == null);

        if (!rebuildPopupMenu) {
            if (modelResources != null) {
                int matches = 0;

                for (Resource res : (Vector<Resource>) modelResources.elements()) {
                    for (ResourceMenuInfo mi : resourceMenuInfoList) {
                        if (mi.resource.getResourceID() == res.getResourceID()) {
                            matches++;
                            break;
                        }
                    }
                }

                rebuildPopupMenu = (matches != modelResources.size() || resourceMenuInfoList.size() != modelResources.size());
            }
            else {
                // With no document resources, a rebuild is needed only if the list still holds
                // entries.
                rebuildPopupMenu = (resourceMenuInfoList.size() > 0);
            }
        }

        if (rebuildPopupMenu) {
            // Dropped here and rebuilt after the scan from the same document resource list, so
            // popup order matches the new list indices.
            resourceMenu = null; // will rebuild popup menu

            resourceMenuInfoList = new ArrayList<>();

            if (modelResources != null) {
                int index = 0;
                for (Resource res : (Vector<Resource>) modelResources.elements()) {
                    resourceMenuInfoList.add(new ResourceMenuInfo(index++, res));
                }
            }
        }
        else {
            // For a kept list, only the checked flags are reset before the scan.
            for (ResourceMenuInfo mi : resourceMenuInfoList) {
                mi.checked = false;
            }
        }

        boolean resourceFound = false;

        resourceHasMultipleValues = false;

        // The first entity checks the entries for the resources it holds, and each later entity
        // must hold exactly the checked set. Any difference sets resourceHasMultipleValues and
        // ends the whole scan: a checked resource the entity lacks, or an unchecked one it holds.
        // For example, entities holding {1} and {1,2} stop at resource 2. Resources not in the
        // list are ignored.
        entityLoop:
        for (EID element : doc.selection()) {

            if (doc.isEntity(element)) {

                Resource[] myResources = doc.getResources(element);

                for (ResourceMenuInfo mi : resourceMenuInfoList) {

                    boolean found = false;

                    if (myResources != null) {
                        for (Resource res : myResources) {
                            if (mi.resource.getResourceID() == res.getResourceID()) {
                                found = true;
                                if (!resourceFound) {
                                    mi.checked = true;
                                }
                                else if (!mi.checked) {
                                    resourceHasMultipleValues = true;
                                    break entityLoop;
                                }
                                break;
                            }
                        }
                    }

                    // Checked by an earlier entity but absent on this one.
                    if (resourceFound && mi.checked && !found) {
                        resourceHasMultipleValues = true;
                        break entityLoop;
                    }
                }

                resourceFound = true;
            }
        }

        if (rebuildPopupMenu) {
            GenericObjectList objectList = doc.getResources();
            resourceMenu = new JPopupMenu();
            resourceMenuHasMixedItem = false;
            resourceMenu.addPopupMenuListener(resourceMenuListener);
            // Menu layout: the default item first, then a separator and one item per resource,
            // added only when resources exist. The +2 offset used by the menu code depends on this
            // layout.
            resourceMenu.add(createDefaultResourceItem());

            if (objectList != null && objectList.size() > 0) {
                resourceMenu.addSeparator();

                for (Resource resource : (Vector<Resource>) objectList.elements()) {
                    JMenuItem listItem = createResourceItem(resource);
                    resourceMenu.add(listItem);
                }
            }
        }

        fillCurrentResourceField();

    }

    /**
     * Commits a start or end date typed into its field, on Enter or on focus loss. When the
     * document rejects the date or it does not parse, the last accepted text is restored. A field
     * left untouched is not committed, because only edits set changed. lastText and lastColor are
     * snapshotted on focus gain.
     */
    private class DateListener implements ActionListener, FocusListener, DocumentListener, KeyListener {

        JTextField field;
        boolean isEndDate;
        String lastText;
        Color lastColor;
        boolean changed;

        public DateListener(JTextField field, boolean isEndDate) {
            this.field = field;
            this.isEndDate = isEndDate;
            field.addActionListener(this);
            field.addFocusListener(this);
            field.getDocument().addDocumentListener(this);
            field.addKeyListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            processAction(false);
        }

        @Override
        public void focusGained(FocusEvent e) {
            // Entering a field that shows multiple values clears its flag and text, so a fresh
            // date can be typed.
            boolean multipleValues = (isEndDate ? endDateHasMultipleValues : startDateHasMultipleValues);
            if (multipleValues) {
                if (isEndDate) endDateHasMultipleValues = false;
                else startDateHasMultipleValues = false;
                field.setForeground(UIManager.getColor("TextField.foreground"));
                field.setText("");
            }
            lastText = field.getText();
            lastColor = field.getForeground();
            changed = false;
        }

        @Override
        public void focusLost(FocusEvent e) {
            processAction(true);
        }

        @Override
        public void changedUpdate(DocumentEvent arg0) {
            processUpdate();
        }

        @Override
        public void insertUpdate(DocumentEvent arg0) {
            processUpdate();
        }

        @Override
        public void removeUpdate(DocumentEvent arg0) {
            processUpdate();
        }

        /**
         * Unchanged text only gets its colour back. Non-empty text is parsed and sent as both
         * arguments of setSelectedEndDate or setSelectedStartDate. An accepted date is rewritten
         * in the short format; a rejected or unparsable one restores lastText and lastColor. Empty
         * text passes a new FLDate and null, and the field is shown in the disabled colour.
         */
        private void processAction(boolean focusLost) {
            if (ignoreNotifications) return;

            if (!changed) {
                field.setForeground(lastColor);
                return;
            }

            String s = field.getText();

            if (s.length() > 0) {
                ignoreNotifications = true;
                // Lets the resync triggered by the write refresh every other project-management
                // field while this one keeps its text.
                allowPMNotifications = isEndDate ? ALLOW_PM_NOTIFY_EXCEPT_ENDDATE : ALLOW_PM_NOTIFY_EXCEPT_STARTDATE;
                try {
                    Date date = parse(s);
                    FLDate flDate = new FLDate(date);
                    boolean accepted;
                    if (isEndDate) {
                        accepted = ((InspectorSidebar)mPane).getWindow().myDocument().setSelectedEndDate(flDate, flDate);
                    }
                    else {
                        accepted = ((InspectorSidebar)mPane).getWindow().myDocument().setSelectedStartDate(flDate, flDate);
                    }
                    if (accepted) {
                        lastText = startEndDateFormat.format(date);
                        field.setText(lastText);
                    }
                    else {
                        field.setForeground(lastColor);
                        field.setText(lastText);
                    }

                }
                catch (ParseException e) {
                    field.setForeground(lastColor);
                    field.setText(lastText);
                }

                ignoreNotifications = false;
                allowPMNotifications = ALLOW_NO_PM_NOTIFY;
            }
            else {
                field.setForeground(UIManager.getColor("Label.disabledForeground"));
                if (isEndDate) {
                    ((InspectorSidebar)mPane).getWindow().myDocument().setSelectedEndDate(new FLDate(), null);
                }
                else {
                    ((InspectorSidebar)mPane).getWindow().myDocument().setSelectedStartDate(new FLDate(), null);
                }
            }

            changed = false;
            lastColor = field.getForeground();
        }

        private void processUpdate() {
            if (ignoreNotifications) return;

            // Inspector writes made under ignoreNotifications do not mark the field; user typing
            // and the Alt-arrow step do, and the text switches to the normal colour.
            changed = true;
            field.setForeground(UIManager.getColor("TextField.foreground"));
        }

        @Override
        public void keyPressed(KeyEvent e) {
        }

        /**
         * Option/Alt with Up or Down moves the date one day forward or back. The new text marks
         * the field changed but is committed only on Enter or focus loss. Text that does not parse
         * is left as it is.
         */
        @Override
        public void keyReleased(KeyEvent e) {
            if ((e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) == InputEvent.ALT_DOWN_MASK) {
                // option-down
                String text = field.getText();
                if (text.length() > 0) {
                    Date date = null;
                    try {
                        date = parse(text);
                    }
                    catch (ParseException exception) {
                        return;
                    }

                    int direction = 0;

                    int code = e.getKeyCode();
                    if (code == KeyEvent.VK_UP) {
                        direction = 1;
                    }
                    else if (code == KeyEvent.VK_DOWN) {
                        direction = -1;
                    }

                    if (direction != 0) {
                        FLDate flDate = new FLDate(date);
                        flDate = flDate.addDays(direction);
                        String formatted = startEndDateFormat.format(flDate.date());
                        field.setText(formatted);
                    }
                }
            }
        }

        @Override
        public void keyTyped(KeyEvent e) {
        }

        /**
         * Parses with the short format. On failure, text with exactly two parts separated by '/',
         * '.' or ',' is retried with the same separator and the current year appended, so a date
         * without its year can be entered. Anything else rethrows the first ParseException.
         */
        private Date parse(String s) throws ParseException {
            Date date;
            try {
                date = startEndDateFormat.parse(s);
            }
            catch (ParseException pe) {
                // retry with the current year appended when only two date parts were entered
                String delimiter = null;
                if (s.split("/").length == 2) {
                    delimiter = "/";
                }
                else if (s.split("\\.").length == 2) {
                    delimiter = ".";
                }
                else if (s.split(",").length == 2) {
                    delimiter = ",";
                }

                if (delimiter == null)
                	throw pe;

                FLDate today = new FLDate();
                int year = today.year();
                s = String.format("%s" + delimiter + "%d", s, year);
                date = startEndDateFormat.parse(s);
            }

            return date;
        }

    }

    /**
     * Shared commit logic for the effort and duration fields. Subclasses supply the
     * multiple-values flag, the ALLOW_ value and the document write. processAction parses the
     * previous and the new text against the standard workweek. Negative or unparsable values are
     * rejected with a beep and the previous text; otherwise the value is written and reformatted.
     */
    private class TimeIntervalListener implements ActionListener, FocusListener, DocumentListener, KeyListener {

        JTextField field;
        String lastText;
        boolean changed;

        public TimeIntervalListener(JTextField field) {
            this.field = field;
            field.addActionListener(this);
            field.addFocusListener(this);
            field.getDocument().addDocumentListener(this);
            field.addKeyListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            processAction(false);
        }

        /*
         Override to report and clear a multiple-values state.
         */
        protected boolean checkAndClearMultipleValues() { return false; }

        @Override
        public void focusGained(FocusEvent e) {
            // Clears the multiple-values text on entry, as DateListener does, then snapshots the
            // text that a failed commit restores.
            if (checkAndClearMultipleValues()) {
                field.setForeground(UIManager.getColor("TextField.foreground"));
                field.setText("");
            }
            lastText = field.getText();
            changed = false;
        }

        @Override
        public void focusLost(FocusEvent e) {
            processAction(true);
        }

        @Override
        public void changedUpdate(DocumentEvent arg0) {
            processUpdate();
        }

        @Override
        public void insertUpdate(DocumentEvent arg0) {
            processUpdate();
        }

        @Override
        public void removeUpdate(DocumentEvent arg0) {
            processUpdate();
        }

        @Override
        public void keyPressed(KeyEvent e) {
        }

        /**
         * Option/Alt with Up adds one day and with Down subtracts one, using the workweek's hours
         * per day. A step below zero beeps and leaves the text, and unparsable text is reset to
         * lastText with a beep. The result is only written to the field and is committed later.
         */
        @Override
        public void keyReleased(KeyEvent e) {
            if ((e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) == InputEvent.ALT_DOWN_MASK) {
                // option-down
                boolean function = false;
                double duration;
                double newValue;
                int code = e.getKeyCode();
                try {
                    duration = parse(field.getText());
                    Workweek standardWorkweek = (Workweek) ((InspectorSidebar)mPane).getWindow().myDocument().getStandardWorkweek();
                    if (code == KeyEvent.VK_UP) {
                        newValue = FLTimeInterval.addDays(duration, 1, standardWorkweek.getHoursPerDay());
                        duration = newValue;
                        function = true;
                    }
                    else if (code == KeyEvent.VK_DOWN) {
                        newValue = FLTimeInterval.addDays(duration, -1, standardWorkweek.getHoursPerDay());
                        if (newValue >= 0) {
                            duration = newValue;
                            function = true;
                        }
                        else {
                            function = false;
                            Toolkit.getDefaultToolkit().beep();
                        }
                    }

                    if (function) {
                        String formatted = flTimeFormat.format((long) duration, standardWorkweek.getHoursPerDay());
                        field.setText(formatted);
                    }
                }
                catch (Exception exception) {
                    field.setText(lastText);
                    Toolkit.getDefaultToolkit().beep();
                }
            }
        }

        @Override
        public void keyTyped(KeyEvent e) {
        }

        /**
         * Parses against the current document's standard workweek hours per day, the same figure
         * the formatter is given.
         */
        protected double parse(String s) throws FLTimeIntervalFormat.FLTimeIntervalFormatException {
            Workweek standardWorkweek = (Workweek) ((InspectorSidebar)mPane).getWindow().myDocument().getStandardWorkweek();
            return flTimeFormat.parse(s, standardWorkweek.getHoursPerDay());
        }

        protected void setDocumentValue(double oldValue, double newValue) {
        }

        protected void setAllowPMNotifications() {
        }

        /**
         * Only a changed field is committed. Both the old and the new text must parse, since the
         * duration write needs the old value too.
         */
        private void processAction(boolean focusLost) {
            if (ignoreNotifications) return;

            if (!changed) {
                return;
            }

            ignoreNotifications = true;
            setAllowPMNotifications();

            try {
                double oldValue = parse(lastText);
                double newValue = parse(field.getText());

                if (newValue >= 0) {
                    Workweek standardWorkweek = (Workweek) ((InspectorSidebar)mPane).getWindow().myDocument().getStandardWorkweek();
                    setDocumentValue(oldValue, newValue);
                    // The stored text is rebuilt from the parsed value, so the field shows the
                    // formatter's own form of it.
                    lastText = flTimeFormat.format((long) newValue, standardWorkweek.getHoursPerDay());
                    field.setText(lastText);
                }
                else {
                    field.setText(lastText);
                    Toolkit.getDefaultToolkit().beep();
                }

            }
            catch (Exception exception) {
                field.setText(lastText);
                Toolkit.getDefaultToolkit().beep();
            }

            changed = false;

            ignoreNotifications = false;
            allowPMNotifications = ALLOW_NO_PM_NOTIFY;
        }

        private void processUpdate() {
            if (ignoreNotifications) return;

            changed = true;
        }

    }

    private class EffortListener extends TimeIntervalListener {

        public EffortListener(JTextField field) {
            super(field);
        }

        @Override
        protected boolean checkAndClearMultipleValues() {
            // Reports the effort flag and clears it in one step, so the next focus gain does not
            // clear the text again.
            boolean hasMultipleValues = effortHasMultipleValues;
            effortHasMultipleValues = false;
            return hasMultipleValues;
        }

        @Override
        protected void setDocumentValue(double oldValue, double newValue) {
            // The parsed value is truncated to int for the FLTimeInterval.
            FLTimeInterval effort = new FLTimeInterval((int) newValue);
            ((InspectorSidebar)mPane).getWindow().myDocument().setSelectedEffort(effort);
        }

        @Override
        protected void setAllowPMNotifications() {
            allowPMNotifications = ALLOW_PM_NOTIFY_EXCEPT_EFFORT;            
        }

    }

    private class DurationListener extends TimeIntervalListener {

        public DurationListener(JTextField field) {
            super(field);
        }

        @Override
        protected boolean checkAndClearMultipleValues() {
            // Reports the duration flag and clears it in one step.
            boolean hasMultipleValues = durationHasMultipleValues;
            durationHasMultipleValues = false;
            return hasMultipleValues;
        }

        @Override
        protected void setDocumentValue(double oldValue, double newValue) {
            // A duration edit is applied as a change of effort from the old duration to the new
            // one, and only when the value actually changed.
            if (oldValue != newValue) {
                ((InspectorSidebar)mPane).getWindow().myDocument().setSelectedEffortFromDuration(oldValue, newValue);
            }
        }

        @Override
        protected void setAllowPMNotifications() {
            allowPMNotifications = ALLOW_PM_NOTIFY_EXCEPT_DURATION;            
        }

    }

    /**** EDGE TAB *********************************************/

    private JComponent makeEdgeTab() {
        // Builds the edge tab: the weight row above the two visibility check boxes. The panel is
        // kept in edgePanel so the sync can remove and re-add the weight row.
        JPanel entityPanel = new JPanel(new BorderLayout());

        edgeWeightValuePanel = createEdgeWeightValuePanel();

        entityPanel.add(edgeWeightValuePanel , BorderLayout.NORTH);

        entityPanel.add(createEdgeCheckBoxes(), BorderLayout.CENTER);

        this.edgePanel = entityPanel;

        JComponent container = UiUtils.wrapInBorderLayout(entityPanel, BorderLayout.NORTH);
        return (JPanel) container;
    }

    /**
     * Builds the edge weight row: a spinner bounded to -1..1 and a text field kept in step with
     * it.
     */
    private JComponent createEdgeWeightValuePanel() {
        Box panel = new Box(BoxLayout.X_AXIS);
        panel.add(Box.createHorizontalStrut(4));

        edgeWeightSpinner = new SpinnerControl(new PositiveNegativeSpinner(),
                EdgeWeightShape.SIZE, -1.0, 1.0, CONSTRAIN_QUANTA);

        edgeWeightSpinner.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                if (ignoreNotifications) return;
                String actionID = event.getActionCommand();
                if (actionID.equals("FINAL")) {
                    double edgeWeight = edgeWeightSpinner.getValue();
                    edgeWeightField.setText(String.format(DOUBLE_TWO_DECIMAL_PLACES_FORMAT, edgeWeight));
                    edgeWeightField.setForeground(UIManager.getColor("TextField.foreground"));

                    ignoreNotifications = true;
                    FLDocument doc = ((InspectorSidebar)mPane).getWindow().myDocument();
                    doc.setSelectionEdgeWeight(edgeWeight);
                    ignoreNotifications = false;
                }
            }
        });

        // Starting value before any edge is selected.
        edgeWeightSpinner.setValue(1.0);

        panel.add(edgeWeightSpinner);

        NotificationObserver edgeWeightChangedNotificationObserver = new NotificationObserver() {

            @Override
            public void observeNotification(Notification notification) {
                syncEdgesToSelection();
            }

        };

        NotificationPair.pushNotificationPair(observerPairs, "EDGE_WEIGHT_CHANGED", edgeWeightChangedNotificationObserver);

        NotificationObserver edgeWeightVisibleChangedNotificationObserver = new NotificationObserver() {

            @Override
            public void observeNotification(Notification notification) {
                syncEdgesToSelection();
            }

        };

        // The annotation notification resyncs the whole edge tab too, including both check boxes.
        NotificationPair.pushNotificationPair(observerPairs, "EDGE_ANNOTATION_CHANGED", edgeWeightVisibleChangedNotificationObserver);

        panel.add(Box.createHorizontalStrut(10));

        JLabel label = new JLabel(bndl.get("fl.inspector.value"));

        panel.add(label);

        edgeWeightField = new JTextField();
        // Enter commits the spinner's value, which is the last in-range typed weight, in the
        // two-decimal format.
        edgeWeightField.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                if (ignoreNotifications) return;
                ignoreNotifications = true;
                double edgeWeight = edgeWeightSpinner.getValue();
                edgeWeightField.setText(String.format(DOUBLE_TWO_DECIMAL_PLACES_FORMAT, edgeWeight));
                FLDocument doc = ((InspectorSidebar)mPane).getWindow().myDocument();
                doc.setSelectionEdgeWeight(edgeWeight);
                ignoreNotifications = false;
            }
        });
        edgeWeightField.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent arg0) {
                if (edgeWeightHasMultipleValues) {
                    edgeWeightHasMultipleValues = false;
                    edgeWeightField.setForeground(UIManager.getColor("TextField.foreground"));
                    edgeWeightField.setText("");
                    edgeWeightSpinner.setUndefined(false);
                }
            }

            @Override
            public void focusLost(FocusEvent arg0) {
                // As with confidence, empty text resyncs and anything else commits the spinner
                // value.
                if (ignoreNotifications) return;

                if (edgeWeightField.getText().trim().length() == 0) {
                    syncEdgesToSelection();
                    return;
                }
                ignoreNotifications = true;
                double edgeWeight = edgeWeightSpinner.getValue();
                edgeWeightField.setText(String.format(DOUBLE_TWO_DECIMAL_PLACES_FORMAT, edgeWeight));

                FLDocument doc = ((InspectorSidebar)mPane).getWindow().myDocument();
                doc.setSelectionEdgeWeight(edgeWeight);
                ignoreNotifications = false;
            }

        });

        edgeWeightField.getDocument().addDocumentListener(new DocumentListener() {

            // Parsed with Double.parseDouble, so "-0.3" sets -0.3, while a partial "-" or an
            // out-of-range 1.5 leaves the spinner alone.
            private void processUpdate() {
                if (ignoreNotifications) return;
                String text = edgeWeightField.getText();
                if (text.length() > 0) {
                    try {
                        double edgeWeight = Double.parseDouble(text);
                        if (edgeWeight >= -1.0 && edgeWeight <= 1.0)
                            edgeWeightSpinner.setValue(edgeWeight);
                    }
                    catch (NumberFormatException e) {
                    }
                }
            }

            @Override
            public void changedUpdate(DocumentEvent arg0) {
                processUpdate();
            }

            @Override
            public void insertUpdate(DocumentEvent arg0) {
                processUpdate();
            }

            @Override
            public void removeUpdate(DocumentEvent arg0) {
                processUpdate();
            }

        });

        panel.add(edgeWeightField);

        return panel;
    }

    /**
     * Folds the selected edges' weight and visibility flags. The weight row shows when the
     * document shows weights or any selected edge does. Each check box state starts from the first
     * edge and turns PARTIAL at the first disagreement, then stays PARTIAL; e.g. weight-visible
     * on, off, on gives PARTIAL. Differing weights set the multiple-values state.
     */
    private void syncEdgesToSelection() {
        if (ignoreNotifications || mPane.isLocked()) return;

        FLDocument doc = ((InspectorSidebar)mPane).getWindow().myDocument();

        boolean anyEdge = false;
        boolean edgeWeightVisible = doc.isEdgeWeightsVisible();
        TriStateCheckBox.State edgeWeightVisibleForShape = TriStateCheckBox.State.UNCHECKED;
        TriStateCheckBox.State edgeAnnotationVisible = TriStateCheckBox.State.UNCHECKED;
        double edgeWeight = 0;

        edgeWeightHasMultipleValues = false;

        for (EID element : doc.selection()) {

            if (doc.isEdge(element)) {

                edgeWeightVisible |=  doc.isEdgeWeightVisibleForEID(element);

                double ew = doc.getEdgeWeight(element);
                if (!anyEdge) {
                    edgeWeight = ew;
                }
                else if (anyEdge && edgeWeight != ew) edgeWeightHasMultipleValues = true;

                if (edgeWeightVisibleForShape != TriStateCheckBox.State.PARTIAL) {
                    TriStateCheckBox.State state = doc.getEdgeWeightVisibleForShape(element) ? TriStateCheckBox.State.CHECKED : TriStateCheckBox.State.UNCHECKED;
                    if (!anyEdge) {
                        edgeWeightVisibleForShape = state;
                    }
                    else if (anyEdge && edgeWeightVisibleForShape != state) {
                        edgeWeightVisibleForShape = TriStateCheckBox.State.PARTIAL;
                    }
                }

                if (edgeAnnotationVisible != TriStateCheckBox.State.PARTIAL) {
                    TriStateCheckBox.State state = doc.getEdgeAnnotationVisibleForEID(element) ? TriStateCheckBox.State.CHECKED : TriStateCheckBox.State.UNCHECKED;
                    if (!anyEdge) {
                        edgeAnnotationVisible = state;
                    }
                    else if (anyEdge && edgeAnnotationVisible != state) {
                        edgeAnnotationVisible = TriStateCheckBox.State.PARTIAL;
                    }
                }

                anyEdge = true;
            }

        }

        ignoreNotifications = true;
        if (edgeWeightVisible) {
            if (edgeWeightValuePanel.getParent() == null) {
                edgePanel.add(edgeWeightValuePanel, BorderLayout.NORTH);
                contentChanged();
            }
            edgeWeightSpinner.setValue(edgeWeight);
            edgeWeightSpinner.setEnabled(anyEdge);
            edgeWeightSpinner.setGhosted(!anyEdge);
            edgeWeightSpinner.setPressed(anyEdge);
            edgeWeightSpinner.setUndefined(edgeWeightHasMultipleValues);
            edgeWeightSpinner.repaint();
            edgeWeightField.setEnabled(anyEdge);

            String text = "";
            if (anyEdge) {
                text = edgeWeightHasMultipleValues ? FLRes.r.get("fl.multiple.values") : String.format(DOUBLE_TWO_DECIMAL_PLACES_FORMAT, edgeWeight);
            }

            edgeWeightField.setText(text);

            edgeWeightField.setForeground(edgeWeightHasMultipleValues ? UIManager.getColor("Label.disabledForeground") : UIManager.getColor("TextField.foreground"));

            edgeWeightVisibleCheckBox.setEnabled(anyEdge);
            edgeWeightVisibleCheckBox.setState(edgeWeightVisibleForShape);
        }
        else {
            // When weights are hidden, the row is removed and the weight check box shows
            // UNCHECKED; it stays enabled whenever an edge is selected.
            if (edgeWeightValuePanel.getParent() != null) {
                edgePanel.remove(edgeWeightValuePanel);
                contentChanged();
            }

            edgeWeightVisibleCheckBox.setEnabled(anyEdge);
            edgeWeightVisibleCheckBox.setState(TriStateCheckBox.State.UNCHECKED);
        }

        annotationVisibleCheckBox.setEnabled(anyEdge);
        annotationVisibleCheckBox.setState(edgeAnnotationVisible);

        ignoreNotifications = false;
    }

    /**
     * Builds the two check boxes. Each applies its isSelected() value to every selected edge with
     * ignoreNotifications raised.
     */
    private JComponent createEdgeCheckBoxes() {
        Box box = new Box(BoxLayout.Y_AXIS);

        edgeWeightVisibleCheckBox = new TriStateCheckBox(bndl.get("fl.inspector.edge.edge.weight.visible"));
        edgeWeightVisibleCheckBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                FLDocumentWindow window = ((InspectorSidebar)mPane).getWindow();
                ignoreNotifications = true;
                window.myDocument().setSelectionEdgeWeightVisible(edgeWeightVisibleCheckBox.isSelected());
                ignoreNotifications = false;
            }

        });
        box.add(edgeWeightVisibleCheckBox);

        annotationVisibleCheckBox = new TriStateCheckBox(bndl.get("fl.inspector.edge.annotation.visible"));
        annotationVisibleCheckBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                FLDocumentWindow window = ((InspectorSidebar)mPane).getWindow();
                ignoreNotifications = true;
                window.myDocument().setSelectionEdgeAnnotationVisible(annotationVisibleCheckBox.isSelected());
                ignoreNotifications = false;
            }

        });
        box.add(annotationVisibleCheckBox);

        return box;
    }

    /**** EDGE TAB END *****************************************/

    /**** JUNCTOR TAB ******************************************/

    private JPanel makeJunctorTab() {
        // Builds the junctor tab around the operator combo, which starts on the no-selection item,
        // and registers an OPERATOR_CHANGED resync.
        JPanel panel = new JPanel(new BorderLayout());
        junctorOpComboBox = createJunctorComboBox();
        junctorOpComboBoxExtra = getNoJunctorSelectedItem();
        junctorOpComboBox.addItem(junctorOpComboBoxExtra);
        junctorOpComboBox.setSelectedItem(junctorOpComboBoxExtra);

        panel.add(junctorOpComboBox, BorderLayout.CENTER);

        NotificationObserver operatorChangedNotificationObserver = new NotificationObserver() {

            @Override
            public void observeNotification(Notification notification) {
                syncJunctorComboBoxToSelection();
            }

        };

        NotificationPair.pushNotificationPair(observerPairs, "OPERATOR_CHANGED", operatorChangedNotificationObserver);

        JComponent container = UiUtils.wrapInBorderLayout(panel, BorderLayout.NORTH);
        return (JPanel) container;
    }

    private JMenuItem _noJunctorSelectedItem;
    private JMenuItem getNoJunctorSelectedItem() {
        if (_noJunctorSelectedItem == null) {
            _noJunctorSelectedItem = new SimpleMenuItem(bndl.get("fl.inspector.no.selection"), FLRes.r.getSVGIcon("Delete.svg", 16.0f));
        }
        return _noJunctorSelectedItem;
    }

    private JMenuItem _multipleJunctorSelectedItem;
    private JMenuItem getMultipleJunctorSelectedItem() {
        if (_multipleJunctorSelectedItem == null) {
            _multipleJunctorSelectedItem = new SimpleMenuItem(bndl.get("fl.inspector.multiple.selection"), Symbol.MULTI_SYMBOL.createIcon(ICON_SIZE, ICON_SCALE));
        }
        return _multipleJunctorSelectedItem;
    }

    /**
     * Lists one item per operator in DecisionGraphOperatorFamily.VERTEX_OPERATORS. When
     * mApp.isEditable() is false, only the fuzzy AND and fuzzy OR items are enabled. Choosing an
     * operator applies it to the selected junctors; choosing an extra item only resyncs.
     */
    private JComboBox createJunctorComboBox() {

        FLDocumentWindow window = ((InspectorSidebar)mPane).getWindow();
        JComboBox comboBox = new FLMagneticComboBox(sComboMagnetRange, (FLDocument)window.documentController().document());

        boolean editable = mApp.isEditable();

        NotificationObserver operatorChangedNotificationObserver = new NotificationObserver() {

            @Override
            public void observeNotification(Notification notification) {
                syncJunctorComboBoxToSelection();
            }

        };

        NotificationPair.pushNotificationPair(observerPairs, "OPERATOR_CHANGED", operatorChangedNotificationObserver);

        junctorOpMap.clear();
        for (VertexOperator op : DecisionGraphOperatorFamily.VERTEX_OPERATORS) {
            OperatorMenuItem menuItem = new OperatorMenuItem(op);
            menuItem.setEnabled(editable || op instanceof FuzzyAndVertexOperator || op instanceof FuzzyOrVertexOperator);
            comboBox.addItem(menuItem);
            junctorOpMap.put(op, menuItem);
        }

        comboBox.setRenderer(new ComboRenderer());

        comboBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (ignoreNotifications) return;
                JComboBox comboBox = (JComboBox) e.getSource();
                JMenuItem selectedComboItem = (JMenuItem) comboBox.getSelectedItem();
                comboBox.setPopupVisible(false);
                if (selectedComboItem instanceof OperatorMenuItem) {
                    FLDocumentWindow window = ((InspectorSidebar)mPane).getWindow();
                    ignoreNotifications = true;
                    window.myDocument().setSelectionJunctorOperator(((OperatorMenuItem)selectedComboItem).getOperator());
                    ignoreNotifications = false;
                }
                else {
                    syncJunctorComboBoxToSelection();
                }
            }

        });

        comboBox.setFont(toolbarMenuFont);
        comboBox.setEnabled(false);

        return comboBox;
    }

    /**
     * Same folding as the entity class combo, using junctors and their operators. No junctor
     * selects the no-selection item, differing operators select the multiple-selection item, and a
     * single operator selects its item from junctorOpMap.
     */
    private void syncJunctorComboBoxToSelection() {
        if (ignoreNotifications || mPane.isLocked()) return;

        FLDocument doc = ((InspectorSidebar)mPane).getWindow().myDocument();

        boolean isVisible = false;
        VertexOperator operator = null;
        boolean multiple = false;

        for (EID element : doc.selection()) {
            if (doc.isJunctor(element)) {
                isVisible = true;
                VertexOperator op = doc.junctorOperator(element);

                if (!multiple) {
                    if (operator != null) {
                        multiple = !operator.equals(op);
                    }
                    else operator = op;
                }

            }
        }

        ignoreNotifications = true;
        junctorOpComboBox.setEnabled(isVisible && mApp.isEditable());

        if (junctorOpComboBoxExtra != null)
            junctorOpComboBox.removeItem(junctorOpComboBoxExtra);

        junctorOpComboBoxExtra = null;

        if (!isVisible) {
            junctorOpComboBoxExtra = getNoJunctorSelectedItem();
            junctorOpComboBox.addItem(junctorOpComboBoxExtra);
            junctorOpComboBox.setSelectedItem(junctorOpComboBoxExtra);
        }
        else if (multiple) {
            junctorOpComboBoxExtra = getMultipleJunctorSelectedItem();
            junctorOpComboBox.addItem(junctorOpComboBoxExtra);
            junctorOpComboBox.setSelectedItem(junctorOpComboBoxExtra);
        }
        else {
            JMenuItem item = junctorOpMap.get(operator);
            junctorOpComboBox.setSelectedItem(item);
        }

        ignoreNotifications = false;
    }

    /**** JUNCTOR TAB END **************************************/

    /**** GROUP TAB ********************************************/

    private JPanel makeGroupTab() {
        // Builds the group tab: the expand and collapse buttons on top, with the colour combo and
        // the group symbol button below.
        JPanel panel = new JPanel(new BorderLayout());

        panel.add(makeGroupButtons(), BorderLayout.NORTH);

        Box box = new Box(BoxLayout.X_AXIS);

        groupColorComboBox = makeGroupColorComboBox();

        box.add(groupColorComboBox);
        box.add(getGroupSymbolMenuButton());

        panel.add(box, BorderLayout.CENTER);

        JComponent container = UiUtils.wrapInBorderLayout(panel, BorderLayout.NORTH);
        return (JPanel) container;
    }

    /**
     * Shallow buttons pass false and deep ones pass true to expandSelectedGroups or
     * collapseSelectedGroups. Each press queues resyncGroupButons, so the enabled states are
     * refreshed after the current event has been handled.
     */
    private JComponent makeGroupButtons() {
        Box buttons = new Box(BoxLayout.X_AXIS);

        JPanel shallow = new JPanel(new GridLayout(2, 1));
        JPanel deep = new JPanel(new GridLayout(2, 1));

        expandButton = new JButton("Expand");
        expandButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                FLDocumentWindow window = ((InspectorSidebar)mPane).getWindow();
                window.myDocument().expandSelectedGroups(false);
                SwingUtilities.invokeLater(resyncGroupButons);
            }

        });
        expandButton.setFont(labelFont);
        shallow.add(expandButton);

        collapseButton = new JButton("Collapse");
        collapseButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                FLDocumentWindow window = ((InspectorSidebar)mPane).getWindow();
                window.myDocument().collapseSelectedGroups(false);
                SwingUtilities.invokeLater(resyncGroupButons);
            }

        });
        collapseButton.setFont(labelFont);
        shallow.add(collapseButton);

        buttons.add(shallow);

        deepExpandButton = new JButton("Deep Expand");
        deepExpandButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                FLDocumentWindow window = ((InspectorSidebar)mPane).getWindow();
                window.myDocument().expandSelectedGroups(true);
                SwingUtilities.invokeLater(resyncGroupButons);
            }

        });
        deepExpandButton.setFont(labelFont);
        deep.add(deepExpandButton);

        deepCollapseButton = new JButton("Deep Collapse");
        deepCollapseButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                FLDocumentWindow window = ((InspectorSidebar)mPane).getWindow();
                window.myDocument().collapseSelectedGroups(true);
                SwingUtilities.invokeLater(resyncGroupButons);
            }

        });
        deepCollapseButton.setFont(labelFont);
        deep.add(deepCollapseButton);

        buttons.add(deep);

        return buttons;
    }

    private JMenuItem _noGroupColorSelectedItem;
    private JMenuItem getNoGroupColorSelectedItem() {
        if (_noGroupColorSelectedItem == null) {
            _noGroupColorSelectedItem = new SimpleMenuItem(bndl.get("fl.inspector.no.selection"), FLRes.r.getSVGIcon("Delete.svg", 16.0f));
        }
        return _noGroupColorSelectedItem;
    }

    private JMenuItem _multipleGroupColorSelectedItem;
    private JMenuItem getMultipleGroupColorSelectedItem() {
        if (_multipleGroupColorSelectedItem == null) {
            _multipleGroupColorSelectedItem = new SimpleMenuItem(bndl.get("fl.inspector.multiple.selection"), Symbol.MULTI_SYMBOL.createIcon(ICON_SIZE, ICON_SCALE));
        }
        return _multipleGroupColorSelectedItem;
    }

    /**
     * Lists one item per entry of GroupShape.EXPANDED_FILL_COLORS, labelled with the name at the
     * same index of EXPANDED_FILL_COLOR_NAMES. These items come first and the extra item is always
     * appended after them, so a colour item's combo index is also its palette index; the listener
     * relies on this.
     */
    private JComboBox makeGroupColorComboBox() {

        FLDocumentWindow window = ((InspectorSidebar)mPane).getWindow();
        JComboBox comboBox = new FLMagneticComboBox(sComboMagnetRange, (FLDocument)window.documentController().document());

        NotificationObserver colorChangedNotificationObserver = new NotificationObserver() {

            @Override
            public void observeNotification(Notification notification) {
                syncGroupColorComboBoxToSelection();
            }

        };

        NotificationPair.pushNotificationPair(observerPairs, "COLOR_CHANGED", colorChangedNotificationObserver);

        for (int i = 0; i < GroupShape.EXPANDED_FILL_COLORS.length; i++) {
            ColorRGB colorRGB = GroupShape.EXPANDED_FILL_COLORS[i];
            SimpleMenuItem menuItem = new SimpleMenuItem(bndl.get(GroupShape.EXPANDED_FILL_COLOR_NAMES[i]), new ColorSquareIcon(colorRGB));
            groupColorMap.put(colorRGB, menuItem);
            comboBox.addItem(menuItem);
        }

        comboBox.setRenderer(new ComboRenderer());

        comboBox.addActionListener(e -> {
            if (ignoreNotifications) return;
            JComboBox comboBox2 = (JComboBox) e.getSource();
            JMenuItem selectedComboItem = (JMenuItem) comboBox2.getSelectedItem();
            comboBox2.setPopupVisible(false);
            // The extra item is a SimpleMenuItem too, so it is excluded explicitly before its
            // index is used.
            if (selectedComboItem instanceof SimpleMenuItem && selectedComboItem != groupColorComboBoxExtra) {
                FLDocumentWindow window2 = ((InspectorSidebar) mPane).getWindow();
                ignoreNotifications = true;
                window2.myDocument().setSelectedGroupsColor(GroupShape.EXPANDED_FILL_COLORS[comboBox2.getSelectedIndex()]);
                ignoreNotifications = false;
            } else {
                syncGroupColorComboBoxToSelection();
            }
        });

        comboBox.setFont(toolbarMenuFont);
        comboBox.setEnabled(false);

        return comboBox;
    }

    /**
     * Expand buttons are enabled when any selected group is collapsed, and collapse buttons when
     * any is expanded. A mixed selection enables all four, and a selection without groups disables
     * them all.
     */
    private void syncGroupButtonsToSelection() {
        if (ignoreNotifications || mPane.isLocked()) return;

        FLDocument doc = ((InspectorSidebar)mPane).getWindow().myDocument();

        boolean collapsed = false;
        boolean expanded = false;

        for (EID element : doc.selection()) {

            if (doc.isGroup(element)) {
                boolean isCollapsed = doc.isCollapsed(element);
                collapsed |= isCollapsed;
                expanded |= !isCollapsed;
            }

        }

        expandButton.setEnabled(collapsed);
        deepExpandButton.setEnabled(collapsed);
        collapseButton.setEnabled(expanded);
        deepCollapseButton.setEnabled(expanded);
    }

    /**
     * Folds the selected groups' colours with equals, with a group without a colour counting as
     * the default fill colour. A colour not in the palette selects the default item. No group, or
     * differing colours, select the matching extra item.
     */
    private void syncGroupColorComboBoxToSelection() {
        if (ignoreNotifications || mPane.isLocked()) return;

        FLDocument doc = ((InspectorSidebar)mPane).getWindow().myDocument();

        ColorRGB vertexColor = null;
        boolean multiple = false;

        for (EID element : doc.selection()) {
            if (doc.isGroup(element)) {
                ColorRGB nodeColor = doc.colorForElement(element);
                if (nodeColor == null) nodeColor = GroupShape.EXPANDED_FILL_COLOR_DEFAULT;

                if (!multiple) {
                    if (vertexColor != null) {
                        multiple = !vertexColor.equals(nodeColor);
                    }
                    else vertexColor = nodeColor;
                }
            }
        }

        ignoreNotifications = true;
        groupColorComboBox.setEnabled(vertexColor != null && mApp.isEditable());

        if (groupColorComboBoxExtra != null)
            groupColorComboBox.removeItem(groupColorComboBoxExtra);

        groupColorComboBoxExtra = null;

        if (vertexColor == null) {
            groupColorComboBoxExtra = getNoGroupColorSelectedItem();
            groupColorComboBox.addItem(groupColorComboBoxExtra);
            groupColorComboBox.setSelectedItem(groupColorComboBoxExtra);
        }
        else if (multiple) {
            groupColorComboBoxExtra = getMultipleGroupColorSelectedItem();
            groupColorComboBox.addItem(groupColorComboBoxExtra);
            groupColorComboBox.setSelectedItem(groupColorComboBoxExtra);
        }
        else {
            JMenuItem item = groupColorMap.get(vertexColor);
            if (item == null) {
                item = groupColorMap.get(GroupShape.EXPANDED_FILL_COLOR_DEFAULT);
            }
            groupColorComboBox.setSelectedItem(item);
        }

        ignoreNotifications = false;
    }

    /**** GROUP SYMBOL MENU BUTTON *****************************/

    private Runnable resyncGroupButons = new Runnable() {
        // Deferred refresh queued by each of the four group buttons.
        public void run() {
            syncGroupButtonsToSelection();
        }
    };

    /**
     * Group counterpart of getEntitySymbolMenuButton. It is created on the first call while
     * makeGroupTab runs, starts on Symbol.NO_SYMBOL and applies symbols with
     * setSelectedGroupsSymbol.
     */
    public SymbolMenuButton getGroupSymbolMenuButton() {
        if (groupSymbolMenuButton == null) {
            groupSymbolMenuButton = new SymbolMenuButton(Symbol.NO_SYMBOL, false, true, new AbstractAction() {

                public void actionPerformed(ActionEvent e) {
                    if (ignoreNotifications) return;
                    if (FLApplication.checkNotCrippled()) {
                        FLDocumentWindow documentWindow = ((InspectorSidebar) mPane).getWindow();
                        Symbol symbol = ((SymbolMenuButton.SymbolMenuItem) e.getSource()).getSymbol();
                        if (symbol == Symbol.ADD_SYMBOL) {
                            if (FLApplication.checkNotCrippled(2)) {
                                Symbol importedSymbol = documentWindow.myDocument().importSymbol(null);
                                if (importedSymbol != null) {
                                    ignoreNotifications = true;
                                    groupSymbolMenuButton.setSymbol(importedSymbol);
                                    documentWindow.myDocument().setSelectedGroupsSymbol(importedSymbol);
                                    ignoreNotifications = false;
                                }
                            }
                        } else {
                            ignoreNotifications = true;
                            groupSymbolMenuButton.setSymbol(symbol);
                            documentWindow.myDocument().setSelectedGroupsSymbol(symbol);
                            ignoreNotifications = false;
                        }
                    }
                }

            });

            FLDocument document = ((InspectorSidebar)mPane).getWindow().myDocument();

            document.appendCustomSymbolsToSymbolsMenuButton(groupSymbolMenuButton, groupSymbolMenuButton.getActionListener());

            NotificationPair.pushNotificationPair(observerPairs, "SYMBOL_CHANGED", _groupSymbolChangedObserver);
            NotificationPair.pushNotificationPair(observerPairs, "CUSTOM_SYMBOLS_CHANGED", _groupCustomSymbolChangedObserver);
        }

        return (SymbolMenuButton) groupSymbolMenuButton;
    }

    private NotificationObserver _groupSymbolChangedObserver = new NotificationObserver() {

        @Override
        public void observeNotification(Notification notification) {
            syncGroupSymbolMenuButtonToSelection();
        }

    };

    private NotificationObserver _groupCustomSymbolChangedObserver = new NotificationObserver() {

        @Override
        public void observeNotification(Notification notification) {
            // Same Object[] payload as the entity observer: a Boolean removal flag, then the
            // symbols.
            Object[] params = (Object[]) notification.userInfo();
            boolean removal = (Boolean) params[0];
            if (!removal)
                syncGroupSymbolMenuButtonToAddition(params[1]);
            else
                syncGroupSymbolMenuButtonToRemoval(params[1]);
        }

    };

    /**
     * Folds the selected groups' inherited symbols by identity into one symbol or
     * Symbol.MULTI_SYMBOL. With no group selected, the button shows Symbol.NO_SYMBOL and is
     * disabled.
     */
    public void syncGroupSymbolMenuButtonToSelection() {
        if (ignoreNotifications || mPane.isLocked()) return;

        FLDocument doc = ((InspectorSidebar)mPane).getWindow().myDocument();

        boolean isVisible = false;
        Symbol symbol = null;

        for (EID element : doc.selection()) {
            if (doc.isGroup(element)) {
                isVisible = true;
                Symbol s = doc.inheritedSymbolForElement(element);
                if (symbol == null) symbol = s;
                else if (symbol != s) symbol = Symbol.MULTI_SYMBOL;
                else symbol = s;
            }
        }

        if (symbol == null) symbol = Symbol.NO_SYMBOL;

        SymbolMenuButton button = getGroupSymbolMenuButton();

        ignoreNotifications = true;
        button.setEnabled(isVisible);
        button.setSymbol(symbol);
        ignoreNotifications = false;
    }

    public void syncGroupSymbolMenuButtonToAddition(Object symbols) {
        // A payload that is not a Vector is ignored; each added symbol gets an item wired to the
        // button's listener.
        if (symbols instanceof Vector) {

            SymbolMenuButton button = getGroupSymbolMenuButton();

            @SuppressWarnings("unchecked")
            Vector<Symbol> addedSymbols = (Vector<Symbol>) symbols;

            for (Symbol s : addedSymbols)
                button.addMenuItemForSymbol(s, button.getActionListener());
        }
    }

    public void syncGroupSymbolMenuButtonToRemoval(Object symbols) {
        // A payload that is not a Vector is ignored; each listed symbol loses its item.
        if (symbols instanceof Vector) {

            SymbolMenuButton button = getGroupSymbolMenuButton();

            @SuppressWarnings("unchecked")
            Vector<Symbol> removedSymbols = (Vector<Symbol>) symbols;
            for (Symbol s : removedSymbols)
                button.removeMenuItemForSymbol(s);
        }
    }

    /**** GROUP SYMBOL MENU BUTTON END *************************/

    /**** GROUP TAB END ****************************************/

    private class SimpleMenuItem extends JMenuItem {
        /**
         * Plain combo item whose toString returns its text instead of the default component
         * description.
         */
        SimpleMenuItem(String text) {
            super(text);
        }
        SimpleMenuItem(String text, Icon icon) {
            super(text, icon);
        }
        public String toString() { return getText(); }
    }

}
