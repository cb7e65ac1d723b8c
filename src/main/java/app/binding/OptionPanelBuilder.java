/*
 * Builds a Swing form from a Model of options in one pass during construction, then keeps only the
 * finished panel. buildPanel first files every option's holder group into a GroupHolder keyed by
 * its HOLDER_KEY, then addOptions places each option as a label and field row, nests titled groups
 * in bordered panels, and turns each holder's groups into the pages of a CardLayout panel,
 * recursing once per page. The handled set is shared across that recursion, so an option or group
 * laid out once is skipped everywhere else. The listener classes keep the built widgets live:
 * cards follow the selector's value, labels and titled panels follow enabled state, and labels
 * with a help action get a popup.
 */
package app.binding;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * The model and factory are read only while the constructor runs buildPanel; afterwards the form
 * is reached through getComponent.
 */
class OptionPanelBuilder extends FormPanelBase implements Node2, OptionGroupListener {
    private JPanel rootPanel;
    private Model options;
    private ComponentFactory factory;
    /**
     * Maps a HOLDER_KEY value to the GroupHolder collecting every group that shares it; filled and
     * emptied within buildPanel.
     */
    private final Map holders;
    /**
     * Options and groups already laid out; addOptions and its recursive calls consult it so
     * nothing is added twice.
     */
    private final Set handled;

    public OptionPanelBuilder(Model optionSet, ComponentFactory factory) {
        super(optionSet.getOptionCount());
        options = optionSet;
        this.factory = factory;
        handled = new HashSet();
        holders = new HashMap();

        // Must run before the two fields below are nulled, because buildPanel, addOptions and the
        // comparator inside it all read options and factory.
        rootPanel = buildPanel();

        // dispose of internal references
        options = null;
        this.factory = null;
    }

    /**
     * Returns the same panel instance every time; nothing rebuilds it after construction.
     */
    public JComponent getComponent() {
        return rootPanel;
    }

    private JPanel buildPanel() {
        String i18nPrefix = null;

        // The prefix is added in front of group title keys, so "app" gives "app." and a group
        // "General" is looked up as "app.GROUP.General"; a missing, empty or non-String value
        // gives "GROUP.General".
        Object string = options.getAttribute(Model.I18N_PREFIX);

        if (string instanceof String && ((String) string).length() > 0) {
            i18nPrefix = new StringBuffer().append(string).append(".").toString();
        } else {
            i18nPrefix = "";
        }

        FormLayout formLayout;
        JPanel panel = new JPanel();
        formLayout = new FormLayout();

        // Padding of 6 on top, left and right and none at the bottom.
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
        panel.setLayout(formLayout);

        //////////////////////////////////////////
        // Build the card holders
        //////////////////////////////////////////
        KeyFilter optionNode = null;
        GroupHolder holder = null;
        Object key = null;
        int count = options.getOptionCount();

        // First pass: only the first holder group of each option is filed, and options sharing a
        // key end up in one holder, in the order their groups first appear.
        for (int i = 0; i < count; i++) {
            optionNode = findHolderGroup(options.getOption(i));

            if (optionNode == null) {
                continue;
            }

            key = optionNode.getAttribute(ComponentFactory.HOLDER_KEY);
            holder = (GroupHolder) holders.get(key);

            // The first option that names a key creates its holder; later ones reuse it, and
            // addOption drops a group already stored.
            if (holder == null) {
                holder = new GroupHolder();
                holders.put(key, holder);
            }

            // Add the option group to the holder
            holder.addOption(optionNode);
        }

        /////////////////////////////////////////////
        // Build the components
        /////////////////////////////////////////////
        optionNode = null;
        key = null;

        // Second pass: lays out every top-level option, building whole card panels as soon as the
        // first member of a holder is reached.
        addOptions(options.iterator(), i18nPrefix, panel, formLayout);
        holder = null;

        // Clearing the holders does not stop card switching, because each CardSwitchListener keeps
        // its own reference to its card panel.
        for (Iterator iter = holders.values().iterator(); iter.hasNext();) {
            ((GroupHolder) iter.next()).clear();
        }

        holders.clear();
        handled.clear();

        return panel;
    }

    /**
     * Places each not-yet-handled option from optionIter into ans and recurses once per card page;
     * totGrowths, the constraint objects and optionNodes are local, so every page keeps its own
     * row counters, weights and filler.
     */
    private void addOptions(Iterator optionIter, String i18nPrefix, JPanel ans, FormLayout fl) {
        double totGrowths = 0;

        // The plain insets indent by 7 at the sides for rows placed straight on ans; the group
        // variants indent by 3 because a titled border already surrounds the rows.
        Insets groupLabelInsets = new Insets(3, 3, 4, 4);
        Insets labelInsets = new Insets(3, 7, 4, 4);
        Insets groupFieldInsets = new Insets(1, 3, 4, 3);
        Insets fieldInsets = new Insets(1, 3, 4, 7);
        Insets groupOptionInsets = new Insets(1, 3, 4, 3);
        Insets optionInsets = new Insets(1, 7, 4, 7);

        // For the labels to the left
        GridConstraints constraints = new GridConstraints();

        constraints.row = 0; // Must be zero
        constraints.anchor = 18;
        constraints.fill = 0;
        constraints.gridWidth = 1;
        constraints.gridHeight = 1;
        constraints.weightX = 0.0;
        constraints.weightY = 0.0;
        // Labels sit in column 0 with no horizontal weight, while constraints2 puts the field in
        // column 1 with weight 1.0, so the field column takes the extra width.
        constraints.column = 0;
        constraints.insets = labelInsets;

        // For the components to the right
        GridConstraints constraints2 = new GridConstraints();

        constraints2.row = 0; // Must be zero
        constraints2.anchor = 18;
        constraints2.fill = 2;
        constraints2.gridWidth = 1;
        constraints2.gridHeight = 1;
        constraints2.weightX = 1.0;
        constraints2.weightY = 0.0;
        constraints2.column = 1;
        constraints2.insets = fieldInsets;

        // For a component that should span the columns i.e. "grower"
        GridConstraints constraints3 = new GridConstraints();

        // Used for options without a label, spanning both columns.
        constraints3.anchor = 18;
        constraints3.fill = 1;
        constraints3.gridWidth = 2;
        constraints3.gridHeight = 1;
        constraints3.weightX = 1.0;
        constraints3.weightY = 0.0;
        constraints3.column = 0;
        constraints3.row = 0;
        constraints3.insets = optionInsets;
        
        // For groups i.e. option group names
        GridConstraints constraints4 = new GridConstraints();

        // Its row is the next free row of ans itself; titled panels are added with it, and
        // ungrouped rows copy it back into the other three counters.
        constraints4.anchor = 18;
        constraints4.fill = 1;
        constraints4.insets.top = 4;
        constraints4.insets.bottom = 8;
        constraints4.gridWidth = 2;
        constraints4.gridHeight = 1;
        constraints4.weightX = 1.0;
        constraints4.weightY = 0.0;
        constraints4.column = 0;
        constraints4.row = 0;
        
        // For the card panels
        GridConstraints constraints7 = new GridConstraints();

        // Used for card panels; its row is set just before each add, from whichever panel receives
        // the card panel.
        constraints7.anchor = 18;
        constraints7.fill = 1;
        constraints7.insets.top = 4;
        constraints7.insets.bottom = 8;
        constraints7.gridWidth = 2;
        constraints7.gridHeight = 1;
        constraints7.weightX = 1.0;
        constraints7.weightY = 0.0;
        constraints7.column = 0;
        constraints7.row = 0;
        
        // Left at its defaults and passed to fl for every card page.
        GridConstraints cardPanelConstraints = new GridConstraints();
        
        BindingContext context = factory.getContext();
        // Orders by position in the Model; it reads the options field, so it only works while the
        // constructor is running.
        Comparator comparator = new Comparator() {
            public int compare(Object obj1, Object obj2) {
                return options.indexOf(obj1) - options.indexOf(obj2);
            }
        };

        // Reused for every card page of this call; the recursive call gets its own list, so
        // clearing it here never disturbs an iteration in progress.
        List optionNodes = new ArrayList();
        JComponent component = null;
        KeyFilter currentGroup = null;
        GroupEnabler enabler = null;
        Bean optionNode = null;
        KeyFilter group = null;
        KeyFilter holderNode = null;
        KeyFilter cardNode = null;
        GroupHolder holder = null;
        Element2 element = null;
        Object key = null;
        JLabel label = null;
        JPanel currentPanel = null;
        JPanel cardPanel = null;
        Object temp = null;

        while (optionIter.hasNext()) {
            optionNode = (Bean) optionIter.next();

            // Skips card members and groups already placed while building an earlier card panel.
            if (handled.contains(optionNode)) {
                continue;
            }

            // Is this node a group header?
            group = findTitledGroup(optionNode);

            // When the group is in handled, which happens while its own card pages are being
            // built, its options fall to the else branch and are laid out flat inside the page
            // instead of in a second titled panel; an option of the current group keeps filling
            // the same panel.
            if (group != null && !handled.contains(group)) { // Does this
                                                             // node have a
                                                             // title?
                if (group != currentGroup) { // Is it a new group to me?
                    // Remembered so that following options of the same group append to this panel
                    // instead of opening a new one.
                    currentGroup = group;

                    // Add JPanel with title border
                    String title = (String) currentGroup.getAttribute("OptionGroup.title");

                    // Try to get an I18N String for this title
                    if (context != null) {
                        // With no context the raw title is used as is.
                        title = context.getString(new StringBuffer().append(i18nPrefix).append("GROUP.").append(title)
                                .toString());
                    }
                    
                    // Every titled panel gets its own layout from fl and its own row numbering
                    // starting at 0.
                    currentPanel = new JPanel(fl.createLayout());
                    currentPanel.setBorder(BorderFactory.createTitledBorder(title));
                    // Only options added while this panel is current become members, so the
                    // panel's enabled state reflects just those options.
                    enabler = new GroupEnabler(currentPanel);
                    // The whole titled panel takes a single row of ans, hence the advance of
                    // constraints4.row.
                    ans.add(currentPanel, constraints4);
                    constraints4.row++;
                    
                    // Change the Geometry to use groupLabelInsets
                    constraints.insets = groupLabelInsets;
                    constraints2.insets = groupFieldInsets;
                    constraints3.insets = groupOptionInsets;
                    
                    // Next row to be used is row 0 for the new panel
                    constraints.row = 0;
                    constraints2.row = 0;
                    constraints3.row = 0;                    
                }
            } else { // Add to the given panel instead
                // Rows for ungrouped options continue from constraints4.row, so they interleave
                // correctly with titled panels and card panels on ans.
                currentPanel = null;
                enabler = null;

                // Change back the Geometry to use labelInsets
                constraints.insets = labelInsets;
                constraints2.insets = fieldInsets;
                constraints3.insets = optionInsets;
                
                // Next row to be used is row constraints4.row for the given panel
                constraints.row = constraints4.row; // The labels   
                constraints2.row = constraints4.row; // The field components
                constraints3.row = constraints4.row; // The check box
            }

            // Find the holder for this component            
            holderNode = findHolderGroup(optionNode);
            
            // Inside a card page its own group is already in handled, so its member options take
            // the single-component branch instead of building the card panel again.
            if (holderNode != null && !handled.contains(holderNode)) {
                boolean groupAdded = false;

                // Marks the titled group temporarily so the recursive calls do not nest another
                // titled panel for it; it is removed again below so later options of the group
                // still join the current panel.
                if (group != null && !handled.contains(group)) {
                    handled.add(group);
                    groupAdded = true;
                }
                
                // One CardLayout panel holds a page for each group that shares this holder's key.
                cardPanel = new JPanel(new CardLayout());
                holder = (GroupHolder) holders.get(holderNode.getAttribute(ComponentFactory.HOLDER_KEY));
                
                for (Iterator iter = holder.optionIterator(); iter.hasNext();) {
                    cardNode = (KeyFilter) iter.next();
                    // Marked before recursing so neither the recursion nor the outer loop builds
                    // this group again.
                    handled.add(cardNode);

                    temp = new JPanel(fl.createLayout());                    
                    fl.addLayoutComponent((JPanel) temp, cardPanelConstraints);
                    
                    // Add components to newPanel
                    optionNodes.clear();

                    // The page takes the group's own options, not the holder's, so each page shows
                    // only its members.
                    for (Iterator iter2 = cardNode.optionIterator(); iter2.hasNext();) {
                        optionNodes.add(iter2.next());
                    }

                    // Card contents follow their order in the Model rather than the group's
                    // own order, e.g. set indices 4, 1, 7 become 1, 4, 7.
                    Collections.sort(optionNodes, comparator);
                    // The recursion also adds its own filler to the page when none of its options
                    // grows.
                    addOptions(optionNodes.iterator(), i18nPrefix, (JPanel) temp, fl);

                    // Get title for this panel
                    Object title = cardNode.getAttribute("OptionGroup.title");

                    // Pages whose group has no String title get no border.
                    if (title instanceof String) {
                        // Set the border with I18N
                        if (context != null) {
                            title = context.getString(new StringBuffer().append(i18nPrefix).append("GROUP.").append(title).toString());
                        }

                        ((JPanel) temp).setBorder(BorderFactory.createTitledBorder((String) title));
                    }

                    // CardSwitchListener shows pages by the selector value's toString, so
                    // CARD_NAME must equal that string form for a page to be reachable.
                    cardPanel.add((JPanel) temp, cardNode.getAttribute(ComponentFactory.CARD_NAME));
                }

                // Binds the selector now if setComponent already ran; otherwise the later
                // setComponent call binds it, so either order works.
                holder.setPanel(cardPanel);
                // Inside a titled panel the card panel uses that panel's row counter; on ans it
                // uses constraints4.row.
                constraints7.row = currentPanel != null ? constraints.row : constraints4.row;
        
                (currentPanel != null ? currentPanel : ans).add(cardPanel, constraints7);
                // The card panel fills one row, so every counter moves on, and ans's counter too
                // when it was placed there.
                constraints.row++;
                constraints2.row++;
                constraints3.row++;
                
                if (currentPanel == null) {
                    constraints4.row++;
                }
                
                if (groupAdded) {
                    handled.remove(group);
                }                    
            } else {
                // Handle single component
                key = ObjectUtil.getKey(optionNode);
                // The element is marked handled right after creation so no later pass or recursion
                // creates it again.
                element = factory.createComponent(optionNode);
                handled.add(optionNode);

                registerElement(element);
                
                // An option that itself carries a HOLDER_KEY is the selector for that holder; its
                // value picks the visible card.
                Object holderKey = optionNode.getAttribute(ComponentFactory.HOLDER_KEY);

                if (holderKey != null) {
                    holder = (GroupHolder) holders.get(holderKey);
                    holder.setComponent(element);
                }

                // Only set while a titled panel is current, so ungrouped options join no enabler.
                if (enabler != null) {
                    enabler.addMember(element);
                }

                temp = optionNode.getAttribute(ComponentFactory.GROWTH);
                double growth = 0;

                // A GrowableOption grows with weight 10 unless a positive GROWTH overrides it; for
                // example a GROWTH of 2.5 gives weightY 2.5, while a GROWTH of 0 on a plain option
                // leaves the row at 0.
                if (optionNode instanceof GrowableOption || (temp instanceof Number && ((Number) temp).doubleValue() > 0.0)) {
                    growth = 10;

                    if (temp instanceof Number && ((Number) temp).doubleValue() > 0.0) {
                        growth = ((Number) temp).doubleValue();
                    }

                    // Applied to both field constraints because the option uses constraints2 or
                    // constraints3 depending on whether it has a label; reset after the row is
                    // added.
                    constraints3.weightY = growth;
                    constraints2.weightY = growth;
                    constraints3.fill = 1;
                    constraints2.fill = 1;
                    totGrowths += growth;
                }

                String description = optionNode.getDescription();

                // A key "opt" is looked up as "opt.TOOLTIP"; a result that still ends with
                // "TOOLTIP" is treated as no translation and dropped.
                if (description == null && context != null) {
                    description = context.getString(new StringBuffer().append(key).append(".TOOLTIP").toString());

                    // If a i18n string does not exist then use null
                    if (description != null && description.endsWith("TOOLTIP")) {
                        description = null;
                    }
                }

                // Only attached to the label when a help action is found, so most instances stay
                // unused.
                HelpPopupHandler handler = new HelpPopupHandler();

                if (optionNode.hasLabel()) {
                    Action action = null;
                    String labelStr = optionNode.getLabel();

                    if (context != null) {
                        // With a context the label text comes from the key and replaces getLabel,
                        // and a help action is looked up under key plus ".ONLINE_HELP.URL".
                        labelStr = context.getString((String) key);
                        action = context.getAction(new StringBuffer().append(key).append(".ONLINE_HELP.URL").toString());
                    }

                    // Add a component to the panel
                    label = new JLabel(labelStr, SwingConstants.LEFT);

                    label.setVerticalAlignment(SwingConstants.TOP);
                    label.setText(labelStr);
                    // The listener only reacts to later changes, so the current enabled state is
                    // copied directly on the next line.
                    bindLabel(label, element);
                    label.setEnabled(element.isEnabled());
                    (currentPanel != null ? currentPanel : ans).add(label, constraints);

                    if (action != null) {
                        label.addMouseListener(handler);
                        // showPopup reads this property from the clicked component, so it must be
                        // set on the same label the handler listens to.
                        label.putClientProperty("HELP_ACTION_KEY", action);
                    }

                    component = element.getComponent();
                    (currentPanel != null ? currentPanel : ans).add(component, constraints2);
                    // Ties the label to its field so Swing can move focus from the label's
                    // mnemonic to the field and report the pairing to accessibility tools.
                    label.setLabelFor(component);

                    if (description != null && description.trim().length() > 0) {
                        label.setToolTipText(description);
                    }
                } else {
                    component = element.getComponent();
                    (currentPanel != null ? currentPanel : ans).add(component, constraints3);
                }

                // For labelled options the label already has the tooltip; the field gets it only
                // if it has none of its own.
                if (description != null && description.trim().length() > 0 && component.getToolTipText() == null) {
                    component.setToolTipText(description);
                }

                constraints.row++;
                constraints2.row++;
                constraints3.row++;
                
                if (currentPanel == null) {
                    constraints4.row++;
                }
                
                // Restores the weights and fill set before the row, so the next rows do not grow.
                if (growth > 0) {
                    constraints3.weightY = 0.0;
                    constraints2.weightY = 0.0;
                    constraints3.fill = 2;
                    constraints2.fill = 2;
                }
            }
        }
        
        // If nothing grows, add a filler so all the available height is consumed
        if (totGrowths <= 0) {
            //Add constraints to eat the vertical
            GridConstraints vertExt = new GridConstraints();
            vertExt.weightX = 1.0;
            vertExt.weightY = 1.0;
            vertExt.gridWidth = 2;
            vertExt.gridHeight = 1;
            vertExt.column = 0;
            vertExt.row = -1;
            vertExt.fill = 1;
            JPanel eater = new JPanel();
            // A zero minimum size lets the filler shrink away entirely when space is tight.
            eater.setMinimumSize(new Dimension(0, 0));
            ans.add(eater, vertExt);
        }
    }

    /**
     * Returns the first group that has a String title and no HOLDER_KEY, or null when GROUPS is
     * not a Collection or none matches; groups belonging to a holder are left to findHolderGroup.
     */
    private KeyFilter findTitledGroup(Bean bean) {
        Object temp = bean.getAttribute(Bean.GROUPS);

        if (temp instanceof Collection) {
            for (Iterator iter = ((Collection) temp).iterator(); iter.hasNext();) {
                KeyFilter of = (KeyFilter) iter.next();
                Object potentialTitle = of.getAttribute("OptionGroup.title");

                // Enforce that the option and that it is a "Titled Group"
                if (potentialTitle instanceof String) {
                    if (of.getAttribute(ComponentFactory.HOLDER_KEY) == null) {
                        return of;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the first group with any non-null HOLDER_KEY, or null; an option in several holder
     * groups is treated as belonging only to the first.
     */
    private KeyFilter findHolderGroup(Bean bean) {
        Object temp = bean.getAttribute(Bean.GROUPS);

        if (temp instanceof Collection) {
            for (Iterator iter = ((Collection) temp).iterator(); iter.hasNext();) {
                KeyFilter of = (KeyFilter) iter.next();
                Object potentialKey = of.getAttribute(ComponentFactory.HOLDER_KEY);

                // Enforce that the option and that it is a "Holder"
                if (potentialKey != null) {
                    return of;
                }
            }
        }

        return null;
    }

    /**
     * Elements that are not Bindable get no listener, so their label keeps the enabled state it
     * had when it was built.
     */
    private void bindLabel(JLabel label, Node2 component) {
        if (component instanceof Bindable) {
            PropertyChangeListener listener = new LabelEnabler(label);
            Bindable binder = (Bindable) component;

            binder.addPropertyChangeListener(BaseField.ENABLED_PROPERTY, listener);
        }
    }

    /**
     * Holder for the card panel.
     */
    private static final class GroupHolder {
        /**
         * The selector element whose value picks the shown card; null until setComponent.
         */
        Node2 component;
        Collection options;
        JPanel panel;

        GroupHolder() {
            options = new ArrayList();
        }

        /**
         * Duplicates are detected with contains, so a group reached through several options is
         * stored once.
         */
        public KeyFilter addOption(KeyFilter of) {
            if (!options.contains(of)) {
                options.add(of);
            }

            return of;
        }

        public Iterator optionIterator() {
            return options.iterator();
        }

        public boolean isEmpty() {
            return options.isEmpty();
        }

        /**
         * Called at the end of buildPanel; afterwards the holder can no longer take options.
         */
        public void clear() {
            this.component = null;
            this.options.clear();
            this.options = null;
            this.panel = null;
        }

        /**
         * Whichever of setComponent and setPanel is called second performs the binding, so the
         * holder works in either order.
         */
        public void setComponent(Node2 component) {
            this.component = component;

            if (panel != null && this.component instanceof Bindable) {
                bindCard();
            }
        }

        public void setPanel(JPanel panel) {
            this.panel = panel;

            if (component != null && this.component instanceof Bindable) {
                bindCard();
            }
        }

        /**
         * Besides listening for later value changes, it shows the page for the current value at
         * once; a null value leaves CardLayout's first page showing.
         */
        private void bindCard() {
            PropertyChangeListener listener = new CardSwitchListener(panel);
            Bindable binder;

            binder = (Bindable) component;

            binder.addPropertyChangeListener(BaseField.VALUE_PROPERTY, listener);

            if (component instanceof Element2) {
                Object value = ((Element2) component).getValue();

                if (value != null) {
                    ((CardLayout) panel.getLayout()).show(panel, value.toString());
                }
            }
        }
    }

    /**
     * Keeps its own references to the layout and panel, so it works after the GroupHolder has been
     * cleared.
     */
    private static final class CardSwitchListener implements PropertyChangeListener {
        private CardLayout layout;
        private JPanel panel;

        public CardSwitchListener(JPanel panel) {
            this((CardLayout) panel.getLayout(), panel);
        }

        public CardSwitchListener(CardLayout layout, JPanel panel) {
            this.layout = layout;
            this.panel = panel;
        }

        public void propertyChange(PropertyChangeEvent event) {
            Object newValue = event.getNewValue();

            // A null value leaves the current page showing.
            if (newValue != null) {
                layout.show(panel, newValue.toString());
            }
        }
    }

    /**
     * When any member is enabled, the target is enabled.
     */
    private static final class GroupEnabler implements PropertyChangeListener {
        /**
         * Elements whose enabled state is ORed together to decide the target's state.
         */
        private final Collection members = new ArrayList();
        private final JComponent target;

        public GroupEnabler(JComponent target) {
            this.target = target;
        }

        /**
         * Adding a member does not recompute the panel's state; it changes only when a member
         * fires an "enabled" event.
         */
        public void addMember(Element2 component) {
            members.add(component);

            if (component instanceof Bindable) {
                Bindable bindable = (Bindable) component;

                bindable.addPropertyChangeListener("enabled", this);
            }
        }

        public void removeMember(Element2 component) {
            if (component instanceof Bindable) {
                Bindable bindable = (Bindable) component;

                bindable.removePropertyChangeListener("enabled", this);
            }

            members.remove(component);
        }

        public void propertyChange(PropertyChangeEvent event) {
            updateEnabled();
        }

        /**
         * Enabled if any member is enabled: members enabled, disabled gives true, and only all
         * disabled gives false.
         */
        private void updateEnabled() {
            boolean ans = false;
            Element2 component;

            for (Iterator iter = members.iterator(); iter.hasNext();) {
                component = (Element2) iter.next();

                ans |= component.isEnabled();
            }

            target.setEnabled(ans);

            Border b = target.getBorder();

            if (b instanceof TitledBorder) {
                // The border title is recoloured to match, for example the disabled label colour
                // when every member is disabled.
                Color colour = Theme.getColor(ans ? "Label.foreground" : "Label.disabledForeground");

                ((TitledBorder) b).setTitleColor(colour);
            }
        }
    }

    /**
     * Mirrors an element's enabled property onto its label.
     */
    private static final class LabelEnabler implements PropertyChangeListener {
        private final JComponent label;

        public LabelEnabler(JComponent label) {
            this.label = label;
        }

        /**
         * Expects a Boolean new value, as fired for the enabled property.
         */
        public void propertyChange(PropertyChangeEvent event) {
            label.setEnabled(((Boolean) event.getNewValue()).booleanValue());
        }
    }

    /**
     * Shows a one-item popup on a label whose client property holds a help action, and runs that
     * action when the item is chosen.
     */
    private static final class HelpPopupHandler implements MouseListener,
            ActionListener {
        private JPopupMenu popup;
        private Action helpAction;
        private Object source;
        private JMenuItem helpItem;

        public HelpPopupHandler() {
            helpItem = new JMenuItem();
            helpItem.addActionListener(this);
            popup = new JPopupMenu();
            popup.add(helpItem);
        }

        /**
         * The popup trigger is checked in every mouse callback because platforms differ in which
         * event, press or release, reports it.
         */
        public void mouseClicked(MouseEvent event) {
            if (event.isPopupTrigger()) {
                showPopup(event);
            }
        }

        public void mouseEntered(MouseEvent event) {
            if (event.isPopupTrigger()) {
                showPopup(event);
            }
        }

        public void mouseExited(MouseEvent event) {
            if (event.isPopupTrigger()) {
                showPopup(event);
            }
        }

        public void mousePressed(MouseEvent event) {
            if (event.isPopupTrigger()) {
                showPopup(event);
            }
        }

        public void mouseReleased(MouseEvent event) {
            if (event.isPopupTrigger()) {
                showPopup(event);
            }
        }

        /**
         * Reads the action from the clicked component each time and labels the item with the
         * action's NAME, so one handler could serve several labels.
         */
        public void showPopup(MouseEvent event) {
            source = event.getSource();
            helpAction = (Action)((JComponent) event.getComponent()).getClientProperty(
                    "HELP_ACTION_KEY");
            helpItem.setText((String) helpAction.getValue(Action.NAME));
            popup.show(event.getComponent(), event.getX(), event.getY());
        }

        /**
         * Forwards to the help action with the clicked label as source and the action's own
         * ACTION_COMMAND_KEY as the command.
         */
        public void actionPerformed(ActionEvent event) {
            helpAction.actionPerformed(new ActionEvent(source, 
                    ActionEvent.ACTION_PERFORMED, 
                    (String) helpAction.getValue(Action.ACTION_COMMAND_KEY)));
        }
    }
}
