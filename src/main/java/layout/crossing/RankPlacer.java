package layout.crossing;

import app.graph.layout.Graph2;
import app.graph.layout.PortConstraint;
import app.graph.model.BoolDataProvider;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeList;
import app.graph.model.IntNodeMap;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeList2;
import app.util.queue.RouteQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Incrementally inserts nodes and edges into an existing layering.
 */
class RankPlacer
{
    /** The graph currently being processed. */
    private Graph2 graph;
    /**
     * Supplies each node's same-layer edges and each edge's reversal flag and port constraints.
     */
    private EdgeClassifier ranks;
    /**
     * Gives each edge its list of pieces; applyRoute walks that list to move the edge's inner
     * nodes.
     */
    private LayoutContext plan;
    /**
     * Search stamp. An item whose stamp differs from this value counts as untouched, and itemAt
     * resets it on first access, so bumping the counter clears every item at once.
     */
    private int generation;
    /**
     * Index of each node within its chain; setNodePosition and detachNode keep it in step with the
     * chain order.
     */
    private IntNodeMap positions;
    /**
     * Working copy of each layer's node order, indexed by rank; insertItems writes these back to
     * the layers at the end.
     */
    private NodeList2[] chains;
    private BoolDataProvider cache;
    private boolean incremental;
    /**
     * Cost-ordered queue shared by every search; dequeueTarget flushes it when a search ends
     * early.
     */
    private RouteQueue queue;
    /**
     * Each node's ListNode in its chain, which lets detachNode and setNodePosition work on the
     * chain without searching it.
     */
    private IntNodeMap listNodes;
    /** Rank of each node that stands in a chain. */
    private IntNodeMap rankMap;
    /**
     * Per rank, slots 0..size hold the gap items, where gap i sits just before node i and gap size
     * sits after the last node; the slots past those hold node items handed out by itemFor.
     */
    private QueueItem[][] slots;

    /**
     * Fixed when insertItems starts; placement only ever picks among ranks 0 to rankCount-1.
     */
    private int rankCount;

    /** The layering being modified. */
    private Layering layering;

    public RankPlacer()
    {
    }

    /**
     * Accepts a list of Node2 and Edge2 items. Each node is placed over the whole rank range
     * together with the edges that name it as an end, and every other edge is routed afterwards
     * through routeEdge. A null or empty list returns before any state is touched, a null graph
     * throws NullPointerException, and any other item type throws IllegalArgumentException, after
     * which the finally block still clears all state.
     */
    public void insertItems(Graph2 g, Layering l, EdgeClassifier r, LayoutContext p,
                            List items, BoolDataProvider c)
    {
        if (items == null || items.size() < 1) return;

        if (g == null) throw new NullPointerException();

        layering = l;
        cache    = c;
        plan     = p;
        graph    = g;
        rankCount    = layering.layerCount();
        ranks    = r;
        // Makes newItem and itemFor record port constraints and makes pathCost check the target
        // node's own edges.
        incremental = true;
        
        listNodes = graph.createNodeMap();
        rankMap = graph.createNodeMap();
        // Kept in a local variable so that the finally block can dispose of it after the field has
        // been cleared.
        IntNodeMap positionMap = graph.createNodeMap();
        positions = positionMap;

        try
        {
            ValueStore store = new ValueStore();
            // The same ValueStore is passed for both store arguments; it keeps its data in each
            // item's own value field.
            queue = new RouteQueue(graph.nodeCount() + rankCount, store, store);
            generation = 1;
    
            // Cache node positions.
            initRanks();

            // Keys are the inserted nodes. Each value is the list of edges attached to that node
            // and stays null until the first edge arrives, so containsKey, not the value, tells
            // whether a node is being inserted.
            Map attachedEdges = new HashMap();
            int edgeCount = 0;
            int nodeCount = 0;
            // Both passes run backward, so edgesToRoute, nodesToPlace and the per-node edge lists hold items in
            // reverse input order.
            for (int i = items.size() - 1; i >= 0; i--)
            {
                Object o = items.get(i);
                if (o instanceof Node2)
                {
                    attachedEdges.put(o, null);
                    nodeCount++;
                }
                else if (o instanceof Edge2) edgeCount++;
            }
            
            List edgesToRoute = new ArrayList(edgeCount);
            List nodesToPlace = new ArrayList(nodeCount);
            
            for (int i = items.size() - 1; i >= 0; i--)
            {
                Object o = items.get(i);
                if (o instanceof Node2)
                {
                    Node2 b = (Node2)o;
                    if (!attachedEdges.containsKey(b))
                    {
                        placeNode(b, Collections.EMPTY_LIST, 1);
                    }
                    else nodesToPlace.add(o);
                }
                else if (o instanceof Edge2)
                {
                    // Attach the edge to an inserted end node, otherwise route it later.
                    Edge2 e = (Edge2)o;
                    // The source is checked first, so an edge whose two ends are both inserted
                    // attaches to its source only and is routed when that node commits.
                    if (attachedEdges.containsKey(e.source()))
                    {
                        List l2 = (List)attachedEdges.get(e.source());
                        if (l2 == null)
                        {
                            l2 = new ArrayList();
                            attachedEdges.put(e.source(), l2);
                        }
                        l2.add(e);
                    }
                    else if (attachedEdges.containsKey(e.target()))
                    {
                        List l2 = (List)attachedEdges.get(e.target());
                        if (l2 == null)
                        {
                            l2 = new ArrayList();
                            attachedEdges.put(e.target(), l2);
                        }
                        l2.add(e);
                    }
                    else edgesToRoute.add(e);
                }
                else throw new IllegalArgumentException("Don't know how to insert "+o+" incrementally!");
            }
            
            for (int i = 0; i < nodesToPlace.size(); i++)
            {
                Node2 b = (Node2)nodesToPlace.get(i);
                // The attached list may be null when no edge names this node; placeNodeRange then
                // appends the node to rank 0.
                placeNodeRange(b, (List)attachedEdges.get(b), 0, rankCount - 1);
            }
            
            // Handle the simple routes.
            for (int i = 0; i < edgesToRoute.size(); i++) routeEdge((Edge2)edgesToRoute.get(i));
            
            // Writing the working chains back is the only point where the layers receive the new
            // order, so an exception before this line leaves their node lists as they were.
            for (int i = 0; i < l.layerCount(); i++)
            {
                l.layerAt(i).setNodes(chains[i]);
            }
            
        } finally {
            // Dropping every reference lets the placer hold no graph state between calls, so the
            // same instance can be used again.
            g.disposeNodeMap(listNodes);
            g.disposeNodeMap(rankMap);
            g.disposeNodeMap(positionMap);
            positions = null;
            chains = null;
            queue = null;
            cache = null;
            ranks = null;
            graph = null;
            layering = null;
            plan = null;
            positions = null;
            listNodes = null;
            rankMap = null;
            slots = null;
        }
    }
    
    /**
     * Builds the chains, positions, ranks and list nodes, and allocates each slot row at twice the
     * gap count; for example, a layer of 3 nodes has gaps 0..3 and 8 slots, and slots 4..7 are
     * left for node items. It then stores same-layer edge pin counts on the gap items, where
     * expand and pathCost add them to route costs.
     */
    private void initRanks()
    {
        chains = new NodeList2[layering.layerCount()];
        slots  = new QueueItem[rankCount][];
        for (int i = 0; i < chains.length; i++)
        {
            chains[i] = new NodeList2(layering.layerAt(i).getNodes());
            int idx = 0;
            ListNode nn = chains[i].firstNode();
            while (nn != null)
            {
                Node2 b = (Node2)nn.value();
                positions.setInt(b, idx++);
                rankMap.setInt(b, i);
                listNodes.set(b, nn);
                nn = nn.next();
            }
        }
        
        // Create the rank queue items.
        for (int i = 0; i < chains.length; i++)
        {
            slots[i] = new QueueItem[(chains[i].size()+1)*2];
        }

        for (int i = 0; i < layering.layerCount(); i++)
        {
            // Gap lastPos is the gap just after the node at position lastPos-1, so the walk starts
            // at gap 1.
            int lastPos = 1;    // ignore OOB 0 index.
            int leftPins  = 0;
            int rightPins = 0;
            // Walk the non-OOB positions
            ListNode n = chains[i].firstNode();
            while (n != null)
            {
                Node2 b = (Node2)n.value();
                
                // Initial costs are based on spanning the edges without
                // actually specifying a position
                ListNode ee = ranks.getInfo(b).firstSameLayerEdge();
                while (ee != null)
                {
                    Edge2 e = (Edge2)ee.value();
                    int pos = positions.getInt(e.opposite(b));
                    if (!ranks.getInfo(e).isReversed())
                    {
                        if (pos >= lastPos) leftPins++;
                        else leftPins--;
                    }
                    else
                    {
                        if (pos >= lastPos) rightPins++;
                        else rightPins--;
                    }
                    ee = ee.next();
                }
                
                // Only positive totals are stored. QueueItem.reset leaves leftCount and rightCount
                // alone, so these counts survive every later generation change.
                if (leftPins > 0 || rightPins > 0)
                {
                    QueueItem item = itemAt(i, lastPos);
                    item.leftCount  = leftPins;
                    item.rightCount = rightPins;
                }
                
                n = n.next();
                lastPos++;
            }
        }
    }

    /**
     * Adds the dense edge weight of an edge to the rank.
     */
    private void addEdgeWeight(int rank, Edge2 e1)
    {
        int x = positions.getInt(e1.source());
        int x2 = positions.getInt(e1.target());
        int left, right;
        if (x < x2){ left = x+1; right = x2; }
        else       { left = x2+1; right = x; }
        
        boolean directed = !ranks.getInfo(e1).isReversed();
        
        // Add weight
        if (directed) for (int j = left; j <= right; j++) itemAt(rank, j).leftCount++;
        else for (int j = left; j <= right; j++) itemAt(rank, j).rightCount++;
    }
    
    /** Update the weights for a movement operation. */
    private void relaxNeighbours(QueueItem item)
    {
        // Tries moving a queued item sideways to the other gaps of its own rank, charging for the
        // nodes it would pass.
        int rank = item.rank;
        
        int start;
        int count = chains[rank].size();
        // Follow the path up and down the level while fixing
        // up the associated edge cost weights.
        int firstPos;
        int lastPos;
        if (item.node == null)
        {
            firstPos = item.position;
            lastPos  = item.position+1;
            start    = 0;
        }
        else
        {
            firstPos = item.position;
            lastPos  = item.position+1;
            start    = 0;
        }

        // Check the left neighbours.
        int leftCount  = 0;
        int rightCount = 0;
        
        ListNode nn = chains[rank].firstNode();
        // Advances to the node at index firstPos; that node sits just after gap firstPos.
        for (int i = 0; i < firstPos; i++) nn = nn.next();
        
        // Walking left, reaching gap i means passing node i, so that node's degrees are added
        // before the gap is relaxed. For example, with the item's node at 2, node 1 having in 1
        // and out 2, and node 0 having in 3 and out 0, gaps 2, 1 and 0 get the extra costs 0, 1
        // and 2.
        for (int i = firstPos; i >= start; i--, nn = nn.prev())
        {
            // Score based on the exchange of this node
            QueueItem neighbour = itemAt(rank, i);
            Node2 target = (Node2)nn.value();
            if (target != item.node)
            {
                // Sum up the adjacent relations
                leftCount  += target.inDegree();
                rightCount += target.outDegree();
            }

            int weight;
            // The cheaper of the incoming and outgoing totals of the passed nodes becomes the
            // extra cost.
            weight = Math.min(leftCount, rightCount);
            relax(item, neighbour, item.cost+weight);
        }
        
        leftCount = rightCount = 0;

        nn = chains[item.rank].firstNode();
        // Stops on the node just before gap lastPos, so that each step to the right adds the node
        // at i-1 that lies just before gap i.
        for (int i = 0; i < lastPos-1; i++) nn = nn.next();
        
        for (int i = lastPos; i <= count; i++, nn = nn.next())
        {
            // Score based on the exchange of this node
            QueueItem neighbour = itemAt(rank, i);
            Node2 target = (Node2)nn.value();
            if (target != item.node)
            {
                // Sum up the adjacent relations
                leftCount  += target.inDegree();
                rightCount += target.outDegree();
            }
            
            int weight;
            weight = Math.min(leftCount, rightCount);

            relax(item, neighbour, item.cost+weight);
        }
    }

    /**
     * Picks a gap on the given rank and commits the node there. Both strategies search from one
     * side to the other and score each gap by summed search costs; the lowest score wins, ties go
     * to the leftmost gap, and commitPlacement then inserts the node and routes the edges.
     */
    private void placeNode(Node2 node, List edges, int rank)
    {
        int idx = 0;
        
        // When the edges outnumber the gaps, it runs one search per gap, from that gap out to all
        // the edge ends; otherwise it runs one search per edge, from its far end to all the gaps.
        if (chains[rank].size()+1 < edges.size())
        {
            int bestCost = Integer.MAX_VALUE;
            idx = -1;
            for (int i = 0; i < chains[rank].size()+1; i++)
            {
                generation++;
                List otherEnds = new ArrayList(edges.size());
                for (Iterator it = edges.iterator(); it.hasNext(); )
                {
                    Edge2 e = (Edge2)it.next();
                    // The end items are made first in each generation so that they are stamped
                    // when expand looks for node items past the gaps.
                    otherEnds.add(itemFor(e, e.opposite(node)));
                }

                enqueue(itemAt(rank, i), 0);
                
                // Returns once every end item has been dequeued; the sum of their costs is this
                // gap's score.
                dequeueTarget(edges.size());

                int sum = 0;
                for (Iterator it = otherEnds.iterator(); it.hasNext(); )
                {
                    QueueItem item = (QueueItem)it.next();
                    sum += item.cost;
                }

                if (sum < bestCost) { bestCost = sum; idx = i; }
            }
        }
        else
        {
            generation++;
            for (int i = 0; i < chains[rank].size()+1; i++)
            {
                QueueItem item = itemAt(rank, i);
                // Every gap is a goal that is not expanded, so the search from each edge end stops
                // on this rank.
                item.flags = QueueItem.SKIP_FLAG | QueueItem.GOAL_FLAG;
                item.score = 0;
            }

            for (Iterator it = edges.iterator(); it.hasNext(); )
            {
                Edge2 e = (Edge2)it.next();
                QueueItem item = newItem(e, e.opposite(node));
                // An end on a higher-numbered rank searches toward lower ranks, and any other end
                // searches toward higher ranks.
                item.flags = rank < item.rank ? QueueItem.LEFT_FLAG : QueueItem.RIGHT_FLAG;
                enqueue(item, 0);
                dequeueTarget(chains[rank].size()+1);
                
                for (int i = 0; i < chains[rank].size()+1; i++)
                {
                    QueueItem item2 = itemAt(rank, i);
                    // The score accumulates over the edges because itemAt resets cost but leaves
                    // score alone when the generation changes.
                    item2.score += item2.cost;
                }

                // Bumping the generation lets the next edge's search see fresh costs and queue
                // states, but the flags must then be set again on the reset gaps.
                generation++;

                // Reset so that we can start again.
                for (int i = 0; i < chains[rank].size()+1; i++)
                {
                    QueueItem item2 = itemAt(rank, i);
                    item2.flags = QueueItem.SKIP_FLAG | QueueItem.GOAL_FLAG;
                }
            }

            // idx is still 0 here, so the scan starts from gap 0 and the strict comparison keeps
            // the leftmost of equal scores.
            int bestCost = itemAt(rank, idx).score;

            for (int i = 1; i < chains[rank].size()+1; i++)
            {
                QueueItem item2 = itemAt(rank, i);
                if (item2.score < bestCost)
                {
                    bestCost = item2.score;
                    idx = i;
                }
            }
        }
        commitPlacement(node, rank, idx, edges);
    }
 
    /**
     * Places a node in a range of ranks such that bend point weights are 
     * minimized on both sides of incident edges.
     */
    private void placeNodeRange(Node2 node, List edges, int loRank, int hiRank)
    {
        // A node with no attached edges is appended after the last node of the low rank; the size
        // is read after detaching, and any index of at least the size appends.
        if(edges == null || edges.size() < 1)
        {
            detachNode(node);
            setNodePosition(node, loRank, chains[loRank].size()+1);
            return;
        }
        if (loRank == hiRank) placeNode(node, edges, loRank);
        else if (loRank > hiRank) placeNodeRange(node, edges, hiRank, loRank);
        else
        {
            int maxPos = 0;
            int maxSize = 0;
            for (int i = loRank; i <= hiRank; i++)
            {
                maxPos  = Math.max(maxPos, chains[i].size()+1);
                maxSize += chains[i].size()+1;
                
                // itemAt does not clear score on reset, so the scores in the range are zeroed here
                // before any edge adds to them.
                for (int pos = 0; pos < chains[i].size()+1; pos++)
                {
                    itemAt(i, pos).score = 0;
                }
            }
            
            // Figure out the weight multiplier on each of the factors
            // If an edge crosses, then we use one weight, if an edge
            // doesn't, then we use another weight.
            
            int maxCross = edges.size()+1;
            // Each factor is maxCross*crossPower times the one before it. For example, 2 edges
            // over ranks 0..2 give maxCross 3 and crossPower 3, so the factors are 9, 81 and 729.
            int crossPower = hiRank - loRank + 1;

            int mixedLevelDelta = 1*(maxCross)*(crossPower);
            int bigBendDelta = mixedLevelDelta*maxCross*crossPower;
            int samePosDelta = bigBendDelta*crossPower*maxCross;
            
            generation++;
            
            // Simulate adding all the edges to each level so we can
            // figure out which spot will be least expensive.
            int[] choices = new int[hiRank-loRank+1];
                    
            for (Iterator ee = edges.iterator(); ee.hasNext(); )
            {
                Edge2 e = (Edge2)ee.next();
                Node2 b = e.opposite(node);
                int otherRank = rankOf(b);
                int pivotRank = otherRank;

                // The pivot is the rank just past the other end in the edge's direction, one below
                // a source end and one above a target end, and it is clamped to one step outside
                // the range.
                if (b == e.source()) pivotRank++;
                else pivotRank--;
                if (pivotRank < loRank) pivotRank = loRank-1;
                else if (pivotRank > hiRank) pivotRank = hiRank+1;
                
                for (int i = loRank; i <= hiRank; i++)
                {
                    int delta = i - pivotRank;

                    // Same rank as the other end costs mixedLevelDelta, a rank on the edge's own
                    // side costs its distance from the pivot, and a rank on the wrong side also
                    // adds bigBendDelta. For example, a source end on rank 0 with range 0..3 gives
                    // pivot 1 and costs mixed, 0, 1 and 2 for ranks 0 to 3.
                    if (i == otherRank) choices[i-loRank] += mixedLevelDelta;
                    else if (delta < 0)
                    {
                        if (b == e.source()) choices[i-loRank] -= (delta-bigBendDelta);
                        else choices[i-loRank] -= delta*1;
                    }
                    else if (delta > 0)
                    {
                        if (b == e.source()) choices[i-loRank] += delta*1;
                        else choices[i-loRank] += (delta+bigBendDelta);
                    }
                }
            }
            
            for (Iterator ee = edges.iterator(); ee.hasNext(); )
            {
                Edge2 e = (Edge2)ee.next();
                Node2 b = e.opposite(node);
                QueueItem item = newItem(e, b);
                // From here on the pivot is the other end's own rank, not the clamped one used for
                // choices.
                int pivotRank = item.rank;

                for (int i = loRank; i <= hiRank; i++)
                {
                    int skipFlag = 0;
                    // The range's edge rank on the side away from the other end is not expanded,
                    // so the search cannot leave the range there.
                    if ((i == loRank && pivotRank >= loRank) ||
                        (i == hiRank && pivotRank <= hiRank))
                    {
                        skipFlag = QueueItem.SKIP_FLAG;
                    }

                    // Every gap in the range is a goal. Gaps past the pivot keep moving away from
                    // it, and gaps on the pivot rank are not expanded further, so they are reached
                    // only by sideways moves.
                    byte flags = (byte)((i > pivotRank )? QueueItem.GOAL_FLAG | QueueItem.RIGHT_FLAG: 
                                   (i < pivotRank )? QueueItem.GOAL_FLAG | QueueItem.LEFT_FLAG: 
                                        QueueItem.GOAL_FLAG | QueueItem.SKIP_FLAG);
                    for (int j = 0; j < chains[i].size()+1; j++)
                        itemAt(i, j).flags = (byte)(flags | skipFlag);
                }
                
                if (pivotRank < loRank) item.flags = QueueItem.RIGHT_FLAG;
                else if (pivotRank > hiRank) item.flags = QueueItem.LEFT_FLAG;
                else item.flags = QueueItem.ALL_FLAG;
                
                enqueue(item, 0);

                // Runs until as many goals have been dequeued as there are gaps in the range; a
                // shortfall makes dequeueTarget throw.
                dequeueTarget(maxSize);

                for (int i = loRank; i <= hiRank; i++)
                {
                    for (int ii = 0; ii < chains[i].size()+1; ii++)
                    {
                        QueueItem compare = itemAt(i, ii);
                        if (compare.cost == Integer.MAX_VALUE)
                        {
                            // A gap that some edge cannot reach is pinned at MAX_VALUE and is
                            // skipped by every later addition and by the final choice.
                            compare.score = Integer.MAX_VALUE;
                        }
                        else if (compare.score < Integer.MAX_VALUE)
                        {
                            if (compare.rank == pivotRank)
                            {
                                // On the other end's rank, the gaps item.position and
                                // item.position+1 flank that node and cost nothing, and other gaps
                                // pay their distance; for example, with the node at 3, gaps 1 and
                                // 6 each add 2.
                                if (compare.position < item.position)
                                {
                                    compare.score += (item.position-compare.position)*1;
                                }
                                else if (compare.position > item.position + 1)
                                {
                                    compare.score += (compare.position-(item.position+1))*1;
                                }
                            }
                            // Search cost carries the largest factor, so a route with one more
                            // unit of cost outweighs any sum of lower factors up to its size.
                            compare.score += compare.cost*samePosDelta;
                        }
                    }
                }
                
                generation++;
            }
            
            int best = Integer.MAX_VALUE;
            int bestPos = 0;
            int bestLevel = 0;
            
            // The scan runs rank by rank and left to right with a strict comparison, so ties go to
            // the lowest rank and then the leftmost gap; if no gap has a score below MAX_VALUE,
            // rank 0 at position 0 is used.
            for (int i = loRank; i <= hiRank; i++)
            {
                for (int ii = 0; ii < chains[i].size()+1; ii++)
                {
                    QueueItem compare = itemAt(i, ii);
                    
                    // Add the choice costs at the old and new positions.
                    if (compare.score < Integer.MAX_VALUE)
                    {
                        compare.score += choices[i-loRank];
                        if (compare.score < best)
                        {
                            best = compare.score;
                            bestLevel = i;
                            bestPos = ii;
                        }
                    }
                }
            }

            commitPlacement(node, bestLevel, bestPos, edges);
        }
    }

    /**
     * Inserts the node at the chosen gap, then runs one search from the node to the ends of all
     * its edges that lie on other ranks, and moves each edge's inner nodes along the route found.
     * All ends share one generation, so buildRoute can follow each end's parents back to the node.
     */
    private void commitPlacement(Node2 node, int rank, int idx, List edges)
    {
        detachNode(node);
        // The node is added to the layer object here, while its order within the layer comes from
        // the chain written back at the end of insertItems.
        layering.layerAt(rank).addNode(node);
        setNodePosition(node, rank, idx);
        
        Map ends = new HashMap();

        generation++;

        // Set up the end items before actually doing the placements.
        QueueItem source = newItem(null, node);
        enqueue(source, 0);
        // Set all the flags appropriately.
        source.flags = QueueItem.BOTH_FLAG;

        int count = 0;
        
        for (Iterator it = edges.iterator(); it.hasNext(); )
        {
            Edge2 e = (Edge2)it.next();
            Node2 other = e.opposite(node);
            // Edges whose other end is on the same rank get no search end and are applied with a
            // null route.
            if (rankOf(other) != rank)
            {
                QueueItem item = itemFor(e, other);
                count++;
                ends.put(other, item);
            }
        }
        
        if (count > 0) dequeueTarget(count);
        
        // This sorts the caller's list in place, so its order changes after the call.
        List order = edges;
        Collections.sort(order, new PathComparator(node, rank, ends));
        
        for (Iterator it = order.iterator(); it.hasNext(); )
        {
            Edge2 e = (Edge2)it.next();
            QueueItem item = (QueueItem)ends.get(e.opposite(node));
            if (item != null)
            {
                // Apply the edge route to the nodes.
                applyRoute(e, buildRoute(item));
            }
            else
            {
                applyRoute(e, (DoublyLinkedList)null);
            }
        }
    }
    
    /**
     * Routes an edge between ranked nodes; edges spanning more than one
     * rank are routed through the gap positions of the ranks between.
     */
    private void routeEdge(Edge2 e)
    {
        // Edges between nodes that are both ranked and are two or more ranks apart get new
        // positions for their inner nodes; edges that span one rank or none only have their edge
        // list looked up.
        cache.get(e);
        // Only edges between ranked nodes are routed.
        if (!isRanked(e.source()) || !isRanked(e.target())) return;
        Node2 first,second;
        first  = e.source();
        second = e.target();
        
        int firstRank  = rankOf(first);
        int secondRank = rankOf(second);

        int change = secondRank-firstRank;
        if (change > 1)
        {
            // Route downwards through the ranks in between.
            applyRoute(e, routeBetween(e, first, second));
        }
        else
        {
            if (change == 1)
            {
                plan.edgeListOf(e);
            }
            else if (change == 0)
            {
                plan.edgeListOf(e);
            }
            else if (change == -1)
            {
                plan.edgeListOf(e);
            }
            else if (change < 0)
            {
                // Route upwards through the ranks in between.
                applyRoute(e, routeBetween(e, second, first));
            }
        }
    }

    /**
     * Moves the inner nodes of the edge's chain onto the route. The walk goes backwards through
     * the edge pieces, stopping before the first, and takes each piece's source, pairing it with
     * the route's items from the last one back. For example, with three pieces whose sources are
     * n0, n1 and n2, n2 goes to the last route item and n1 to the one before. The route must hold
     * at least one item per inner node.
     */
    private void applyRoute(Edge2 e, DoublyLinkedList route)
    {
        EdgeList edgeBits = plan.edgeListOf(e);
        
        // Move the nodes of the edge's chain to the positions along the route.
        if (edgeBits != null)
        {
            ListNode headNode = route.lastNode();
            ListNode edgeNode = edgeBits.lastNode();
            while (edgeNode != edgeBits.firstNode())
            {
                Node2 node = ((Edge2)edgeNode.value()).source();
                QueueItem item = (QueueItem)headNode.value();
                setNodePosition(node, item.rank, item.position);
                
                edgeNode = edgeNode.prev();
                headNode = headNode.prev();
            }
        }
    }
    
    private DoublyLinkedList routeToRank(Edge2 e, Node2 b, int rank)
    {
        generation++;
        // Do a shortest path search for the shortest path
                
        // Queue the start node on the item at the hypothetical position.
        QueueItem start = newItem(e, b);
        enqueue(start, 0);
        
        // Mark every position on the specified rank as a goal.
        for (int i = 0; i < chains[rank].size()+1; i++)
        {
            QueueItem item = itemAt(rank, i);
            item.flags = QueueItem.SKIP_FLAG | QueueItem.GOAL_FLAG;
        }

        start.flags = start.rank < rank ? QueueItem.RIGHT_FLAG: QueueItem.LEFT_FLAG;
        
        QueueItem dest = dequeueTarget(1);
        
        return buildRoute(dest);
    }
    
    /** Find a route between two ends of an edge that cross rank boundaries. */
    private DoublyLinkedList routeBetween(Edge2 e, Node2 source, Node2 target)
    {
        
        // Starts a new generation, then searches from the start node to the target's node item.
        generation++;
        
        QueueItem start = newItem(e, source);
        QueueItem end   = itemFor(e, target);

        // Do a shortest path search for the shortest path

        int endLevel = end.rank;
        
        // Do not expand through the positions of the end rank.
        for (int i = 0; i < chains[endLevel].size()+1; i++)
        {
            QueueItem item = itemAt(endLevel, i);
            item.flags = QueueItem.SKIP_FLAG;
        }
        
        start.flags = endLevel < start.rank ? QueueItem.LEFT_FLAG: QueueItem.RIGHT_FLAG;

        enqueue(start, 0);
        
        dequeueTarget(1);
        
        // For a source on rank 2 and a target on rank 5, the route holds one gap each on ranks 3
        // and 4, which are the positions for the edge's two inner nodes.
        return buildRoute(end);
    }
    
    /**
     * Builds a route by walking back along the parent links of a queue item.
     */
    private DoublyLinkedList buildRoute(QueueItem item)
    { 
        // Walking from the end back to the start, an end below its parent is prepended so that the
        // list runs from the lower rank to the higher one; otherwise items are appended.
        boolean prepend = item.rank > item.parent.rank;
        
        // Create the best route list out of all the queue items.
        DoublyLinkedList routeItems = new DoublyLinkedList();

        // Put the target on the list only if it is not a node item.
        if (item.node == null)
        {
            if (item.stamp != generation) throw new IllegalStateException();
            if (prepend) routeItems.addFirst(item);
            else routeItems.addLast(item);
        }

        item = item.parent;
        // The start item, whose parent is null, is left out, and so is a node end. Every item kept
        // must carry the current stamp and no node, or IllegalStateException is thrown.
        while (item != null && item.parent != null)
        {
            if (item.stamp != generation) throw new IllegalStateException();
            if (item.node != null) throw new IllegalStateException();
            if (prepend) routeItems.addFirst(item);
            else routeItems.addLast(item);
            item = item.parent;
            if (item.stamp != generation) throw new IllegalStateException();
        }
        
        return routeItems;
    }
    
    /**
     * Pops items in queue order until count goal items have been seen, then flushes the queue and
     * returns the last goal. Goals are counted before the skip check, so a goal that is also
     * skipped ends a branch without being expanded. If the queue runs dry first, it throws
     * IllegalStateException, and it returns null only if count started at zero or below.
     */
    private QueueItem dequeueTarget(int count)
    {
        while (!queueEmpty())
        {
            QueueItem item = dequeue();

            // If we've expanded enough to get to where we want to be, stop processing.
            if ((item.flags & QueueItem.GOAL_FLAG) == QueueItem.GOAL_FLAG)
            {
                count--;
                if (count <= 0) { queue.flush(); return item; }
            }
            
            // Skipped items are not expanded.
            if ((item.flags & QueueItem.SKIP_FLAG) == QueueItem.SKIP_FLAG) continue;
            
            // Move the item to nearby positions on its own rank.
            if ((item.flags & QueueItem.RELAX_FLAG) == QueueItem.RELAX_FLAG) relaxNeighbours(item);
            
            if ((item.flags & QueueItem.RIGHT_FLAG) == QueueItem.RIGHT_FLAG) expand(item, item.rank+1);
            if ((item.flags & QueueItem.LEFT_FLAG) == QueueItem.LEFT_FLAG) expand(item, item.rank-1);
        }
        if (count > 0) throw new IllegalStateException("Could not find route to "+count+" items!");
        return null;
    }

    /**
     * Gets the number of edge crossings for a route between two items
     */
    private int pathCost(QueueItem start, QueueItem end)
    {
        // Cost of entering the node item end from start, which expand uses for the node items past
        // the gaps. end.node must stand in chains[end.rank], because the walk relies on reaching
        // it. Edges of nodes left of it add a crossing and subtract one from weight when their
        // compared position is below startPos, and add one to weight otherwise; edges of nodes
        // right of it count only as crossings. For example, one left node with one edge below and
        // one above startPos gives crossings 1 and weight 0.
        boolean isLeft   = end.rank < start.rank;
        int adjust = 0;
        
        // Fetch the weights from the start 
        int startPos = start.position;
        int crossings = 0;
        int weight = 0;
        
        // Walk the current row and add up all transitions directed inside of (to the left of) the outer.
        ListNode nn = chains[end.rank].firstNode();    // Get the head of the level.
        while (nn.value() != end.node)
        {
            if (isLeft)
            {
                Edge2 oo = ((Node2)nn.value()).firstInEdge();
                while (oo != null)
                {
                    int oi = positions.getInt(oo.target());
                    if (oi < startPos)
                    {
                        crossings++;
                        weight--;
                    }
                    else
                    {
                        weight++;
                    }
                    oo = oo.nextInEdge();
                }
            }
            else
            {
                Edge2 oo = ((Node2)nn.value()).firstOutEdge();
                while (oo != null)
                {
                    int oi = positions.getInt(oo.source());
                    if (oi < startPos)
                    {
                        crossings++;
                        weight--;
                    }
                    else
                    {
                        weight++;
                    }
                    oo = oo.nextOutEdge();
                }
            }
            nn = nn.next();
        }

        // Check whether the connections of the target node itself add crossings;
        // this is only done in the incremental case.
        if (incremental)
        {
            if (isLeft)
            {
                Edge2 oo = ((Node2)nn.value()).firstInEdge();
                while (oo != null)
                {
                    if (edgeCost(oo.source(), oo, start.position, end.range) != 0) crossings++;
                    oo = oo.nextInEdge();
                }
            }
            else
            {
                Edge2 oo = ((Node2)nn.value()).firstOutEdge();
                while (oo != null)
                {
                    if (edgeCost(oo.target(), oo, start.position, end.range) != 0) crossings++;
                    oo = oo.nextOutEdge();
                }
            }
        }
        nn = nn.next();
        
        // Keep walking the node list and add up all connections that are exterior to this edge.
        while (nn != null)
        {
            if (isLeft)
            {
                Edge2 oo = ((Node2)nn.value()).firstInEdge();
                while (oo != null)
                {
                    int oi = positions.getInt(oo.target());
                    if (oi < startPos) crossings++;
                    oo = oo.nextInEdge();
                }
            }
            else
            {
                Edge2 oo = ((Node2)nn.value()).firstOutEdge();
                while (oo != null)
                {
                    int oi = positions.getInt(oo.source());
                    if (oi < startPos)
                    {
                        crossings++;
                    }
                    oo = oo.nextOutEdge();
                }   
            }
            nn = nn.next();
        }

        // The start item's pin count for the direction of travel is added on top.
        return crossings + weight + (isLeft ? start.leftCount: start.rightCount);
    }
    
    /**
     * Gets the crossing change for an edge entering at the given position;
     * the port angle is taken as zero, so this is always 0.
     */
    private int edgeCost(Node2 n, Edge2 e, int pos, PortConstraint p)
    {
        boolean isOut = n == e.source();
        int otherPos = positions.getInt(isOut ? e.target(): e.source());
        int rld = pos == otherPos ? -1: pos-otherPos;
        
        PortConstraint ourPort = isOut ? ranks.getInfo(e).getSourcePort(): ranks.getInfo(e).getTargetPort();
        
        int ang = 0;
        
        if (ang != 0)
        {
            return ang > 0 ? (rld > 0 ? 0: -1): (rld < 0 ? 0: 1);
        }
        else return 0;
    }
    
    /** Expand out from this item to the next rank. */
    private void expand(QueueItem source, int dest)
    {
        // Ranks outside the slot table are ignored, so searches stop at the outer ranks.
        if (dest < 0 || dest >= slots.length) return;
        boolean lowerRank = dest < source.rank;

        int destCount = chains[dest].size()+1;
        // Walk through the nodes in the destination level and figure out how many of the
        // edges we pass across from position 1 should be charged on a node-by-node basis.  This
        // simulates an exchange of the source item with the node on the exterior of the edges.
        
        int pos = 0;
        
        // After the walk, gap g has the weight counts plus the sum of +1 or -1 for each edge of
        // the nodes left of g. That equals the edges right of g that end left of the source plus
        // the edges left of g that end at or right of it. For example, with nodes whose single
        // edges have offsets -1 and +2, gaps 0, 1 and 2 weigh 1, 0 and 1.
        int baseWeight = 0;
        int counts = 0;

        itemAt(dest, pos).weight = 0;
        pos++;

        ListNode nn = chains[dest].firstNode();

        // Start at the far left end and walk towards the node position.
        while (nn != null)
        {
            if (lowerRank)
            {
                Edge2 oo = ((Node2)nn.value()).firstInEdge();
                while (oo != null)
                {
                    int oi = positions.getInt(oo.target())-source.position;
                    if (oi < 0) { counts++; baseWeight--; }
                    else if (oi <= 0 && source.node != null)
                    {
                        if (incremental)
                        {
                            int ang = 0;
                            if (ang < 0) { counts++; baseWeight--; }
                            else if (ang > 0) { baseWeight++; }
                        }
                    }
                    else baseWeight++;
                    oo = oo.nextInEdge();
                }
            }
            else
            {
                Edge2 oo = ((Node2)nn.value()).firstOutEdge();
                while (oo != null)
                {
                    int oi = positions.getInt(oo.source())-source.position;
                    if (oi < 0) { counts++; baseWeight--; }
                    else if (oi <= 0 && source.node != null)
                    {
                        if (incremental)
                        {
                            int ang = 0;
                            if (ang < 0) { counts++; baseWeight--; }
                            else if (ang > 0) { baseWeight++; }
                        }
                    }
                    else baseWeight++;
                    oo = oo.nextOutEdge();
                }
            }
            itemAt(dest, pos).weight = baseWeight;
            
            nn = nn.next();
            pos++;
        }
        
        // Walk the destination gap positions and relax all of them.
        for (int i = 0; i < destCount; i++)
        {
            QueueItem item = itemAt(dest, i);
            item.weight += counts;
            if (lowerRank)
            {
                // Besides the crossing weight, the move pays the source's pin count on its travel
                // side and the gap's count on the opposite side.
                relax(source, item, item.weight+source.cost+source.leftCount+item.rightCount);
            }
            else
            {
                relax(source, item, item.weight+source.cost+source.rightCount+item.leftCount);
            }
        }
        
        // Figure out how many crossings we'd get from each spot beyond the
        // end of the node list.

        QueueItem[] row = slots[dest];
        // Node items handed out by itemFor in this generation sit right after the gaps with no
        // holes, so the walk stops at the first empty or stale slot.
        for (int i = destCount; i < row.length && row[i] != null && row[i].stamp == generation; i++)
        {
            QueueItem item = row[i];
            int weight = pathCost(source, item);
            relax(source, item, source.cost+weight);
        }
    }
    
    /**
     * Records a cheaper path to dest. A queued item gets a lower cost and a new parent, an item
     * never queued in this search is queued, and a dequeued item is never changed.
     */
    private void relax(QueueItem source, QueueItem dest, int weight)
    {
        if (queueContains(dest))
        {
            if (weight < dest.cost)
            {
                requeue(dest, weight);
                dest.parent = source;
            }
        }
        else if (dest.state != QueueItem.MODE_TWO)
        {
            enqueue(dest, weight);
            
            // Figure out which side the route is on.
            if ((dest.flags & QueueItem.BOTH_FLAG) == QueueItem.BOTH_FLAG)
            {
                dest.flags &= ~QueueItem.BOTH_FLAG;
                int delta = dest.rank-source.rank;
                dest.flags |= (delta < 0 ? QueueItem.LEFT_FLAG:
                               (delta > 0 ? QueueItem.RIGHT_FLAG:
                                source.flags & QueueItem.BOTH_FLAG));
            }
            dest.parent = source;
        }
    }


    private final boolean queueEmpty()
    {
        return queue.isEmpty();
    }

    private final boolean queueContains(QueueItem item)
    {
        return queue.contains(item);
    }

    private final QueueItem enqueue(QueueItem item, int priority)
    {
        queue.add(item, priority);
        // Stamping here marks the item as part of the current search for buildRoute's checks and
        // for expand's scan of node items.
        item.stamp = generation;
        item.state = QueueItem.MODE_ONE;
        item.cost = priority;
        return item;
    }

    private final QueueItem requeue(QueueItem item, int priority)
    {
        item.cost = priority;
        queue.update(item, priority);
        return item;
    }

    private final QueueItem dequeue()
    {
        QueueItem item = (QueueItem)queue.poll();
        // MODE_TWO marks the item as settled, so relax will not queue it again in this search.
        item.state = QueueItem.MODE_TWO;
        return item;
    }
    
    /**
     * Returns the gap or slot item at the position, creating it on first use and resetting it when
     * its stamp is stale. reset leaves rank, leftCount, rightCount and score alone, so pin counts
     * and accumulated scores survive generation changes.
     */
    private QueueItem itemAt(int rank, int position)
    {
        QueueItem item = slots[rank][position];
        if (item == null)
        {
            item = new QueueItem();
            item.reset();
            item.rank = rank;
            item.position = position;
            item.stamp = generation;
            slots[rank][position] = item;
        }
        else if (item.stamp != generation)
        {
            item.reset();
            item.position = position;
            item.stamp = generation;
        }
        return item;
    }
    
    /**
     * Creates a fresh item outside the slot rows at the node's current rank and position, so it is
     * never seen by expand's scan of node items.
     */
    private QueueItem newItem(Edge2 e, Node2 b)
    {
        QueueItem result = new QueueItem();
        result.reset();
        result.node   = b;
        result.position = positions.getInt(b);
        result.rank   = rankOf(b);
        result.stamp = generation;
        
        // When incremental, the item records the port constraint of the edge end at b.
        if (e != null && incremental) result.range = e.source() == b ? 
                                                        ranks.getInfo(e).getSourcePort(): 
                                                        ranks.getInfo(e).getTargetPort();
        
        return result;
    }
    
    /** Finds the queue item for a given node and edge. */
    private QueueItem itemFor(Edge2 e, Node2 b)
    {
        // Gives a node end a goal item that is not expanded, placed in the first free slot past
        // the gaps of its rank; an empty or stale slot counts as free. Using contiguous slots lets
        // expand reach these items by scanning from the gap count.
        int rank = rankOf(b);

        // Find the first slot beyond the gap positions that is not in use.
        int i = chains[rank].size()+1;
        QueueItem[] row = slots[rank];
        while (i < row.length && row[i] != null && row[i].stamp == generation) i++;
        
        if (i < row.length && row[i] != null)
        {
            QueueItem item = row[i];
            item.reset();
            item.node   = b;
            item.stamp  = generation;
            item.rank   = rank;
            item.position = positions.getInt(b);
            item.cost    = Integer.MAX_VALUE;
            item.flags = QueueItem.SKIP_FLAG | QueueItem.GOAL_FLAG;
            if (e != null && incremental) item.range  = e.source() == b ? 
                                   ranks.getInfo(e).getSourcePort(): 
                                   ranks.getInfo(e).getTargetPort();
            return item;
        }
        else
        {
            QueueItem item = newItem(null, b);
            item.stamp  = generation;
            item.cost   = Integer.MAX_VALUE;
            item.flags = QueueItem.SKIP_FLAG | QueueItem.GOAL_FLAG;
            // For example, a row of length 8 that is full at i = 8 grows to (8+3)*2 = 22 slots.
            if (i >= row.length) growRank(rank, i+3);
            slots[rank][i] = item;
            if (e != null && incremental) item.range  = e.source() == b ? 
                                   ranks.getInfo(e).getSourcePort(): 
                                   ranks.getInfo(e).getTargetPort();
            return item;
        }
    }
    
    private void growRank(int rank, int size)
    {
        // Doubles the requested size and keeps the existing slots at their indexes.
        QueueItem[] newRow = new QueueItem[size*2];
        System.arraycopy(slots[rank], 0, newRow, 0, slots[rank].length);
        slots[rank] = newRow;
    }
    
    private void onNodeMoved(Node2 b)
    {
    }
    
    /**
     * Inserts the node at gap idx of the chain, or appends it when idx is at or past the current
     * size. Nodes at idx and beyond move one place right, and each gap's pin counts move with
     * them. For example, inserting X at 1 into A, B, C moves C to 3 and B to 2, copies the counts
     * of gaps 2 and 1 into gaps 3 and 2, and puts X after A at 1.
     */
    private void setNodePosition(Node2 b, int rank, int idx)
    {
        DoublyLinkedList chain = chains[rank];
        int oldChainSize = chain.size();
        // Put the new link in the position.
        if (slots[rank].length < chain.size()+2) growRank(rank, chain.size()+2);
        QueueItem[] row = slots[rank];
        if (idx >= oldChainSize)
        {
            listNodes.set(b, chain.addLast(b));
            positions.setInt(b, oldChainSize);
            rankMap.setInt(b, rank);
        }
        else
        {
            ListNode n = chain.lastNode();
            while (idx < oldChainSize)
            {
                // shifting over item, reassign position.
                positions.setInt(n.value(), oldChainSize);
                if (oldChainSize > 0 && row[oldChainSize-1] != null)
                {
                    QueueItem src = row[oldChainSize-1];
                    QueueItem dst = itemAt(rank, oldChainSize);
                    dst.leftCount = src.leftCount;
                    dst.rightCount = src.rightCount;
                }
                oldChainSize--;
                n = n.prev();
            }

            // n is null only when idx is 0, so the node becomes the first in the chain.
            if (n == null)
            {
                listNodes.set(b, chain.addFirst(b));
            }
            else
            {
                listNodes.set(b, chain.insertAfter(b, n));
            }
            positions.setInt(b, idx);
            rankMap.setInt(b, rank);
        }
    }

    /** The rank of a node that stands in a chain. */
    private int rankOf(Node2 b)
    {
        // Valid only for nodes that stand in a chain.
        return rankMap.getInt(b);
    }

    /** Whether the node stands in a chain. */
    private boolean isRanked(Node2 b)
    {
        return rankMap.get(b) != null;
    }

    /** Takes the node out of the chain it stands in, if any, and renumbers that chain. */
    private void detachNode(Node2 node)
    {
        if (!isRanked(node)) return;
        NodeList2 chain = chains[rankOf(node)];
        // Only the chain, the rank entry and the positions change here; the gap items keep their
        // pin counts.
        chain.unlink((ListNode) listNodes.get(node));
        rankMap.set(node, null);
        int idx = 0;
        for (ListNode nn = chain.firstNode(); nn != null; nn = nn.next()) positions.setInt(nn.value(), idx++);
    }
    
    static final class Direction
    {
        static final int FORWARD        = 1;
        static final int BACKWARD       = 2;

        int index;
    }

    /**
     * Search node for one gap or one node end on a rank. LEFT and RIGHT expand to rank-1 and
     * rank+1, RELAX moves sideways on the same rank, SKIP stops expansion, and GOAL counts toward
     * dequeueTarget. state is MODE_NONE before queueing, MODE_ONE while queued, and MODE_TWO once
     * dequeued.
     */
    static final class QueueItem
    {
        static final byte LEFT_FLAG  = 0x1;
        static final byte RIGHT_FLAG = 0x2;
        static final byte RELAX_FLAG = 0x4;
        static final byte BOTH_FLAG  = LEFT_FLAG | RIGHT_FLAG;
        static final byte ALL_FLAG   = LEFT_FLAG | RIGHT_FLAG | RELAX_FLAG;
        static final byte SKIP_FLAG  = 0x8;
        static final byte GOAL_FLAG  = 0x10;
        
        static final byte MODE_NONE      = 0;
        static final byte MODE_ONE       = 1;
        static final byte MODE_TWO       = 2;
        
        int stamp;
        byte flags = BOTH_FLAG;
        byte state = MODE_NONE;
        /**
         * Same-layer edge pin counts on gap items, set by initRanks and shifted by
         * setNodePosition.
         */
        int leftCount, rightCount;

        /**
         * For a gap item, position is the gap index; for a node item, it is the node's position in
         * its chain.
         */
        int rank, position;
        Node2 node;
        PortConstraint range;
        int weight;
        
        // Cost to get to the item.
        int cost;
        /**
         * Summed over several searches by placeNode and placeNodeRange; reset does not clear it.
         */
        int score;
        
        /**
         * Predecessor on the cheapest path found in the current search; buildRoute and routeKey
         * follow it back to the start.
         */
        QueueItem parent;
        /**
         * Holds the data that ValueStore keeps for this item.
         */
        Object value;

        public void reset()
        {
            this.node    = null;
            this.cost    = Integer.MAX_VALUE;
            this.state   = MODE_NONE;
            this.parent  = null;
            this.flags = BOTH_FLAG;
            this.weight = 0;
            this.range = null;
            this.value = null;
        }

        public String toString()
        {
            return "QueueItem ["+rank+":"+position+"] "+ "costs: "+cost+" score: "+score;
        }
    }

    /**
     * Orders a committed node's edges. Edges with no search end go last, and edges whose far end
     * lies on a lower rank come before those on a higher one. Edges on the same side are ordered
     * by their route positions, rank by rank from the node outward, with higher positions first,
     * and when one route is a prefix of the other, the shorter route comes first. Route keys are
     * cached per edge.
     */
    final class PathComparator implements Comparator
    {
        private final Node2 pivot;
        private final int rank;
        private final Map itemsByNode;
        private final Map routeKeys = new HashMap();

        PathComparator(Node2 pivot, int rank, Map itemsByNode)
        {
            this.pivot = pivot;
            this.rank = rank;
            this.itemsByNode = itemsByNode;
        }
        
        public int compare(Object o1, Object o2)
        {
            Edge2 a = (Edge2)o1;
            Edge2 b = (Edge2)o2;

            Node2 na = a.opposite(pivot);
            Node2 nb = b.opposite(pivot);

            QueueItem qa = (QueueItem)itemsByNode.get(na);
            QueueItem qb = (QueueItem)itemsByNode.get(nb);

            if (qa == null) return qb == null ? 0: 1;
            if (qb == null) return -1;

            boolean topDown = qa.rank < rank;
            boolean topDown2 = qb.rank < rank;

            if (topDown != topDown2)
                return topDown ? -1: 1;
            
            // Sort based on the positions of the routes on each rank.
            int[] route1 = (int[])routeKeys.get(a);
            if (route1 == null) routeKeys.put(a, route1 = routeKey(a));
            
            int[] route2 = (int[])routeKeys.get(b);
            if (route2 == null) routeKeys.put(b, route2 = routeKey(b));

            int i = 0;
            for (; i < route1.length && i < route2.length; i++)
            {
                if (route1[i] == route2[i]) continue;
                return route2[i]-route1[i];
            }
            if (i < route1.length) return 1;
            if (i < route2.length) return -1;
            return 0;
        }

        private final int[] routeKey(Edge2 e)
        {
            Node2 other = e.opposite(pivot); 
            // The key has one entry per rank between the node and the far end, the far end's rank
            // included. For example, a node on rank 1 and an end on rank 4 give the positions on
            // ranks 2, 3 and 4, with the end's node position last, and the walk stops at the start
            // item because its parent is null.
            int[] result = new int[Math.abs(rankOf(pivot)-rankOf(other))];
            QueueItem item = (QueueItem)itemsByNode.get(e.opposite(pivot));
            int idx = result.length-1;
            // Walk backwards through the parent nodes
            while (item.parent != null)
            {
                result[idx] = item.position;
                item = item.parent;
                idx--;
            }
            
            return result;
        }
    }

    /**
     * get and set keep the object in the item's own value field, which reset clears.
     */
    final static class ValueStore implements IntNodeMap
    {
        public void set(Object item, Object value)
        {
            ((QueueItem)item).value = value;
        }
            
        public Object get(Object item)
        {
            return ((QueueItem)item).value;
        }
            
        public boolean getBool(Object v1)
        {
            return false;
        }

        public double getDouble(Object v1)
        {
            return 0.0;
        }

        public int getInt(Object v1)
        {
            return 0;
        }

        public void setBool(Object item, boolean value)
        {
        }

        public void setDouble(Object item, double value)
        {
        }

        public void setInt(Object item, int value)
        {
        }
    }

    public Object nodeAt(int idx)
    {
        return null;
    }

    public Object levelAt(int idx)
    {
        return null;
    }

    public Object edgeAt(int idx, int idx1)
    {
        return null;
    }
    
    public Object layerCount()
    {
        return null;
    }
    
    public Object routes()
    {
        return null;
    }
}
