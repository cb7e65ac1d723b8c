package com.lannetia.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetia.app.classes.FLDomainCodec;
import com.lannetia.app.inspectors.ElementInspector;
import com.lannetia.app.inspectors.InspectorSidebar;
import com.lannetia.app.scripting.TestDocuments;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.display.CanvasComponent;
import com.lannetia.logicgraph.entityclass.Domain;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.DocumentController;
import com.lorrerel.app.DocumentWindow;
import com.lorrerel.app.find.FindAttributes;
import com.lorrerel.app.inspector.InspectorPane;
import com.lorrerel.app.inspector.InspectorPanel;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.shape.AbstractLineShape;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.xml.XML;

import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The document's editing jobs, driven through the document methods that the program's actions
 * call once past the licence check (checkNotCrippled), each followed by undo where it has one.
 */
class DocumentEditingTest {
  /**
   * A document with a controller that has no window (none can open headless): the document's
   * calls to its controller reach no window.
   */
  static FLDocument newDocument() throws Exception {
    return newDocument(null);
  }

  /** A canvas that shows nothing; revealing the selection on it does nothing. */
  static class StillCanvas extends CanvasComponent {
    @Override
    public void reveal() {
    }
  }

  static FLDocument newDocument(CanvasComponent canvas) throws Exception {
    TestDocuments.installApp();
    Field documents = AbstractApplication.class.getDeclaredField("mDocuments");
    documents.setAccessible(true);
    if (documents.get(FLApplication.myApp()) == null) documents.set(FLApplication.myApp(), new ArrayList<>());
    Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    unsafeField.setAccessible(true);
    FLDocumentController controller = (FLDocumentController) ((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(FLDocumentController.class);
    Field windows = DocumentController.class.getDeclaredField("documentWindows");
    windows.setAccessible(true);
    windows.set(controller, new ArrayList<>());
    FLDocument doc = canvas == null ? new FLDocument(controller) : new FLDocument(controller) {
      @Override
      public CanvasComponent getCanvasComponent() {
        return canvas;
      }
    };
    Field document = DocumentController.class.getDeclaredField("document");
    document.setAccessible(true);
    document.set(controller, doc);
    // as while a script runs: the display is locked, so nothing is revealed on a canvas
    Field locked = FLDocument.class.getDeclaredField("displayLocked");
    locked.setAccessible(true);
    locked.set(doc, true);
    return doc;
  }

  private static int count(Iterable<?> items) {
    int n = 0;
    for (Object o : items) n++;
    return n;
  }

  /** Adds an entity joined to the selected one (as its successor) and returns it, selected. */
  private static Vertex add(FLDocument doc) {
    Set<EID> before = new HashSet<>();
    for (Vertex v : doc.graph().entities()) before.add(v.eid());
    doc.addEntity(doc.getDefaultEntityClass(), null, true, true, true, null, false, null);
    for (Vertex v : doc.graph().entities()) {
      if (!before.contains(v.eid())) {
        doc.setSelection(v.eid());
        return v;
      }
    }
    throw new AssertionError("no entity added");
  }

  private static void select(FLDocument doc, GraphElement... elements) {
    Set<EID> ids = new HashSet<>();
    for (GraphElement e : elements) ids.add(e.eid());
    doc.setSelection(ids);
  }

  private static Set<EID> eids(GraphElement... elements) {
    Set<EID> ids = new HashSet<>();
    for (GraphElement e : elements) ids.add(e.eid());
    return ids;
  }

  @Test
  void buildTheDiagramThenUndoAndRedo() throws Exception {
    FLDocument doc = newDocument();
    DecisionGraph g = doc.graph();
    Vertex a = add(doc);
    Vertex b = add(doc);
    Vertex c = add(doc);
    assertEquals(3, count(g.entities()));
    assertSame(b, g.source(g.inEdges(c).iterator().next()));
    Vertex j = g.vertexForEID(doc.addJunctor());
    assertTrue(doc.connect(a.eid(), j.eid()));
    assertTrue(doc.connect(j.eid(), c.eid()));
    assertEquals(4, count(g.edges()));
    // the junctor's outgoing edge is dragged by its head from c onto b
    Edge jc = g.outEdges(j).iterator().next();
    assertTrue(doc.reconnect(jc.eid(), AbstractLineShape.LinePart.HEAD, b.eid()));
    assertSame(b, g.target(g.outEdges(j).iterator().next()));
    doc.getUndoSystem().undo();
    assertSame(c, g.target(g.outEdges(j).iterator().next()));
    doc.getUndoSystem().redo();
    assertSame(b, g.target(g.outEdges(j).iterator().next()));
    // the head may not go back onto the edge's own tail, nor close a loop a -> j -> a
    EID jb = g.outEdges(j).iterator().next().eid();
    assertTrue(doc.canReconnect(jb, AbstractLineShape.LinePart.HEAD, c.eid()));
    assertFalse(doc.canReconnect(jb, AbstractLineShape.LinePart.HEAD, j.eid()));
    assertFalse(doc.canReconnect(jb, AbstractLineShape.LinePart.HEAD, a.eid()));
    assertFalse(doc.canReconnect(jb, AbstractLineShape.LinePart.TAIL, b.eid()));

    select(doc, b);
    doc.deleteGraphSelection(false);
    assertNull(g.vertexForEID(b.eid()));
    assertFalse(doc.hasSelection());
    doc.getUndoSystem().undo();
    assertEquals(3, count(g.entities()));
    assertEquals(4, count(g.edges()));
    doc.getUndoSystem().undo(); // the reconnect
    doc.getUndoSystem().undo(); // j -> c
    doc.getUndoSystem().undo(); // a -> j
    doc.getUndoSystem().undo(); // the junctor
    assertEquals(2, count(g.edges()));
    assertEquals(0, count(g.junctors()));
    doc.getUndoSystem().redo();
    assertEquals(1, count(g.junctors()));
    // an entity inserted on the edge a -> b splits it in two
    Edge ab = g.outEdges(a).iterator().next();
    select(doc, ab);
    doc.insertEntity(doc.getDefaultEntityClass(), true);
    assertEquals(4, count(g.entities()));
    Vertex inserted = g.target(g.outEdges(a).iterator().next());
    assertSame(b, g.target(g.outEdges(inserted).iterator().next()));
    // deleting the junctor with its related elements takes its edges too
    select(doc, j);
    doc.deleteGraphSelection(true);
    assertEquals(0, count(g.junctors()));
    assertEquals(3, count(g.edges()));
    // closing the loop a -> inserted -> b -> c -> a makes a back edge; which edge is the back
    // edge can be swapped, but no edge of the loop can be made forward while another is
    assertTrue(doc.connect(c.eid(), a.eid()));
    EID ca = g.inEdges(a).iterator().next().eid();
    EID aIn = g.outEdges(a).iterator().next().eid();
    assertTrue(doc.isBackEdge(ca));
    select(doc, g.edgeForEID(ca), g.edgeForEID(aIn));
    doc.swapSelectedForwardAndBackEdges();
    assertFalse(doc.isBackEdge(ca));
    assertTrue(doc.isBackEdge(aIn));
    assertFalse(doc.setEdgeIsBackEdge(aIn, false));
    doc.getUndoSystem().undo();
    assertTrue(doc.isBackEdge(ca));
    assertFalse(doc.setEdgeIsBackEdge(ca, false));
  }

  @Test
  void groupsCollapseAndHoist() throws Exception {
    FLDocument doc = newDocument();
    DecisionGraph g = doc.graph();
    Vertex a = add(doc);
    Vertex b = add(doc);
    select(doc, a, b);
    doc.groupSelection();
    Vertex group = g.parent(a);
    assertTrue(g.isGroup(group));
    assertSame(group, g.parent(b));
    doc.setCollectionGroupsCollapsed(eids(group), false, true, false);
    assertTrue(doc.isCollapsed(group.eid()));
    assertTrue(doc.isHiddenInCollapse(a.eid()));
    doc.getUndoSystem().undo();
    assertFalse(doc.isCollapsed(group.eid()));
    doc.getUndoSystem().undo();
    assertNull(g.parent(a));
    doc.getUndoSystem().redo();
    group = g.parent(a);
    assertTrue(g.isGroup(group));
    // a group made inside a group nests there; an element moved to the top level leaves it
    select(doc, a);
    doc.groupSelection();
    assertSame(group, g.parent(g.parent(a)));
    select(doc, b);
    doc.setSelectionParent(null);
    assertNull(g.parent(b));
    doc.getUndoSystem().undo();
    assertSame(group, g.parent(b));
    // hoisted into the group, new entities, junctors and groups go inside it
    Field hoist = FLDocument.class.getDeclaredField("hoistKey");
    hoist.setAccessible(true);
    hoist.set(doc, group.eid());
    doc.clearSelection();
    Vertex c = add(doc);
    assertSame(group, g.parent(c));
    assertSame(group, g.parent(g.vertexForEID(doc.addJunctor())));
    assertTrue(doc.inHoist(c));
  }

  @Test
  void selectionCommandsFollowTheEdges() throws Exception {
    FLDocument doc = newDocument();
    DecisionGraph g = doc.graph();
    Vertex a = add(doc);
    Vertex b = add(doc);
    Vertex c = add(doc);
    Edge ab = g.outEdges(a).iterator().next();
    Edge bc = g.outEdges(b).iterator().next();
    select(doc, a);
    doc.addSuccessorsToSelection();
    assertEquals(eids(a, ab), doc.selection());
    doc.addSuccessorsToSelection();
    assertEquals(eids(a, ab, b), doc.selection());
    select(doc, c);
    doc.addAllPredecessorsToSelection();
    assertEquals(eids(a, ab, b, bc, c), doc.selection());
    select(doc, c);
    Vertex d = add(doc); // c -> d
    select(doc, b, d);
    doc.selectPathsBetweenEntities();
    assertEquals(eids(b, bc, c, g.inEdges(d).iterator().next(), d), doc.selection());
    // the arrow keys follow the flow as it is drawn: with the diagram drawn top to bottom, the
    // down arrow extends the selection to the successors, the up arrow to the predecessors
    FLDocument drawn = newDocument(new StillCanvas());
    Vertex x = add(drawn);
    Vertex y = add(drawn);
    Edge xy = drawn.graph().outEdges(x).iterator().next();
    drawn.setOrientation(LayoutEngine.Orientation.TOP_TO_BOTTOM);
    select(drawn, x);
    drawn.modifySelection(KeyEvent.VK_DOWN, true);
    assertEquals(eids(x, xy), drawn.selection());
    drawn.modifySelection(KeyEvent.VK_DOWN, true);
    assertEquals(eids(x, xy, y), drawn.selection());
    select(drawn, y);
    drawn.modifySelection(KeyEvent.VK_UP, true);
    assertEquals(eids(xy, y), drawn.selection());

    select(doc, ab);
    doc.reverseSelectedEdges();
    assertSame(b, g.source(g.inEdges(a).iterator().next()));
    // swapping a and d swaps their places in the diagram: b -> d, c -> a
    select(doc, a, d);
    doc.swapSelectedElements();
    assertSame(b, g.source(g.inEdges(d).iterator().next()));
    assertSame(c, g.source(g.inEdges(a).iterator().next()));
  }

  @Test
  void cutCopyAndPaste() throws Exception {
    FLDocument doc = newDocument();
    DecisionGraph g = doc.graph();
    Vertex a = add(doc);
    Vertex b = add(doc);
    select(doc, g.outEdges(a).iterator().next());
    // copying an edge takes its two ends along; pasted into another document
    doc.setCopysetFromSelection(false);
    assertEquals(3, FLApplication.myApp().getCopyset().size());
    FLDocument other = newDocument();
    other.transferCopyset();
    assertEquals(2, count(other.graph().entities()));
    assertEquals(1, count(other.graph().edges()));
    assertEquals(2, count(g.entities()));
    // a copied junctor brings its edges and their ends
    Vertex j = g.vertexForEID(doc.addJunctor());
    doc.connect(a.eid(), j.eid());
    doc.connect(j.eid(), b.eid());
    select(doc, j);
    assertEquals(5, doc.createCopysetFromSelection(false).size());
    doc.getUndoSystem().undo();
    doc.getUndoSystem().undo();
    doc.getUndoSystem().undo();
    // a copied group brings its members and the edges between them; pasted in the same document
    select(doc, a, b);
    doc.groupSelection();
    select(doc, g.parent(a));
    doc.setCopysetFromSelection(false);
    doc.clearSelection();
    doc.transferCopyset();
    assertEquals(4, count(g.entities()));
    assertEquals(2, count(g.edges()));
    assertEquals(2, count(g.groups()));
    doc.getUndoSystem().undo();
    doc.getUndoSystem().undo();
    // cut from this document and pasted into a group of it: the originals move
    other.getUndoSystem().undo();
    assertEquals(0, count(other.graph().entities()));
    Vertex c = add(doc);
    doc.clearSelection();
    doc.groupSelection();
    Vertex group = g.groups().iterator().next();
    select(doc, c);
    doc.setCopysetFromSelection(true);
    select(doc, group);
    doc.transferCopyset();
    assertNull(g.vertexForEID(c.eid()));
    assertEquals(3, count(g.entities()));
    assertEquals(1, g.childCount(group));
    doc.getUndoSystem().undo();
    assertEquals(0, g.childCount(group));
    assertSame(c, g.vertexForEID(c.eid()));
    // cut here and pasted into the other document: the originals go from here
    select(doc, c);
    doc.setCopysetFromSelection(true);
    other.clearSelection();
    other.transferCopyset();
    assertEquals(1, count(other.graph().entities()));
    assertNull(g.vertexForEID(c.eid()));
    FLApplication.myApp().clearCopyset();
  }

  @Test
  void notesAndUserDefinedAttributes() throws Exception {
    FLDocument doc = newDocument();
    Vertex a = add(doc);
    Vertex b = add(doc);
    doc.setNoteForElement("first note", a.eid());
    doc.setNoteForElement("second note", b.eid());
    assertEquals("first note", doc.noteForElement(a.eid(), false));
    assertEquals(2, doc.getNotes(false).size());
    assertEquals(b.eid(), doc.getNotes(false).get(1).getEID());
    // notes are numbered in order; emptied, a note is gone and the others move up
    assertEquals(Integer.valueOf(2), doc.noteNumberForElement(b.eid()));
    doc.setNoteForElement("", a.eid());
    assertFalse(doc.elementHasNote(a.eid()));
    assertEquals(Integer.valueOf(1), doc.noteNumberForElement(b.eid()));
    doc.getUndoSystem().undo();
    assertEquals("first note", doc.noteForElement(a.eid(), false));
    assertEquals(Integer.valueOf(2), doc.noteNumberForElement(b.eid()));

    doc.setCollectionUserDefinedAttribute(eids(a, b), "user.cost", 5);
    doc.renameCollectionUserDefinedAttribute(eids(a), "user.cost", "user.price");
    assertEquals(5, doc.getUserDefinedAttribute(a.eid(), "user.price"));
    assertNull(doc.getUserDefinedAttribute(a.eid(), "user.cost"));
    doc.getUndoSystem().undo();
    assertEquals(5, doc.getUserDefinedAttribute(a.eid(), "user.cost"));
    doc.setGraphUserDefinedAttribute("user.owner", "Ann");
    doc.renameGraphUserDefinedAttribute("user.owner", "user.lead");
    assertEquals("Ann", doc.getGraphUserDefinedAttribute("user.lead"));
    doc.setUserDefinedAttributesVisible(true);
    // the undo step is named after the command, not after the last change within it
    assertTrue(doc.getUndoSystem().getUndoPresentationName().endsWith(FLRes.r.get("fl.command.show.user.defined.attributes")));
    assertEquals(5, doc.getUserDefinedAttributesNoPrefix(b.eid()).get("cost"));
  }

  @Test
  void domainIsExportedAndImported() throws Exception {
    FLDocument doc = newDocument();
    Domain domain = new Domain("Risks", false);
    EntityClass risk = new EntityClass(ColorRGB.RED, Symbol.NO_SYMBOL, 1.0, false, null, null, false, "Risk");
    FLDocument.DocumentEdit edit = doc.makeDocumentEdit("new domain");
    doc.getDomainManager().add(domain, edit);
    domain.add(risk, edit);
    edit.end();
    doc.addUndoableEdit(edit);
    Vertex a = add(doc);
    Vertex b = add(doc);
    doc.setSelectionEntityClass(risk);
    assertSame(risk, doc.getEntityClass(b.eid()));
    doc.setSelection(risk);
    assertEquals(eids(b), doc.selection());
    // the document's own domains travel in its file with the diagram
    Document xml = XML.newDocument("lanneTia");
    XML.setAttribute(xml.getDocumentElement(), "majorVersion", 5);
    xml.getDocumentElement().appendChild(doc.getDomainManager().toDocumentFragment(xml, false));
    xml.getDocumentElement().appendChild(doc.graph().toElement(xml, false));
    FLDocument loaded = newDocument();
    loaded.loadFromStream(new ByteArrayInputStream(XML.toString(xml).getBytes(StandardCharsets.UTF_8)));
    assertEquals("Risk", loaded.getEntityClass(b.eid()).getName());
    assertEquals(doc.getDefaultEntityClass().getUUID(), loaded.getEntityClass(a.eid()).getUUID());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new FLDomainCodec(doc, domain).saveToStream(out);

    FLDocument other = newDocument();
    int domains = other.getDomainManager().domains().size();
    assertTrue(new FLDomainCodec(other).loadFromStream(new ByteArrayInputStream(out.toByteArray())));
    assertEquals(domains + 1, other.getDomainManager().domains().size());
    assertEquals("Risk", other.getDomainManager().entityClassForUUID(risk.getUUID()).getName());
    other.getUndoSystem().undo();
    assertEquals(domains, other.getDomainManager().domains().size());

    // read back into the first document over a renamed class: the class takes the file's name again
    doc.getDomainManager().setClassName(risk, "Hazard", null);
    FLDomainCodec codec = new FLDomainCodec(doc);
    codec.loadFromStream(new ByteArrayInputStream(out.toByteArray()));
    assertEquals("Risk", risk.getName());
    assertEquals(Set.of("Hazard" + DomainManager.NAME_CHANGE_DELIMETER + "Risk"), codec.getRenamedClasses());
    assertEquals(domains + 1, doc.getDomainManager().domains().size());
  }

  @Test
  void elementInspectorFollowsTheDomainsOfTheSelectedDocument() throws Exception {
    FLDocument first = newDocument();
    FLDocument second = newDocument();
    FLDocumentWindow win = PrintJobsTest.window(first);
    Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    unsafeField.setAccessible(true);
    InspectorSidebar sidebar = (InspectorSidebar) ((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(InspectorSidebar.class);
    XSLExportTest.set(InspectorSidebar.class, sidebar, "mWindow", win);
    XSLExportTest.set(InspectorPane.class, sidebar, "mPanels", new LinkedList<>());
    ElementInspector[] inspector = new ElementInspector[1];
    SwingUtilities.invokeAndWait(() -> inspector[0] = new ElementInspector(sidebar, InspectorPanel.VISIBILITY_HIDDEN));
    // the window shows the second document, then a domain is added to that document
    XSLExportTest.set(DocumentWindow.class, win, "currentDocumentController", second.myDocumentController());
    NotificationCenter.defaultCenter().postNotification(new Notification(FLDocumentWindow.SELECTED_DOCUMENT_CHANGED, win));
    SwingUtilities.invokeAndWait(() -> second.getDomainManager().add(new Domain("Risks", false), null));
    SwingUtilities.invokeAndWait(() -> {});
    Field combo = ElementInspector.class.getDeclaredField("entityClassComboBox");
    combo.setAccessible(true);
    List<String> items = new ArrayList<>();
    JComboBox<?> box = (JComboBox<?>) combo.get(inspector[0]);
    for (int i = 0; i < box.getItemCount(); i++) items.add(((JMenuItem) box.getItemAt(i)).getText());
    assertTrue(items.contains("Risks"), items.toString());
  }

  /** A document file holding one entity of that title (saving itself needs the document's window). */
  private static byte[] file(UUID uuid, UUID instance, String title, Long shadowTimestamp) throws Exception {
    DecisionGraph graph = new DecisionGraph();
    graph.setTitle(graph.addEntity(newDocument().getDefaultEntityClass(), null, null, null), title, null);
    Document doc = XML.newDocument("lanneTia");
    XML.setAttribute(doc.getDocumentElement(), "majorVersion", 5);
    XML.setAttribute(doc.getDocumentElement(), "uuid", uuid.toString());
    XML.setAttribute(doc.getDocumentElement(), "instance", instance.toString());
    if (shadowTimestamp != null) XML.setAttribute(doc.getDocumentElement(), "shadowTimestamp", shadowTimestamp);
    doc.getDocumentElement().appendChild(graph.toElement(doc, false));
    return XML.toString(doc).getBytes(StandardCharsets.UTF_8);
  }

  private static String onlyTitle(FLDocument doc) {
    return doc.graph().getTitle(doc.graph().entities().iterator().next());
  }

  @Test
  void autosavedCopyIsRecoveredWhenItsFileIsOpened() throws Exception {
    String home = System.getProperty("user.home");
    System.setProperty("user.home", Files.createTempDirectory("docjobs").toString());
    try {
      UUID uuid = UUID.randomUUID();
      UUID instance = UUID.randomUUID();
      byte[] saved = file(uuid, instance, "Saved", null);
      FLDocument opened = newDocument();
      opened.loadFromStream(new ByteArrayInputStream(saved));
      assertEquals("Saved", onlyTitle(opened));
      assertFalse(opened.isModified());
      // the program ended after an autosave of the opened file's later state (the file's time
      // is stamped on the copy: 0 here, where the file was read from a stream)
      Path copy = Paths.get(FLApplication.pathToRecoveryDoc(opened));
      assertTrue(copy.toString().endsWith(opened.getInstanceUUID() + ".xlogic"));
      Files.write(copy, file(uuid, UUID.randomUUID(), "Unsaved", 1L));
      FLDocument stale = newDocument();
      stale.loadFromStream(new ByteArrayInputStream(saved));
      assertEquals("Saved", onlyTitle(stale));
      Files.write(copy, file(uuid, UUID.randomUUID(), "Unsaved", 0L));
      FLDocument reopened = newDocument();
      reopened.loadFromStream(new ByteArrayInputStream(saved));
      assertEquals("Unsaved", onlyTitle(reopened));
      assertTrue(reopened.isModified());
    } finally {
      System.setProperty("user.home", home);
    }
  }

  @Test
  void findSearchesTitlesNotesAndAttributes() throws Exception {
    FLDocument doc = newDocument();
    Vertex a = add(doc);
    Vertex b = add(doc);
    Vertex c = add(doc);
    doc.setTitleForElement("Market share", a.eid());
    doc.setNoteForElement("the market may shrink", b.eid());
    doc.setCollectionUserDefinedAttribute(eids(c), "user.segment", "MARKET");
    FindAttributes attrs = new FindAttributes();
    attrs.put(FLFind.FLFindSettings.SEARCH_TITLES.toAttributeName(), FLFind.FLFindSettings.SEARCH_TITLES);
    assertEquals(Set.of(a.eid()), new HashSet<>(doc.find("market", attrs)));
    attrs.put(FLFind.FLFindSettings.SEARCH_ANNOTATIONS.toAttributeName(), FLFind.FLFindSettings.SEARCH_ANNOTATIONS);
    attrs.put(FLFind.FLFindSettings.SEARCH_UDA_VALUES.toAttributeName(), FLFind.FLFindSettings.SEARCH_UDA_VALUES);
    assertEquals(eids(a, b, c), new HashSet<>(doc.find("market", attrs)));
    attrs.put(FindAttributes.StandardSettings.CASE_SENSITIVE.toAttributeName(), FindAttributes.StandardSettings.CASE_SENSITIVE);
    assertEquals(Set.of(c.eid()), new HashSet<>(doc.find("MARKET", attrs)));
    assertNull(doc.find("nowhere", attrs));
    // a match hidden in a collapsed group stands for its group only when asked
    select(doc, c);
    doc.groupSelection();
    Vertex group = doc.graph().parent(c);
    doc.setCollectionGroupsCollapsed(eids(group), false, true, false);
    assertNull(doc.find("MARKET", attrs));
    attrs.put(FLFind.FLFindSettings.SELECT_COLLAPSED_GROUPS.toAttributeName(), FLFind.FLFindSettings.SELECT_COLLAPSED_GROUPS);
    assertEquals(List.of(group.eid()), doc.find("MARKET", attrs));
  }
}
