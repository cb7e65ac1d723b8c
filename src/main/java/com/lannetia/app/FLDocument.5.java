package com.lannetia.app;

import com.lorrerel.Attributes;
import com.lorrerel.CollectionUtils;
import com.lorrerel.app.RDocument;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.GroupCycleException;
import com.lorrerel.graph.GroupRequiredException;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graph.WouldCreateCycleException;
import com.lorrerel.graph.WouldCreateParallelEdgeException;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.ui.RMenuItem;
import com.lorrerel.ui.RPopupMenu;
import com.lannetia.app.inspectors.ColorSquareIcon;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.display.GroupShape;
import com.lannetia.logicgraph.NotConnectableException;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.logicgraph.entityclass.EntityClass;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.undo.UndoableEdit;

/**
 * Document model for a decision graph: it holds the graph, the current selection, the hoisted
 * group key and the default entity classes. Every edit is wrapped in one DocumentEdit so that a
 * single undo reverts it.
 */
public class FLDocument extends RDocument<FLDocument, FLDocumentController, FLDocumentWindow, EID> {

    private DecisionGraph graph;
    private DomainManager domainManager;
    private EID hoistKey;
    private Set<EID> selection;
    private ResourceBundle bndl = FLRes.r.getBundle();
    private EntityClass defaultEntityClass;
    private EntityClass defaultPreviewEntityClass;

    public EntityClass getDefaultEntityClass() {
        return defaultEntityClass;
    }

    public EntityClass getDefaultPreviewEntityClass() {
        return defaultPreviewEntityClass;
    }

    public void addEntity(boolean selectedIsSource) {
        addEntity(defaultEntityClass, null, selectedIsSource, true, false, null, false, null);
    }

    public void addEntity(EntityClass ec, boolean selectedIsSource) {
        addEntity(ec, null, selectedIsSource, true, false, null, false, null);
    }

    public void addEntity(boolean selectedIsSource, boolean skipAutoedit) {
        addEntity(defaultEntityClass, null, selectedIsSource, true, skipAutoedit, null, false, null);
    }

    public void addEntity(EntityClass ec, boolean selectedIsSource, boolean skipAutoedit) {
        addEntity(ec, null, selectedIsSource, true, skipAutoedit, null, false, null);
    }

    public void addEntity(String title, boolean selectedIsSource, boolean connectToSelection) {
        addEntity(defaultEntityClass, title, selectedIsSource, connectToSelection, false, null, false, null);
    }

    public void addEntity(EntityClass ec, String title, boolean selectedIsSource, boolean connectToSelection, boolean skipAutoedit) {
        addEntity(ec, title, selectedIsSource, connectToSelection, false, null, false, null);
    }

    public void addEntityToElementWithExplictParent(boolean selectedIsSource, EID elementKey, Vertex parent) {
        addEntity(defaultEntityClass, null, selectedIsSource, true, false, elementKey, true, parent);
    }

    public void addEntityToElementWithExplictParent(EntityClass ec, boolean selectedIsSource, EID elementKey, Vertex parent) {
        addEntity(ec, null, selectedIsSource, true, false, elementKey, true, parent);
    }

    /**
     * Adds one entity as a single undoable edit. elementKey, when given, takes the place of a
     * single selection as the anchor. The parent is decided in this order: a selected group, then
     * the parent of whatever the entity was connected to, then the least common ancestor of a
     * multi-selection, then the hoisted group. An explicit parent overrides all of these.
     */
    public void addEntity(EntityClass ec, String title, boolean selectedIsSource, boolean connectToSelection, boolean skipAutoedit, EID elementKey, boolean usesExplicitParent, Vertex explicitParent) {
        // This runs before prepareForLayout and before any edit exists, so a refusal to add into a
        // collapsed group leaves the document untouched.
        if (selection.size() == 1) {
            Vertex v = groupForKey(singleSelectedElement());
            if (v != null) {
                try {
                    if (graph.isGroupCollapsed(v)) {
                        myDocumentController().setWarning("fl.warning.collapsed.group.create");
                        return;
                    }
                } catch (GroupRequiredException e) {
                    e.printStackTrace();
                }
            }
        }

        prepareForLayout();

        final Set<EID> addedIDs = new HashSet<EID>();
        DocumentEdit undoable = new DocumentEdit(bndl.getString("fl.command.add.entity"), null, addedIDs);
        // Project attributes and an immediate performOperate are needed only when a project start
        // date is set, or when a connection is made further down.
        boolean immediateUpdate = (getProjectStartDate() != null);
        Attributes initialAttributes = null;
        if (ec != null && immediateUpdate)
            initialAttributes = ec.getProjectManagementEditableAttributes(this);
        final Vertex entity = graph.addEntity(ec, addedIDs, initialAttributes, undoable);
        boolean anchorElement = false;
        Vertex parent = null;
        if (title != null)
            graph.setTitle(entity, title, undoable);

        if (selection.size() == 1 || elementKey != null) {
            EID selElemKey = (elementKey != null) ? elementKey : CollectionUtils.firstItem(selection);
            Vertex v = groupForKey(selElemKey);
            // A selected group becomes the container of the new entity. Nothing is connected to
            // it, so the fallback below may still link the entity to a lone selected entity.
            if (v != null) {
                parent = v;
            } else if (connectToSelection) {
                Vertex vertex = vertexForKey(selElemKey);
                if (vertex != null) {
                    try {
                        if (selectedIsSource)
                            graph.connect(vertex, entity, addedIDs, undoable);
                        else
                            graph.connect(entity, vertex, addedIDs, undoable);
                        anchorElement = true;
                        immediateUpdate = true;
                        parent = graph.parent(vertex);
                    } catch (WouldCreateCycleException e) {
                        e.printStackTrace();
                    } catch (WouldCreateParallelEdgeException e) {
                        e.printStackTrace();
                    } catch (NotConnectableException e) {
                        e.printStackTrace();
                    }
                } else {
                    Edge edge = edgeForKey(selElemKey);
                    // Back edges are never used as an anchor. The entity is then left unconnected
                    // by this branch.
                    if (edge != null && !isBackEdge(selElemKey)) {
                        try {
                            if (selectedIsSource)
                                graph.connect(edge, entity, addedIDs, undoable);
                            else
                                graph.connect(entity, edge, addedIDs, undoable);
                            anchorElement = true;
                            immediateUpdate = true;
                            // When anchored on an edge, the entity joins the group of the edge's
                            // target, not its source.
                            parent = graph.parent(graph.target(edge));
                        } catch (WouldCreateCycleException e) {
                            e.printStackTrace();
                        } catch (WouldCreateParallelEdgeException e) {
                            e.printStackTrace();
                        } catch (NotConnectableException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // otherwise connect to the selected entity, if exactly one entity is selected
        if (!anchorElement && connectToSelection) {
            Vertex other = null;
            // Looks for exactly one entity in the selection; non-entities are ignored. For
            // example, {edge, A} connects to A, but {A, B} makes the second hit clear other, so
            // nothing is connected.
            for (EID eid : selection) {
                if (!isEntity(eid))
                    continue;
                if (other != null) {
                    other = null;
                    break;
                }
                other = entityForKey(eid);
            }
            if (other != null) {
                try {
                    if (selectedIsSource)
                        graph.connect(other, entity, addedIDs, undoable);
                    else
                        graph.connect(entity, other, addedIDs, undoable);
                    anchorElement = true;
                    immediateUpdate = true;
                    parent = graph.parent(other);
                } catch (WouldCreateCycleException e) {
                    e.printStackTrace();
                } catch (WouldCreateParallelEdgeException e) {
                    e.printStackTrace();
                } catch (NotConnectableException e) {
                    e.printStackTrace();
                }
            }
        }

        if (usesExplicitParent) {
            parent = explicitParent;
        } else {
            // Only an unanchored multi-selection uses the least common ancestor. A connection made
            // above has already fixed the parent.
            if (!anchorElement && selection.size() > 1) {
                parent = selectionLeastCommonAncestor();
            }
            if (parent == null) {
                // The hoisted group is the last fallback, so a new entity in a hoisted view stays
                // inside the hoisted group.
                if (hoistKey != null) {
                    parent = groupForKey(hoistKey);
                }
            }
        }
        if (parent != null) {
            try {
                graph.setParent(entity, parent, undoable);
            } catch (GroupCycleException e) {
                e.printStackTrace();
            } catch (GroupRequiredException e) {
                e.printStackTrace();
            }
        }

        // performOperate must run before end() so that its changes are recorded in the same edit
        // and undone together with the add.
        if (immediateUpdate) {
            performOperate(undoable);
        }
        undoable.end();
        addUndoableEdit(undoable);
        // The post-op is attached after registration and run once here to post ELEMENTS_CHANGED
        // for the add. Later runs through the edit alternate direction; see ElementsChangedPostOp.
        undoable.setPostOperation(new ElementsChangedPostOp(addedIDs, null));
        undoable.doPostOp();
        setNeedsLayout(true, addedIDs);

        if (FLApplication.myApp().autoeditNewEntityTitles && !skipAutoedit) {
            // Inline editing has to wait for the next layout so the new entity has a position. The
            // observer removes itself on its first call, so it fires only once, and it edits the
            // first entity found in the selection at that time.
            NotificationObserver o = new NotificationObserver() {
                public void observeNotification(Notification note) {
                    NotificationCenter.defaultCenter().removeObserver(this, "DID_LAYOUT", FLDocument.this);
                    if (!selection.isEmpty()) {
                        for (EID eid : selection()) {
                            if (FLDocument.this.isEntity(eid)) {
                                myDocumentController().myWindow().beginInlineEdit(eid);
                                break;
                            }
                        }
                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(o, "DID_LAYOUT", this, true);
        }
    }

    /**
     * Vertices touched by the selection; see collectionIndirectVertices.
     */
    private Set<Vertex> selectionIndirectVertices() {
        return collectionIndirectVertices(selection());
    }

    /**
     * Vertices stand for themselves, and edges contribute both endpoints. Keys that are neither
     * are skipped, and duplicates collapse in the set.
     */
    private Set<Vertex> collectionIndirectVertices(Set<EID> collection) {
        Set<Vertex> verts = new HashSet<Vertex>();
        for (EID key : collection) {
            Vertex vertex = vertexForKey(key);
            if (vertex != null) {
                verts.add(vertex);
            } else {
                Edge edge = edgeForKey(key);
                if (edge != null) {
                    verts.add(graph.source(edge));
                    verts.add(graph.target(edge));
                }
            }
        }
        return verts;
    }

    public void insertEntity() {
        insertEntity(defaultEntityClass, false);
    }

    public void insertEntity(boolean skipAutoedit) {
        insertEntity(defaultEntityClass, skipAutoedit);
    }

    public void insertEntity(EntityClass ec) {
        insertEntity(ec, false);
    }

    /**
     * Works only when the single selected element is an edge; anything else returns without
     * creating an edit. The new entity goes on that edge.
     */
    public void insertEntity(EntityClass ec, boolean skipAutoedit) {
        if (selection.size() != 1)
            return;
        EID selElemKey = singleSelectedElement();
        Edge anchorEdge = graph.edgeForEID(selElemKey);
        if (anchorEdge == null)
            return;

        Set<EID> addedIDs = new HashSet<EID>();
        DocumentEdit undoable = new DocumentEdit(bndl.getString("fl.command.insert.entity"), null, addedIDs);
        boolean immediateUpdate = (getProjectStartDate() != null);
        Attributes initialAttributes = null;
        if (ec != null && immediateUpdate)
            initialAttributes = ec.getProjectManagementEditableAttributes(this);
        graph.insertEntity(ec, anchorEdge, addedIDs, initialAttributes, undoable);

        // Unlike addEntity, an insert always runs performOperate, because it rewires an existing
        // connection.
        performOperate(undoable);

        undoable.end();
        addUndoableEdit(undoable);
        undoable.setPostOperation(new ElementsChangedPostOp(addedIDs, null));
        undoable.doPostOp();
        setNeedsLayout(true, addedIDs);

        if (FLApplication.myApp().autoeditNewEntityTitles && !skipAutoedit) {
            NotificationObserver o = new NotificationObserver() {
                public void observeNotification(Notification note) {
                    NotificationCenter.defaultCenter().removeObserver(this, "DID_LAYOUT", FLDocument.this);
                    if (!selection.isEmpty()) {
                        for (EID eid : selection()) {
                            if (FLDocument.this.isEntity(eid)) {
                                myDocumentController().myWindow().beginInlineEdit(eid);
                                break;
                            }
                        }
                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(o, "DID_LAYOUT", this, true);
        }
    }

    /**
     * Returns false and shows a warning when the graph refuses the connection. In that case no
     * edit is registered and no layout is requested.
     */
    public boolean connect(EID source, EID target) {
        boolean result = false;

        prepareForLayout();
        try {
            Set<EID> addedIDs = new HashSet<EID>();
            DocumentEdit undoable = new DocumentEdit(bndl.getString("fl.command.connect"), null, addedIDs);
            GraphElement sourceElem = graph.elementForEID(source);
            GraphElement targetElem = graph.elementForEID(target);
            graph.connect(sourceElem, targetElem, addedIDs, undoable);

            performOperate(undoable);
            undoable.end();
            addUndoableEdit(undoable);
            undoable.setPostOperation(new ElementsChangedPostOp(addedIDs, null));
            undoable.doPostOp();
            setNeedsLayout(true, addedIDs);
            result = true;
        } catch (NotConnectableException e) {
            myDocumentController().setWarning("fl.warning.non.connectable");
        } catch (WouldCreateCycleException e) {
            myDocumentController().setWarning("fl.warning.cycles");
        } catch (WouldCreateParallelEdgeException e) {
            myDocumentController().setWarning("fl.warning.parallel.edges");
        }

        return result;
    }

    /**
     * False for an unknown key or a non-vertex as well as for a top-level vertex.
     */
    public boolean hasParent(EID vEID) {
        boolean result = false;
        Vertex v = graph.vertexForEID(vEID);
        if (v != null) {
            result = (graph.parent(v) != null);
        }
        return result;
    }

    public Vertex getParent(Vertex v) {
        return graph.parent(v);
    }

    /**
     * A null parent means moving to the top level, which is allowed for anything that can have a
     * parent. Otherwise the target must be a group that accepts the child and is not collapsed.
     */
    public boolean canSetParent(EID childEID, EID parentEID) {
        boolean result = false;
        if (canHaveParent(childEID)) {
            if (parentEID == null)
                result = true;
            else {
                if (isGroup(parentEID)) {
                    Vertex child = graph.vertexForEID(childEID);
                    Vertex parent = graph.vertexForEID(parentEID);
                    try {
                        result = (graph.canSetParent(child, parent) && !graph.isGroupCollapsed(parent));
                    } catch (GroupRequiredException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * True for an empty selection. A single element that cannot move makes the whole selection
     * fail.
     */
    public boolean canSetSelectionParent(EID parent) {
        boolean result = true;
        for (EID eid : selection()) {
            if (!canSetParent(eid, parent)) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Only edges are excluded; every other element may sit in a group.
     */
    public boolean canHaveParent(EID elementEID) {
        return !isEdge(elementEID);
    }

    // returns true if the parent was actually changed
    private boolean setParent(EID childEID, EID parentEID, boolean ignoreCollapsed, UndoableEdit undoable) throws GroupCycleException, GroupRequiredException, GroupClosedException {
        // An unknown child or parent, a parent that is not a group, or an unchanged parent all
        // return false without throwing. Only a collapsed target throws, and only when
        // ignoreCollapsed is false.
        boolean success = false;
        Vertex child = graph.vertexForEID(childEID);
        if (child != null) {
            success = true;
            Vertex parent = null;
            if (parentEID != null) {
                parent = graph.vertexForEID(parentEID);
                if (parent == null)
                    success = false;
                else if (!graph.isGroup(parent))
                    success = false;
                else  if (!ignoreCollapsed && graph.isGroupCollapsed(parent))
                    throw new GroupClosedException("Cannot move elements to a collapsed group.");
            }

            if (parent == graph.parent(child))
                success = false;

            if (success) {
                graph.setParent(child, parent, undoable);
            }
        }
        return success;
    }

    public void setParent(EID childEID, EID parentEID) {
        setParent(childEID, parentEID, false);
    }

    public void setParent(EID childEID, EID parentEID, boolean ignoreCollapsed) {
        prepareForLayout();

        try {
            DocumentEdit undoable = new DocumentEdit(bndl.getString("fl.command.regroup"));

            // An edit is registered only when the parent really changed, so a no-op regroup adds
            // nothing to the undo history.
            if (setParent(childEID, parentEID, ignoreCollapsed, undoable)) {
                if (getProjectStartDate() != null) {
                    performOperate(undoable);
                }
                undoable.end();
                addUndoableEdit(undoable);
                setNeedsLayout(true);
            }
        } catch (GroupCycleException ex) {
            myDocumentController().setWarning("fl.warning.groups.cant.contain.themselves");
        } catch (GroupRequiredException ex) {
            myDocumentController().setWarning("fl.warning.target.must.be.group");
        } catch (GroupClosedException ex) {
            myDocumentController().setWarning("fl.warning.collapsed.group");
        }
    }

    public void setSelectionParent(EID parentEID) {
        try {
            // throwOnCannotHaveParent is false here, so edges in the selection are skipped and the
            // exception never arises.
            setCollectionParent(selection(), parentEID, false, false);
        } catch (UnknownAttributeException ex) {
        }
    }

    public void setCollectionParent(Set<EID> collection, EID parentEID, boolean ignoreCollapsed, boolean throwOnCannotHaveParent) throws UnknownAttributeException {
        prepareForLayout();
        boolean recompute = false;
        boolean success = false;
        DocumentEdit undoable = new DocumentEdit(bndl.getString("fl.command.regroup"));

        try {
            for (EID eid : collection) {
                if (!canHaveParent(eid)) {
                    if (throwOnCannotHaveParent)
                        throw new UnknownAttributeException("parent");
                    continue;
                }

                Vertex v = graph.vertexForEID(eid);
                // When an ancestor of this element is also in the collection, the element is left
                // alone. It then moves with its ancestor instead of being pulled out of it.
                boolean ancestorAlreadySelected = false;
                while ((v = graph.parent(v)) != null) {
                    if (collection.contains(v.eid())) {
                        ancestorAlreadySelected = true;
                        break;
                    }
                }
                if (!ancestorAlreadySelected) {
                    if (setParent(eid, parentEID, ignoreCollapsed, undoable))
                        recompute = true;
                }
            }

            if (recompute) {
                if (getProjectStartDate() != null) {
                    performOperate(undoable);
                }
                undoable.end();
                addUndoableEdit(undoable);
                setNeedsLayout(true);
            }
            // Success also covers a pass where nothing changed. That edit is simply never ended or
            // registered.
            success = true;
        } catch (GroupCycleException ex) {
            myDocumentController().setWarning("fl.warning.groups.cant.contain.themselves");
        } catch (GroupRequiredException ex) {
            myDocumentController().setWarning("fl.warning.target.must.be.group");
        } catch (GroupClosedException ex) {
            myDocumentController().setWarning("fl.warning.collapsed.group");
        }

        // A failure part-way through may already have moved some elements. Those moves are ended
        // and undone so the regroup is all or nothing, and nothing is registered.
        if (!success) {
            undoable.end();
            undoable.undo();
        }
    }

    /**
     * The asserts run only when assertions are enabled. Otherwise a null vertex or group goes
     * straight to the graph.
     */
    public boolean vertexDescendsFromGroup(EID vertexKey, EID groupKey) throws GroupRequiredException {
        Vertex v = graph.vertexForEID(vertexKey);
        Vertex g = graph.groupForEID(groupKey);
        assert (v != null && g != null);
        return graph.vertexDescendsFromGroup(v, g);
    }

    public boolean edgeSourceOrTargetDescendsFromGroup(EID edgeKey, EID groupKey) throws GroupRequiredException {
        Edge edge = graph.edgeForEID(edgeKey);
        Vertex g = graph.groupForEID(groupKey);
        assert (edge != null && g != null);
        return graph.vertexDescendsFromGroup(graph.source(edge), g)
                || graph.vertexDescendsFromGroup(graph.target(edge), g);
    }

    public boolean isCollapsed(EID eid) {
        boolean result = false;
        Vertex v = groupForKey(eid);
        if (v != null) {
            try {
                result = graph.isGroupCollapsed(v);
            } catch (GroupRequiredException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void collapseGroup(EID eid, boolean animate) {
        setGroupCollapsed(eid, true, animate);
    }

    public void expandGroup(EID eid, boolean animate) {
        setGroupCollapsed(eid, false, animate);
    }

    public void toggleGroupCollapsed(EID eid, boolean animate) {
        setGroupCollapsed(eid, !isCollapsed(eid), animate);
    }

    public void setGroupCollapsed(EID eid, boolean collapsed, boolean animate) {
        prepareForLayout();

        try {
            Vertex group = groupForKey(eid);
            // Acts only when the collapsed state would actually change, so repeated collapse or
            // expand calls add no empty undo steps.
            if (group != null && !group.equals(hoistKey) && graph.isGroupCollapsed(group) != collapsed) {
                DocumentEdit undoable = new DocumentEdit(collapsed ? bndl.getString("fl.command.collapse") : bndl.getString("fl.command.expand"));
                graph.setGroupCollapsed(group, collapsed, animate, undoable);
                undoable.setNotification("GROUPS_CHANGED");
                undoable.end();
                addUndoableEdit(undoable);
                setNeedsLayout(true);
                // GROUPS_CHANGED is posted after the edit is registered and layout is requested.
                undoable.doNotification();
            }
        } catch (GroupRequiredException e) {
            e.printStackTrace();
        }
    }

    public boolean isHiddenInCollapse(EID eid) {
        boolean result = false;
        GraphElement e = elementForKey(eid);
        if (e != null) {
            result = graph.isHiddenInCollapse(e);
        }
        return result;
    }

    /**
     * Null-safe: a null element counts as not hidden.
     */
    public boolean isHiddenInCollapse(GraphElement e) {
        boolean result = false;
        if (e != null) {
            result = graph.isHiddenInCollapse(e);
        }
        return result;
    }

    /**
     * Thrown when elements are moved into a collapsed group without ignoreCollapsed.
     */
    public static class GroupClosedException extends Exception {
        private static final long serialVersionUID = 1L;

        public GroupClosedException(String reason) {
            super(reason);
        }
    }

    private static class ColorMenuItem extends JMenuItem {
        ColorMenuItem(String text) {
            super(text);
        }

        ColorMenuItem(String text, Icon icon) {
            super(text, icon);
        }

        @Override
        public String toString() {
            return getText();
        }
    }

    private JPopupMenu groupMenu;
    private NotificationObserver groupMenuObserver;

    /**
     * The menu is built once and cached. The observer is registered only once; it drops the cache
     * when the entity menu changes, so the next call rebuilds the menu with the current entity
     * classes.
     */
    public JPopupMenu getGroupMenu() {
        if (groupMenuObserver == null) {
            groupMenuObserver = new NotificationObserver() {
                public void observeNotification(Notification note) {
                    groupMenu = null;
                }
            };
            domainManager.addEntityMenuObserver(groupMenuObserver);
        }
        if (groupMenu == null) {
            groupMenu = new RPopupMenu();

            RMenuItem item;
            item = new RMenuItem(bndl.getString("fl.command.show.sel.user.defined.attributes"), true);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setSelectionUserDefinedAttrsVisible(true);
                }
            });
            groupMenu.add(item);
            item = new RMenuItem(bndl.getString("fl.command.hide.sel.user.defined.attributes"), true);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setSelectionUserDefinedAttrsVisible(false);
                }
            });
            groupMenu.add(item);

            groupMenu.addSeparator();

            JMenuItem menuItem;
            menuItem = new JMenuItem(FLRes.r.get("fl.command.hoist.group"));
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setHoistKeyFromSelection();
                }
            });
            groupMenu.add(menuItem);

            final JMenu cm = new JMenu(FLRes.r.get("fl.group.color"));
            // EXPANDED_FILL_COLORS and EXPANDED_FILL_COLOR_NAMES are read with the same index, so
            // the two arrays must stay in the same order and length.
            for (int i = 0; i < GroupShape.EXPANDED_FILL_COLORS.length; ++i) {
                ColorRGB c = GroupShape.EXPANDED_FILL_COLORS[i];
                menuItem = new ColorMenuItem(FLRes.r.get(GroupShape.EXPANDED_FILL_COLOR_NAMES[i]), new ColorSquareIcon(c));
                menuItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (FLApplication.checkNotCrippled()) {
                            // The colour is read back from the clicked item's icon, so each
                            // listener needs no captured loop variable.
                            JMenuItem item = (JMenuItem) e.getSource();
                            ColorSquareIcon csi = (ColorSquareIcon) item.getIcon();
                            ColorRGB c = csi.getColor();
                            setSelectedGroupsColor(c);
                        }
                    }
                });
                cm.add(menuItem);
            }
            groupMenu.add(cm);

            getDomainManager().addCreateEntityMenuItems(groupMenu, true);
        }
        return groupMenu;
    }

    /**
     * Runs once when an edit is first applied and again on each undo or redo. Each run flips
     * willUndo, so runs alternate between forward and swapped added/removed sets. For example: add
     * posts (added, removed), undo posts (removed, added), redo posts (added, removed). Either set
     * may be null.
     */
    private class ElementsChangedPostOp implements Runnable {
        Set<EID> addedIDs;
        Set<EID> removedIDs;

        boolean willUndo = false;

        ElementsChangedPostOp(Set<EID> added, Set<EID> removed) {
            addedIDs = added;
            removedIDs = removed;
        }

        public void run() {
            Set<EID> added, removed;
            if (willUndo) {
                removed = addedIDs;
                added = removedIDs;
            } else {
                added = addedIDs;
                removed = removedIDs;
            }

            setIncrementalAddedRemoved(added, removed);

            willUndo = !willUndo;
            NotificationCenter.defaultCenter().postNotification(new Notification("ELEMENTS_CHANGED", FLDocument.this, new Set[]{added, removed}));
        }
    }

}
