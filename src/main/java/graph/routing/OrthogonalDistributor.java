/*
 * Moves vertical edge segments that sit on nearly the same x apart so they no longer overlap, and
 * writes each new x back into the edge's points. doLayout first runs the core. It then sweeps the
 * segments and node sides, sorted by x, and votes in a byte matrix on which of two overlapping
 * segments from different edges should come first, with two order nodes per edge. solveOrdering
 * reverses arcs that run against a topological finish order and ranks the nodes into topRanks and
 * bottomRanks. A second sweep groups segments that lie close in x and splits each group into
 * clusters whose y extents overlap. The nested Distributor then stacks each cluster against
 * obstacle profiles, using segmentComparator to break ties by rank. The graph, the ranks and
 * inSweep are shared between these steps, so the ordering pass must finish before either placement
 * sweep.
 */
package graph.routing;

import app.graph.algo.TopologicalOrder;
import app.geom.EdgeLayout;
import app.geom.EdgeLayoutCursor;
import app.geom.LayoutRange;
import app.geom.Point3;
import app.graph.layout.AbstractLayouter2;
import app.graph.layout.Bounds;
import app.graph.layout.Branch;
import app.graph.layout.Core;
import app.graph.layout.Graph2;
import app.graph.layout.GraphLayoutUtils;
import app.graph.layout.LayoutKeys;
import app.graph.layout.Port;
import app.graph.layout.PortConstraint;
import app.graph.model.BoolDataProvider;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.util.DefaultMap;
import app.graph.util.heap.MinPriorityQueue;
import app.graph.util.heap.NodeHeap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This stage optimizes the placement of edge segments on specific grid lines, that means it
 * distributes segments of multiple edges on the same grid line so that they do not overlap.
 * The algorithm tries to find the minimal space for each segment, so it creates a compact layout.
 */
public class OrthogonalDistributor extends AbstractLayouter2
{
    /**
     * The key used for the data provider that contains the edges whose segments
     * may be moved by this stage.
     */
    public final static Object AFFECTED_EDGES_KEY =
        "y.layout.router.OrthogonalSegmentDistributionStage.AFFECTED_EDGES";

    private static final double EPSILON = 0.001; // rounding precision for doubles
    /**
     * A segment joins the current group when its x is within this distance of the group's first
     * segment, not of the previous one. As the events are sorted, a group covers less than 5 units
     * of x.
     */
    private static final double SEGMENT_GAP = 5.0; // maximum distance of segments sharing a line
    /**
     * Widens only the west sides of nodes in sweepSegments. In placeIntervals it sets the length a
     * placed segment's y range needs before it is shrunk by 1 at each end.
     */
    private static final double NODE_MARGIN = 2.0; // node margin within which no segment can be placed
    
    private Graph2 graph; // the graph
    private boolean ignoreEndSegments; // in sweep ignore segments incident to a node
    /**
     * Tie-breaker the Distributor uses for bounds with identical extents. It reads topRanks and
     * bottomRanks, so it may only run after solveOrdering has filled them.
     */
    private Comparator segmentComparator;
    private int[] topRanks; // rank of each edge in the segment ordering
    private int[] bottomRanks; // rank of each reversed edge in the segment ordering
    private double minDistance = 10.0; // minimum distance between segments in the sweep
    private Object affectedEdgesKey = AFFECTED_EDGES_KEY; // key for the movable edges
    private boolean gridEnabled; // snap the segments to a grid
    private double gridSize = 10; // grid size used when distributing
    private double mainGridOffset; // grid offset used in the main sweep
    private double branchGridOffset; // grid offset used in the branch sweep
    private boolean inSweep; // flag indicating we are in the main sweep
    private boolean useLocalSearch = true;
    private boolean useSweep = true;
    
    /**
     * Creates a new instance of <code>OrthogonalDistributor</code>.
     */
    public OrthogonalDistributor()
    {
        // An Interval whose segment runs from a larger or equal y to a smaller y reads topRanks;
        // any other reads bottomRanks. This is the same test constrainOrder uses to pick the node
        // half. For example, edge 4 with start y 50 and end y 10 reads topRanks[4]. Only the sign
        // of the rank difference decides the sort.
        segmentComparator = new Comparator(){
            public int compare(Object o1, Object o2)
            {
                Interval c = (Interval)o1;
                EdgeLayout g = c.getSegment();
                boolean i = g.getStart().getY() >= g.getEnd().getY();
                Interval c1 = (Interval)o2;
                EdgeLayout g1 = c1.getSegment();
                boolean i1 = g1.getStart().getY() >= g1.getEnd().getY();
                return 
                (i ? topRanks[c.edge.index()] : bottomRanks[c.edge.index()]) - 
                (i1 ? topRanks[c1.edge.index()] : bottomRanks[c1.edge.index()]);
            }
        };
    }
    
    /**
     * Without a core every graph is accepted; with one, the core's answer decides.
     */
    public boolean canLayout( Graph2 input )
    {
        Core core = getCore();
        return ( core == null || core.canLayout( input ) );
    }

    /**
     * The core runs first, so every later step reads the layout the core produced. The order votes
     * come from the input and from the graph preBranch hands its core, and both go into one
     * matrix. solveOrdering must run before the two placement sweeps because segmentComparator
     * reads the ranks it stores.
     */
    public void doLayout( Graph2 input )
    {
        this.graph = input;
        if (getCore() != null) {
            getCore().doLayout( input );
        }

        // count is two order nodes per edge, one for each direction a segment can run. The array
        // holds the strict lower triangle of a count by count matrix, so cell (i, j) with j < i
        // sits at i*(i-1)/2 + j. With 3 edges count is 6 and there are 15 cells; with no edges the
        // array is empty.
        int count = input.edgeCount() * 2;
        final byte[] adjacencyMatrix = new byte[count * ( count - 1 ) / 2];
        assignSegmentOrder( input, adjacencyMatrix );
        // The core given to preBranch adds its votes to the same adjacencyMatrix the input pass
        // filled, so both passes feed a single ordering.
        Branch preBranch = new Branch( (byte) 3 );
        preBranch.setCore( new Core(){
            public boolean canLayout( Graph2 input )
            {
                return true;
            }

            public void doLayout( Graph2 input )
            {
                assignSegmentOrder( input, adjacencyMatrix );
            }
        } );
        preBranch.doLayout( input );

        // Turns the accumulated votes into topRanks and bottomRanks before any segment is moved.
        solveOrdering( adjacencyMatrix );

        // inSweep picks the grid offset in placeIntervals: mainGridOffset while this flag is set,
        // branchGridOffset for the branch sweep that follows.
        inSweep = true;
        sweepGraph( input );
        Branch postBranch = new Branch( (byte) 3 );
        inSweep = false;

        postBranch.setCore( new Core(){
            public boolean canLayout( Graph2 input )
            {
                return true;
            }

            public void doLayout( Graph2 input )
            {
                sweepGraph( input );
            }
        } );
        // The post branch sweep reuses the ranks solved above; no new ordering is computed for the
        // graph this branch supplies.
        postBranch.doLayout( input );
    }

    /**
     * Counts the pairwise order constraints of all segments into the adjacency matrix.
     *
     * @param input the graph to consider
     * @param adjacencyMatrix the adjacency matrix collecting the order constraints
     */
    private void assignSegmentOrder( final Graph2 input, final byte adjacencyMatrix[] )
    {
        // Segments and node sides go into one list sorted by x. At equal x, Event.compareTo puts
        // east sides first, then segments, then west sides.
        List list = collectSegmentList( input );
        list.addAll( collectEndpoints( input ) );
        Collections.sort( list );
        sweepPairConstraints( list, adjacencyMatrix );
    }

    private void sweepGraph( final Graph2 input )
    {
        // Rebuilds the event list from the layout of the graph it is given at call time, instead
        // of reusing an earlier list.
        List list = collectSegmentList( input );
        list.addAll( collectEndpoints( input ) );
        Collections.sort( list );
        sweepSegments( list );
    }

    /**
     * Walks the sorted events once. It collects segments whose x lies within SEGMENT_GAP of the
     * group's first segment. A segment farther away, or any node side, closes the group and hands
     * it to processSegmentGroup together with the index of the closing event, so computeFreeRanges
     * can look ahead from there. freeRanges starts at -Double.MAX_VALUE and gathers, per y range,
     * the x of the node sides and segments already passed.
     */
    private void sweepSegments( final List list )
    {
        List group = new ArrayList();
        double lastPos = -Double.MAX_VALUE;
        LayoutRange freeRanges = new LayoutRange( -Double.MAX_VALUE );
        for (int i = 0; i < list.size(); i++) {
            Event event = (Event)list.get( i );
            byte type = event.getType();
            if (type == Event.SEGMENT) {
                // lastPos changes only when a new group starts. For example, segments at x 100,
                // 103 and 106 make 100 and 103 one group, and 106 opens the next.
                if (Math.abs( event.getPosition() - lastPos ) < SEGMENT_GAP) {
                    group.add( event );
                } else {
                    if (group.size() > 0) {
                        // try to place the segments of the group
                        processSegmentGroup( group, freeRanges, i, list );
                    }
                    // processSegmentGroup has already cleared the group, so this segment starts a
                    // new one.
                    group.add( event );
                    lastPos = event.getPosition();
                }
            } else if (type == Event.WEST) {
                // A node side closes the open group before the side itself is recorded. lastPos is
                // not reset here, so a later segment within SEGMENT_GAP of the old group's first x
                // joins the now empty group.
                if (group.size() > 0) {
                    processSegmentGroup( group, freeRanges, i, list );
                }
                // West sides are recorded with their y extent widened by NODE_MARGIN above and
                // below; east sides, in the next branch, keep their exact extent.
                NodeEvent nodeEvent = (NodeEvent)event;
                // mark range as occupied
                freeRanges.set(
                        nodeEvent.getSide().getStart().getY() - NODE_MARGIN,
                        nodeEvent.getSide().getEnd().getY() + NODE_MARGIN, event.getPosition()
                );
            } else if (type == Event.EAST) {
                if (group.size() > 0) {
                    processSegmentGroup( group, freeRanges, i, list );
                }
                NodeEvent nodeEvent = (NodeEvent)event;
                // mark range as occupied
                freeRanges.set(
                        nodeEvent.getSide().getStart().getY(),
                        nodeEvent.getSide().getEnd().getY(), event.getPosition()
                );
            }
        }
        // handle last group if any
        processSegmentGroup( group, freeRanges, list.size(), list );
    }

    /**
     * Uses the same grouping as sweepSegments with three differences: a group needs at least two
     * segments to produce votes, the group is cleared here rather than in the callee, and node
     * sides only end a group without recording anything. Each group that qualifies goes to
     * constrainGroup, which adds to the shared byte matrix.
     */
    private void sweepPairConstraints( final List list, byte[] adjacencyMatrix )
    {
        List group = new ArrayList();
        double lastPos = -Double.MAX_VALUE;
        for (int i = 0; i < list.size(); i++) {
            Event event = (Event)list.get( i );
            byte type = event.getType();
            if (type == Event.SEGMENT) {
                if (Math.abs( event.getPosition() - lastPos ) < SEGMENT_GAP) {
                    group.add( event );
                } else {
                    if (group.size() > 1) {
                        constrainGroup( group, adjacencyMatrix );
                    }
                    group.clear();
                    group.add( event );
                    lastPos = event.getPosition();
                }
            } else if (type == Event.WEST) {
                if (group.size() > 1) {
                    constrainGroup( group, adjacencyMatrix );
                }
                group.clear();
            } else if (type == Event.EAST) {
                if (group.size() > 1) {
                    constrainGroup( group, adjacencyMatrix );
                }
                group.clear();
            }
        }
        if (group.size() > 1) {
            constrainGroup( group, adjacencyMatrix );
        }
        group.clear();
    }

    /**
     * Builds a directed graph in which node i stands for edge i in the top direction and node i +
     * edgeCount for the same edge in the bottom direction. A positive cell adds the arc i to j, a
     * negative cell adds j to i, and a zero cell adds nothing. The method then reverses arcs
     * against the finish order, numbers the nodes with a priority queue, and splits the numbers
     * into topRanks and bottomRanks.
     */
    private void solveOrdering( final byte[] adjacencyMatrix )
    {
        app.graph.model.Graph2 solutionGraph = new app.graph.model.Graph2();
        Node2[] nodes = new Node2[graph.edgeCount() * 2];
        for (int i = 0; i < graph.edgeCount() * 2; i++) {
            nodes[i] = solutionGraph.createNode();
        }
        for (int i = 1; i < graph.edgeCount() * 2; i++) {
            for (int j = 0; j < i; j++) {
                // For i = 4 and j = 1 the cell is 4*3/2 + 1 = 7, the same index updateOrderCount
                // writes for the pair (4, 1).
                byte direction = adjacencyMatrix[i * (i - 1) / 2 + j];
                if (direction > 0) {
                    solutionGraph.createEdge( nodes[i], nodes[j] );
                } else if (direction < 0) {
                    solutionGraph.createEdge( nodes[j], nodes[i] );
                }
            }
        }

        // start at sources and propagate new ranks
        int[] ranks = new int[solutionGraph.nodeCount()];
        int newRank = 1;
        // range equals the edge count, so a node's partner index is its index plus or minus range.
        // With 3 edges, node 1 pairs with node 4.
        int range = solutionGraph.nodeCount() / 2;
        boolean changes = true;
        // resolve cycles
        while (changes == true) {
            changes = false;
            // ranks is refilled by TopologicalOrder.finishOrder on every pass. The first arc, in
            // edge cursor order, whose source rank is below its target rank is reversed. So is the
            // arc getEdgeTo returns from the source's partner node to the target's partner node.
            // Only one such pair is handled per pass, and passes repeat until no arc is found.
            TopologicalOrder.finishOrder( solutionGraph, ranks );
            EdgeCursor ec = solutionGraph.edges();
            while (ec.ok()) {
                Edge2 edge = ec.edge();
                int sourceIndex = edge.source().index();
                int targetIndex = edge.target().index();
                if (ranks[sourceIndex] < ranks[targetIndex]) {
                    int currentSIndex = sourceIndex >= range ?
                            sourceIndex - range : sourceIndex + range;
                    int currentTIndex = targetIndex >= range ?
                            targetIndex - range : targetIndex + range;
                    solutionGraph.reverseEdge( edge );
                    solutionGraph.reverseEdge( nodes[currentSIndex].getEdgeTo( nodes[currentTIndex] ) );
                    changes = true;
                    break;
                }
                ec.next();
            }
        }
        // Min-heap over the solution graph's nodes; the priorities are the provisional ranks set
        // below.
        MinPriorityQueue queue = new NodeHeap( solutionGraph );
        ranks = new int[solutionGraph.nodeCount()];
        int[] degrees = new int[solutionGraph.nodeCount()];
        for (int i = 0; i < ranks.length; i++) {
            ranks[i] = 0;
        }
        // Sources enter the queue first. In this loop a source whose partner already has a rank r
        // enters with priority -r, which is ahead of every positive new rank; otherwise it takes
        // the next new rank. For example, if node 1 got rank 1, its partner node 4 (with 3 edges)
        // enters with priority -1. Every other node keeps its in-degree in degrees.
        for (int i = 0; i < nodes.length; i++) {
            Node2 node = nodes[i];
            if (node.inDegree() == 0) {
                int otherIndex = (i < range ? i + range : i - range);
                if (ranks[otherIndex] != 0) {
                    ranks[i] = -ranks[otherIndex];
                    queue.add( node, ranks[i] );
                } else {
                    ranks[i] = newRank;
                    queue.add( node, newRank++ );
                }
            } else {
                degrees[i] = node.inDegree();
            }
        }
        // Each popped node's provisional value is overwritten with its removal position, starting
        // at 1.
        int orderIndex = 1;
        while (!queue.isEmpty()) {
            Node2 node = queue.removeMin();
            ranks[node.index()] = orderIndex++;
            Edge2 outEdge = node.firstOutEdge();
            while (outEdge != null) {
                Node2 target = outEdge.target();
                // A target enters the queue once its last incoming arc is used up, that is, when
                // the count read before the decrement was 1. Its priority follows the same partner
                // rule as the sources. Unlike the source loop, a target that takes its partner's
                // negated rank does not store that value in ranks before it is popped.
                int appliedDegree = degrees[target.index()];
                degrees[target.index()]--;
                if (appliedDegree == 1) {
                    Node2 oNode = target.index() < range ?
                            nodes[target.index() + range] : nodes[target.index() - range];
                    if (ranks[oNode.index()] != 0) {
                        queue.add( target, -ranks[oNode.index()] );
                    } else {
                        ranks[target.index()] = newRank;
                        queue.add( target, newRank++ );
                    }
                }
                outEdge = outEdge.nextOutEdge();
            }
        }
        // negate the ranks
        for (int i = 0; i < ranks.length; i++) {
            // After negation the first popped node holds -1 and the second -2. In
            // segmentComparator the interval of the earlier node therefore compares greater and
            // sorts after the later one.
            ranks[i] = -ranks[i];
        }

        this.topRanks = new int[graph.edgeCount()];
        this.bottomRanks = new int[graph.edgeCount()];
        // The first edgeCount entries belong to the top nodes and the rest to the bottom nodes;
        // both arrays are indexed by edge index.
        System.arraycopy( ranks, 0, topRanks, 0, topRanks.length );
        System.arraycopy( ranks, topRanks.length, bottomRanks, 0, bottomRanks.length );
    }

    private BoolDataProvider getEdgeFilter( final Graph2 input )
    {
        // The fallback answers getBool by type alone: true for any Edge2 key and false for any
        // other key.
        BoolDataProvider result = input.getDataProvider( affectedEdgesKey );
        if (result == null) {
            result = new DefaultMap(){
                public boolean getBool( Object key )
                {
                    if (key instanceof Edge2) {
                        return true;
                    } 

                    return false;
                }
            };
        }
        return result;
    }

    /**
     * Handles one x group. With fewer than two segments nothing is distributed, and a single
     * segment is only recorded in freeRanges at its own x. Otherwise locked segments are recorded
     * as obstacles, and the unlocked ones are split into clusters whose y extents overlap by
     * sweeping their start and end points. Each cluster of two or more goes to placeIntervals with
     * a lookahead window 10 units wider at each end. Both paths clear the group before returning.
     */
    private void processSegmentGroup(
            List group, LayoutRange freeRanges, int index, List sweepList )
    {
        if (group.size() < 2) {
            if (group.size() > 0) {
                addIntervalRange( freeRanges, (Interval)group.get( 0 ) );
            }
            group.clear();
            return;
        }
         // sort the start and end points of the drawn orthogonal segments
        List endPoints = new ArrayList( group.size() * 2 );
        for (Iterator it = group.iterator(); it.hasNext();) {
            Interval interval = (Interval)it.next();
             // the interval may be locked due to routing with fixed points
            if (interval.isLocked()) {
                addIntervalRange( freeRanges, interval );
                continue;
            }
            // Despite the names, these are the segment's y coordinates: the segment keeps a fixed
            // x, and its y extent is what is tested for overlap.
            double leftX = interval.getSegment().getStart().getY();
            double rightX = interval.getSegment().getEnd().getY();
            if (leftX <= rightX) {
                endPoints.add( new EndpointEvent( Event.START, leftX, interval ) );
                endPoints.add( new EndpointEvent( Event.END, rightX, interval ) );
            } else {
                endPoints.add( new EndpointEvent( Event.START, rightX, interval ) );
                endPoints.add( new EndpointEvent( Event.END, leftX, interval ) );
            }
        }
        // At an equal coordinate END sorts before START, so segments that only touch, such as y
        // 0..10 and 10..20, fall into separate clusters.
        Collections.sort( endPoints );
        int counter = 0;
        double leftX = 0, rightX = 0;
        List subGroup = new ArrayList();
        for (Iterator it = endPoints.iterator(); it.hasNext();) {
            EndpointEvent event = (EndpointEvent)it.next();
            if (event.getType() == Event.END) {
                counter--;
                rightX = Math.max( event.getPosition(), rightX );
                // counter is the number of open intervals, and a cluster is complete when it drops
                // to zero. A cluster with a single unlocked segment is cleared without being
                // placed or recorded in freeRanges.
                if (counter == 0) {
                    if (subGroup.size() > 1) {
                        // rightX only grows, and because the events ascend it equals the current
                        // end. The window is the cluster's y span plus 10 on each side, so a
                        // cluster over y 20..60 searches 10..70.
                        placeIntervals(
                                subGroup,
                                freeRanges,
                                computeFreeRanges( index, sweepList, subGroup,
                                        leftX - 10, rightX + 10
                                )
                        );
                    }
                    subGroup.clear();
                }
            } else {
                // The first start after counter reached zero opens a new cluster and sets its
                // lower y.
                if (counter == 0) {
                    leftX = event.getPosition();
                } else {
                    leftX = Math.min( event.getPosition(), leftX );
                }
                counter++;
                subGroup.add( event.getInterval() );
            }
        }
        group.clear();
    }

    /**
     * Passes the segment's y extent, ordered low to high, to freeRanges.set with the segment's x.
     * Node sides are recorded the same way in sweepSegments.
     */
    private void addIntervalRange( LayoutRange freeRanges, Interval interval )
    {
        double leftX = interval.getSegment().getStart().getY();
        double rightX = interval.getSegment().getEnd().getY();
        freeRanges.set(
                Math.min( leftX, rightX ),
                Math.max( leftX, rightX ), interval.getSegment().getStart().getX()
        );
    }

    /**
     * Clusters a group the same way processSegmentGroup does, but it skips locked segments
     * entirely. For each overlapping cluster of two or more it counts pairwise order votes with
     * constrainOrder instead of placing anything.
     */
    private void constrainGroup( List group, byte[] adjacencyMatrix )
    {
        // sort the start and end points of the drawn orthogonal segments
        List endPoints = new ArrayList( group.size() * 2 );
        for (Iterator it = group.iterator(); it.hasNext();) {
            Interval interval = (Interval)it.next();
             // the interval may be locked due to routing with fixed points
            if (interval.isLocked()) {
                continue;
            }
            double leftX = interval.getSegment().getStart().getY();
            double rightX = interval.getSegment().getEnd().getY();
            if (leftX <= rightX) {
                endPoints.add( new EndpointEvent( Event.START, leftX, interval ) );
                endPoints.add( new EndpointEvent( Event.END, rightX, interval ) );
            } else {
                endPoints.add( new EndpointEvent( Event.START, rightX, interval ) );
                endPoints.add( new EndpointEvent( Event.END, leftX, interval ) );
            }
        }
        Collections.sort( endPoints );
        int counter = 0;
        double leftX = 0, rightX = 0;
        List subGroup = new ArrayList();
        for (Iterator it = endPoints.iterator(); it.hasNext();) {
            EndpointEvent event = (EndpointEvent)it.next();
            if (event.getType() == Event.END) {
                counter--;
                rightX = Math.max( event.getPosition(), rightX );
                if (counter == 0) {
                    if (subGroup.size() > 1) {
                        constrainOrder( subGroup, adjacencyMatrix );
                    }
                    subGroup.clear();
                }
            } else {
                if (counter == 0) {
                    leftX = event.getPosition();
                } else {
                    leftX = Math.min( event.getPosition(), leftX );
                }
                counter++;
                subGroup.add( event.getInterval() );
            }
        }
    }

    /**
     * Builds the lower map for one cluster. It scans the events from index onward, which lie at
     * equal or larger x. For each node side whose y span overlaps the window [minX, maxX], it
     * passes the overlap to setMin with that side's x; east sides are widened by 2 first. The scan
     * stops at the first event beyond a limit. index must be at least 1, because the event before
     * it sets that limit. The result starts at Double.MAX_VALUE.
     */
    private LayoutRange computeFreeRanges(
            int index, List sweepList, List group, double minX, double maxX
    )
    {
        int size = group.size();
        // minY stays at -Double.MAX_VALUE unless a cluster member is the first or last segment of
        // its edge. In that case it becomes the largest right side plus 1 among those end nodes,
        // and it replaces maxSearchY as the scan limit.
        double minY = -Double.MAX_VALUE;
        for (Iterator gIt = group.iterator(); gIt.hasNext();) {
            Interval interval = (Interval)gIt.next();
            Edge2 edge = interval.getEdge();
            // A segment at either end of its edge may not be moved left past the attached node's
            // right side plus 1: the source for the first segment, the target for the last.
            if (interval.isFirstSegment()) {
                Bounds bounds = ((Graph2)edge.getGraph()).getNodeLayout( edge.source() );
                minY = Math.max( minY, bounds.getX() + bounds.getWidth() + 1 );
            }
            if (interval.isLastSegment()) {
                Bounds bounds = ((Graph2)edge.getGraph()).getNodeLayout( edge.target() );
                minY = Math.max( minY, bounds.getX() + bounds.getWidth() + 1 );
            }
        }
        LayoutRange freeRanges = new LayoutRange( Double.MAX_VALUE );
        // Without end segments the scan reaches minDistance times one more than the cluster size
        // past the event before index. With minDistance 10, three segments and that event at x
        // 200, events up to x 240 are read.
        double maxSearchY = ((Event)sweepList.get( index - 1 )).getPosition() +
                getMinDistance() * (size + 1);
        double currentY = maxSearchY;
        for (int i = index; i < sweepList.size(); i++) {
            Event event = (Event)sweepList.get( i );
            // currentY ends as the x of the first event past the limit, or of the last event if
            // the list runs out. If index already equals the list size, the loop does not run and
            // currentY stays maxSearchY.
            currentY = event.getPosition();
            if (minY > -Double.MAX_VALUE) {
                if (currentY > minY) {
                    break;
                }
            } else {
                if (currentY > maxSearchY) {
                    break;
                }
            }
            byte type = event.getType();
            if (type != Event.SEGMENT) {
                if (type == Event.WEST) {
                    NodeEvent nEvent = (NodeEvent)event;
                    double minNX = nEvent.getSide().getStart().getY();
                    double maxNX = nEvent.getSide().getEnd().getY();
                    if ((maxNX > minX) && (minNX < maxX)) {
                        freeRanges.setMin(
                                Math.max( minX, minNX ),
                                Math.min( maxNX, maxX ), event.getPosition()
                        );
                    }
                } else if (type == Event.EAST) {
                    NodeEvent nEvent = (NodeEvent)event;
                    // Here east sides get a 2 unit margin and west sides none, the reverse of
                    // sweepSegments, which widens only west sides.
                    double minNX = nEvent.getSide().getStart().getY() - 2;
                    double maxNX = nEvent.getSide().getEnd().getY() + 2;
                    if ((maxNX > minX) && (minNX < maxX)) {
                        freeRanges.setMin(
                                Math.max( minNX, minX ),
                                Math.min( maxNX, maxX ), event.getPosition()
                        );
                    }
                }
            }
        }
        // The last setMin covers the window plus 20 on each side with the x where the scan
        // stopped, so that band gets a value even where no node side overlapped it.
        freeRanges.setMin( minX - 20, maxX + 20, currentY );

        return freeRanges;
    }

    /**
     * Runs the Distributor repeatedly on one cluster. The inner loop shrinks the spacing while any
     * shift remains, and with the grid on, the outer loop retries with half the grid step.
     * Positions are written back only when the last run's shift is at most EPSILON. Each moved
     * segment then gets its two end points set to the new x, and its y range is recorded in
     * freeRanges for later groups.
     */
    private void placeIntervals( List group, LayoutRange freeRanges, LayoutRange invalidRanges )
    {
        Distributor distributor = new Distributor();
        // With NaN as the default, getResultPosition reports NaN for segments that got no slot,
        // and the write-back loop skips them.
        distributor.setDefaultPosition( Double.NaN );
        distributor.setComparator( segmentComparator );
        if (gridEnabled) {
            distributor.setGridSize( gridSize );
            distributor.setGridOffset( inSweep ? mainGridOffset : branchGridOffset );
        }
        // currentDistance starts at gridSize even when the grid is off; it only steers the outer
        // loop, which requires gridEnabled.
        double currentDistance = gridSize;
        int iterations = 0;
        int localsearchCount = 0;
        do {
            // distance restarts at minDistance for each outer pass, but iterations is never reset.
            // After 21 inner runs, each further outer pass gets exactly one run.
            double distance = getMinDistance();
            do {
                distributor.reset();
                for (Iterator it = group.iterator(); it.hasNext();) {
                    Interval interval = (Interval)it.next();
                    EdgeLayout segment = interval.getSegment();
                    // The Bound's locked flag is the segment's break-point state, not
                    // Interval.isLocked. The Distributor therefore handles segments at a route
                    // end, and segments whose two preference flags differ, as locked bounds. The
                    // preference flags also become the Bound's fixed ends.
                    distributor.addLockedInterval(
                            interval, 0, distance,
                            segment.getStart().getY(),
                            interval.isStartPreferred(),
                            segment.getEnd().getY(),
                            interval.isEndPreferred(),
                            interval.isBreakPoint()
                    );
                }
                distributor.setLowerMap( invalidRanges );
                distributor.setUpperMap( freeRanges );
                distributor.distributeSlots();
                // Lowers the spacing by the shift spread over one more than the cluster size. With
                // minDistance 10, three segments and a total shift of 8, the next run uses 10 -
                // 8/4 = 8.
                distance -= distributor.getTotalShift() /
                        (group.size() + 1);
                iterations++;
            } while (useSweep &&
                    (distributor.getTotalShift() > EPSILON) &&
                    (distance > 0.1) && iterations <= 20);
            // With gridSize 10 the outer passes use steps of 10, 5, 2.5 and 1.25. The loop stops
            // once the halved value drops below 1, or earlier when no shift remains.
            currentDistance /= 2.0;
            distributor.setGridSize( currentDistance );
        } while (gridEnabled &&
                useLocalSearch &&
                (distributor.getTotalShift() > 0) &&
                (currentDistance >= 1.0) &&
                (localsearchCount <= 20)
        );

        // Any remaining shift discards the whole cluster's result, so all its segments keep their
        // old x.
        if (distributor.getTotalShift() > EPSILON) {
            return;
        }
        for (Iterator it = group.iterator(); it.hasNext();) {
            Interval interval = (Interval)it.next();
            double position = distributor.getResultPosition( interval );
            Edge2 edge = interval.getEdge();
            if (interval.isLocked() || Double.isNaN( position )) {
                continue;
            }
            DoublyLinkedList points = ((Graph2)edge.getGraph()).getPoints( edge );
            // The code treats the points at segmentIndex and segmentIndex + 1 as the two ends of
            // the segment. Both keep their y and take the new x, so the segment stays vertical
            // while its neighbouring segments change length.
            ListNode prev = points.nodeAt( interval.getSegmentIndex() );
            Point3 prevP = (Point3)prev.value();
            ListNode next = points.nodeAt( interval.getSegmentIndex() + 1 );
            Point3 nextP = (Point3)next.value();
            prevP = new Point3( position, prevP.y );
            nextP = new Point3( position, nextP.y );
            double low =
                    Math.min( prevP.y, nextP.y );
            double upp =
                    Math.max( prevP.y, nextP.y );
            // The recorded y range is shrunk by 1 at each end only when it is longer than 2 *
            // NODE_MARGIN. For example, y 10..30 is recorded as 11..29, while 10..13 stays as it
            // is.
            if (low + NODE_MARGIN < upp - NODE_MARGIN) {
                low += 1;
                upp -= 1;
            }
            freeRanges.setMax( low, upp, position );
            prev.setValue( prevP );
            next.setValue( nextP );
            graph.setPoints( edge, points );
        }
        distributor.reset();
    }

    /**
     * Uses a throwaway Distributor only to build and classify Bounds for the cluster; nothing is
     * placed. Each pair of bounds from different edges gets one vote for the segments' own
     * directions. It also gets a mirrored vote with both directions flipped and the sign reversed,
     * so the top and bottom node pairs receive opposite votes.
     */
    private void constrainOrder( List group, byte[] adjacencyMatrix )
    {
        Distributor distributor = new Distributor();
        Distributor.Bound[] bounds = new Distributor.Bound[group.size()];
        int i = 0;
        for (Iterator it = group.iterator(); it.hasNext();) {
            Interval interval = (Interval)it.next();
            EdgeLayout segment = interval.getSegment();
            // The preference flags become the bound's fixed ends, so they decide its type and
            // thereby which comparator branch orders the pair. The spacing of 10 plays no part in
            // the comparison.
            bounds[i] = distributor.addInterval(
                    interval, 0, 10,
                    segment.getStart().getY(),
                    interval.isStartPreferred(),
                    segment.getEnd().getY(),
                    interval.isEndPreferred()
            );
            i++;
        }
        // No fallback is given, so two bounds of the same type and identical extent compare as 0
        // and add no vote.
        Comparator comparator = new Distributor.IntervalComparator( null );
        int edgeCount = graph.edgeCount();
        for (int j = 0; j < bounds.length; j++) {
            Distributor.Bound bound = bounds[j];
            for (int k = j + 1; k < bounds.length; k++) {
                Distributor.Bound n_bound = bounds[k];
                int tN = ((Interval)bound.getKey()).edge.index();
                int bN = ((Interval)n_bound.getKey()).edge.index();
                if (tN != bN) {
                    // For bounds of different types the result is the difference of the type
                    // codes, for example 2 for WEST against BOTH; updateOrderCount uses only its
                    // sign.
                    int orientation = comparator.compare( bound, n_bound );
                    EdgeLayout segment = ((Interval)bound.getKey()).getSegment();
                    // A flag is true for a segment running from a larger or equal y to a smaller
                    // y, the same test segmentComparator uses to choose topRanks.
                    boolean tFlag = segment.getStart().getY() >= segment.getEnd().getY();
                    segment = ((Interval)n_bound.getKey()).getSegment();
                    boolean bFlag = segment.getStart().getY() >= segment.getEnd().getY();
                    // For two NONE bounds the interval comparator's answer is reversed before it
                    // is counted.
                    if ((bound.type == Distributor.Bound.NONE) &&
                            (n_bound.type == Distributor.Bound.NONE)) {
                        orientation = -orientation;
                    }
                    updateOrderCount(
                            tN, bN, tFlag, bFlag, edgeCount,
                            orientation, adjacencyMatrix
                    );
                    updateOrderCount(
                            tN, bN, !tFlag, !bFlag, edgeCount,
                            -orientation, adjacencyMatrix
                    );
                }
            }
        }
    }

    /**
     * Updates the value within the adjacency matrix.
     */
    private void updateOrderCount(
            int first,
            int second,
            boolean firstFlag,
            boolean secondFlag,
            int edgeCount,
            int orientation,
            byte adjacencyMatrix[]
    )
    {
        // A segment whose flag is false uses the second half of the order nodes, offset by
        // edgeCount.
        if (!firstFlag) {
            first += edgeCount;
        }
        if (!secondFlag) {
            second += edgeCount;
        }
        // Normalises the pair so first is the larger index, flipping the vote's sign along with
        // it. For example, first 3, second 5 and orientation +1 become first 5, second 3 and -1,
        // so cell 5*4/2 + 3 = 13 is decremented. solveOrdering reads that as an arc from node 3 to
        // node 5. constrainOrder passes only different edges, so first and second never coincide.
        if (first < second) {
            int temp = second;
            second = first;
            first = temp;
            orientation = -orientation;
        }
        if (orientation != 0) {
            // Same lower-triangle layout as the allocation in doLayout: first is the larger
            // index, so the cell is first * (first - 1) / 2 + second.
            int index = first * (first - 1) / 2 + second;
            byte result = adjacencyMatrix[index];
            if (orientation > 0) {
                // Votes saturate at 127 and -128 instead of wrapping around, so a heavily voted
                // pair keeps its sign.
                if (result < Byte.MAX_VALUE) {
                    adjacencyMatrix[index] = (byte)(result + 1);
                }
            } else {
                if (result > Byte.MIN_VALUE) {
                    adjacencyMatrix[index] = (byte)(result - 1);
                }
            }
        }
    }

    /**
     * For each node create an event for its east and its west side.
     */
    private List collectEndpoints( Graph2 input )
    {
        List list = new ArrayList( input.nodeCount() * 2 );
        for (NodeCursor nc = input.nodes(); nc.ok(); nc.next()) {
            Node2 node = nc.node();
            // The two events take the x of the node's right and left side as their positions;
            // sorting later interleaves them with the segments.
            list.add( new NodeEvent( node, NodeEvent.SIDE_EAST ) );
            list.add( new NodeEvent( node, NodeEvent.SIDE_WEST ) );
        }

        return list;
    }

    /**
     * For each vertical edge segment an {@link Interval} is created and
     * collected in the returned list.
     */
    private List collectSegmentList( final Graph2 input )
    {
        final BoolDataProvider edgeFilter = getEdgeFilter( input );
        List list = new ArrayList();
        final BoolDataProvider sourceKeys = input.getDataProvider( LayoutKeys.SOURCE_PORT_KEY );
        final BoolDataProvider targetKeys = input.getDataProvider( LayoutKeys.TARGET_PORT_KEY );
        final BoolDataProvider sourceConstraints =
                input.getDataProvider( PortConstraint.SOURCE_CONSTRAINT_KEY );
        final BoolDataProvider targetConstraints =
                input.getDataProvider( PortConstraint.TARGET_CONSTRAINT_KEY );
        for (NodeCursor nc = input.nodes(); nc.ok(); nc.next()) {
            Node2 node = nc.node();
            for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
                Edge2 edge = ec.edge();
                int count = 0;
                // lastIndex is the route size minus 2, which the code uses as the index of the
                // final segment. count numbers every segment of the route, vertical or not, so an
                // Interval's index matches its place in the route.
                int lastIndex = GraphLayoutUtils.computeEdgeRoute( input, edge ).size() - 2;
                for (EdgeLayoutCursor elc = GraphLayoutUtils.computeEdgeRoute( input, edge ).segments(); elc.ok(); elc.next()) {
                    EdgeLayout part = elc.segment();
                    boolean isLocked = false;
                    // The checks are exclusive and run in this order: an edge outside the filter,
                    // then end segments when ignoreEndSegments is set, then port rules for the
                    // first segment, then for the last. A route with a single segment has count 0
                    // equal to lastIndex, so only its source side is checked.
                    if (!edgeFilter.getBool( edge )) {
                         // not in the pre-selected set
                        isLocked = true;
                    } else if (ignoreEndSegments &&
                            (count == 0 || count + 1 == elc.size())) {
                         // ignore end segments
                        isLocked = true;
                    } else if (count == 0) {
                        // the first segment of the edge
                        isLocked =
                                hasFixedPort( edge, sourceKeys )
                                || hasPortOffset( input, edge, sourceConstraints, true );
                    } else if (count == lastIndex) {
                         // the last segment of the edge
                        isLocked =
                                hasFixedPort( edge, targetKeys )
                                || hasPortOffset( input, edge, targetConstraints, false );
                    }

                    // Only segments whose start and end x differ by less than EPSILON become
                    // Intervals; the sweep then groups them by that x.
                    if (Math.abs(
                            part.getStart().getX() -
                            part.getEnd().getX()
                    ) < EPSILON) {
                        list.add(
                                new Interval( Event.SEGMENT, part, edge, isLocked, count,
                                        count == 0, count == lastIndex
                                )
                        );
                    }
                    count++;
                }
            }
        }

        return list;
    }

    /**
     * Returns true as soon as one absolute constraint places the port at the node center plus the
     * constraint's offset and the edge's actual end point differs from that spot by more than
     * EPSILON in both x and y. A point that is off in only one axis does not count. Constraints
     * that are not absolute are ignored, and a null provider or a null list gives false.
     */
    private boolean hasPortOffset(
            Graph2 input,
            Edge2 edge,
            BoolDataProvider portConstraints,
            boolean source )
    {
        if (portConstraints != null) {
            List constraints = (List)portConstraints.get( edge );
            if (constraints == null) {
                return false;
            }
            for (Iterator cit = constraints.iterator(); cit.hasNext();) {
                PortConstraint portConstraint = (PortConstraint)cit.next();
                if (portConstraint.isAbsolute()) {
                    Bounds nodeBounds;
                    Point3 point;
                    if (source) {
                        nodeBounds = input.getNodeLayout( edge.source() );
                        point = input.getSourcePoint( edge );
                    } else {
                        nodeBounds = input.getNodeLayout( edge.target() );
                        point = input.getTargetPoint( edge );
                    }
                    // For a node at (0, 0) of size 40 by 20 and an offset of (5, -10), the
                    // expected port is (25, 0).
                    double x = nodeBounds.getX() + 0.5 * nodeBounds.getWidth() +
                            portConstraint.getX();
                    double y = nodeBounds.getY() + 0.5 * nodeBounds.getHeight() +
                            portConstraint.getY();
                    if (Math.abs( x - point.getX() ) > EPSILON &&
                            Math.abs( y - point.getY() ) > EPSILON) {
                         // we have a port offset
                        return true;
                    } 
                } 
            }
        }
        return false;
    }

    private boolean hasFixedPort( Edge2 edge, BoolDataProvider portKeys )
    {
        if (portKeys != null) {
            // The provider's value is read as a Port; a null provider or a null value counts as
            // not fixed.
            Port port = (Port)portKeys.get( edge );
            if (port != null && port.isFixed()) {
                return true;
            } 
        }
        return false;
    }

    /**
     * Specifies the key of the {@link BoolDataProvider} that contains the edges whose positions
     * are to be changed by this distributor.
     * If no data provider is registered for the key, all edges are changed.
     */
    public void setAffectedEdgesKey( Object affectedEdgesKey )
    {
        this.affectedEdgesKey = affectedEdgesKey;
    }

    /**
     * Returns the key of the {@link BoolDataProvider} that contains the edges whose positions
     * are to be changed by this distributor.
     */
    public Object getAffectedEdgesKey()
    {
        return affectedEdgesKey;
    }

    /**
     * Whether the minimum distance is reduced repeatedly while segments still have to be shifted.
     * Default value is <code>true</code>.
     */
    public boolean isUseSweep()
    {
        return useSweep;
    }

    /**
     * Specifies whether the minimum distance is reduced repeatedly while segments still have to
     * be shifted.
     * @see #isUseSweep()
     */
    public void setUseSweep( boolean useSweep )
    {
        this.useSweep = useSweep;
    }

    /**
     * Whether the grid size is halved repeatedly while segments still have to be shifted.
     * Default value is <code>true</code>.
     */
    public boolean isUseLocalSearch()
    {
        return useLocalSearch;
    }

    /**
     * Specifies whether the grid size is halved repeatedly while segments still have to be
     * shifted.
     * @see #isUseLocalSearch()
     */
    public void setUseLocalSearch( boolean useLocalSearch )
    {
        this.useLocalSearch = useLocalSearch;
    }

    /**
     * Whether the segments are placed on a grid.
     * Default value is <code>false</code>.
     */
    public boolean isGridEnabled()
    {
        return gridEnabled;
    }

    /**
     * Specifies whether the segments are placed on a grid.
     * @see #isGridEnabled()
     */
    public void setGridEnabled( boolean gridEnabled )
    {
        this.gridEnabled = gridEnabled;
    }

    /**
     * Returns the grid size used when the segments are placed on a grid.
     * Default value is 10.
     */
    public double getGridSize()
    {
        return gridSize;
    }

    /**
     * Sets the grid size used when the segments are placed on a grid.
     *
     * @see #getGridSize()
     */
    public void setGridSize( double gridSize )
    {
        this.gridSize = gridSize;
    }

    /**
     * Sets the grid offsets used in the main sweep and in the branch sweep.
     * @see #isGridEnabled()
     */
    public void setGridOffsets( double mainGridOffset, double branchGridOffset )
    {
        this.mainGridOffset = mainGridOffset;
        this.branchGridOffset = branchGridOffset;
    }

    /**
     * Returns the grid offset used in the main sweep.
     *
     * @see #isGridEnabled()
     */
    public double getMainGridOffset()
    {
        return mainGridOffset;
    }

    /**
     * Returns the grid offset used in the branch sweep.
     *
     * @see #isGridEnabled()
     */
    public double getBranchGridOffset()
    {
        return branchGridOffset;
    }

    /**
     * Whether the segments adjacent to the nodes should be ignored. Default
     * value is <code>false</code>.
     */
    public boolean isIgnoreEndSegments()
    {
        return ignoreEndSegments;
    }

    /**
     * Specifies whether the segments adjacent to the nodes should be ignored.
     *
     * @see #isIgnoreEndSegments()
     */
    public void setIgnoreEndSegments( boolean ignoreEndSegments )
    {
        this.ignoreEndSegments = ignoreEndSegments;
    }

    /**
     * Returns the minimum distance between the centers of placed segments.
     * Default is 10.
     */
    public double getMinDistance()
    {
        return minDistance;
    }

    /**
     * Sets the minimum distance between the centers of placed segments.
     *
     * @see #getMinDistance()
     */
    public void setMinDistance( double minDistance )
    {
        this.minDistance = minDistance;
    }

    /**
     * This class is responsible for distributing the slots to
     * keep the order and to prevent intersections.
     */
    static class Distributor
    {
        /**
         * Largest position placeInterval has produced since the last reset, which sets it to -1.
         */
        private double maxPosition;
        /**
         * buildBoundaries uses lowerLimit as the height of upper spans where the map gives
         * -Double.MAX_VALUE, and -upperLimit as the height of lower spans where the map gives
         * Double.MAX_VALUE.
         */
        private double lowerLimit = -Double.MAX_VALUE;
        private double upperLimit = Double.MAX_VALUE;
        private double defaultSpacing = 10.0d;
        /**
         * groupByKey maps a group key to its child list, groups keeps those lists for
         * createGroupBounds, and groupOfKey maps each child key back to its list so findBound can
         * reach the group's Bound.
         */
        private Map groupByKey = new HashMap();
        private List groups = new ArrayList();
        private Map groupOfKey = new HashMap();
        /**
         * Holds the keys passed to addInterval, plus the child keys createGroupBounds adds.
         */
        private Set registeredKeys = new HashSet();
        /**
         * The two maps are read by buildBoundaries. reset leaves them in place, so callers set
         * them before each run, as placeIntervals does.
         */
        private LayoutRange lowerMap;
        private LayoutRange upperMap;
        private double defaultPosition;
        private double initialSpacing = 10.0d;
        /**
         * When set, placeInterval gives bounds shorter than snapGap a NaN position instead of a
         * slot.
         */
        private boolean snapToGrid = true;
        /**
         * Distance within which placeInterval treats a neighbouring span as touching the new one.
         */
        private double minGap = 1.0d;
        private double snapGap = 0.5d;
        /**
         * Largest shift measured since the last reset; placeIntervals accepts a run only when it
         * is at most EPSILON.
         */
        private double totalShift;
        /**
         * Spacing given to every span buildBoundaries creates; reset sets it back to 0.
         */
        private double boundaryOffset;
        private Comparator comparator;
        /**
         * A value of 0 or less turns off rounding to the grid in placeInterval.
         */
        private double gridSize;
        private double gridOffset;

        public double getGridSize()
        {
            return gridSize;
        }

        /**
         * Sets the gridSize to <tt>gridSize</tt>. A value greater than zero snaps the
         * positions to the grid.
         *
         * @param gridSize the gridSize to set
         */
        public void setGridSize( double gridSize )
        {
            this.gridSize = gridSize;
        }

        public double getGridOffset()
        {
            return gridOffset;
        }

        public void setGridOffset( double gridOffset )
        {
            this.gridOffset = gridOffset;
        }

        private static final boolean VERIFY_ORDER = false;

        /**
         * Creates a new instance of <code>Distributor</code>.
         */
        public Distributor()
        {
            // Creates the key map and the two side lists, which are declared near the end of the
            // class; the other collections are initialised where they are declared.
            boundsByKey = new HashMap( 11 );
            leftBounds = new ArrayList( 62 );
            rightBounds = new ArrayList( 62 );
        }

        public Comparator getComparator()
        {
            return comparator;
        }

        /**
         * Sets the comparator to be used by this distributor. Intervals are first of all sorted by
         * type and by their coordinates; this comparator decides between intervals with equal
         * coordinates.
         *
         * @param comparator the comparator to set
         */
        public void setComparator( Comparator comparator )
        {
            this.comparator = comparator;
        }

        void setLowerLimit( double lowerLimit )
        {
            this.lowerLimit = lowerLimit;
        }

        /**
         * Must be called before this object can be used again.
         */
        public void reset()
        {
            // Clears only per-run state. Maps, limits, grid settings, comparator and default
            // position are kept. Bounds are appended to leftBounds and rightBounds on every
            // registration, so skipping reset between runs would place the stale bounds again.
            totalShift = 0.0;
            registeredKeys.clear();
            groupOfKey.clear();
            groups.clear();
            groupByKey.clear();
            boundsByKey.clear();
            leftBounds.clear();
            rightBounds.clear();
            boundaryOffset = 0;
            maxPosition = -1.0;
        }

        /**
         * Sets the value returned for a key whose interval got no position.
         */
        public void setDefaultPosition( double defaultPosition )
        {
            this.defaultPosition = defaultPosition;
        }

        /**
         * Returns the value returned for a key whose interval got no position.
         *
         * @see #setDefaultPosition(double)
         */
        public double getDefaultPosition()
        {
            return defaultPosition;
        }

        /**
         * Sets the spacing of the boundary spans built from the maps.
         */
        public void setBoundaryOffset( double boundaryOffset )
        {
            this.boundaryOffset = boundaryOffset;
        }

        public double getBoundaryOffset()
        {
            return boundaryOffset;
        }

        /**
         * Sets the map of ranges below the axis.
         *
         * @see #getLowerMap()
         */
        public void setLowerMap( LayoutRange map )
        {
            this.lowerMap = map;
        }

        /**
         * Sets the map of ranges above the axis.
         *
         * @see #getUpperMap()
         */
        public void setUpperMap( LayoutRange map )
        {
            this.upperMap = map;
        }

        /**
         * Returns the map set to {@link #setLowerMap(LayoutRange)}.
         */
        public LayoutRange getLowerMap()
        {
            return lowerMap;
        }

        /**
         * Returns the map set to {@link #setUpperMap(LayoutRange)}.
         */
        public LayoutRange getUpperMap()
        {
            return upperMap;
        }

        /**
         * Registers a new interval with zero width and the default spacing. Calls
         * {@link #addInterval(Object, double, double, double, boolean, double, boolean)}.
         *
         * @param key the key to identify and access the interval
         * @param startX the start x coordinate of the interval
         * @param leftFixed the fixed-state of the left end point
         * @param endX the end x coordinate of the interval
         * @param rightFixed the fixed-state of the right end point of the interval
         *
         * @see #addInterval(Object, double, double, double, boolean, double, boolean)
         */
        public void addDefaultInterval(
                Object key,
                double startX, boolean leftFixed,
                double endX, boolean rightFixed
        )
        {
            addInterval(
                    key, 0.0d, defaultSpacing, startX, leftFixed, endX, rightFixed
            );
        }

        /**
         * Registers a new interval and sets its locked state. Calls
         * {@link #addInterval(Object, double, double, double, boolean, double, boolean)}.
         *
         * @param key the key to identify and access the interval
         * @param width the width of the interval to be placed
         * @param spacing the spacing of the interval to others
         * @param startX the start x coordinate of the interval
         * @param leftFixed the fixed-state of the left end point
         * @param endX the end x coordinate of the interval
         * @param rightFixed the fixed-state of the right end point of the interval
         * @param locked the locked state of the created {@link Bound}
         *
         * @see #addInterval(Object, double, double, double, boolean, double, boolean)
         */
        public Bound addLockedInterval(
                Object key,
                double width, double spacing, double startX,
                boolean leftFixed, double endX, boolean rightFixed,
                boolean locked
        )
        {
            // The flag overrides the locked state the constructor derived from the end types; a
            // BOTH bound, for example, starts unlocked but can be locked here.
            Bound bound = addInterval(
                    key, width, spacing, startX, leftFixed, endX, rightFixed
            );
            bound.setLockedFlag( locked );
            return bound;
        }

        /**
         * Registers a new interval.
         *
         * @param key the key to identify and access the interval
         * @param width the width of the interval to be placed
         * @param spacing the spacing of the interval to others
         * @param startX the start x coordinate of the interval
         * @param leftFixed the fixed-state of the left end point
         * @param endX the end x coordinate of the interval
         * @param rightFixed the fixed-state of the right end point of the interval
         *
         * @return the created {@link Bound}
         */
        public Bound addInterval(
                Object key,
                double width,
                double spacing,
                double startX,
                boolean leftFixed,
                double endX,
                boolean rightFixed
        )
        {
            // Coordinates are put in ascending order before Bound.create, and the fixed flags are
            // swapped with them, so the bound's type describes its lower and upper ends.
            Bound bound;
            if (startX > endX) {
                bound = Bound.create(
                        key, width, spacing, endX, rightFixed, startX, leftFixed
                );
            } else {
                bound = Bound.create(
                        key, width, spacing, startX, leftFixed, endX, rightFixed
                );
            }
            // A repeated key replaces the map entry but leaves the earlier bound in its side list.
            // NONE bounds go to leftBounds and every other type to rightBounds.
            boundsByKey.put( key, bound );
            if (bound.type == Bound.NONE) {
                leftBounds.add( bound );
            } else {
                rightBounds.add( bound );
            }
            registeredKeys.add( key );
            return bound;
        }

        /**
         * Adds a group of related objects. This means their distribution has the same position and
         * no order. Uses zero width and the default spacing.
         *
         * @param childKey the key of the child in the group
         * @param groupKey the key of the group
         * @param startX the start point
         * @param childFixed denotes whether the child is fix
         * @param endX the end point
         * @param fixed whether the end point is fix
         *
         * @return the created {@link Bound}
         */
        public Bound addGroupedInterval(
                Object childKey,
                Object groupKey,
                double startX,
                boolean childFixed,
                double endX,
                boolean fixed
        )
        {
            return addToGroup(
                    childKey, groupKey, 0.0d, defaultSpacing, startX, childFixed,
                    endX, fixed
            );
        }

        /**
         * Adds a group of related objects. This means their distribution has
         * the same position and no order.
         *
         * @param childKey the key of the child in the group
         * @param groupKey the key of the group
         * @param width the child width
         * @param spacing the spacing of the child to others
         * @param startX the start point
         * @param childFixed denotes whether the child is fix
         * @param endX the end point
         * @param fixed whether the end point is fix
         *
         * @return the created {@link Bound}
         */
        public Bound addToGroup(
                Object childKey,
                Object groupKey,
                double width,
                double spacing,
                double startX,
                boolean childFixed,
                double endX,
                boolean fixed
        )
        {
            // Group children never enter boundsByKey, leftBounds or rightBounds. They take part
            // only through the single group Bound that createGroupBounds builds during
            // computeBounds. The first child under a new group key creates the list.
            DoublyLinkedList children = (DoublyLinkedList)groupByKey.get( groupKey );
            if (children == null) {
                children = new DoublyLinkedList();
                groupByKey.put( groupKey, children );
                groups.add( children );
            }
            Bound bound =
                    Bound.create(
                            childKey, width, spacing, startX, childFixed, endX, fixed
                    );
            children.add( bound );
            groupOfKey.put( childKey, children );
            return bound;
        }

        /**
         * Returns the registered interval keys. This includes the group keys and the individual
         * keys.
         *
         * @return an <code>Iterator</code> over all registered keys
         */
        public Iterator iterateKeys()
        {
            // Child keys of groups appear only after computeBounds has run createGroupBounds.
            return registeredKeys.iterator();
        }

        /**
         * Returns whether the specified key is registered with this slot distributor.
         *
         * @param key the interval key to search for
         *
         * @return <code>true</code> if the key is registered, <code>false</code> otherwise
         */
        public boolean containsKey( Object key )
        {
            return registeredKeys.contains( key );
        }

        /**
         * Returns whether this distributor has a bound for the given group key.
         *
         * @param groupKey the interval key to search for
         *
         * @return <code>true</code> if this distributor has a bound for
         * the specified key or false otherwise
         */
        public boolean hasBoundFor( Object groupKey )
        {
            // groupByKey yields the child list, which becomes a key of boundsByKey only when
            // createGroupBounds runs. So this is false before computeBounds, even for a known
            // group.
            Object key = groupByKey.get( groupKey );
            return key != null && boundsByKey.containsKey( key );
        }

        /**
         * Builds the map of free ranges for a correct distribution of the slots.
         */
        public void computeBounds()
        {
            // The order matters. Group bounds are appended to the side lists first. Then minStart
            // and maxEnd are taken over all bounds, and the arrays are sorted with
            // IntervalComparator. Finally buildBoundaries uses minStart and maxEnd for its edge
            // spans. A second call without reset appends the group bounds again.
            if (groupByKey.size() > 0) {
                createGroupBounds();
            }
            sortedLeft = new Bound[leftBounds.size()];
            sortedRight = new Bound[rightBounds.size()];
            // determine maximum extends
            minStart = Double.MAX_VALUE;
            maxEnd = -Double.MAX_VALUE;
            Bound bound;
            for (int i = leftBounds.size() - 1; i >= 0; i--) {
                bound = (Bound)leftBounds.get( i );
                maxEnd = Math.max( maxEnd, bound.maxCoord );
                minStart = Math.min( minStart, bound.minCoord );
                sortedLeft[i] = bound;
            }
            for (int i = rightBounds.size() - 1; i >= 0; i--) {
                bound = (Bound)rightBounds.get( i );
                maxEnd = Math.max( maxEnd, bound.maxCoord );
                minStart = Math.min( minStart, bound.minCoord );
                sortedRight[i] = bound;
            }

            boundComparator = new IntervalComparator( comparator );
            Arrays.sort( sortedLeft, boundComparator );
            Arrays.sort( sortedRight, boundComparator );
            buildBoundaries();
        }

        /**
         * Checks every pair i <= j, which is quadratic in the array length, and throws
         * InternalError on the first pair that compares out of order.
         */
        private void verifySorted( Object[] ary, Comparator comparator )
        {
            for (int i = 0; i < ary.length; i++) {
                Object element = ary[i];
                for (int j = i; j < ary.length; j++) {
                    Object n_element = ary[j];
                    if (comparator.compare( element, n_element ) > 0) {
                        throw new InternalError( "WooHaa!" );
                    }
                }
            }
        }

        /**
         * Turns the two maps into span lists in map order; a Span's position is the height in
         * effect from its start. Lower spans store the negated map value, with Double.MAX_VALUE
         * becoming -upperLimit. Upper spans keep the map value, with -Double.MAX_VALUE becoming
         * lowerLimit. Spans at minStart and maxEnd are added where the map starts after or ends
         * before the bounds' extent. With no map, the list holds just those two spans.
         */
        private void buildBoundaries()
        {
            lowerSpans = new DoublyLinkedList();
            if (lowerMap != null) {
                LayoutRange.Entry entry = lowerMap.first();
                if (lowerMap.position( entry ) > minStart) {
                    lowerSpans.addFirst(
                            new Span( minStart, -upperLimit,
                                      0.0, boundaryOffset, false
                            )
                    );
                }
                for (entry = lowerMap.first(); entry != null; entry = lowerMap.next( entry )) {
                    double nextKey = lowerMap.value( entry );
                    double key = lowerMap.position( entry );
                    if (nextKey == Double.MAX_VALUE) {
                        nextKey = -upperLimit;
                    } else {
                        nextKey = -nextKey;
                    }
                    lowerSpans.addLast(
                            new Span(
                                    key, nextKey, 0.0, boundaryOffset, false
                            )
                    );
                }
                entry = lowerMap.last();
                if (lowerMap.position( entry ) < maxEnd) {
                    lowerSpans.addLast(
                            new Span( maxEnd, -upperLimit,
                                      0.0, boundaryOffset, false
                            )
                    );
                }
            } else {
                lowerSpans.addFirst(
                        new Span(
                                minStart, -upperLimit,
                                0.0, boundaryOffset, false
                        )
                );
                lowerSpans.addLast(
                        new Span( maxEnd, -upperLimit,
                                  0.0, boundaryOffset, false
                        )
                );
            }
            upperSpans = new DoublyLinkedList();
            if (upperMap != null) {
                LayoutRange.Entry entry = upperMap.first();
                if (upperMap.position( entry ) > minStart) {
                    upperSpans.addFirst(
                            new Span(
                                    minStart, lowerLimit,
                                    0.0, boundaryOffset, false
                            )
                    );
                }
                for (entry = upperMap.first(); entry != null; entry = upperMap.next( entry )) {
                    double nextKey = upperMap.value( entry );
                    double key = upperMap.position( entry );
                    if (nextKey == -Double.MAX_VALUE) {
                        nextKey = lowerLimit;
                    }
                    upperSpans.addLast(
                            new Span(
                                    key, nextKey, 0.0, boundaryOffset, false
                            )
                    );
                }
                entry = upperMap.last();
                if (upperMap.position( entry ) < maxEnd) {
                    upperSpans.addLast(
                            new Span( maxEnd, lowerLimit,
                                      0.0, boundaryOffset, true
                            )
                    );
                }
            } else {
                upperSpans.addFirst(
                        new Span(
                                minStart, lowerLimit,
                                0.0, boundaryOffset, true
                        )
                );
                upperSpans.addLast(
                        new Span( maxEnd, lowerLimit,
                                  0.0, boundaryOffset, true
                        )
                );
            }
        }

        /**
         * Walks two span lists together, always advancing the list whose next span starts first.
         * It keeps the largest value of the required spacing minus the gap between a span of aList
         * and the negated span of bList aligned with it, and returns that value negated. If either
         * list is empty it returns Double.MAX_VALUE.
         */
        private double overlapAmount( DoublyLinkedList aList, DoublyLinkedList bList )
        {
            ListNode aNode = aList.firstNode();
            ListNode bNode = bList.firstNode();
            double totalWeight = 0.0d;
            double totalShift = -Double.MAX_VALUE;
            Span aSpan, bSpan;
            while (aNode != null && bNode != null) {
                aSpan = (Span)aNode.value();
                bSpan = (Span)bNode.value();
                // An upper span at height 20 and a lower span stored as -25, both of size 0 with
                // spacing 10, give off = 5 and a needed shift of 10 - 5 = 5.
                double off = -(bSpan.position + bSpan.size) -
                        (aSpan.position + aSpan.size);
                totalShift = Math.max(
                        totalShift,
                        Math.max( aSpan.spacing, bSpan.spacing ) -
                        off
                );
                if (aNode.next() != null && bNode.next() != null) {
                    if (((Span)aNode.next().value()).start <
                            ((Span)bNode.next().value()).start) {
                        aNode = aNode.next();
                    } else {
                        bNode = bNode.next();
                    }
                } else if (bNode.next() != null) {
                    bNode = bNode.next();
                } else if (aNode.next() != null) {
                    aNode = aNode.next();
                } else {
                    break;
                }
            }
            return -totalShift;
        }

        /**
         * Takes the larger of the stored totalShift and the overlap of the two lists, so the
         * result is never below the stored totalShift.
         */
        public double computeShift( DoublyLinkedList aList, DoublyLinkedList bList )
        {
            double totalShift =
                    Math.max( this.totalShift, -overlapAmount( aList, bList ) );
            if (totalShift == -Double.MAX_VALUE) {
                totalShift = 0.0d;
            } 
            return totalShift;
        }

        /**
         * Places the intervals of the given sides.
         */
        public void relaxSides( boolean top, boolean bottom )
        {
            // top and bottom choose one right-bound type to place against upperSpans: both gives
            // BOTH, top only gives WEST, bottom only gives EAST. With neither set, every left
            // bound is placed in the mirrored way that distributeSlots uses. computeBounds must
            // have run, because this method reads the sorted arrays.
            if (top || bottom) {
                int type =
                        (top ? (bottom ? Bound.BOTH : Bound.WEST)
                        : (bottom ? Bound.EAST : Bound.NONE));
                for (int i = 0; i < sortedRight.length; i++) {
                    if (sortedRight[i].type == type) {
                        placeInterval(
                                upperSpans, sortedRight[i], 0.0, false
                        );
                    }
                }
            } else {
                for (int i = 0; i < sortedLeft.length; i++) {
                    Bound bound = sortedLeft[i];
                    double t = bound.getCoordFirst();
                    double t2 = bound.getCoordSecond();
                    bound.setCoordSecond( -t );
                    bound.setCoordFirst( -t2 );
                    placeInterval( lowerSpans, bound, 0.0, false );
                    bound.setPosition( -bound.position );
                    bound.setCoordFirst( t );
                    bound.setCoordSecond( t2 );
                }
            }
        }

        /**
         * Places all registered intervals.
         */
        public void solveLayout()
        {
            // Places all left bounds in mirrored form and all right bounds directly, whatever
            // their locked flags. It then raises totalShift to the overlap between the two
            // resulting profiles.
            computeBounds();
            Bound bound;
            for (int i = 0; i < sortedLeft.length; i++) {
                bound = sortedLeft[i];
                double t = bound.getCoordFirst();
                double t2 = bound.getCoordSecond();
                bound.setCoordSecond( -t );
                bound.setCoordFirst( -t2 );
                placeInterval( lowerSpans, bound, 0.0, false );
                bound.setPosition( -bound.getPosition() );
                bound.setCoordFirst( t );
                bound.setCoordSecond( t2 );
            }
            for (int i = 0; i < sortedRight.length; i++) {
                bound = sortedRight[i];
                placeInterval( upperSpans, bound, 0.0, false );
            }
            totalShift = Math.max( totalShift, computeShift( upperSpans, lowerSpans ) );
        }

        public boolean hasChanges()
        {
            // Since reset starts maxPosition at -1, positions of 0 or below count as no change.
            return (maxPosition > 0.0);
        }

        /**
         * Computes the slots for the intervals that have been registered.
         */
        public void distributeSlots()
        {
            // Runs in phases that build on each other's span lists. First unlocked left bounds go
            // against lowerSpans and unlocked BOTH right bounds against upperSpans. Then locked
            // bounds go against copies of those lists. Finally locked bounds are placed again
            // against the lower copy to settle between the two sides. Unlocked right bounds of
            // type EAST or WEST are placed in no phase and keep a NaN position.
            computeBounds();
            Bound bound;
            for (int i = 0; i < sortedLeft.length; i++) {
                bound = sortedLeft[i];
                if (!bound.isLocked()) {
                    // Left bounds are placed against lowerSpans in negated space. coordFirst and
                    // coordSecond are swapped and negated, placeInterval stacks upward there, and
                    // the negated result is stored as the position; the original limits are
                    // restored afterwards. A result of 30 in negated space is stored as -30.
                    double t = bound.getCoordFirst();
                    double t2 = bound.getCoordSecond();
                    bound.setCoordSecond( -t );
                    bound.setCoordFirst( -t2 );
                    placeInterval( lowerSpans, bound, 0.0, false );
                    bound.setPosition( -bound.getPosition() );
                    bound.setCoordFirst( t );
                    bound.setCoordSecond( t2 );
                }
            }
            for (int i = 0; i < sortedRight.length; i++) {
                bound = sortedRight[i];
                if (bound.getType() == Bound.BOTH) {
                    if (!bound.isLocked()) {
                        placeInterval( upperSpans, bound, 0.0, false );
                    }
                }
            }
            // The copies are taken after the unlocked placements. boundaries shows the lower
            // profile with only the unlocked left bounds, and toBaseLine takes the locked bounds
            // without changing upperSpans.
            DoublyLinkedList boundaries = copySpans( lowerSpans );
            DoublyLinkedList toBaseLine = copySpans( upperSpans );
            for (int i = 0; i < sortedRight.length; i++) {
                bound = sortedRight[i];
                if (bound.isLocked()) {
                    placeInterval( toBaseLine, bound, 0.0, false );
                }
            }
            // Locked left bounds are placed directly, without the mirroring used for unlocked
            // ones, and in reverse sort order on the same copy as the locked right bounds.
            for (int i = sortedLeft.length - 1; i >= 0; i--) {
                bound = (Bound)sortedLeft[i];
                if (bound.isLocked()) {
                    placeInterval( toBaseLine, bound, 0.0, false );
                }
            }
            // Measures how far the locked placements on toBaseLine collide with the lower profile.
            totalShift = Math.max(
                    totalShift,
                    computeShift( toBaseLine, lowerSpans )
            );

            // adapt slots
            for (int i = 0; i < sortedLeft.length; i++) {
                bound = sortedLeft[i];
                if (bound.isLocked()) {
                    double t = bound.getCoordFirst();
                    double t2 = bound.getCoordSecond();
                    bound.setCoordSecond( -t );
                    bound.setCoordFirst( -t2 );
                    // oPos is the position from the toBaseLine pass. The mirrored placement
                    // against boundaries, with checkMin, gives a lower-side position, and the
                    // bound settles at the midpoint; oPos 40 and a lower-side result of 20 give
                    // 30.
                    double oPos = bound.getPosition();
                    placeInterval( boundaries, bound, oPos, true );
                    bound.setPosition( -bound.getPosition() );
                    bound.setPosition( (bound.position + oPos) * 0.5 );
                    bound.setCoordFirst( t );
                    bound.setCoordSecond( t2 );
                }
            }
            for (int i = sortedRight.length - 1; i >= 0; i--) {
                bound = (Bound)sortedRight[i];
                if (bound.isLocked()) {
                    double t = bound.getCoordFirst();
                    double t2 = bound.getCoordSecond();
                    bound.setCoordSecond( -t );
                    bound.setCoordFirst( -t2 );
                    double oPos = bound.getPosition();
                    placeInterval( boundaries, bound, oPos, true );
                    bound.setPosition( -bound.getPosition() );
                    bound.setPosition( (bound.getPosition() + oPos) * 0.5 );
                    bound.setCoordFirst( t );
                    bound.setCoordSecond( t2 );
                }
            }
            totalShift = Math.max(
                    totalShift, computeShift( upperSpans, boundaries )
            );
        }

        /**
         * Replaces every value in the new list with a clone of its Span, so an in-place position
         * change by shiftAll on one list leaves the other list's Spans alone.
         */
        private DoublyLinkedList copySpans( DoublyLinkedList boundaries )
        {
            boundaries = new DoublyLinkedList( boundaries );
            for (ListNode node = boundaries.firstNode(); node != null; node = node.next()) {
                node.setValue( ((Span)node.value()).clone() );
            }
            return boundaries;
        }

        /**
         * Returns the position of the interval at the given location.
         */
        public double getUpperPosition( double position )
        {
            return getUpperPositionWithGap( position, 0.0 );
        }

        /**
         * Returns the height of the upper span covering position plus the larger of its spacing
         * and minGap. position must lie between the first and the last span start, since findSpan
         * returns null elsewhere.
         */
        public double getUpperPositionWithGap( double position, double minGap )
        {
            Span span = findSpan( upperSpans, position );
            return span.position + Math.max( span.spacing, minGap );
        }

        /**
         * Returns the position of the interval at the given location.
         */
        public double getLowerPosition( double position )
        {
            return getLowerPositionWithGap( position, 0.0 );
        }

        /**
         * Same lookup on the lower list, negated back to real coordinates.
         */
        public double getLowerPositionWithGap( double position, double minGap )
        {
            Span span = findSpan( lowerSpans, position );
            return -(span.position + Math.max( span.spacing, minGap ));
        }

        public double findUpperPosition( double startX, double endX, double distance )
        {
            return findSpanPosition( upperSpans, startX, endX, distance );
        }

        public double findLowerPosition( double startX, double endX, double distance )
        {
            return -findSpanPosition( lowerSpans, startX, endX, distance );
        }

        /**
         * Finds the first span starting after startX and takes the height of the span before it
         * plus max(spacing, distance). It then raises the result for every span starting before
         * endX, and returns NaN if no span starts after startX. With spans at 0 (height 5) and 10
         * (height 8), spacing 0, distance 2, startX 4 and endX 12, the result is first 7 and then
         * max(7, 8 + 2) = 10.
         */
        private double findSpanPosition(
                DoublyLinkedList spans, double startX, double endX, double distance
        )
        {
            Span span = (Span)spans.getFirst(), n_span;
            for (ListNode node = spans.firstNode().next(); node != null; node = node.next()) {
                n_span = (Span)node.value();
                if (n_span.start > startX) {
                    double pos =
                            span.position + Math.max( span.spacing, distance );
                    while (node != null) {
                        Span current = (Span)node.value();
                        if (current.start < endX) {
                            pos = Math.max(
                                    pos,
                                    current.position
                                    + Math.max( n_span.spacing, distance )
                            );
                            node = node.next();
                        } else {
                            break;
                        }
                    }
                    return pos;
                }
                span = n_span;
            }
            return Double.NaN;
        }

        /**
         * Returns the span whose start is at or below position while the next span starts at or
         * above it, so a position exactly on a start matches the earlier span. The result is null
         * outside the range from the first to the last start, or when the list holds a single
         * span.
         */
        private Span findSpan( DoublyLinkedList spans, double position )
        {
            Span span = (Span)spans.getFirst(), n_span;
            for (ListNode node = spans.firstNode().next(); node != null; node = node.next()) {
                n_span = (Span)node.value();
                if (span.start <= position && n_span.start >= position) {
                    return span;
                }
                span = n_span;
            }
            return null;
        }

        /**
         * Translates the lower map, the positions of the left bounds and the lower spans
         * with the given delta.
         *
         * @param delta given distance to subtract
         */
        public void shiftAll( double delta )
        {
            // Left-bound positions rise by delta while lower span heights fall by delta, because
            // those heights are kept in negated form. Bounds without a position stay NaN, and a
            // zero delta changes nothing.
            if (delta == 0.0) {
                return;
            }
            if (lowerMap != null) {
                lowerMap.shift( delta );
            }
            for (int i = leftBounds.size() - 1; i >= 0; i--) {
                Bound b = (Bound)leftBounds.get( i );
                if (!Double.isNaN( b.getPosition() )) {
                    b.setPosition( b.getPosition() + delta );
                }
            }
            for (ListNode node = lowerSpans.firstNode();
                 node != null;
                 node = node.next()) {
                ((Span)node.value()).position -= delta;
            }
        }

        public double getTotalShift()
        {
            return totalShift;
        }

        /**
         * Creates bounds for each group.
         */
        private void createGroupBounds()
        {
            // Summarises each group as one Bound. It spans from the children's smallest start to
            // their largest end, with twice the largest half width, the largest spacing, the
            // largest coordFirst and the smallest coordSecond. The lower end counts as fixed when
            // the child with the smallest start is WEST or BOTH. The upper end counts as fixed
            // when the child with the largest end is EAST or BOTH. On ties the earlier child
            // decides. The child list itself is the Bound's key.
            Bound bound;
            for (int i = groups.size() - 1; i >= 0; i--) {
                double minX = Double.MAX_VALUE;
                double maxX = -Double.MAX_VALUE;
                double maxT = -Double.MAX_VALUE;
                double minT = Double.MAX_VALUE;
                boolean smaller = true;
                boolean bigger = true;
                DoublyLinkedList children = (DoublyLinkedList)groups.get( i );
                double maxSpacing = 0.0;
                double maxHalfWidth = 0;
                for (ListNode node = children.firstNode(); node != null; node = node.next()) {
                    bound = (Bound)node.value();
                    maxT = Math.max( maxT, bound.getCoordFirst() );
                    minT = Math.min( minT, bound.getCoordSecond() );
                    maxHalfWidth = Math.max( maxHalfWidth, bound.halfWidth );
                    maxSpacing = Math.max( maxSpacing, bound.spacing );
                    if (bound.minCoord < minX) {
                        minX = bound.minCoord;
                        byte _type = bound.getType();
                        smaller = _type == Bound.WEST || _type == Bound.BOTH;
                    }
                    if (bound.maxCoord > maxX) {
                        maxX = bound.maxCoord;
                        byte _type = bound.getType();
                        bigger = _type == Bound.EAST || _type == Bound.BOTH;
                    }
                    registeredKeys.add( bound.getKey() );
                }
                Bound groupBound = Bound.create(
                        children, maxHalfWidth * 2.0, maxSpacing, minX,
                        smaller, maxX, bigger
                );
                groupBound.setCoordFirst( maxT );
                groupBound.setCoordSecond( minT );
                boundsByKey.put( children, groupBound );
                if (groupBound.type == Bound.NONE) {
                    leftBounds.add( groupBound );
                } else {
                    rightBounds.add( groupBound );
                }
            }
        }

        /**
         * Returns the result position of the specified key, or the default position if the
         * interval got no position.
         *
         * @param key of target {@link Bound}-object
         *
         * @return the corresponding position of the interval
         */
        public double getResultPosition( Object key )
        {
            // findBound throws IllegalArgumentException for an unknown key; a grouped child
            // resolves to its group's position.
            double pos = findBound( key ).getPosition();
            if (Double.isNaN( pos )) {
                return defaultPosition;
            } else {
                return pos;
            }
        }

        public double getMinCoord( Object key )
        {
            return findBound( key ).minCoord;
        }

        public double getMaxCoord( Object key )
        {
            return findBound( key ).maxCoord;
        }

        public double getGroupPosition( Object groupKey )
        {
            // groupByKey gives the child list, which is the key createGroupBounds used for the
            // group Bound.
            return getResultPosition( groupByKey.get( groupKey ) );
        }

        /**
         * Stacks one bound on a span list. dim becomes the highest height plus spacing among the
         * spans under the bound's reach, and at least coordFirst. It is then rounded up to the
         * grid and raised by the half width. Spans starting inside the extent are replaced by one
         * span at the new height, followed by a span at maxCoord that resumes the height of the
         * last replaced span. The list needs a span starting at or beyond minCoord; maxEnd in
         * buildBoundaries provides one for bounds registered before computeBounds.
         */
        private void placeInterval(
                DoublyLinkedList boundaries, Bound bound, double target, boolean checkMin
        )
        {
            if (snapToGrid) {
                // A bound shorter than snapGap, 0.5 by default, gets a NaN position and leaves the
                // list untouched; a segment from y 10 to 10.3 is one example.
                if (Math.abs( bound.maxCoord - bound.minCoord ) < snapGap) {
                    bound.setPosition( Double.NaN );
                    return;
                }
            }
            byte type = bound.getType();
            Span bSpan = new Distributor.Span(
                    bound.minCoord, 0.0, bound.halfWidth, bound.spacing,
                    type == Bound.BOTH || type == Bound.WEST
            );
            Span eSpan = new Distributor.Span(
                    bound.maxCoord, 0.0, bound.halfWidth, bound.spacing,
                    type == Bound.EAST || type == Bound.BOTH
            );
            ListNode vertex = boundaries.firstNode();
            Span span = (Distributor.Span)vertex.value(), endSpan;
            double dim = span.position + span.size +
                    Math.max( span.spacing, bound.spacing );
            endSpan = span;
            // Skips spans that end, at start plus size, before the bound's reach. dim and endSpan
            // follow the last skipped span, so the height in effect where the bound begins is
            // counted.
            while (bound.minCoord - bound.halfWidth > span.start + span.size) {
                dim = span.position + span.size +
                        Math.max( span.spacing, bound.spacing );
                endSpan = span;
                vertex = vertex.next();
                span = (Distributor.Span)vertex.value();
            }
            // coordFirst acts as a floor for the position. Bound.create sets it to
            // -Double.MAX_VALUE, so it matters only once it has been set, as createGroupBounds
            // does.
            dim = Math.max( dim, bound.getCoordFirst() );
            while ((vertex != null) && (bound.minCoord > span.start)) {
                dim = Math.max(
                        dim,
                        span.position + span.size +
                        Math.max( span.spacing, bound.spacing )
                );
                endSpan = span;
                vertex = vertex.next();
                span = (Distributor.Span)vertex.value();
            }
            // The new span goes in front of the first span starting at or after minCoord; its
            // height is filled in once dim is final.
            ListNode newVertex = boundaries.insertBefore( bSpan, vertex );
            double last = dim;
            // Spans starting within the bound's extent raise dim and are unlinked, because the new
            // span replaces them. endSpan ends up as the last of them, whose height must resume
            // after maxCoord.
            while (bound.maxCoord >= span.start) {
                endSpan = span;
                dim = Math.max(
                        span.position + span.size +
                        Math.max( span.spacing, bound.spacing ), dim
                );
                boundaries.unlink( vertex );
                vertex = vertex.next();
                if (vertex == null) {
                    break;
                }
                span = (Distributor.Span)vertex.value();
            }
            // Spans starting less than the half width plus their own size past maxCoord only raise
            // dim and stay in the list.
            while (vertex != null &&
                    (bound.maxCoord + bound.halfWidth > span.start - span.size)) {
                dim = Math.max(
                        span.position + span.size +
                        Math.max( span.spacing, bound.spacing ), dim
                );
                vertex = vertex.next();
                if (vertex == null) {
                    break;
                }
                span = (Distributor.Span)vertex.value();
            }
            // respect the spans next to the inserted one
            if (newVertex.prev() != null) {
                // When the preceding span starts within minGap of minCoord and has a different
                // leftSide flag, the span before that one also raises dim.
                Span rSpan = (Span)newVertex.prev().value();
                if (rSpan.start + minGap > bound.minCoord) {
                    if (rSpan.leftSide !=
                            bSpan.leftSide && newVertex.prev().prev() != null) {
                        rSpan = (Span)newVertex.prev().prev().value();
                        dim = Math.max(
                                dim,
                                rSpan.position + rSpan.size
                                + Math.max( rSpan.spacing, bound.spacing )
                        );
                    }
                }
            }
            if (newVertex.next() != null) {
                Span rSpan = (Span)newVertex.next().value();
                // A following span within minGap of maxCoord raises dim when its leftSide flag
                // differs from the flag of the bound's upper end.
                if (rSpan.start - minGap < bound.maxCoord) {
                    if (rSpan.leftSide != eSpan.leftSide) {
                        dim = Math.max(
                                dim,
                                rSpan.position + rSpan.size +
                                Math.max( rSpan.spacing, bound.spacing )
                        );
                    }
                }
            }
            if (gridSize > 0) {
                // Rounds dim up to the next grid line gridOffset + k * gridSize. With gridSize 10,
                // offset 5 and dim 23, the result is ceil(18 / 10) * 10 + 5 = 25.
                dim = Math.ceil( (dim - gridOffset) / gridSize ) *
                        gridSize + gridOffset;
                if (checkMin) {
                    // With checkMin, if the midpoint of dim and target is off the grid, dim moves
                    // up one more grid step.
                    if (Math.abs( ((dim + target) * 0.5 - gridOffset) % gridSize ) > 0) {
                        dim += gridSize;
                    }
                }
            }
            dim += bound.halfWidth;
            // The placed span covers the bound's full width at height dim. eSpan then continues
            // with endSpan's height and spacing from maxCoord on.
            bSpan = new Distributor.Span(
                    bound.minCoord, dim, bound.halfWidth * 2, bound.spacing,
                    bound.type == Bound.WEST || bound.type == Bound.BOTH
            );
            newVertex.setValue( bSpan );
            eSpan = new Distributor.Span(
                    bound.maxCoord, endSpan.position, endSpan.size * 2,
                    endSpan.spacing,
                    bound.type == Bound.BOTH || bound.type == Bound.EAST
            );
            boundaries.insertAfter( eSpan, newVertex );

            bound.setPosition( dim );
            // The amount by which dim exceeds coordSecond counts as shift. Bound.create leaves
            // coordSecond at Double.MAX_VALUE, and createGroupBounds and the mirroring keep that
            // value, so for such bounds totalShift grows only through computeShift.
            if ((dim - bound.getCoordSecond()) > totalShift) {
                totalShift =
                        Math.max( totalShift, dim - bound.getCoordSecond() );
            }
            maxPosition = Math.max( maxPosition, dim );
        }

        /**
         * Direct keys are looked up first. Any other key is treated as a group child and resolved
         * through its child list, which has a Bound only after createGroupBounds. A key unknown to
         * both maps throws IllegalArgumentException.
         */
        private Bound findBound( Object key )
        {
            Bound res = (Bound)boundsByKey.get( key );
            if (res == null) {
                key = groupOfKey.get( key );
                if (key != null) {
                    res = (Bound)boundsByKey.get( key );
                } else {
                    throw new IllegalArgumentException(
                            "No such key registered!"
                    );
                }
            }
            return res;
        }

        public boolean isSnapToGrid()
        {
            return snapToGrid;
        }

        public void setSnapToGrid( boolean snapToGrid )
        {
            this.snapToGrid = snapToGrid;
        }

        public double getSnapGap()
        {
            return snapGap;
        }

        public void setSnapGap( double snapGap )
        {
            this.snapGap = snapGap;
        }

        /**
         * A representation of an interval at a slot. This interval has one position along with a
         * left and a right bound. The bounds are calculated by using the halfWidth and the spacing.
         *
         * @see #getPosition()
         * @see #setPosition(double)
         */
        public static class Bound
        {
            /**
             * The type codes also set the sort order in IntervalComparator, with BOTH first and
             * NONE last; create decides which fixed ends map to which code.
             */
            public final static byte BOTH = 0;
            public final static byte WEST = 2;
            public final static byte EAST = 1;
            public final static byte NONE = 3;
            private final Object key;
            private final double minCoord;
            private final double maxCoord;
            private double position;
            final double halfWidth;
            private final double spacing;
            /**
             * Limits for the position: placeInterval uses coordFirst as a floor and counts any
             * excess of the position over coordSecond as shift.
             */
            private double coordFirst;
            private double coordSecond;
            private final byte type;
            private boolean locked;

            private Bound(
                    Object key,
                    double width,
                    double spacing,
                    double minCoord, double maxCoord,
                    byte type,
                    double coordFirst, double coordSecond
            )
            {
                // The position starts as NaN, which getResultPosition turns into the default
                // position until placeInterval sets a value.
                setCoordFirst( coordFirst );
                setCoordSecond( coordSecond );
                this.halfWidth = width * 0.5;
                this.spacing = spacing;
                this.key = key;
                setPosition( Double.NaN );
                this.type = type;
                this.minCoord = minCoord;
                this.maxCoord = maxCoord;
                switch (type) {
                    case Bound.BOTH:
                    case Bound.NONE:
                        setLocked( false );
                        break;
                    case Bound.EAST:
                    case Bound.WEST:
                        setLocked( true );
                        break;
                    default:
                        setLocked( true );
                }
            }

            public byte getType()
            {
                return type;
            }

            /**
             * Leaves coordFirst at -Double.MAX_VALUE and coordSecond at Double.MAX_VALUE, so
             * neither limits placement until it is set.
             */
            static Bound create(
                    Object key,
                    double width,
                    double spacing,
                    double minCoord,
                    boolean minKind,
                    double maxCoord,
                    boolean maxKind
            )
            {
                return create(
                        key,
                        width,
                        spacing,
                        minCoord,
                        minKind,
                        maxCoord,
                        maxKind,
                        -Double.MAX_VALUE,
                        Double.MAX_VALUE
                );
            }

            static Bound create(
                    Object key,
                    double width,
                    double spacing,
                    double minCoord,
                    boolean minKind,
                    double maxCoord,
                    boolean maxKind,
                    double minT,
                    double maxT
            )
            {
                // The type encodes which ends are fixed: BOTH for both, WEST for the lower end
                // only, EAST for the upper end only, and NONE for neither. Only BOTH and NONE
                // start unlocked.
                if (minCoord > maxCoord) {
                    return new Bound(
                            key, width, spacing, maxCoord, minCoord,
                            maxKind ? (minKind ? Bound.BOTH : Bound.WEST)
                            : (minKind ? Bound.EAST : Bound.NONE),
                            minT, maxT
                    );
                } else {
                    return new Bound(
                            key, width, spacing, minCoord, maxCoord,
                            minKind ? (maxKind ? Bound.BOTH : Bound.WEST)
                            : (maxKind ? Bound.EAST : Bound.NONE),
                            minT, maxT
                    );
                }
            }

            public void setLockedFlag( boolean flag )
            {
                setLocked( flag );
            }

            public boolean isLocked()
            {
                return locked;
            }

            public Object getKey()
            {
                return key;
            }

            public double getPosition()
            {
                return position;
            }

            public void setPosition( double position )
            {
                this.position = position;
            }

            public double getCoordFirst()
            {
                return coordFirst;
            }

            public void setCoordFirst( double coordFirst )
            {
                this.coordFirst = coordFirst;
            }

            public double getCoordSecond()
            {
                return coordSecond;
            }

            public void setCoordSecond( double coordSecond )
            {
                this.coordSecond = coordSecond;
            }

            public void setLocked( boolean fixed )
            {
                this.locked = fixed;
            }

        }

        /**
         * One step of a span list: from start on, the profile stands at position, with size as its
         * width and spacing as the gap a neighbour must keep. For spans made in placeInterval,
         * leftSide records whether the bound end that created the span was fixed. The shorter
         * constructors set it to true.
         */
        private class Span implements Cloneable
        {
            final boolean leftSide;
            final double start;
            double position;
            final double size;
            final double spacing;

            Span( double start, double position )
            {
                this( start, position, 0.0, 0.0, true );
            }

            Span( double start, double position, double width, double spacing )
            {
                this( start, position, width, spacing, true );
            }

            Span( double start, double position, boolean leftSide )
            {
                this( start, position, 0.0, 0.0, leftSide );
            }

            Span(
                    double start, double position,
                    double width, double spacing, boolean leftSide
            )
            {
                this.spacing = spacing;
                this.start = start;
                this.size = width;
                this.position = position;
                this.leftSide = leftSide;
            }

            /**
             * A shallow copy is enough, because every field is a primitive.
             */
            public Object clone()
            {
                try {
                    return super.clone();
                } catch (CloneNotSupportedException cnse) {
                    // assertion: we know this will not be thrown
                }
                throw new InternalError();
            }

        }

        /**
         * boundsByKey maps interval keys and group child lists to their Bounds. The sorted arrays,
         * span lists, minStart and maxEnd are rebuilt by each computeBounds call.
         */
        private Map boundsByKey;
        private Bound[] sortedLeft, sortedRight;
        private List leftBounds, rightBounds;
        private DoublyLinkedList lowerSpans;
        private DoublyLinkedList upperSpans;
        private double minStart;
        private double maxEnd;
        private Comparator boundComparator;

        /**
         * Orders bounds first by type code: BOTH, EAST, WEST, NONE. Within a type the extents
         * decide, and the fallback is consulted only for identical extents; a null fallback gives
         * 0.
         */
        static class IntervalComparator implements Comparator
        {
            private Comparator fallback;

            public IntervalComparator( Comparator fallback )
            {
                this.fallback = fallback;
            }

            public int compare( Object o1, Object o2 )
            {
                Distributor.Bound bound = (Distributor.Bound)o1;
                Distributor.Bound n_bound = (Distributor.Bound)o2;
                byte tt = bound.getType();
                byte nt = n_bound.getType();
                if (tt != nt) {
                    return tt - nt;
                } else {
                    switch (tt) {
                        case Distributor.Bound.BOTH:
                            // A bound nested inside the other comes first, so 5..8 sorts before
                            // 0..10; otherwise bounds sort by ascending minCoord.
                            if (bound.minCoord == n_bound.minCoord &&
                                    bound.maxCoord == n_bound.maxCoord) {
                                return (fallback != null ?
                                        fallback.compare(
                                                bound.getKey(), n_bound.getKey()
                                        )
                                        : 0);
                            } else if (bound.minCoord >= n_bound.minCoord &&
                                    bound.maxCoord <= n_bound.maxCoord) {
                                return -1;
                            } else if (n_bound.minCoord >= bound.minCoord &&
                                    n_bound.maxCoord <= bound.maxCoord) {
                                return 1;
                            } 
                            if (bound.minCoord < n_bound.minCoord) {
                                return -1;
                            } else if (n_bound.minCoord < bound.minCoord) {
                                return 1;
                            } else {
                                 // overlapping or touching
                                return 0;
                            }
                        // When one bound lies strictly inside the other, the enclosing one comes
                        // first, so 0..10 sorts before 2..8. With a shared minCoord the shorter
                        // bound comes first, with a shared maxCoord the lower start comes first,
                        // and otherwise minCoord ascends.
                        case Distributor.Bound.EAST:
                            if (bound.minCoord == n_bound.minCoord &&
                                    bound.maxCoord == n_bound.maxCoord) {
                                return (this.fallback != null ?
                                        fallback.compare(
                                                bound.getKey(), n_bound.getKey()
                                        )
                                        : 0);
                            } else if (bound.minCoord > n_bound.minCoord &&
                                    bound.maxCoord < n_bound.maxCoord) {
                                return 1;
                            } else if (n_bound.minCoord > bound.minCoord &&
                                    n_bound.maxCoord < bound.maxCoord) {
                                return -1;
                            } else if (n_bound.minCoord == bound.minCoord) {
                                return bound.maxCoord < n_bound.maxCoord ? -1 : 1;
                            } else if (n_bound.maxCoord == bound.maxCoord) {
                                return bound.minCoord < n_bound.minCoord ? -1 : 1;
                            } 
                            if (bound.minCoord < n_bound.minCoord) {
                                return -1;
                            } else if (n_bound.minCoord < bound.minCoord) {
                                return 1;
                            } else {
                                 // overlapping or touching
                                return 0;
                            }
                        // Mirrors the EAST rules. A strictly nested bound comes first, a shared
                        // minCoord puts the longer bound first, a shared maxCoord puts the higher
                        // start first, and otherwise minCoord descends.
                        case Distributor.Bound.WEST:
                            if (bound.minCoord == n_bound.minCoord &&
                                    bound.maxCoord == n_bound.maxCoord) {
                                return (this.fallback != null ?
                                        fallback.compare(
                                                bound.getKey(), n_bound.getKey()
                                        ) : 0);
                            } else if (bound.minCoord > n_bound.minCoord &&
                                    bound.maxCoord < n_bound.maxCoord) {
                                return -1;
                            } else if (n_bound.minCoord > bound.minCoord &&
                                    n_bound.maxCoord < bound.maxCoord) {
                                return 1;
                            } else if (n_bound.minCoord == bound.minCoord) {
                                return bound.maxCoord < n_bound.maxCoord ? 1 : -1;
                            } else if (n_bound.maxCoord == bound.maxCoord) {
                                return bound.minCoord < n_bound.minCoord ? 1 : -1;
                            } 
                            if (bound.minCoord < n_bound.minCoord) {
                                return 1;
                            } else if (n_bound.minCoord < bound.minCoord) {
                                return -1;
                            } else {
                                 // overlapping or touching
                                return 0;
                            }
                        // Uses the same nesting and minCoord order as BOTH.
                        case Distributor.Bound.NONE:
                            if (bound.minCoord == n_bound.minCoord &&
                                    bound.maxCoord == n_bound.maxCoord) {
                                // For NONE bounds with equal extent the fallback is called with
                                // the keys reversed.
                                return (this.fallback != null ?
                                        fallback.compare(
                                                n_bound.getKey(), bound.getKey()
                                        )
                                        : 0);
                            } else if (bound.minCoord >= n_bound.minCoord &&
                                    bound.maxCoord <= n_bound.maxCoord) {
                                return -1;
                            } else if (n_bound.minCoord >= bound.minCoord &&
                                    n_bound.maxCoord <= bound.maxCoord) {
                                return 1;
                            } 
                            if (bound.minCoord < n_bound.minCoord) {
                                return -1;
                            } else if (n_bound.minCoord < bound.minCoord) {
                                return 1;
                            } else {
                                 // overlapping or touching
                                return 0;
                            }
                    }
                }
                return 0;
            }
        }

    }

    /**
     * Base of the sweep events, ordered by position. At equal position an east side comes before a
     * segment, and a segment before a west side. START and END are not covered here and compare as
     * 0 against everything; EndpointEvent supplies its own order.
     */
    private abstract static class Event implements Comparable
    {
        private byte type;
        private double position;
        public static final byte SEGMENT = 0;
        public static final byte EAST = 1;
        public static final byte WEST = 2;
        public static final byte START = 3;
        public static final byte END = 4;

        protected Event( byte type, double pos )
        {
            this.type = type;
            this.position = pos;
        }

        public void setPosition( double position )
        {
            this.position = position;
        }

        public void setType( byte type )
        {
            this.type = type;
        }

        /**
         * For example, at x 100 a node's east side sorts before a segment, and the segment before
         * another node's west side. A segment on an east side is therefore seen after that side is
         * recorded, and a west side closes a group at its own x.
         */
        public int compareTo( Object oth )
        {
            Event other = (Event)oth;
            double result = this.position - other.getPosition();
            if (result > 0) {
                return 1;
            } else if (result < 0) {
                return -1;
            } else {
                switch (getType()) {
                    case Event.WEST:
                        switch (other.getType()) {
                            case Event.SEGMENT:
                                return 1;
                            case Event.EAST:
                                return 1;
                            case Event.WEST:
                                return 0;
                        }
                        break;
                    case Event.EAST:
                        switch (other.getType()) {
                            case Event.SEGMENT:
                                return -1;
                            case Event.EAST:
                                return 0;
                            case Event.WEST:
                                return -1;
                        }
                        break;
                    case Event.SEGMENT:
                        switch (other.getType()) {
                            case Event.SEGMENT:
                                return 0;
                            case Event.EAST:
                                return 1;
                            case Event.WEST:
                                return -1;
                        }
                        break;
                }
            }
            return 0;
        }

        public double getPosition()
        {
            return position;
        }

        public byte getType()
        {
            return type;
        }
    }

    /**
     * A vertical piece of an edge route as a sweep event at its x. The locked state, the index and
     * the end flags all come from collectSegmentList.
     */
    private static class Interval extends Event
    {
        private EdgeLayout segment;
        private Edge2 edge;
        private boolean locked;
        private int segmentIndex;

        /**
         * Flag indicating whether the interval is the first segment of its edge.
         *
         * @see #isFirstSegment()
         */
        private final boolean firstSegment;

        /**
         * Flag indicating whether the interval is the last segment of its edge.
         *
         * @see #isLastSegment()
         */
        private final boolean lastSegment;

        public Interval(
                byte type, EdgeLayout segment, Edge2 edge,
                boolean locked, int index,
                boolean firstSegment, boolean lastSegment
        )
        {
            // The event is positioned at the segment's start x; collectSegmentList only builds
            // Intervals whose start and end x agree within EPSILON.
            super( type, segment.getStart().getX() );
            this.segment = segment;
            this.edge = edge;
            this.locked = locked;
            this.segmentIndex = index;
            this.firstSegment = firstSegment;
            this.lastSegment = lastSegment;
        }

        public EdgeLayout getSegment()
        {
            return segment;
        }

        private boolean hasPrevSegment()
        {
            return getSegmentIndex() > 0;
        }

        /**
         * With a previous point, returns true when that point's x is at most the segment's start
         * x; previous x 0 with start x 10 gives true. A first segment instead returns true when it
         * is also the last one, and otherwise returns isEndPreferred. The recursion stops because
         * each method recurses only when the other side exists.
         */
        public boolean isStartPreferred()
        {
            DoublyLinkedList points =
                    ((Graph2)getEdge().getGraph()).getPoints( edge );
            if (hasPrevSegment()) {
                ListNode node = points.nodeAt( getSegmentIndex() - 1 );
                Point3 p1 = (Point3)node.value();
                node = points.nodeAt( getSegmentIndex() );
                Point3 p2 = (Point3)node.value();
                return (p1.getX() <= p2.getX());
            }
            return !hasNextSegment() || isEndPreferred();
        }

        private boolean hasNextSegment()
        {
            DoublyLinkedList points =
                    ((Graph2)getEdge().getGraph()).getPoints( edge );
            // segmentIndex must stay below size - 2 for the points at segmentIndex + 1 and + 2 to
            // exist.
            return getSegmentIndex() < points.size() - 2;
        }

        /**
         * With a following point, returns true when the segment's end x is greater than that
         * point's x; end x 10 with next x 0 gives true.
         */
        public boolean isEndPreferred()
        {
            DoublyLinkedList points =
                    ((Graph2)getEdge().getGraph()).getPoints( edge );
            if (hasNextSegment()) {
                ListNode node = points.nodeAt( getSegmentIndex() + 1 );
                Point3 p1 = (Point3)node.value();
                node = points.nodeAt( getSegmentIndex() + 2 );
                Point3 p2 = (Point3)node.value();
                return (p1.getX() > p2.getX());
            }
            return !hasPrevSegment() || isStartPreferred();
        }

        /**
         * Returns true at either end of the route and when the two preference flags differ. With
         * previous x 0, the segment at x 10 and next x 20, start is preferred and end is not, so
         * this is a break point; a next x of 0 would not make one.
         */
        public boolean isBreakPoint()
        {
            if (!hasPrevSegment() || !hasNextSegment()) {
                return true;
            }
            if (hasPrevSegment() &&
                    hasNextSegment() &&
                    isStartPreferred() != isEndPreferred()) {
                return true;
            }

            return false;
        }

        public Edge2 getEdge()
        {
            return edge;
        }

        public boolean isLocked()
        {
            return locked;
        }

        public int getSegmentIndex()
        {
            return segmentIndex;
        }

        /**
         * Returns <code>true</code> if and only if the interval is the first
         * segment of its edge.
         */
        public boolean isFirstSegment()
        {
            return firstSegment;
        }

        /**
         * Returns <code>true</code> if and only if the interval is the last
         * segment of its edge.
         */
        public boolean isLastSegment()
        {
            return lastSegment;
        }

        public String toString()
        {
            return new StringBuffer()
                    .append( "Edge: " )
                    .append( edge.index() )
                    .append( ", " )
                    .append(
                            isLocked() ? "locked" : "unlocked"
                    )
                    .append( " segment with id: " )
                    .append( getSegmentIndex() )
                    .append( ", " )
                    .append( segment.toString() )
                    .toString();
        }
    }

    /**
     * A start or end of one segment's y extent, used only by processSegmentGroup and
     * constrainGroup. Against any other event type at the same position it compares as 0.
     */
    private static class EndpointEvent extends Event
    {
        private final Interval interval;

        EndpointEvent( byte type, double pos, Interval interval )
        {
            super( type, pos );
            this.interval = interval;
        }

        public Interval getInterval()
        {
            return interval;
        }

        public int compareTo( Object oth )
        {
            Event other = (Event)oth;
            double result = getPosition() - other.getPosition();
            if (result > 0) {
                return 1;
            } else if (result < 0) {
                return -1;
            } else {
                switch (getType()) {
                    case Event.START:
                        switch (other.getType()) {
                            case Event.END:
                                return 1;
                            case Event.START:
                                return 0;
                        }
                        break;
                    case Event.END:
                        switch (other.getType()) {
                            case Event.END:
                                return 0;
                            case Event.START:
                                return -1;
                        }
                        break;
                }
            }
            return 0;
        }

        public String toString()
        {
            return new StringBuffer()
                    .append( "x = " )
                    .append( getPosition() )
                    .append( ", type = " )
                    .append( getType() == START ? "Start" : "End" )
                    .toString();
        }
    }

    /**
     * One vertical side of a node's bounding box as a sweep event at that side's x, running from
     * the top y to the bottom y. A side code other than SIDE_EAST or SIDE_WEST leaves the EAST
     * type, position 0 and a null side.
     */
    private static class NodeEvent extends Event
    {
        public final static byte SIDE_EAST = 0;
        public final static byte SIDE_WEST = 1;
        private Node2 node;
        private EdgeLayout side;

        NodeEvent( Node2 node, byte side )
        {
            super( Event.EAST, 0.0 );
            this.node = node;
            Bounds rect = ((Graph2)node.getGraph()).getNodeLayout( node );
            Point3 topLeft = new Point3( rect.getX(), rect.getY() );
            Point3 topRight =
                    new Point3( rect.getX() + rect.getWidth(), rect.getY() );
            Point3 bottomLeft = new Point3( rect.getX(), rect.getY() + rect.getHeight() );
            Point3 bottomRight = new Point3(
                    rect.getX() + rect.getWidth(),
                    rect.getY() + rect.getHeight()
            );
            if (side == SIDE_EAST) {
                setType( Event.EAST );
                this.side = new EdgeLayout( topRight, bottomRight );
                setPosition( this.side.getStart().getX() );
            } else if (side == SIDE_WEST) {
                setType( Event.WEST );
                this.side = new EdgeLayout( topLeft, bottomLeft );
                setPosition( this.side.getStart().getX() );
            }
        }

        public Node2 getNode()
        {
            return node;
        }

        public EdgeLayout getSide()
        {
            return side;
        }

        public String toString()
        {
            return new StringBuffer()
                    .append( "Node: " )
                    .append( getNode().index() )
                    .append( ", Side: " )
                    .append(
                            (getType() == Event.EAST ? "EAST" : "WEST"))
                    .toString();
        }
    }

}
