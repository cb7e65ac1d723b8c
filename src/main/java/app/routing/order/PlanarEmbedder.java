package app.routing.order;

import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.geom.Dimension2;
import app.geom.Point3;
import app.graph.layout.EdgePath;
import app.layout.orthogonal.core.Phase;
import app.util.DebugLog;
import app.util.Stopwatch;
import app.layout.planar.EdgeRouter;
import app.layout.planar.FaceCursor;
import app.layout.planar.GraphContext;
import app.layout.planar.Partition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Computes a planar graph embedding of a given input graph.
 */
public class PlanarEmbedder implements EmbedderSettings, Phase {
    private GraphContext planarInfo;

    /**
     * Side values: 1 marks an outgoing edge, 2 an incoming one and 0 an edge without direction;
     * checkEdgeDirections rejects 0.
     */
    private EdgeIntMap edgeDirections = null;
    private EdgeMap fixedEdges = null;
    private EdgeMap separableEdges = null;
    private EdgeMap portEdges = null;
    private IntNodeMap dummyNodes = null;
    private EdgeMap edgeFilter = null;
    private EdgeMap markedEdges = null;


    /**
     * whether edge rerouting is run after the planar embedding has been found
     */
    private boolean rerouteEnabled = false;

    /**
     * whether randomization is allowed in the st-augmenter
     */
    private boolean randomized = false;

    /**
     * maximum number of reroute iterations; -1 means no bound
     */
    private int rerouteBound = -1;

    /**
     * number of iterations passed to the st-augmenter
     */
    private int rerouteIterations = 50;

    // timer
    private Stopwatch stopwatch = new Stopwatch();
    /**
     * Elapsed times of the last embed call, truncated to int.
     */
    private int timeOrientation = 0;
    private int timeEmbedding = 0;
    private int timeReroute = 0;
    /**
     * Edges with a direction, inserted one at a time by the route builder.
     */
    private int pendingEdgeCount = 0;
    /**
     * Edges without a direction, routed by EdgeRouter after the embedding.
     */
    private int plannedEdgeCount = 0;

    // enables the precondition checks
    private boolean started = false;

    /** size of the nodes put in where edges cross; null keeps the size the graph gives them */
    private Dimension2 dummySize = null;

    // as a phase: the context handed in, and the nodes, edges and self-loops the graph had
    private GraphContext phaseContext;
    private HashSet<Node2> phaseNodes;
    private Edge2[] phaseEdges;
    private ArrayList<Edge2> phaseLoops;
    private EdgeMap noMap;

    /** sets the planar information to embed */
    public void setPlanarInfo(GraphContext info) {
        planarInfo = info;
    }

    /**
     * Enables edge rerouting after the embedding has been computed.
     */
    public void setRerouteEnabled(boolean enabled) {
        this.rerouteEnabled = enabled;
    }

    /** sets the maximum number of reroute iterations. -1 means no bound as default */
    public void setRerouteBound(int bound) {
        // The log output treats only -1 as unbounded; the value goes to EdgeRouter.reroute
        // unchanged.
        this.rerouteBound = bound;
    }

    public int getRerouteBound() {
        return rerouteBound;
    }

    /**
     * Decide if randomization should be allowed.
     */
    public void setRandomized(boolean b) {
        this.randomized = b;
    }

    public boolean isRandomized() {
        return randomized;
    }

    /**
     * the number of iterations used by the st-augmenter. By default this value is set to 50.
     */
    public int getRerouteIterations() {
        return rerouteIterations;
    }

    /**
     * Used only as the st-augmenter's iteration count, separate from the reroute bound.
     */
    public void setRerouteIterations(int iterations) {
        this.rerouteIterations = iterations;
    }

    /**
     * sets the edge sides map, which gives the edge directions
     */
    public void setEdgeSides(EdgeIntMap map) {
        this.edgeDirections = map;
    }

    /**
     * sets the map of fixed edges; also used as source costs during routing
     */
    public void setEdgeFlags(EdgeMap map) {
        this.fixedEdges = map;
    }

    /**
     * sets the map that marks the dummy nodes, handed on to the face traversal
     */
    public void setDummyNodes(IntNodeMap map) {
        this.dummyNodes = map;
    }

    /**
     * sets the edge filter map
     */
    public void setEdgeFilter(EdgeMap map) {
        this.edgeFilter = map;

    }

    /** sets port edges */
    public void setPortEdges(EdgeMap map) {
        this.portEdges = map;
    }

    /**
     * sets the edges of separable groups; used as sink costs during routing
     */
    public void setSeparableEdges(EdgeMap map) {
        this.separableEdges = map;
    }

    /** sets the edge marking */
    public void setEdgeMarks(EdgeMap map) {
        this.markedEdges = map;
    }

    /** sets the size of the nodes put in where edges cross, when the embedder runs as a phase */
    public void setDummySize(Dimension2 size) {
        this.dummySize = size;
    }

    public int getTimeOrientation() {
        return timeOrientation;
    }

    public int getTimeEmbedding() {
        return timeEmbedding;
    }

    public int getTimeReroute() {
        return timeReroute;
    }

    public int getPendingEdgeCount() {
        return pendingEdgeCount;
    }

    public int getPlannedEdgeCount() {
        return plannedEdgeCount;
    }

    /**
     * Computes a planar embedding of the Graph details represented by given
     * PlanarInformation object.
     */
    public void embed() {
        printSettings();

        // edgeDirections must also be set; it is used right after this line without a null check.
        if (planarInfo == null) throw new RuntimeException("Forgot to set PlanarInformation!");

        /* (1) initialize edge directions */
        edgeDirections.attach(planarInfo);

        /* create edge marking map */
        final EdgeMap marks = planarInfo.graph().createEdgeMap();
        BoolDataProvider sides = edgeDirections.sideMap();

        /* start the partition */
        Partition partition = new Partition(planarInfo);
        // Once started, the partition is finished on every path, including the early return for
        // graphs without edges.
        partition.start();

        // Edges without a direction on entry. They are collected before any side changes and later
        // handed to rerouting.
        EdgeList yedgesToRead = new EdgeList();

        /* collect edges to read again*/
        EdgeCursor e0 = planarInfo.graph().edges();
        while (e0.ok()) {
            Edge2 edge = e0.edge();
            if (edgeDirections.getSide(edge) == 0) {
                yedgesToRead.add(edge);
            }
            e0.next();
        }

        // nothing to embed without edges
        if (planarInfo.graph().edgeCount() == 0) {
            partition.finish();
            // With no edges, any face can be the outer face, so the first one the cursor yields is
            // taken.
            planarInfo.setOuterFace(planarInfo.faces().face());
            return;
        }
        EdgeOrdering eo = new EdgeOrdering(planarInfo.graph(), sides, fixedEdges);
        eo.compute();

        // compute the st-orientation
        stopwatch.reset();
        Orientation orientation = new SaturatingStAugmenter();
        ((SaturatingStAugmenter) orientation).setRandomized(randomized);
        ((SaturatingStAugmenter) orientation).setIterations(rerouteIterations);
        orientation.setEdgeDirections(edgeDirections);
        orientation.setFixedEdges(fixedEdges);
        orientation.augment(planarInfo);
        timeOrientation = (int) stopwatch.elapsed();

        // check that edge directions are correct
        checkPreconditions(true, true);

        // split edges by side
        EdgeList lowEdges = new EdgeList();
        // Side 0 edges stay out of the st-embedding and are routed afterwards; all others are
        // inserted one by one below.
        EdgeList highEdges = new EdgeList();
        EdgeCursor ec1 = orientation.getEdges().cursor();
        while (ec1.ok()) {
            Edge2 e = ec1.edge();
            if (sides.getInt(e) == 0) {
                lowEdges.add(e);
            } else {
                highEdges.add(e);
            }
            ec1.next();
        }
        eo.assign(planarInfo, lowEdges, highEdges);
        eo.apply();

        FaceTraversal faceTraversal = new FaceTraversal(dummyNodes, edgeDirections, edgeFilter);
        faceTraversal.start(planarInfo);

        // mark inserted edges and their twins
        EdgeList insertedEdges = orientation.getInsertedEdges();
        // Inserted edges and their twins are marked. The listener then carries the mark onto split
        // edges, and updateDirections can skip them.
        EdgeCursor ec = insertedEdges.cursor();
        while (ec.ok()) {
            marks.setBool(ec.edge(), true);
            marks.setBool(planarInfo.oppositeEdge(ec.edge()), true);
            ec.next();
        }
        // Register before routes are built so that edges split there inherit all flags. The
        // listener reads portEdges, edgeFilter and markedEdges, so these must be set.
        final EmbeddingListener gmanager = new EmbeddingListener(planarInfo, this.fixedEdges,
                portEdges, marks, edgeFilter, markedEdges);
        planarInfo.addListener(gmanager);
        Node2 sink = orientation.getGlobalSink();
        Node2 source = orientation.getGlobalSource();

        stopwatch.reset();

        RoutingBuilder routingBuilder = new RoutingBuilder(planarInfo, edgeDirections, source,
                sink);
        routingBuilder.setSourceCosts(this.fixedEdges);
        routingBuilder.setSinkCosts(this.separableEdges);

        // Taken before the loop below drains the list.
        this.pendingEdgeCount = highEdges.size();

        // calculate embedding
        while (!highEdges.isEmpty()) {
            // The remaining high edges and the inserted edges are passed along with each edge.
            Edge2 e = highEdges.removeFirst();
            routingBuilder.buildRoute(e, highEdges, insertedEdges);
            checkPreconditions(true, true);
        }

        // remove additional edges
        updateDirections(insertedEdges, marks, source, sink);
        // A single source and sink is no longer required once inserted edges are removed.
        checkPreconditions(true, false);

        partition.finish();
        initFaceDirections(orientation.getSourceEdges());
        faceTraversal.finish(planarInfo);

        // route additional edges
        EdgeRouter routeManager = new EdgeRouter(planarInfo);
        routeManager.route(lowEdges);
        // Directions are not checked here, because initFaceDirections set some sides to 0 and
        // checkEdgeDirections would reject them.
        checkPreconditions(false, false);
        this.plannedEdgeCount = lowEdges.size();
        timeEmbedding = (int) stopwatch.elapsed();

        // reroute edges
        stopwatch.reset();
        if (rerouteEnabled) {
            routeManager.reroute(rerouteBound, yedgesToRead);
        }
        // Recorded even when rerouting is disabled.
        timeReroute = (int) stopwatch.elapsed();

        planarInfo.refresh();

        planarInfo.graph().disposeEdgeMap(marks);
        planarInfo.removeListener(gmanager);
    }

    public void setContext(GraphContext context) {
        phaseContext = context;
    }

    public void setLevel(int level) {
    }

    /**
     * Embeds the graph of the context: every edge gets an opposite edge with the opposite side,
     * the embedding is computed, and the opposite edges go out again. What is left is planar:
     * where edges cross, a node of the dummy size, placed amid its neighbours, splits them.
     * Self-loops stay out until the graph is restored, and a graph without other edges is left
     * as it is. Maps not set stand empty.
     */
    public void buildSplitGraph() {
        Graph2 graph = phaseContext.graph();
        phaseNodes = new HashSet<>(Arrays.asList(graph.getNodeArray()));
        phaseLoops = new ArrayList<>();
        for (Edge2 e : graph.edgeArray()) {
            if (e.isLoop()) {
                phaseLoops.add(e);
                graph.removeEdge(e);
            }
        }
        phaseEdges = graph.edgeArray();
        if (phaseEdges.length == 0) {
            return;
        }
        noMap = graph.createEdgeMap();
        fixedEdges = fixedEdges != null ? fixedEdges : noMap;
        portEdges = portEdges != null ? portEdges : noMap;
        edgeFilter = edgeFilter != null ? edgeFilter : noMap;
        markedEdges = markedEdges != null ? markedEdges : noMap;
        GraphContext context = new GraphContext(graph);
        for (Edge2 e : phaseEdges) {
            context.registerEdge(e);
            int side = edgeDirections.getSide(e);
            edgeDirections.setSide(context.oppositeEdge(e), side == EdgeIntMap.SIDE_SOURCE ? EdgeIntMap.SIDE_SINK
                    : side == EdgeIntMap.SIDE_SINK ? EdgeIntMap.SIDE_SOURCE : side);
        }
        setPlanarInfo(context);
        embed();
        for (Edge2 e : graph.edgeArray()) {
            if (context.isReversed(e)) {
                graph.removeEdge(e);
            }
        }
        if (graph instanceof app.graph.layout.Graph2) {
            app.graph.layout.Graph2 layout = (app.graph.layout.Graph2) graph;
            for (Node2 v : graph.getNodeArray()) {
                if (!phaseNodes.contains(v)) {
                    double x = 0, y = 0;
                    for (NodeCursor nc = v.neighbors(); nc.ok(); nc.next()) {
                        x += layout.getCenter(nc.node()).x / v.degree();
                        y += layout.getCenter(nc.node()).y / v.degree();
                    }
                    if (dummySize != null) {
                        layout.setSize(v, dummySize.width(), dummySize.height());
                    }
                    layout.setCenter(v, x, y);
                }
            }
        }
    }

    /** The graph of the context handed in stays the one the next phases work on. */
    public GraphContext getResultGraph() {
        return null;
    }

    /**
     * Puts back every edge that was split where it crossed others, bending where the crossings
     * were placed, and takes the crossing nodes out; the self-loops come back as well.
     */
    public void restoreGraph() {
        Graph2 graph = phaseContext.graph();
        for (Edge2 e : phaseEdges) {
            if (graph.contains(e)) {
                continue;
            }
            ArrayList<Point3> bends = new ArrayList<>();
            for (EdgeCursor ec = planarInfo.pathEdges(e); ec.ok(); ec.next()) {
                Edge2 part = ec.edge();
                if (graph.contains(part)) {
                    if (graph instanceof app.graph.layout.Graph2) {
                        app.graph.layout.Graph2 layout = (app.graph.layout.Graph2) graph;
                        EdgePath path = layout.getEdgePath(part);
                        for (int i = 0; i < path.size(); i++) {
                            bends.add(path.pointAt(i));
                        }
                        if (part.target() != e.target()) {
                            bends.add(layout.getCenter(part.target()));
                        }
                    }
                    graph.removeEdge(part);
                }
            }
            graph.insertEdge(e);
            if (graph instanceof app.graph.layout.Graph2) {
                EdgePath path = ((app.graph.layout.Graph2) graph).getEdgePath(e);
                path.clear();
                for (Point3 p : bends) {
                    path.addPoint(p.x, p.y);
                }
            }
        }
        for (Node2 v : graph.getNodeArray()) {
            if (!phaseNodes.contains(v)) {
                graph.removeNode(v);
            }
        }
        for (Edge2 e : phaseLoops) {
            graph.insertEdge(e);
        }
        if (noMap != null) {
            if (fixedEdges == noMap) fixedEdges = null;
            if (portEdges == noMap) portEdges = null;
            if (edgeFilter == noMap) edgeFilter = null;
            if (markedEdges == noMap) markedEdges = null;
            graph.disposeEdgeMap(noMap);
            noMap = null;
        }
    }

    /** reset outgoing and incoming pointers */
    private void updateDirections(EdgeList insertedEdges, EdgeMap marks, Node2 s, Node2 t) {
        Graph2 graph = planarInfo.graph();
        // Without inserted edges the pointers stay as they are and only the refresh runs.
        if (!insertedEdges.isEmpty()) {
            NodeCursor nodes = graph.nodes();
            while (nodes.ok()) {
                Node2 node = nodes.node();
                Edge2 firstOutEdge = null;
                // s and t start from their stored first outgoing edge.
                if (node == t || node == s) {
                    firstOutEdge = edgeDirections.firstOutgoing(node);
                } else {

                    // Move forward to a side 2 edge, then back to the nearest side 1 edge, which
                    // is the side 1 edge just before the incoming run.
                    firstOutEdge = sideBefore(node, 2, 1);
                }
                if (firstOutEdge != null && node.degree() > 0) {
                    // Walk backwards through the side 1 run and take the first edge that was not
                    // inserted. If all are inserted, the node keeps no first outgoing edge.
                    edgeDirections.setFirstOutgoing(node, null);
                    EdgeCursor outEdges = node.edgesFrom(firstOutEdge);
                    Edge2 start = outEdges.edge();
                    do {
                        Edge2 edge = outEdges.edge();
                        if (edgeDirections.getSide(edge) != 1) {
                            break;
                        }
                        if (!marks.getBool(edge)) {
                            edgeDirections.setFirstOutgoing(node, edge);
                            break;
                        }
                        outEdges.cyclicPrev();
                    } while (outEdges.edge() != start);
                }

                Edge2 firstInEdge = null;
                if (node == t || node == s) {
                    firstInEdge = edgeDirections.firstIncoming(node);
                } else {
                    // Mirror of the search above: find the side 2 edge just before the outgoing
                    // run.
                    firstInEdge = sideBefore(node, 1, 2);
                }
                if (firstInEdge != null && node.degree() > 0) {

                    // Same walk over the side 2 run. A run of only inserted edges leaves the first
                    // incoming edge null.
                    edgeDirections.setFirstIncoming(node, null);
                    EdgeCursor inEdges = node.edgesFrom(firstInEdge);
                    Edge2 start = inEdges.edge();
                    do {
                        Edge2 edge = inEdges.edge();
                        if (edgeDirections.getSide(edge) != 2) {
                            break;
                        }
                        if (!marks.getBool(edge)) {
                            edgeDirections.setFirstIncoming(node, edge);
                            break;
                        }
                        inEdges.cyclicPrev();
                    } while (inEdges.edge() != start);
                }

                nodes.next();
            }

            planarInfo.removeEdges(insertedEdges);

            // unmark edges
            EdgeCursor ec = graph.edges();
            while (ec.ok()) {
                marks.setBool(ec.edge(), false);
                ec.next();
            }

        }
        planarInfo.refresh();
    }

    /**
     * Moves around the node from its first outgoing edge on to an edge of side a, then back to the
     * nearest edge of side b, each at most once around; null when the node has no edge of side b.
     */
    private Edge2 sideBefore(Node2 node, int a, int b) {
        EdgeCursor c = node.outEdges();
        for (int i = 0; i < c.size() && edgeDirections.getSide(c.edge()) != a; i++) {
            c.cyclicNext();
        }
        for (int i = 0; i < c.size() && edgeDirections.getSide(c.edge()) != b; i++) {
            c.cyclicPrev();
        }
        return c.size() > 0 && edgeDirections.getSide(c.edge()) == b ? c.edge() : null;
    }

    /**
     * Clears the sides of the given edges, of the edges around them and of their twins. Then each
     * node's first in and out pointers move backwards to the nearest edge that still has side 2 or
     * side 1, or become null if no such edge is left.
     */
    private void initFaceDirections(EdgeCursor edges) {
        // reset the directions of the given edges and of the edges around them
        while (edges.ok()) {
            Edge2 e = edges.edge();
            edgeDirections.setSide(e, 0);
            EdgeCursor internal = planarInfo.edgesAround(e);
            while (internal.ok()) {
                edgeDirections.setSide(internal.edge(), 0);
                edgeDirections.setSide(planarInfo.oppositeEdge(internal.edge()), 0);
                internal.next();
            }
            edges.next();
        }
        NodeCursor nodes = planarInfo.graph().nodes();
        while (nodes.ok()) {
            Node2 node = nodes.node();
            // incoming:
            Edge2 firstInEdge = edgeDirections.firstIncoming(node);
            Edge2 firstChordedEdge = null;
            if (firstInEdge != null && node.degree() > 0) {
                EdgeCursor outEdges = node.edgesFrom(firstInEdge);
                Edge2 start = outEdges.edge();
                // The loop stops at the first match or after one full turn around the node.
                do {
                    Edge2 edge = outEdges.edge();
                    if (edgeDirections.getSide(edge) == 2) {
                        firstChordedEdge = edge;
                    }
                    outEdges.cyclicPrev();
                } while (outEdges.edge() != start && firstChordedEdge == null);
            }
            edgeDirections.setFirstIncoming(node, firstChordedEdge);

            // outgoing:
            Edge2 firstOutEdge = edgeDirections.firstOutgoing(node);
            Edge2 firstOutChordedEdge = null;
            if (firstOutEdge != null && node.degree() > 0) {
                EdgeCursor outEdges = node.edgesFrom(firstOutEdge);
                Edge2 start = outEdges.edge();
                do {
                    Edge2 edge = outEdges.edge();
                    if (edgeDirections.getSide(edge) == 1) {
                        firstOutChordedEdge = edge;
                    }
                    outEdges.cyclicPrev();
                } while (outEdges.edge() != start && firstOutChordedEdge == null);
            }
            edgeDirections.setFirstOutgoing(node, firstOutChordedEdge);

            nodes.next();
        }
    }

    /**
     * planarInfo must be set.
     */
    public void reset() {
        planarInfo.clear();
        planarInfo.refresh();
    }

    /** check for a given PlanarInformation that preconditions actually hold */
    protected void checkPreconditions(boolean checkDirections, boolean strongOrientation) {
        // All checks are skipped unless started is true.
        if (!started) return;

        if (!planarInfo.isPlanar())
            throw new RuntimeException("Not Planar!");

        if (planarInfo.outerPort() == null)
            throw new RuntimeException("Outer Face not set !");

        // Directions are checked only while no edge is expected to have side 0.
        if (checkDirections)
            checkEdgeDirections();

        if (strongOrientation && !edgeDirections.hasSingleSourceSink())
            throw new RuntimeException("Not an st graph !");
    }

    /** performs sanity checks on given edge directions and throws an exception if something is wrong */
    protected void checkEdgeDirections() {
        EdgeCursor e1 = planarInfo.graph().edges();
        while (e1.ok()) {
            Edge2 e = e1.edge();
            if (edgeDirections.getSide(e) == 0) {
                throw new RuntimeException("Edge has no direction (" + e + ") !");
            }
            e1.next();
        }
    }

    private void printResult() {
        DebugLog.log(this, 0, "  result is planar? " + planarInfo.isPlanar());
        DebugLog.log(this, 0, "Outer face: " + planarInfo.outerPort());
        DebugLog.log(this, 0, "**********************************");
        DebugLog.log(this, 0, "***** PLANAR EMBEDDING DONE! *****");
        DebugLog.log(this, 0, "**********************************\n");
    }

    private void printSettings() {
        DebugLog.log(this, 0, "***************************************");
        DebugLog.log(this, 0, "********   PLANAR EMBEDDING    ********");
        DebugLog.log(this, 0, "***************************************");
        DebugLog.log(this, 3, "\nSETTINGS:");
        DebugLog.log(this, 3, "  edge rerouting enabled    : " + rerouteEnabled);
        if (this.rerouteBound == -1) {
            DebugLog.log(this, 3, "  no reroute iterations bound");
        } else {
            DebugLog.log(this, 3, "  reroute iterations        : " + this.rerouteBound);
        }
        DebugLog.log(this, 3, "  allow randomization       : " + randomized + "\n");
    }

    private void printEdgeDirections() {
        DebugLog.log(this, 0, "*** SHOWING EDGE DIRECTIONS ***");
        EdgeCursor e1 = planarInfo.graph().edges();
        while (e1.ok()) {
            DebugLog.log(this, 0, " Edge: " + e1.edge() + " direction: " + edgeDirections.getSide(e1.edge()));
            e1.next();
        }
    }

    protected void printDebugInfo() {
        DebugLog.log(this, 0, "\n******************* DEBUG INFORMATION *******************");
        DebugLog.log(this, 0, "SHOWING FACES");
        FaceCursor faces = planarInfo.faces();
        while (faces.ok()) {
            DebugLog.log(this, 0, "  Face: " + faces.face());
            faces.next();
        }
        DebugLog.log(this, 0, "  outer face: " + planarInfo.outerPort());

        NodeCursor nodes = planarInfo.graph().nodes();
        DebugLog.log(this, 0, "\nSHOWING CIRCULAR EDGE ORDER / FIRST IN AND FIRST OUT");
        while (nodes.ok()) {
            Node2 node = nodes.node();
            DebugLog.log(this, 0, "  currentNode: " + node);
            EdgeCursor outEdges = node.outEdges();
            while (outEdges.ok()) {
                DebugLog.log(this, 0, "    outedge: " + outEdges.edge());
                outEdges.next();
            }
            DebugLog.log(this, 0, "  first in : " + edgeDirections.firstIncoming(node));
            DebugLog.log(this, 0, "  first out: " + edgeDirections.firstOutgoing(node));
            nodes.next();
        }
        DebugLog.log(this, 0, "EDGE DIRECTIONS");
        printEdgeDirections();
        DebugLog.log(this, 0, "**********************************************************");
    }
}
