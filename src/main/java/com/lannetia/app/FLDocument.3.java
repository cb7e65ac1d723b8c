package com.lannetia.app;

import com.lorrerel.CollectionUtils;
import com.lorrerel.ObjectUtils;
import com.lorrerel.RKey;
import com.lorrerel.app.RDocument;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.GraphUtils;
import com.lorrerel.graph.GroupRequiredException;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graph.WouldCreateCycleException;
import com.lorrerel.graph.WouldCreateParallelEdgeException;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.TimeCoalescingNotificationObserver;
import com.lorrerel.shape.AbstractShape;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.display.EntityShape;
import com.lannetia.logicgraph.NotConnectableException;
import com.lannetia.logicgraph.entityclass.EntityClass;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;
import org.jetbrains.annotations.Nullable;

public class FLDocument extends RDocument<FLDocument, FLDocumentController, FLDocumentWindow, EID> {
    private DecisionGraph graph;

    // hoisting
    private EID hoistKey;

    // selection
    private Set<EID> selection;
    private Set<EID> immutableSelection;
    private Set<EID> selectionBeforeLayout;
    private Set<EID> selectionAfterLayout; // possible candidate selection after next layout - clear after layout

    // incremental layout
    private Set<EID> incrementalAdded;
    private Set<EID> incrementalRemoved;

    private SelectionModifier selectionModifier;

    boolean needsLayout;
    boolean layoutShouldAnimate;

    private boolean layoutIncremental;
    Vector<UndoableEdit> pendingUndoableEdits;

    private boolean hoistingInProgress;
    private boolean multiSelectInProgress;

    private boolean keepCopysetOnLayout;
    private boolean ownCopysetOnLayout;

    private Monkey monkey;
    private TimeCoalescingNotificationObserver selectionChangedObserver;

    private ResourceBundle bndl = FLRes.r.getBundle();

    private boolean selectionNeedsValidation;
    private boolean displayLocked;
    private boolean deferredUpdate;

    private int lastLayoutMode = -1;

    /**
     * Undo/redo post-operation that reports the added and removed IDs, swapping them on every
     * other run. The first run reports them as given, the undo run reverses them, and the redo run
     * restores them.
     */
    private class ElementsChangedPostOp implements Runnable {
        Set<EID> addedIDs;
        Set<EID> removedIDs;
        boolean willUndo = false;

        ElementsChangedPostOp(Set<EID> addedIDs, Set<EID> removedIDs) {
            this.addedIDs = addedIDs;
            this.removedIDs = removedIDs;
        }

        @Override
        public void run() {
            Set<EID>[] ids = (Set<EID>[]) new Set[2];

            ids[0] = willUndo ? removedIDs : addedIDs;
            ids[1] = willUndo ? addedIDs : removedIDs;

            FLDocument.this.setIncrementalAddedRemoved(ids[0], ids[1]);
            // Toggled after each use, so consecutive runs alternate between do and undo order.
            willUndo = !willUndo;

            // The payload is a two-element array: index 0 holds the added IDs and index 1 the
            // removed IDs, already swapped for undo.
            NotificationCenter.defaultCenter().postNotification(new Notification("ELEMENTS_CHANGED", FLDocument.this, ids));
        }
    }

    /**
     * Mode 0 is a full layout and the only mode that clears needsLayout, clears deferredUpdate and
     * posts DID_LAYOUT. Mode 1 (frozen) runs the controller layout but leaves needsLayout set.
     * Mode 2 (display locked) skips the controller and only trims the selection against the graph.
     */
    private void layout(int layoutMode) {
        NotificationCenter.defaultCenter().postNotification(new Notification("WILL_LAYOUT", this));

        // -1 means no layout has run yet. It is treated as mode 0, so the first full layout does
        // not count as leaving a non-full mode.
        if (lastLayoutMode == -1) lastLayoutMode = 0;

        // A return to mode 0 after mode 1 or 2 forces a selectionChanged even if the selection set
        // is unchanged.
        final boolean leaveLayout = (layoutMode == 0 && (lastLayoutMode != 0));

        if (layoutMode != 2) {
            for (GraphElement element : graph.entities()) {
                EID eid = element.eid();

                // A failure on one entity is logged and skipped, so the remaining spinners still
                // get updated.
                try {
                    final boolean can = this.canAdjustConfidence(eid);
                    final AbstractShape shape = this.getCanvasComponent().shapeForKey(eid);
                    if (shape instanceof EntityShape) {
                        final EntityShape entityShape = (EntityShape) shape;
                        entityShape.setConfidenceSpinnerEnabled(can);
                    }
                } catch (Exception ex) {
                    System.out.println("Bad: " + eid);
                }
            }
        }

        if (layoutMode != 2) {
            // keepCopysetOnLayout is one-shot. It spares the copyset for this layout only.
            if (!keepCopysetOnLayout) FLApplication.myApp().clearCopyset();
            keepCopysetOnLayout = false;
        }

        FLDocumentController controller = myDocumentController();

        // The selection is rebuilt from selectionAfterLayout. If no candidate was set, the
        // selection ends up empty.
        selection.clear();

        if (selectionAfterLayout != null) {
            selection.addAll(selectionAfterLayout);
        }

        selectionAfterLayout = null;

        if (layoutMode != 2) {
            controller.layout(layoutShouldAnimate, layoutMode);
            layoutShouldAnimate = false;

            // Drops selected keys the controller did not display, such as elements outside the
            // hoist or inside collapsed groups.
            selection.retainAll(controller.displayedKeys());
        }
        else {
            HashSet<EID> visibleKeys = new HashSet<EID>();
            try {
                // When hoisted, only the hoisted group's children count as visible; otherwise the
                // top-level vertices do.
                appendToVisibleSet((hoistKey != null) ? graph.children(vertexForKey(hoistKey)) : graph.vertices(), visibleKeys);
            }
            catch (Exception ex) { }
            selection.retainAll(visibleKeys);
        }

        // ownCopysetOnLayout is also one-shot and is cleared whether or not this document holds
        // the copyset.
        if (ownCopysetOnLayout) {
            if (FLApplication.myApp().getCopysetDocument() == this) ownCopyset();
            controller.myWindow().giveFocusToCanvasComponent(true);
            ownCopysetOnLayout = false;
        }

        // selectionBeforeLayout is captured elsewhere before the change. It is cleared below, so
        // the comparison only spans one layout.
        if (leaveLayout || !ObjectUtils.same(selectionBeforeLayout, selection)) {
            selectionChanged();
        }

        setRenderWithFindShading(false);
        needsLayout = (layoutMode != 0);

        incrementalAdded = null;
        incrementalRemoved = null;
        hoistingInProgress = false;

        selectionBeforeLayout = null;

        renumberNotes();

        lastLayoutMode = layoutMode;

        if (layoutMode == 0) {
            deferredUpdate = false;
            NotificationCenter.defaultCenter().postNotification(new Notification("DID_LAYOUT", this));
        }
    }

    /**
     * Off the event thread, the layout is queued with invokeLater and has not happened when this
     * returns.
     */
    public void layoutIfNeeded() {
        if (needsLayout) {
            if (SwingUtilities.isEventDispatchThread()) {
                layout();
            }
            else {
                SwingUtilities.invokeLater(this::layout);
            }
        }
    }

    public void layoutIfNeeded(boolean animate) {
        if (needsLayout) {
            layoutShouldAnimate = animate;
            if (SwingUtilities.isEventDispatchThread()) {
                layout();
            }
            else {
                SwingUtilities.invokeLater(this::layout);
            }
        }
    }

    /**
     * Runs a mode-1 layout that leaves needsLayout set. It blocks until done, even off the event
     * thread, because it uses invokeAndWait. The current selection is kept as the candidate unless
     * one is already pending, so layout does not empty it.
     */
    public void layoutIfNeededButFrozen() {
        if (needsLayout) {
            layoutShouldAnimate = false;
            prepareForLayout();
            if (selectionAfterLayout == null) {
                selectionAfterLayout = new HashSet<EID>(selection);
            }
            if (SwingUtilities.isEventDispatchThread()) {
                layout(1);
            }
            else {
                try {
                    SwingUtilities.invokeAndWait(() -> layout(1));
                }
                catch (Exception ex) { }
            }
        }
    }

    /**
     * Animation requests are OR-ed, so a later non-animated request cannot cancel a pending
     * animated one. selectAfter replaces any earlier candidate, and null means nothing stays
     * selected after the layout. While the display is locked, a mode-2 layout runs at once and
     * synchronously instead of posting NEED_LAYOUT.
     */
    public void setNeedsLayout(boolean animate, Set<EID> selectAfter) {
        needsLayout = true;
        layoutShouldAnimate |= animate;
        selectionAfterLayout = selectAfter;
        if (displayLocked) {
            if (SwingUtilities.isEventDispatchThread()) {
                layout(2);
            }
            else {
                try {
                    SwingUtilities.invokeAndWait(() -> layout(2));
                }
                catch (Exception ex) { }
            }
        }
        else {
            NotificationCenter.defaultCenter().postNotification(new Notification("NEED_LAYOUT", this));
        }
    }

    public void setNeedsLayout(boolean animate) {
        setNeedsLayout(animate, new HashSet<>(selection()));
    }

    public boolean getNeedsLayout() {
        assert SwingUtilities.isEventDispatchThread();
        return needsLayout;
    }

    /**
     * Collects each vertex and its in- and out-edges, recursing only into expanded groups. Edges
     * shared by two vertices are added twice, but the set absorbs the duplicate.
     */
    private void appendToVisibleSet(Iterable<Vertex> vertices, HashSet<EID> visibleKeys) throws GroupRequiredException {
        for (Vertex v : vertices) {
            visibleKeys.add(v.eid());
            for (Edge e : graph.inEdges(v)) {
                visibleKeys.add(e.eid());
            }
            for (Edge e : graph.outEdges(v)) {
                visibleKeys.add(e.eid());
            }
            if (graph.isGroup(v) && !graph.isGroupCollapsed(v)) {
                appendToVisibleSet(graph.children(v), visibleKeys);
            }
        }
    }

    /**
     * While the display is locked, updates are only flagged. deferredUpdate is cleared only by a
     * mode-0 layout.
     */
    public void update(RKey key) {
        if (displayLocked) {
            deferredUpdate = true;
        }
        else {
            myDocumentController().update(key);
        }
    }

    public void updateAll() {
        if (displayLocked) {
            deferredUpdate = true;
        }
        else {
            myDocumentController().updateAll();
        }
    }

    public void clear() {
        prepareForLayout();
        // The old selection is snapshotted before clearing so the edit can restore it on undo and
        // the post-operation can report it as removed.
        HashSet<EID> oldSel = new HashSet<EID>(selection);
        DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.clear.all"), oldSel, null, false);
        graph.clear(edit);
        selection.clear();
        // The seeding is recorded in the same edit, so one undo reverts both the clear and the
        // seed.
        monkey.seedGraph(edit);
        // end() must come before addUndoableEdit, which asserts that compound edits are no longer
        // in progress.
        edit.end();
        addUndoableEdit(edit);
        edit.setPostOperation(new ElementsChangedPostOp(null, oldSel));
        edit.doPostOp();

        setNeedsLayout(false, null);
    }

    /**
     * While pendingUndoableEdits is non-null, edits are queued there instead of going to the undo
     * system.
     */
    public void addUndoableEdit(UndoableEdit edit) {
        assert !((edit instanceof CompoundEdit) && (((CompoundEdit) edit).isInProgress())) : "Be sure to call edit.end() first. \npEdit of " + edit.getClass() + " inProgress=" + (((CompoundEdit) edit).isInProgress());
        if (pendingUndoableEdits != null) {
            pendingUndoableEdits.add(edit);
        }
        else {
            getUndoSystem().undoableEditHappened(new UndoableEditEvent(this, edit));
        }
    }

    public void addUndoableEdit(Object source, UndoableEdit edit) {
        assert !((edit instanceof CompoundEdit) && (((CompoundEdit) edit).isInProgress())) : "Be sure to call edit.end() first. \npEdit of " + edit.getClass() + " inProgress=" + (((CompoundEdit) edit).isInProgress());
        if (pendingUndoableEdits != null) {
            pendingUndoableEdits.add(edit);
        }
        else {
            getUndoSystem().undoableEditHappened(new UndoableEditEvent(source, edit));
        }
    }

    public Edge edgeForKey(RKey key) {
        return graph.edgeForEID(GraphUtils.eidForKey(key));
    }

    public Vertex vertexForKey(RKey key) {
        return graph.vertexForEID(GraphUtils.eidForKey(key));
    }

    public Vertex groupForKey(RKey key) {
        return graph.groupForEID(GraphUtils.eidForKey(key));
    }

    public Vertex entityForKey(RKey key) {
        return graph.entityForEID(GraphUtils.eidForKey(key));
    }

    public GraphElement elementForKey(RKey key) {
        return graph.elementForEID(GraphUtils.eidForKey(key));
    }

    public Vertex junctorForKey(RKey key) {
        return graph.junctorForEID(GraphUtils.eidForKey(key));
    }

    public boolean isEdge(RKey key) {
        return (edgeForKey(key) != null);
    }

    public boolean isBackEdge(RKey key) {
        Edge e = edgeForKey(key);
        return (e != null) && graph.isBackEdge(e);
    }

    public boolean isVertex(RKey key) {
        return (vertexForKey(key) != null);
    }

    public boolean isGroup(RKey key) {
        return (groupForKey(key) != null);
    }

    public boolean isEntity(RKey key) {
        return (entityForKey(key) != null);
    }

    public boolean isJunctor(RKey key) {
        return (junctorForKey(key) != null);
    }

    /**
     * The check runs lazily, only after selectionChanged has set the flag. A vertex stays selected
     * if it is not hidden in a collapsed group and, when hoisted, descends from the hoisted group.
     * An edge stays selected if its endpoints' collapse proxies differ, so an edge wholly inside
     * one collapsed group is dropped, and, when hoisted, if either endpoint descends from the
     * hoisted group. A GroupRequiredException leaves the element marked invisible, so it is
     * removed.
     */
    private void validateSelection() {
        if (selectionNeedsValidation) {
            HashSet<EID> excise = new HashSet<EID>();
            Vertex expansion = (hoistKey != null) ? vertexForKey(hoistKey) : null;
            for (EID eid : selection) {
                boolean visible = false;
                if (isVertex(eid)) {
                    Vertex v = graph.vertexForEID(eid);
                    if (!graph.isHiddenInCollapse(v)) {
                        if (expansion != null) {
                            try {
                                visible = graph.vertexDescendsFromGroup(v, expansion);
                            }
                            catch (GroupRequiredException ex1) {
                            }
                        }
                        else {
                            visible = true;
                        }
                    }
                }
                else if (isEdge(eid)) {
                    Edge e = graph.edgeForEID(eid);
                    Vertex a = graph.collapseProxy(graph.source(e));
                    Vertex b = graph.collapseProxy(graph.target(e));
                    if (a != b) {
                        if (hoistKey != null) {
                            try {
                                visible = graph.vertexDescendsFromGroup(a, expansion) || graph.vertexDescendsFromGroup(b, expansion);
                            }
                            catch (GroupRequiredException ex1) {
                            }
                        }
                        else {
                            visible = true;
                        }
                    }
                }

                if (!visible) excise.add(eid);
            }
            selection.removeAll(excise);
            selectionNeedsValidation = false;
        }
    }

    public Set<EID> selection() {
        validateSelection();
        // The selection is validated first. Use selectionCopy for a set that can be kept or
        // modified.
        return immutableSelection;
    }

    public Set<EID> selectionCopy() {
        validateSelection();
        return new HashSet<EID>(selection);
    }

    /**
     * The candidate for after the next layout wins over the current selection when one is set.
     */
    public Set<EID> pendingSelection() {
        if (selectionAfterLayout != null) {
            return new HashSet<EID>(selectionAfterLayout);
        }
        else {
            return selection();
        }
    }

    public boolean isSelected(EID eid) {
        assert eid != null;
        return selection().contains(eid);
    }

    /**
     * The loop iterates a copy because it removes from the live set. Deselection fires one
     * selectionChanged. Each newly added element fires its own through addToSelection. If a layout
     * is pending, the result becomes the candidate, because layout rebuilds the selection from it.
     */
    public void setSelection(Set<EID> newSelection) {
        boolean ok = false;
        FLDocumentController controller = myDocumentController();
        for (EID eid : selectionCopy()) {
            if (!newSelection.contains(eid)) {
                if (!displayLocked) controller.setSelected(eid, false);
                selection.remove(eid);
                ok = true;
            }
        }

        if (ok) {
            selectionChanged();
        }

        for (EID e : newSelection) {
            addToSelection(e);
        }

        validateSelection();

        if (needsLayout) {
            selectionAfterLayout = new HashSet<EID>(selection);
        }
    }

    public void setSelection(EntityClass ec) {
        Set<EID> entityKeys = new HashSet<EID>();

        for (Vertex v : graph.entities()) {
            if (ObjectUtils.same(graph.getEntityClass(v), ec)) entityKeys.add(v.eid());
        }

        setSelection(entityKeys);
    }

    public void setSelection(EID eid) {
        assert eid != null;
        clearSelection();
        addToSelection(eid);

        if (needsLayout) {
            selectionAfterLayout = new HashSet<EID>(selection);
        }
    }

    public boolean hasSelection() {
        return !selection.isEmpty();
    }

    public void setSelected(EID eid, boolean yn) {
        assert eid != null;
        if (yn) {
            addToSelection(eid);
        }
        else {
            removeFromSelection(eid);
        }
    }

    public void clearSelection() {
        boolean ok = false;
        FLDocumentController controller = myDocumentController();
        for (EID eid : selectionCopy()) {
            if (!displayLocked) controller.setSelected(eid, false);
            selection.remove(eid);
            ok = true;
        }
        if (ok) {
            selectionChanged();
        }
    }

    public void selectAll() {
        final Set<EID> allKeys = new HashSet<EID>();
        for (GraphElement e: graph.elements()) {
            if (inHoist(e)) allKeys.add(e.eid());
        }
        setSelection(allKeys);
    }

    public void toggleSelection(EID eid) {
        assert eid != null;
        if (isSelected(eid)) {
            removeFromSelection(eid);
        }
        else {
            addToSelection(eid);
        }
    }

    /**
     * Clicking an already selected element deselects it. Otherwise every selected non-group
     * element is connected to key. One failure posts a warning but does not stop the other
     * connections.
     */
    public void connectSelection(EID key) {
        assert key != null;
        if (isSelected(key)) {
            removeFromSelection(key);
        }
        else {
            boolean didAnything = false;
            prepareForLayout();
            Set<EID> createdEdges = new HashSet<EID>();
            DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.connect"), null, createdEdges);
            for (EID eid : selection()) {
                if (!isGroup(eid)) {
                    try {
                        GraphElement source = graph.elementForEID(eid);
                        GraphElement target = graph.elementForEID(key);
                        graph.connect(source, target, createdEdges, edit);
                        didAnything = true;
                        // Source IDs join the created edges so that layout selects and animates
                        // them along with the new edges.
                        createdEdges.add(eid);
                    }
                    catch (NotConnectableException ex) {
                        myDocumentController().setWarning("fl.warning.non.connectable");
                    }
                    catch (WouldCreateCycleException ignored) {
                        myDocumentController().setWarning("fl.warning.cycles");
                    }
                    catch (WouldCreateParallelEdgeException ignored) {
                        myDocumentController().setWarning("fl.warning.parallel.edges");
                    }
                }
            }
            if (didAnything) {
                createdEdges.add(key);
                performOperate(edit);
                edit.end();
                addUndoableEdit(edit);
                edit.setPostOperation(new ElementsChangedPostOp(createdEdges, null));
                edit.doPostOp();
                setNeedsLayout(true, createdEdges);
            }
            else {
                addToSelection(key);
            }
        }
    }

    public void addToSelection(EID eid) {
        assert eid != null;
        if (!selection.contains(eid)) {
            selection.add(eid);
            if (!displayLocked) myDocumentController().setSelected(eid, true);

            selectionChanged();
        }
    }

    public void removeFromSelection(EID eid) {
        assert eid != null;
        if (selection.contains(eid)) {
            selection.remove(eid);
            if (!displayLocked) myDocumentController().setSelected(eid, false);
            selectionChanged();
        }
    }

    private void selectionChanged() {
        selectionNeedsValidation = true;
        NotificationCenter.defaultCenter().postNotification(new Notification("SELECTION_CHANGED", this));
    }

    /**
     * A longer coalescing delay batches the many SELECTION_CHANGED notifications of a
     * multi-select. endMultiselect restores the 0.1 delay and posts one final change.
     */
    public void beginMultiselect() {
        multiSelectInProgress = true;
        selectionChangedObserver.setDelay(0.5);
    }

    public void endMultiselect() {
        selectionChangedObserver.setDelay(0.1);
        multiSelectInProgress = false;
        selectionChanged();
    }

    public boolean multiSelectInProgress() {
        return multiSelectInProgress;
    }

    /**
     * Returns null unless exactly one element is selected.
     */
    @Nullable
    public EID singleSelectedElement() {
        EID eid = null;
        if (selection.size() == 1) {
            eid = CollectionUtils.firstItem(selection);
        }
        return eid;
    }

    @Nullable
    public Rect2 selectionBounds() {
        return myDocumentController().selectionBounds();
    }

    public boolean entityInSelection() {
        for (EID k: selection) if (isEntity(k)) return true;
        return false;
    }

    public void modifySelection(int direction, boolean trim) {
        selectionModifier.modifySelection(direction, trim);
    }

    public void setLayoutIncrementally(boolean newLayoutIncremental) {
        if (layoutIncremental != newLayoutIncremental) {
            layoutIncremental = newLayoutIncremental;
            // Turning incremental layout off forces a full animated relayout.
            if (!layoutIncremental) setNeedsLayout(true);
        }
    }

    public boolean isLayoutIncrementally() {
        return layoutIncremental;
    }

    /**
     * Hoisting always gets a non-incremental layout.
     */
    public boolean shouldLayoutIncrementally() {
        return layoutIncremental && !hoistingInProgress;
    }

    public boolean isIncrementallyAdded(EID eid) {
        return (incrementalAdded != null) && incrementalAdded.contains(eid);
    }

    public boolean isIncrementallyRemoved(EID eid) {
        return (incrementalRemoved != null) && incrementalRemoved.contains(eid);
    }

    private void setIncrementalAddedRemoved(Set<EID> addedIDs, Set<EID> removedIDs) {
        if (addedIDs == null || !shouldLayoutIncrementally()) {
            incrementalAdded = addedIDs;
        }
        else {
            // also count the upstream endpoint of each added edge as added
            HashSet<EID> toAnimate = new HashSet<EID>(addedIDs);
            for (EID eid : addedIDs) {
                if (isEdge(eid)) {
                    Edge e = graph.edgeForEID(eid);
                    // For a back edge the target is the upstream end, so it is animated instead of
                    // the source.
                    if (isBackEdge(eid)) {
                        GraphElement t = graph.target(e);
                        if (!toAnimate.contains(t.eid())) toAnimate.add(t.eid());
                    }
                    else {
                        GraphElement s = graph.source(e);
                        if (!toAnimate.contains(s.eid())) toAnimate.add(s.eid());
                    }
                }
            }
            incrementalAdded = toAnimate;
        }
        incrementalRemoved = removedIDs;
    }

}
