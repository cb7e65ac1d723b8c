/*
 * Lets a core layouter see the group hierarchy of a grouped graph as ordinary edges. Before
 * delegating, each node whose parent id resolves to a node gets a temporary edge to that parent,
 * and each of those edges is removed again right after the core call. canLayout and doLayout wrap
 * the core's canLayout and doLayout in the same steps; on an ungrouped graph they delegate
 * directly. Without a core, canLayout reports true and doLayout leaves the graph untouched.
 */
package app.layout.grouping;

import app.graph.layout.AbstractLayouter2;
import app.graph.layout.Core;
import app.graph.layout.Graph2;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EdgeReinsertingLayouter extends AbstractLayouter2 {

  /**
   * The core is asked with the parent edges in place, so its answer covers the graph it would lay
   * out; the edges are gone again before returning.
   */
  public boolean canLayout(final Graph2 graph) {
    boolean layoutable = true;
    if (GraphTester.isGrouped(graph)) {
      final Core layouter = getCore();
      if (layouter != null) {
        final BoolDataProvider nodeIdMap = graph.getDataProvider(EdgeGroupKeys.nodeIdKey);
        final BoolDataProvider parentIdMap = graph.getDataProvider(EdgeGroupKeys.parentNodeIdKey);
        // Ids go into a HashMap, so if two nodes share an id, the node visited later wins.
        final Map nodeIdToNodeMap = new HashMap();
        for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          final Node2 node = nc.node();
          nodeIdToNodeMap.put(nodeIdMap.get(node), node);
        }
        // temporary edges from each node to its parent, removed after the core layout
        final List parentEdges = new ArrayList(graph.nodeCount());
        for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          final Node2 node = nc.node();
          final Object parentId = parentIdMap.get(node);
          // A node with no parent id, or whose parent id matches no node, gets no temporary edge.
          if (parentId != null) {
            final Node2 parent = (Node2) nodeIdToNodeMap.get(parentId);
            if (parent != null) {
              // The edge runs from child to parent: a node with parent id g1 and the node whose id
              // is g1 yield one edge node -> that node.
              parentEdges.add(graph.createEdge(node, parent));
            }
          }
        }
        layoutable = layoutable & layouter.canLayout(graph);
        // Only the recorded list is walked, so edges that existed before the call are left alone.
        for (int i = 0; i < parentEdges.size(); ++i) {
          graph.removeEdge((Edge2) parentEdges.get(i));
        }
      }
    } else {
      final Core layouter = getCore();
      if (layouter != null) {
        layoutable = layoutable & layouter.canLayout(graph);
      }
    }
    return layoutable;
  }

  /**
   * Same steps as canLayout, but the core's doLayout runs between adding and removing the parent
   * edges, so the final layout holds none of them.
   */
  public void doLayout(final Graph2 graph) {
    if (GraphTester.isGrouped(graph)) {
      final Core layouter = getCore();
      if (layouter != null) {
        final BoolDataProvider nodeIdMap = graph.getDataProvider(EdgeGroupKeys.nodeIdKey);
        final BoolDataProvider parentIdMap = graph.getDataProvider(EdgeGroupKeys.parentNodeIdKey);
        final Map nodeIdToNodeMap = new HashMap();
        for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          final Node2 node = nc.node();
          nodeIdToNodeMap.put(nodeIdMap.get(node), node);
        }
        // temporary edges from each node to its parent, removed after the core layout
        final List parentEdges = new ArrayList(graph.nodeCount());
        for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          final Node2 node = nc.node();
          final Object parentId = parentIdMap.get(node);
          if (parentId != null) {
            final Node2 parent = (Node2) nodeIdToNodeMap.get(parentId);
            if (parent != null) {
              parentEdges.add(graph.createEdge(node, parent));
            }
          }
        }
        layouter.doLayout(graph);
        for (int i = 0; i < parentEdges.size(); ++i) {
          graph.removeEdge((Edge2) parentEdges.get(i));
        }
      }
    } else {
      final Core layouter = getCore();
      if (layouter != null) {
        layouter.doLayout(graph);
      }
    }
  }
}
