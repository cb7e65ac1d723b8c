package layout.crossing;

import app.graph.algo.DepthFirstSearch;
import app.graph.algo.LayerStatistics;
import app.graph.layout.Graph2;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.util.RandomSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * A layer sequencer which reduces crossings by barycenter or median sweeps
 * over the layers, combined with randomized restarts.
 */
public class BarycenterSifter implements CoordinateStage {
  /**
   * Maximal number of randomized restarts.
   */
  private int maxIterations = 50;

  private boolean postOptimize = true;
  private boolean alwaysCompact = false;

  private Comparator positionComparator;

  /**
   * Time limit for computations before the sifter will stop the
   * sweeps.
   */
  private long timeLimit = 10000;

  /**
   * The mode of this sifter.
   */
  private byte costMode = 0;

  /**
   * Work array for measuring positions on layers.
   */
  private float[] positions;

  /**
   * Work array for computing the median position of a node in a layer.
   */
  private float[] medianBuffer;

  /**
   * Buffer for holding nodes.
   */
  private Node2[] nodeBuffer;

  /**
   * Mapping from edges to their list nodes.
   */
  private ListNode[] cellsByIndex;

  /**
   * Work lists to maintain edges while counting crossings.
   */
  private DoublyLinkedList leftBuffer, tempBuffer, rightBuffer, spareBuffer;

  /**
   * Side kinds of the edges at their upper and lower ends.
   */
  private byte[] upperKind, lowerKind;

  /**
   * Per-edge order values at the upper and lower ends.
   */
  private int[] upperRanks, lowerRanks;

  /**
   * Side kinds of edges.
   */
  static final byte SIDE_LEFT = -1, SIDE_CENTER = 0, SIDE_RIGHT = 1, SIDE_NONE = -2;

  /**
   * Edge orderings used during crossing counting.
   */
  private Comparator forwardComparator, reverseComparator, nodeForward, nodeReverse, activeForward, activeReverse;

  /**
   * The graph.
   */
  private Graph2 graph;

  /**
   * The layers of this sifter.
   */
  private DoublyLinkedList[] layers;

  /**
   * Map from nodes to layers.
   */
  private int[] nodeLayer;

  /**
   * Map from nodes to positions.
   */
  private int[] nodePosition;

  /**
   * Map from nodes to group indices.
   */
  int[] nodeGroup;

  /**
   * The highest group level.
   */
  int maxGroupLevel;

  /**
   * Sorting comparators.
   */
  Comparator groupComparator;

  /**
   * The grouping behaviour of this sifter.
   */
  private GroupingSupport groupingStrategy;

  /**
   * Per-node information, collected while grouping is active.
   */
  private EdgeInfo[] nodeInfos;

  /**
   * Default barycenter mode.
   */
  public final static byte MODE_AVERAGE = 0;

  /**
   * Median mode for barycenters.
   */
  public final static byte MODE_MEDIAN = 1;

  /**
   * Kind constants.
   */
  private final static int KIND_NONE = 0, KIND_FIRST = 1, KIND_SECOND = 2;

  /**
   * Counters of the edges per side kind, indexed by kind + 2.
   */
  final int[] sideCounts = new int[4];

  /**
   * Flags returned by layer sweeps.
   */
  private final static byte FLAG_MASK = 3, FLAG_EDGES = 1, FLAG_OTHER = 2, FLAG_SWAP = 4;

  /**
   * When TRUE, a final clean-up sweep over all layers is run to reduce
   * crossings.
   */
  public void setPostOptimize(boolean b) {
    postOptimize = b;
  }

  /**
   * When TRUE, a final clean-up sweep over all layers is run to reduce
   * crossings.
   */
  public boolean getPostOptimize() {
    return postOptimize;
  }

  /**
   * Controls whether clean-up passes also run while grouping is active.
   * The default setting is FALSE.
   */
  public void setAlwaysCompact(boolean b) {
    alwaysCompact = b;
  }

  /**
   * @see #setAlwaysCompact
   */
  public boolean getAlwaysCompact() {
    return alwaysCompact;
  }

  /**
   * Sets the expansion computation mode of this sifter.
   */
  public void setCostMode(byte costMode) {
    // Only MODE_AVERAGE and MODE_MEDIAN are accepted.
    if (costMode != MODE_AVERAGE && costMode != MODE_MEDIAN)
      throw new IllegalArgumentException();
    this.costMode = costMode;
  }

  /**
   * Returns the expansion computation mode of this sifter.
   */
  public byte getCostMode() {
    return costMode;
  }

  public long getTimeLimit() {
    return timeLimit;
  }

  /**
   * Maximal number of restarts, defaults to 50.
   */
  public int getMaxIterations() {
    return maxIterations;
  }

  /**
   * Maximal number of restarts, defaults to 50.
   */
  public void setMaxIterations(int maxIterations) {
    // A value of 0 or less skips the randomized restarts; only the first run is made.
    this.maxIterations = maxIterations;
  }

  /**
   * Limit to stop optimization from running further. The default
   * timeout is 10 seconds.
   */
  public void setTimeLimit(long timeLimit) {
    // In milliseconds, since it is added to System.currentTimeMillis.
    this.timeLimit = timeLimit;
  }

  /**
   * Creates the edge ordering for the given graph and layering.
   * 
   * @param graph
   *          the graph this stage will operate on
   * @param layering
   *          node ordering
   * @param edgeInfos
   *          information about edges
   * @param leftCs
   *          the node positions
   * @param rightCs
   *          the node layer indices
   */
  private EdgeOrder createCounter(Graph2 graph, Layering layering, EdgeClassifier edgeInfos, int[] leftCs, int[] rightCs) {
    upperKind = new byte[graph.edgeCount()];
    Arrays.fill(upperKind, (byte) SIDE_NONE);
    upperRanks = new int[graph.edgeCount()];
    lowerKind = new byte[graph.edgeCount()];
    Arrays.fill(lowerKind, (byte) SIDE_NONE);
    lowerRanks = new int[graph.edgeCount()];
    return EdgeOrder.fromLayout(graph, layering, edgeInfos, rightCs, leftCs, upperKind, upperRanks,
        lowerKind, lowerRanks, EdgeOrder.UNSET_FIRST, EdgeOrder.POSITIVE_RANKS_LAST);
  }

  /**
   * Randomizes the order of edges in the graph.
   */
  private void randomizeOrder(Graph2 target, RandomSource random) {
    NodeCursor nodes = target.nodes();
    while (nodes.ok()) {
      positions[nodes.node().index()] = random.nextInt();
      nodes.next();
    }
    target.sortEdges(new Comparator() {
      public int compare(Object a, Object b) {
        // Edges are ordered by the random key of their upper or lower node, which gives a random
        // edge order.
        return (int) positions[((Edge2)a).source().index()] - (int) positions[((Edge2)b).source().index()];
      }
    }, new Comparator() {
      public int compare(Object a, Object b) {
        return (int) positions[((Edge2)a).target().index()] - (int) positions[((Edge2)b).target().index()];
      }
    });
  }

  /**
   * Counts the crossings between the layers of this sifter.
   * 
   * @return the number of crossings in the current (sorted) layering
   */
  private int countCrossings() {
    applyGraphComparators(graph, activeForward, activeReverse);
    int numCrossings = 0;
    // Adds up each pair of adjacent layers; fewer than two layers give 0.
    for (int i = layers.length - 1; i > 0; --i)
      numCrossings += countLayerPairCrossings(layers[i - 1], layers[i]);
    return numCrossings;
  }

  /**
   * Counts the crossings between two neighboring layers.
   * 
   * @param upper
   *          the layer above the <code>lower</code> layer
   * @param lower
   *          the lower layer in the pair of layers
   * 
   * @return the number of crossings between these two layers
   */
  private int countLayerPairCrossings(DoublyLinkedList upper, DoublyLinkedList lower) {
    ListNode aCell = upper.firstNode();
    ListNode bCell = lower.firstNode();
    // All buffers start empty so no open edge or count carries over from the previous layer pair.
    leftBuffer.clear();
    tempBuffer.clear();
    rightBuffer.clear();
    spareBuffer.clear();
    int crossings = 0;
    while (aCell != null && bCell != null) {
      // Edges opened by an upper node go into tempBuffer, which the following lower-node call
      // closes as its leftList. Edges opened by a lower node go into leftBuffer, which the next
      // upper-node call closes.
      crossings += countDownCrossings((Node2) aCell.value(), leftBuffer, rightBuffer, tempBuffer, spareBuffer);
      crossings += countUpCrossings((Node2) bCell.value(), tempBuffer, spareBuffer, leftBuffer, spareBuffer);
      aCell = aCell.next();
      bCell = bCell.next();
    }
    while (aCell != null) {
      crossings += countDownCrossings((Node2) aCell.value(), leftBuffer, rightBuffer, tempBuffer, spareBuffer);
      aCell = aCell.next();
    }
    while (bCell != null) {
      crossings += countUpCrossings((Node2) bCell.value(), tempBuffer, spareBuffer, leftBuffer, rightBuffer);
      bCell = bCell.next();
    }
    return crossings;
  }

  /**
   * Counts the number of crossings introduced by the edges at the lower
   * side of this node. The given lists keep the open edges between calls.
   * 
   * @param n
   *          the node for which the counts are computed
   * @param leftList
   *          the list of open edges that are closed at this node
   * @param rightList
   *          the list of open edges through dummy nodes
   * @param tempList
   *          the list receiving newly opened edges
   * @param spareList
   *          not used
   * @return the crossings of these edges
   */
  private int countDownCrossings(Node2 n, DoublyLinkedList leftList, DoublyLinkedList rightList, DoublyLinkedList tempList,
      DoublyLinkedList spareList) {
    int weight, crossings = 0, nodePos = nodePosition[n.index()];
    // Tally, by side kind, of the edges opened at this node only. It is cleared on each call so
    // the subtraction below removes only edges that start at this same node.
    sideCounts[3] = sideCounts[2] = sideCounts[1] = sideCounts[0] = 0;
    for (Edge2 e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      int eIndex = e.index();
      ListNode eCell = cellsByIndex[eIndex];
      if (eCell.value() == null) {
        if (nodeLayer[e.target().index()] < 0) {
          Edge2 f = e.nextInEdge() == null ? e.target().firstInEdge() : e.nextInEdge();
          ListNode fCell = cellsByIndex[f.index()];
          rightList.linkLast(fCell);
          fCell.setValue(f);
        } else {
          // A newly opened edge to a real node crosses every dummy-path edge still open in
          // rightList.
          crossings += rightList.size();
          tempList.linkLast(eCell);
          eCell.setValue(e);
        }
        weight = upperKind[eIndex];
        // Kinds run from SIDE_NONE (-2) to SIDE_RIGHT (1), so kind + 2 maps them to slots 0..3 of
        // sideCounts; SIDE_LEFT (-1), for example, lands in slot 1.
        ++sideCounts[weight + 2];
      } else {
        if (nodeLayer[e.target().index()] < 0) {
          rightList.unlink(eCell);
          eCell.setValue(null);
          // Closing a dummy-path edge counts one crossing for each open edge linked after it.
          for (ListNode lastCell = eCell.next(); lastCell != null; lastCell = lastCell.next())
            ++crossings;
        } else {
          leftList.unlink(eCell);
          eCell.setValue(null);
          // With a positive order value every earlier open edge counts as a crossing, without
          // comparing positions.
          if (upperRanks[eIndex] > 0) {
            for (ListNode tmp = eCell.prev(); tmp != null; tmp = tmp.prev())
              ++crossings;
            crossings += tempList.size() + rightList.size();
          } else {
            weight = upperKind[eIndex];
            for (ListNode tmp = eCell.prev(); tmp != null; tmp = tmp.prev()) {
              Edge2 prior = (Edge2) tmp.value();
              if (nodePosition[prior.source().index()] > nodePos || weight != SIDE_NONE
                  && upperKind[prior.index()] > weight)
                ++crossings;
            }
            crossings += tempList.size() + rightList.size();
            // tempList also holds edges this node opened earlier in the loop. Those of the same
            // side kind share this end node, so they are taken back out of the count just added.
            switch (weight) {
            case SIDE_LEFT:
              crossings -= sideCounts[SIDE_LEFT + 2];
              break;
            case SIDE_CENTER:
              crossings -= sideCounts[SIDE_CENTER + 2];
              break;
            case SIDE_RIGHT:
              crossings -= sideCounts[SIDE_RIGHT + 2];
              break;
            }
          }
        }
      }
    }
    return crossings;
  }

  /**
   * Counts the number of crossings introduced by the edges at the upper
   * side of this node. The given lists keep the open edges between calls.
   * 
   * @param n
   *          the node for which the counts are computed
   * @param leftList
   *          the list of open edges that are closed at this node
   * @param rightList
   *          the list of open edges through dummy nodes
   * @param tempList
   *          the list receiving newly opened edges
   * @param spareList
   *          not used
   * @return the crossings of these edges
   */
  private int countUpCrossings(Node2 n, DoublyLinkedList leftList, DoublyLinkedList rightList, DoublyLinkedList tempList,
      DoublyLinkedList spareList) {
    int weight, crossings;
    crossings = 0;
    int nodePos = nodePosition[n.index()];
    sideCounts[3] = sideCounts[2] = sideCounts[1] = sideCounts[0] = 0;
    for (Edge2 e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
      int eIndex = e.index();
      ListNode eCell = cellsByIndex[eIndex];
      if (eCell.value() == null) {
        if (nodeLayer[e.source().index()] < 0) {
          Edge2 f = e.nextOutEdge() == null ? e.source().firstOutEdge() : e.nextOutEdge();
          ListNode fCell = cellsByIndex[f.index()];
          rightList.linkLast(fCell);
          fCell.setValue(f);
        } else {
          crossings += rightList.size();
          tempList.linkLast(eCell);
          eCell.setValue(e);
        }
        weight = lowerKind[eIndex];
        ++sideCounts[weight + 2];
      } else {
        if (nodeLayer[e.source().index()] < 0) {
          rightList.unlink(eCell);
          eCell.setValue(null);
          for (ListNode lastCell = eCell.next(); lastCell != null; lastCell = lastCell.next())
            ++crossings;
        } else {
          leftList.unlink(eCell);
          eCell.setValue(null);
          if (lowerRanks[eIndex] > 0) {
            for (ListNode tmp = eCell.prev(); tmp != null; tmp = tmp.prev())
              ++crossings;
            crossings += tempList.size() + rightList.size();
          } else {
            weight = lowerKind[eIndex];
            for (ListNode tmp = eCell.prev(); tmp != null; tmp = tmp.prev()) {
              Edge2 prior = (Edge2) tmp.value();
              if (nodePosition[prior.target().index()] > nodePos || weight != SIDE_NONE
                  && lowerKind[prior.index()] > weight)
                ++crossings;
            }
            crossings += tempList.size() + rightList.size();
            switch (weight) {
            case SIDE_LEFT:
              crossings -= sideCounts[SIDE_LEFT + 2];
              break;
            case SIDE_CENTER:
              crossings -= sideCounts[SIDE_CENTER + 2];
              break;
            case SIDE_RIGHT:
              crossings -= sideCounts[SIDE_RIGHT + 2];
              break;
            }
          }
        }
      }
    }
    return crossings;
  }

  /**
   * Performs a full clean-up sweep of all layers in this layering.
   * 
   * @return the combined flags of the sweep
   */
  private byte sweepAll(int[] newPositions) {
    return sweepRange(0, layers.length - 1, newPositions);
  }

  /**
   * Performs the clean up procedure on the layers in the given range. The
   * sweep goes from the <code>upper</code> to the <code>lower</code> index
   * and is repeated while nodes are swapped, at most 19 times.
   * 
   * @param upper
   *          first affected layer in this pass
   * @param lower
   *          last affected layer in this pass
   * @param newPositions
   *          the position of the nodes after application of this pass
   * @return restart flags for adjacent layers
   */
  private byte sweepRange(int upper, int lower, int[] newPositions) {
    byte maxFlags = 0;
    if (upper <= lower) {
      boolean changed = true;
      int rounds = 20;
      // The pre-decrement allows at most 19 rounds for a start of 20.
      while (changed && --rounds > 0) {
        changed = false;
        for (int pos = upper; pos <= lower; ++pos) {
          DoublyLinkedList list = layers[pos];
          applyLayerComparators(list, nodeReverse, nodeForward);
          byte flags = sweepLayer(pos, list, true, true, newPositions);
          changed |= (flags & BarycenterSifter.FLAG_SWAP) != 0;
          maxFlags |= flags;
        }
      }
    } else {
      // upper > lower sweeps the layer indices downward.
      boolean changed = true;
      int rounds = 20;
      while (changed && --rounds > 0) {
        changed = false;
        for (int pos = upper; pos >= lower; --pos) {
          DoublyLinkedList list = layers[pos];
          applyLayerComparators(list, nodeReverse, nodeForward);
          byte flags = sweepLayer(pos, list, true, true, newPositions);
          changed |= (flags & BarycenterSifter.FLAG_SWAP) != 0;
          maxFlags |= flags;
        }
      }
    }
    return maxFlags;
  }

  /**
   * Sweeps a single layer for crossing reductions, first forward and then
   * backward. The order of the layer is modified according to the
   * reductions from this run.
   * 
   * @param layerIndex
   *          the index of the layer swept in this pass
   * @param list
   *          the layer
   * @param sortEdges
   *          TRUE if the costs at the upper side should be used
   * @param sortNodes
   *          TRUE if the costs at the lower side should be used
   * @param newPositions
   *          positions of the nodes after the pass on this layer
   * @return pass information flags
   */
  private byte sweepLayer(int layerIndex, DoublyLinkedList list, boolean sortEdges, boolean sortNodes,
      int[] newPositions) {
    // Both passes always run, and their flags are combined.
    return (byte) (reorderLayerForward(list, sortEdges, sortNodes, newPositions) | reorderLayerBackward(list,
        sortEdges, sortNodes, newPositions));
  }

  /**
   * Reorders a layer. The nodes are compared to their neighbored nodes to
   * check whether an exchange of the positions would reduce their total
   * number of crossings. The order is stored as a side effect.
   * 
   * @param layer
   *          the layer to be reordered
   * @param useEdgeCrossings
   *          TRUE for using the costs at the upper side
   * @param useNodeCrossings
   *          TRUE for using the costs at the lower side
   * @param newPositions
   *          node positions
   * @return information flags, the flag FLAG_SWAP is set, if nodes had to
   *         change their positions
   */
  private byte reorderLayerForward(DoublyLinkedList layer, boolean useEdgeCrossings, boolean useNodeCrossings,
      int[] newPositions) {
    int aCost, bCost;
    boolean swap = false, lowerChanged = false, upperChanged = false;
    ListNode aCell = layer.firstNode();
    for (int pos = 0; pos < layer.size() - 1; ++pos) {
      ListNode bCell = aCell;
      aCell = bCell.next();
      Node2 a = (Node2) bCell.value();
      Node2 b = (Node2) aCell.value();

      if (nodeGroup != null) {
        int agroup = nodeGroup[a.index()];
        int bgroup = nodeGroup[b.index()];
        // Neighbours in two different groups never swap. A node without a group (-1) may swap with
        // any neighbour.
        if (agroup >= 0 && bgroup >= 0 && agroup != bgroup)
          continue;
      }

      if (groupingStrategy.isActive()) {
        if (nodeInfos[b.index()] == null || nodeInfos[a.index()] == null
            || nodeInfos[a.index()].owner() != nodeInfos[b.index()].owner())
          continue;

        byte aType = nodeInfos[a.index()].getType();
        byte bType = nodeInfos[b.index()].getType();

        if (aType == 12 || aType == 13 || bType == 12 || bType == 13)
          continue;
      }

      aCost = bCost = 0;
      if (useEdgeCrossings) {
        aCost = pairCrossingCostReverse(a, b, newPositions);
        // With only one side in use and aCost 0, bCost stays 0 and the pair goes to the tie-break,
        // so the second cost is not computed.
        if (useNodeCrossings || aCost > 0)
          bCost = pairCrossingCostReverse(b, a, newPositions);
      }
      if (useNodeCrossings) {
        aCost += pairCrossingCost(a, b, newPositions);
        if (useEdgeCrossings || aCost > 0)
          bCost += pairCrossingCost(b, a, newPositions);
      }
      // A swap needs a-before-b to cost strictly more. Equal costs are settled by the dummy-path
      // balance below.
      if (aCost >= bCost) {
        if (aCost > bCost) {
          swap = true;
          int tmp = newPositions[b.index()];
          newPositions[b.index()] = newPositions[a.index()];
          newPositions[a.index()] = tmp;
          // bCell is the left cell and held a; after the swap it holds b. aCell now holds a and
          // becomes the next step's bCell, so a can keep moving right during one pass.
          bCell.setValue(b);
          aCell.setValue(a);
          // Tells the caller which neighbouring layers may now count differently: FLAG_EDGES when
          // a swapped node has lower edges, FLAG_OTHER when it has upper edges.
          lowerChanged |= a.outDegree() > 0 || b.outDegree() > 0;
          upperChanged |= a.inDegree() > 0 || b.inDegree() > 0;
          // a now sits right of b, so a's last edges and b's first edges are moved to match the
          // comparators.
          reorderEdgeSides(a, useEdgeCrossings ? nodeReverse : null, useNodeCrossings ? nodeForward : null, true);
          reorderEdgeSides(b, useEdgeCrossings ? nodeReverse : null, useNodeCrossings ? nodeForward : null, false);
        } else {
          // within same cost, check again
          int oaCost = crossingCost(a, b, true, true, newPositions);
          int obCost = crossingCost(b, a, true, true, newPositions);
          // When both sides are in use, an exact tie in the balance still swaps.
          if (obCost < oaCost || obCost == oaCost && useEdgeCrossings && useNodeCrossings) {
            int tmp = newPositions[b.index()];
            newPositions[b.index()] = newPositions[a.index()];
            newPositions[a.index()] = tmp;
            bCell.setValue(b);
            aCell.setValue(a);
            lowerChanged |= a.outDegree() > 0 || b.outDegree() > 0;
            upperChanged |= a.inDegree() > 0 || b.inDegree() > 0;
            reorderEdgeSides(a, useEdgeCrossings ? nodeReverse : null, useNodeCrossings ? nodeForward : null, true);
            reorderEdgeSides(b, useEdgeCrossings ? nodeReverse : null, useNodeCrossings ? nodeForward : null, false);
          }
        }
      }
    }
    return (byte) ((swap ? BarycenterSifter.FLAG_SWAP : 0) | (upperChanged ? BarycenterSifter.FLAG_OTHER : 0) | (lowerChanged ? BarycenterSifter.FLAG_EDGES
        : 0));
  }

  /**
   * Reorders a layer. The nodes are compared to their neighbored nodes to
   * check whether an exchange of the positions would reduce their total
   * number of crossings. The order is stored as a side effect.
   * 
   * @param list
   *          the layer
   * @param sortEdges
   *          TRUE for using the costs at the upper side
   * @param sortNodes
   *          TRUE for using the costs at the lower side
   * @param newPositions
   *          node positions
   * @return flags with swapping information
   */
  private byte reorderLayerBackward(DoublyLinkedList list, boolean sortEdges, boolean sortNodes, int[] newPositions) {
    int aCost, bCost;
    boolean swap = false, lowerChanged = false, upperChanged = false;
    ListNode aCell = list.lastNode();
    for (int pos = list.size() - 2; pos >= 0; --pos) {
      ListNode bCell = aCell;
      aCell = bCell.prev();
      Node2 a = (Node2) aCell.value();
      Node2 b = (Node2) bCell.value();

      if (nodeGroup != null) {
        int agroup = nodeGroup[a.index()];
        int bgroup = nodeGroup[b.index()];
        if (agroup >= 0 && bgroup >= 0 && agroup != bgroup)
          continue;
      }

      if (groupingStrategy.isActive()) {
        if (nodeInfos[b.index()] == null || nodeInfos[a.index()] == null
            || nodeInfos[b.index()].owner() != nodeInfos[a.index()].owner())
          continue;

        byte aType = nodeInfos[a.index()].getType();
        byte bType = nodeInfos[b.index()].getType();

        if (aType == 12 || aType == 13 || bType == 12 || bType == 13)
          continue;
      }

      aCost = bCost = 0;
      if (sortEdges) {
        aCost = pairCrossingCostReverse(a, b, newPositions);
        if (sortNodes || aCost > 0)
          bCost = pairCrossingCostReverse(b, a, newPositions);
      }
      if (sortNodes) {
        aCost += pairCrossingCost(a, b, newPositions);
        if (sortEdges || aCost > 0)
          bCost += pairCrossingCost(b, a, newPositions);
      }
      if (aCost >= bCost) {
        if (aCost > bCost) {
          swap = true;
          int tmp = newPositions[b.index()];
          newPositions[b.index()] = newPositions[a.index()];
          newPositions[a.index()] = tmp;
          // aCell is the left cell. After the swap it holds b and becomes the next step's bCell,
          // so b can keep moving left during one pass.
          bCell.setValue(a);
          aCell.setValue(b);
          lowerChanged |= a.outDegree() > 0 || b.outDegree() > 0;
          upperChanged |= a.inDegree() > 0 || b.inDegree() > 0;
          reorderEdgeSides(a, sortEdges ? nodeReverse : null, sortNodes ? nodeForward : null, true);
          reorderEdgeSides(b, sortEdges ? nodeReverse : null, sortNodes ? nodeForward : null, false);
        } else {
          // within same cost, check again
          int oaCost = crossingCost(a, b, true, true, newPositions);
          int obCost = crossingCost(b, a, true, true, newPositions);
          if (obCost < oaCost || obCost == oaCost && sortEdges && sortNodes) {
            int tmp = newPositions[b.index()];
            newPositions[b.index()] = newPositions[a.index()];
            newPositions[a.index()] = tmp;
            bCell.setValue(a);
            aCell.setValue(b);
            lowerChanged |= a.outDegree() > 0 || b.outDegree() > 0;
            upperChanged |= a.inDegree() > 0 || b.inDegree() > 0;
            reorderEdgeSides(a, sortEdges ? nodeReverse : null, sortNodes ? nodeForward : null, true);
            reorderEdgeSides(b, sortEdges ? nodeReverse : null, sortNodes ? nodeForward : null, false);
          }
        }
      }
    }
    return (byte) ((swap ? BarycenterSifter.FLAG_SWAP : 0) | (upperChanged ? BarycenterSifter.FLAG_OTHER : 0) | (lowerChanged ? BarycenterSifter.FLAG_EDGES
        : 0));
  }

  /**
   * Moves the edges at the upper and lower side of a node according to
   * the given edge comparators.
   * 
   * @param a
   *          the node whose edges are moved
   * @param up
   *          the edge comparator for the edges at the upper side
   * @param down
   *          the edge comparator for the edges at the lower side
   * @param left
   *          TRUE to move the last edges, FALSE to move the first edges
   */
  private void reorderEdgeSides(Node2 a, Comparator up, Comparator down, boolean left) {
    Edge2 h, b;
    if (left) {
      if (up != null && a.inDegree() > 1) {
        h = a.firstInEdge();
        b = a.lastInEdge();
        // Loops until the first edge no longer sorts after the last. Each relocate call must
        // change a.lastUpper(), or this loop does not end.
        while (up.compare(h, b) > 0) {
          if (b.nextOutEdge() != null)
            graph.reconnectEdge(b, b.source(), b.nextOutEdge(), 1, b.target(), h, 1);
          else
            graph.reconnectEdge(b, b.source(), b.source().firstOutEdge(), 0, b.target(), h, 1);
          b = a.lastInEdge();
        }
      }
      if (down != null && a.outDegree() > 1) {
        h = a.firstOutEdge();
        b = a.lastOutEdge();
        while (down.compare(h, b) > 0) {
          if (b.nextInEdge() != null)
            graph.reconnectEdge(b, b.source(), h, 1, b.target(), b.nextInEdge(), 1);
          else
            graph.reconnectEdge(b, b.source(), h, 1, b.target(), b.target().firstInEdge(), 0);
          b = a.lastOutEdge();
        }
      }
    } else {
      if (up != null && a.inDegree() > 1) {
        b = a.lastInEdge();
        h = a.firstInEdge();
        while (up.compare(h, b) > 0) {
          if (h.nextOutEdge() != null)
            graph.reconnectEdge(h, h.source(), h.nextOutEdge(), 1, h.target(), b, 0);
          else
            graph.reconnectEdge(h, h.source(), h.source().firstOutEdge(), 0, h.target(), b, 0);
          h = a.firstInEdge();
        }
      }
      if (down != null && a.outDegree() > 1) {
        b = a.lastOutEdge();
        h = a.firstOutEdge();
        while (down.compare(h, b) > 0) {
          if (h.nextInEdge() != null)
            graph.reconnectEdge(h, h.source(), b, 0, h.target(), h.nextInEdge(), 1);
          else
            graph.reconnectEdge(h, h.source(), b, 0, h.target(), h.target().firstInEdge(), 0);
          h = a.firstOutEdge();
        }
      }
    }
  }

  /**
   * Computes the cost of the order <code>a</code> before <code>b</code>
   * from both sides of the nodes.
   * 
   * @param a
   *          the left node
   * @param b
   *          the right node
   * @return the combined cost of both sides
   */
  private int crossingDelta(Node2 a, Node2 b, int[] newPositions) {
    return pairCrossingCostReverse(a, b, newPositions) + pairCrossingCost(a, b, newPositions);
  }

  /**
   * Computes the balance of the paths through dummy nodes at node
   * <code>a</code> assuming <code>a</code> is right before <code>b</code>.
   * <b>Attention </b>: this method does not return the absolute value of
   * the crossings in the given layout, but an estimation.
   * 
   * @param a
   *          the left node
   * @param b
   *          the right node
   * @param confrontUp
   *          TRUE to include the upper side
   * @param confrontDown
   *          TRUE to include the lower side
   * @return the summed balance of the included sides
   */
  private int crossingCost(Node2 a, Node2 b, boolean confrontUp, boolean confrontDown, int[] newPositions) {
    int val = 0;
    if (confrontUp)
      val = leftSwapBalance(a, b, newPositions);
    if (confrontDown)
      val += rightSwapBalance(a, b, newPositions);
    return val;
  }

  /**
   * Computes the balance of the paths through dummy nodes at the upper
   * side of <code>a</code>: each path end to the right of <code>a</code>
   * counts 1, each one to the left counts -1. Paths ending at
   * <code>b</code> are ignored.
   * 
   * @param a
   *          the left node
   * @param b
   *          the right node
   * @return the balance at the upper side
   */
  private int leftSwapBalance(Node2 a, Node2 b, int[] newPositions) {
    // Signs only, not distances. Path ends at positions 1 and 5 with aPos 3 give -1 + 1 = 0; an
    // end at aPos itself adds 0.
    int delta = 0, diff;
    int aPos = newPositions[a.index()];
    for (Edge2 h = a.firstInEdge(); h != null; h = h.nextInEdge()) {
      if (nodeLayer[h.source().index()] < 0) {
        Node2 dummy = (h.nextOutEdge() != null ? h.nextOutEdge().target() : h.source().firstOutEdge().target());
        if (dummy == b)
          continue;
        diff = newPositions[dummy.index()] - aPos;
        delta += diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      }
    }
    return delta;
  }

  /**
   * Computes the balance of the paths through dummy nodes at the lower
   * side of <code>a</code>: each path end to the right of <code>a</code>
   * counts 1, each one to the left counts -1. Paths ending at
   * <code>b</code> are ignored.
   * 
   * @param a
   *          the left node
   * @param b
   *          the right node
   * @return the balance at the lower side
   */
  private int rightSwapBalance(Node2 a, Node2 b, int[] newPositions) {
    int delta = 0, diff;
    int aPos = newPositions[a.index()];
    for (Edge2 h = a.firstOutEdge(); h != null; h = h.nextOutEdge()) {
      if (nodeLayer[h.target().index()] < 0) {
        Node2 dummy = (h.nextInEdge() != null ? h.nextInEdge().source() : h.target().firstInEdge().source());
        if (dummy == b)
          continue;
        diff = newPositions[dummy.index()] - aPos;
        delta += diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      }

    }
    return delta;
  }

  /**
   * Computes the cost value for two nodes a and b in the given order. The
   * cost reflects the crossings of the edges at the lower side of these
   * nodes; edges into dummy nodes are compared by the other end of their
   * path.
   * 
   * @param a
   *          the left node
   * @param b
   *          the right node
   * @return cost of the given node order
   */
  private int pairCrossingCost(Node2 a, Node2 b, int[] newPositions) {
    // Merge-style count over the lower edge lists of a and b, which must already be in
    // left-to-right order. For example, a's edges at positions 1 and 3 and b's at 2 give: a@1 adds
    // 0, b@2 sets val to 1, a@3 adds 1, so the cost is 1.
    Edge2 h = a.firstOutEdge();
    Edge2 t = b.firstOutEdge();
    int cost = 0, val = 0;
    boolean aNode;
    while (h != null && t != null) {
      aNode = true;
      if (nodeLayer[h.target().index()] < 0) { // a is dummy
        Edge2 refs = h.nextInEdge() == null ? h.target().firstInEdge() : h.nextInEdge();
        Node2 dummy = refs.source();
        // A path from a that comes back to b does not cross between the two nodes, so it is
        // skipped.
        if (dummy == b) {
          h = h.nextOutEdge();
          continue;
        }
        boolean aLeft = newPositions[dummy.index()] < newPositions[a.index()];
        if (nodeLayer[t.target().index()] < 0) {
          Edge2 otherRefs = t.nextInEdge() == null ? t.target().firstInEdge() : t.nextInEdge();
          Node2 otherDummy = otherRefs.source();
          if (otherDummy == a) {
            t = t.nextOutEdge();
            continue;
          }
          // Both paths lead to the same side, so their far ends decide the order. An equal far end
          // falls back to side kind, then to order value, and the order value counts only when
          // both values are non-zero.
          if (newPositions[otherDummy.index()] < newPositions[b.index()] == aLeft) {
            int cmp = newPositions[dummy.index()] - newPositions[otherDummy.index()];
            if (cmp == 0) {
              int id = refs.index();
              int otherId = otherRefs.index();
              byte kind = upperKind[id];
              byte otherKind = upperKind[otherId];
              // An edge of kind SIDE_NONE never decides a tie; the a edge then goes first.
              if (kind != SIDE_NONE && otherKind != SIDE_NONE) {
                if (kind < otherKind)
                  aNode = false;
                else if (kind == otherKind) {
                  int rank = upperRanks[id];
                  int otherRank = upperRanks[otherId];
                  if (rank != 0 && otherRank != 0 && rank < otherRank)
                    aNode = false;
                }
              }
            } else
              aNode = cmp > 0;
          } else
            aNode = aLeft;
        } else
          aNode = aLeft;
      } else if (nodeLayer[t.target().index()] < 0) { // b is dummy
        Node2 dummy = (t.nextInEdge() != null ? t.nextInEdge().source() : t.target().firstInEdge().source());
        if (dummy == a) {
          t = t.nextOutEdge();
          continue;
        }
        // If b's path ends at or to the right of a, a's edge is taken first.
        aNode = newPositions[dummy.index()] >= newPositions[a.index()];
      } else { // neither is dummy
        int pos1 = newPositions[h.target().index()];
        int pos2 = newPositions[t.target().index()];
        // Both edges end at the same node: lower kind decides, then group level, and a zero level
        // never decides.
        if (pos1 == pos2) {
          int aWeight, bWeight;
          if ((aWeight = lowerKind[h.index()]) != SIDE_NONE && (bWeight = lowerKind[t.index()]) != SIDE_NONE)
            if (aWeight > bWeight)
              aNode = false;
            else if (aWeight == bWeight) {
              aWeight = lowerRanks[h.index()];
              bWeight = lowerRanks[t.index()];
              if (aWeight != 0 && bWeight != 0 && aWeight > bWeight)
                aNode = false;
              else
                aNode = true;
            } else
              aNode = true;
          else
            aNode = true;
        } else
          aNode = (pos1 < pos2);
      }

      // val is the number of b edges already passed. Each a edge taken after them crosses all of
      // them.
      if (aNode) {
        cost += val;
        h = h.nextOutEdge();
      } else {
        ++val;
        t = t.nextOutEdge();
      }
    }
    // Every a edge left over after b's list runs out crosses all val passed b edges, except a path
    // leading back to b.
    if (val > 0) {
      while (h != null) {
        if (nodeLayer[h.target().index()] < 0) {
          Edge2 refs = h.nextInEdge() == null ? h.target().firstInEdge() : h.nextInEdge();
          if (refs.source() != b)
            cost += val;
        } else
          cost += val;
        h = h.nextOutEdge();
      }
    }
    return cost;
  }

  /**
   * Computes the cost value for two nodes a and b, assuming a precedes b.
   * The cost reflects the crossings of the edges at the upper side of these
   * nodes; edges from dummy nodes are compared by the other end of their
   * path.
   * 
   * @param a
   *          the left node
   * @param b
   *          the right node
   * @return cost of <code>a</code> before <code>b</code>
   */
  private int pairCrossingCostReverse(Node2 a, Node2 b, int[] newPositions) {
    Edge2 h = a.firstInEdge();
    Edge2 t = b.firstInEdge();
    int cost = 0, val = 0;
    boolean aNode;
    while (h != null && t != null) {
      aNode = true;
      // Same merge as pairCrossingCost over the upper edges. Ties at path ends use lowerKind and
      // lowerRanks here, and ties at shared nodes use upperKind and upperRanks.
      if (nodeLayer[h.source().index()] < 0) { // a is dummy
        Edge2 refs = h.nextOutEdge() == null ? h.source().firstOutEdge() : h.nextOutEdge();
        Node2 dummy = refs.target();
        if (dummy == b) {
          h = h.nextInEdge();
          continue;
        }
        boolean aLeft = newPositions[dummy.index()] < newPositions[a.index()];
        if (nodeLayer[t.source().index()] < 0) {
          Edge2 otherRefs = t.nextOutEdge() == null ? t.source().firstOutEdge() : t.nextOutEdge();
          Node2 otherDummy = otherRefs.target();
          if (otherDummy == a) {
            t = t.nextInEdge();
            continue;
          }
          if (newPositions[otherDummy.index()] < newPositions[b.index()] == aLeft) {
            int cmp = newPositions[dummy.index()] - newPositions[otherDummy.index()];
            if (cmp == 0) {
              int id = refs.index();
              int otherId = otherRefs.index();
              byte kind = lowerKind[id];
              byte otherKind = lowerKind[otherId];
              if (kind != SIDE_NONE && otherKind != SIDE_NONE) {
                if (kind < otherKind)
                  aNode = false;
                else if (kind == otherKind) {
                  int rank = lowerRanks[id];
                  int otherRank = lowerRanks[otherId];
                  if (rank != 0 && otherRank != 0 && rank < otherRank)
                    aNode = false;
                }
              }
            } else
              aNode = cmp > 0;
          } else
            aNode = aLeft;
        } else
          aNode = aLeft;
      } else if (nodeLayer[t.source().index()] < 0) { // b is dummy
        Node2 dummy = (t.nextOutEdge() == null ? t.source().firstOutEdge().target() : t.nextOutEdge().target());
        if (dummy == a) {
          t = t.nextInEdge();
          continue;
        }
        aNode = newPositions[dummy.index()] >= newPositions[a.index()];
      } else { // neither is dummy
        int pos1 = newPositions[h.source().index()];
        int pos2 = newPositions[t.source().index()];
        if (pos1 == pos2) {
          int aWeight, bWeight;
          if ((aWeight = upperKind[h.index()]) != SIDE_NONE && (bWeight = upperKind[t.index()]) != SIDE_NONE)
            if (aWeight > bWeight)
              aNode = false;
            else if (aWeight == bWeight) {
              aWeight = upperRanks[h.index()];
              bWeight = upperRanks[t.index()];
              if (aWeight != 0 && bWeight != 0 && aWeight > bWeight)
                aNode = false;
              else
                aNode = true;
            } else
              aNode = true;
          else
            aNode = true;
        } else
          aNode = (pos1 < pos2);
      }
      if (aNode) {
        cost += val;
        h = h.nextInEdge();
      } else {
        ++val;
        t = t.nextInEdge();
      }
    }
    if (val > 0) {
      while (h != null) {
        if (nodeLayer[h.source().index()] < 0) {
          Edge2 refs = h.nextOutEdge() == null ? h.source().firstOutEdge() : h.nextOutEdge();
          if (refs.target() != b)
            cost += val;
        } else
          cost += val;
        h = h.nextInEdge();
      }
    }
    return cost;
  }

  /**
   * Carries out layer sorting for the given graph, its layering and edge
   * informations. The resulting layering's ordinations are modified
   * accordingly.
   * 
   * @param graph
   *          the input graph
   * @param layering
   *          the layering within the graph
   * @param edgeInfo
   *          the edge information system to be used
   * @param context
   *          the context containing routes for edges
   */
  public void sequence(Graph2 graph, Layering layering, EdgeClassifier edgeInfo, LayoutContext context) {
    // The grouping support is read from the graph's data map; the code below uses it without a
    // null check, so it must be present.
    groupingStrategy = (GroupingSupport) graph.getDataProvider("groupingSupport").get(graph);

    this.layers = new DoublyLinkedList[layering.layerCount()];
    int maxDegree = 0;
    List dummies;
    dummies = new ArrayList();
    int numEdges = 0;
    for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next())
      numEdges += edgeInfo.getInfo(nodes.node()).sameLayerEdgeCount();
    // Index space for the per-node arrays is the original nodes plus half the summed edge counts.
    // It must cover every dummy created below, one for each listed edge whose upper node is the
    // listing node; a dummy index beyond it makes the writes below fail.
    nodeLayer = new int[graph.nodeCount() + numEdges / 2];
    nodePosition = new int[graph.nodeCount() + numEdges / 2];

    // if grouping is active, keep the node infos
    if (groupingStrategy.isActive()) {
      nodeInfos = new EdgeInfo[graph.nodeCount() + numEdges / 2];
      NodeCursor nodes = graph.nodes();
      while (nodes.ok()) {
        Node2 n = nodes.node();
        EdgeInfo info = edgeInfo.getInfo(n);
        nodeInfos[n.index()] = info;
        nodes.next();
      }
    }

    // Move layers to data object; insert dummy nodes for paths
    for (int l = 0; l < layering.layerCount(); ++l) {
      layers[l] = new DoublyLinkedList();
      int pos = 0;
      for (ListNode n = layering.layerAt(l).getNodes().firstNode(); n != null; n = n.next()) {
        Node2 a = (Node2) n.value();
        EdgeInfo info = edgeInfo.getInfo(a);
        if (info.sameLayerEdgeCount() > 0) {
          for (ListNode h = info.firstSameLayerEdge(); h != null; h = h.next()) {
            Edge2 e = (Edge2) h.value();
            NodeInfo nfo = edgeInfo.getInfo(e);
            if (e.source() == a) {
              Node2 dummy = graph.createNode();
              dummies.add(dummy);
              int maxDegree2;
              if (nfo.isReversed()) {
                context.createReversedEdge(dummy, a, e, false, true);
                context.createEdge(dummy, e.target(), e, false, true);
                maxDegree2 = Math.max(maxDegree, e.target().inDegree());
              } else {
                context.createEdge(a, dummy, e, true, false);
                context.createReversedEdge(e.target(), dummy, e, true, false);
                maxDegree2 = Math.max(maxDegree, e.target().outDegree());
              }
              // maxDegree is at least 2 once any path through a dummy exists.
              maxDegree = Math.max(2, maxDegree2);
              // Dummies are never added to a layer list, so they hold no real position.
              nodePosition[dummy.index()] = -1;
              // A negative layer marks a dummy throughout this class (every nodeLayer < 0 test).
              // Layer l is stored as -(l + 1), so a dummy created in layer 0 gets -1 rather than
              // 0, which would read as a real node.
              nodeLayer[dummy.index()] = -(l + 1);
            }
          }
        }
        // Tracks the largest degree of any real node for sizing medianBuffer.
        maxDegree = Math.max(maxDegree, Math.max(a.inDegree(), a.outDegree()));
        layers[l].addLast(a);
        nodePosition[a.index()] = pos;
        nodeLayer[a.index()] = l;
        ++pos;
      }
    }

    // Create buffers for maintaining edges
    leftBuffer = new DoublyLinkedList();
    tempBuffer = new DoublyLinkedList();
    rightBuffer = new DoublyLinkedList();
    spareBuffer = new DoublyLinkedList();
    nodeBuffer = new Node2[graph.nodeCount()];
    positions = new float[graph.nodeCount()];

    // create mapping from edges to their list nodes
    cellsByIndex = new ListNode[graph.edgeCount()];
    DoublyLinkedList eCells = new DoublyLinkedList();
    for (int i = graph.edgeCount() - 1; i >= 0; --i) {
      // Each cell is created through a list and unlinked at once, leaving a detached cell whose
      // value is null. The crossing counters read a null value as "edge not open yet" and set it
      // back to null when they close the edge.
      cellsByIndex[i] = eCells.addFirst(null);
      eCells.removeFirst();
    }
    // Two spare slots beyond the largest degree seen.
    medianBuffer = new float[maxDegree + 2];

    // Shares the positions array, so every write to positions changes how later sorts order the
    // nodes.
    positionComparator = new PositionComparator(positions);

    // With groups, every layer is first sorted by group index, so nodes of one group start out
    // next to each other.
    if (detectGroups(graph, layers, edgeInfo)) {
      groupComparator = new EdgeOrder.IndexComparator(nodeGroup);
      for (int l = 0; l < layers.length; ++l)
        sortLayer(layers[l], nodePosition, groupComparator);
    }

    this.graph = graph;

    // Dummy removal and group restore run in finally, so the graph gets back its node set even if
    // optimization throws.
    try {
      // Create the edge orderings
      EdgeOrder counter = createCounter(graph, layering, edgeInfo, nodePosition, nodeLayer);
      this.forwardComparator = counter.nodeComparator(false);
      this.reverseComparator = counter.nodeComparator(true);
      this.nodeForward = counter.spanComparator(true);
      this.nodeReverse = counter.spanComparator(false);
      activeForward = forwardComparator;
      activeReverse = reverseComparator;

      // Multiple restarts with random directions and/or random configurations
      long deadline = System.currentTimeMillis() + getTimeLimit();
      // Fixed seed, so the random restarts repeat the same way from run to run.
      RandomSource random = new RandomSource(666L);
      // First order comes from a deterministic search (null random source).
      optimizeLayers(graph, layers, nodePosition, null); // prep order
      groupingStrategy.layoutPaths(layers, nodePosition, true);

      int[] bestSolution = new int[nodePosition.length];
      int minCrossings = Integer.MAX_VALUE, curPhase = 0;

      // Sweep until a minimum is reached
      minCrossings = runRestarts(random);
      // The first run's result is the baseline that later restarts must beat.
      copyIndices(nodePosition, bestSolution);

      // The deadline is checked only between runs, never inside one, so a single run can go past
      // it.
      if (System.currentTimeMillis() < deadline) {
        if (minCrossings > 0) {
          // repeat iterations with fresh directions and random orderings
          for (int iteration = 0; iteration < maxIterations && minCrossings > 0
              && System.currentTimeMillis() < deadline; ++iteration) {
            // Of every four iterations, the first two randomize by search order and the next two
            // use random positions; iteration 5 (5 & 3 = 1) uses search order.
            if ((iteration & 3) < 2) {
              // randomize by reordering layers
              optimizeLayers(graph, layers, nodePosition, random);
            } else {
              // fully random layered positions
              if (nodeGroup == null) {
                for (int i = 0; i < positions.length; ++i)
                  positions[i] = random.nextFloat();
              } else {
                // With maxGroupLevel 2, group 0 draws from [2, 3), group 1 from [4, 5) and
                // ungrouped nodes from [0, 6).
                for (int i = 0; i < positions.length; ++i) {
                  int group = nodeGroup[i];
                  if (group < 0)
                    positions[i] = random.nextFloat() * (maxGroupLevel + 1) * 2.0F;
                  else
                    positions[i] = random.nextFloat() + (group + 1) * 2;
                }
              }
              // sort according to the random positions
              for (int l = 0; l < layers.length; ++l)
                sortLayer(layers[l], nodePosition, positionComparator);
            }
            groupingStrategy.layoutPaths(layers, nodePosition, true);
            curPhase = runRestarts(random);
            // Only a strict improvement replaces the saved best order.
            if (curPhase < minCrossings) {
              copyIndices(nodePosition, bestSolution);
              minCrossings = curPhase;
            }
          }
          // The layers are left in the last restart's order, so the best one is put back.
          restoreIndices(bestSolution);
        }
      }

      // Perform final clean-up pass for remaining nodes
      if (postOptimize)
        sweepAll(nodePosition);

    } finally {
      // Restore the group order
      if (groupComparator != null) {
        // The group order is restored before dummies are removed and before the layers are written
        // back.
        for (int l = 0; l < layers.length; ++l)
          sortLayer(layers[l], nodePosition, groupComparator);
      }
      // Remove previously inserted dummy nodes
      for (int i = 0; i < dummies.size(); ++i) {
        Node2 dummy = (Node2) dummies.get(i);
        graph.removeNode(dummy);
      }
      // release work data
      Object tmp = null;
      nodePosition = null;
      rightBuffer = leftBuffer = tempBuffer = spareBuffer = null;
      positions = null;
      cellsByIndex = null;
      medianBuffer = null;
      nodeBuffer = null;
      upperKind = lowerKind = null;
      positionComparator = null;
      upperRanks = null;
      lowerRanks = null;
      forwardComparator = reverseComparator = nodeForward = nodeReverse = activeForward = activeReverse = null;
      groupComparator = null;
      nodeGroup = null;
    }

    // Store new node order in the layering
    if (layers != null) {
      for (int layerIndex = 0; layerIndex < layering.layerCount(); ++layerIndex)
        layering.layerAt(layerIndex).setNodes(layers[layerIndex]);
      groupingStrategy.assignLayers(layering);
    }

    layers = null;
  }

  /**
   * Collects the group level of each node. Groups are used only if some
   * node has a level greater than 0.
   * 
   * @return TRUE if groups are used
   */
  boolean detectGroups(Graph2 target, DoublyLinkedList[] layers, EdgeClassifier info) {
    // -1 marks a node without a sort key. The swap checks treat such nodes as free to move.
    int[] group = new int[target.nodeCount()];
    for (int i = 0; i < group.length; ++i)
      group[i] = -1;
    int removed = 0, maxGroup = -1;
    for (int l = 0; l < layers.length; ++l) {
      for (ListNode list = layers[l].firstNode(); list != null; list = list.next()) {
        Node2 n = (Node2) list.value();
        SortKey key = info.getInfo(n).getSortKey();
        if (key != null) {
          ++removed;
          int level = key.getLevel();
          group[n.index()] = level;
          maxGroup = Math.max(maxGroup, level);
        }
      }
    }
    // Grouping needs at least one key with a level above 0; keys all at level 0 leave nodeGroup
    // null.
    if (removed > 0 && maxGroup > 0) {
      nodeGroup = group;
      maxGroupLevel = maxGroup;
      return true;
    }
    nodeGroup = null;
    maxGroupLevel = -1;
    return false;
  }

  /**
   * Reorders the nodes of each layer in the order of a depth first search.
   * With a random source, the search root and the edge order are
   * randomized.
   * 
   * @param g
   *          the graph this reordering applies to
   * @param layers
   *          the layers to be reordered
   * @param newPositions
   *          the node ordering to be patched
   * @param rnd
   *          random data source or null for a deterministic order
   */
  void optimizeLayers(final Graph2 g, final DoublyLinkedList[] layers, final int[] newPositions, RandomSource rnd) {
    // Find DFS root
    Node2 root = null;
    final ListNode[] cells = new ListNode[g.nodeCount()];
    // The layer is stored plus one, so 0 marks a node in no layer, such as a dummy, and visit
    // leaves it alone.
    final int[] layerOf = new int[g.nodeCount()];
    for (int i = 0; i < layers.length; ++i) {
      DoublyLinkedList list = layers[i];
      if (root == null)
        root = (Node2) list.getFirst();
      for (ListNode next = list.firstNode(); next != null; next = next.next()) {
        final Node2 n = (Node2) next.value();
        cells[n.index()] = next;
        layerOf[n.index()] = i + 1;
      }
    }

    if (rnd != null) { // Produce a random order
      // Picks the root2-th node in cursor order as the random search root.
      int root2 = rnd.nextInt(g.nodeCount());
      NodeCursor nodes = g.nodes();
      while (nodes.ok()) {
        Node2 n = nodes.node();
        if (root2 == 0) {
          root = n;
          break;
        }
        root2 = root2 - 1;
        nodes.next();
      }
      randomizeOrder(g, rnd);
      Arrays.fill(newPositions, 0);
    }
    g.sortEdges(new EdgeOrder.ZeroSentinelComparator(lowerKind), new EdgeOrder.ZeroSentinelComparator(upperKind));

    // Move each visited node to the end of its layer
    DepthFirstSearch loop = new DepthFirstSearch() {
      public void preVisit(Node2 n, int index) {
        ListNode cell = cells[n.index()];
        int layer = layerOf[n.index()] - 1;
        if (layer >= 0) {
          DoublyLinkedList list = layers[layer];
          // Moving each visited node to its layer's end leaves every layer in search visit order.
          list.unlink(cell);
          list.linkLast(cell);
        }
      }
    };
    // The search follows upper links only.
    loop.setUndirected(false);
    loop.setBackward(true);
    loop.run(g, root);

    // Save new ordering back to the layers
    if (groupComparator != null) {
      for (int i = 0; i < layers.length; ++i)
        sortLayer(layers[i], newPositions, groupComparator);
    } else {
      // Positions are simply renumbered from the new layer order.
      for (int i = 0; i < layers.length; ++i)
        assignIndices(layers[i], newPositions);
    }
  }

  /**
   * Runs repeated sweeps from alternating pivot modes and keeps the best
   * ordering found.
   * 
   * @param rnd
   *          the source for random numbers
   * @return the total number of crossings in the graph
   */
  private int runRestarts(RandomSource rnd) {
    LayerStatistics.update();
    boolean improved = false;
    int crossings, minCrossings = Integer.MAX_VALUE;
    int attempts = 0;
    int minAttempts = 0;
    crossings = Integer.MAX_VALUE;
    int[] minPositions = new int[nodePosition.length];
    // Direction 0 picks a pivot in the upper half and 1 in the lower half; the two alternate from
    // a random start.
    int curDir = rnd.nextInt(2);

    // A run stops after 2 results worse than the best, 6 equal results, or zero crossings.
    while (minAttempts < 2 && attempts < 6 && minCrossings > 0) {
      crossings = sweepFromPivot(curDir, rnd);
      if (crossings < minCrossings) {
        minCrossings = crossings;
        improved = true;
        copyIndices(nodePosition, minPositions);
      } else if (crossings > minCrossings)
        ++minAttempts;
      else
        ++attempts;
      // rotate direction for each run
      curDir = ((curDir + 1) % 2);
    }
    // If the last sweep came out worse than the best, the best order is put back. An equal last
    // result already has the minimal count.
    if (improved && crossings > minCrossings)
      restoreIndices(minPositions);
    return minCrossings;
  }

  /**
   * Applies the comparators on all nodes in a layer as side effect.
   * Comparators that are null are skipped.
   * 
   * @param layer
   *          the layer for which comparators will be modified
   * @param upper
   *          the comparator for edges at the upper side of the nodes
   * @param lower
   *          the comparator for edges at the lower side of the nodes
   */
  private void applyLayerComparators(DoublyLinkedList layer, Comparator upper, Comparator lower) {
    if (upper != null || lower != null)
      for (ListNode x = layer.firstNode(); x != null; x = x.next()) {
        Node2 n = (Node2) x.value();
        if (upper != null)
          n.sortInEdges(upper);
        if (lower != null)
          n.sortOutEdges(lower);
      }
  }

  /**
   * Applies the edge comparators on the given graph as side effect, unless
   * both are null.
   * 
   * @param g
   *          the graph
   * @param activeForward
   *          the new upper comparator
   * @param activeReverse
   *          the new lower comparator
   */
  private void applyGraphComparators(Graph2 g, Comparator activeForward, Comparator activeReverse) {
    if (activeForward != null || activeReverse != null) {
      g.sortEdges(activeForward, activeReverse);
    }
  }

  /**
   * Performs a sweep from a pivot layer upwards and downwards. Having
   * passed the layers, the layout is evaluated by computing the crossings.
   * 
   * @param mode
   *          choice of the pivot layer: <li>0 for a random layer in the
   *          upper half</li> <li>1 for a random layer in the lower half</li>
   *          <li>2 for any random layer</li>
   * @param rnd
   *          the random number generator for choosing the pivot
   * @return the crossing number of the updated layering
   */
  private int sweepFromPivot(int mode, Random rnd) {
    // layers.length must be at least 1, since Random.nextInt throws for a bound of 0.
    int pivot = 0;
    // With 5 layers, mode 0 gives nextInt(5) / 2 = 0..2 and mode 1 gives (5 + 0..4) / 2 = 2..4.
    if (mode == 0)
      pivot = rnd.nextInt(layers.length) / 2;
    else if (mode == 1)
      pivot = (layers.length + rnd.nextInt(layers.length)) / 2;
    else if (mode == 2)
      pivot = rnd.nextInt(layers.length);
    groupingStrategy.resetLevel(pivot);

    // Layers above the pivot go upward, each placed against the layer below it that was just
    // handled; layers below the pivot then go downward.
    for (int l = pivot - 1; l >= 0; --l)
      sweepUpPass(layers, l, nodePosition, forwardComparator, reverseComparator);
    for (int l = pivot + 1; l < layers.length; ++l)
      sweepDownPass(layers, l, nodePosition, forwardComparator, reverseComparator);

    if (postOptimize && (!groupingStrategy.isActive() || alwaysCompact)) {
      sweepAll(nodePosition);
    }

    // countCrossings installs its own edge comparators first, so the sweeps' comparators do not
    // affect the count.
    return countCrossings();
  }

  /**
   * Performs one iteration of the sifting loop over a given layer. The
   * positions of the layer nodes are determined from the layer above using
   * the current cost mode (either median or barycenter). Then the nodes are
   * resorted according to the measured positions and, if the post optimize
   * flag is set, a sweep reordering of the layer is started.
   * 
   * @param L
   *          array of all layers forming the layout
   * @param pivot
   *          the current layer index
   * @param nodeEdgeIndices
   *          the node positions
   * @param ascending
   *          not used
   * @param descending
   *          not used
   */
  void sweepDownPass(DoublyLinkedList[] L, int pivot, int[] nodeEdgeIndices, Comparator ascending, Comparator descending) {
    DoublyLinkedList upper = L[pivot - 1];
    DoublyLinkedList list = L[pivot];
    int bmax = upper.size();
    int rmax = list.size();

    // Compute barycenter/ median positions from upper layer
    for (ListNode x = list.firstNode(); x != null; x = x.next()) {
      Node2 n = (Node2) x.value();
      int index = n.index();
      switch (costMode) {
      case MODE_AVERAGE:
        positions[index] = barycenterPosition(n, rmax, false, bmax, nodeEdgeIndices);
        break;
      case MODE_MEDIAN:
        positions[index] = medianPosition(n, rmax, false, bmax, nodeEdgeIndices);
        break;
      }
      // Tie-breaker from the current index, so equal values keep their present order. With bmax 5,
      // index 3 adds 3 / 1000 = 0.003.
      positions[index] += (nodeEdgeIndices[index]) / (float) (bmax * 200);
      if (nodeGroup != null) {
        int group = nodeGroup[index];
        if (group < 0) {
          // Ungrouped nodes are spread over the whole range of the group bands, scaled by 2 *
          // (maxGroupLevel + 1).
          positions[index] = 2.0F * positions[index] * (maxGroupLevel + 1);
        } else {
          // Each group gets its own band. With bmax 4, group 0 shifts by 10 and group 1 by 20, so
          // a lower group sorts before a higher one.
          positions[index] += (group + 1) * ((bmax + 1) * 2);
        }
      }
    }

    // While grouping is active, the grouping support orders the layer from the computed positions
    // instead of the plain sort.
    if (groupingStrategy.isActive())
      groupingStrategy.layoutPath(list, pivot, positions, nodeEdgeIndices);
    else
      sortLayer(list, nodeEdgeIndices, positionComparator);

    if (postOptimize && (!groupingStrategy.isActive() || alwaysCompact)) {
      applyLayerComparators(list, nodeReverse, null);
      // Only upper-side costs are used, because the layer above has already been placed in this
      // pass.
      sweepLayer(pivot, list, true, false, nodeEdgeIndices);
      applyLayerComparators(upper, null, reverseComparator);
    }
  }

  /**
   * Performs one iteration of the sifting loop over a given layer. The
   * positions of the layer nodes are determined from the layer below using
   * the current cost mode (either median or barycenter). Then the nodes are
   * resorted according to the measured positions and, if the post optimize
   * flag is set, a sweep reordering of the layer is started.
   * 
   * @param L
   *          the layout as an array of doubly linked lists
   * @param pivot
   *          the pivot layer for this iteration
   * @param nodeEdgeIndices
   *          the node positions
   * @param ascending
   *          not used
   * @param descending
   *          not used
   */
  void sweepUpPass(DoublyLinkedList[] L, int pivot, int[] nodeEdgeIndices, Comparator ascending, Comparator descending) {
    DoublyLinkedList lower = L[pivot + 1];
    DoublyLinkedList list = L[pivot];
    int bmax = lower.size();
    int rmax = list.size();

    // Compute barycenter positions from neighbor positions
    for (ListNode x = list.firstNode(); x != null; x = x.next()) {
      Node2 n = (Node2) x.value();
      int index = n.index();
      switch (costMode) {
      case MODE_AVERAGE:
        positions[index] = barycenterPosition(n, rmax, true, bmax, nodeEdgeIndices);
        break;
      case MODE_MEDIAN:
        positions[index] = medianPosition(n, rmax, true, bmax, nodeEdgeIndices);
        break;
      }
      positions[index] += (nodeEdgeIndices[index]) / (float) (bmax * 200);
      if (nodeGroup != null) {
        int group = nodeGroup[index];
        if (group < 0) {
          positions[index] = 2.0F * positions[index] * (maxGroupLevel + 1);
        } else {
          positions[index] += (group + 1) * ((bmax + 1) * 2);
        }
      }
    }

    if (groupingStrategy.isActive())
      groupingStrategy.layoutPath(list, pivot, positions, nodeEdgeIndices);
    else
      sortLayer(list, nodeEdgeIndices, positionComparator);

    if (postOptimize && (!groupingStrategy.isActive() || alwaysCompact)) {
      applyLayerComparators(list, null, nodeForward);
      // Only lower-side costs are used, because the layer below has already been placed in this
      // pass.
      sweepLayer(pivot, list, false, true, nodeEdgeIndices);
      applyLayerComparators(lower, forwardComparator, null);
    }
  }

  /**
   * Returns a position for a node based on the median position of all
   * adjacent nodes. For an even number of adjacent nodes the two middle
   * values are interpolated, weighted by the spread of the lower and upper
   * halves.
   * 
   * @param n
   *          the node to be moved
   * @param rmax
   *          the number of nodes in this node's layer
   * @param topDown
   *          TRUE to use the neighbors at the lower side
   * @param bmax
   *          the number of nodes in the neighbor layer
   * @param nodeEdgeIndices
   *          the node positions
   * @return a position for laying out this node in the current layer
   */
  private float medianPosition(Node2 n, int rmax, boolean topDown, int bmax, int[] nodeEdgeIndices) {
    Edge2 h;
    int i = 0, weight;
    if (topDown) {
      Node2 dummy = n;
      for (h = dummy.firstOutEdge(); h != null; h = h.nextOutEdge()) {
        Node2 far = h.target();
        if (nodeLayer[far.index()] < 0)
          far = (h.nextInEdge() == null ? far.firstInEdge() : h.nextInEdge()).source();
        float val = nodeEdgeIndices[far.index()];
        if (lowerKind != null) {
          if ((weight = lowerKind[h.index()]) != SIDE_NONE)
            switch (weight) {
            case SIDE_LEFT:
              // Side kinds shift a value by 0.3 and order values by 0.01 each. Position 4 with
              // SIDE_LEFT and order value 2 gives 3.72, which keeps the edges of one neighbour
              // apart.
              val -= .3f;
              break;
            case SIDE_RIGHT:
              val += .3f;
              break;
            }
          val += .01f * lowerRanks[h.index()];
        }
        // medianBuffer must hold the degree of any node. It is sized from the largest degree seen
        // while building the layers.
        medianBuffer[i] = val;
        ++i;
      }
    } else {
      for (h = n.firstInEdge(); h != null; h = h.nextInEdge()) {
        Node2 dummy = h.source();
        if (nodeLayer[dummy.index()] < 0) {
          Edge2 refs = h.nextOutEdge() == null ? h.source().firstOutEdge() : h.nextOutEdge();
          dummy = refs.target();
          float val = nodeEdgeIndices[dummy.index()];
          if (upperKind != null) {
            if ((weight = upperKind[h.index()]) != SIDE_NONE)
              switch (weight) {
              case SIDE_LEFT:
                val -= .3f;
                break;
              case SIDE_RIGHT:
                val += .3f;
                break;
              }
            val += .01f * upperRanks[h.index()];
          }
          medianBuffer[i] = val;
        } else {
          float val = nodeEdgeIndices[dummy.index()];
          if (upperKind != null) {
            if ((weight = upperKind[h.index()]) != SIDE_NONE)
              switch (weight) {
              case SIDE_LEFT:
                val -= .3f;
                break;
              case SIDE_RIGHT:
                val += .3f;
                break;
              }
            val += .01f * upperRanks[h.index()];
          }
          medianBuffer[i] = val;
        }
        ++i;
      }
    }
    // Without neighbours the node's own index is scaled to the neighbour layer. Index 2 in a layer
    // of 5, against a layer of 9, gives 2 * 8 / 4 = 4.
    if (i == 0)
      return nodeEdgeIndices[n.index()] * (bmax - 1) / (float) (rmax - 1);
    Arrays.sort(medianBuffer, 0, i);
    int middle = i >> 1;
    // An odd count takes the middle value; 3 values take index 1.
    if (i % 2 == 1)
      return medianBuffer[middle];
    if (i == 2)
      return (medianBuffer[0] + medianBuffer[1]) * .5f;
    float left = medianBuffer[middle - 1] - medianBuffer[0];
    float right = medianBuffer[i - 1] - medianBuffer[middle];
    // Both halves flat: the plain mean, which also avoids dividing by zero.
    if (left == 0f && right == 0f)
      return (medianBuffer[middle - 1] + medianBuffer[middle]) * .5f;
    // The two middle values are weighted by the spread of the opposite half. For 0, 1, 5, 9: left
    // = 1, right = 4, result (1 * 4 + 5 * 1) / 5 = 1.8, closer to the tighter side.
    return (medianBuffer[middle - 1] * right + medianBuffer[middle] * left) / (left + right);
  }

  /**
   * Evaluates a new node position depending on the positions of all
   * adjacent nodes and their connecting edges. Positions at the far end of
   * dummy paths are scaled by the layer sizes.
   * 
   * @param n
   *          the node being evaluated
   * @param rmax
   *          the layer size of its layer
   * @param topDown
   *          TRUE to use the neighbors at the lower side
   * @param bmax
   *          the size of this node's layer neighbor
   * @return a position used to layout the node
   */
  private float barycenterPosition(Node2 n, int rmax, boolean topDown, int bmax, int[] nodeEdgeIndices) {
    Edge2 h;
    float cost = 0.f;
    int deg;
    if ((deg = (topDown ? n.outDegree() : n.inDegree())) == 0)
      return (float) (nodeEdgeIndices[n.index()] * (bmax - 1)) / (rmax - 1);
    int weight;
    if (topDown) {
      Node2 dummy = n;
      for (h = dummy.firstOutEdge(); h != null; h = h.nextOutEdge()) {
        Node2 lower = h.target();
        int lowerIndex = lower.index();
        if (nodeLayer[lowerIndex] < 0) {
          Edge2 upper = h.nextInEdge() == null ? h.target().firstInEdge() : h.nextInEdge();
          // Far path ends are scaled from the far layer's index range. Index 3 with bmax 5 and
          // rmax 7 gives 3 * 4 / 6 = 2.
          cost += (float) (nodeEdgeIndices[upper.source().index()] * (bmax - 1)) / (rmax - 1);
          if (upperKind != null) {
            if ((weight = upperKind[upper.index()]) != SIDE_NONE)
              switch (weight) {
              case 0:
                break;
              case SIDE_LEFT:
                // For far path ends the side offset has the opposite sign to direct neighbours,
                // and the order value is subtracted.
                cost += .3f;
                break;
              case SIDE_RIGHT:
                cost -= .3f;
                break;
              }
            cost -= .01f * upperRanks[upper.index()];
          }
        } else {
          cost += nodeEdgeIndices[lowerIndex];
          if (lowerKind != null) {
            if ((weight = lowerKind[h.index()]) != SIDE_NONE)
              switch (weight) {
              case 0:
                break;
              case SIDE_LEFT:
                cost -= .3f;
                break;
              case SIDE_RIGHT:
                cost += .3f;
                break;
              }
            cost += .01f * lowerRanks[h.index()];
          }
        }
      }
    } else
      for (h = n.firstInEdge(); h != null; h = h.nextInEdge()) {
        Node2 upper = h.source();
        int upperIndex = upper.index();
        if (nodeLayer[upperIndex] < 0) { // upper is dummy
          Edge2 lower = h.nextOutEdge() == null ? h.source().firstOutEdge() : h.nextOutEdge();
          cost += (float) (nodeEdgeIndices[lower.target().index()] * (bmax - 1)) / (rmax - 1);
          if (lowerKind != null) {
            if ((weight = lowerKind[lower.index()]) != SIDE_NONE)
              switch (weight) {
              case 0:
                break;
              case SIDE_LEFT:
                cost += .3f;
                break;
              case SIDE_RIGHT:
                cost -= .3f;
                break;
              }
            cost -= .01f * lowerRanks[lower.index()];
          }
        } else { // upper is original, store its node position
          cost += nodeEdgeIndices[upperIndex];
          if (upperKind != null) {
            if ((weight = upperKind[h.index()]) != SIDE_NONE)
              switch (weight) {
              case 0:
                break;
              case SIDE_LEFT:
                cost -= .3f;
                break;
              case SIDE_RIGHT:
                cost += .3f;
                break;
              }
            cost += .01f * upperRanks[h.index()];
          }
        }
      }
    // Plain mean over the degree. Neighbours at 1, 2 and 6 give 3.
    return cost / deg;
  }

  /**
   * Assigns the positions of the nodes according to their list cells
   * 
   * @param list
   *          the cells
   * @param order
   *          node order
   */
  private final void assignIndices(DoublyLinkedList list, int[] order) {
    // Positions become 0..size-1 in list order.
    int i = 0;
    for (ListNode x = list.firstNode(); x != null; x = x.next()) {
      Node2 n = (Node2) x.value();
      order[n.index()] = i++;
    }
  }

  /**
   * Copies indices
   * 
   * @param src
   *          source array
   * @param dst
   *          destination
   */
  private final void copyIndices(int[] src, int[] dst) {
    System.arraycopy(src, 0, dst, 0, src.length);
  }

  /**
   * Reorders all layers according to the given saved node positions,
   * which become the current node positions.
   * 
   * @param list
   *          the saved node indices
   */
  private final void restoreIndices(int[] list) {
    // The saved positions become the current ones before the layers are rebuilt from them.
    copyIndices(list, nodePosition);
    for (int i = 0; i < layers.length; ++i)
      applyIndices(layers[i], nodePosition);
  }

  /**
   * Changes the position of the nodes in the current layer according to the
   * given node positions in this layer.
   * 
   * @param layer
   *          the layer to be reordered
   * @param nodePositions
   *          the positions of the nodes
   * @see #sortLayer for sorting with a comparator
   */
  private final void applyIndices(DoublyLinkedList layer, int[] nodePositions) {
    for (ListNode x = layer.firstNode(); x != null; x = x.next()) {
      Node2 n = (Node2) x.value();
      // Positions must be exactly 0..size-1 for this layer. A gap leaves a stale nodeBuffer entry
      // in the layer.
      nodeBuffer[nodePositions[n.index()]] = n;
    }
    ListNode x;
    int i = 0;
    for (x = layer.firstNode(); x != null; x = x.next(), ++i)
      x.setValue(nodeBuffer[i]);
  }

  /**
   * Sorts the nodes of a layer according to a given comparator; then
   * assigns node positions according to the new order.
   * 
   * @param layer
   *          the layer to order
   * @param nodePositions
   *          the array of node positions
   * @param nodePos
   *          the comparator for node ordering
   */
  private final void sortLayer(DoublyLinkedList layer, int[] nodePositions, Comparator nodePos) {
    int i = 0;
    ListNode x;
    for (x = layer.firstNode(); x != null; ++i, x = x.next())
      nodeBuffer[i] = (Node2) x.value();
    // Arrays.sort on objects is stable, so nodes with equal keys keep their current layer order.
    Arrays.sort(nodeBuffer, 0, layer.size(), nodePos);
    for (i = 0, x = layer.firstNode(); x != null; ++i, x = x.next()) {
      Node2 n = (Node2) nodeBuffer[i];
      x.setValue(n);
      nodePositions[n.index()] = i;
    }
  }

  /**
   * Compares edges by their kinds and weights, then by the group of their
   * upper nodes.
   */
  class UpperOrderComparator implements Comparator {
    final byte[] sideFlags;
    final byte[] kindFlags;
    final int[] edgeCounts;
    final int[] weights;
    final int[] groupLevels;

    UpperOrderComparator(int[] groupLevels, byte[] sideFlags, int[] edgeCounts, byte[] kindFlags, int[] weights) {
      super();
      this.groupLevels = groupLevels;
      this.sideFlags = sideFlags;
      this.kindFlags = kindFlags;
      this.edgeCounts = edgeCounts;
      this.weights = weights;
    }

    public int compare(Object a, Object b) {
      Edge2 ea, eb;
      ea = (Edge2) a;
      eb = (Edge2) b;
      int d, ea_idx, eb_idx;
      // Kind comes first, then weight, group of the upper node, side and order value.
      if ((d = kindFlags[ea_idx = ea.index()] - kindFlags[eb_idx = eb.index()]) != 0)
        return d;
      int a_idx = weights[ea_idx];
      int b_idx = weights[eb_idx];
      // Positive values sort ascending and before any non-positive value, and two non-positive
      // values tie at this step. The values 3, 0, 1 sort as 1, 3, 0.
      if (a_idx > 0)
        if (b_idx > 0)
          return a_idx - b_idx;
        else
          return -1;
      else
        if (b_idx > 0)
          return 1;
      int aGroup = groupLevels[ea.source().index()];
      int bGroup = groupLevels[eb.source().index()];
      if ((d = aGroup - bGroup) != 0)
        return d;
      if ((d = sideFlags[ea_idx] - sideFlags[eb_idx]) != 0)
        return d;
      a_idx = edgeCounts[ea_idx];
      b_idx = edgeCounts[eb_idx];
      if (a_idx > 0)
        if (b_idx > 0)
          return a_idx - b_idx;
        else
          return -1;
      else
        if (b_idx > 0)
          return 1;
      return 0;
    }
  }

  /**
   * Compares edges by their kinds and weights, then by the group of their
   * lower nodes.
   */
  static final class LowerOrderComparator implements Comparator {
    final byte[] sideFlags;
    final byte[] kindFlags;
    final int[] edgeCounts;
    final int[] weights;
    final int[] groupLevels;

    LowerOrderComparator(int[] groupLevels, byte[] sideFlags, int[] edgeCounts, byte[] kindFlags, int[] weights) {
      super();
      this.groupLevels = groupLevels;
      this.sideFlags = sideFlags;
      this.kindFlags = kindFlags;
      this.edgeCounts = edgeCounts;
      this.weights = weights;
    }

    public int compare(Object a, Object b) {
      Edge2 ea, eb;
      ea = (Edge2) a;
      eb = (Edge2) b;
      int d, ea_idx, eb_idx;
      // Same scheme as UpperOrderComparator with the keys in reverse priority, grouping by the
      // lower node.
      if ((d = sideFlags[ea_idx = ea.index()] - sideFlags[eb_idx = eb.index()]) != 0)
        return d;
      int a_idx = edgeCounts[ea_idx];
      int b_idx = edgeCounts[eb_idx];
      if (a_idx > 0)
        if (b_idx > 0)
          return a_idx - b_idx;
        else
          return -1;
      else
        if (b_idx > 0)
          return 1;
      int aGroup = groupLevels[ea.target().index()];
      int bGroup = groupLevels[eb.target().index()];
      if ((d = aGroup - bGroup) != 0)
        return d;
      if ((d = kindFlags[ea_idx] - kindFlags[eb_idx]) != 0)
        return d;
      a_idx = weights[ea_idx];
      b_idx = weights[eb_idx];
      if (a_idx > 0)
        if (b_idx > 0)
          return a_idx - b_idx;
        else
          return -1;
      else
        if (b_idx > 0)
          return 1;
      return 0;
    }
  }

  /**
   * Comparator by position in an array
   */
  static final class PositionComparator implements Comparator {
    final float[] values;

    PositionComparator(float[] values) {
      this.values = values;
    }

    public int compare(Object a, Object b) {
      // Compares by sign instead of an int cast, so a difference such as 0.4 - 0.1 still counts as
      // 1 and is not truncated to 0.
      float diff = values[((Node2) a).index()] - values[((Node2) b).index()];
      return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
    }
  }

}
