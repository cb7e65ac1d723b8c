package com.lannetia.app;
import com.lorrerel.ObjectUtils;
import com.lorrerel.RKey;
import com.lorrerel.app.RDocument;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.GraphUtils;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.graphics.AWT;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.ui.RMenuItem;
import com.lorrerel.ui.RPopupMenu;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.decisiongraph.DecisionGraphOperatorFamily;
import com.lannetia.display.GraphDisplayList;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.logicgraph.operator.OperatorMenuItem;
import com.lannetia.logicgraph.operator.VertexOperator;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import org.jetbrains.annotations.Nullable;

/**
 * Document for a decision graph. Setting changes go through a DocumentEdit so they can be undone.
 * Most setters call prepareForLayout first and call setNeedsLayout only when something actually
 * changed.
 */
public class FLDocument extends RDocument<FLDocument, FLDocumentController, FLDocumentWindow, EID> {
  private DecisionGraph graph;

  private LayoutEngine.Orientation orientation;
  private LayoutEngine.Bias bias;

  private DomainManager domainManager;

  private boolean edgeAnnotationsVisible;
  private boolean entityIDVisible;

  private boolean annotationToBrowse;

  private Set<EID> selection;
  private ResourceBundle bndl = FLRes.r.getBundle();

  private class ElementsChangedPostOp implements Runnable {
    Set<EID> addedIDs;
    Set<EID> removedIDs;
    // Flips on every run so the same operation serves both redo and undo.
    boolean willUndo = false;

    ElementsChangedPostOp(Set<EID> addedIDs, Set<EID> removedIDs) {
      this.addedIDs = addedIDs;
      this.removedIDs = removedIDs;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
      // Slot 0 holds the IDs reported as added and slot 1 those reported as removed. The first run
      // uses the sets as given, and every later run swaps them. Either slot can be null, because
      // junctor insertion passes null for removedIDs.
      Set[] addedAndRemoved = new Set[2];
      addedAndRemoved[0] = willUndo ? removedIDs : addedIDs;
      addedAndRemoved[1] = willUndo ? addedIDs : removedIDs;
      setIncrementalAddedRemoved(addedAndRemoved[0], addedAndRemoved[1]);
      // Flipping after the array is built does not change what this run posts; it only reverses
      // the next run.
      willUndo = !willUndo;
      NotificationCenter.defaultCenter().postNotification(
        new Notification("ELEMENTS_CHANGED", FLDocument.this, addedAndRemoved)
      );
    }
  }

  private JPopupMenu edgeMenu;
  private NotificationObserver edgeMenuObserver;
  private JPopupMenu backEdgeMenu;
  private JPopupMenu junctorMenu;
  private NotificationObserver junctorMenuObserver;

  private class EdgeMenuItem extends RMenuItem {
    public EdgeMenuItem(String text, double weight) {
      super(text, true);
      this.weight = weight;
    }

    public double getWeight() {
      return weight;
    }

    private double weight;
  }

  /**
   * Sets weight visibility on every edge in setIDs. IDs that are not edges are skipped, or throw
   * when editOnly is true. An undo entry is recorded, layout is marked stale and
   * EDGE_WEIGHT_CHANGED is posted only if at least one edge changed. An empty set, or one whose
   * edges all already match, leaves the undo history untouched.
   */
  public void setCollectionEdgeWeightVisible(Set<EID> setIDs, boolean editOnly, boolean weightVisible)
    throws UnknownAttributeException
  {
    prepareForLayout();

    DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.edge.weights.visible"));

    boolean changed = false;
    for (EID eid : setIDs) {
      Edge e = edgeForKey(eid);

      if (e != null) {
        if (graph.getEdgeWeightVisible(e) != weightVisible) {
          graph.setEdgeWeightVisible(e, weightVisible, edit);
          changed = true;
        }
      }
      else if (editOnly) {
        throw new UnknownAttributeException("weightVisible");
      }
    }

    // The edit is ended and registered, and layout is flagged, before the notification goes out.
    // Observers therefore see the change already on the undo stack.
    if (changed) {
      edit.setNotification("EDGE_WEIGHT_CHANGED");
      edit.end();

      addUndoableEdit(edit);
      setNeedsLayout(true);

      edit.doNotification();
    }
  }

  /**
   * With editOnly false, non-edge IDs are skipped rather than thrown, so this catch only satisfies
   * the checked exception.
   */
  public void setSelectionEdgeAnnotationVisible(boolean visible) {
    try {
      setCollectionEdgeAnnotationVisible(selection(), false, visible);
    }
    catch (UnknownAttributeException e) {
    }
  }

  /**
   * Same rules as setCollectionEdgeWeightVisible, applied to the per-edge annotation flag; posts
   * EDGE_ANNOTATION_CHANGED.
   */
  public void setCollectionEdgeAnnotationVisible(Set<EID> setIDs, boolean editOnly, boolean annotationVisible)
    throws UnknownAttributeException
  {
    prepareForLayout();

    DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.edge.annotations.visible"));

    boolean changed = false;
    for (EID eid : setIDs) {
      Edge e = edgeForKey(eid);

      if (e != null) {
        if (graph.getEdgeNoteVisible(e) != annotationVisible) {
          graph.setEdgeNoteVisible(e, annotationVisible, edit);
          changed = true;
        }
      }
      else if (editOnly) {
        throw new UnknownAttributeException("annotationVisible");
      }

    }

    if (changed) {
      edit.setNotification("EDGE_ANNOTATION_CHANGED");
      edit.end();

      addUndoableEdit(edit);
      setNeedsLayout(true);

      edit.doNotification();
    }
  }

  /**
   * Built lazily and cached. The observer is registered once, and any entity menu notification
   * drops the cache. The next call then rebuilds the menu with the domain manager's current entity
   * items.
   */
  public JPopupMenu getEdgeMenu() {
    if (edgeMenuObserver == null) {
      edgeMenuObserver = notification -> edgeMenu = null;

      domainManager.addEntityMenuObserver(edgeMenuObserver);
    }

    if (edgeMenu == null) {
      edgeMenu = new RPopupMenu();

      RMenuItem mi;
      mi = new RMenuItem(bndl.getString("fl.command.show.edge.annotations"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionEdgeAnnotationVisible(true);
        }
      });
      edgeMenu.add(mi);

      mi = new RMenuItem(bndl.getString("fl.command.hide.edge.annotations"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionEdgeAnnotationVisible(false);
        }
      });
      edgeMenu.add(mi);

      edgeMenu.addSeparator();

      mi = new RMenuItem(bndl.getString("fl.command.show.edge.weights"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionEdgeWeightVisible(true);
        }
      });
      edgeMenu.add(mi);

      mi = new RMenuItem(bndl.getString("fl.command.hide.edge.weights"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionEdgeWeightVisible(false);
        }
      });
      edgeMenu.add(mi);

      edgeMenu.addSeparator();

      mi = new RMenuItem(bndl.getString("fl.command.show.sel.user.defined.attributes"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionUserDefinedAttrsVisible(true);
        }
      });
      edgeMenu.add(mi);

      mi = new RMenuItem(bndl.getString("fl.command.hide.sel.user.defined.attributes"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionUserDefinedAttrsVisible(false);
        }
      });
      edgeMenu.add(mi);

      // Shared by the three weight items. The cast holds because this listener is only attached to
      // EdgeMenuItem instances.
      ActionListener edgeWeightActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          EdgeMenuItem mi = (EdgeMenuItem)e.getSource();
          setSelectionEdgeWeight(mi.getWeight());
        }
      };

      edgeMenu.addSeparator();

      // This disabled item serves as a heading for the indented weight choices below.
      mi = new RMenuItem(bndl.getString("fl.command.set.edge.weight"), true);
      mi.setEnabled(false);
      edgeMenu.add(mi);

      // The weights offered are +1, 0 and -1.
      mi = new EdgeMenuItem("+ " + bndl.getString("fl.positive"), 1.0);
      AWT.setMenuItemIndent(mi, 1);
      mi.addActionListener(edgeWeightActionListener);
      edgeMenu.add(mi);

      mi = new EdgeMenuItem("0 " + bndl.getString("fl.neutral"), 0);
      AWT.setMenuItemIndent(mi, 1);
      mi.addActionListener(edgeWeightActionListener);
      edgeMenu.add(mi);

      mi = new EdgeMenuItem("- " + bndl.getString("fl.negative"), -1.0);
      AWT.setMenuItemIndent(mi, 1);
      mi.addActionListener(edgeWeightActionListener);
      edgeMenu.add(mi);

      edgeMenu.addSeparator();

      // These entity items are why the menu must be rebuilt when the domain manager notifies.
      getDomainManager().addCreateEntityMenuItems(edgeMenu, false);

      edgeMenu.addSeparator();

      ActionListener junctorOperatorActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Junctor insertion is refused when checkNotCrippled returns false.
          if (FLApplication.checkNotCrippled()) {
            OperatorMenuItem mi = (OperatorMenuItem)e.getSource();
            insertSelectionJunctor(mi.getOperator());
          }
        }
      };

      JMenu insertJunctorMenu = new JMenu(bndl.getString("fl.command.insert.junctor"));
      edgeMenu.add(insertJunctorMenu);

      for (VertexOperator operator : DecisionGraphOperatorFamily.VERTEX_OPERATORS) {
        OperatorMenuItem operatorMenuItem  = new OperatorMenuItem(operator);
        operatorMenuItem.addActionListener(junctorOperatorActionListener);
        AWT.setMenuItemIndent(operatorMenuItem, 1);
        insertJunctorMenu.add(operatorMenuItem);
      }

    }
    return edgeMenu;
  }

  /**
   * Unlike the edge menu, this one has no entity items, no junctor insertion and no observer. It
   * is built once and kept.
   */
  public JPopupMenu getBackEdgeMenu() {
    if (backEdgeMenu == null) {
      backEdgeMenu = new RPopupMenu();

      RMenuItem mi;
      mi = new RMenuItem(bndl.getString("fl.command.show.edge.annotations"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionEdgeAnnotationVisible(true);
        }
      });
      backEdgeMenu.add(mi);

      mi = new RMenuItem(bndl.getString("fl.command.hide.edge.annotations"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionEdgeAnnotationVisible(false);
        }
      });
      backEdgeMenu.add(mi);

      backEdgeMenu.addSeparator();

      mi = new RMenuItem(bndl.getString("fl.command.show.edge.weights"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionEdgeWeightVisible(true);
        }
      });
      backEdgeMenu.add(mi);

      mi = new RMenuItem(bndl.getString("fl.command.hide.edge.weights"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionEdgeWeightVisible(false);
        }
      });
      backEdgeMenu.add(mi);

      backEdgeMenu.addSeparator();

      mi = new RMenuItem(bndl.getString("fl.command.show.sel.user.defined.attributes"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionUserDefinedAttrsVisible(true);
        }
      });
      backEdgeMenu.add(mi);

      mi = new RMenuItem(bndl.getString("fl.command.hide.sel.user.defined.attributes"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionUserDefinedAttrsVisible(false);
        }
      });
      backEdgeMenu.add(mi);

      ActionListener edgeWeightActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          EdgeMenuItem mi = (EdgeMenuItem)e.getSource();
          setSelectionEdgeWeight(mi.getWeight());
        }
      };

      backEdgeMenu.addSeparator();

      mi = new RMenuItem(bndl.getString("fl.command.set.edge.weight"), true);
      mi.setEnabled(false);
      backEdgeMenu.add(mi);

      mi = new EdgeMenuItem("+ " + bndl.getString("fl.positive"), 1.0);
      AWT.setMenuItemIndent(mi, 1);
      mi.addActionListener(edgeWeightActionListener);
      backEdgeMenu.add(mi);

      mi = new EdgeMenuItem("0 " + bndl.getString("fl.neutral"), 0);
      AWT.setMenuItemIndent(mi, 1);
      mi.addActionListener(edgeWeightActionListener);
      backEdgeMenu.add(mi);

      mi = new EdgeMenuItem("- " + bndl.getString("fl.negative"), -1.0);
      AWT.setMenuItemIndent(mi, 1);
      mi.addActionListener(edgeWeightActionListener);
      backEdgeMenu.add(mi);
    }
    return backEdgeMenu;
  }

  public boolean isAnnotationsSetToBrowse() {
    return annotationToBrowse;
  }

  public void setAnnotationsToBrowse(boolean aValue) {
        if (aValue != annotationToBrowse) {
      DocumentEdit edit = new DocumentEdit(annotationToBrowse
        ? bndl.getString("fl.command.browse.annotation")
        : bndl.getString("fl.command.edit.annotation"));

      edit.setNeedsSyncControls();

      // The string matches the field name annotationToBrowse; keep the two in step. This toggle
      // neither prepares nor flags layout.
      edit.addEdit(new DocumentFieldEdit<Boolean>("annotationToBrowse", aValue));

      edit.end();

      addUndoableEdit(edit);
    }
  }

  /**
   * A row-note attribute is always editable. An edge is editable only while its annotation is
   * shown, through either the global flag or its own. Anything else is not editable.
   */
  public boolean canElementHaveEditableAnnotation(RKey key) {
    if (key instanceof AID && ObjectUtils.same(((AID)key).key(), "row-note")) {
      return true;
    }
    else if (isEdge(key)) {
      return isEdgeAnnotationVisibleForEID(GraphUtils.eidForKey(key));
    }
    else {
      return false;
    }
  }

  public boolean canElementPartHaveEditableAnnotation(RKey key) {
    if (isEdge(key) && GraphDisplayList.keyIsEditableAnnotation(key)) {
      return isEdgeAnnotationVisibleForEID(GraphUtils.eidForKey(key));
    }
    else {
      return false;
    }
  }

  public boolean isEdgeAnnotationVisible() {
    return edgeAnnotationsVisible;
  }

  /**
   * The document-wide flag overrides the per-edge setting. With it on, every ID reports visible,
   * even one that is not an edge.
   */
  public boolean isEdgeAnnotationVisibleForEID(EID edgeID) {
    return edgeAnnotationsVisible || getEdgeAnnotationVisibleForEID(edgeID);
  }

  public boolean isEdgeAnnotationVisibleForElement(GraphElement e) {
    return edgeAnnotationsVisible || getEdgeAnnotationVisibleForElement(e);
  }

  public boolean getEdgeAnnotationVisibleForEID(EID edgeID) {
    return getEdgeAnnotationVisibleForElement(graph.elementForEID(edgeID));
  }

  /**
   * Null and non-edge elements report false.
   */
  public boolean getEdgeAnnotationVisibleForElement(GraphElement element) {
    if (element != null && element instanceof Edge) {
      Edge e = (Edge)element;
      return graph.getEdgeNoteVisible(e);
    }
    else {
      return false;
    }
  }

  /**
   * prepareForLayout runs even when the value is unchanged and no edit is recorded.
   */
  public void setEdgeAnnotationVisible(boolean aValue) {
    prepareForLayout();

        if (aValue != edgeAnnotationsVisible) {
      DocumentEdit edit = new DocumentEdit(aValue
        ? bndl.getString("fl.command.show.edge.annotations")
        : bndl.getString("fl.command.hide.edge.annotations"));

      edit.setNeedsSyncControls();

      edit.addEdit(new DocumentFieldEdit<Boolean>("edgeAnnotationsVisible", aValue));

      edit.setNotification("EDGE_ANNOTATION_CHANGED");

      edit.end();

      addUndoableEdit(edit);
      setNeedsLayout(true);

      edit.doNotification();
    }
  }

  public LayoutEngine.Orientation getOrientation() {
    return orientation;
  }

  public void setOrientation(LayoutEngine.Orientation aValue) {
    prepareForLayout();

        if (orientation != aValue) {
      DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.orientation"));

      edit.setNeedsSyncControls();

      edit.addEdit(new DocumentFieldEdit<LayoutEngine.Orientation>("orientation", aValue));

      edit.end();

      addUndoableEdit(edit);
      setNeedsLayout(true);
    }
  }

  public LayoutEngine.Bias getBias() {
    return bias;
  }

  public void setBias(LayoutEngine.Bias aValue) {
    prepareForLayout();

        if (bias != aValue) {
      DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.bias"));

      edit.setNeedsSyncControls();

      edit.addEdit(new DocumentFieldEdit<LayoutEngine.Bias>("bias", aValue));

      edit.end();

      addUndoableEdit(edit);
      setNeedsLayout(true);
    }
  }

  /**
   * Returns null when eid is not a junctor.
   */
  @Nullable
  public VertexOperator junctorOperator(EID eid) {
    VertexOperator operator = null;

    Vertex j = junctorForKey(eid);
    if (j != null) {
      operator = (VertexOperator)graph.getForwardOperator(j);
    }

    return operator;
  }

  public void setSelectionJunctorOperator(VertexOperator operator) {
    try {
      setCollectionJunctorOperator(selection(), false, operator);
    }
    catch (UnknownAttributeException e) {
    }
  }

  public void setCollectionJunctorOperator(Set<EID> setIDs, boolean editOnly, VertexOperator operator)
    throws UnknownAttributeException
  {
    prepareForLayout();

    DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.junctor.operator"));

    boolean changed = false;
    for (EID eid : setIDs) {
      Vertex j = junctorForKey(eid);

      if (j != null) {
        if (ObjectUtils.different(graph.getForwardOperator(j), operator)) {
          graph.setForwardOperator(j, operator, edit);
          changed = true;
        }
      }
      else if (editOnly) {
        throw new UnknownAttributeException("operator");
      }
    }

    if (changed) {
      edit.setNotification("OPERATOR_CHANGED");

      // performOperate runs before edit.end(), so whatever it records joins the same undo step as
      // the operator change.
      performOperate(edit);

      edit.end();

      addUndoableEdit(edit);
      setNeedsLayout(true);

      edit.doNotification();
    }
  }

  /**
   * Inserts a junctor with the given operator into each selected edge; non-edge IDs are skipped.
   * addedElements collects the new element IDs for the post-op notification and the incremental
   * layout. With no edge selected, nothing is recorded.
   */
  private void insertSelectionJunctor(VertexOperator operator) {
    prepareForLayout();

    DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.insert.junctor"));

    HashSet<EID> addedElements= new HashSet<EID>();

    boolean changed = false;
    for (EID eid : selection) {
      Edge e = edgeForKey(eid);

      if (e != null) {
        Vertex j = graph.insertJunctor(e, addedElements, edit);
        graph.setForwardOperator(j, operator, edit);
        changed = true;
      }
    }

    if (changed) {
      performOperate(edit);
      edit.end();
      addUndoableEdit(edit);
      // The post-op is attached after the edit is registered. doPostOp then gives it its first,
      // forward pass, which announces addedElements as added. Its next run reports them as
      // removed.
      edit.setPostOperation(new ElementsChangedPostOp(addedElements, null));
      edit.doPostOp();
      setNeedsLayout(true, addedElements);
    }
  }

  /**
   * Same steps as insertSelectionJunctor for one given edge. There is no selection lookup, so an
   * edit is always recorded.
   */
  public void insertJunctor(Edge e, VertexOperator operator) {
    prepareForLayout();

    DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.insert.junctor"));
    HashSet<EID> addedElements= new HashSet<EID>();
    Vertex j = graph.insertJunctor(e, addedElements, edit);
    graph.setForwardOperator(j, operator, edit);
    performOperate(edit);
    edit.end();
    addUndoableEdit(edit);
    edit.setPostOperation(new ElementsChangedPostOp(addedElements, null));
    edit.doPostOp();
    setNeedsLayout(true, addedElements);
  }

  public VertexOperator getDefaultJunctorOperator() {
    return graph.defaultJunctorOperator();
  }

  /**
   * Only syncs controls; no layout is prepared or flagged.
   */
  public void setDefaultJunctorOperator(VertexOperator operator) {
    DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.default.junctor.operator"), false);
    edit.setNeedsSyncControls();
    graph.setDefaultJunctorOperator(operator, edit);
    edit.end();
    addUndoableEdit(edit);
  }

  /**
   * Cached like the edge menu and dropped on the same entity menu notifications.
   */
  public JPopupMenu getJunctorMenu() {
    if (junctorMenuObserver == null) {
      junctorMenuObserver = notification -> junctorMenu = null;

      domainManager.addEntityMenuObserver(junctorMenuObserver);
    }

    if (junctorMenu == null) {
      ActionListener operatorActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (FLApplication.checkNotCrippled()) {
            OperatorMenuItem mi = (OperatorMenuItem)e.getSource();
            setSelectionJunctorOperator(mi.getOperator());
          }
        }
      };

      junctorMenu = new RPopupMenu();

      RMenuItem mi;
      mi = new RMenuItem(bndl.getString("fl.command.show.sel.user.defined.attributes"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionUserDefinedAttrsVisible(true);
        }
      });
      junctorMenu.add(mi);

      mi = new RMenuItem(bndl.getString("fl.command.hide.sel.user.defined.attributes"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionUserDefinedAttrsVisible(false);
        }
      });
      junctorMenu.add(mi);

      junctorMenu.addSeparator();

      mi = new RMenuItem(bndl.getString("fl.command.set.junctor.operator"), true);
      mi.setEnabled(false);
      junctorMenu.add(mi);

      for (VertexOperator operator : DecisionGraphOperatorFamily.VERTEX_OPERATORS) {
        mi = new OperatorMenuItem(operator);
        mi.addActionListener(operatorActionListener);
        AWT.setMenuItemIndent(mi, 1);
        junctorMenu.add(mi);
      }

      junctorMenu.addSeparator();

      getDomainManager().addCreateEntityMenuItems(junctorMenu, false);
    }
    return junctorMenu;
  }

  public boolean isEntityIDVisible() {
    return entityIDVisible;
  }

  public void setEntityIDVisible(boolean aValue) {
    prepareForLayout();

        if (aValue != entityIDVisible) {
      DocumentEdit edit = new DocumentEdit(aValue
        ? bndl.getString("fl.command.show.entity.id")
        : bndl.getString("fl.command.hide.entity.id"));

      edit.setNeedsSyncControls();

      edit.addEdit(new DocumentFieldEdit<Boolean>("entityIDVisible", aValue));

      // Type IDs are only added when showing them, and hiding leaves existing IDs in place. The
      // added IDs sit in the same edit as the flag, so both undo together.
      if (aValue) {
        graph.addTypeIDIfNeeded("entity", edit);
      }

      edit.setNotification("ENTITY_ID_CHANGED");

      edit.end();

      addUndoableEdit(edit);
      setNeedsLayout(true);

      edit.doNotification();
    }
  }

  /**
   * Returns 0 when eid is not an entity.
   */
  public int typeIDForElement(EID eid) {
    Vertex e = entityForKey(eid);

    return (e != null ? graph.getTypeID(e) : 0);
  }

  public void regenerateEntityIDs() {
    prepareForLayout();

    DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.regenerate.entity.ids"));

    // Nothing is recorded or announced when regeneration reports no change.
    if (graph.regenerateTypeID("entity", edit)) {
      edit.setNotification("ENTITY_ID_CHANGED");

      edit.end();

      addUndoableEdit(edit);
      setNeedsLayout(true);

      edit.doNotification();
    }
  }

  /**
   * A plain field, not routed through DocumentEdit, so changes are not undoable and post no
   * notification; defaults to true.
   */
  private boolean connectViaEntityIDAsSuccessor = true;
  public boolean getConnectViaEntityIDAsSuccessor() {
    return connectViaEntityIDAsSuccessor;
  }

  public void setConnectViaEntityIDAsSuccessor(boolean aValue) {
    connectViaEntityIDAsSuccessor = aValue;
  }

}
