package graph.routing;

import app.geom.Geometry;
import app.geom.Point3;
import app.graph.model.BoolDataProvider;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.ListNode;
import app.graph.layout.AbstractLayouter2;
import app.graph.layout.Core;
import app.graph.layout.Graph2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * CoreLayouter decorator.
 * Hides (i.e. removes) collinear bends, applies routing algorithm
 * in core layouter and then restores the bends
 */
public class CollinearBendHider extends AbstractLayouter2 {

  // -----------------------------------
  // Data Keys
  // -----------------------------------


  /**
   * DataKey used to access the optional <code>BoolDataProvider</code>
   * on the edges indicating which edges get their collinear
   * bends hidden. If no provider is registered,
   * all edges in the graph are processed.
   */
  public final static Object selectedEdgesKey =
      "CollinearBendHider#SELECTED_EDGES";

  // -----------------------------------
  // Constructor
  // -----------------------------------

  public CollinearBendHider(Core coreLayouter) {
    super(coreLayouter);
  }


  /**
   * Return <code>true</code>, this layouter can route every graph.
   */
  public boolean canLayout(Graph2 graph) {
    // can always route all graphs
    return true;
  }


  public void doLayout(Graph2 graph) {

    List bends = new ArrayList();

    // With no provider registered, every edge is processed.
    BoolDataProvider selectedEdges = graph.getDataProvider(selectedEdgesKey);

    // remove collinear edge bending points
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (selectedEdges == null || selectedEdges.getBool(ec.current())) {
        DoublyLinkedList edgeBends = graph.getBends(ec.edge());
        if (edgeBends.size() < 2) {
          continue;
        }
        // The window is prec, nucleus, next, so the list must hold at least two bends.
        ListNode crt = edgeBends.firstNode();
        Point3 prec = (Point3) crt.value();
        Point3 firstBend = prec;
        crt = crt.next();
        Point3 nucleus = (Point3) crt.value();
        // index counts positions in the original list, removed bends included, so each record
        // holds the original position.
        int index = 1;
        int initialBendCount = edgeBends.size();
        crt = crt.next();
        while (crt != null) {
          Point3 next = (Point3) crt.value();
          // After a removal prec stays, so a run of collinear bends is tested against the same
          // anchor and all of it is removed.
          if (Geometry.isCollinear(prec, next, nucleus)) {
            // add bend info for later reactivation
            BendRecord bendRecord = new BendRecord();
            bendRecord.edge = ec.edge();
            bendRecord.bendIndex = index;
            // The offset is taken from the first bend so hidden bends follow it if the core moves
            // it; e.g. first (10,10), hidden (30,10) gives (20,0), reinserted at (35,10) if the
            // first moves to (15,10).
            bendRecord.offset = new Point3(nucleus.x - firstBend.x, nucleus.y - firstBend.y);
            bends.add(bendRecord);
            // remove the collinear bend
            edgeBends.unlink(crt.prev());
            nucleus = next;
          } else {
            prec = nucleus;
            nucleus = next;
          }
          crt = crt.next();
          index++;
        }
        // write the bends back only if some were removed
        if (edgeBends.size() < initialBendCount) {

          graph.setBends(ec.edge(), edgeBends);
        }
      }
    }
    // apply the core router
    getCore().doLayout(graph);
    // re-add the collinear bends
    for (Iterator it = bends.iterator(); it.hasNext(); ) {
      BendRecord bendRecord = (BendRecord) it.next();
      DoublyLinkedList edgeBends = graph.getBends(bendRecord.edge);
      Point3 firstBend = (Point3) edgeBends.getFirst();
      ListNode node = edgeBends.firstNode();
      // This decrements the record's own bendIndex, so a record is used up after one reinsertion.
      while (node != null && bendRecord.bendIndex > 0) {
        node = node.next();
        bendRecord.bendIndex--;
      }
      edgeBends.insertBefore(new Point3(firstBend.x + bendRecord.offset.x,
                                                firstBend.y + bendRecord.offset.y),
                                    node);
      graph.setBends(bendRecord.edge, edgeBends);
    }
  }

  /**
   * A hidden collinear bend: its edge, its index in the bend list
   * and its offset to the first bend of the edge.
   */
  static class BendRecord {
    Point3 offset;
    Edge2 edge;
    int bendIndex;
  }
}
