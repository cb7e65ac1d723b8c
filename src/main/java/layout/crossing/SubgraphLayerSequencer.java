package layout.crossing;

import app.graph.algo.DepthFirstSearch;
import app.graph.algo.LayerStatistics;
import app.graph.layout.Graph2;
import app.graph.model.BoolDataProvider;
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
import java.util.Map;

/**
 * Orders the nodes within the layers of a layering so that the number of edge crossings is
 * reduced. Nodes marked by the graph's "variable" data provider are treated separately from the
 * remaining nodes.
 */
class SubgraphLayerSequencer implements CoordinateStage {

    // the default number of iterations
    private int maxIterations = 250;

    // determines if transposition is enabled
    private boolean transpositionEnabled = true;

    // compares nodes by their entries in nodeKeys
    private Comparator valueComparator;

    // the maximal runtime in milliseconds -> once this is
    // surpassed the algorithm stops with the best
    // ordering found so far.
    private long maximalDuration = 10000;

    // the weight heuristic variable used in the sweep procedure
    private byte weightHeuristic = HEURISTIC_UNIFORM;

    // indicates the computed position for every node
    private float[] nodeKeys;

    // an array used to store neighbour coordinates for the median calculation
    private float[] medianBuffer;

    // an array used to reorder the nodes of a layer
    private Node2[] nodeBuffer;

    // an array to store references to list cells for all edges.
    private ListNode[] cellsByEdge;

    // layer node lists temporarily during application
    private DoublyLinkedList leftFixed, rightFixed, leftFree, rightFree;

    // Markers on a per-edge basis.
    // The first marker, leftSide, indicates the position of opposed edges wrt.
    // the left layer.
    // The second marker, rightSide, indicates the position of opposed edges wrt.
    // the right layer.
    // Valid values are <code>SIDE_LEFT</code>,<code>SIDE_CENTER</code>,
    // <code>SIDE_RIGHT</code>, and <code>SIDE_NONE</code>.
    private byte[] leftSide, rightSide;

    // the ranks of the edges on the left and right side
    private int[] leftRank, rightRank;

    // possible marker values for leftSide and rightSide
    static final byte SIDE_LEFT = -1;
    /**
     * Tie tests compare side values numerically, so left < center < right must hold.
     */
    static final byte SIDE_CENTER = 0;
    static final byte SIDE_RIGHT = 1;
    /**
     * -2 so that side + 2 maps none, left, center and right onto sideCounts indices 0 to 3.
     */
    static final byte SIDE_NONE = -2;

    // comparators used for sorting nodes and ports
    private Comparator forwardEdgeOrder, backwardEdgeOrder;
    /**
     * During a run the current orders alias the edge orders, and countAllCrossings sorts with
     * them.
     */
    private Comparator forwardPortOrder, backwardPortOrder;
    private Comparator currentForwardOrder, currentBackwardOrder;

    // used to store the input graph
    private Graph2 graph;

    // layer contents for all relevant layers
    private DoublyLinkedList[] layers;

    // layer numbers and indices for all actual nodes and dummies introduced
    // for same-layer edges (dummies have negative layer numbers)
    //
    // nodeIndex[n] is this node's position within its current layer
    private int[] nodeLayer, nodeIndex;

    // the marked nodes per layer and the remaining nodes of those layers
    private Node2[][] fixedNodesByLayer;
    /**
     * Entries exist only for layers holding marked nodes, and are null for a layer holding nothing
     * else.
     */
    private Node2[][] freeNodesByLayer;
    /**
     * First and last layer holding marked nodes; meaningful only while fixedNodeCount > 0.
     */
    private int firstFixedLayer = 0;
    private int lastFixedLayer = 0;

    // if non-zero, the number of marked nodes; these have the lowest node indices
    private int fixedNodeCount = 0;

    // group index for every node, -1 for ungrouped nodes.
    // During the algorithm, groups are kept together within each layer.
    int[] groupIndices;
    // the highest group index
    int maxGroupIndex;

    /**
     * Orders nodes by groupIndices. It is set only while groups exist and is cleared after each
     * run.
     */
    Comparator groupComparator;

    // handles grouping properties.
    private GroupingSupport groupingSupport;

    /**
     * Only these two values pass setWeightHeuristic. UNIFORM selects barycenterPosition and DEGREE
     * selects medianPosition in the sweeps.
     */
    public static final byte HEURISTIC_UNIFORM = 0;
    public static final byte HEURISTIC_DEGREE = 1;

    // counters for the side classes SIDE_NONE to SIDE_RIGHT
    final int[] sideCounts = new int[4];

    // bit flags used to communicate the result of a transposition pass
    private static final byte FLAG_EDGES_AND_PORTS = 3;

    /**
     * The flags are separate bits 1, 2 and 4, so transposition results can be ORed;
     * FLAG_EDGES_AND_PORTS is 3, the first two combined.
     */
    private static final byte FLAG_EDGES_CHANGED = 1;

    private static final byte FLAG_PORTS_CHANGED = 2;

    private static final byte FLAG_SWAPPED = 4;

    /**
     * Configures this stage with the options given in the specified mapping.
     * 
     * @param toConfigWith
     *                the mapping to configure with.
     */
    void configure(Map toConfigWith) {
        // Each option is applied only when present with the expected type; anything else is
        // ignored. Numbers are narrowed, so a weight heuristic of 257 becomes byte 1,
        // HEURISTIC_DEGREE, and any other byte makes setWeightHeuristic throw.
        Object value = toConfigWith.get("SubgraphLayerSequencer.weightHeuristic");
        if (value instanceof Number) {
            setWeightHeuristic(((Number) value).byteValue());
        }
        value = toConfigWith.get("SubgraphLayerSequencer.maximalDuration");
        if (value instanceof Number) {
            setMaximalDuration(((Number) value).longValue());
        }
        value = toConfigWith.get("SubgraphLayerSequencer.transpositionEnabled");
        if (value instanceof Boolean) {
            setTranspositionEnabled(((Boolean) value).booleanValue());
        }
        // randomizationRounds sets the number of restarts in sequence, i.e. maxIterations.
        value = toConfigWith.get("SubgraphLayerSequencer.randomizationRounds");
        if (value instanceof Number) {
            setMaxIterations(((Number) value).intValue());
        }
    }

    /**
     * Enables or disables transposition.
     * 
     * @param toEnable
     *                a <code>boolean</code> indicating if transposition should be enabled.
     */
    public void setTranspositionEnabled(boolean toEnable) {
        transpositionEnabled = toEnable;
    }

    /**
     * Indicates whether transposition is currently enabled.
     * 
     * @return <code>true</code> if, and only if transposition is enabled.
     */
    public boolean isTranspositionEnabled() {
        return transpositionEnabled;
    }

    /**
     * Sets the weight heuristic to be used.
     * 
     * @param heuristic
     *                the weight heuristic to use.
     */
    public void setWeightHeuristic(byte heuristic) {
        switch (heuristic) {
        case HEURISTIC_UNIFORM:
        case HEURISTIC_DEGREE:
            weightHeuristic = heuristic;
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns the weight heuristic currently used.
     * 
     * @return the weight heuristic currently used.
     */
    public byte getWeightHeuristic() {
        return weightHeuristic;
    }

    /**
     * Returns the currently set maximal duration.
     * 
     * @return the currently set maximal duration.
     */
    public long getMaximalDuration() {
        return maximalDuration;
    }

    /**
     * Getter for property maxIterations.
     * 
     * @return Value of property maxIterations.
     */
    public int getMaxIterations() {
        return maxIterations;
    }

    /**
     * Setter for property maxIterations.
     * 
     * @param maxIterations
     *                New value of property maxIterations.
     */
    public void setMaxIterations(int maxIterations) {
        // Zero or a negative value leaves only the initial search, since restarts need iterations
        // < maxIterations.
        this.maxIterations = maxIterations;
    }

    /**
     * Sets the maximal duration. After the given time limit is surpassed the algorithm stops
     * running and keeps the best ordering it could find.
     * 
     * @param millis
     *                the maximal duration.
     */
    public void setMaximalDuration(long millis) {
        // The limit is checked only before and between restarts, so a single search can run past
        // it. Timing starts after the dummies and helper structures are built.
        this.maximalDuration = millis;
    }

    private EdgeOrder createLayerSolver(Graph2 graph, Layering layering, EdgeClassifier classifier,
            int[] index, int[] nodeLayers) {
        // do the crossing count analysis
        leftSide = new byte[graph.edgeCount()];
        // Every side starts as SIDE_NONE and every rank as 0, so edges that EdgeOrder.fromLayout
        // leaves alone stay unsided and unranked in all tie tests. It is called after the dummies
        // exist.
        Arrays.fill(leftSide, SIDE_NONE);
        leftRank = new int[graph.edgeCount()];
        rightSide = new byte[graph.edgeCount()];
        Arrays.fill(rightSide, SIDE_NONE);
        rightRank = new int[graph.edgeCount()];
        EdgeOrder order = EdgeOrder.fromLayout(graph, layering, classifier, nodeLayers, index,
                leftSide, leftRank, rightSide, rightRank, EdgeOrder.UNSET_FIRST, EdgeOrder.POSITIVE_RANKS_LAST);

        return order;
    }

    /**
     * Assigns a random key to all nodes and sorts the edges accordingly.
     * 
     * @param graph
     *                the graph to process
     * @param random
     *                the random number generator
     */
    private void assignRandomKeys(Graph2 graph, RandomSource random) {
        // Gives every node a random key and re-sorts all edge lists by the keys at each edge's
        // source and target.
        NodeCursor icurs = graph.nodes();
        while (icurs.ok()) {
            nodeKeys[icurs.node().index()] = random.nextInt();
            icurs.next();
        }

        graph.sortEdges(new Comparator() {
            public int compare(Object arg0, Object arg1) {
                return (int) nodeKeys[((Edge2) arg0).source().index()]
                        - (int) nodeKeys[((Edge2) arg1).source().index()];
            }
        }, new Comparator() {
            public int compare(Object arg0, Object arg1) {
                return (int) nodeKeys[((Edge2) arg0).target().index()]
                        - (int) nodeKeys[((Edge2) arg1).target().index()];
            }
        });
    }

    /**
     * Counts all crossings between neighbouring layers. If marked nodes exist, only layer pairs
     * containing some of them are taken into account.
     * 
     * @return the number of counted crossings.
     */
    private int countAllCrossings() {
        // Edge lists are re-sorted with the current comparators first, because the counting walk
        // relies on each node's edges being in that order.
        setGraphComparators(graph, currentForwardOrder, currentBackwardOrder);
        int nResult = 0;
        int l = layers.length;
        // Pairs run from the last layer back to (layer 0, layer 1). With fewer than two layers the
        // result is 0.
        for (int layer = l - 1; layer > 0; layer--) {

            // skip layer pairs without marked nodes (if present)
            if (fixedNodeCount == 0 || fixedNodesByLayer[layer] != null
                    || fixedNodesByLayer[layer - 1] != null)
                nResult += countLayerCrossings(layers[layer - 1], layers[layer]);
        }

        return nResult;
    }

    /**
     * Counts the crossings between the given two layers, walking through both of them in
     * parallel.
     * 
     * @param layer
     *                the upper layer
     * @param lowerLayer
     *                the lower layer
     * @return the number of crossings between the two layers.
     */
    private int countLayerCrossings(DoublyLinkedList layer, DoublyLinkedList lowerLayer) {
        // the iterators we use for running through the layers.
        ListNode cur = layer.firstNode(), lcur = lowerLayer.firstNode();

        // The four lists are shared fields reused by the count helpers, so they are emptied before
        // every layer pair.
        leftFixed.clear();
        rightFixed.clear();
        leftFree.clear();
        rightFree.clear();

        int nResult = 0;
        // iterate over the layers, adding crossings everytime
        while (cur != null && lcur != null) {
            // Each step handles one upper node and one lower node, so an edge is opened by
            // whichever end is reached first and closed at the other.
            nResult += countLeftCrossings((Node2) cur.value(), leftFixed, leftFree, rightFixed,
                    rightFree);
            nResult += countRightCrossings((Node2) lcur.value(), rightFixed, rightFree, leftFixed,
                    rightFree);

            cur = cur.next();
            lcur = lcur.next();
        }

        // finish off an unfinished upper layer
        while (cur != null) {
            nResult += countLeftCrossings((Node2) cur.value(), leftFixed, leftFree, rightFixed,
                    rightFree);
            cur = cur.next();
        }

        // finish off an unfinished lower layer
        while (lcur != null) {
            nResult += countRightCrossings((Node2) lcur.value(), rightFixed, rightFree, leftFixed,
                    leftFree);
            lcur = lcur.next();
        }

        return nResult;
    }

    /**
     * Counts the crossings of the outgoing edges of a node of the upper layer.
     * 
     * @param node
     *                the node for which crossings are to be counted
     * @param leftFixed
     *                the open edges of the upper layer
     * @param leftFree
     *                the open continuation edges of the upper layer
     * @param rightFixed
     *                the open edges of the lower layer
     * @param rightFree
     *                the open continuation edges of the lower layer (not used here)
     * @return the number of crossings involving the given node
     */
    private int countLeftCrossings(Node2 node, DoublyLinkedList leftFixed,
            DoublyLinkedList leftFree, DoublyLinkedList rightFixed, DoublyLinkedList rightFree) {
        // save index values locally
        int myIndex = nodeIndex[node.index()];

        // reset the counters of outer edges per side class
        for (int i = sideCounts.length; --i >= 0;)
            sideCounts[i] = 0;

        // initialise crossings count
        int nCrossCount = 0;

        // Each edge between the two layers is met twice during the lockstep walk. The first time
        // its cell is null and it is opened. The second time the cell holds the edge and it is
        // closed. The sizes of the open lists are therefore the numbers of edges spanning the
        // current point.
        Edge2 currEdge;

        for (currEdge = node.firstOutEdge(); currEdge != null; currEdge = currEdge.nextOutEdge()) {
            // One detached cell per edge, shared by all counts. The walk relies on every cell
            // being null when a layer pair starts.
            ListNode tempNode = cellsByEdge[currEdge.index()];

            // the edge has not been opened yet
            if (tempNode.value() == null) {
                // The target is a dummy, so this is a same-layer edge. The dummy's other in-edge
                // is opened in leftFree in its place. The code takes the in-edge next to this one,
                // or the one before it, as that partner.
                if (nodeLayer[currEdge.target().index()] < 0) {
                    // the target is a dummy; append its continuation edge
                    Edge2 continuation = currEdge.nextInEdge() == null ? currEdge.prevInEdge() : currEdge.nextInEdge();
                    ListNode next = cellsByEdge[continuation.index()];
                    leftFree.linkLast(next);
                    next.setValue(continuation);
                } else {
                    // every open continuation edge is crossed
                    nCrossCount += leftFree.size();

                    rightFixed.linkLast(tempNode);
                    tempNode.setValue(currEdge);
                }

                // note that this edge is an outer one.
                sideCounts[leftSide[currEdge.index()] + 2]++;
            } else {
                // the edge is closed here; remove it from the open lists
                if (nodeLayer[currEdge.target().index()] < 0) {
                    // Closing a same-layer partner charges one crossing for every open
                    // continuation still after it in leftFree.
                    leftFree.unlink(tempNode);
                    tempNode.setValue(null);

                    // every following edge is crossed
                    for (ListNode fixedEdge = tempNode.next(); fixedEdge != null; fixedEdge = fixedEdge
                            .next())
                        nCrossCount++;
                } else {
                    leftFixed.unlink(tempNode);
                    tempNode.setValue(null);

                    // A positive leftRank marks a ranked edge. It is charged every open edge
                    // before it and all opposed open edges. Rank 0 edges use the finer side test
                    // below.
                    if (leftRank[currEdge.index()] > 0) {
                        // every preceding edge is crossed
                        for (ListNode iterator = tempNode.prev(); iterator != null; iterator = iterator
                                .prev())
                            nCrossCount++;

                        // all opposed edges count for crossings!
                        nCrossCount += rightFixed.size();
                        nCrossCount += leftFree.size();
                    } else {
                        // 1a. count direct crossings.
                        byte preferred = leftSide[currEdge.index()];
                        for (ListNode iterator = tempNode.prev(); iterator != null; iterator = iterator
                                .prev()) {
                            Edge2 innerEdge = (Edge2) iterator.value();

                            // An earlier open edge counts as crossed if its source lies right of
                            // this node, or, when this edge has a side, if the earlier edge's side
                            // value is greater.
                            if (nodeIndex[innerEdge.source().index()] > myIndex
                                    || (preferred != SIDE_NONE && leftSide[innerEdge.index()] > preferred))
                                nCrossCount++;
                        }

                        // 1b. keep count of opposed edges.
                        // every such edge is crossed.
                        nCrossCount += rightFixed.size();
                        nCrossCount += leftFree.size();

                        // 1c. subtract the outer edges of the same side class.
                        switch (preferred) {
                            // sideCounts is indexed by side + 2: SIDE_NONE -2 maps to 0, SIDE_LEFT
                            // -1 to 1, SIDE_CENTER 0 to 2 and SIDE_RIGHT 1 to 3. The outer edges
                            // this node opened in the same side class are taken back out of the
                            // opposed total.
                            case SIDE_LEFT:
                                nCrossCount -= sideCounts[1];
                                break;

                            case SIDE_CENTER:
                                nCrossCount -= sideCounts[2];
                                break;

                            case SIDE_RIGHT:
                                nCrossCount -= sideCounts[3];
                                break;
                        }
                    }
                }
            }
        }

        // we are done here
        return nCrossCount;
    }

    /**
     * Counts the crossings of the incoming edges of a node of the lower layer.
     * 
     * @param node
     *                the node for which crossings are to be counted
     * @param rightFixed
     *                the open edges of the lower layer
     * @param rightFree
     *                the open continuation edges of the lower layer
     * @param leftFixed
     *                the open edges of the upper layer
     * @param leftFree
     *                the open continuation edges of the upper layer (not used here)
     * @return the number of crossings involving the given node
     */
    private int countRightCrossings(Node2 node, DoublyLinkedList rightFixed,
            DoublyLinkedList rightFree, DoublyLinkedList leftFixed, DoublyLinkedList leftFree) {
        // save index values locally
        int myIndex = nodeIndex[node.index()];

        // reset the counters of outer edges per side class
        for (int i = sideCounts.length; --i >= 0;)
            sideCounts[i] = 0;

        // initialise crossings count
        int nCrossCount = 0;

        // Mirror of countLeftCrossings for the in-edges of a node in the lower layer. Edges opened
        // here go to leftFixed and are closed by countLeftCrossings. Partners of dummy sources go
        // to rightFree.
        Edge2 currEdge;

        for (currEdge = node.firstInEdge(); currEdge != null; currEdge = currEdge.nextInEdge()) {
            ListNode tempNode = cellsByEdge[currEdge.index()];

            // the edge has not been opened yet
            if (tempNode.value() == null) {
                if (nodeLayer[currEdge.source().index()] < 0) {
                    // the source is a dummy; append its continuation edge
                    Edge2 continuation = currEdge.nextOutEdge() == null ? currEdge.prevOutEdge() : currEdge.nextOutEdge();
                    ListNode next = cellsByEdge[continuation.index()];
                    rightFree.linkLast(next);
                    next.setValue(continuation);
                } else {
                    // every open continuation edge is crossed
                    nCrossCount += rightFree.size();

                    leftFixed.linkLast(tempNode);
                    tempNode.setValue(currEdge);
                }

                // note that this edge is an outer one.
                sideCounts[rightSide[currEdge.index()] + 2]++;
            } else {
                // the edge is closed here; remove it from the open lists
                if (nodeLayer[currEdge.source().index()] < 0) {
                    rightFree.unlink(tempNode);
                    tempNode.setValue(null);

                    // every following edge is crossed
                    for (ListNode fixedEdge = tempNode.next(); fixedEdge != null; fixedEdge = fixedEdge
                            .next())
                        nCrossCount++;
                } else {
                    rightFixed.unlink(tempNode);
                    tempNode.setValue(null);

                    if (rightRank[currEdge.index()] > 0) {
                        // every preceding edge is crossed
                        for (ListNode iterator = tempNode.prev(); iterator != null; iterator = iterator
                                .prev())
                            nCrossCount++;

                        // all opposed edges count for crossings!
                        nCrossCount += leftFixed.size() + rightFree.size();
                    } else {
                        // 1a. count direct crossings.
                        byte preferred = rightSide[currEdge.index()];
                        for (ListNode iterator = tempNode.prev(); iterator != null; iterator = iterator
                                .prev()) {
                            Edge2 innerEdge = (Edge2) iterator.value();

                            if (nodeIndex[innerEdge.target().index()] > myIndex
                                    || (preferred != SIDE_NONE && rightSide[innerEdge.index()] > preferred))
                                nCrossCount++;
                        }

                        // 1b. keep count of opposed edges.
                        // every such edge is crossed.
                        nCrossCount += leftFixed.size() + rightFree.size();

                        // 1c. subtract the outer edges of the same side class.
                        switch (preferred) {
                            case SIDE_LEFT:
                                nCrossCount -= sideCounts[1];
                                break;

                            case SIDE_CENTER:
                                nCrossCount -= sideCounts[2];
                                break;

                            case SIDE_RIGHT:
                                nCrossCount -= sideCounts[3];
                                break;
                        }
                    }
                }
            }
        }

        // we are done here
        return nCrossCount;
    }

    /**
     * Performs multiple transposition iterations for all layers. The iteration continues until a
     * fixpoint is reached or the pass limit is reached.
     * 
     * @param nodeIndex
     *                the array used to store node indices.
     * @return the bitwise or of all encountered edge and port changes.
     */
    private byte sweepAllLayers(int[] nodeIndex) {
        return sweepRange(0, layers.length - 1, nodeIndex);
    }

    /**
     * Performs multiple transposition iterations for the given layer range, i.e. either sweeping
     * upwards or downwards. The iteration continues until a fixpoint is reached or the pass limit
     * is reached.
     * 
     * @param from
     *                the index of the starting layer.
     * @param to
     *                the index of the end layer.
     * @param nodeIX
     *                an array containing the node indices.
     * @return the bitwise or of all encountered edge and port changes.
     */
    private byte sweepRange(int from, int to, int[] nodeIX) {
        // The returned byte ORs the flags of every transposed layer. The pass counter starts at 20
        // and is decremented before each test, so there are at most 19 passes.
        byte result = 0;

        // tells us if the last transposition call did any work.
        boolean bTransposed = true;

        // the limit for the number of passes.
        int nMaximalTotalIterations = 20;

        // shall we sweep downwards?
        if (from <= to)
            // iterate sweep down until fixpoint or pass limit reached.
            while (bTransposed && --nMaximalTotalIterations > 0) {
                bTransposed = false;
                for (int layerNum = from; layerNum <= to; layerNum++)
                    if (fixedNodeCount == 0 || fixedNodesByLayer[layerNum] != null) {
                        // do a transposition pass
                        DoublyLinkedList layer = layers[layerNum];

                        // set the port orders for the nodes of the layer
                        setNodeComparators(layer, backwardPortOrder, forwardPortOrder);

                        // transpose and report of change
                        byte intermediate = transposeLayer(layerNum, layer, true, true, nodeIX);
                        bTransposed = (intermediate & FLAG_SWAPPED) != 0;

                        // edge change flags gather in order.
                        result |= intermediate;
                    }
            }
        else
            // iterate sweep up until fixpoint or pass limit reached.
            while (bTransposed && --nMaximalTotalIterations > 0) {
                bTransposed = false;
                for (int layerNum = from; layerNum >= to; layerNum--)
                    if (fixedNodeCount == 0 || fixedNodesByLayer[layerNum] != null) {
                        // do a transposition pass
                        DoublyLinkedList layer = layers[layerNum];

                        // set the port orders for the nodes of the layer
                        setNodeComparators(layer, backwardPortOrder, forwardPortOrder);

                        // transpose and report of change
                        byte intermediate = transposeLayer(layerNum, layer, true, true, nodeIX);
                        bTransposed = (intermediate & FLAG_SWAPPED) != 0;

                        // edge change flags gather in order.
                        result |= intermediate;
                    }
            }

        return result;
    }

    /**
     * Transposes neighbouring nodes within the given layer if this reduces the number of
     * crossings, walking forward and then backward.
     * 
     * @param layerNum
     *                the index of the layer
     * @param layer
     *                the containing list
     * @param forward
     *                indicates whether the incoming edges are considered.
     * @param reverse
     *                indicates whether the outgoing edges are considered.
     * @param nodeIX
     *                an array of node indices
     * @return a combination of FLAG_SWAPPED, FLAG_PORTS_CHANGED and FLAG_EDGES_CHANGED
     */
    private byte transposeLayer(int layerNum, DoublyLinkedList layer, boolean forward,
            boolean reverse, int[] nodeIX) {
        // reject layers without marked nodes
        if (fixedNodeCount > 0 && fixedNodesByLayer[layerNum] == null)
            return 0;

        // Forward walk first, then backward walk, with their flags ORed. Whenever any node is
        // marked, layers without marked nodes are left untouched.
        return (byte) (swapForward(layer, forward, reverse, nodeIX) | swapBackward(layer, forward,
                reverse, nodeIX));
    }

    /**
     * Swaps nodes within the given layer by walking forward.
     * 
     * @param layer
     *                the containing list
     * @param forward
     *                indicates whether the incoming edges are considered.
     * @param reverse
     *                indicates whether the outgoing edges are considered.
     * @param nodeIX
     *                an array of node indices
     * @return a combination of FLAG_SWAPPED, FLAG_PORTS_CHANGED and FLAG_EDGES_CHANGED
     */
    private byte swapForward(DoublyLinkedList layer, boolean forward, boolean reverse, int[] nodeIX) {
        // counts the left and right crossing number for testing if a swap has an effect or not
        int nLeftCrossings = 0, nRightCrossings = 0;
        boolean bSwapped = false;
        boolean bPortsChanged = false;
        boolean bEdgesChanged = false;

        // both nodes for index swapping
        Node2 nodeOne, nodeTwo;
        ListNode one, two;

        // holds node swap info.
        int swapInfo;
        // walk through list (ascending)
        one = layer.firstNode();
        // Compares each adjacent pair once from the front. After a swap the walk continues with
        // the moved node, so one node can travel several places right in a single walk.
        for (int i = 0; i < layer.size() - 1; i++) {
            // get the successor in the layer. nodes are to be swapped.
            two = one;
            one = one.next();
            nodeOne = (Node2) two.value();
            nodeTwo = (Node2) one.value();

            // if marked nodes exist, at least one of the nodes must be marked.
            if (fixedNodeCount > 0)
                if (!isFixedNode(nodeOne))
                    if (!isFixedNode(nodeTwo))
                        continue;

            // ensure that both nodes are in the same group to prevent
            // shuffling to the far left/right.
            if (groupIndices != null) {
                // Nodes of two different groups never swap. An ungrouped node (-1) may swap with
                // any node.
                int groupOne = groupIndices[nodeOne.index()], groupTwo = groupIndices[nodeTwo.index()];
                if (groupOne >= 0 && groupTwo >= 0 && groupOne != groupTwo)
                    continue;
            }

            // compute swap condition as sum of in-edge and out-edge crossings for both nodes
            nLeftCrossings = nRightCrossings = 0;

            // forward adds crossings over in-edges and reverse over out-edges. With only one side
            // considered, the count for the swapped order is computed only when the current order
            // has crossings on that side.
            if (forward) {
                nLeftCrossings = countInEdgeCrossings(nodeOne, nodeTwo, nodeIX);
                if (reverse || nLeftCrossings > 0)
                    nRightCrossings = countInEdgeCrossings(nodeTwo, nodeOne, nodeIX);
            }

            if (reverse) {
                nLeftCrossings += countOutEdgeCrossings(nodeOne, nodeTwo, nodeIX);
                if (forward || nLeftCrossings > 0)
                    nRightCrossings += countOutEdgeCrossings(nodeTwo, nodeOne, nodeIX);
            }

            // A swap needs strictly fewer crossings. Equal counts go to weightedSwapCost, and more
            // crossings keep the order.
            if (nLeftCrossings >= nRightCrossings) {
                // if we have a reason for swapping, do so and swap corresponding things
                if (nLeftCrossings > nRightCrossings) {
                    bSwapped = true;

                    // swap nodes in index array
                    swapInfo = nodeIX[nodeOne.index()];
                    nodeIX[nodeOne.index()] = nodeIX[nodeTwo.index()];
                    nodeIX[nodeTwo.index()] = swapInfo;

                    one.setValue(nodeOne);
                    two.setValue(nodeTwo);

                    // mark edge and port modification
                    bEdgesChanged |= (nodeOne.outDegree() > 0 || nodeTwo.outDegree() > 0);
                    // The edge flag follows the out-edges of the swapped pair, the port flag their
                    // in-edges.
                    bPortsChanged |= (nodeOne.inDegree() > 0 || nodeTwo.inDegree() > 0);

                    // reorder the edges of both nodes
                    reorderEdges(nodeOne, forward ? backwardPortOrder : null, reverse ? forwardPortOrder : null,
                            true);

                    // nodeOne now sits on the right and is rotated with twoFirst true, nodeTwo
                    // with false.
                    reorderEdges(nodeTwo, forward ? backwardPortOrder : null, reverse ? forwardPortOrder : null,
                            false);
                } else {
                    // equal crossings: decide by the weighted cost
                    int nWeightLM = weightedSwapCost(nodeOne, nodeTwo, true, true, nodeIX);
                    // On equal crossings the two orders are compared by the net direction of each
                    // node's same-layer edges.
                    int nWeightRM = weightedSwapCost(nodeTwo, nodeOne, true, true, nodeIX);

                    if (nWeightRM < nWeightLM) {
                        swapInfo = nodeIX[nodeOne.index()];
                        nodeIX[nodeOne.index()] = nodeIX[nodeTwo.index()];
                        nodeIX[nodeTwo.index()] = swapInfo;
                        one.setValue(nodeOne);
                        two.setValue(nodeTwo);

                        // mark edge modification
                        bEdgesChanged |= (nodeOne.outDegree() > 0 || nodeTwo.outDegree() > 0);
                        bPortsChanged |= (nodeOne.inDegree() > 0 || nodeTwo.inDegree() > 0);

                        // reorder the edges of both nodes again
                        reorderEdges(nodeOne, forward ? backwardPortOrder : null, reverse ? forwardPortOrder : null,
                                true);
                        reorderEdges(nodeTwo, forward ? backwardPortOrder : null, reverse ? forwardPortOrder : null,
                                false);
                    }
                }
            }
        }

        // return whether anything has changed or not.
        return (byte) ((bSwapped ? FLAG_SWAPPED : 0) | (bPortsChanged ? FLAG_PORTS_CHANGED : 0) | (bEdgesChanged ? FLAG_EDGES_CHANGED
                : 0));
    }

    /**
     * Swaps nodes within the given layer by walking backward.
     * 
     * @param layer
     *                the containing list
     * @param forward
     *                indicates whether the incoming edges are considered.
     * @param reverse
     *                indicates whether the outgoing edges are considered.
     * @param nodeIX
     *                an array of node indices
     * @return a combination of FLAG_SWAPPED, FLAG_PORTS_CHANGED and FLAG_EDGES_CHANGED
     */
    private byte swapBackward(DoublyLinkedList layer, boolean forward, boolean reverse, int[] nodeIX) {
        // counts the left and right crossing number for testing if a swap has an effect or not
        int nLeftCrossings = 0, nRightCrossings = 0;
        boolean bSwapped = false;
        boolean bPortsChanged = false;
        boolean bEdgesChanged = false;

        // both nodes for index swapping
        Node2 nodeOne, nodeTwo;
        ListNode one, two;

        // holds node swap info.
        int swapInfo;

        // walk through list (descending)
        one = layer.lastNode();
        // Mirror walk from the back, so a swapped node can travel several places left in one walk.
        for (int i = layer.size() - 2; i >= 0; i--) {
            // get the predecessor in the layer. nodes are to be swapped.
            two = one;
            one = one.prev();
            nodeOne = (Node2) one.value();
            nodeTwo = (Node2) two.value();

            // if marked nodes exist, at least one of the nodes must be marked.
            if (fixedNodeCount > 0)
                if (!isFixedNode(nodeOne))
                    if (!isFixedNode(nodeTwo))
                        continue;

            // ensure that both nodes are in the same group to prevent
            // shuffling to the far left/right.
            if (groupIndices != null) {
                int groupOne = groupIndices[nodeOne.index()], groupTwo = groupIndices[nodeTwo.index()];
                if (groupOne >= 0 && groupTwo >= 0 && groupOne != groupTwo)
                    continue;
            }

            // compute swap condition as sum of in-edge and out-edge crossings for both nodes
            nLeftCrossings = nRightCrossings = 0;

            if (forward) {
                nLeftCrossings = countInEdgeCrossings(nodeOne, nodeTwo, nodeIX);
                if (reverse || nLeftCrossings > 0)
                    nRightCrossings = countInEdgeCrossings(nodeTwo, nodeOne, nodeIX);
            }

            if (reverse) {
                nLeftCrossings += countOutEdgeCrossings(nodeOne, nodeTwo, nodeIX);
                if (forward || nLeftCrossings > 0)
                    nRightCrossings += countOutEdgeCrossings(nodeTwo, nodeOne, nodeIX);
            }

            if (nLeftCrossings >= nRightCrossings) {
                // if we have a reason for swapping, do so and swap corresponding things
                if (nLeftCrossings > nRightCrossings) {
                    bSwapped = true;

                    // swap nodes in index array
                    swapInfo = nodeIX[nodeOne.index()];
                    nodeIX[nodeOne.index()] = nodeIX[nodeTwo.index()];
                    nodeIX[nodeTwo.index()] = swapInfo;

                    two.setValue(nodeOne);
                    one.setValue(nodeTwo);

                    // mark edge and port modification
                    bEdgesChanged |= (nodeOne.outDegree() > 0 || nodeTwo.outDegree() > 0);
                    bPortsChanged |= (nodeOne.inDegree() > 0 || nodeTwo.inDegree() > 0);

                    // reorder the edges of both nodes
                    reorderEdges(nodeOne, forward ? backwardPortOrder : null, reverse ? forwardPortOrder : null,
                            true);

                    reorderEdges(nodeTwo, forward ? backwardPortOrder : null, reverse ? forwardPortOrder : null,
                            false);
                } else {
                    // equal crossings: decide by the weighted cost
                    int nWeightLM = weightedSwapCost(nodeOne, nodeTwo, true, true, nodeIX);
                    int nWeightRM = weightedSwapCost(nodeTwo, nodeOne, true, true, nodeIX);

                    // Unlike swapForward, an exact tie in weighted cost also swaps here when both
                    // directions are considered.
                    if (nWeightRM < nWeightLM || (nWeightLM == nWeightRM && forward && reverse)) {
                        swapInfo = nodeIX[nodeOne.index()];
                        nodeIX[nodeOne.index()] = nodeIX[nodeTwo.index()];
                        nodeIX[nodeTwo.index()] = swapInfo;
                        two.setValue(nodeOne);
                        one.setValue(nodeTwo);

                        // mark edge modification
                        bEdgesChanged |= (nodeOne.outDegree() > 0 || nodeTwo.outDegree() > 0);
                        bPortsChanged |= (nodeOne.inDegree() > 0 || nodeTwo.inDegree() > 0);

                        // reorder the edges of both nodes again
                        reorderEdges(nodeOne, forward ? backwardPortOrder : null, reverse ? forwardPortOrder : null,
                                true);

                        reorderEdges(nodeTwo, forward ? backwardPortOrder : null, reverse ? forwardPortOrder : null,
                                false);
                    }
                }
            }
        }

        // return whether anything has changed or not.
        return (byte) ((bSwapped ? FLAG_SWAPPED : 0) | (bPortsChanged ? FLAG_PORTS_CHANGED : 0) | (bEdgesChanged ? FLAG_EDGES_CHANGED
                : 0));
    }

    /**
     * Moves the first or last edge of the given node until the edge order at the node agrees
     * with the given comparators.
     * 
     * @param node
     *                the node whose edges to sort
     * @param inPorts
     *                the comparator for the incoming edges, may be null
     * @param outPorts
     *                the comparator for the outgoing edges, may be null
     * @param twoFirst
     *                whether the last edge is moved to the front (or the first edge to the end)
     */
    private void reorderEdges(Node2 node, Comparator inPorts, Comparator outPorts, boolean twoFirst) {
        // Each loop moves the last edge (twoFirst) or the first edge (otherwise) to the opposite
        // end until the comparator no longer puts the first edge after the last. Only the two end
        // edges are ever compared.
        if (twoFirst) {
            // if the node has more than one incoming edge...
            if (inPorts != null && node.inDegree() > 1) {
                Edge2 newFirst = node.firstInEdge(), secondOne = node.lastInEdge();
                while (inPorts.compare(newFirst, secondOne) > 0) {
                    // The reference passed to moveEdge is the edge's neighbour in its source's
                    // out-list, or its predecessor when the edge is last there.
                    if (secondOne.nextOutEdge() != null)
                        graph.reconnectEdge(secondOne, secondOne.source(), secondOne.nextOutEdge(), 1, secondOne.target(), newFirst, 1);
                    else
                        graph.reconnectEdge(secondOne, secondOne.source(), secondOne.prevOutEdge(), 0, secondOne.target(), newFirst, 1);
                    secondOne = node.lastInEdge();
                }
            }

            // if the node has more than one outgoing edge...
            if (outPorts != null && node.outDegree() > 1) {
                Edge2 newFirst = node.firstOutEdge(), secondOne = node.lastOutEdge();
                while (outPorts.compare(newFirst, secondOne) > 0) {
                    if (secondOne.nextInEdge() != null)
                        graph.reconnectEdge(secondOne, secondOne.source(), newFirst, 1, secondOne.target(), secondOne.nextInEdge(), 1);
                    else
                        graph.reconnectEdge(secondOne, secondOne.source(), newFirst, 1, secondOne.target(), secondOne.prevInEdge(), 0);
                    secondOne = node.lastOutEdge();
                }
            }
        } else {
            // if the node has more than one incoming edge...
            if (inPorts != null && node.inDegree() > 1) {
                Edge2 newFirst = node.lastInEdge(), secondOne = node.firstInEdge();
                while (inPorts.compare(secondOne, newFirst) > 0) {
                    if (secondOne.nextOutEdge() != null)
                        graph.reconnectEdge(secondOne, secondOne.source(), secondOne.nextOutEdge(), 1, secondOne.target(), newFirst, 0);
                    else
                        graph.reconnectEdge(secondOne, secondOne.source(), secondOne.prevOutEdge(), 0, secondOne.target(), newFirst, 0);
                    secondOne = node.firstInEdge();
                }
            }

            // if the node has more than one outgoing edge...
            if (outPorts != null && node.outDegree() > 1) {
                Edge2 newFirst = node.lastOutEdge(), secondOne = node.firstOutEdge();
                while (outPorts.compare(secondOne, newFirst) > 0) {
                    if (secondOne.nextInEdge() != null)
                        graph.reconnectEdge(secondOne, secondOne.source(), newFirst, 0, secondOne.target(), secondOne.nextInEdge(), 1);
                    else
                        graph.reconnectEdge(secondOne, secondOne.source(), newFirst, 0, secondOne.target(), secondOne.prevInEdge(), 0);
                    secondOne = node.firstOutEdge();
                }
            }
        }
    }

    private int swapCost(Node2 nodeLeft, Node2 nodeRight, int[] nodeIX) {
        // Get left and right side crossings
        int cross = countInEdgeCrossings(nodeLeft, nodeRight, nodeIX)
                + countOutEdgeCrossings(nodeLeft, nodeRight, nodeIX);

        return cross;
    }

    // The weighted swap cost, summing the inversions of the edges leading through dummies.
    private int weightedSwapCost(Node2 nodeLeft, Node2 nodeRight, boolean esc, boolean isc, int[] nodeIX) {
        // esc adds leftEdgeInversions over in-edges and isc adds rightEdgeInversions over
        // out-edges. Both callers pass true for both.
        int cost = 0;

        if (esc) {
            // incoming side
            cost = leftEdgeInversions(nodeLeft, nodeRight, nodeIX);
        }

        if (isc) {
            // outgoing side
            cost += rightEdgeInversions(nodeLeft, nodeRight, nodeIX);
        }

        return cost;
    }

    // Returns the summed direction of the incoming edges that come from dummies, measured at the
    // other end of their continuation edges.
    private int leftEdgeInversions(Node2 nodeLeft, Node2 nodeRight, int[] nodeIX) {
        Edge2 edgeRef;

        int result = 0;
        // Each in-edge from a dummy adds +1 when the continuation's far end lies right of
        // nodeLeft, -1 when it lies left, and 0 when level. Far ends at nodeRight are skipped.
        // Ends at positions 1 and 5 around nodeLeft at 3 sum to 0.
        int leftCenter = nodeIX[nodeLeft.index()];

        for (edgeRef = nodeLeft.firstInEdge(); edgeRef != null; edgeRef = edgeRef.nextInEdge())
            if (nodeLayer[edgeRef.source().index()] < 0) {
                Node2 target = edgeRef.nextOutEdge() == null ? edgeRef.prevOutEdge().target() : edgeRef.nextOutEdge().target();
                if (target != nodeRight)
                    result += (nodeIX[target.index()] - leftCenter > 0) ? 1 :
                            (nodeIX[target.index()] - leftCenter < 0) ? -1 : 0;
            }

        return result;
    }

    // Returns the summed direction of the outgoing edges that lead to dummies, measured at the
    // other end of their continuation edges.
    private int rightEdgeInversions(Node2 nodeLeft, Node2 nodeRight, int[] nodeIX) {
        Edge2 edgeRef;

        int result = 0;
        // Same signed sum over out-edges into dummies, taking the source of the dummy's other
        // in-edge as the far end.
        int leftCenter = nodeIX[nodeLeft.index()];

        for (edgeRef = nodeLeft.firstOutEdge(); edgeRef != null; edgeRef = edgeRef.nextOutEdge())
            if (nodeLayer[edgeRef.target().index()] < 0) {
                Node2 source = edgeRef.nextInEdge() == null ? edgeRef.prevInEdge().source() : edgeRef.nextInEdge().source();
                if (source != nodeRight)
                    result += (nodeIX[source.index()] - leftCenter > 0) ? 1 :
                            (nodeIX[source.index()] - leftCenter < 0) ? -1 : 0;
            }

        return result;
    }

    /**
     * Counts the crossings among the outgoing edges of the given two nodes, assuming nodeLeft is
     * placed before nodeRight.
     * 
     * @param nodeLeft
     *                the left node
     * @param nodeRight
     *                the right node
     * @param nodeIX
     *                the node index array
     * @return the number of crossings among the outgoing edges of these two nodes.
     */
    private int countOutEdgeCrossings(Node2 nodeLeft, Node2 nodeRight, int[] nodeIX) {
        // the edge references
        Edge2 edgeL = nodeLeft.firstOutEdge(), edgeR = nodeRight.firstOutEdge();

        // number of right edges passed so far and the resulting crossing count
        int passed = 0, count = 0;

        // Walks the out-edges of both nodes, so this counts crossings toward the following layer,
        // with nodeLeft taken as placed before nodeRight. Both out-lists must already be sorted by
        // the position of their far ends. Whenever a left edge comes first, it crosses every right
        // edge passed so far. Example: left ends 3 and 5, right ends 1 and 4 give passed 1, then
        // count 1, then passed 2, and the tail adds 2 for a total of 3, matching the three
        // crossing pairs.
        while (edgeL != null && edgeR != null) {
            // whether the left edge is placed before the right edge
            boolean leftFirst = true;
            // An edge into a dummy stands for a same-layer edge. Its place is judged by the other
            // end of the dummy's second in-edge, taken relative to nodeLeft within this same
            // layer.
            if (nodeLayer[edgeL.target().index()] < 0) {
                // the left edge leads to a dummy; use its continuation.
                Edge2 otherL = (edgeL.nextInEdge() == null ? edgeL.prevInEdge() : edgeL.nextInEdge());
                Node2 nodeL = otherL.source();

                // continuation leads to the right node? ignore.
                if (nodeL == nodeRight) {
                    // A same-layer edge joining the two compared nodes is skipped, since it is not
                    // counted against their other edges.
                    edgeL = edgeL.nextOutEdge();
                    continue;
                }

                boolean leftBefore = nodeIX[nodeL.index()] < nodeIX[nodeLeft.index()];

                if (nodeLayer[edgeR.target().index()] < 0) {
                    // the right edge leads to a dummy as well.
                    Edge2 otherR = (edgeR.nextInEdge() == null ? edgeR.prevInEdge() : edgeR.nextInEdge());
                    Node2 nodeR = otherR.source();

                    // continuation leads to the left node? ignore.
                    if (nodeR == nodeLeft) {
                        edgeR = edgeR.nextOutEdge();
                        continue;
                    }

                    // Both edges are same-layer edges. When both far ends lie on the same side of
                    // their own node (both before or both after), the edge whose far end lies
                    // further right is taken as first (i > 0). Otherwise the left edge's own
                    // direction decides.
                    if (leftBefore == (nodeIX[nodeR.index()] < nodeIX[nodeRight.index()])) {
                        int i = nodeIX[nodeL.index()] - nodeIX[nodeR.index()];

                        // Equal far ends: leftSide of the two continuations decides first, then
                        // leftRank when both ranks are non-zero. SIDE_NONE on either edge leaves
                        // the left edge first.
                        if (i == 0) {
                            // same end node: decide by side and rank of the continuations
                            int k1 = otherL.index(), k2 = otherR.index();
                            byte leftIX = leftSide[k1], rightIX = leftSide[k2];

                            if (leftIX != SIDE_NONE && rightIX != SIDE_NONE) {
                                if (leftIX < rightIX)
                                    leftFirst = false;
                                else if (leftIX == rightIX) {
                                    int leftRnk = leftRank[k1], rightRnk = leftRank[k2];
                                    if (leftRnk != 0 && rightRnk != 0 && leftRnk < rightRnk)
                                        leftFirst = false;
                                }
                            }
                        } else
                            leftFirst = i > 0;
                    } else
                        leftFirst = leftBefore;
                } else
                    leftFirst = leftBefore;
            } else if (nodeLayer[edgeR.target().index()] < 0) {
                // only the right edge leads to a dummy.
                Node2 nodeR = edgeR.nextInEdge() == null ? edgeR.prevInEdge().source() : edgeR.nextInEdge().source();

                // continuation leads to the left node? ignore.
                if (nodeR == nodeLeft) {
                    edgeR = edgeR.nextOutEdge();
                    continue;
                }

                // Only the right edge is a same-layer edge. The left edge counts as first when the
                // right edge's far end is not before nodeLeft.
                leftFirst = nodeIX[nodeR.index()] >= nodeIX[nodeLeft.index()];
            } else {
                // compare the positions of the target nodes
                int xLeft = nodeIX[edgeL.target().index()], xRight = nodeIX[edgeR.target().index()];

                // Same target node: rightSide and then rightRank of the two edges decide. A higher
                // side, or a higher non-zero rank on equal sides, puts the left edge second. Rank
                // 0 means unranked and never decides.
                if (xLeft == xRight) {
                    // same target: decide by side and rank
                    int k1 = edgeL.index(), k2 = edgeR.index();
                    byte leftIX = rightSide[k1], rightIX = rightSide[k2];

                    if (leftIX != SIDE_NONE && rightIX != SIDE_NONE) {
                        if (leftIX > rightIX)
                            leftFirst = false;
                        else if (leftIX == rightIX) {
                            int leftRnk = rightRank[k1], rightRnk = rightRank[k2];
                            if (leftRnk != 0 && rightRnk != 0 && leftRnk > rightRnk)
                                leftFirst = false;
                        }
                    }
                } else
                    leftFirst = xLeft < xRight;
            }

            if (leftFirst) {
                // the left edge crosses all right edges passed so far
                count += passed;
                edgeL = edgeL.nextOutEdge();
            } else {
                passed++;
                edgeR = edgeR.nextOutEdge();
            }
        }

        // the remaining left edges cross all passed right edges
        if (passed > 0)
            for (; edgeL != null; edgeL = edgeL.nextOutEdge()) {
                // Once the right edges are used up, every remaining left edge lies after all
                // passed right edges and adds the full passed count. Continuations back to
                // nodeRight are left out here too.
                if (nodeLayer[edgeL.target().index()] < 0) {
                    Edge2 other = (edgeL.nextInEdge() == null ? edgeL.prevInEdge() : edgeL.nextInEdge());

                    // continuation leads to the right node? ignore.
                    if (other.source() != nodeRight)
                        count += passed;
                } else
                    count += passed;
            }

        return count;
    }

    /**
     * Counts the crossings among the incoming edges of the given two nodes, assuming node1 is
     * placed before node2.
     * 
     * @param node1
     *                the leftmost node.
     * @param node2
     *                the rightmost node.
     * @param nodeIX
     *                an array storing all node indices.
     * @return the number of crossings among the incoming edges of these two nodes.
     */
    private int countInEdgeCrossings(Node2 node1, Node2 node2, int[] nodeIX) {
        // the edge references
        Edge2 edge1 = node1.firstInEdge(), edge2 = node2.firstInEdge();

        // number of right edges passed so far and the resulting crossing count
        int passed = 0, count = 0;

        // Mirror of countOutEdgeCrossings over in-edges, counting crossings toward the preceding
        // layer. node1 is taken as placed before node2, and the in-lists of both must already be
        // sorted by source position.
        while (edge1 != null && edge2 != null) {
            // whether the left edge is placed before the right edge
            boolean left1st = true;
            // An edge from a dummy is judged by the target of the dummy's other out-edge, relative
            // to node1 in this same layer.
            if (nodeLayer[edge1.source().index()] < 0) {
                // the left edge comes from a dummy; use its continuation.
                Edge2 other1 = (edge1.nextOutEdge() == null ? edge1.prevOutEdge() : edge1.nextOutEdge());
                Node2 node1Left = other1.target();

                // continuation leads to the right node? ignore.
                if (node1Left == node2) {
                    edge1 = edge1.nextInEdge();
                    continue;
                }

                boolean leftBefore = nodeIX[node1Left.index()] < nodeIX[node1.index()];

                if (nodeLayer[edge2.source().index()] < 0) {
                    // the right edge comes from a dummy as well.
                    Edge2 other2 = (edge2.nextOutEdge() == null ? edge2.prevOutEdge() : edge2.nextOutEdge());
                    Node2 node2Right = other2.target();

                    // continuation leads to the left node? ignore.
                    if (node2Right == node1) {
                        edge2 = edge2.nextInEdge();
                        continue;
                    }

                    // Both edges are same-layer edges bending the same way: the far end further
                    // right comes first. Otherwise the left edge's own direction decides.
                    if (leftBefore == (nodeIX[node2Right.index()] < nodeIX[node2.index()])) {
                        int i = nodeIX[node1Left.index()] - nodeIX[node2Right.index()];

                        // Equal far ends: rightSide, then rightRank of the continuations decide;
                        // SIDE_NONE on either edge, or a rank of 0, decides nothing.
                        if (i == 0) {
                            // same end node: decide by side and rank of the continuations
                            int k1 = other1.index(), k2 = other2.index();
                            byte leftIX = rightSide[k1], rightIX = rightSide[k2];

                            if (leftIX != SIDE_NONE && rightIX != SIDE_NONE) {
                                if (leftIX < rightIX)
                                    left1st = false;
                                else if (leftIX == rightIX) {
                                    int leftRnk = rightRank[k1], rightRnk = rightRank[k2];
                                    if (leftRnk != 0 && rightRnk != 0 && leftRnk < rightRnk)
                                        left1st = false;
                                }
                            }
                        } else
                            left1st = i > 0;
                    } else
                        left1st = leftBefore;
                } else
                    left1st = leftBefore;
            } else if (nodeLayer[edge2.source().index()] < 0) {
                // only the right edge comes from a dummy.
                Node2 node2Left = edge2.nextOutEdge() == null ? edge2.prevOutEdge().target() : edge2.nextOutEdge().target();

                // continuation leads to the left node? ignore.
                if (node2Left == node1) {
                    edge2 = edge2.nextInEdge();
                    continue;
                }

                // Only the right edge comes from a dummy. The left edge counts as first when that
                // dummy's far end is not before node1.
                left1st = nodeIX[node2Left.index()] >= nodeIX[node1.index()];
            } else {
                // compare the positions of the source nodes
                int xLeft = nodeIX[edge1.source().index()], xRight = nodeIX[edge2.source().index()];

                // Same source node: leftSide, then leftRank decide. A higher side, or a higher
                // non-zero rank, puts the left edge second.
                if (xLeft == xRight) {
                    // same source: decide by side and rank
                    int k1 = edge1.index(), k2 = edge2.index();
                    byte leftIX = leftSide[k1], rightIX = leftSide[k2];

                    if (leftIX != SIDE_NONE && rightIX != SIDE_NONE) {
                        if (leftIX > rightIX)
                            left1st = false;
                        else if (leftIX == rightIX) {
                            int leftRnk = leftRank[k1], rightRnk = leftRank[k2];
                            if (leftRnk != 0 && rightRnk != 0 && leftRnk > rightRnk)
                                left1st = false;
                        }
                    }
                } else
                    left1st = xLeft < xRight;
            }

            if (left1st) {
                // the left edge crosses all right edges passed so far
                count += passed;
                edge1 = edge1.nextInEdge();
            } else {
                passed++;
                edge2 = edge2.nextInEdge();
            }
        }

        // the remaining left edges cross all passed right edges
        if (passed > 0)
            for (; edge1 != null; edge1 = edge1.nextInEdge()) {
                // Left edges remaining after the right list ends each cross all passed right
                // edges, except continuations that lead to node2.
                if (nodeLayer[edge1.source().index()] < 0) {
                    Edge2 other = (edge1.nextOutEdge() == null ? edge1.prevOutEdge() : edge1.nextOutEdge());

                    // continuation leads to the right node? ignore.
                    if (other.target() != node2)
                        count += passed;
                } else
                    count += passed;
            }

        return count;
    }

    /**
     * Collects the marked nodes of every layer, together with the remaining nodes of those
     * layers, and maintains their number.
     * 
     * @param toTrack
     *                the graph to track nodes for
     * @param layering
     *                the layering
     * @param classifier
     *                the edge classifier
     * @param context
     *                the layout context
     * @param dataProvider
     *                a <code>BoolDataProvider</code> instance reporting which nodes are marked.
     * @return always <code>true</code>.
     */
    private boolean markFixedNodes(Graph2 toTrack, Layering layering, EdgeClassifier classifier,
            LayoutContext context, BoolDataProvider dataProvider) {
        // arrays to keep the marked nodes per layer (if there)
        Node2[][] fixeds = new Node2[layering.layerCount()][];
        // Only layers holding a marked node get entries. frees[layer] stays null when such a layer
        // holds nothing else, and layers without marked nodes stay null in both arrays.
        Node2[][] frees = new Node2[layering.layerCount()][];
        // MAX_VALUE ensures the first layer with a marked node always replaces it.
        int firstFixed = Integer.MAX_VALUE;
        int lastFixed = 0;
        // trivial initializations.
        int nCount = 0;

        // lists to collect node sets.
        List lFixeds = new ArrayList(120);
        List lFrees = new ArrayList(120);

        // step through layers
        int l = layering.layerCount();
        for (int layer = 0; layer < l; layer++) {
            // step through nodes of the layer
            lFixeds.clear();
            lFrees.clear();
            for (ListNode cur = layering.layerAt(layer).getNodes().firstNode(); cur != null; cur = cur
                    .next()) {
                Node2 elem = (Node2) cur.value();
                if (dataProvider.getBool(elem)) {
                    lFixeds.add(elem);
                    // Each marked node is also moved to the front of the graph's node order.
                    toTrack.moveToFirst(elem);
                } else
                    lFrees.add(elem);
            }

            // can't do anything for no marked nodes.
            if (lFixeds.size() > 0) {
                // but if there are other nodes, record those.
                if (lFrees.size() > 0)
                    frees[layer] = (Node2[]) lFrees.toArray(new Node2[lFrees.size()]);

                // update first layer if appropriate.
                if (layer < firstFixed)
                    firstFixed = layer;
                lastFixed = layer;

                Node2[] keepFixeds = (Node2[]) lFixeds.toArray(new Node2[lFixeds.size()]);
                fixeds[layer] = keepFixeds;

                // keep count of all marked nodes.
                nCount += keepFixeds.length;
            }
        }

        // The fields are replaced only when something is marked. Otherwise the marked-node arrays
        // are cleared, and firstFixedLayer and lastFixedLayer keep their old values.
        if (nCount > 0) {
            fixedNodesByLayer = fixeds;
            fixedNodeCount = nCount;
            firstFixedLayer = firstFixed;
            lastFixedLayer = lastFixed;
            freeNodesByLayer = frees;

            return true;
        }

        fixedNodeCount = 0;
        fixedNodesByLayer = null;
        freeNodesByLayer = null;
        return true;
    }

    /**
     * Convenience method translating a node to its marked status.
     */
    private final boolean isFixedNode(Node2 node) {
        // A node counts as marked exactly when its index is below fixedNodeCount, so this relies
        // on marked nodes holding the lowest indices. With fixedNodeCount 0 it is always false.
        return node.index() < fixedNodeCount;
    }

    /**
     * Convenience method translating an edge to its marked status - an edge
     * is marked if one of the associated nodes is marked.
     */
    private final boolean isFixedEdge(Edge2 edge) {
        return edge.source().index() < fixedNodeCount
                || edge.target().index() < fixedNodeCount;
    }

    /**
     * Replaces every layer's node order in the layering. Same-layer edges are expanded into
     * temporary dummy nodes for the run and removed again in the finally block.
     */
    public void sequence(Graph2 graph2, Layering layering, EdgeClassifier edgeClassifier,
            LayoutContext context) {
        // The grouping support is taken from a graph data provider and used throughout, including
        // the path layout and the final layering update.
        groupingSupport = (GroupingSupport) graph2.getDataProvider("groupingSupport")
                .get(graph2);

        boolean hasFixed = false;
        // Marked nodes come from the "variable" provider; without it every node is free and the
        // full sweeps run. If the provider exists but marks no node, the method returns before
        // changing anything.
        BoolDataProvider bdp = graph2.getDataProvider("variable");
        if (bdp != null)
            hasFixed = markFixedNodes(graph2, layering, edgeClassifier, context, bdp);

        // nothing to do if no node is marked.
        if (hasFixed && fixedNodeCount == 0)
            return;

        // initialize
        layers = new DoublyLinkedList[layering.layerCount()];

        int maxDegree = 0, shallowEdges = 0;

        // the dummy nodes created below
        List elemList = new ArrayList();
        Node2 node;

        // count the same-layer edges, so the nodeLayer and nodeIndex
        // arrays can be created once.
        NodeCursor icurs = graph2.nodes();
        while (icurs.ok()) {
            node = icurs.node();
            EdgeInfo queryInfo = edgeClassifier.getInfo(node);
            shallowEdges += queryInfo.sameLayerEdgeCount();
            icurs.next();
        }

        // put new arrays in place
        nodeLayer = new int[graph2.nodeCount() + shallowEdges / 2];
        // Each same-layer edge is counted at both end nodes, so half the sum is the number of
        // dummies. Three such edges give 6 counts and room for 3 dummies beyond the current nodes.
        nodeIndex = new int[graph2.nodeCount() + shallowEdges / 2];

        for (int i = 0; i < layering.layerCount(); i++) {
            // create internal structures.
            layers[i] = new DoublyLinkedList();
            int index = 0;

            // step through layer elements
            for (ListNode cur = layering.layerAt(i).getNodes().firstNode(); cur != null; cur = cur.next()) {
                node = (Node2) cur.value();
                EdgeInfo queryInfo = edgeClassifier.getInfo(node);

                // expand all same-layer edges
                if (queryInfo.sameLayerEdgeCount() > 0)
                    for (ListNode iterator = queryInfo.firstSameLayerEdge(); iterator != null; iterator = iterator
                            .next()) {
                        Edge2 shallowBase = (Edge2) iterator.value();

                        NodeInfo edgeClass = edgeClassifier.getInfo(shallowBase);
                        // each edge is handled once, at its source
                        if (shallowBase.source() == node) {
                            // create a dummy node and connect both end nodes to it.
                            Node2 newNode = graph2.createNode();
                            // Dummies are collected so the finally block can remove them. They
                            // never enter the layers and are reached only through their edges.
                            elemList.add(newNode);

                            // Upward and downward same-layer edges build the dummy's edges in
                            // mirrored directions. maxDegree follows the far end's degree after
                            // its new edge is added.
                            if (edgeClass.isReversed()) {
                                context.createReversedEdge(newNode, node, shallowBase, false, true);
                                context.createEdge(newNode, shallowBase.target(),
                                        shallowBase, false, true);
                                maxDegree = Math.max(maxDegree, shallowBase.target().inDegree());
                            } else {
                                context.createEdge(node, newNode, shallowBase, true, false);
                                context.createReversedEdge(shallowBase.target(), newNode,
                                        shallowBase, true, false);
                                maxDegree = Math.max(maxDegree, shallowBase.target().outDegree());
                            }
                            maxDegree = Math.max(2, maxDegree);

                            // dummies get a negative layer number
                            nodeIndex[newNode.index()] = -1;
                            // -(i + 1) keeps the number negative even for layer 0 (layer 0 gives
                            // -1, layer 3 gives -4). Every nodeLayer < 0 test relies on this to
                            // spot dummies.
                            nodeLayer[newNode.index()] = -(i + 1);
                        }
                    }

                maxDegree = Math.max(maxDegree, Math.max(node.inDegree(), node.outDegree()));

                // add to the end of the ordered list, keeping old node's layer
                layers[i].addLast(node);
                // Real nodes get positions 0, 1, 2, ... in the layering's order.
                nodeIndex[node.index()] = index;
                nodeLayer[node.index()] = i;
                index++;
            }
        }

        // lists and buffers used for counting crossings and sorting layers
        leftFixed = new DoublyLinkedList();
        rightFixed = new DoublyLinkedList();
        leftFree = new DoublyLinkedList();
        rightFree = new DoublyLinkedList();
        nodeBuffer = new Node2[graph2.nodeCount()];
        nodeKeys = new float[graph2.nodeCount()];
        cellsByEdge = new ListNode[graph2.edgeCount()];

        // create a detached list cell for every edge.
        DoublyLinkedList specsList = new DoublyLinkedList();
        // Adding and removing each cell at once leaves a detached cell with value null for every
        // edge slot. The crossing counts read null as "not opened".
        for (int i = graph2.edgeCount() - 1; i >= 0; i--) {
            cellsByEdge[i] = specsList.addFirst((Object) null);
            specsList.removeFirst();
        }

        // Sized for the neighbour positions of the highest-degree node seen above, dummy
        // connections included.
        medianBuffer = new float[maxDegree + 2];
        // Reads nodeKeys directly, so keys written later take effect without a new comparator.
        valueComparator = new FloatValueComparator(nodeKeys);

        // check existence of groups
        if (computeGroups(graph2, layers, edgeClassifier)) {
            // An initial group sort makes every layer start with each group contiguous.
            groupComparator = new EdgeOrder.IndexComparator(groupIndices);

            // initially re-sort layers by their groups
            for (int i = 0; i < layers.length; i++)
                sortLayerBy(layers[i], nodeIndex, groupComparator);
        }

        // Set before the try so reorderEdges and countAllCrossings can reach the graph.
        this.graph = graph2;
        try {
            // create edge structure for order
            EdgeOrder order = createLayerSolver(graph2, layering, edgeClassifier, nodeIndex, nodeLayer);

            // these shorthands are used later
            forwardEdgeOrder = order.nodeComparator(false);
            backwardEdgeOrder = order.nodeComparator(true);
            forwardPortOrder = order.spanComparator(true);
            backwardPortOrder = order.spanComparator(false);
            currentForwardOrder = forwardEdgeOrder;
            currentBackwardOrder = backwardEdgeOrder;

            long startTime = System.currentTimeMillis();
            long finishTime = startTime + getMaximalDuration();
            // fixed seed for deterministic results.
            final RandomSource random = new RandomSource(666);
            // The first start permutation keeps the current edge order, since no random source is
            // passed.
            optimizeLayers(graph2, layers, nodeIndex, null);

            groupingSupport.layoutPaths(layers, nodeIndex, true);

            // bestCrossings holds the best crossing count over all starts, and bestIndex holds the
            // matching positions.
            int bestCrossings = Integer.MAX_VALUE;
            int[] bestIndex = new int[nodeIndex.length];
            bestCrossings = runRandomizedSearch(random);
            copyOrder(nodeIndex, bestIndex);

            // Restarts run only while time remains and crossings are above zero.
            if (System.currentTimeMillis() < finishTime)
                if (bestCrossings > 0) {
                    // Of every four restarts, iterations 0 and 1 (mod 4) use a randomized
                    // depth-first start, and 2 and 3 use random keys.
                    for (int iterations = 0; iterations < maxIterations && bestCrossings > 0
                            && System.currentTimeMillis() < finishTime; iterations++) {
                        // get a new start permutation, either from the search tree
                        // or from random keys.
                        if ((iterations & 3) < 2)
                            optimizeLayers(graph2, layers, nodeIndex, random);
                        else
                            for (int i = 0; i < layers.length; i++) {
                                // Without marked nodes, every node gets a fresh random key and the
                                // layer is fully re-sorted.
                                if (fixedNodeCount == 0) {
                                    if (groupIndices == null)
                                        for (int r = 0; r < nodeKeys.length; r++)
                                            nodeKeys[r] = random.nextFloat();
                                    else {
                                        // random positions within the groups
                                        for (int r = 0; r < nodeKeys.length; r++) {
                                            // Grouped keys fall in [2(g+1), 2(g+1)+1), so group 0
                                            // gets [2, 3) and group 1 gets [4, 5), keeping groups
                                            // apart and in order. Ungrouped keys spread over [0,
                                            // 2(maxGroupIndex+1)).
                                            int group = groupIndices[r];
                                            if (group < 0)
                                                nodeKeys[r] = random.nextFloat()
                                                        * ((maxGroupIndex + 1)) * 2;
                                            else
                                                nodeKeys[r] = random.nextFloat() + (group + 1) * 2;
                                        }
                                    }
                                    sortLayerBy(layers[i], nodeIndex, valueComparator);
                                    continue;
                                }

                                // random keys for marked nodes, ascending keys for the others
                                int offset = 0;
                                // Only layers with marked nodes are shuffled here; the others keep
                                // their order.
                                if (fixedNodesByLayer[i] != null && fixedNodesByLayer[i].length > 0) {
                                    // Free nodes get evenly spaced keys below 1 in list order,
                                    // while marked nodes get random keys in [0, 1). In a layer of
                                    // 5 with 2 marked, step is 1/4 and the free keys are 0.25, 0.5
                                    // and 0.75, so the free nodes keep their relative order.
                                    float step = 1F
                                            / (1 + layers[i].size() - fixedNodesByLayer[i].length);
                                    for (ListNode cur = layers[i].firstNode(); cur != null; cur = cur
                                            .next()) {
                                        int indic = ((Node2) cur.value()).index();
                                        if (indic < fixedNodeCount)
                                            nodeKeys[indic] = random.nextFloat();
                                        else
                                            nodeKeys[indic] = step * (++offset);
                                    }
                                    sortLayerBy(layers[i], nodeIndex, valueComparator);
                                    // re-sort by grouping if required.
                                    if (groupIndices != null)
                                        sortLayerBy(layers[i], nodeIndex, groupComparator);
                                }
                            }

                        // The path layout runs after every new start permutation, before the
                        // search.
                        groupingSupport.layoutPaths(layers, nodeIndex, true);
                        int best = runRandomizedSearch(random);

                        // Only a strictly better result replaces the saved order; ties keep the
                        // earlier one.
                        if (best < bestCrossings) {
                            // save copy of the best permutation.
                            bestCrossings = best;
                            copyOrder(nodeIndex, bestIndex);
                        }
                    }

                    // re-insert the best permutation we encountered.
                    restoreOrder(bestIndex);
                }

            // do a final stand alone transposition pass.
            if (transpositionEnabled && !groupingSupport.isActive())
                sweepAllLayers(nodeIndex);
        } finally {

            // Runs on every exit, including exceptions. The layers keep their groups contiguous,
            // and the dummies are removed so the graph is left without them.
            if (groupComparator != null)
                // re-ensure the intended group ordering
                for (int i = 0; i < layers.length; i++)
                    sortLayerBy(layers[i], nodeIndex, groupComparator);

            // clean up dummy nodes.
            for (int i = 0; i < elemList.size(); i++)
                graph2.removeNode((Node2) elemList.get(i));

            // clean up structures required for sorting arrays.
            nodeIndex = null;
            // Per-run structures are released so the next sequence call rebuilds them. nodeLayer
            // and the marked-node arrays stay as they are.
            leftFree = rightFree = leftFixed = rightFixed = null;
            nodeKeys = null;
            cellsByEdge = null;
            medianBuffer = null;
            nodeBuffer = null;
            leftSide = rightSide = null;
            valueComparator = null;
            leftRank = rightRank = null;

            forwardEdgeOrder = backwardEdgeOrder = forwardPortOrder = backwardPortOrder = null;
            currentForwardOrder = currentBackwardOrder = groupComparator = null;
            groupIndices = null;
        }

        // Writes each layer list back to the layering. This is reached only when the try completed
        // without an exception.
        if (layers != null) {
            for (int i = 0; i < layering.layerCount(); i++)
                layering.layerAt(i).setNodes(layers[i]);

            groupingSupport.assignLayers(layering);
        }

        layers = null;
    }

    /**
     * Assigns nodes to groups according to their sort keys.
     * 
     * @param graph2
     *                The graph to examine.
     * @param layers
     *                The layer node list.
     * @param edgeClassifier
     *                the classifier providing the sort keys.
     * @return <code>true</code> if, and only if groups could be constructed.
     */
    boolean computeGroups(Graph2 graph2, DoublyLinkedList[] layers, EdgeClassifier edgeClassifier) {
        // -1 marks ungrouped nodes. The array is indexed by node index and sized by the node
        // count, which at this point includes the dummies.
        int[] groups = new int[graph2.nodeCount()];
        for (int i = 0; i < groups.length; i++)
            groups[i] = -1;

        int groupCount = 0;
        int maxGroup = -1;

        for (int i = 0; i < layers.length; i++) {
            for (ListNode cur = layers[i].firstNode(); cur != null; cur = cur.next()) {
                Node2 node2 = (Node2) cur.value();
                SortKey key = edgeClassifier.getInfo(node2).getSortKey();
                if (key != null) {
                    groupCount++;
                    //keep track of the maximum sort key.
                    int siLevel = key.getLevel();
                    groups[node2.index()] = siLevel;
                    maxGroup = Math.max(maxGroup, siLevel);
                }
            }
        }

        // Grouping applies only if some sort key has a level above 0. Keys that are all at level 0
        // are treated like no grouping.
        if (groupCount > 0 && maxGroup > 0) {
            groupIndices = groups;
            maxGroupIndex = maxGroup;
            return true;
        }
        //we can safely ignore all grouping properties.
        groupIndices = null;
        maxGroupIndex = -1;
        return false;
    }

    /**
     * Creates a start permutation from a depth first search, moving marked nodes to the end of
     * their layers in the order they are visited.
     * 
     * @param graph2
     *                the graph
     * @param layers
     *                the node lists array
     * @param positions
     *                an int array to store node indices to
     * @param random
     *                the random number generator, or null to keep the current edge order
     */
    void optimizeLayers(Graph2 graph2, DoublyLinkedList[] layers, int[] positions,
            RandomSource random) {
        Node2 root = null;
        // the list cell and the layer number (plus one) for every node.
        final ListNode[] cells = new ListNode[graph2.nodeCount()];
        // Both arrays are indexed by node index. layerIndex stores layer + 1 so that 0 marks nodes
        // not in any layer, such as the dummies, which preVisit skips.
        final int[] layerIndex = new int[graph2.nodeCount()];
        DoublyLinkedList list;
        ListNode cur;
        Node2 node;

        for (int i = 0; i < layers.length; i++) {
            list = layers[i];
            // The search starts from the first node of the first layer. setVisitAllNodes lets it
            // reach every component anyway.
            if (root == null)
                root = (Node2) list.getFirst();
            cur = list.firstNode();
            while (cur != null) {
                node = (Node2) cur.value();
                cells[node.index()] = cur;
                layerIndex[node.index()] = i + 1;
                cur = cur.next();
            }
        }

        // randomly sort the edges before the search.
        if (random != null) {
            assignRandomKeys(graph2, random);
            // With a random source, the edges are shuffled and all positions zeroed; the positions
            // are recomputed at the end of this method.
            Arrays.fill(positions, 0);
        }
        graph2.sortEdges(new EdgeOrder.ZeroSentinelComparator(rightSide),
                new EdgeOrder.ZeroSentinelComparator(leftSide));

        DepthFirstSearch search = new DepthFirstSearch() {
            public void preVisit(Node2 node, int depth) {
                ListNode nodeElement = cells[node.index()];
                int index = layerIndex[node.index()] - 1;
                if (index >= 0) {
                    DoublyLinkedList list = layers[index];
                    // marked nodes are moved to the end of their layer
                    if (isFixedNode(node)) {
                        list.unlink(nodeElement);
                        list.linkLast(nodeElement);
                    }
                }
            }
        };

        // Undirected, so edges are followed in both directions across the layers.
        search.setUndirected(true);
        search.setVisitAllNodes(true);
        // Afterwards positions are rewritten from the list order. With groups, sortLayerBy's
        // stable sort keeps the search order within each group.
        search.run(graph2, root);

        // update the positions, keeping the groups in order if required.
        if (groupComparator != null)
            for (int i = 0; i < layers.length; i++)
                sortLayerBy(layers[i], positions, groupComparator);
        else
            for (int i = 0; i < layers.length; i++)
                assignIndices(layers[i], positions);
    }

    // Performs alternating sweeps up and down to eliminate crossings until
    // no more improvement is found; returns the best crossing number.
    private int runRandomizedSearch(final RandomSource random) {
        LayerStatistics.update();
        boolean dirUp;
        boolean repInd = false;
        int crossings = Integer.MAX_VALUE;

        // Best order within this one search. The caller keeps the best over all restarts
        // separately.
        final int[] bestIX = new int[nodeIndex.length];
        int bestCrossings = Integer.MAX_VALUE;

        // the direction is initially random.
        dirUp = random.nextBoolean();

        // stop after 2 worse or 6 equal results
        int fail = 0, equals = 0;
        // Stops after 2 worse or 6 equal passes in total (the counters are never reset), or once
        // zero crossings are reached. The direction alternates after each pass, starting from a
        // random one.
        while ((fail < 2) && (equals < 6) && bestCrossings > 0) {
            // do a pass in the specified direction
            crossings = sweepPass(dirUp);

            if (crossings < bestCrossings) {
                // remember best permutation
                bestCrossings = crossings;
                repInd = true;
                copyOrder(nodeIndex, bestIX);
            } else if (crossings > bestCrossings)
                fail++;
            else
                equals++;

            dirUp = !dirUp;
        }

        // reinsert the best permutation if the current one is worse
        if (repInd && crossings > bestCrossings)
            restoreOrder(bestIX);

        // The order restored above matches the returned count. On a final tie, the current order
        // already has that count.
        return bestCrossings;
    }

    // associates the given edge comparators with all nodes
    // in the given layer.
    private void setNodeComparators(DoublyLinkedList list, Comparator li, Comparator ro) {
        if (li != null || ro != null)
            for (ListNode iterator = list.firstNode(); iterator != null; iterator = iterator.next()) {
                Node2 node = (Node2) iterator.value();
                if (li != null)
                    node.sortInEdges(li);
                if (ro != null)
                    node.sortOutEdges(ro);
            }
    }

    // sorts the edges of the graph with the given comparators,
    // if at least one of them is non-null.
    private void setGraphComparators(Graph2 graph, Comparator li, Comparator ro) {
        if (li != null || ro != null)
            graph.sortEdges(li, ro);
    }

    // sweeps for crossings in the given direction.
    // returns the number of crossings in the result permutation.
    private int sweepPass(boolean upward) {
        DoublyLinkedList sibling;
        DoublyLinkedList targetList, siblingList;

        // With marked nodes, only layers holding them are re-placed, each against one neighbour
        // layer. Without them, full sweeps reorder every layer.
        if (fixedNodeCount > 0) {
            // only the marked nodes are placed.
            float[] keys = nodeKeys;
            int[] indices = nodeIndex;

            if (upward) {
                groupingSupport.resetLevel(Math.max(1, firstFixedLayer) - 1);
                // Starts at layer 1 at the earliest, because each step reads layer - 1.
                for (int layer = Math.max(1, firstFixedLayer); layer <= lastFixedLayer; layer++) {
                    if (fixedNodesByLayer[layer] == null)
                        continue;
                    siblingList = layers[layer];
                    targetList = layers[layer - 1];

                    placeLayer(true, false, layer, siblingList, targetList, null, keys, indices);
                }
            } else {
                groupingSupport.resetLevel(Math.min(layers.length - 1, lastFixedLayer));
                // Starts at the second-to-last layer at most, because each step reads layer + 1.
                // It ends at firstFixedLayer.
                for (int layer = Math.min(layers.length - 1, lastFixedLayer) - 1; layer >= firstFixedLayer; layer--) {
                    if (fixedNodesByLayer[layer] == null)
                        continue;
                    targetList = layers[layer];
                    sibling = layers[layer + 1];

                    placeLayer(false, true, layer, targetList, null, sibling, keys, indices);
                }
            }
        } else {
            if (upward) {
                groupingSupport.resetLevel(0);
                for (int layer = 1; layer < layers.length; layer++)
                    sweepForward(layers, layer, nodeIndex, forwardEdgeOrder, backwardEdgeOrder);
            } else {
                groupingSupport.resetLevel(layers.length - 1);
                for (int layer = layers.length - 2; layer >= 0; layer--)
                    sweepBackward(layers, layer, nodeIndex, forwardEdgeOrder, backwardEdgeOrder);
            }
        }

        // eliminate edge crossings
        if (transpositionEnabled && !groupingSupport.isActive())
            sweepAllLayers(nodeIndex);

        // count crossings in new layering
        int cross = countAllCrossings();
        // With marked nodes the count covers only the layer pairs touching them.
        return cross;
    }

    /**
     * Places the marked nodes of the given layer.
     * 
     * @param preceedingNodes
     *                indicates if the preceding layer is taken into account.
     * @param succeedingNodes
     *                indicates if the succeeding layer is taken into account.
     * @param layer
     *                the index of the layer
     * @param list
     *                the containing list
     * @param preceedingList
     *                the predecessor list, if any
     * @param succedingList
     *                the successor list, if any
     * @param keys
     *                the node key array
     * @param indices
     *                the index array
     */
    private void placeLayer(boolean preceedingNodes, boolean succeedingNodes, int layer,
            DoublyLinkedList list, DoublyLinkedList preceedingList, DoublyLinkedList succedingList,
            float[] keys, int[] indices) {
        // Current nodes are spread to odd positions with keys one lower. Nodes at list places 0,
        // 1, 2 get indices 1, 3, 5 and keys 0, 2, 4, so a marked node can be tried in the even
        // gaps before or after any node.
        int size = list.size();
        // 2 * size is the range of the spread positions.
        int decisionNodeCount = size * 2;

        // spread the current order over the odd indices
        Node2 nodeRef;
        int offset = 0;
        for (ListNode cur = list.firstNode(); cur != null; cur = cur.next()) {
            nodeRef = (Node2) cur.value();
            indices[nodeRef.index()] = offset + 1;
            keys[nodeRef.index()] = offset;
            offset += 2;
        }

        if (succeedingNodes)
            setNodeComparators(list, null, forwardPortOrder);
        if (preceedingNodes)
            setNodeComparators(list, backwardPortOrder, null);

        Node2[] fixeds = fixedNodesByLayer[layer];
        Node2[] frees = freeNodesByLayer[layer];
        // Sizes of the neighbour layers used to normalize the barycentre. A side not taken into
        // account counts 0 nodes and is never divided by.
        int upNodeCount = (preceedingNodes) ? preceedingList.size() : 0;
        int downNodeCount = (succeedingNodes) ? succedingList.size() : 0;

        for (int i = 0; i < fixeds.length; i++) {
            nodeRef = fixeds[i];
            int index = nodeRef.index();

            int degree = 0;
            float barycentre = 0;

            if (preceedingNodes) {
                for (Edge2 connection = nodeRef.firstInEdge(); connection != null; connection = connection
                        .nextInEdge()) {
                    barycentre += edgePosition(true, connection, size, decisionNodeCount, nodeIndex);
                    degree++;
                }

                barycentre /= (float) upNodeCount;
            }

            if (succeedingNodes) {
                float sub = 0;
                for (Edge2 connection = nodeRef.firstOutEdge(); connection != null; connection = connection
                        .nextOutEdge()) {
                    sub += edgePosition(false, connection, size, decisionNodeCount, nodeIndex);
                    degree++;
                }

                barycentre += sub / downNodeCount;
            }

            // without neighbours, keep the current position
            if (degree == 0)
                barycentre = nodeIndex[index];
            else
                barycentre = barycentre * decisionNodeCount / (float) degree + (nodeIndex[index] / 200F);

            // find the position between the other nodes with the fewest crossings
            int limit = 0;
            // A node without neighbours keeps its current position as barycentre. Otherwise its
            // own position / 200 is added as a small tie-breaker.
            int tempCrossings = 0, bestCrossings = tempCrossings;
            int bestPosition = -1;

            // tempCrossings is the change in crossings when the marked node moves from just before
            // a free node to just after it. limit sums these changes along the layer, starting
            // from 0 with bestPosition -1.
            if (frees != null && frees.length > 0) {
                for (int freeIX = 0; freeIX < frees.length; freeIX++) {
                    Node2 spot = frees[freeIX];
                    // When both nodes are grouped, the marked node skips past lower groups and
                    // stops at the first higher group, so it stays within its group's range.
                    if (groupIndices != null && groupIndices[index] >= 0
                            && groupIndices[spot.index()] >= 0) {
                        if (groupIndices[index] > groupIndices[spot.index()]) {
                            // the node belongs behind this group
                            bestCrossings = limit;
                            bestPosition = nodeIndex[spot.index()] + 1;
                            continue;
                        }
                        if (groupIndices[index] < groupIndices[spot.index()])
                            break;
                    }

                    int pos = nodeIndex[spot.index()] - 1;
                    tempCrossings = 0;

                    if (preceedingNodes) {
                        // crossings before the spot minus crossings behind it
                        indices[index] = pos;
                        // indices is nodeIndex itself in the callers, so the trial position
                        // written above is what the crossing counts read. reorderEdges re-sorts
                        // the node's ports for that position.
                        reorderEdges(nodeRef, backwardPortOrder, null, true);
                        tempCrossings -= countInEdgeCrossings(nodeRef, spot, nodeIndex);

                        // +2 is the slot just after the free node.
                        indices[index] += 2;
                        reorderEdges(nodeRef, backwardPortOrder, null, true);
                        tempCrossings += countInEdgeCrossings(spot, nodeRef, nodeIndex);
                    }

                    if (succeedingNodes) {
                        indices[index] = pos;
                        reorderEdges(nodeRef, null, forwardPortOrder, true);

                        tempCrossings -= countOutEdgeCrossings(nodeRef, spot, nodeIndex);

                        indices[index] += 2;
                        reorderEdges(nodeRef, null, forwardPortOrder, true);
                        tempCrossings += countOutEdgeCrossings(spot, nodeRef, nodeIndex);
                    }

                    limit += tempCrossings;

                    if (limit < bestCrossings) {
                        // if better than anything before, record value
                        bestPosition = pos;
                        bestCrossings = limit;
                    } else if (limit == bestCrossings) {
                        // prefer the position closer to the barycentre
                        if (Math.abs(pos - barycentre) < Math.abs(bestPosition - barycentre)) {
                            bestPosition = pos;
                        }
                    }
                }

                // The chosen slot plus barycentre / decisionNodeCount. The added term orders
                // marked nodes that pick the same slot.
                keys[index] = bestPosition + (barycentre / decisionNodeCount);
            } else
                keys[index] = barycentre;
        }

        // keep groups in order - make sure that
        // the distance between two groups is big enough.
        if (groupIndices != null) {
            // Groups are separated by three times the layer size. Group g is shifted by (g + 1) *
            // 3 * size, while ungrouped keys are rescaled across the whole grouped range.
            float distance = list.size() * 3;
            for (ListNode cur = list.firstNode(); cur != null; cur = cur.next()) {
                int index = ((Node2) cur.value()).index();
                int group = groupIndices[index];
                if (group >= 0)
                    keys[index] += (group + 1) * distance;
                else
                    keys[index] = keys[index] / (decisionNodeCount + 1)
                            * (maxGroupIndex + 1) * distance;
            }
        }

        // finally, order nodes per new coordinate in this layer
        if (groupingSupport.isActive())
            groupingSupport.layoutPath(list, layer, nodeKeys, nodeIndex);
        else
            sortLayerBy(list, nodeIndex, valueComparator);

        // Transposition runs once per considered direction, and only while grouping support is
        // inactive.
        if (transpositionEnabled && !groupingSupport.isActive()) {
            if (preceedingNodes)
                transposeLayer(layer, list, true, false, nodeIndex);
            if (succeedingNodes)
                transposeLayer(layer, list, false, true, nodeIndex);
        }
    }

    // sorts the given layer by the positions of the neighbours in the preceding layer.
    void sweepForward(DoublyLinkedList[] layers, int index, int[] nodeIX, Comparator leftNode,
            Comparator rightNode) {
        DoublyLinkedList upper = layers[index - 1];
        DoublyLinkedList list = layers[index];

        Node2 node;
        final int preceedingNodeCount = upper.size(), nodeCount = list.size();

        // get sort positions for all nodes
        for (ListNode cur = list.firstNode(); cur != null; cur = cur.next()) {
            node = (Node2) cur.value();
            final int I = node.index();
            // The key is the barycentre or median of the neighbour positions in the preceding
            // layer. setWeightHeuristic admits only these two values.
            switch (weightHeuristic) {
            case HEURISTIC_UNIFORM:
                nodeKeys[I] = barycenterPosition(node, nodeCount, false, preceedingNodeCount,
                        nodeIX);
                break;
            case HEURISTIC_DEGREE:
                nodeKeys[I] = medianPosition(node, nodeCount, false, preceedingNodeCount, nodeIX);
                break;
            default:
            }

            // add current list order to keep old order on unchanged nodes
            nodeKeys[I] += (float) nodeIX[I] / (preceedingNodeCount * 200);

            // if grouping is enabled, shift the keys by the group index
            if (groupIndices != null) {
                // Grouped keys are shifted by (g + 1) * 2 * (n + 1), where n is the neighbour
                // layer size, so n = 4 puts group 0 at +10 and group 1 at +20. Ungrouped keys are
                // scaled by 2 * (maxGroupIndex + 1) instead.
                int group = groupIndices[I];
                if (group < 0)
                    nodeKeys[I] *= (maxGroupIndex + 1) * 2;
                else
                    nodeKeys[I] += (float) ((group + 1) * ((preceedingNodeCount + 1) * 2));
            }
        }

        if (groupingSupport.isActive())
            groupingSupport.layoutPath(list, index, nodeKeys, nodeIX);
        else
            sortLayerBy(list, nodeIX, valueComparator);

        // after sorting, transpose nodes if enabled.
        if (transpositionEnabled && !groupingSupport.isActive()) {
            // In-edge ports of this layer are sorted before transposing, because the pairwise
            // counts need them in order. Afterwards the preceding layer's out-edges are re-sorted
            // against the new positions.
            setNodeComparators(list, backwardPortOrder, null);
            transposeLayer(index, list, true, false, nodeIX);
            setNodeComparators(upper, null, backwardEdgeOrder);
        }
    }

    // sorts the given layer by the positions of the neighbours in the succeeding layer.
    void sweepBackward(DoublyLinkedList[] layers, int index, int[] nodeIX, Comparator leftNode,
            Comparator rightNode) {
        DoublyLinkedList lower = layers[index + 1];
        DoublyLinkedList list = layers[index];

        Node2 node;
        final int succeedingNodeCount = lower.size(), nodeCount = list.size();

        // get sort positions for all nodes
        for (ListNode cur = list.firstNode(); cur != null; cur = cur.next()) {
            node = (Node2) cur.value();
            final int I = node.index();
            switch (weightHeuristic) {
            case HEURISTIC_UNIFORM:
                nodeKeys[I] = barycenterPosition(node, nodeCount, true, succeedingNodeCount,
                        nodeIX);
                break;
            case HEURISTIC_DEGREE:
                nodeKeys[I] = medianPosition(node, nodeCount, true, succeedingNodeCount, nodeIX);
                break;
            default:
            }

            // add current list order to keep old order on unchanged nodes
            nodeKeys[I] += (float) nodeIX[I] / (succeedingNodeCount * 200);

            // if grouping is enabled, shift the keys by the group index
            if (groupIndices != null) {
                int group = groupIndices[I];
                if (group < 0)
                    nodeKeys[I] *= (maxGroupIndex + 1) * 2;
                else
                    nodeKeys[I] += (float) ((group + 1) * ((succeedingNodeCount + 1) * 2));
            }
        }

        if (groupingSupport.isActive())
            groupingSupport.layoutPath(list, index, nodeKeys, nodeIX);
        else
            sortLayerBy(list, nodeIX, valueComparator);

        // after sorting, transpose nodes if enabled.
        if (transpositionEnabled && !groupingSupport.isActive()) {
            // Mirror of sweepForward: out-edge ports here are sorted first, and the following
            // layer's in-edges are re-sorted afterwards.
            setNodeComparators(list, null, forwardPortOrder);
            transposeLayer(index, list, false, true, nodeIX);
            setNodeComparators(lower, forwardEdgeOrder, null);
        }
    }

    /**
     * Returns the position of the other end of the given edge. For edges leading through a dummy
     * the position is taken from the continuation edge and scaled to the index range.
     * 
     * @param useLeft
     *                indicates whether the source (true) or target (false) end is used.
     * @param edge
     *                the edge in focus
     * @param layerCount
     *                the node count of the layer
     * @param indexRange
     *                the index range to use when scaling neighbour indexing
     * @param nodeIX
     *                the node index array to use for finding out the local position
     */
    private float edgePosition(boolean useLeft, Edge2 edge, int layerCount, int indexRange,
            int[] nodeIX) {
        float barycentre;

        if (useLeft) {
            int index = edge.source().index();
            // A dummy source marks a same-layer edge in the preceding layer. The continuation's
            // target position is scaled from [0, layerCount - 1] onto [0, indexRange - 1]:
            // position 2 of 5 with indexRange 9 gives 8 * 2 / 4 = 4.
            if (nodeLayer[index] < 0) {
                // get the continuation edge
                Edge2 continuation = edge.nextOutEdge() == null ? edge.prevOutEdge() : edge.nextOutEdge();

                // get opposite node of continuation edge
                barycentre = (indexRange - 1) * (float) nodeIX[continuation.target().index()]
                        / (float) (layerCount - 1);

                // Shifts for dummy continuations use the opposite sign to the direct case: 0.3 for
                // a side and 0.01 per rank.
                if (rightSide != null) {
                    int dx = continuation.index();
                    switch (rightSide[dx]) {
                    case SIDE_RIGHT:
                        barycentre -= 0.3F;
                        break;
                    case SIDE_LEFT:
                        barycentre += 0.3F;
                        break;
                    case SIDE_NONE:
                        break;
                    default:
                    }

                    barycentre -= (rightRank[dx] * 0.01F);
                }
            } else {
                // Direct neighbour: its unscaled position, shifted -0.3 for SIDE_LEFT, +0.3 for
                // SIDE_RIGHT and 0.01 per rank, so edges to the same neighbour are spread by side
                // and rank.
                barycentre = nodeIX[index];
                if (leftSide != null) {
                    int dx = edge.index();
                    switch (leftSide[dx]) {
                    case SIDE_LEFT:
                        barycentre -= 0.3F;
                        break;
                    case SIDE_RIGHT:
                        barycentre += 0.3F;
                        break;
                    case SIDE_NONE:
                        break;
                    default:
                    }

                    barycentre += leftRank[dx] * 0.01F;
                }
            }
        } else {
            int index = edge.target().index();
            // Same as the source case, mirrored for targets: a dummy target uses the source of the
            // dummy's other in-edge.
            if (nodeLayer[index] < 0) {
                // get the continuation edge
                Edge2 continuation = (edge.nextInEdge() == null ? edge.prevInEdge() : edge.nextInEdge());

                // get opposite node of continuation edge
                barycentre = (indexRange - 1) * (float) nodeIX[continuation.source().index()]
                        / (float) (layerCount - 1);
                if (leftSide != null) {
                    int dx = continuation.index();
                    switch (leftSide[dx]) {
                    case SIDE_RIGHT:
                        barycentre -= 0.3F;
                        break;
                    case SIDE_LEFT:
                        barycentre += 0.3F;
                        break;
                    case SIDE_NONE:
                        break;
                    default:
                    }

                    barycentre -= (leftRank[dx] * 0.01F);
                }
            } else {
                barycentre = nodeIX[index];
                if (rightSide != null) {
                    int dx = edge.index();
                    switch (rightSide[dx]) {
                    case SIDE_LEFT:
                        barycentre -= 0.3F;
                        break;
                    case SIDE_RIGHT:
                        barycentre += 0.3F;
                        break;
                    case SIDE_NONE:
                        break;
                    default:
                    }

                    barycentre += (rightRank[dx] * 0.01F);
                }
            }
        }
        return barycentre;
    }

    /**
     * Returns a float indicating the median of the positions of all neighbours of the given node.
     * 
     * @param node
     *                the node in focus
     * @param nodeCount
     *                the node count of the layer
     * @param up
     *                indicates whether the outgoing (true) or incoming (false) edges are used.
     * @param indexRange
     *                the indexRange to use when scaling neighbour indexing
     * @param nodeIX
     *                the node index array to use for finding out the local position
     */
    private float medianPosition(Node2 node, int nodeCount, boolean up, int indexRange, int[] nodeIX) {
        int offset = 0;

        if (up) {
            for (Edge2 edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                medianBuffer[offset++] = edgePosition(false, edge, nodeCount, indexRange, nodeIX);
            }
        } else {
            for (Edge2 edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                medianBuffer[offset++] = edgePosition(true, edge, nodeCount, indexRange, nodeIX);
            }
        }

        float median;

        // No neighbours: the first node returns -1 and the last returns indexRange, both just
        // outside the scaled range, so they stay at their ends. A lone node returns -1 before any
        // division by nodeCount - 1.
        if (offset == 0) {
            if (nodeIX[node.index()] == 0)
                return -1;
            if (nodeIX[node.index()] >= nodeCount - 1)
                return indexRange;
            return (float) (indexRange - 1) * (float) nodeIX[node.index()] / (float) (nodeCount - 1);
        }
        // Only the first offset slots belong to this node; the rest of the shared buffer holds old
        // values.
        Arrays.sort(medianBuffer, 0, offset);
        int mid = offset >> 1;

        // for even numbers, the two middle values are weighted by the
        // spread of the values on their sides.
        if ((offset % 2) == 1)
            median = medianBuffer[mid];
        else if (offset == 2)
            median = 0.5f * (medianBuffer[0] + medianBuffer[1]);
        else {
            // For an even count above 2, each middle value is weighted by the spread on the
            // opposite side. Values 0, 2, 3, 9 give left spread 2, right spread 6 and a median of
            // (2 * 6 + 3 * 2) / 8 = 2.25, pulled toward the tighter side.
            float distributionLeft = medianBuffer[mid - 1] - medianBuffer[0];
            float distributionRight = medianBuffer[offset - 1] - medianBuffer[mid];
            // Both spreads being zero would divide by zero, so the plain mean is used.
            if (distributionLeft == 0 && distributionRight == 0)
                median = 0.5f * (medianBuffer[mid - 1] + medianBuffer[mid]);
            else {
                median = (medianBuffer[mid - 1] * distributionRight + medianBuffer[mid] * distributionLeft)
                        / (distributionLeft + distributionRight);
            }
        }

        return median;
    }

    /**
     * Returns a float indicating the barycentre of the position of all neighbours of the given
     * node.
     * 
     * @param node
     *                the node in focus
     * @param nodeCount
     *                the node count of the layer
     * @param up
     *                indicates whether the outgoing (true) or incoming (false) edges are used.
     * @param indexRange
     *                the index range to use when scaling neighbour indexing
     * @param nodeIX
     *                the node index array to use for finding out the local position
     */
    private float barycenterPosition(Node2 node, int nodeCount, boolean up, int indexRange,
            int[] nodeIX) {
        float barycentre = 0;
        // count is the degree on the chosen side, matching the number of summed positions. A node
        // with none uses the same end-aware fallback as medianPosition.
        int count = up ? node.outDegree() : node.inDegree();

        if (count == 0) {
            if (nodeIX[node.index()] == 0)
                return -1;
            if (nodeIX[node.index()] >= nodeCount - 1)
                return indexRange;
            return (float) (indexRange - 1) * (float) nodeIX[node.index()] / (float) (nodeCount - 1);
        }

        if (up) {
            for (Edge2 edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                barycentre += edgePosition(false, edge, nodeCount, indexRange, nodeIX);
            }
        } else {
            for (Edge2 edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                barycentre += edgePosition(true, edge, nodeCount, indexRange, nodeIX);
            }
        }

        barycentre /= count;

        return barycentre;
    }

    /**
     * Assigns index values to all nodes present in the given list.
     * 
     * @param list
     *                the containing list.
     * @param indices
     *                the node index array.
     */
    private final void assignIndices(DoublyLinkedList list, int[] indices) {
        int iForIndex = 0;
        for (ListNode cur = list.firstNode(); cur != null; cur = cur.next())
            indices[((Node2) cur.value()).index()] = iForIndex++;
    }

    /**
     * Copies the content of the given index array into the other array.
     * 
     * @param from
     *                the array to copy.
     * @param into
     *                the target array for the copying.
     */
    private final void copyOrder(int[] from, int[] into) {
        System.arraycopy(from, 0, into, 0, from.length);
    }

    /**
     * Restores the node orders for all layers given by the given index array.
     * 
     * @param indices
     *                the node indices to restore
     */
    private final void restoreOrder(int[] indices) {
        // nodeIndex is overwritten first, because applyLayerOrder reads the positions from it.
        copyOrder(indices, nodeIndex);

        final int l = layers.length;
        for (int i = 0; i < l; i++)
            applyLayerOrder(layers[i], nodeIndex);
    }

    // re-orders the given layer according to the indices in the given
    // array.
    private final void applyLayerOrder(DoublyLinkedList list, int[] indices) {
        // The indices must be a permutation of 0 .. size - 1 for this layer. Each node goes into
        // the buffer slot of its index, and the cells are then refilled in that order.
        for (ListNode cur = list.firstNode(); cur != null; cur = cur.next()) {
            Node2 elem = (Node2) cur.value();
            nodeBuffer[indices[elem.index()]] = elem;
        }

        int i = 0;
        for (ListNode cur = list.firstNode(); cur != null; cur = cur.next())
            cur.setValue(nodeBuffer[i++]);
    }

    /**
     * Sorts the given layer based on the given comparator and stores the new indices.
     * 
     * @param list
     *                the layer to sort
     * @param indices
     *                storage for the node indices
     * @param cmp
     *                the comparator to sort with
     */
    private final void sortLayerBy(DoublyLinkedList list, int[] indices, Comparator cmp) {
        int i = 0;
        for (ListNode cur = list.firstNode(); cur != null; cur = cur.next())
            nodeBuffer[i++] = (Node2) cur.value();

        // Arrays.sort on objects is stable, so nodes equal under cmp keep their current order.
        // This lets a group sort preserve the order within each group.
        Arrays.sort(nodeBuffer, 0, list.size(), cmp);
        int iForIndex = 0;
        for (ListNode cur = list.firstNode(); cur != null; cur = cur.next()) {
            Node2 dummy = nodeBuffer[iForIndex];
            cur.setValue(dummy);
            // Positions are rewritten as 0 .. size - 1 in the new order.
            indices[dummy.index()] = iForIndex++;
        }
    }

    // orders edges by primary side, rank, source node index,
    // secondary side and secondary rank.
    class LeftEdgeComparator implements Comparator {
        final byte[] secondaryKey, primaryKey;

        final int[] tertiaryKey, bendGroup, sourceNodeIndex;

        LeftEdgeComparator(int[] sourceNodeIndex, byte[] secondaryKey, byte[] primaryKey,
                int[] tertiaryKey, int[] bendGroup) {
            this.sourceNodeIndex = sourceNodeIndex;
            this.secondaryKey = secondaryKey;
            this.primaryKey = primaryKey;
            this.tertiaryKey = tertiaryKey;
            this.bendGroup = bendGroup;
        }

        public int compare(Object o1, Object o2) {
            Edge2 e1 = (Edge2) o1, e2 = (Edge2) o2;
            int k1, k2, i;

            // sides
            i = primaryKey[k1 = e1.index()] - primaryKey[k2 = e2.index()];
            // Side first. Then edges with a positive bendGroup come ahead of the others in
            // ascending order, followed by source position, secondaryKey and tertiaryKey ranks. A
            // value of 0 or less counts as unranked and ties with other unranked edges.
            if (i != 0)
                return i;

            // ranked edges first, ordered by rank
            int r1 = bendGroup[k1];
            int r2 = bendGroup[k2];

            if (r1 > 0)
                if (r2 > 0)
                    return r1 - r2;
                else
                    return -1;
            else if (r2 > 0)
                return 1;

            // index of the source node
            i = sourceNodeIndex[e1.source().index()] - sourceNodeIndex[e2.source().index()];
            if (i != 0)
                return i;

            // other sides
            i = secondaryKey[k1] - secondaryKey[k2];
            if (i != 0)
                return i;

            // ranked edges first, ordered by rank
            r1 = tertiaryKey[k1];
            r2 = tertiaryKey[k2];

            if (r1 > 0)
                if (r2 > 0)
                    return r1 - r2;
                else
                    return -1;
            else if (r2 > 0)
                return 1;
            return 0;
        }
    }

    // orders edges by primary side, rank, target node index,
    // secondary side and secondary rank.
    static final class RightEdgeComparator implements Comparator {
        final byte[] primaryKey, secondaryKey;

        final int[] tertiaryKey, bendGroup, targetNodeIndex;

        RightEdgeComparator(int[] targetNodeIndex, byte[] primaryKey, byte[] secondaryKey,
                int[] tertiaryKey, int[] bendGroup) {
            this.targetNodeIndex = targetNodeIndex;
            this.primaryKey = primaryKey;
            this.secondaryKey = secondaryKey;
            this.tertiaryKey = tertiaryKey;
            this.bendGroup = bendGroup;
        }

        public int compare(Object o1, Object o2) {
            Edge2 e1 = (Edge2) o1, e2 = (Edge2) o2;
            int k1, k2, i;

            // sides
            i = primaryKey[k1 = e1.index()] - primaryKey[k2 = e2.index()];
            // Same scheme as LeftEdgeComparator with the rank keys swapped: tertiaryKey ranks
            // before the target position and bendGroup ranks last.
            if (i != 0)
                return i;

            // ranked edges first, ordered by rank
            int r1 = tertiaryKey[k1];
            int r2 = tertiaryKey[k2];

            if (r1 > 0)
                if (r2 > 0)
                    return r1 - r2;
                else
                    return -1;
            else if (r2 > 0)
                return 1;

            // index of the target node
            i = targetNodeIndex[e1.target().index()] - targetNodeIndex[e2.target().index()];
            if (i != 0)
                return i;

            // other sides
            i = secondaryKey[k1] - secondaryKey[k2];
            if (i != 0)
                return i;

            // ranked edges first, ordered by rank
            r1 = bendGroup[k1];
            r2 = bendGroup[k2];

            if (r1 > 0)
                if (r2 > 0)
                    return r1 - r2;
                else
                    return -1;
            else if (r2 > 0)
                return 1;

            return 0;
        }
    }

    // compares nodes by their values in the given key array.
    static final class FloatValueComparator implements Comparator {
        final float[] nodeValues;

        FloatValueComparator(float[] keys) {
            this.nodeValues = keys;
        }


        public int compare(Object o1, Object o2) {
            float k1 = nodeValues[((Node2) o1).index()]
                    - nodeValues[((Node2) o2).index()];
            // Returns the sign rather than a cast difference, so a difference like 0.005 does not
            // become 0. NaN keys compare as equal to everything.
            return (k1 > 0) ? 1 : (k1 < 0) ? -1 : 0;
        }
    }
}
