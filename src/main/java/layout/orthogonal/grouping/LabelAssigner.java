package layout.orthogonal.grouping;

import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.layout.orthogonal.core.LabelGraph;
import app.routing.order.EdgeIntMap;
import layout.kandinsky.EdgeChain;

/**
 * Gives each node the chains of its grouped edges, for the Kandinsky edge router: the edges of a
 * source group leaving the node, in their order around it from the group's first edge, and
 * likewise the edges of a target group. A chain shares no bends: its priority is its bend count.
 */
class LabelAssigner {
  private LabelGraph labelGraph;
  private EdgeIntMap edgeRoles;

  void setLabelGraph(LabelGraph labelGraph) {
    this.labelGraph = labelGraph;
  }

  void setEdgeRoles(EdgeIntMap edgeRoles) {
    this.edgeRoles = edgeRoles;
  }

  /** Fills the map with a list of the chains of every node. */
  void assignChains(IntNodeMap chains) {
    for (NodeCursor nc = labelGraph.getGraph().nodes(); nc.ok(); nc.next()) {
      Node2 v = nc.node();
      DoublyLinkedList list = new DoublyLinkedList();
      // Each node gets at most one source chain and one target chain, the source chain first; a
      // node with neither gets an empty list.
      addChain(list, v, edgeRoles.firstOutgoing(v), EdgeIntMap.SIDE_SOURCE);
      addChain(list, v, edgeRoles.firstIncoming(v), EdgeIntMap.SIDE_SINK);
      chains.set(v, list);
    }
  }

  private void addChain(DoublyLinkedList list, Node2 v, Edge2 first, int role) {
    // No first edge means no group on this side, so no chain is added.
    if (first == null) {
      return;
    }
    EdgeChain chain = new EdgeChain();
    // The cursor starts at the group's first edge and wraps around once, so the chain follows the
    // order around the node from there; edges of the other role are skipped.
    EdgeCursor ec = v.edgesFrom(first);
    for (int i = 0; i < ec.size(); i++, ec.cyclicNext()) {
      if (edgeRoles.getSide(ec.edge()) == role) {
        chain.addEdge(ec.edge());
      }
    }
    chain.setPriority(chain.getBendCount());
    list.addLast(chain);
  }
}
