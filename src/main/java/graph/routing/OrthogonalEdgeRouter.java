/*
 * Moves the edge ends of an already laid-out graph onto tracks beside the sides of its nodes.
 * doLayout can first run a core layouter. It splits edges with five or more bends at temporary
 * nodes and has SightBuilder compute horizontal and vertical sight segments. It links crossing
 * segments in an overlap graph and maps each layout segment of each edge to the sight segment that
 * holds it. Then, one node side at a time with the fullest sides first, assignTracks builds a
 * scratch graph of edge nodes and anchor nodes, and assignTrackGroup matches them under
 * per-position capacity counts kept in TrackLoad lists and moves the matched edge ends onto the
 * anchor positions. Finally the temporary nodes are merged away and the per-run maps are released;
 * all shared state lives in fields, so the helper methods only make sense inside a doLayout call.
 */
package graph.routing;

import app.geom.EdgeLayout;
import app.geom.EdgeLayoutCursor;
import app.geom.Point3;
import app.graph.layout.AbstractLayouter2;
import app.graph.layout.Core;
import app.graph.layout.EdgePath;
import app.graph.layout.GraphLayoutUtils;
import app.graph.layout.Port;
import app.graph.model.BendCursor;
import app.graph.model.BoolDataProvider;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.graph.util.heap.NodeHeap;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * getCore() supplies the optional layouter that runs before routing. All routing data is held in
 * fields that doLayout fills, and the helpers read those fields instead of taking them as
 * arguments.
 */
class OrthogonalEdgeRouter extends AbstractLayouter2 {
    /* modes; the default mode routes all nodes. */
    public static final byte MODE_NONE = 0;
    /**
     * doLayout compares mode against these values. Any value other than the two selection modes,
     * MODE_NONE included, takes the assignTracksAll branch.
     */
    public static final byte MODE_SELECTED_NODES = 4;
    public static final byte MODE_SELECTED_EDGES = 2;

    /* graph data; many references are reset to null in layout(). */
    private app.graph.layout.Graph2 graph;
    /**
     * Maps each EdgeLayout segment of a routed edge to the RouteEdge sight segment that holds it.
     * routeEdge fills it, and moveBend and swapBends move entries to replacement segments and set
     * the old key to null.
     */
    private HashMap segmentIndex;
    /**
     * Track graph nodes already matched or resolved in assignTrackGroup, read as one boolean per
     * node.
     */
    private IntNodeMap settled;
    /**
     * Track graph edges chosen as matches. The move loop of assignTrackGroup bends only edges
     * reached through a kept track edge.
     */
    private EdgeMap keepFlags;
    /**
     * NodeInfo of each track graph node: its data is an EdgeOffset for anchor nodes and the Edge2
     * for edge nodes.
     */
    private IntNodeMap stateMap;
    /**
     * Scratch graph that assignTracks rebuilds for every node side and that clearTrackGraph
     * empties afterwards.
     */
    private Graph2 trackGraph;
    /**
     * Edges that routeEdge could not map onto sight segments. Routing, side assignment with a
     * selection, and track assignment all skip them.
     */
    private EdgeMap fixedEdges;
    /**
     * One PortState per edge, holding its port locks, its done flag and its list of layout
     * segments. doLayout creates one for every edge; routeEdge creates one for edges added later.
     */
    private EdgeMap portStates;

    /* lines of sight and data providers produced by SightBuilder. */
    private DoublyLinkedList verticalSight;
    /**
     * buildOverlapGraph gives each horizontal sight segment of non-zero length an overlap node
     * before it handles any vertical one.
     */
    private DoublyLinkedList horizontalSight;
    /**
     * Looked up with a RouteEdge and read as CellSights, whose top, bottom, left and right lists
     * hold the nodes seen from that segment.
     */
    private BoolDataProvider nodeCells;
    /**
     * Looked up with a graph node and read as CellSights, whose side lists hold the RouteEdge
     * segments along each side of the node.
     */
    private BoolDataProvider cellMap;
    /**
     * Looked up with a vertical segment; gives the horizontal segments that buildOverlapGraph
     * tests against it for crossings.
     */
    private BoolDataProvider sightLists;
    private HashMap segmentOf; // maps segments to nodes in the overlap graph.
    /**
     * Inverse of segmentOf: maps an overlap graph node back to its RouteEdge.
     */
    private IntNodeMap segmentEdges;
    /**
     * SideAssignment of each node in the current assignment pass. Each assignTracks* method
     * creates and disposes it.
     */
    private IntNodeMap assignments;
    /**
     * TrackLoad list, sorted by position, for the side that assignTrackGroup is handling;
     * collectLeaves updates it too.
     */
    private DoublyLinkedList trackLoads;

    /**
     * Side codes. The array {DIR_UP, DIR_DOWN, SIDE_RIGHT, SIDE_LEFT} in findFirstSegment and
     * assignTracks turns a side index 0 to 3 from classifySide or sideOf into one of these codes.
     */
    private static final byte DIR_UP = (byte) 1;
    private static final byte GAP_LARGE = (byte) 10;
    private static final byte DIR_DOWN = (byte) 2;
    private static final byte GAP_MEDIUM = (byte) 20;
    private static final byte SIDE_RIGHT = (byte) 8;
    private static final byte GAP_XLARGE = (byte) 80;
    private static final byte SIDE_LEFT = (byte) 4;
    private static final byte GAP_SMALL = (byte) 40;

    /**
     * Tolerance for calling a segment axis-parallel: in classifySide and sideOf, coordinates that
     * differ by less than 0.01 count as equal.
     */
    private static final double EPSILON = 0.01;

    /* option keys and values. */
    boolean addSpacing = false;
    /**
     * Set through setOption with key "TT". When true, each assignTracks* method runs a second
     * round over the same nodes after setting the segment directions.
     */
    boolean ttOption;
    /**
     * Switches spacing to the grid. SightBuilder gets grid size 5 * gridSize and step 0.5, the
     * extra anchors come from gridPositions, and the gap kept next to other bends is gridSize
     * instead of 2 * spacing.
     */
    boolean compact = false;
    /**
     * Whether edges with many bends may be split at a temporary node while routing.
     */
    boolean splitEdges = true;
    /**
     * Origin of the grid in compact mode. gridPositions uses its x for horizontal segments and its
     * y otherwise.
     */
    Point3 gridOrigin;
    /**
     * Used only in compact mode: scaled by 5 for the SightBuilder grid, and used as the gap kept
     * beside neighbouring bends in computeAnchors.
     */
    int gridSize;
    /**
     * Distance between neighbouring positions that gridPositions returns; for example, origin 0
     * and step 10 give positions 0, 10, 20 and so on.
     */
    int gridStep;
    /** Half the distance between neighbouring tracks that adding spacing gives. */
    double spacing = 5;

    /**
     * Set by setMode. Decides both which DataProvider doLayout requires and which assignTracks*
     * method runs.
     */
    byte mode = MODE_NONE;

    /**
     * Temporary nodes created by splitLongEdges; the set is non-null only between that call and
     * mergeDummyEdges.
     */
    Set dummyNodes;

    /**
     * The steps run in a fixed order. markFixedSides needs the port states created just before it,
     * prepareSight must fill the sight lists before buildOverlapGraph reads them, routeEdge needs
     * the overlap graph through segmentOf, and mergeDummyEdges comes after track assignment so
     * that the moved bends of both halves get joined.
     */
    public void doLayout(app.graph.layout.Graph2 graph) {
        // Selected-edges mode assigns tracks via selected edges and needs SELECTED_EDGES_KEY.
        // Selected-nodes mode uses selected nodes and needs SELECTED_NODES_KEY. Both throw before
        // any work is done.
        if (mode == MODE_SELECTED_EDGES) {
            if (graph.getDataProvider(Core.SELECTED_EDGES_KEY) == null)
                throw new IllegalStateException("No DataProvider " + Core.SELECTED_EDGES_KEY + " registered with graph!");
        } else if (mode == MODE_SELECTED_NODES) {
            if (graph.getDataProvider(Core.SELECTED_NODES_KEY) == null)
                throw new IllegalStateException("No DataProvider " + Core.SELECTED_NODES_KEY + " registered with graph!");
        }

        // When a core layouter is attached it lays the graph out first, and routing then works on
        // its coordinates.
        Core core = getCore();
        if (core != null) {
            core.doLayout(graph);
        }

        // An empty graph returns before any map is created, so there is nothing to dispose.
        if (graph.isEmpty())
            return;

        this.graph = graph;

        // init.
        portStates = graph.createEdgeMap();
        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
            portStates.set(ec.current(), new PortState());
            ec.next();
        }

        markFixedSides();
        // The track graph and its three maps are created once per run and reused for every node
        // side.
        trackGraph = new Graph2();
        stateMap = trackGraph.createNodeMap();
        settled = trackGraph.createNodeMap();
        keepFlags = trackGraph.createEdgeMap();
        segmentIndex = new HashMap();
        fixedEdges = graph.createEdgeMap();

        // Splitting happens after the port states exist but before the sight lists are built, so
        // SightBuilder sees the temporary nodes and the shortened edges.
        if (splitEdges)
            splitLongEdges(graph);  // add dummy nodes

        prepareSight();
        buildOverlapGraph();
        routeEdges();
        switch (mode) {
            case MODE_SELECTED_EDGES:
                assignTracksSelectedEdges();
                break;
            case MODE_SELECTED_NODES:
                assignTracksSelectedNodes();
                break;
            default:
                assignTracksAll();
                break;
        }
        // Pairs with the split above: mergeDummyEdges reads dummyNodes and then clears it.
        if (splitEdges)
            mergeDummyEdges();

        // clean up.
        graph.disposeEdgeMap(fixedEdges);
        graph.disposeEdgeMap(portStates);
        cellMap = null;
        nodeCells = null;
        sightLists = null;
        cellMap = null;
        horizontalSight = null;
        verticalSight = null;
        segmentOf = null;
        segmentEdges = null;
    }

    /**
     * Without a core layouter every graph is accepted; otherwise the core's answer is returned.
     */
    public boolean canLayout(app.graph.layout.Graph2 graph) {
        Core core = getCore();
        return core == null ? true : core.canLayout(graph);
    }

    /**
     * Any byte is accepted. Values other than MODE_SELECTED_EDGES and MODE_SELECTED_NODES act like
     * MODE_NONE in doLayout.
     */
    public void setMode(byte mode) {
        this.mode = mode;
    }

    // transfer information about port locks from ports to portStates
    private void markFixedSides() {
        Edge2 e;
        Port port0;
        Port port1;
        PortState portState;

        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
            e = ec.edge();
            portState = (PortState) portStates.get(e);
            port0 = Port.sourcePort(graph, e);
            port1 = Port.targetPort(graph, e);
            // The first argument of setFixed picks the end: true for the source port, false for
            // the target port. assignTracks and computeAnchors later read the same flag with
            // isFixed(atSource).
            if (port0 != null && port0.isFixed()) {
                portState.setFixed(true, true);
            }
            if (port1 != null && port1.isFixed()) {
                portState.setFixed(false, true);
            }
            ec.next();
        }
    }

    //------------------------------------------------------------------------
    // utility methods.

    /**
     * maps a side constant to its rotated counterpart.
     */
    byte rotateDirection(byte dir) {
        // Turns each code one step, UP to LEFT to DOWN to RIGHT and back to UP, so four calls
        // return the starting value. Any other byte, such as side index 0 or 3, throws.
        switch (dir) {
            case DIR_UP:
                return SIDE_LEFT;
            case DIR_DOWN:
                return SIDE_RIGHT;
            case SIDE_RIGHT:
                return DIR_UP;
            case SIDE_LEFT:
                return DIR_DOWN;
        }
        throw new IllegalArgumentException(dir + "");
    }

    //------------------------------------------------------------------------
    // I. Prepare for exact routing.
    //------------------------------------------------------------------------

    //------------------------------------------------------------------------
    // create the overlap graph.

    private void buildOverlapGraph() {
        // Builds a graph with one node per sight segment of non-zero length, plus an edge wherever
        // a vertical segment crosses a horizontal one from its sight list. findNextSegment,
        // findAdjacentEdges and collectBends walk the neighbours in this graph.
        Graph2 g = new Graph2();
        if (segmentEdges != null)
            g.disposeNodeMap(segmentEdges);

        segmentEdges = g.createNodeMap();
        segmentOf = new HashMap();
        Node2 node;
        // Horizontal segments are registered first, so each of them is already in segmentOf when a
        // vertical segment looks up its crossing partners.
        BendCursor bc = horizontalSight.cursor();
        int cnt = 0;
        while (bc.ok()) {
            cnt++;
            // skip segments of zero length
            RouteEdge hseg0 = (RouteEdge) bc.current();
            // The ends are compared with !=, so only exactly equal ends count as zero length.
            if (hseg0.getStart() != hseg0.getEnd()) {
                node = g.createNode();
                segmentOf.put(hseg0, node);
                segmentEdges.set(node, hseg0);
            }
            bc.next();
        }
        cnt = 0;
        bc = verticalSight.cursor();
        while (bc.ok()) {
            cnt++;
            RouteEdge vseg = (RouteEdge) bc.current();
            // skip segments of zero length
            if (vseg.getStart() != vseg.getEnd()) {
                node = g.createNode();
                segmentOf.put(vseg, node);
                segmentEdges.set(node, vseg);
                // a line for the current vertical segment, to intersect with:
                Line2D.Double line0 = new Line2D.Double(vseg.start.x, vseg.start.y, vseg.end.x, vseg.end.y);
                // Only the horizontal segments in this vertical segment's sight list are tested; a
                // crossing segment that is not in the list gets no edge.
                BendCursor bc2 = ((DoublyLinkedList) sightLists.get(vseg)).cursor();
                int cnt2 = 0;
                while (bc2.ok()) {
                    RouteEdge hseg = (RouteEdge) bc2.current();
                    if (hseg.getStart() != hseg.getEnd()) {
                        Line2D.Double line1 = new Line2D.Double(hseg.start.x, hseg.start.y, hseg.end.x, hseg.end.y);
                        // Zero-length horizontal segments have no node, so the null lookup skips
                        // them. An edge is added only where the two lines intersect.
                        if (segmentOf.get(hseg) != null && line0.intersectsLine(line1)) {
                            g.createEdge(node, (Node2) segmentOf.get(hseg));
                        }
                    }
                    bc2.next();
                }
            }
            bc.next();
        }
    }

    //------------------------------------------------------------------------
    // preparations: build sight lists.

    private void prepareSight() {
        // SightBuilder receives a new EdgeList. Its results are copied into the five sight fields
        // that the later steps read.
        SightBuilder sightBuilder = new SightBuilder(graph, new EdgeList());
        // Compact mode uses a grid five times gridSize with step 0.5; otherwise the step is
        // spacing, which is 5 by default.
        if (compact) {
            sightBuilder.setGridSize(5 * gridSize);
            sightBuilder.setGridStep(0.5);
        } else {
            sightBuilder.setGridStep(spacing);
        }
        sightBuilder.setSpacing(true);
        sightBuilder.build();

        verticalSight = sightBuilder.verticalSight();
        horizontalSight = sightBuilder.horizontalSight();
        nodeCells = sightBuilder.nodeCells();
        cellMap = sightBuilder.cellMap();
        sightLists = sightBuilder.sightLists();
    }

    /**
     * Returns true only when the key is recognised and the value is a Boolean; for example, ("TT",
     * "yes") is refused and leaves ttOption unchanged.
     */
    boolean setOption(String key, Object val) {
        boolean mark = false;
        if (key.equals("TT") && val instanceof Boolean) {
            ttOption = ((Boolean) val).booleanValue();
            mark = true;
        } else if (key.equals("addS") && (val instanceof Boolean)) {
            addSpacing = ((Boolean) val).booleanValue();
            mark = true;
        }
        return mark;
    }

    //------------------------------------------------------------------------
    // II. Compute initial path for all edges.
    //------------------------------------------------------------------------

    void routeEdges() {
        // Edges already in fixedEdges are skipped. routeEdge adds every edge it cannot map, so
        // after this loop fixedEdges marks all edges without a complete segment mapping.
        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
            Edge2 edge = ec.edge();
            if (!fixedEdges.getBool(edge))
                routeEdge(edge);
            ec.next();
        }
    }

    /**
     * Walks the edge's route from source to target. The first segment is found through the side of
     * the source it leaves, and each later one among the overlap-graph neighbours of the previous
     * one. Any failure marks the edge fixed and returns; segments recorded up to that point stay
     * in segmentIndex and in the PortState.
     */
    private void routeEdge(Edge2 e) {
        EdgeLayoutCursor ec;
        EdgeLayout segm;
        Point3 p0, p1;
        RouteEdge currSeg, nextSeg;
        PortState portState;
        Node2 source;

        source = e.source();
        portState = (PortState) portStates.get(e);
        // Edges created by splitLongEdges after doLayout filled portStates arrive here without a
        // state.
        if (portState == null) {
            portState = new PortState();
            portStates.set(e, portState);
        }

        // map each layout segment of the edge to its route segment.
        ec = GraphLayoutUtils.computeEdgeRoute(graph, e).segments();
        // A route that lies inside its end nodes has no segment; the edge is left as it is.
        if (!ec.ok()) {
            fixedEdges.set(e, true);
            return;
        }
        segm = ec.segment();
        p0 = segm.getStart();
        p1 = segm.getEnd();
        // A first segment with both ends inside the source box, borders included, does not leave
        // the node and cannot be matched to a side.
        if (inside(source, p0) && inside(source, p1)) {
            fixedEdges.set(e, true);
            return;
        }
        currSeg = findFirstSegment(e, p0, p1, source);
        if (currSeg == null) {
            fixedEdges.set(e, true);
            return;
        }
        // The argument order depends on orientation: a horizontal sight segment gets the start x
        // and both y values, any other gets the start y and both x values.
        if (currSeg.isHorizontal())
            currSeg.setSegment(e, p0.x, p0.y, p1.y);
        else
            currSeg.setSegment(e, p0.y, p0.x, p1.x);

        // This mapping from layout segment to sight segment is how later steps find the sight
        // segment at an edge end.
        segmentIndex.put(segm, currSeg);
        portState.addSegment(segm);
        ec.next();

        while (ec.ok()) {
            segm = ec.segment();
            p0 = segm.getStart();
            p1 = segm.getEnd();
            // Each next segment must be an overlap neighbour of the current one; a route that
            // turns onto an unlinked segment ends the mapping.
            nextSeg = findNextSegment(e, p0, p1, currSeg);
            if (nextSeg == null) {
                fixedEdges.set(e, true);
                return;
            }
            if (nextSeg.isHorizontal())
                nextSeg.setSegment(e, p0.x, p0.y, p1.y);
            else
                nextSeg.setSegment(e, p0.y, p0.x, p1.x);
            segmentIndex.put(segm, nextSeg);
            portState.addSegment(segm);
            currSeg = nextSeg;
            ec.next();
        }
    }

    /**
     * returns the route segment of the first segment of e at the side of source it leaves.
     */
    private RouteEdge findFirstSegment(Edge2 e, Point3 p0, Point3 p1, Node2 source) {
        // The side index from classifySide selects both the list of sight segments along that side
        // of the source and the coordinate searched: x for top and bottom, y for left and right.
        byte[] side = {DIR_UP, DIR_DOWN, SIDE_RIGHT, SIDE_LEFT};
        RouteEdge res = null, seg;
        CellSights cellSights = (CellSights) cellMap.get(source);
        int direction = classifySide(source, p0, p1);
        if (direction == -9)
            return null;

        DoublyLinkedList sideList = null;
        double pos = 0;

        // choose side specific properties
        switch (side[direction]) {
            case DIR_UP:
                sideList = cellSights.top;
                pos = p0.x;
                break;
            case DIR_DOWN:
                sideList = cellSights.bottom;
                pos = p0.x;
                break;
            case SIDE_LEFT:
                sideList = cellSights.left;
                pos = p0.y;
                break;
            case SIDE_RIGHT:
                sideList = cellSights.right;
                pos = p0.y;
                break;
        }
        boolean done = false;
        BendCursor bc = sideList.cursor();
        while (bc.ok() && !done) {
            seg = (RouteEdge) bc.current();
            // Intervals are half-open. With segments [0,10) and [10,20), pos 10 lands in the
            // second; a pos equal to the last end matches nothing and the method returns null.
            if (pos >= seg.getStart() && pos < seg.getEnd()) {
                done = true;
                res = seg;
            }
            bc.next();
        }
        return res;
    }

    /**
     * finds the segment crossing seg that contains the next segment of the edge.
     */
    private RouteEdge findNextSegment(Edge2 e, Point3 p0, Point3 p1, RouteEdge seg) {
        // The coordinate comes from the start point p0: y when seg is horizontal, x otherwise. The
        // first neighbour whose [start, end) holds it is returned.
        double pos;
        RouteEdge res = null, neighbour;
        Edge2 cur;
        Node2 nodeS = (Node2) segmentOf.get(seg);
        if (seg.isHorizontal())
            pos = p0.y;
        else
            pos = p0.x;

        EdgeCursor ec;
        boolean done = false;
        ec = nodeS.edges();
        while (ec.ok() && !done) {
            cur = ec.edge();
            neighbour = (RouteEdge) segmentEdges.get(cur.opposite(nodeS));
            if (pos >= neighbour.getStart() && pos < neighbour.getEnd()) {
                done = true;
                res = neighbour;
            }
            ec.next();
        }
        return res;
    }

    // whether p lies in the box of v, borders included.
    private boolean inside(Node2 v, Point3 p) {
        return p.x >= graph.getX(v) && p.x <= graph.getX(v) + graph.getWidth(v)
                && p.y >= graph.getY(v) && p.y <= graph.getY(v) + graph.getHeight(v);
    }

    // the port of the edge at v.
    private Point3 portAt(Node2 v, Edge2 e) {
        // For a loop edge whose source and target are both v, the source point is returned.
        return v == e.source() ? graph.getSourcePoint(e) : graph.getTargetPoint(e);
    }

    // removes the track graph built for one side, so the next side starts empty.
    private void clearTrackGraph() {
        // Removing every node also removes every track edge, so the next side starts with an empty
        // graph.
        while (!trackGraph.isEmpty())
            trackGraph.removeNode(trackGraph.anyNode());
    }

    //------------------------------------------------------------------------
    // classifies the side of source on which a segment lies; -9 if it is not axis-parallel.

    private int classifySide(Node2 source, Point3 bend, Point3 bend2) {
        int dir;
        // straight upside-down line
        if (Math.abs(bend.x - bend2.x) < EPSILON) {
            // The split point is the node's centre. For example, a node at y 0 with height 40
            // gives 20, so a vertical segment whose second point has y <= 20 is side 0, and one
            // with y > 20 is side 1.
            double maxY = graph.getY(source) + graph.getHeight(source) / 2;
            if (bend2.y <= maxY)
                dir = 0;
            else
                dir = 1;
        }

        // straight left-right line
        else if (Math.abs(bend.y - bend2.y) < EPSILON) {
            // Likewise x is compared with the horizontal centre: a second point with x <= centre
            // gives 2, otherwise 3.
            double maxX = graph.getX(source) + graph.getWidth(source) / 2;
            if (bend2.x <= maxX)
                dir = 2;
            else
                dir = 3;
        }

        else {
            dir = -9;
        }
        return dir;
    }

    //------------------------------------------------------------------------
    // III. Shift paths.
    // find tracks and assign them to the path endpoints in direction order.
    //------------------------------------------------------------------------

    // assigns tracks onto all nodes.
    void assignTracksAll() {
        // Each node is keyed by the negated size of its current side, so larger sides get smaller
        // keys and are taken from the heap first.
        NodeHeap que = new NodeHeap(graph);
        assignments = graph.createNodeMap();

        Node2 curr;
        SideAssignment sideAs;
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
            curr = nc.node();
            sideAs = new SideAssignment(curr, null);
            assignments.set(curr, sideAs);
            int cnt = sideAs.currentEdges().size();
            // A node whose first side is empty is never queued. SideAssignment orders the sides
            // from most to fewest edges, so its other sides are empty as well.
            if (cnt > 0)
                que.add(curr, -cnt);
            nc.next();
        }

        while (!que.isEmpty()) {
            curr = que.removeMin();
            sideAs = (SideAssignment) assignments.get(curr);
            assignTracks(curr, sideAs.currentEdges());
            // The track graph is emptied after each side, so the next side starts with no nodes.
            clearTrackGraph();

            // advance() moves on to the next side of the node, which goes back into the queue
            // while that side has edges.
            if (sideAs.advance()) {
                // Because sides come in descending size, an empty side ends the node's sequence,
                // since all later sides are empty too.
                int cnt = sideAs.currentEdges().size();
                if (cnt > 0)
                    que.add(curr, -cnt);
            }
        }

        // second pass with reversed directions.
        if (ttOption) {
            Node2 node;
            SideAssignment sa;
            nc = graph.nodes();
            while (nc.ok()) {
                node = nc.node();
                CellSights cs = (CellSights) cellMap.get(node);
                BendCursor bc;

                // Before the second round, every sight segment along the node's sides has its
                // direction set: false for top and right, true for bottom and left.
                bc = cs.top.cursor();
                while (bc.ok()) {
                    ((RouteEdge) bc.current()).setDirection(false);
                    bc.next();
                }
                bc = cs.bottom.cursor();
                while (bc.ok()) {
                    ((RouteEdge) bc.current()).setDirection(true);
                    bc.next();
                }
                bc = cs.right.cursor();
                while (bc.ok()) {
                    ((RouteEdge) bc.current()).setDirection(false);
                    bc.next();
                }
                bc = cs.left.cursor();
                while (bc.ok()) {
                    ((RouteEdge) bc.current()).setDirection(true);
                    bc.next();
                }

                sa = (SideAssignment) assignments.get(node);
                // reset() starts the node again at its fullest side.
                sa.reset();
                int cnt = sa.currentEdges().size();
                if (cnt > 0)
                    que.add(node, -cnt);
                nc.next();
            }
            while (!que.isEmpty()) {
                curr = que.removeMin();
                sideAs = (SideAssignment) assignments.get(curr);
                assignTracks(curr, sideAs.currentEdges());
                clearTrackGraph();

                // advance() moves on to the next side of the node, which goes back into the queue
                // while that side has edges.
                if (sideAs.advance()) {
                    int cnt = sideAs.currentEdges().size();
                    if (cnt > 0)
                        que.add(curr, -cnt);
                }
            }
        }
        // The SideAssignment map is disposed here, and assignments is not read again in this pass.
        graph.disposeNodeMap(assignments);
    }

    // splits edges with at least five bends by a dummy node after their second bend
    void splitLongEdges(app.graph.layout.Graph2 graph) {
        dummyNodes = new HashSet();
        EdgeCursor ic = graph.edges();
        while (ic.ok()) {
            Edge2 e = ic.edge();
            // Only edges with a non-empty path are examined; the bend count then decides.
            if (graph.getEdgePath(e).size() > 0) {
                DoublyLinkedList dl = graph.getBends(e);
                if (dl.size() >= 5) {
                    // For example, bends b1 to b6 become a new edge from source to dummy with
                    // bends b1, b2 and b3, a 1 by 1 dummy centred on b3, and e reconnected from
                    // dummy to target keeping b3 to b6. b3 ends up in both halves, and
                    // mergeDummyEdges relies on that.
                    DoublyLinkedList newDl = new DoublyLinkedList();
                    newDl.add(dl.removeFirst());
                    newDl.add(dl.removeFirst());
                    newDl.add(dl.getFirst());
                    Node2 on = graph.createNode();
                    graph.setSize(on, 1.0, 1.0);
                    graph.setCenter(on, ((Point3) dl.getFirst()).x, ((Point3) dl.getFirst()).y);
                    graph.setBends(graph.createEdge(e.source(), on), newDl);
                    graph.reconnectEdgeEnds(e, on, e.target());
                    graph.setBends(e, dl);
                    dummyNodes.add(on);
                }
            }
            ic.next();
        }
    }

    // move bends of dummy nodes back to the real edge
    void mergeDummyEdges() {
        Edge2 inE, outE;
        DoublyLinkedList inEDL, outEDL;
        for (Node2 cand : (Set<Node2>) dummyNodes) {
            // firstInEdge is the new half that starts at the source, and firstOutEdge is e. The
            // in-edge's last bend, the copy of the out-edge's first bend made by splitLongEdges,
            // is dropped, and the out-edge's bends are taken over behind the rest. e is then
            // reconnected from the real source with the joined list. With the example of
            // splitLongEdges this rebuilds b1 to b6 on e.
            inE = cand.firstInEdge();
            outE = cand.firstOutEdge();
            inEDL = graph.getBends(inE);
            outEDL = graph.getBends(outE);
            inEDL.removeLast();
            inEDL.transferFrom(outEDL);
            graph.reconnectEdgeEnds(outE, inE.source(), outE.target());
            graph.setBends(outE, inEDL);
            graph.removeEdge(inE);
            graph.removeNode(cand);
        }
        // dummyNodes is null afterwards, so every call must follow a call of splitLongEdges.
        dummyNodes = null;
    }

    // assigns tracks onto the nodes selected by Core.SELECTED_NODES_KEY.
    void assignTracksSelectedNodes() {
        // Same scheme as assignTracksAll, but limited to nodes for which the SELECTED_NODES_KEY
        // provider returns true. Edge ends at other nodes are not moved by this pass.
        NodeHeap que = new NodeHeap(graph);
        assignments = graph.createNodeMap();

        Node2 curr;
        NodeCursor nc;
        SideAssignment sideAs;
        EdgeList currEdges;
        BoolDataProvider options = graph.getDataProvider(Core.SELECTED_NODES_KEY);

        nc = graph.nodes();
        while (nc.ok()) {
            curr = nc.node();
            if (options.getBool(curr)) {
                sideAs = new SideAssignment(curr, null);
                assignments.set(curr, sideAs);
                currEdges = sideAs.currentEdges();
                int cnt = currEdges.size();
                if (cnt > 0)
                    que.add(curr, -cnt);
            }
            nc.next();
        }

        while (!que.isEmpty()) {
            curr = que.removeMin();
            sideAs = (SideAssignment) assignments.get(curr);
            assignTracks(curr, sideAs.currentEdges());
            clearTrackGraph();

            // advance() moves on to the next side of the node, which goes back into the queue
            // while that side has edges.
            if (sideAs.advance()) {
                int cnt = sideAs.currentEdges().size();
                if (cnt > 0)
                    que.add(curr, -cnt);
            }
        }

        // second pass with reversed directions.
        if (ttOption) {
            Node2 node;
            SideAssignment sa;
            nc = graph.nodes();
            while (nc.ok()) {
                node = nc.node();
                // The second round visits only the same selected nodes.
                if (options.getBool(node)) {
                    CellSights cs = (CellSights) cellMap.get(node);
                    BendCursor bc;
                    bc = cs.top.cursor();
                    while (bc.ok()) {
                        ((RouteEdge) bc.current()).setDirection(false);
                        bc.next();
                    }
                    bc = cs.bottom.cursor();
                    while (bc.ok()) {
                        ((RouteEdge) bc.current()).setDirection(true);
                        bc.next();
                    }
                    bc = cs.right.cursor();
                    while (bc.ok()) {
                        ((RouteEdge) bc.current()).setDirection(false);
                        bc.next();
                    }
                    bc = cs.left.cursor();
                    while (bc.ok()) {
                        ((RouteEdge) bc.current()).setDirection(true);
                        bc.next();
                    }

                    sa = (SideAssignment) assignments.get(node);
                    sa.reset();
                    int cnt = sa.currentEdges().size();
                    if (cnt > 0)
                        que.add(node, -cnt);
                }
                nc.next();
            }
            while (!que.isEmpty()) {
                curr = que.removeMin();
                sideAs = (SideAssignment) assignments.get(curr);
                assignTracks(curr, sideAs.currentEdges());
                clearTrackGraph();

                // advance() moves on to the next side of the node, which goes back into the queue
                // while that side has edges.
                if (sideAs.advance()) {
                    int cnt = sideAs.currentEdges().size();
                    if (cnt > 0)
                        que.add(curr, -cnt);
                }
            }
        }
        graph.disposeNodeMap(assignments);
    }

    // assigns tracks onto the nodes of edges selected by Core.SELECTED_EDGES_KEY.
    void assignTracksSelectedEdges() {
        // collect the nodes incident to a selected, non-fixed edge
        NodeList2 vNodes = new NodeList2();
        // A node takes part if at least one incident edge is selected and not fixed; the break
        // stops at the first such edge, so each node is added once.
        BoolDataProvider options = graph.getDataProvider(Core.SELECTED_EDGES_KEY);
        IntNodeMap nodeMap = graph.createNodeMap();
        EdgeCursor ic;
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
            Node2 cand = nc.node();
            ic = cand.edges();
            while (ic.ok()) {
                Edge2 e = ic.edge();
                if (!fixedEdges.getBool(e) && options.getBool(e) && !nodeMap.getBool(cand)) {
                    vNodes.add(cand);
                    nodeMap.set(cand, true);
                    break;
                }
                ic.next();
            }
            nc.next();
        }
        graph.disposeNodeMap(nodeMap);

        NodeHeap que = new NodeHeap(graph);
        assignments = graph.createNodeMap();

        Node2 curr;
        NodeCursor vnc;
        SideAssignment sideAs;
        EdgeList currEdges;
        vnc = vNodes.cursor();
        while (vnc.ok()) {
            curr = vnc.node();
            // Passing the provider makes SideAssignment keep only sides that have a selected edge,
            // but such a side keeps all its non-fixed edges, selected or not.
            sideAs = new SideAssignment(curr, options);
            assignments.set(curr, sideAs);
            currEdges = sideAs.currentEdges();
            int cnt = currEdges.size();
            if (cnt > 0)
                que.add(curr, -cnt);
            vnc.next();
        }

        while (!que.isEmpty()) {
            curr = que.removeMin();
            sideAs = (SideAssignment) assignments.get(curr);
            assignTracks(curr, sideAs.currentEdges());
            clearTrackGraph();

            // advance() moves on to the next side of the node, which goes back into the queue
            // while that side has edges.
            if (sideAs.advance()) {
                int cnt = sideAs.currentEdges().size();
                if (cnt > 0)
                    que.add(curr, -cnt);
            }
        }

        // second pass with reversed directions.
        if (ttOption) {
            Node2 node;
            SideAssignment sa;
            vnc = vNodes.cursor();
            while (vnc.ok()) {
                node = vnc.node();
                CellSights cs = (CellSights) cellMap.get(node);
                BendCursor bc;
                bc = cs.top.cursor();
                while (bc.ok()) {
                    ((RouteEdge) bc.current()).setDirection(false);
                    bc.next();
                }
                bc = cs.bottom.cursor();
                while (bc.ok()) {
                    ((RouteEdge) bc.current()).setDirection(true);
                    bc.next();
                }
                bc = cs.right.cursor();
                while (bc.ok()) {
                    ((RouteEdge) bc.current()).setDirection(false);
                    bc.next();
                }
                bc = cs.left.cursor();
                while (bc.ok()) {
                    ((RouteEdge) bc.current()).setDirection(true);
                    bc.next();
                }

                sa = (SideAssignment) assignments.get(node);
                sa.reset();
                int cnt = sa.currentEdges().size();
                if (cnt > 0)
                    que.add(node, -cnt);
                vnc.next();
            }
            while (!que.isEmpty()) {
                curr = que.removeMin();
                sideAs = (SideAssignment) assignments.get(curr);
                assignTracks(curr, sideAs.currentEdges());
                clearTrackGraph();

                // advance() moves on to the next side of the node, which goes back into the queue
                // while that side has edges.
                if (sideAs.advance()) {
                    int cnt = sideAs.currentEdges().size();
                    if (cnt > 0)
                        que.add(curr, -cnt);
                }
            }
        }
        graph.disposeNodeMap(assignments);
    }

    /**
     * builds the track graph for the edges of curr on its current side and assigns tracks.
     */
    private void assignTracks(Node2 curr, EdgeList eList) {
        // With fewer than two edges on the side there is nothing to order, so no track graph is
        // built. Otherwise one anchor node is made per anchor on the side's sight segments,
        // chained by setLink in segment-start order, then one edge node per movable edge, chained
        // in port order. Edge nodes are linked to anchors of their own end segment and of related
        // segments, and assignTrackGroup matches them.
        if (eList.size() < 2)
            return;
        // edges in the order of their ports along the side
        eList.sort(Comparator.comparingDouble((Object o) -> portAt(curr, (Edge2) o).x)
                .thenComparingDouble(o -> portAt(curr, (Edge2) o).y));
        SideAssignment sideAssi = (SideAssignment) assignments.get(curr);
        // Index to side: 0 top, 1 bottom, 2 right, 3 left. up is true for bottom and left; it
        // selects which anchors of a segment are used and whether sideA or sideB bounds the edge.
        byte[] side = {DIR_UP, DIR_DOWN, SIDE_RIGHT, SIDE_LEFT};
        CellSights cs = (CellSights) cellMap.get(curr);
        DoublyLinkedList segments = null;
        boolean up = false;
        switch (side[sideAssi.currentSide()]) {
            case DIR_UP:
                segments = cs.top;
                up = false;
                break;
            case DIR_DOWN:
                segments = cs.bottom;
                up = true;
                break;
            case SIDE_LEFT:
                segments = cs.left;
                up = true;
                break;
            case SIDE_RIGHT:
                segments = cs.right;
                up = false;
                break;
        }
        // Sorting by start makes the anchor chain built below run along the side in coordinate
        // order.
        segments.sort(Comparator.comparingDouble(o -> ((RouteEdge) o).getStart()));
        updateSegmentBends(segments, up);

        HashMap heads = new HashMap();
        int cnt = 0;
        NodeInfo last = null;
        NodeInfo edgeInfo;
        Node2 currNode;
        DoublyLinkedList bs;

        /* create track nodes for the anchors on the opening segments */
        BendCursor segCur, segCur2;
        // All anchor nodes are created before any edge node. assignTrackGroup handles the run of
        // anchor nodes at the start of trackGraph.nodes() separately from the rest.
        segCur = segments.cursor();
        while (segCur.ok()) {
            RouteEdge seg = (RouteEdge) segCur.current();
            bs = seg.anchorsOn(up);
            if (bs != null) {
                segCur2 = bs.cursor();
                while (segCur2.ok()) {
                    RouteEdge.Anchor sb = (RouteEdge.Anchor) segCur2.current();
                    currNode = trackGraph.createNode();
                    sb.node = currNode;
                    // last carries over between segments, so the link chain joins the anchors of
                    // all segments on this side into one list.
                    if (last != null)
                        last.setLink(currNode);
                    edgeInfo = new NodeInfo();
                    edgeInfo.anchor = true;
                    // The anchor's position (offset) goes into the EdgeOffset and its room (coord)
                    // into the NodeInfo offset. Later code compares positions with the first and
                    // widths with the second.
                    edgeInfo.setData(new EdgeOffset(seg, sb.offset));
                    edgeInfo.setOffset(sb.coord);
                    stateMap.set(currNode, edgeInfo);
                    if (last == null)
                        heads.put(seg, currNode);
                    last = edgeInfo;
                    segCur2.next();
                }
            }
            segCur.next();
        }

        /* create track nodes for each movable edge on the current side */
        last = null;
        EdgeCursor ec = eList.cursor();
        while (ec.ok()) {
            Edge2 e = ec.edge();
            boolean de = (e.source() == curr);
            PortState portState = (PortState) portStates.get(e);
            // An edge is left out if its port at this end is fixed or locked, if it is already
            // done, or if it could not be routed.
            if (portState.isFixed(de) || portState.isLocked(de) || portState.isDone() || fixedEdges.getBool(e)) {
                ec.next();
                continue;
            }
            currNode = trackGraph.createNode();
            portState.setNode(currNode);
            if (last != null) {
                last.setLink(currNode);
            }
            NodeInfo current = new NodeInfo();
            last = current;
            current.anchor = false;
            current.setData(e);
            stateMap.set(currNode, current);
            // The stored segments run from source to target, so the segment at curr is the first
            // one when curr is the source, otherwise the last.
            BendCursor pe = portState.segmentIterator();
            if (de)
                pe.reset();
            else
                pe.toLast();

            EdgeLayout lo = (EdgeLayout) pe.current();
            RouteEdge re2 = (RouteEdge) segmentIndex.get(lo);
            // span is the side boundary of the sight segment that the end is pushed against: sideA
            // when up, sideB otherwise.
            double span = up ? re2.getSideA() : re2.getSideB();

            double start, end, sibling;
            // start and end are the extent of the end segment in the coordinate not passed as its
            // position to setSegment. sibling is the start point's other coordinate, which
            // linkAnchors uses to find an anchor at the same place.
            if (re2.isHorizontal()) {
                start = Math.min(lo.getStart().y, lo.getEnd().y);
                end = Math.max(lo.getStart().y, lo.getEnd().y);
                sibling = lo.getStart().x;
            } else {
                start = Math.min(lo.getStart().x, lo.getEnd().x);
                end = Math.max(lo.getStart().x, lo.getEnd().x);
                sibling = lo.getStart().y;
            }
            // One end of that extent is replaced by the side boundary. For example, up with sideA
            // 0 and the segment spanning 10 to 30 gives an offset of 30 - 0 = 30.
            if (up)
                start = span;
            else
                end = span;
            // An edge of a single segment takes the full width of its sight segment as its
            // required width.
            if (pe.size() == 1) {
                current.setOffset(re2.width());
            } else {
                current.setOffset(end - start);
            }
            linkAnchors(currNode, re2, current.getOffset(), up, sibling);
            ec.next();
        }

        /* connect edge nodes with anchors of related route segments */
        NodeInfo curInfo;
        DoublyLinkedList fixed;
        RouteEdge re;
        NodeCursor nc = trackGraph.nodes();
        while (nc.ok()) {
            Node2 oNode = nc.node();
            curInfo = (NodeInfo) stateMap.get(oNode);
            if (!curInfo.anchor) {
                Edge2 e = (Edge2) curInfo.getData();
                // Edges with exactly two bends look for parallel sight segments on this side; all
                // others look for segments that cross the edge's next segment.
                if (graph.getBends(e).size() == 2)
                    fixed = findParallelEdges(curr, e, segments);
                else
                    fixed = findAdjacentEdges(curr, e, segments);
                segCur = fixed.cursor();
                while (segCur.ok()) {
                    re = (RouteEdge) segCur.current();
                    linkFreeAnchors(oNode, re, curInfo.getOffset(), up);
                    segCur.next();
                }
            }
            nc.next();
        }

        // The assignment runs only when some edge node is linked to an anchor. Otherwise no
        // edge on this side is moved.
        if (trackGraph.edgeCount() > 0) {
            assignTrackGroup(curr, eList, up);
        }
    }

    /**
     * assigns each edge node of the track graph to an anchor node with free capacity
     * and moves the edges onto the chosen tracks.
     */
    private void assignTrackGroup(Node2 curr, EdgeList eList, boolean direction) {
        // Works in three phases over trackGraph.nodes(). First it registers the demand of the edge
        // nodes and the crossings of the leading anchors in trackLoads. Next it matches edge nodes
        // to anchors one at a time while capacity allows. Last it moves each matched edge end onto
        // its anchor's position. track holds the largest anchor position used so far and marks
        // where the candidate search may stop.
        trackLoads = new DoublyLinkedList();
        Edge2 toBend;
        Node2 node;
        NodeInfo edgeInfo;
        boolean found;
        double track;

        NodeCursor ec = trackGraph.nodes();
        edgeInfo = (NodeInfo) stateMap.get(ec.current());
        // If the first node is not an anchor, the method returns without moving anything.
        if (!edgeInfo.anchor)
            return;

        // track starts at the first anchor's position.
        track = ((EdgeOffset) edgeInfo.getData()).offset;
        // skip the leading anchor nodes, then register the demand of all following nodes
        while (ec.ok() && ((NodeInfo) stateMap.get(ec.node())).anchor)
            ec.next();
        while (ec.ok()) {
            Node2 crossing = ec.node();
            NodeInfo ei = (NodeInfo) stateMap.get(crossing);
            // Each edge node adds one unit of demand at its required width; for example, widths
            // 12, 12 and 30 give loads 12 with demand 2 and 30 with demand 1.
            addDemand(trackLoads, ei.getOffset());
            ec.next();
        }

        // The cursor goes back to the first node. The anchor loop below leaves it on the first
        // edge node, where the candidate loop carries on.
        ec.reset();
        // leading anchors: register crossings and settle leaves hanging there
        boolean done = false;
        EdgeCursor ec2;
        // Walks only the leading run of anchor nodes. Each anchor counts as a crossing for every
        // load position up to its coordinate. An anchor that has an edge node hanging on it alone
        // (degree 1) is settled with that node at once: its capacity is released, the connecting
        // edge is kept, both nodes are flagged as settled, and every other edge of the
        // anchor is removed from the track graph.
        while (ec.ok() && !done) {
            node = ec.node();
            edgeInfo = (NodeInfo) stateMap.get(node);
            if (edgeInfo.anchor) {
                addCrossing(trackLoads, edgeInfo.getOffset());
                boolean goOn = false;
                ec2 = node.edges();
                while (ec2.ok() && !goOn) {
                    toBend = ec2.edge();
                    Node2 other = toBend.opposite(node);
                    if (other.degree() == 1) {
                        NodeInfo ei2 = (NodeInfo) stateMap.get(other);
                        releaseCapacity(trackLoads, edgeInfo.getOffset(), ei2.getOffset());
                        keepFlags.set(toBend, true);
                        settled.set(other, true);
                        goOn = true;
                    }
                    ec2.next();
                }
                if (goOn) {
                    ec2 = node.edges();
                    while (ec2.ok()) {
                        Edge2 e = ec2.edge();
                        if (!keepFlags.getBool(e))
                            trackGraph.removeEdge(e);
                        ec2.next();
                    }
                    settled.set(node, true);
                }
                ec.next();
            } else
                done = true;
        }

        // candidate loop
        NodeList2 orphans = new NodeList2();
        Node2 next2 = null;
        NodeInfo nextInfo = null;
        Edge2 curr2new;

        // Each unsettled candidate collects, in anchor position order, the anchors it could take
        // without breaking capacity. It stops at the first anchor at or past track once at least
        // one has been collected.
        while (ec.ok()) {
            Node2 candidate = ec.node();
            NodeInfo candInfo = (NodeInfo) stateMap.get(candidate);
            if (!settled.getBool(candidate)) {
                EdgeList connected = new EdgeList();
                Comparator comparator = Comparator.comparingDouble(
                        o -> ((EdgeOffset) ((NodeInfo) stateMap.get(((Edge2) o).opposite(candidate))).getData()).offset);
                // Track edges are only created between an edge node and an anchor node, so every
                // opposite node here is an anchor with an EdgeOffset to sort by.
                EdgeList adjEdges = new EdgeList(candidate.edges());
                adjEdges.sort(comparator);
                boolean traceReachable = false;
                found = false;
                DemandChecker checker = new DemandChecker();
                // The checker starts with the demand of all unsettled edge nodes that follow the
                // candidate in the edge chain.
                checker.seedReachable(candidate);
                ec2 = adjEdges.cursor();
                while (ec2.ok() && !found) {
                    curr2new = ec2.edge();
                    next2 = curr2new.opposite(candidate);
                    nextInfo = (NodeInfo) stateMap.get(next2);
                    double traceCoord = ((EdgeOffset) nextInfo.getData()).offset;
                    if (!settled.getBool(candidate) && hasCapacity(trackLoads, nextInfo.getOffset(), candInfo.getOffset()))
                        connected.add(curr2new);
                    // found becomes true at the first anchor whose position reaches track, but is
                    // cleared while nothing has been collected, so the scan goes on past track
                    // until some anchor fits.
                    found = traceCoord >= track;
                    if (found && connected.isEmpty())
                        found = false;
                    ec2.next();
                }

                // pick the first connection whose demand can be satisfied
                curr2new = null;
                // Collected anchors are tried from the last, the one farthest along, back to the
                // first. Each try adds the crossings that follow that anchor to the checker and
                // raises track to the position tried. If none is satisfiable, the first collected
                // anchor is used.
                while (!connected.isEmpty() && !traceReachable) {
                    curr2new = connected.removeLast();
                    next2 = curr2new.opposite(candidate);
                    traceReachable = checker.isSatisfiable(next2);
                    nextInfo = (NodeInfo) stateMap.get(next2);
                    track = Math.max(track, ((EdgeOffset) nextInfo.getData()).offset);
                }
                // No connection was collected. The method returns before the move loop, so no edge
                // of this side is moved, and trackLoads keeps the releases made so far.
                if (curr2new == null)
                    return;

                // The match is committed: capacity is released, the track edge is kept, both nodes
                // are settled, and the anchor's other edges are removed. Any unsettled node left
                // with one edge is settled right away through collectLeaves.
                releaseCapacity(trackLoads, nextInfo.getOffset(), candInfo.getOffset());
                keepFlags.set(curr2new, true);
                settled.set(candidate, true);
                settled.set(next2, true);
                Edge2 removeable;
                EdgeCursor to = next2.edges();
                Node2 others;
                while (to.ok()) {
                    removeable = to.edge();
                    if (removeable != curr2new) {
                        others = removeable.opposite(next2);
                        trackGraph.removeEdge(removeable);
                        if (!settled.getBool(others) && others.degree() == 1) {
                            orphans.add(others);
                            collectLeaves(orphans);
                        }
                    }
                    to.next();
                }
            } else {
                // A candidate settled earlier only raises track to the position of the anchor its
                // first remaining edge leads to.
                Edge2 e = candidate.edges().edge();
                next2 = e.opposite(candidate);
                nextInfo = (NodeInfo) stateMap.get(next2);
                track = Math.max(track, ((EdgeOffset) nextInfo.getData()).offset);
            }
            ec.next();
        }

        // move the edges onto their assigned tracks.
        ec.reset();
        // Only anchors with a kept edge move anything, and the edge at the other end is moved to
        // the anchor's position.
        while (ec.ok()) {
            node = ec.node();
            edgeInfo = (NodeInfo) stateMap.get(node);
            toBend = null;
            if (edgeInfo.anchor) {
                RouteEdge re = ((EdgeOffset) edgeInfo.getData()).edge;
                track = ((EdgeOffset) edgeInfo.getData()).offset;

                found = false;
                ec2 = node.edges();
                while (ec2.ok() && !found) {
                    Edge2 x = ec2.edge();
                    if (keepFlags.getBool(x)) {
                        found = true;
                        toBend = x;
                    }
                    ec2.next();
                }
                if (found) {
                    Node2 other = toBend.opposite(node);
                    NodeInfo oInfo = (NodeInfo) stateMap.get(other);
                    Edge2 moved = (Edge2) oInfo.getData();
                    PortState portState2 = (PortState) portStates.get(moved);
                    BendCursor bc = portState2.segmentIterator();
                    // curr being the source selects the first stored segment, matching the choice
                    // made in assignTracks.
                    boolean top = curr == moved.source();
                    if (top)
                        bc.reset();
                    else
                        bc.toLast();
                    RouteEdge re2 = (RouteEdge) segmentIndex.get(bc.current());
                    // rb is the bend record of the moved edge on its current end segment. If the
                    // anchor lies on another sight segment, the bend is handed over and the edge
                    // end is rebuilt there; on the same segment only the bend's offset changes,
                    // and only if the position differs.
                    RouteEdge.Bend rb = re2.findBend(moved, direction);
                    if (re != re2 && rb != null) {
                        re2.addBend(rb);
                        re.setSegment(moved, track, rb.from, rb.to);
                        moveBend(moved, top, track, re);
                    } else if (rb != null && track != rb.coord) {
                        re.setBendOffset(rb, track);
                        moveBend(moved, top, track, null);
                    }
                    // A single-segment edge is marked done and skipped on later sides. Otherwise
                    // the stored segments are refreshed from the new route, and the bend on the
                    // next segment inward gets its new extent.
                    if (bc.size() == 1) {
                        portState2.setDone(true);
                    } else {
                        swapBends(moved);
                        BendCursor bc2 = portState2.segmentIterator();
                        if (top) {
                            bc2.reset();
                            bc2.next();
                        } else {
                            bc2.toLast();
                            bc2.prev();
                        }
                        EdgeLayout moveSeg = (EdgeLayout) bc2.current();
                        RouteEdge re3 = (RouteEdge) segmentIndex.get(moveSeg);
                        re3.updateBend(re3.findBend(moved), moveSeg.getStart(), moveSeg.getEnd());
                    }
                }
            }
            ec.next();
        }
    }

    /**
     * replaces the stored layout segments of an edge by its current ones.
     */
    private void swapBends(Edge2 e) {
        // Old and new segments are paired in order, so the new route is read for as many steps as
        // there are stored segments. Each sight segment moves from its old key to the new one, and
        // the old key is mapped to null.
        PortState portState = (PortState) portStates.get(e);
        EdgeLayoutCursor ec = GraphLayoutUtils.computeEdgeRoute(graph, e).segments();
        BendCursor bc1 = portState.segmentIterator();
        EdgeLayout oldSeg;
        EdgeLayout newSeg;
        RouteEdge re;
        DoublyLinkedList swap = new DoublyLinkedList();
        while (bc1.ok()) {
            oldSeg = (EdgeLayout) bc1.current();
            newSeg = ec.segment();
            re = (RouteEdge) segmentIndex.get(oldSeg);
            segmentIndex.put(oldSeg, null);
            segmentIndex.put(newSeg, re);
            swap.add(newSeg);
            bc1.next();
            ec.next();
        }
        portState.setSegments(swap);
    }

    // moves the first or last segment of an edge onto the given track.
    private void moveBend(Edge2 e, boolean top, double track, RouteEdge re2) {
        // Moves the end point and its neighbouring bend onto track along one axis; if there are no
        // bends, the other end point moves instead. For example, top with rOld not horizontal,
        // source (3,7), first bend (40,7) and track 12 gives (3,12) and (40,12). The new
        // EdgeLayout takes the old one's place in segmentIndex, mapped to re2, or to rOld when re2
        // is null.
        PortState portState = (PortState) portStates.get(e);
        BendCursor bc = portState.segmentIterator();
        if (top)
            bc.reset();
        else
            bc.toLast();
        EdgeLayout res;
        EdgeLayout oldLastSeg = (EdgeLayout) bc.current();
        RouteEdge rOld = (RouteEdge) segmentIndex.get(oldLastSeg);
        Point3 sourceA;
        Point3 targetA;
        EdgePath bends = graph.getEdgePath(e);
        if (top) {
            if (rOld.isHorizontal()) {
                sourceA = new Point3(track, graph.getSourcePoint(e).y);
                graph.setSourcePoint(e, sourceA);
                if (bends.size() > 0) {
                    targetA = new Point3(track, bends.pointAt(0).y);
                    bends.setPoint(0, targetA.x, targetA.y);
                } else {
                    targetA = new Point3(track, graph.getTargetPoint(e).y);
                    graph.setTargetPoint(e, targetA);
                }
            } else {
                sourceA = new Point3(graph.getSourcePoint(e).x, track);
                graph.setSourcePoint(e, sourceA);
                if (bends.size() > 0) {
                    targetA = new Point3(bends.pointAt(0).x, track);
                    bends.setPoint(0, targetA.x, targetA.y);
                } else {
                    targetA = new Point3(graph.getTargetPoint(e).x, track);
                    graph.setTargetPoint(e, targetA);
                }
            }
        } else {
            if (rOld.isHorizontal()) {
                sourceA = new Point3(track, graph.getTargetPoint(e).y);
                graph.setTargetPoint(e, sourceA);
                if (bends.size() > 0) {
                    targetA = new Point3(track, bends.pointAt(bends.size() - 1).y);
                    bends.setPoint(bends.size() - 1, targetA.x, targetA.y);
                } else {
                    targetA = new Point3(track, graph.getSourcePoint(e).y);
                    graph.setSourcePoint(e, targetA);
                }
            } else {
                sourceA = new Point3(graph.getTargetPoint(e).x, track);
                graph.setTargetPoint(e, sourceA);
                if (bends.size() > 0) {
                    targetA = new Point3(bends.pointAt(bends.size() - 1).x, track);
                    bends.setPoint(bends.size() - 1, targetA.x, targetA.y);
                } else {
                    targetA = new Point3(graph.getSourcePoint(e).x, track);
                    graph.setSourcePoint(e, targetA);
                }
            }
        }
        res = new EdgeLayout(sourceA, targetA);
        segmentIndex.put(oldLastSeg, null);
        segmentIndex.put(res, re2 != null ? re2 : rOld);
        portState.addSegmentTo(top, res);
    }

    // finds segments of the same width that see the same nodes on both sides as the edge's segment.
    private DoublyLinkedList findParallelEdges(Node2 curr, Edge2 e, DoublyLinkedList sights) {
        // Uses the first node seen before and after the edge's end segment: top and bottom for a
        // horizontal segment, right and left otherwise. Other segments of the side with the same
        // width (compared with ==) and the same two first nodes are returned. If either list of
        // the end segment is empty, the result is empty.
        DoublyLinkedList res = new DoublyLinkedList();
        BendCursor bc = ((PortState) portStates.get(e)).segmentIterator();
        if (curr == e.source())
            bc.reset();
        else
            bc.toLast();
        RouteEdge equal = (RouteEdge) segmentIndex.get(bc.current());
        double width = equal.width();
        CellSights cells = (CellSights) nodeCells.get(equal);
        DoublyLinkedList before = equal.isHorizontal() ? cells.top : cells.right;
        DoublyLinkedList after = equal.isHorizontal() ? cells.bottom : cells.left;
        if (!before.isEmpty() && !after.isEmpty()) {
            Node2 firstBefore = (Node2) before.getFirst();
            Node2 firstAfter = (Node2) after.getFirst();
            bc = sights.cursor();
            while (bc.ok()) {
                RouteEdge candSeg = (RouteEdge) bc.current();
                if (candSeg != equal && candSeg.width() == width) {
                    CellSights candCells = (CellSights) nodeCells.get(candSeg);
                    Node2 candBefore;
                    Node2 candAfter;
                    if (equal.isHorizontal()) {
                        candBefore = (Node2) candCells.top.getFirst();
                        candAfter = (Node2) candCells.bottom.getFirst();
                    } else {
                        candBefore = (Node2) candCells.right.getFirst();
                        candAfter = (Node2) candCells.left.getFirst();
                    }
                    if (firstBefore == candBefore && firstAfter == candAfter) {
                        res.add(candSeg);
                    }
                }
                bc.next();
            }
            return res;
        }
        return res;
    }

    // finds segments that cross the segment following the edge's end segment.
    private DoublyLinkedList findAdjacentEdges(Node2 curr, Edge2 e, DoublyLinkedList sights) {
        // The edge's end segment at curr is excluded. The segment one step inward gives an overlap
        // node, and each side segment adjacent to that node is returned, once per overlap edge
        // that connects them.
        DoublyLinkedList res = new DoublyLinkedList();
        BendCursor bc = ((PortState) portStates.get(e)).segmentIterator();
        RouteEdge equal;
        EdgeLayout segm;
        if (curr == e.source()) {
            bc.reset();
            equal = (RouteEdge) segmentIndex.get(bc.current());
            bc.next();
        } else {
            bc.toLast();
            equal = (RouteEdge) segmentIndex.get(bc.current());
            bc.prev();
        }
        // An edge of a single segment has no following segment, so nothing is adjacent.
        if (!bc.ok())
            return res;
        segm = (EdgeLayout) bc.current();
        RouteEdge next = (RouteEdge) segmentIndex.get(segm);
        Node2 crossing = (Node2) segmentOf.get(next);

        bc = sights.cursor();
        while (bc.ok()) {
            RouteEdge candSeg = (RouteEdge) bc.current();
            if (candSeg != equal) {
                NodeCursor nc = ((Node2) segmentOf.get(candSeg)).neighbors();
                while (nc.ok()) {
                    if (nc.current() == crossing) {
                        res.add(candSeg);
                    }
                    nc.next();
                }
            }
            bc.next();
        }
        return res;
    }

    /**
     * For each segment of the side, anchors are computed first from the bends it holds at that
     * moment, and then its bend list is rebuilt from its overlap neighbours.
     */
    private void updateSegmentBends(DoublyLinkedList segments, boolean up) {
        if (segments.isEmpty())
            return;
        BendCursor bc = segments.cursor();
        while (bc.ok()) {
            RouteEdge seg = (RouteEdge) bc.current();
            computeAnchors(seg, up);
            collectBends(seg);
            bc.next();
        }
    }

    // collects the bends of neighbouring segments that overlap seg.
    private void collectBends(RouteEdge seg) {
        seg.clearBends();
        NodeCursor nc = ((Node2) segmentOf.get(seg)).neighbors();
        while (nc.ok()) {
            RouteEdge neighbour = (RouteEdge) segmentEdges.get(nc.current());
            if (neighbour != null) {
                BendCursor bc = neighbour.bendCursor();
                if (bc != null) {
                    while (bc.ok()) {
                        RouteEdge.Bend b = (RouteEdge.Bend) bc.current();
                        // Overlap is open at both ends: for seg [10,20], a bend spanning 15 to 25
                        // is taken, but one spanning 20 to 30 is not.
                        if (!(b.to <= seg.getStart()) && !(b.from >= seg.getEnd())) {
                            seg.insertBend(b);
                        }
                        bc.next();
                    }
                }
            }
            nc.next();
        }
    }

    // computes the anchor positions of seg for the given direction.
    private void computeAnchors(RouteEdge seg, boolean up) {
        // Anchors are candidate track positions on seg, each with a room value. There is one per
        // group of bends with equal coord, and with addSpacing also anchors in the free stretches
        // before the first and after the last bend, or over the whole segment if it has no bends.
        // Nothing is added when seg sees no node on the chosen side.
        CellSights cells = (CellSights) nodeCells.get(seg);
        DoublyLinkedList sight;
        if (seg.isHorizontal()) {
            sight = up ? cells.top : cells.bottom;
        } else {
            sight = up ? cells.right : cells.left;
        }
        if (!sight.isEmpty()) {
            // The first node seen on that side decides which port end of each bend's edge is
            // checked for locks.
            Node2 node = (Node2) sight.getFirst();
            BendCursor bc = seg.bendCursor();
            if (bc != null && bc.size() > 0) {
                seg.prepareAnchors();
                seg.setBent(true);
                double firstCoord = ((RouteEdge.Bend) bc.current()).coord;
                if (addSpacing) {
                    if (compact) {
                        // In compact mode, grid positions run from the segment start to just
                        // before the first bend, each with the full width as room.
                        DoublyLinkedList positions = gridPositions(seg.getStart(), firstCoord - 1.0, seg.isHorizontal());
                        if (positions != null) {
                            BendCursor pc = positions.cursor();
                            while (pc.ok()) {
                                seg.addAnchor(((Double) pc.current()).doubleValue(), seg.width(), up);
                                pc.next();
                            }
                        }
                    } else {
                        // Outside compact mode, the gap continues from the last anchor of a
                        // previous segment if one lies past start - spacing, and otherwise from
                        // start + spacing; anchors step back from the first bend by 2 * spacing.
                        // For example, spacing 5, start 0, no previous anchors and a first bend at
                        // 37 give from 5, steps floor(32/10) = 3, and anchors at 27, 17 and 7.
                        DoublyLinkedList before = seg.previousSegments;
                        double limit = seg.getStart() - spacing;
                        double lastUsed = limit - 1.0;
                        BendCursor pc = before.cursor();
                        while (pc.ok()) {
                            double pos = ((RouteEdge) pc.current()).lastAnchor();
                            if (!Double.isNaN(pos)) {
                                lastUsed = Math.max(limit, pos);
                            }
                            pc.next();
                        }
                        double from;
                        if (lastUsed > limit) {
                            from = lastUsed + 2.0 * spacing;
                        } else {
                            from = seg.getStart() + spacing;
                        }
                        int steps = (int) Math.floor((firstCoord - from) / (2.0 * spacing));
                        if (steps > 0) {
                            for (int i = 1; i <= steps; i++) {
                                seg.addAnchor(firstCoord - i * 2 * spacing, seg.width(), up);
                            }
                        }
                    }
                }
                // one anchor per bend coordinate, unless a locked edge occupies it
                RouteEdge.Bend b = null;
                double lastCoord = firstCoord - 1.0;
                double low = 0.0;
                double high = 0.0;
                boolean blocked = false;
                boolean first = true;
                while (bc.ok()) {
                    b = (RouteEdge.Bend) bc.current();
                    // Bends are grouped by equal coord. When a larger coord starts a new group,
                    // the finished group gets its anchor at lastCoord with room high - low, unless
                    // a bend blocked it; first stops the starting sentinel from producing an
                    // anchor.
                    if (b.coord > lastCoord) {
                        if (!first && !blocked) {
                            seg.addAnchor(lastCoord, high - low, up).atBend = true;
                        }
                        lastCoord = b.coord;
                        low = seg.getSideA();
                        high = seg.getSideB();
                        blocked = false;
                        first = false;
                    }
                    if (!blocked) {
                        // When up, a bend starting at sideA blocks the anchor if its edge's port
                        // at node is fixed or locked, or if it spans the full side and is done.
                        // Any other bend narrows the room to end one gap before its start. For
                        // example, sideA 0, sideB 40, spacing 5 and a bend from 25 give high 15
                        // and room 15. Down mirrors this with sideB and low.
                        if (up) {
                            if (b.from == seg.getSideA()) {
                                PortState portState = (PortState) portStates.get(b.edge);
                                boolean atSource = b.edge.source() == node;
                                blocked = (portState.isFixed(atSource) || portState.isLocked(atSource))
                                        | (b.to == seg.getSideB() && portState.isDone());
                            } else {
                                high = Math.min(high, b.from - (compact ? gridSize : 2.0 * spacing));
                            }
                        } else if (b.to == seg.getSideB()) {
                            PortState portState = (PortState) portStates.get(b.edge);
                            boolean atSource = b.edge.source() == node;
                            blocked = (portState.isFixed(atSource) || portState.isLocked(atSource))
                                    | (b.from == seg.getSideA() && portState.isDone());
                        } else {
                            low = Math.max(low, b.to + (compact ? gridSize : 2.0 * spacing));
                        }
                    }
                    bc.next();
                }
                // The last group is closed here, since no larger coord follows it.
                if (!blocked) {
                    seg.addAnchor(lastCoord, high - low, up).atBend = true;
                }
                if (addSpacing) {
                    if (compact) {
                        // After the last bend b: in compact mode, grid positions from just past it
                        // to the segment end; otherwise steps of 2 * spacing up to the first
                        // anchor of a next segment less 2 * spacing, or up to end - spacing.
                        DoublyLinkedList positions = gridPositions(b.coord + 1.0, seg.getEnd(), seg.isHorizontal());
                        if (positions != null) {
                            BendCursor pc = positions.cursor();
                            while (pc.ok()) {
                                seg.addAnchor(((Double) pc.current()).doubleValue(), seg.width(), up);
                                pc.next();
                            }
                        }
                    } else {
                        DoublyLinkedList after = seg.nextSegments;
                        double limit = seg.getEnd() + spacing;
                        double firstUsed = limit + 1.0;
                        BendCursor pc = after.cursor();
                        while (pc.ok()) {
                            double pos = ((RouteEdge) pc.current()).firstAnchor();
                            if (!Double.isNaN(pos)) {
                                firstUsed = Math.min(limit, pos);
                            }
                            pc.next();
                        }
                        double to;
                        if (firstUsed < limit) {
                            to = firstUsed - 2.0 * spacing;
                        } else {
                            to = seg.getEnd() - spacing;
                        }
                        int steps = (int) Math.floor((to - b.coord) / (2.0 * spacing));
                        if (steps > 0) {
                            for (int i = 1; i <= steps; i++) {
                                seg.addAnchor(b.coord + i * 2 * spacing, seg.width(), up);
                            }
                        }
                    }
                }
            } else if (addSpacing) {
                if (compact) {
                    DoublyLinkedList positions = gridPositionsOn(seg);
                    if (positions != null) {
                        BendCursor pc = positions.cursor();
                        while (pc.ok()) {
                            seg.addAnchor(((Double) pc.current()).doubleValue(), seg.width(), up);
                            pc.next();
                        }
                    }
                } else {
                    DoublyLinkedList before = seg.previousSegments;
                    double startLimit = seg.getStart() - spacing;
                    double lastUsed = startLimit - 1.0;
                    BendCursor pc = before.cursor();
                    while (pc.ok()) {
                        double pos = ((RouteEdge) pc.current()).lastAnchor();
                        if (!Double.isNaN(pos)) {
                            lastUsed = Math.max(startLimit, pos);
                        }
                        pc.next();
                    }
                    double from;
                    if (lastUsed > startLimit) {
                        from = lastUsed + 2.0 * spacing;
                    } else {
                        from = seg.getStart() + spacing;
                    }
                    DoublyLinkedList after = seg.nextSegments;
                    double endLimit = seg.getEnd() + spacing;
                    double firstUsed = endLimit + 1.0;
                    BendCursor pc2 = after.cursor();
                    while (pc2.ok()) {
                        double pos = ((RouteEdge) pc2.current()).firstAnchor();
                        if (!Double.isNaN(pos)) {
                            firstUsed = Math.min(endLimit, pos);
                        }
                        pc2.next();
                    }
                    double to;
                    if (firstUsed < endLimit) {
                        to = firstUsed - 2.0 * spacing;
                    } else {
                        to = seg.getEnd() - spacing;
                    }
                    int steps = (int) Math.floor((to - from) / (2.0 * spacing));
                    if (steps > 0) {
                        for (int i = 0; i < steps; i++) {
                            seg.addAnchor(from + i * 2 * spacing, seg.width(), up);
                        }
                    }
                }
            }
        }
    }

    // grid coordinates in [from, to), or null if there are none.
    private DoublyLinkedList gridPositions(double from, double to, boolean horizontal) {
        // first is the smallest grid position >= from and last is the largest < to. For example,
        // origin 0, step 10, from 13 and to 40 give first 20 and last 30; from 13 and to 18 give
        // first 20 and last 10, and an empty list.
        DoublyLinkedList res = null;
        double origin = horizontal ? gridOrigin.x : gridOrigin.y;
        double first = (int) Math.floor((from - origin) / gridStep) * gridStep + origin;
        if (first < from) {
            first += (double) gridStep;
        }
        double last = (int) Math.floor((to - origin) / gridStep) * gridStep + origin;
        if (last >= to) {
            last -= (double) gridStep;
        }
        if (first >= from && last < to) {
            res = new DoublyLinkedList();
            for (double pos = first; pos <= last; pos += (double) gridStep) {
                res.add(new Double(pos));
            }
        }
        return res;
    }

    private DoublyLinkedList gridPositionsOn(RouteEdge seg) {
        return gridPositions(seg.getStart(), seg.getEnd(), seg.isHorizontal());
    }

    // connects node with the anchors of seg that lie at sibling or have enough room.
    private void linkAnchors(Node2 node, RouteEdge seg, double width, boolean up, double sibling) {
        // An anchor at exactly the edge's own position (anchor.offset == sibling) is linked
        // whatever its room; any other anchor only if its room is at least width. Both nodes must
        // belong to the current track graph.
        DoublyLinkedList anchors = seg.anchorsOn(up);
        if (anchors == null)
            return;
        BendCursor bc = anchors.cursor();
        while (bc.ok()) {
            RouteEdge.Anchor anchor = (RouteEdge.Anchor) bc.current();
            if (anchor.offset == sibling && node.getGraph() == trackGraph && anchor.node.getGraph() == trackGraph) {
                trackGraph.createEdge(node, anchor.node);
            } else if (anchor.coord >= width) {
                double track = up ? seg.getSideA() + width : seg.getSideB() - width;
                NodeInfo info = (NodeInfo) stateMap.get(node);
                if (node.getGraph() == trackGraph && anchor.node.getGraph() == trackGraph) {
                    trackGraph.createEdge(node, anchor.node);
                }
            }
            bc.next();
        }
    }

    // connects node with the anchors of seg that have enough room and no conflict.
    private void linkFreeAnchors(Node2 node, RouteEdge seg, double width, boolean up) {
        // Room must be at least width, and seg.hasConflict must report no clash for the track the
        // edge would take: sideA + width when up, sideB - width otherwise. For example, sideA 0
        // and width 12 give track 12.
        DoublyLinkedList anchors = seg.anchorsOn(up);
        if (anchors == null)
            return;
        BendCursor bc = anchors.cursor();
        while (bc.ok()) {
            RouteEdge.Anchor anchor = (RouteEdge.Anchor) bc.current();
            if (anchor.coord >= width) {
                double track = up ? seg.getSideA() + width : seg.getSideB() - width;
                NodeInfo info = (NodeInfo) stateMap.get(node);
                if (!seg.hasConflict(anchor.offset, track, (Edge2) info.getData()) && node.getGraph() == trackGraph
                        && anchor.node.getGraph() == trackGraph) {
                    trackGraph.createEdge(node, anchor.node);
                }
            }
            bc.next();
        }
    }

    // adds one unit of demand at pos, keeping the list sorted by position.
    private void addDemand(DoublyLinkedList loads, double pos) {
        // For example, with loads at 5 and 12, pos 8 inserts (8, count 0, demand 1) before 12, pos
        // 12 raises the demand there, and pos 20 is appended at the end.
        boolean done = false;
        ListNode cell = loads.firstNode();
        while (cell != null && !done) {
            TrackLoad load = (TrackLoad) cell.value();
            double p = load.position;
            if (p < pos) {
                cell = loads.nextNode(cell);
                continue;
            }
            if (p == pos) {
                load.demand++;
                done = true;
                continue;
            }
            cell = loads.insertBefore(new TrackLoad(pos, 0, 1), cell);
            done = true;
        }
        if (!done) {
            loads.add(new TrackLoad(pos, 0, 1));
        }
    }

    // counts a crossing for all positions up to pos.
    private void addCrossing(DoublyLinkedList loads, double pos) {
        // Relies on ascending order and stops at the first larger position; for example, loads 5,
        // 8 and 12 with pos 10 are counted at 5 and 8.
        boolean done = false;
        ListNode cell = loads.firstNode();
        while (cell != null && !done) {
            TrackLoad load = (TrackLoad) cell.value();
            if (load.position <= pos) {
                load.count++;
                cell = loads.nextNode(cell);
                continue;
            }
            done = true;
        }
    }

    // removes a crossing up to pos and the demand at pos.
    private void withdrawDemand(DoublyLinkedList loads, double pos) {
        // Positions below pos lose a crossing, and the load at exactly pos loses both a crossing
        // and a demand. No load is removed, even at zero.
        boolean done = false;
        ListNode cell = loads.firstNode();
        while (cell != null && !done) {
            TrackLoad load = (TrackLoad) cell.value();
            double p = load.position;
            if (p < pos) {
                load.count--;
                cell = loads.nextNode(cell);
                continue;
            }
            if (p == pos) {
                load.count--;
                load.demand--;
                done = true;
                continue;
            }
            done = true;
        }
    }

    // removes a crossing up to crossing and the demand at demandPos.
    private void releaseCapacity(DoublyLinkedList loads, double crossing, double demandPos) {
        // Loads whose demand reaches zero are removed, and the walk stops after the first position
        // beyond crossing. For example, loads 5 (count 2, demand 1), 8 (2, 1) and 12 (1, 1) with
        // crossing 9 and demandPos 8 leave 5 (1, 1) and 12 (1, 1).
        boolean done = false;
        BendCursor bc = loads.cursor();
        while (bc.ok() && !done) {
            TrackLoad load = (TrackLoad) bc.current();
            if (load.position <= crossing) {
                load.count--;
            }
            if (load.position == demandPos) {
                load.demand--;
            }
            if (load.demand == 0) {
                loads.removeAt(bc);
            }
            done = load.position > crossing;
            bc.next();
        }
    }

    // checks whether releasing the given crossing and demand leaves enough capacity.
    private boolean hasCapacity(DoublyLinkedList loads, double crossing, double demandPos) {
        // The release is only simulated; loads is not modified. The count of a load is the number of
        // anchors with room for its position, so the loads are visited from the largest position
        // down. The rule: every load must have at least as many crossings as its own demand, and a
        // load with demand must also cover the demand summed over the loads visited so far.
        boolean res = true;
        int used = 0;
        BendCursor bc = loads.cursor();
        bc.toLast();
        while (bc.ok() && res) {
            TrackLoad track = (TrackLoad) bc.current();
            int cnt = track.count;
            int demand = track.demand;
            if (track.position <= crossing) {
                cnt--;
            }
            if (track.position == demandPos) {
                demand--;
            }
            used += demand;
            // Example: loads with counts 1 and 2 and demands 2 and 0, visited in that order, fail at
            // the first: two edges need the room that only one anchor has.
            if (demand > 0 && cnt < used) {
                res = false;
            }
            if (cnt < demand) {
                res = false;
            }
            bc.prev();
        }
        return res;
    }

    // settles track graph nodes that are left with a single connection.
    private void collectLeaves(NodeList2 leaves) {
        // Each leaf is matched to the anchor at the other end of its edge, just like a match in
        // assignTrackGroup. Removing the anchor's other edges can leave more nodes with one edge;
        // these are appended and handled in the same walk.
        NodeCursor nc = leaves.cursor();
        while (nc.ok()) {
            Node2 leaf = nc.node();
            NodeInfo leafInfo = (NodeInfo) stateMap.get(leaf);
            Edge2 e = leaf.edges().edge();
            Node2 other = e.opposite(leaf);
            NodeInfo otherInfo = (NodeInfo) stateMap.get(other);
            releaseCapacity(trackLoads, otherInfo.getOffset(), leafInfo.getOffset());
            keepFlags.set(e, true);
            settled.set(leaf, true);
            settled.set(other, true);
            leaves.removeAt(nc);
            EdgeCursor ec = other.edges();
            while (ec.ok()) {
                Edge2 e2 = ec.edge();
                if (!keepFlags.getBool(e2)) {
                    Node2 next = e2.opposite(other);
                    trackGraph.removeEdge(e2);
                    if (!settled.getBool(next) && next.degree() == 1) {
                        leaves.add(next);
                    }
                }
                ec.next();
            }
            nc.next();
        }
    }

    /**
     * Factory methods for the inner helper types; each returns a new instance tied to this router.
     */
    SideAssignment createSideAssignment(Node2 node, BoolDataProvider options) {
        return new SideAssignment(node, options);
    }

    NodeInfo createNodeInfo() {
        return new NodeInfo();
    }

    EdgeOffset createEdgeOffset(RouteEdge edge, double offset) {
        return new EdgeOffset(edge, offset);
    }

    DemandChecker createDemandChecker() {
        return new DemandChecker();
    }

    TrackLoad createTrackLoad(double pos, int cnt, int dem) {
        return new TrackLoad(pos, cnt, dem);
    }

    // ******    debug output ****************************************************

    private void debugSightLines() {
        // Prints each sight segment, vertical ones first, to standard output.
        System.out.println("sightV");
        BendCursor bc = verticalSight.cursor();
        while (bc.ok()) {
            ((RouteEdge) bc.current()).printSight();
            bc.next();
        }
        System.out.println("sightH");
        bc = horizontalSight.cursor();
        while (bc.ok()) {
            ((RouteEdge) bc.current()).printSight();
            bc.next();
        }
    }

    private void dumpGraph(Graph2 graph, String message) {
        System.out.print(message);
        System.out.println(graph.nodeCount() + " nodes, " + graph.edgeCount() + " edges");
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
            System.out.println("  node:" + nc.current());
            nc.next();
        }
        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
            System.out.println("  edge:" + ec.current());
            ec.next();
        }
    }

    private void dumpGraphKeep(Graph2 graph, String message, boolean dt) {
        System.out.print(message);
        System.out.println(graph.nodeCount() + " nodes, " + graph.edgeCount() + " edges");
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
            System.out.println("  node:" + nc.current());
            nc.next();
        }
        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
            System.out.println("  edge:" + ec.current() + " ; keep = " + keepFlags.getBool(ec.current()));
            ec.next();
        }
    }

    private void debugPrintCapacity(DoublyLinkedList capacity) {
        // Prints each load as position; count // demand.
        System.out.println("____DEBUG_printCapacityAndDemand()");
        BendCursor flyCur = capacity.cursor();
        TrackLoad track;
        while (flyCur.ok()) {
            track = (TrackLoad) flyCur.current();
            System.out.println("  " + track.position + "; " + track.count + " // " + track.demand);
            flyCur.next();
        }
    }

    // snapshot of the router's data and options.
    static class RouterState {
        app.graph.layout.Graph2 graph;
        EdgeMap fixedEdges;
        EdgeMap portStates;
        DoublyLinkedList verticalSight;
        DoublyLinkedList horizontalSight;
        BoolDataProvider nodeCells;
        BoolDataProvider cellMap;
        HashMap segmentOf;
        IntNodeMap segmentEdges;
        boolean addSpacing;
        boolean ttOption;
        boolean compact;
        Point3 gridOrigin;
        int gridSize;
        int gridStep;
        double spacing;
    }

    /**
     * Entries of trackLoads and of a DemandChecker's list, kept in ascending position order by
     * addDemand. addCrossing raises count, and hasCapacity and checkDemand compare demand against
     * it.
     */
    class TrackLoad {
        double position;
        int count; // crossings up to this position.
        int demand; // number of edges requiring this position.

        public TrackLoad(double p, int cnt, int d) {
            position = p;
            count = cnt;
            demand = d;
        }
    }

    /* demand bookkeeping for assignTrackGroup() */
    class DemandChecker {
        private DoublyLinkedList visited;

        public DemandChecker() {
            visited = new DoublyLinkedList();
        }

        // adds the demand of all unsettled nodes linked after seed
        public void seedReachable(Node2 seed) {
            // Starting from an anchor adds nothing. For an edge node, the link chain after it is
            // followed to its end, and only nodes not yet settled add demand.
            NodeInfo ei = (NodeInfo) stateMap.get(seed);
            if (ei.anchor)
                return;
            boolean done = false;
            while (!done) {
                Node2 next = (Node2) ei.getLink();
                if (next != null) {
                    ei = (NodeInfo) stateMap.get(next);
                    if (!settled.getBool(next))
                        addDemand(visited, ei.offset);
                } else
                    done = true;
            }
        }

        // adds the crossings of all unsettled anchors linked after outrunner and checks the demand
        public boolean isSatisfiable(Node2 outrunner) {
            // Only an anchor can be tried; an edge node returns false.
            NodeInfo ei = (NodeInfo) stateMap.get(outrunner);
            if (!ei.anchor)
                return false;

            boolean done = false;
            while (!done) {
                Node2 next = (Node2) ei.getLink();
                if (next != null) {
                    ei = (NodeInfo) stateMap.get(next);
                    if (!settled.getBool(next))
                        addCrossing(visited, ei.offset);
                } else {
                    done = true;
                }
            }

            return checkDemand();
        }

        /**
         * Same rule as hasCapacity without a simulated release. For example, loads 10 (count 2,
         * demand 1) and 20 (count 1, demand 1) pass: at 20 used is 1 <= 1, and at 10 used is 2 <=
         * 2.
         */
        private boolean checkDemand() {
            boolean res = true;
            int used = 0;
            BendCursor bc;
            TrackLoad track;
            int cnt, demand;

            bc = visited.cursor();
            bc.toLast();
            while (bc.ok() && res) {
                track = (TrackLoad) bc.current();
                cnt = track.count;
                demand = track.demand;
                used += demand;
                if (demand > 0 && cnt < used)
                    res = false;
                if (cnt < demand)
                    res = false;
                bc.prev();
            }
            return res;
        }
    }

    /**
     * Payload of an anchor node: the sight segment holding the anchor and its position there,
     * which the move loop uses as the track coordinate.
     */
    class EdgeOffset {
        public final RouteEdge edge;

        public final double offset;

        public EdgeOffset(RouteEdge edge, double offset) {
            this.edge = edge;
            this.offset = offset;
        }
    }

    /* data of a track graph node */
    class NodeInfo {
        public boolean anchor; // true for anchor nodes
        private Object data;
        private int index, track;
        private Object link;
        private EdgeList edges;
        private double offset;

        public void setData(Object data) {
            this.data = data;
        }

        public Object getData() {
            return data;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public void decrementIndex() {
            index--;
        }

        public void setTrack(int track) {
            this.track = track;
        }

        public int getTrack() {
            return track;
        }

        public void setLink(Object link) {
            this.link = link;
        }

        public Object getLink() {
            return link;
        }

        public void addEdge(Edge2 edge) {
            // The list is created on first use, so getEdges returns null until an edge has been
            // added.
            if (edges == null)
                edges = new EdgeList();
            edges.add(edge);
        }

        public EdgeCursor getEdges() {
            if (edges != null)
                return edges.cursor();
            else
                return null;
        }

        public void setOffset(double offset) {
            this.offset = offset;
        }

        public double getOffset() {
            return offset;
        }

        // for debug purpose
        public void printEdges() {
            if (edges == null) {
                System.out.println("  no real edges here");
                return;
            }
            EdgeCursor ec = edges.cursor();
            while (ec.ok()) {
                System.out.println("  dec.edge() = " + ec.current());
                ec.next();
            }
        }
    }

    /**
     * distributes the edges of a node onto its four sides and walks the sides in order.
     */
    class SideAssignment {
        /**
         * sides holds the edges by side index 0 to 3 from sideOf, order lists those indices from
         * most to fewest edges, and cursor is the current position in order.
         */
        private EdgeList[] sides = new EdgeList[4];
        private int[] order = new int[4];
        private int cursor = 0;
        private Node2 node;
        private app.graph.layout.Graph2 graph;

        public SideAssignment(Node2 node, BoolDataProvider options) {
            for (int i = 0; i < 4; i++)
                sides[i] = new EdgeList();
            this.node = node;
            graph = (app.graph.layout.Graph2) node.getGraph();
            // With a provider, only sides with a selected edge are kept and fixed edges are left
            // out. Without one, every edge whose end segment is axis-parallel is assigned, fixed
            // or not.
            if (options != null)
                assignFromKeep(options);
            else
                assignAll();
            sortSides();
        }

        /* assigns edges to sides, keeping only sides with at least one selected edge */
        private void assignFromKeep(BoolDataProvider options) {
            EdgeCursor ec;

            Edge2 e;
            Point3 p0, p1;
            int dir;
            boolean[] keep = new boolean[4];

            ec = node.edges();
            while (ec.ok()) {
                e = ec.edge();
                if (!fixedEdges.getBool(e)) {
                    boolean in = node == e.source();
                    DoublyLinkedList ls = graph.getPoints(e);
                    int last = ls.size();
                    // The first two points of the edge are used when node is the source, the last two
                    // otherwise.
                    if (in) {
                        p0 = (Point3) ls.valueAt(0);
                        p1 = (Point3) ls.valueAt(1);
                    } else {
                        p0 = (Point3) ls.valueAt(last - 1);
                        p1 = (Point3) ls.valueAt(last - 2);
                    }
                    dir = sideOf(p0, p1);
                    if (dir != -9) {
                        sides[dir].add(e);
                        if (options.getBool(e))
                            keep[dir] = true;
                    }
                }
                ec.next();
            }
            // A side with no selected edge is emptied, so sortSides counts it as empty.
            for (int i = 0; i < 4; i++) {
                if (!keep[i])
                    sides[i].clear();
            }
        }

        /* assigns all edges to their side */
        private void assignAll() {
            Edge2 e;
            Point3 p0, p1;
            EdgeCursor ec;
            int dir;

            ec = node.edges();
            while (ec.ok()) {
                e = ec.edge();
                boolean in = node == e.source();
                DoublyLinkedList ls = graph.getPoints(e);
                int last = ls.size();
                if (in) {
                    p0 = (Point3) ls.valueAt(0);
                    p1 = (Point3) ls.valueAt(1);
                } else {
                    p0 = (Point3) ls.valueAt(last - 1);
                    p1 = (Point3) ls.valueAt(last - 2);
                }
                dir = sideOf(p0, p1);

                if (dir != -9)
                    sides[dir].add(e);
                ec.next();
            }
        }

        // returns 0 to 3, or -9 if the segment is not axis-parallel.
        private int sideOf(Point3 getter, Point3 setter) {
            // Same rule as classifySide, measured against the centre of this assignment's node.
            int dir;
            if (Math.abs(getter.x - setter.x) < EPSILON) {
                double maxY = graph.getY(node) + graph.getHeight(node) / 2;
                if (setter.y <= maxY)
                    dir = 0;
                else
                    dir = 1;
            } else if (Math.abs(getter.y - setter.y) < EPSILON) {
                double maxX = graph.getX(node) + graph.getWidth(node) / 2;
                if (setter.x <= maxX)
                    dir = 2;
                else
                    dir = 3;
            } else {
                dir = -9;
            }
            return dir;
        }

        // orders the sides: the fullest first, the emptiest last.
        private void sortSides() {
            // order[0] is the first index with the largest size and order[3] the last index with
            // the smallest; the other two go in between, larger first. For example, sizes 2, 0, 5,
            // 2 give order 2, 0, 3, 1.
            int max = Integer.MIN_VALUE;
            int max2 = -1;
            int min = Integer.MAX_VALUE;
            int min2 = -1;
            for (int i = 0; i < 4; i++) {
                if (sides[i].size() > max) {
                    max2 = i;
                    max = sides[i].size();
                }
                if (sides[i].size() <= min) {
                    min2 = i;
                    min = sides[i].size();
                }
            }
            order[0] = max2;
            order[3] = min2;
            int[] other = {0, 0};
            for (int i = 0; i < 4; i++) {
                if (i != min2) {
                    if (i != max2) {
                        other[1] = other[0];
                        other[0] = i;
                    }
                }
            }
            if (sides[other[0]].size() <= sides[other[1]].size()) {
                order[1] = other[1];
                order[2] = other[0];
            } else {
                order[1] = other[0];
                order[2] = other[1];
            }
        }

        public void reset() {
            cursor = 0;
        }

        /**
         * Returns false once all four sides have been visited. currentEdges must not be called
         * after that, because cursor 4 would index past order.
         */
        public boolean advance() {
            cursor++;
            return cursor >= 0 && cursor < 4;
        }

        public EdgeList currentEdges() {
            return sides[order[cursor]];
        }

        public int currentSide() {
            return order[cursor];
        }

        /**
         * Maps a side code to its list: UP to 0, DOWN to 1, RIGHT to 2, LEFT to 3. Any other byte
         * gives null.
         */
        public EdgeList sideEdges(byte side) {
            EdgeList res = null;
            switch (side) {
                case DIR_UP:
                    res = sides[0];
                    break;
                case DIR_DOWN:
                    res = sides[1];
                    break;
                case SIDE_LEFT:
                    res = sides[3];
                    break;
                case SIDE_RIGHT:
                    res = sides[2];
                    break;
            }
            return res;
        }

        public String toString() {
            String res = "[n: " + node;
            res += "; sequence = (";
            for (int i = 0; i < 3; i++) {
                res += order[i] + ", ";
            }
            res += order[3] + ")";
            res += "; currIndex = " + cursor + "]";
            return res;
        }
    }
}
