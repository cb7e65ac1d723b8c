package layout.organic;

import app.util.DefaultMap;
import app.geom.Point3;
import app.graph.layout.Base;
import app.graph.layout.Core;
import app.graph.layout.Graph2;
import app.graph.layout.GraphLayoutUtils;
import app.graph.model.BoolDataProvider;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeMap;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

/**
 *
 * Decorating layout algorithm that splits edges into two or more parts.
 * This does not increase the number of nodes in the graph.
 * The split nodes are only part of the graph during the core layout algorithm's run.
 */
public class EdgeSplitter implements Base {
  /**
   * Layout run on the graph while long edges are split. When it is null, apply leaves the graph
   * untouched.
   */
  Core delegate;
  double maxSegmentLength = 100;

  public void setMaxSegmentLength(double l) {
    maxSegmentLength = l;
  }

  public double getMaxSegmentLength() {
    return maxSegmentLength;
  }

  public EdgeSplitter() {
  }

  public boolean canLayout(Graph2 graph) {
    return true;
  }

  /**
   * Order matters: split, swap in the wrapped node-split provider, run the delegate, restore the
   * original provider, then rebuild original paths and remove split nodes.
   */
  public void doLayout(Graph2 graph) {
    if (delegate != null) {
      IntNodeMap splitNodes = graph.createNodeMap();
      EdgeMap splitEdges = graph.createEdgeMap();

      splitAllEdges(graph, splitNodes, splitEdges, getMaxSegmentLength());
      //wrap Core.SELECTED_NODES_KEY so that split nodes answer with the Core.SELECTED_EDGES_KEY value of their original edge.
      final BoolDataProvider splitEdgeData = graph.getDataProvider(Core.SELECTED_EDGES_KEY);
      final BoolDataProvider splitNodeData = graph.getDataProvider(Core.SELECTED_NODES_KEY);
      // Split nodes report the split flag of the edge they came from, or false if there is no edge
      // provider. All other nodes fall through to the original provider.
      DefaultMap mapping = new DefaultMap() {
        public boolean getBool(Object key) {
          Object realEdge = splitNodes.get(key);

          if (realEdge != null) {
            if (splitEdgeData != null) {
              return splitEdgeData.getBool(realEdge);
            } else {
              return false;
            }
          } else {
            return splitNodeData != null && splitNodeData.getBool(key);
          }
        }
      };
      graph.setDataProvider(Core.SELECTED_NODES_KEY, mapping);
      delegate.doLayout(graph);
      graph.setDataProvider(Core.SELECTED_NODES_KEY, splitNodeData);

      restoreSplitEdges(graph, splitNodes);
      graph.disposeNodeMap(splitNodes);
      graph.disposeEdgeMap(splitEdges);
    }
  }


  private void splitAllEdges(Graph2 graph, IntNodeMap splitNodes, EdgeMap splitEdges, double maxLength) {
    // es is fixed before splitting, so only edges present at the start are visited, not those
    // created by splitEdge.
    Edge2[] es = graph.edgeArray();
    for (int k = 0; k < es.length; ++k) {
      splitEdge(graph, es[k], splitNodes, splitEdges, maxLength);
    }
  }

  private void splitEdge(Graph2 graph, Edge2 edge, IntNodeMap splitNodes, EdgeMap splitEdges, double maxLength) {
    double length = GraphLayoutUtils.edgeLength(graph, edge);
    // The cast truncates, so an edge splits only at two or more full maxLength. Length 350 with
    // max 100 gives 3 parts of about 116.7, while length 199 stays whole.
    int partsNeeded = (int) (length / maxLength);
    if (partsNeeded <= 1) {
      return;
    }
    int newNodes = partsNeeded - 1;
    double segmentLength = length / partsNeeded;

    DoublyLinkedList bends = graph.getPoints(edge);
    // The first point is the source end; each remaining point ends one straight piece of the path.
    Point3 srcPoint = (Point3) bends.removeFirst();
    Point3 curPoint = null;

    Node2 currentNode = edge.source();
    // Maps an edge produced by splitting back to its original edge.
    Edge2 origEdge = (splitEdges.get(edge) == null) ? edge : (Edge2) splitEdges.get(edge);
    // length walked along the path since the last split node
    double distance = 0d;
    while (!bends.isEmpty()) {
      Point3 prev = srcPoint;
      srcPoint = (Point3) bends.removeFirst();
      double dist = Point3.distance(prev, srcPoint);
      double dx = (srcPoint.x - prev.x) / dist;
      double dy = (srcPoint.y - prev.y) / dist;

      // offset is where on this piece the next split node falls, measured from prev.
      double offset = segmentLength - distance;
      if (offset < dist) {
        for (; offset < dist; offset += segmentLength) {
          double x = prev.x + (offset * dx);
          double y = prev.y + (offset * dy);

          Node2 splitNode = graph.createNode();
          graph.setCenter(splitNode, x, y);

          splitNodes.set(splitNode, origEdge);
          splitEdges.set(graph.createEdge(currentNode, splitNode), origEdge);
          currentNode = splitNode;
        }
        // Carries the length walked after the last split node into the next piece. With segment
        // 100, distance 30 and piece 250, nodes go at 70 and 170 and distance becomes 80.
        distance = dist - (offset - segmentLength);
      } else {
        distance += dist;
      }


    }


    // The chain is closed at the original target before the original edge is removed.
    splitEdges.set(graph.createEdge(currentNode, edge.target()), origEdge);

    graph.removeEdge(edge);
  }




  private void subdivideEdges(Graph2 graph, int parts) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      for (int i = 0; i < parts; ++i) {
        toSegmentDeltas(graph, e);
      }
    }
  }

  private void toSegmentDeltas(Graph2 graph, Edge2 g) {
    //ignore straight edges
    if (graph.getEdgePath(g).size() == 0) {
      return;
    }

    DoublyLinkedList bends = graph.getBends(g);

    Point3 curPoint = (Point3) bends.removeFirst();
    Point3 srcPoint = null;

    DoublyLinkedList segmentDeltas = new DoublyLinkedList();
    while (!bends.isEmpty()) {
      srcPoint = curPoint;
      curPoint = (Point3) bends.removeFirst();
      segmentDeltas.add(Point3.delta(srcPoint, curPoint));
    }

    graph.setBends(g, segmentDeltas);

  }

  private void restoreSplitEdges(Graph2 graph, IntNodeMap splitNodes) {
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node2 startNode = nc.node();
      Edge2 origEdge = (Edge2) splitNodes.get(startNode);
      // restore edge if not previously done
      if (origEdge != null && !graph.contains(origEdge)) {
        Node2 n = startNode.firstInEdge().source();
        // Walks back until the node reached is no longer a split node.
        while (splitNodes.get(n) != null) {
          startNode = n;
          n = startNode.firstInEdge().source();
        }
        graph.insertEdge(origEdge);
        Edge2 aktEdge = startNode.firstInEdge();
        DoublyLinkedList bends = new DoublyLinkedList();
        // first node has to be restored also but is in the bend list of another edge :(
        // the list has to start with the source node and end with the target node
        //if those nodes are already part of the newly created subedges the node position is not added to the bends list
        //so as to avoid duplications
        Point3 lastEndPoint = null;
        while (splitNodes.get(aktEdge.target()) != null) {
          //add source
          Point3 startPoint = graph.getSourcePoint(aktEdge);
          // Consecutive equal points are dropped so each joint between sub-edges appears once.
          if (!startPoint.equals(lastEndPoint)) { //only add if last endpoint was different
            bends.add(startPoint);
          }
          //add bends
          bends.transferFrom(graph.getBends(aktEdge));
          //add target
          lastEndPoint = graph.getTargetPoint(aktEdge);
          if (!lastEndPoint.equals(startPoint)) { //only add if not identical to startpoint
            bends.add(lastEndPoint);
          }
          aktEdge = aktEdge.target().firstOutEdge();
        }
        //restore the last subEdge
        //add source
        Point3 startPoint = graph.getSourcePoint(aktEdge);
        if (!startPoint.equals(lastEndPoint)) {
          bends.add(startPoint);
        }
        //add bends
        bends.transferFrom(graph.getBends(aktEdge));
        //add target
        Point3 endPoint = graph.getTargetPoint(aktEdge);
        if (!endPoint.equals(startPoint)) {
          bends.add(endPoint);
        }
        graph.setPoints(origEdge, bends);
      }
      nc.next();
    }
    // Split nodes are removed only in this second pass, after every chain has been read.
    NodeCursor nc2 = graph.nodes();
    while (nc2.ok()) {
      if (splitNodes.get(nc2.node()) != null) {
        graph.removeNode(nc2.node());
      }
      nc2.next();
    }
  }


  /**
   * Returns the mean end-to-end node distance over all edges, not the sum. With no edges this is
   * 0/0, giving NaN.
   */
  double meanEdgeLength(Graph2 graph) {
    double edgeLength = 0d;
    EdgeCursor ec = graph.edges();
    while (ec.ok()) {
      Edge2 ed = ec.edge();
      edgeLength += edgeLength(graph, ed);
      ec.next();
    }
    edgeLength /= graph.edgeCount();
    return edgeLength;
  }

  double edgeLength(Graph2 graph, Edge2 edge) {
    return GraphLayoutUtils.nodeDistance(graph, edge.source(), edge.target());
  }

  public Core getCore() {
    return delegate;
  }

  public void setCore(Core delegate) {
    this.delegate = delegate;
  }
}
