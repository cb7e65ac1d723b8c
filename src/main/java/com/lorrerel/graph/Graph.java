package com.lorrerel.graph;

import com.lorrerel.Attributes;
import com.lorrerel.xml.XML;
import com.lorrerel.xml.XMLElementOutput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A directed graph whose vertices may be groups that hold other vertices. Every change takes an
 * UndoableEdit (or null) that receives an edit to undo it. Between beginOverlay and
 * rollbackOverlay or commitOverlay all changes are logged in the overlay instead, so the overlay
 * can be dropped or handed to an edit as a whole.
 */
public class Graph extends AbstractGraph implements XMLElementOutput {
  /** Renumbers EIDs for output, for example to compare two graphs. */
  public interface EIDRemap {
    EID remap(EID eid);
  }

  /**
   * Keeps each EID as it is.
   */
  public static final EIDRemap neutralRemap = new EIDRemap() {
    public EID remap(EID eid) {
      return eid;
    }
  };

  private static final String GRAPH_TAG = "graph";
  private static final String VERTEX_TAG = "vertex";
  private static final String EDGE_TAG = "edge";
  private static final String EID_ATTR = "eid";
  private static final String NEXT_EID_ATTR = "nextEID";
  private static final String PARENT_ATTR = "parent";
  private static final String GROUP_ATTR = "group";
  private static final String COLLAPSED_ATTR = "collapsed";
  private static final String SOURCE_ATTR = "source";
  private static final String TARGET_ATTR = "target";

  final LinkedHashMap<EID, Vertex> mVertices = new LinkedHashMap<EID, Vertex>();
  final LinkedHashMap<EID, Edge> mEdges = new LinkedHashMap<EID, Edge>();
  final HashMap<String, Object> mAttributes = new HashMap<String, Object>();
  /**
   * Starts at 1 and only grows; EIDs of removed elements are not handed out again, so undo can
   * reinsert an element under its old EID.
   */
  private int mNextEID = 1;
  /**
   * Non-null only between beginOverlay and rollbackOverlay or commitOverlay.
   */
  private CompoundEdit mOverlay;
  ExtendedXMLElementOutput mExtendedOutput;

  public Graph() {
  }

  @Override
  Graph base() {
    return this;
  }

  @Override
  boolean accepts(Edge edge) {
    return true;
  }

  /**
   * An undo step that runs the given runnables and nothing else.
   */
  private static class Change extends AbstractUndoableEdit {
    private final Runnable mUndo;
    private final Runnable mRedo;

    Change(Runnable undo, Runnable redo) {
      mUndo = undo;
      mRedo = redo;
    }

    @Override
    public void undo() {
      // super.undo checks and flips the edit's state, throwing CannotUndoException when called out
      // of turn.
      super.undo();
      mUndo.run();
    }

    @Override
    public void redo() {
      super.redo();
      mRedo.run();
    }
  }

  /** Runs redo now and records the change in the overlay when one is active, else in edit. */
  private void change(UndoableEdit edit, Runnable undo, Runnable redo) {
    // The change is made before it is recorded. With an overlay active, edit is ignored.
    redo.run();
    Change c = new Change(undo, redo);
    if (mOverlay != null) {
      mOverlay.addEdit(c);
    } else if (edit != null) {
      edit.addEdit(c);
    }
  }

  // ---- overlay

  public void beginOverlay() throws OverlayException {
    if (mOverlay != null) {
      throw new OverlayException("An overlay is already active.");
    }
    mOverlay = new CompoundEdit();
  }

  public void rollbackOverlay() throws OverlayException {
    requireOverlay();
    CompoundEdit overlay = mOverlay;
    // Cleared before undoing; the undo runnables call insert, delete and move directly, so undoing
    // records nothing.
    mOverlay = null;
    // A CompoundEdit must be ended before it can be undone, or undo throws CannotUndoException.
    overlay.end();
    overlay.undo();
  }

  /** Ends the overlay and adds its changes to edit as one edit. */
  public void commitOverlay(UndoableEdit edit) throws OverlayException {
    requireOverlay();
    CompoundEdit overlay = mOverlay;
    mOverlay = null;
    overlay.end();
    if (edit != null) {
      // With a null edit the changes stay but cannot be undone.
      edit.addEdit(overlay);
    }
  }

  public boolean hasOverlay() {
    return mOverlay != null;
  }

  public void requireOverlay() throws OverlayException {
    if (mOverlay == null) {
      throw new OverlayException("No overlay is active.");
    }
  }

  // ---- elements

  public Vertex vertexForEID(EID eid) {
    return mVertices.get(eid);
  }

  public Edge edgeForEID(EID eid) {
    return mEdges.get(eid);
  }

  /** The vertex with the EID if it is a group, else null. */
  public Vertex groupForEID(EID eid) {
    Vertex v = mVertices.get(eid);
    return v != null && isGroup(v) ? v : null;
  }

  public GraphElement elementForEID(EID eid) {
    GraphElement e = mVertices.get(eid);
    return e != null ? e : mEdges.get(eid);
  }

  public Edge outEdgeForEID(Vertex vertex, EID eid) {
    Edge e = mEdges.get(eid);
    return e != null && e.mSource == vertex ? e : null;
  }

  public Edge inEdgeForEID(Vertex vertex, EID eid) {
    Edge e = mEdges.get(eid);
    return e != null && e.mTarget == vertex ? e : null;
  }

  public Iterable<Vertex> groups() {
    List<Vertex> result = new ArrayList<Vertex>();
    for (Vertex v : mVertices.values()) {
      if (isGroup(v)) {
        result.add(v);
      }
    }
    return result;
  }

  public Iterable<GraphElement> elements() {
    List<GraphElement> result = new ArrayList<GraphElement>(mVertices.values());
    result.addAll(mEdges.values());
    return result;
  }

  /** The in and out edges of the vertex. */
  public Iterable<Edge> edges(Vertex vertex) {
    List<Edge> result = new ArrayList<Edge>(vertex.mIn);
    result.addAll(vertex.mOut);
    return result;
  }

  private EID nextEID() {
    // Post-increment: hands out the current value, e.g. 1, and leaves 2 for the next call.
    return new EID(mNextEID++);
  }

  private void insert(Vertex v) {
    mVertices.put(v.eid(), v);
    if (v.mParent != null) {
      // The parent must already be a group, or mChildren is null.
      v.mParent.mChildren.add(v);
    }
  }

  private void delete(Vertex v) {
    mVertices.remove(v.eid());
    if (v.mParent != null) {
      v.mParent.mChildren.remove(v);
    }
  }

  private void insert(Edge e) {
    mEdges.put(e.eid(), e);
    // The edge's ends must be set, since attach adds it to their lists.
    e.attach();
  }

  private void delete(Edge e) {
    mEdges.remove(e.eid());
    e.detach();
  }

  public Vertex addVertex(UndoableEdit edit) {
    // The EID is consumed even if the change is later undone.
    final Vertex v = new Vertex(nextEID());
    change(edit, () -> delete(v), () -> insert(v));
    return v;
  }

  public Edge addEdge(Vertex source, Vertex target, UndoableEdit edit) {
    final Edge e = new Edge(nextEID());
    // Ends are set before change runs insert, which attaches the edge to them.
    e.mSource = source;
    e.mTarget = target;
    change(edit, () -> delete(e), () -> insert(e));
    return e;
  }

  public void removeEdge(final Edge edge, UndoableEdit edit) {
    change(edit, () -> insert(edge), () -> delete(edge));
  }

  /**
   * Removes the vertex and its edges. A group's children are removed with it when removeChildren
   * is true, and otherwise move up to the group's parent.
   */
  public void removeVertex(final Vertex vertex, boolean removeChildren, UndoableEdit edit) {
    // edges returns a copy, so removing while iterating is allowed. Edges go first, then children,
    // then the vertex, so undo, running in reverse, restores the vertex before its children and
    // edges.
    for (Edge e : edges(vertex)) {
      removeEdge(e, edit);
    }
    if (isGroup(vertex)) {
      // Copied, since both branches change the group's child list.
      for (Vertex child : new ArrayList<Vertex>(vertex.mChildren)) {
        if (removeChildren) {
          removeVertex(child, true, edit);
        } else {
          // Children move out before the group is deleted, so the group holds none when delete
          // runs.
          reparent(child, vertex.mParent, edit);
        }
      }
    }
    change(edit, () -> insert(vertex), () -> delete(vertex));
  }

  /** Removes every vertex and edge; the graph's own attributes stay. */
  public void clear(UndoableEdit edit) {
    for (Vertex v : new ArrayList<Vertex>(mVertices.values())) {
      // Removing a group also removes its descendants, which are still in the snapshot; those are
      // skipped.
      if (mVertices.containsKey(v.eid())) {
        removeVertex(v, true, edit);
      }
    }
  }

  /** Gives the edge new ends. */
  public void moveEdge(final Edge edge, final Vertex source, final Vertex target, UndoableEdit edit) {
    // Old ends are captured now, so undo restores them after later changes too.
    final Vertex oldSource = edge.mSource;
    final Vertex oldTarget = edge.mTarget;
    change(edit, () -> relink(edge, oldSource, oldTarget), () -> relink(edge, source, target));
  }

  private void relink(Edge edge, Vertex source, Vertex target) {
    edge.detach();
    edge.mSource = source;
    edge.mTarget = target;
    edge.attach();
  }

  // ---- groups

  /** Makes the vertex an (empty) group. A vertex with edges or one that is a group already can't become one. */
  public void makeGroup(final Vertex vertex, UndoableEdit edit) throws GroupNotAllowedException {
    if (isGroup(vertex) || !vertex.mIn.isEmpty() || !vertex.mOut.isEmpty()) {
      throw new GroupNotAllowedException();
    }
    // Undo sets mChildren back to null, making the vertex a plain vertex again.
    change(edit, () -> vertex.mChildren = null, () -> vertex.mChildren = new ArrayList<Vertex>());
  }

  public Vertex parent(Vertex vertex) {
    return vertex.mParent;
  }

  /** The groups that hold the vertex, from its parent outward. */
  public Collection<Vertex> ancestry(Vertex vertex) {
    List<Vertex> result = new ArrayList<Vertex>();
    for (Vertex p = vertex.mParent; p != null; p = p.mParent) {
      result.add(p);
    }
    return result;
  }

  /** Whether the group holds the vertex, directly or within other groups. */
  public boolean vertexDescendsFromGroup(Vertex vertex, Vertex group) throws GroupRequiredException {
    requireGroup(group);
    return ancestry(vertex).contains(group);
  }

  /** Whether the vertex can move into newParent (null is the top level). */
  public boolean canSetParent(Vertex vertex, Vertex newParent) {
    // Rejects the vertex itself and any group within it, either of which would close a loop in the
    // nesting.
    return newParent == null || (isGroup(newParent) && newParent != vertex && !ancestry(newParent).contains(vertex));
  }

  /**
   * Moves the vertex into parent (null is the top level). The parent must be a group, and it may
   * not be the vertex itself or lie within it.
   */
  public void setParent(Vertex vertex, Vertex parent, UndoableEdit edit) throws GroupCycleException, GroupRequiredException {
    if (parent != null) {
      // Checked before canSetParent, so a non-group parent throws GroupRequiredException rather
      // than GroupCycleException.
      requireGroup(parent);
      if (!canSetParent(vertex, parent)) {
        throw new GroupCycleException();
      }
    }
    reparent(vertex, parent, edit);
  }

  private void reparent(final Vertex vertex, final Vertex parent, UndoableEdit edit) {
    final Vertex old = vertex.mParent;
    // Nothing is recorded when the parent stays the same.
    if (old != parent) {
      change(edit, () -> move(vertex, old), () -> move(vertex, parent));
    }
  }

  private void move(Vertex vertex, Vertex parent) {
    if (vertex.mParent != null) {
      vertex.mParent.mChildren.remove(vertex);
    }
    vertex.mParent = parent;
    if (parent != null) {
      parent.mChildren.add(vertex);
    }
  }

  public int childCount(Vertex group) throws GroupRequiredException {
    requireGroup(group);
    return group.mChildren.size();
  }

  /** The innermost group that holds both vertices, or null when only the top level does. */
  public Vertex leastCommonParent(Vertex vertex0, Vertex vertex1) {
    // ancestry lists the innermost group first, so the first match is the innermost common one.
    Collection<Vertex> ancestry1 = ancestry(vertex1);
    for (Vertex p : ancestry(vertex0)) {
      if (ancestry1.contains(p)) {
        return p;
      }
    }
    return null;
  }

  public Vertex leastCommonParent(Set<Vertex> vertices) {
    List<Vertex> common = null;
    for (Vertex v : vertices) {
      if (common == null) {
        common = new ArrayList<Vertex>(ancestry(v));
      } else {
        // retainAll keeps the first vertex's order, innermost first, so get(0) is the innermost
        // group common to all. An empty set gives null.
        common.retainAll(ancestry(v));
      }
    }
    return common == null || common.isEmpty() ? null : common.get(0);
  }

  public boolean isGroupCollapsed(Vertex group) throws GroupRequiredException {
    requireGroup(group);
    return group.mCollapsed;
  }

  /** Collapses or expands the group, and with alsoChildren every group within it. */
  public void setGroupCollapsed(final Vertex group, final boolean collapsed, boolean alsoChildren, UndoableEdit edit) throws GroupRequiredException {
    requireGroup(group);
    final boolean old = group.mCollapsed;
    // Recorded even when the state does not change.
    change(edit, () -> group.mCollapsed = old, () -> group.mCollapsed = collapsed);
    if (alsoChildren) {
      // children returns a copy; only groups are descended into.
      for (Vertex child : children(group)) {
        if (isGroup(child)) {
          setGroupCollapsed(child, collapsed, true, edit);
        }
      }
    }
  }

  /** The vertex that stands for this one on screen: its outermost collapsed group, or itself. */
  public Vertex collapseProxy(Vertex vertex) {
    Vertex g = greatestCollapsedAncestorGroup(vertex);
    return g != null ? g : vertex;
  }

  public boolean isHiddenInCollapse(Vertex vertex) {
    return greatestCollapsedAncestorGroup(vertex) != null;
  }

  /** An edge is hidden when both its ends stand behind the same collapsed group. */
  public boolean isHiddenInCollapse(Edge edge) {
    // A loop from a vertex to itself also counts as hidden here, since both proxies are that
    // vertex.
    return collapseProxy(edge.mSource) == collapseProxy(edge.mTarget);
  }

  /** All vertices, each group before the vertices it holds. */
  public LinkedList<Vertex> orderedGroups() {
    LinkedList<Vertex> result = new LinkedList<Vertex>();
    for (Vertex v : mVertices.values()) {
      if (v.mParent == null) {
        // Starts only from top-level vertices; every other vertex is reached through its parent's
        // children, so each appears once.
        addTree(v, result);
      }
    }
    return result;
  }

  private static void addTree(Vertex v, List<Vertex> result) {
    result.add(v);
    if (v.mChildren != null) {
      for (Vertex child : v.mChildren) {
        addTree(child, result);
      }
    }
  }

  /** The nesting of the groups as a graph: one vertex per group, an edge from each group to each group within it. */
  public Graph groupTree() {
    Graph tree = new Graph();
    Map<Vertex, Vertex> map = new HashMap<Vertex, Vertex>();
    // Two passes: every group gets its tree vertex before any edge refers to it. A null edit
    // records nothing.
    for (Vertex g : groups()) {
      map.put(g, tree.addVertex(null));
    }
    for (Vertex g : groups()) {
      if (g.mParent != null) {
        tree.addEdge(map.get(g.mParent), map.get(g), null);
      }
    }
    return tree;
  }

  // ---- attributes

  public Map<String, Object> attributes() {
    // The live map; changes made through it are not recorded for undo.
    return mAttributes;
  }

  public Map<String, Object> attributes(GraphElement element) {
    return element.mAttributes;
  }

  @Override
  public void setAttribute(GraphElement element, String name, Object value, UndoableEdit edit) {
    set(element.mAttributes, name, value, edit);
  }

  @Override
  public void setAttribute(String name, Object value, UndoableEdit edit) {
    set(mAttributes, name, value, edit);
  }

  public void setAttributes(Attributes attributes, UndoableEdit edit) {
    for (Map.Entry<String, Object> e : attributes.entrySet()) {
      setAttribute(e.getKey(), e.getValue(), edit);
    }
  }

  public void setAttributes(GraphElement element, Attributes attributes, UndoableEdit edit) {
    for (Map.Entry<String, Object> e : attributes.entrySet()) {
      setAttribute(element, e.getKey(), e.getValue(), edit);
    }
  }

  /** A null value removes the attribute. */
  private void set(final Map<String, Object> map, final String name, final Object value, UndoableEdit edit) {
    // Undo puts back the old value, or removes the name when it was absent.
    final boolean had = map.containsKey(name);
    final Object old = map.get(name);
    change(edit, () -> put(map, name, had ? old : null), () -> put(map, name, value));
  }

  private static void put(Map<String, Object> map, String name, Object value) {
    // A null value is never stored; it removes the name.
    if (value == null) {
      map.remove(name);
    } else {
      map.put(name, value);
    }
  }

  // ---- XML

  private static Attributes persistent(Map<String, Object> map) {
    Attributes a = new Attributes();
    for (Map.Entry<String, Object> e : map.entrySet()) {
      // names that start with "transient:" hold values that live only while the program runs
      if (!e.getKey().startsWith("transient:")) {
        a.put(e.getKey(), e.getValue());
      }
    }
    return a;
  }

  @Override
  public Element toElement(Document document, boolean okToReference) {
    Element g = XML.newElement(document, GRAPH_TAG, persistent(mAttributes));
    // Saved so a reload keeps numbering past EIDs that removed elements used.
    XML.setAttribute(g, NEXT_EID_ATTR, mNextEID);
    // Vertices are written before edges, each in insertion order.
    for (Vertex v : mVertices.values()) {
      Element e = XML.newElement(document, VERTEX_TAG, persistent(v.mAttributes));
      XML.setAttribute(e, EID_ATTR, v.eid().value());
      if (v.mParent != null) {
        // Only the parent's EID is written; the reader links parents in a second pass.
        XML.setAttribute(e, PARENT_ATTR, v.mParent.eid().value());
      }
      if (isGroup(v)) {
        XML.setAttribute(e, GROUP_ATTR, true);
        XML.setAttribute(e, COLLAPSED_ATTR, v.mCollapsed);
      }
      appendExtended(document, e, v);
      g.appendChild(e);
    }
    for (Edge edge : mEdges.values()) {
      Element e = XML.newElement(document, EDGE_TAG, persistent(edge.mAttributes));
      XML.setAttribute(e, EID_ATTR, edge.eid().value());
      XML.setAttribute(e, SOURCE_ATTR, edge.mSource.eid().value());
      XML.setAttribute(e, TARGET_ATTR, edge.mTarget.eid().value());
      appendExtended(document, e, edge);
      g.appendChild(e);
    }
    return g;
  }

  private void appendExtended(Document document, Element e, GraphElement element) {
    if (mExtendedOutput != null) {
      Element extended = mExtendedOutput.toExtendedElement(document, element.eid());
      if (extended != null) {
        e.appendChild(extended);
      }
    }
  }

  private static EID eidAttribute(Element e, String name) {
    // Surrounding whitespace is trimmed; other text that is not an integer throws
    // NumberFormatException.
    return new EID(Integer.parseInt(XML.getAttribute(e, name).trim()));
  }

  /** Reads a graph that toElement wrote. */
  public Graph(Element element) {
    Element attributes = XML.childElement(element, Attributes.ATTRIBUTES_TAG);
    if (attributes != null) {
      mAttributes.putAll(new Attributes(attributes));
    }
    // next tracks one past the highest EID read: EIDs 3 and 8 give 9.
    int next = 1;
    List<Element> vertexElements = XML.childElements(element, VERTEX_TAG);
    for (Element e : vertexElements) {
      Vertex v = new Vertex(eidAttribute(e, EID_ATTR));
      // Boolean.parseBoolean reads anything but "true", ignoring case, as false.
      if (Boolean.parseBoolean(XML.getAttribute(e, GROUP_ATTR))) {
        v.mChildren = new ArrayList<Vertex>();
        v.mCollapsed = Boolean.parseBoolean(XML.getAttribute(e, COLLAPSED_ATTR));
      }
      read(e, v);
      mVertices.put(v.eid(), v);
      next = Math.max(next, v.eid().value() + 1);
    }
    // Second pass: a parent may come after its child in the file, so all vertices must exist
    // before linking.
    for (Element e : vertexElements) {
      if (e.hasAttribute(PARENT_ATTR)) {
        move(mVertices.get(eidAttribute(e, EID_ATTR)), mVertices.get(eidAttribute(e, PARENT_ATTR)));
      }
    }
    // Edges come last, since their source and target must be among the vertices read above.
    for (Element e : XML.childElements(element, EDGE_TAG)) {
      Edge edge = new Edge(eidAttribute(e, EID_ATTR));
      edge.mSource = mVertices.get(eidAttribute(e, SOURCE_ATTR));
      edge.mTarget = mVertices.get(eidAttribute(e, TARGET_ATTR));
      read(e, edge);
      insert(edge);
      next = Math.max(next, edge.eid().value() + 1);
    }
    // The larger of the saved nextEID and one past the highest EID read, so new EIDs do not
    // collide with loaded ones when the attribute is absent or too low.
    mNextEID = Math.max(next, XML.getAttribute(element, NEXT_EID_ATTR).isEmpty() ? 1 : Integer.parseInt(XML.getAttribute(element, NEXT_EID_ATTR)));
  }

  private static void read(Element e, GraphElement element) {
    Element attributes = XML.childElement(e, Attributes.ATTRIBUTES_TAG);
    if (attributes != null) {
      element.mAttributes.putAll(new Attributes(attributes));
    }
  }
}
