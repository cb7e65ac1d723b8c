/*
 * Exercises the graph model: cycle and parallel-edge checks in which an edge stands for a junctor
 * placed in it, topological order through a view that hides edges, group nesting and collapse,
 * removal with undo and redo collected in a CompoundEdit, and overlays that are rolled back or
 * committed. Each test starts from vertices a, b, c with edges a->b and b->c.
 */
package com.lorrerel.graph;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;

import javax.swing.undo.CompoundEdit;

import org.junit.jupiter.api.Test;

class GraphTest {
  /**
   * JUnit builds a new instance for each test method, so each test gets its own graph.
   */
  private final Graph g = new Graph();
  private final Vertex a = g.addVertex(null);
  private final Vertex b = g.addVertex(null);
  private final Vertex c = g.addVertex(null);
  private final Edge ab = g.addEdge(a, b, null);
  private final Edge bc = g.addEdge(b, c, null);

  @Test
  void cycleAndParallelEdgeChecksTreatAnEdgeAsTheJunctorConnectingInsertsIntoIt() throws Exception {
    // c->a would close the path a->b->c back to a, while a->c only adds a shortcut.
    assertTrue(GraphAlgorithm.wouldCreateCycle(g, c, a));
    assertFalse(GraphAlgorithm.wouldCreateCycle(g, a, c));
    // a junctor in a->b is reached only from a, and a junctor in b->c leads on to c
    assertTrue(GraphAlgorithm.wouldCreateCycle(g, bc, ab));
    // A junctor in a->b feeding one in b->c follows the existing flow and has no way back.
    assertFalse(GraphAlgorithm.wouldCreateCycle(g, ab, bc));
    assertThrows(WouldCreateCycleException.class, () -> GraphAlgorithm.assertWouldNotCreateCycle(g, c, ab));

    assertTrue(GraphAlgorithm.wouldCreateParallelEdge(g, a, b));
    // Only the direction a->b counts as parallel; b->a is a new pair.
    assertFalse(GraphAlgorithm.wouldCreateParallelEdge(g, b, a));
    // A link from the junctor in a->b to b, or from a to it, counts as parallel; one to c does
    // not.
    assertTrue(GraphAlgorithm.wouldCreateParallelEdge(g, ab, b));
    assertTrue(GraphAlgorithm.wouldCreateParallelEdge(g, a, ab));
    assertFalse(GraphAlgorithm.wouldCreateParallelEdge(g, ab, c));
    assertThrows(WouldCreateParallelEdgeException.class, () -> GraphAlgorithm.assertWouldNotCreateParallelEdge(g, a, b));

    // an edge hidden by a view does not count: c->a as a back edge leaves the order intact
    Edge back = g.addEdge(c, a, null);
    // The view maps the back edge to null, which hides it, and passes every other edge through.
    FilterEdgesAdaptor acyclic = new FilterEdgesAdaptor(g, e -> e == back ? null : e);
    assertEquals(Arrays.asList(a, b, c), GraphAlgorithm.topologicalSort(acyclic));
    assertEquals(Arrays.asList(c, b, a), GraphAlgorithm.reverseTopologicalSort(acyclic));
    assertEquals(0, acyclic.inDegree(a));
    // The underlying graph still holds c->a, so b->a would close b->c->a->b.
    assertTrue(GraphAlgorithm.wouldCreateCycle(g, b, a));
  }

  @Test
  void groupRules() throws Exception {
    // a is refused as a group; the new vertices outer and inner are accepted, but only once each.
    assertThrows(GroupNotAllowedException.class, () -> g.makeGroup(a, null));
    Vertex outer = g.addVertex(null);
    Vertex inner = g.addVertex(null);
    g.makeGroup(outer, null);
    g.makeGroup(inner, null);
    assertThrows(GroupNotAllowedException.class, () -> g.makeGroup(outer, null));
    // Only a group can be a parent or have children.
    assertThrows(GroupRequiredException.class, () -> g.setParent(b, a, null));
    assertThrows(GroupRequiredException.class, () -> g.children(a));

    g.setParent(inner, outer, null);
    g.setParent(a, inner, null);
    g.setParent(b, outer, null);
    // outer already holds inner, and a vertex cannot be its own parent.
    assertThrows(GroupCycleException.class, () -> g.setParent(outer, inner, null));
    assertThrows(GroupCycleException.class, () -> g.setParent(inner, inner, null));
    assertFalse(g.canSetParent(outer, inner));
    assertTrue(g.vertexDescendsFromGroup(a, outer));
    // A group does not descend from itself.
    assertFalse(g.vertexDescendsFromGroup(outer, outer));
    assertEquals(outer, g.leastCommonParent(a, b));
    assertEquals(outer, g.leastCommonParent(new HashSet<Vertex>(Arrays.asList(a, b, inner))));
    // Parents come before their members: outer, then inner, then inner's a and outer's b; c,
    // outside every group, comes first.
    assertEquals(Arrays.asList(c, outer, inner, a, b), g.orderedGroups());

    g.setGroupCollapsed(inner, true, false, null);
    assertTrue(g.isHiddenInCollapse(a));
    // ab runs from a inside the collapsed inner to b outside it, so ab stays visible.
    assertFalse(g.isHiddenInCollapse(ab));
    // The hidden a is stood in for by inner, the collapsed group holding it.
    assertEquals(inner, g.collapseProxy(a));
    g.setGroupCollapsed(outer, true, false, null);
    assertEquals(outer, g.greatestCollapsedAncestorGroup(a));
    // With outer collapsed too, both ends of ab are inside it, so ab is hidden, while bc still
    // reaches c outside.
    assertTrue(g.isHiddenInCollapse(ab));
    assertFalse(g.isHiddenInCollapse(bc));
  }

  @Test
  void removingAVertexWithItsEdgesAndChildrenUndoesAndRedoesAsOneEdit() throws Exception {
    Vertex group = g.addVertex(null);
    g.makeGroup(group, null);
    g.setParent(b, group, null);
    g.setParent(c, group, null);
    g.setAttribute(b, "title", "B", null);

    CompoundEdit edit = new CompoundEdit();
    // Both removals record into the same edit, so one undo restores both.
    g.removeVertex(b, false, edit);
    g.removeVertex(group, false, edit);
    edit.end();
    // Removing b also removes ab and bc, so a has no outgoing edge left.
    assertNull(g.vertexForEID(b.eid()));
    assertNull(g.edgeForEID(ab.eid()));
    assertEquals(0, g.outDegree(a));
    // c survives the group's removal but loses its parent.
    assertNull(g.parent(c));

    // Undo brings back the same vertex and edge objects under their EIDs, along with parenthood
    // and attributes.
    edit.undo();
    assertEquals(b, g.vertexForEID(b.eid()));
    assertEquals(ab, g.outEdgeForEID(a, ab.eid()));
    assertEquals(bc, g.inEdgeForEID(c, bc.eid()));
    assertEquals(group, g.parent(c));
    assertEquals(new HashSet<Vertex>(Arrays.asList(b, c)), g.children(group));
    assertEquals("B", g.getAttribute(b, "title"));

    edit.redo();
    // Redo removes bc again, so c has no incoming edge.
    assertNull(g.elementForEID(bc.eid()));
    assertEquals(0, g.inDegree(c));
  }

  @Test
  void anOverlayIsRolledBackOrCommittedAsOneEdit() throws Exception {
    // requireOverlay fails when no overlay is open.
    assertThrows(OverlayException.class, () -> g.requireOverlay());
    g.setAttribute(a, "confidence", 0.5, null);
    g.beginOverlay();
    // Overlays don't nest.
    assertThrows(OverlayException.class, () -> g.beginOverlay());
    g.setAttribute(a, "confidence", 0.9, null);
    g.moveEdge(ab, a, c, null);
    // Rollback drops both the attribute change and the moved edge.
    g.rollbackOverlay();
    assertFalse(g.hasOverlay());
    assertEquals(0.5, g.getAttribute(a, "confidence"));
    assertEquals(b, g.target(ab));

    g.beginOverlay();
    g.setAttribute(a, "confidence", 0.9, null);
    CompoundEdit edit = new CompoundEdit();
    // Commit records the overlay's changes into edit, so undoing edit restores 0.5.
    g.commitOverlay(edit);
    edit.end();
    assertEquals(0.9, g.getAttribute(a, "confidence"));
    edit.undo();
    assertEquals(0.5, g.getAttribute(a, "confidence"));
    // After the commit no overlay is open, so rollback fails.
    assertThrows(OverlayException.class, () -> g.rollbackOverlay());
  }

  @Test
  void changesMadeWithTheCommitsEditDuringAnOverlayUndoOnce() throws Exception {
    g.setAttribute(a, "confidence", 0.5, null);
    CompoundEdit edit = new CompoundEdit();
    g.beginOverlay();
    // This change records into the same edit the commit uses; one undo must bring back 0.5 and one
    // redo 0.9, with the change neither doubled nor lost.
    g.setAttribute(a, "confidence", 0.9, edit);
    g.commitOverlay(edit);
    edit.end();
    edit.undo();
    assertEquals(0.5, g.getAttribute(a, "confidence"));
    edit.redo();
    assertEquals(0.9, g.getAttribute(a, "confidence"));
  }
}
