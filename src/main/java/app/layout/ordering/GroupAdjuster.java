package app.layout.ordering;

import app.graph.model.EdgeList;
import app.graph.model.NodeCursor;

import java.util.HashSet;

/** Keeps the edges of one group together in the edge lists of the nodes. */
class GroupAdjuster {
  private final Mapper context;

  GroupAdjuster(Mapper context) {
    this.context = context;
  }

  /** At every node, moves the given edges listed there behind the first of them, in their order. */
  void adjust(EdgeList group) {
    // Used only for lookup; the order comes from each node's list.
    HashSet<Object> members = new HashSet<>(group);
    for (NodeCursor nc = context.getGraph().nodes(); nc.ok(); nc.next()) {
      Object[] out = context.getIncident(nc.node()).toArray();
      EdgeList ordered = new EdgeList();
      boolean placed = false;
      for (Object e : out) {
        if (!members.contains(e)) {
          ordered.addLast(e);
        } else if (!placed) {
          for (Object m : out) {
            if (members.contains(m)) {
              ordered.addLast(m);
            }
          }
          placed = true;
        }
      }
      // Nodes that list no member keep their list object.
      if (placed) {
        context.setIncident(nc.node(), ordered);
      }
    }
  }
}
