/*
 * Routes the edges of a large graph in stages: nodes are split recursively by coordinate into
 * patches, edges that join two patches are routed first on a reduced graph, and then each patch is
 * routed with those long edges as context. A patch assignment is chosen by trying several patch
 * sizes, and for each one computeTiles measures how many obstacle rectangles ("tiles") are needed
 * to stand in for the nodes hidden during the long-edge pass. During that pass only the long
 * edges, their end nodes and temporary tile nodes are visible to the core layouter. The router's
 * affected-edges mode and the graph's selected-edges provider are swapped for the patch pass and
 * put back at the end, so doLayout must run to completion to leave the graph settings as they
 * were.
 */
package graph.routing;

import app.geom.Point3;
import app.graph.model.BendCursor;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.graph.layout.AbstractLayouter2;
import app.graph.layout.Base;
import app.graph.layout.Core;
import app.graph.layout.Graph2;
import app.graph.layout.GraphLayoutUtils;
import app.graph.layout.NodeLayout;
import app.graph.util.ArrayFactory;
import app.util.BendPatchSequence;
import app.util.DebugLog;
import app.util.DegreeTracker;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A layouter decorator for large graphs. It splits the nodes into spatial
 * patches, routes the edges that link nodes of different patches on a
 * reduced graph in which the other nodes are replaced by tile nodes, and
 * then routes the patches one by one with the core layouter.
 */
public class TiledEdgeRouter extends AbstractLayouter2 {

  /**
   * Static switch that gates every DebugLog call in this class; with false, no sizes or counts are
   * logged.
   */
  private static boolean debugEnabled = false;

  // ------------------------------------------ Size Threshold

  // how big must the graph be to use TiledEdgeRouter?
  private int sizeThreshold = 1000;

  /** Set the minimal size of graph in order to trigger the partial layout */
  public void setSizeThreshold(int threshold) {
    // The threshold is compared with nodeCount plus edgeCount in shouldUseTiling and, divided by
    // four and capped at 200, also sets the smallest patch size tried in doLayout.
    sizeThreshold = threshold;
  }

  public int getSizeThreshold() {
    return sizeThreshold;
  }


  // ---------------------------------------- Constructor

  public TiledEdgeRouter(Core coreRouter) {
    setCore(coreRouter);
  }


  /**
   * Delegates to the core layouter.
   */
  public boolean canLayout(Graph2 graph) {
    Core coreRouter = getCore();
    return coreRouter.canLayout(graph);
  }


  /**
   * Layout the graph.
   */
  public void doLayout(Graph2 graph) {
    // Tiling needs the orthogonal router stage to switch its affected-edges mode later, so its
    // absence is an error even for graphs that would not be tiled.
    GroupRouterStage router = findOrthogonalRouter();
    if (router == null) {
      throw new IllegalStateException("No OrthogonalEdgeRouter in coreLayouter");
    }
    if (!shouldUseTiling(graph, router)) {
      getCore().doLayout(graph);
      return;
    }
    // compute a patch assignment for each node, trying several patch sizes
    IntNodeMap nodePatchNumber = graph.createNodeMap();
    // The search keeps the patch size with the fewest tiles, but a candidate is accepted only if
    // its average nodes per patch is also below the current best tile count. With the default
    // threshold of 1000 the sizes tried are 200, 400, 800 and 1600, since 3200 exceeds the maximum
    // of 2000.
    int bestEdgeCount = Integer.MAX_VALUE;
    int minTestSize = Math.max(1, Math.min(getSizeThreshold()/4, 200));
    int maxTestSize = Math.max(minTestSize, 2000);
    int bestTestSize = minTestSize;
    for (int testSize = minTestSize; testSize <= maxTestSize; testSize = (int) (testSize * 2.0)) {
      if (debugEnabled) {
        DebugLog.log((Object) ("problemSize = " + testSize));
      }
      int patchCount = countPartitions(graph, nodePatchNumber, testSize);
      int nodesPerPartition = graph.nodeCount() / patchCount;
      Set tiles = computeTiles(graph, nodePatchNumber);
      if ((tiles.size() < bestEdgeCount) && (nodesPerPartition < bestEdgeCount)) {
        bestEdgeCount = tiles.size();
        bestTestSize = testSize;
      }
    }
    // The loop above leaves nodePatchNumber filled for the last size tried, so the chosen size is
    // partitioned again before it is used.
    int patchCount = countPartitions(graph, nodePatchNumber, bestTestSize);
    Set tiles = computeTiles(graph, nodePatchNumber);
    // mark nodes with some edge to another patch
    // and select these edges in an edge map
    IntNodeMap tileNodes = graph.createNodeMap();
    EdgeMap edgeSelection = graph.createEdgeMap();
    EdgeList longEdges = new EdgeList();
    new NodeList2();
    // An edge counts as long when its end nodes carry different patch numbers; both end nodes are
    // marked so they stay visible in the long-edge pass.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      if (nodePatchNumber.getInt(e.source()) != nodePatchNumber.getInt(e.target())) {
        edgeSelection.setBool(e, true);
        longEdges.add(e);
        tileNodes.setBool(e.source(), true);
        tileNodes.setBool(e.target(), true);
      }
    }
    // hide each edge that does not connect two patches
    DegreeTracker nodeRestorer = new DegreeTracker(graph);
    // Each edge inside a single patch is hidden, leaving only long edges for the first core run.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      if (!edgeSelection.getBool(e)) {
        nodeRestorer.hide(e);
      }
    }
    // hide each node which has no edge to another patch
    DegreeTracker edgeRestorer = new DegreeTracker(graph);
    // Nodes are hidden only after the short edges are gone, and every remaining node is an end of
    // some long edge.
    for (NodeCursor nc=graph.nodes(); nc.ok(); nc.next()) {
      Node2 n = nc.node();
      if (!tileNodes.getBool(n)) {
        edgeRestorer.hide(n);
      }
    }
    // add special nodes each corresponding to a tile of several
    // nodes in the original graph model
    List tileNodeList = new ArrayList(tiles.size());
    // Each tile rectangle becomes a temporary node with the tile's size and location, so the
    // router treats the hidden nodes' area as an obstacle.
    for (Iterator it = tiles.iterator(); it.hasNext();) {
      Rectangle2D r = (Rectangle2D) it.next();
      Node2 n = graph.createNode();
      tileNodeList.add(n);
      graph.setSize(n, r.getWidth(), r.getHeight());
      graph.setLocation(n, r.getX(), r.getY());
    }
    // layout the long-edge graph
    if (debugEnabled) {
      DebugLog.log((Object) ("long edge graph: N="+graph.nodeCount()+"  E="+graph.edgeCount()));
    }
    getCore().doLayout(graph);
    // remove the tile nodes
    for (Iterator it=tileNodeList.iterator(); it.hasNext();) {
      Node2 n = (Node2) it.next();
      graph.removeNode(n);
    }
    // unhide the hidden nodes and edges
    edgeRestorer.restore();
    nodeRestorer.restore();
    // route the patches one by one with the core layouter
    // in selected-edges mode
    byte routerMode = router.getAffectedEdgesMode();
    BoolDataProvider edgeSelectionOldDP = graph.getDataProvider(Core.SELECTED_EDGES_KEY);
    router.setAffectedEdgesMode(OrthogonalEdgeRouter.MODE_SELECTED_EDGES);
    graph.setDataProvider(Core.SELECTED_EDGES_KEY, edgeSelection);
    BendPatchSequence activation = new BendPatchSequence(graph, nodePatchNumber);
    activation.restore();
    NodeList2 clusterNodes = new NodeList2();
    EdgeList clusterEdges = new EdgeList();
    // For each patch number the sequence is selected, long edges crossing the current node bounds
    // are added, the core runs, and everything added is removed again before the sequence is
    // restored.
    for (int i = 0; i < patchCount; i++) {
      Integer patch = new Integer(i);
      activation.select(patch);
      collectEdgesInBounds(clusterEdges, clusterNodes, longEdges, graph);
      if (debugEnabled) {
        DebugLog.log((Object) ("patch graph "+i+": N="+graph.nodeCount()+"  E="+graph.edgeCount()));
      }
      getCore().doLayout(graph);
      flushPending(clusterEdges, clusterNodes,graph);
      activation.restore();
    }
    activation.restore();
    // restore the settings
    if (edgeSelectionOldDP != null) {
      graph.setDataProvider(Core.SELECTED_EDGES_KEY, edgeSelectionOldDP);
    } else {
      graph.removeDataProvider(Core.SELECTED_EDGES_KEY);
    }
    router.setAffectedEdgesMode(routerMode);
    graph.disposeEdgeMap(edgeSelection);
    graph.disposeNodeMap(tileNodes);
    graph.disposeNodeMap(nodePatchNumber);
  }

  // ---------------------------------------- Coordinate Computation

  /**
   * Find the orthogonal router in the core layouter.
   * Returns <code>null</code> if no such router exists.
   */
  GroupRouterStage findOrthogonalRouter() {
    Core coreRouter = getCore();
    // Walks down the chain of decorators through getCore and returns the first GroupRouterStage;
    // the walk ends with null at the first core that is not a Base.
    while (coreRouter instanceof Base) {
      if (coreRouter instanceof GroupRouterStage) {
        return (GroupRouterStage) coreRouter;
      }
      coreRouter = ((Base) coreRouter).getCore();
    }
    return null;
  }

  /**
   * Edges are removed before nodes, so no removed node still has an inserted edge attached.
   */
  void flushPending(EdgeList pendingEdges, NodeList2 pendingNodes, Graph2 graph) {
    while (!pendingEdges.isEmpty()) {
      Edge2 edge = pendingEdges.removeFirst();
      graph.removeEdge(edge);
    }
    while (!pendingNodes.isEmpty()) {
      Node2 node = pendingNodes.removeFirst();
      graph.removeNode(node);
    }
  }

  /**
   * Adds to the graph each long edge that has a bend inside the current node bounds, together with
   * any missing end nodes, and also adds missing end nodes whose boxes intersect those bounds.
   * Everything inserted is recorded in the two lists so flushPending can undo it.
   */
  void collectEdgesInBounds(EdgeList pendingEdges, NodeList2 pendingNodes, EdgeList longEdges, Graph2 graph) {

    Rectangle2D r1 = new Rectangle2D.Double();
    pendingEdges.clear();
    pendingNodes.clear();
    Rectangle2D bounds = GraphLayoutUtils.getNodesBounds(graph, graph.nodes());
    // The bounds are grown by 10 on each side (width and height by 20) so bends and nodes just
    // outside the patch still count.
    bounds.setFrame(bounds.getX() -10, bounds.getY() -10,
                    bounds.getWidth() +20, bounds.getHeight() +20);

    for (EdgeCursor ec = longEdges.cursor(); ec.ok(); ec.next()) {
      Edge2 edge = ec.edge();
      for (BendCursor bc = graph.getBends(edge).cursor(); bc.ok(); bc.next()) {
        Point3 bend = (Point3) bc.current();
        if (!bounds.contains(bend.x, bend.y)) {
          continue;
        }
        // add the edge and its incident nodes
        pendingEdges.add(edge);
        // A node not in the graph lies outside the active patch; only such nodes are included and
        // later detached.
        if (!graph.contains(edge.source())) {
          graph.insertNode(edge.source());
          pendingNodes.add(edge.source());
        }
        if (!graph.contains(edge.target())) {
          graph.insertNode(edge.target());
          pendingNodes.add(edge.target());
        }
        graph.insertEdge(edge);
        // One bend inside the bounds is enough; stopping here also keeps the edge from being added
        // twice.
        break;
      }
      NodeLayout nl = graph.getNodeLayout(edge.source());
      r1.setFrame(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
      if (!graph.contains(edge.source())) {
        if (bounds.intersects(r1)) {
          graph.insertNode(edge.source());
          pendingNodes.add(edge.source());
        }
      }
      nl = graph.getNodeLayout(edge.target());
      r1.setFrame(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
      if (!graph.contains(edge.target())) {
        if (bounds.intersects(r1)) {
          graph.insertNode(edge.target());
          pendingNodes.add(edge.target());
        }
      }
    }
  }

  // ---------------------------------------- Partitioning

  /**
   * For each node in graph, assign an integer giving its partitioning tile number.
   * The nodes are split recursively into halves, sorted alternately by x and y,
   * until a part holds no more than sizeThreshold nodes.
   * Returns the number of partitioning tiles.
   */
  int countPartitions(Graph2 graph, IntNodeMap partitionTileNumber, int sizeThreshold) {
    Node2[] nodes = graph.getNodeArray();
    Comparator byX = new CoordinateComparator(graph, true);
    Comparator byY = new CoordinateComparator(graph, false);
    return partitionRecursive(partitionTileNumber,sizeThreshold,nodes,0,nodes.length,byX,byY,true, 0);
  }

  /**
   * A part becomes a leaf when its size minus one is below the threshold, i.e. when it holds at
   * most sizeThreshold nodes; otherwise it is sorted on one axis, split, and both halves recurse
   * on the other axis. Example with threshold 2 and five nodes: quantity 4 splits at 2, giving
   * parts of 2 and 3; the part of 3 has quantity 2 and splits at 1 into 1 and 2, so patches 0, 1
   * and 2 are numbered in left-to-right order of the recursion.
   */
  int partitionRecursive(IntNodeMap partitionTileNumber, int sizeThreshold,
                         Node2[] nodes, int begin, int end, Comparator byX, Comparator byY,
                         boolean sortByX, int patchCount) {
    int quantity = end - begin - 1;
    if (quantity < sizeThreshold) {
      // compute the partition tile number
      for (int i = begin; i < end; i++) {
        partitionTileNumber.setInt(nodes[i], patchCount);
      }
      patchCount++;
    } else {
      // compute a sub-partition
      Arrays.sort(nodes, begin, end, sortByX ? byX : byY);
      patchCount = partitionRecursive(partitionTileNumber, sizeThreshold, nodes, begin,
                    begin + Math.max(1, quantity / 2), byX, byY, !sortByX, patchCount);
      patchCount = partitionRecursive(partitionTileNumber, sizeThreshold, nodes,
                    begin + Math.max(1, quantity / 2), end, byX, byY, !sortByX, patchCount);
    }
    return patchCount;
  }

  // ---------------------------------------- Tiling Algorithm

  double averageNodeSize(Graph2 graph) {
    // Mean of width and height over all nodes; for a 40x20 and a 60x40 node the sum is 160 and the
    // result is 160 / 4 = 40. An empty graph yields 0, which makes computeTiles return no tiles.
    double sumSize = 0;
    if (graph.isEmpty()) {
      return 0.0;
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      sumSize += graph.getWidth(nc.node()) + graph.getHeight(nc.node());
    }
    return sumSize / (2.0 * graph.nodeCount());
  }

  Set computeTiles(Graph2 graph, final BoolDataProvider partitionsData) {

    final double averageSize = averageNodeSize(graph);
    if (averageSize <= 0) {
      return new HashSet();
    }
    // mark each node which needs long edges...
    IntNodeMap inter = ArrayFactory.wrap(new boolean[graph.nodeCount()]);
    // The boolean array is sized by nodeCount and marks each node with an edge to another patch.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge2 edge = ec.edge();
      if (partitionsData.getInt(edge.source()) != partitionsData.getInt(edge.target())) {
        // then mark the nodes...
        inter.setBool(edge.source(), true);
        inter.setBool(edge.target(), true);
      }
    }
    Set crtTiles = buildTileSet(graph, inter, averageSize);
    if (debugEnabled) {
      DebugLog.log((Object) ("tileDim = "+averageSize+"   tileCount = "+crtTiles.size()));
    }
    double bestTileSize = averageSize;
    int tileCount = crtTiles.size();
    // Tile sizes are halved from the average while above 10 and doubled while below 1000, keeping
    // the one with the fewest tiles; ties keep the earlier size. With an average of 40 the
    // candidates are 40, 20, 80, 160, 320 and 640.
    for (double testSize = averageSize / 2.0; testSize > 10; testSize /= 2.0) {
      crtTiles = buildTileSet(graph, inter, testSize);
      if (debugEnabled) {
        DebugLog.log((Object) ("tileDim = "+testSize+"   tileCount = "+crtTiles.size()));
      }
      if (crtTiles.size() < tileCount) {
        tileCount = crtTiles.size();
        bestTileSize = testSize;
      }
    }
    for (double testSize = averageSize * 2.0; testSize < 1000; testSize *= 2.0) {
      crtTiles = buildTileSet(graph, inter, testSize);
      if (debugEnabled) {
        DebugLog.log((Object) ("tileDim = "+testSize+"   tileCount = "+crtTiles.size()));
      }
      if (crtTiles.size() < tileCount) {
        tileCount = crtTiles.size();
        bestTileSize = testSize;
      }
    }
    // compute the best tiling given the best tile dimension...
    return buildTileSet(graph, inter, bestTileSize);
  }

  /**
   * Grid cells of side tileSize that cover a marked node are reserved first. Each unmarked node
   * then adds the cells covering its box, but as soon as one of them is reserved its own box
   * becomes a tile instead and scanning that node stops. Cells start at the coordinate divided by
   * tileSize and truncated, so x = 130 with size 50 starts at 100 and also covers 150 while below
   * x + w.
   */
  Set buildTileSet(Graph2 graph, BoolDataProvider isLongEdgeNode, double tileSize) {
    // compute the tiles set
    Set tileSet = new HashSet();
    // pre-compute the tiles covered by nodes with long edges
    Set tilesForInter = new HashSet();
    Rectangle2D.Double r = new Rectangle2D.Double();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 n = nc.node();
      if (!isLongEdgeNode.getBool(n)) {
        continue;
      }
      double x = graph.getX(n);
      double y = graph.getY(n);
      double w = graph.getWidth(n);
      double h = graph.getHeight(n);
      for (double x1 = ((int) (x / tileSize)) * tileSize; x1 < x + w; x1 += tileSize) {
        for (double y1 = ((int) (y / tileSize)) * tileSize; y1 < y + h; y1 += tileSize) {
          r.setFrame(x1, y1, tileSize, tileSize);
          if (!tilesForInter.contains(r)) {
            // r is reused for every cell, so a copy from getBounds2D is stored rather than r
            // itself.
            tilesForInter.add(r.getBounds2D());
          }
        }
      }
    }
    // compute the tiling...
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 n = nc.node();
      if (isLongEdgeNode.getBool(n)) {
        continue;
      }
      double x = graph.getX(n);
      double y = graph.getY(n);
      double w = graph.getWidth(n);
      double h = graph.getHeight(n);
      outer: for (double x1 = ((int) (x / tileSize)) * tileSize; x1 < x + w; x1 += tileSize) {
        for (double y1 = ((int) (y / tileSize)) * tileSize; y1 < y + h; y1 += tileSize) {
          r.setFrame(x1, y1, tileSize, tileSize);
          if (tilesForInter.contains(r)) {
            r.setFrame(x, y, w, h);
            tileSet.add(r.getBounds2D());
            break outer;
          } else {
            if (!tileSet.contains(r)) {
              tileSet.add(r.getBounds2D());
            }
          }
        }
      }
    }
    Rectangle2D.Double[] tileArray = (Rectangle2D.Double[])
      tileSet.toArray(new Rectangle2D.Double[tileSet.size()]);
    // Sorting by y and then x puts horizontally touching tiles of a row next to each other for the
    // merge pass.
    Arrays.sort(tileArray, new Comparator() {
      public int compare(Object o1, Object o2) {
        Rectangle2D.Double i = (Rectangle2D.Double) o1;
        Rectangle2D.Double j = (Rectangle2D.Double) o2;
        double diff = i.y - j.y;
        if (diff < 0) {
          return -1;
        }
        if (diff > 0) {
          return 1;
        }
        diff = i.x - j.x;
        if (diff < 0) {
          return -1;
        }
        if (diff > 0) {
          return 1;
        }
        return 0;
      }
    });
    // merge tiles horizontally; when every node has long edges there is no tile
    if (tileArray.length == 0) {
      return tileSet;
    }
    Rectangle2D.Double prec = tileArray[0];
    for (int i = 1; i < tileArray.length; i++) {
      Rectangle2D.Double crt = tileArray[i];
      // A tile is widened to absorb its right neighbour when they share the left edge's y and
      // touch; prec stays the same object, so a whole run of touching tiles merges into one.
      if ((prec.getMaxX() == crt.getMinX()) && (prec.getMinY() == crt.getMinY())) {
        // The tile is removed before setFrame changes it, because its set membership depends on
        // its current frame values.
        tileSet.remove(prec);
        tileSet.remove(crt);
        prec.setFrame(prec.x, prec.y,
                          prec.width + crt.width,
                          prec.height);
        tileSet.add(prec);
      } else {
        prec = crt;
      }
    }
    tileArray = (Rectangle2D.Double[])
      tileSet.toArray(new Rectangle2D.Double[tileSet.size()]);
    // After merging, tiles are re-sorted by x and then y so vertically stacked tiles become
    // neighbours.
    Arrays.sort(tileArray, new Comparator() {
      public int compare(Object o1, Object o2) {
        Rectangle2D.Double i = (Rectangle2D.Double) o1;
        Rectangle2D.Double j = (Rectangle2D.Double) o2;
        double diff = i.x - j.x;
        if (diff < 0) {
          return -1;
        }
        if (diff > 0) {
          return 1;
        }
        diff = i.y - j.y;
        if (diff < 0) {
          return -1;
        }
        if (diff > 0) {
          return 1;
        }
        return 0;
      }
    });
    // merge tiles vertically
    prec = tileArray[0];
    for (int i = 1; i < tileArray.length; i++) {
      Rectangle2D.Double crt = tileArray[i];
      // Vertical merging needs the same left and right x so the combined area stays a rectangle.
      if ((prec.getMaxY() == crt.getMinY()) && 
          (prec.getMinX() == crt.getMinX()) && 
          (prec.getMaxX() == crt.getMaxX()) ) {
        tileSet.remove(prec);
        tileSet.remove(crt);
        prec.setFrame(prec.x, prec.y, 
                          prec.width, 
                          prec.height + crt.height);
        tileSet.add(prec);
      } else {
        prec = crt;
      }
    }
    return tileSet;
  }

  // ---------------------------------------- Size Threshold
  boolean shouldUseTiling(Graph2 graph, GroupRouterStage sbr) {
    // Only MODE_NONE, which routes all edges, allows tiling.
    if (sbr.getAffectedEdgesMode() != OrthogonalEdgeRouter.MODE_NONE) {
      return false;
    }
    // Example: 600 nodes and 500 edges give 1100, which reaches the default threshold of 1000 and
    // enables tiling.
    if (graph.nodeCount() + graph.edgeCount() < getSizeThreshold()) {
      return false;
    }
    return true;
  }

  // ---------------------------------------- Helper classes

  static class CoordinateComparator implements Comparator {
    Graph2 graph;
    boolean crtX;

    CoordinateComparator(Graph2 graph, boolean byX) {
      this.graph = graph;
      crtX = byX;
    }

    /**
     * Orders by the chosen coordinate and breaks ties with the other one, returning 0 only when
     * both match. The differences are compared with zero rather than cast to int, so a gap of 0.5
     * still orders the nodes.
     */
    public int compare(Object o1, Object o2) {
      Node2 n1 = (Node2) o1;
      Node2 n2 = (Node2) o2;
      double diff =
        crtX ?
        graph.getX(n1) - graph.getX(n2) :
        graph.getY(n1) - graph.getY(n2);
      if (diff > 0) {
        return 1;
      } else {
        if (diff < 0) {
          return -1;
        }
      }
      diff =
        !crtX ?
        graph.getX(n1) - graph.getX(n2) :
        graph.getY(n1) - graph.getY(n2);
      if (diff > 0) {
        return 1;
      } else if (diff < 0) {
        return -1;
      }
      return 0;
    }
  }

}
