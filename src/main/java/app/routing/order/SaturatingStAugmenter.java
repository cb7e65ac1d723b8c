/*
 * Turns a planar embedding held in a GraphContext into an st-orientation and reads each node's
 * port ordering from its edge lists. augment runs a PathFinder from a source list over a per-node
 * order array, keeps the resulting outer face, and connects consecutive sources with artificial
 * edges. It then sorts every node's incident edges into one cyclic list. Edge sides and each
 * node's first incoming and outgoing edges live in edgeDirections, which setEdgeDirections must
 * supply before augment runs. The getters that are guarded by assigned throw until augment has
 * finished.
 */
package app.routing.order;

import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.util.DefaultMap;
import app.routing.planar.AugmenterBase;
import app.layout.planar.GraphContext;
import app.routing.planar.PathFinder;

/**
 * Makes a planar embedding an st-embedding by augmenting some artificial edges.
 * Edges get sorted so that the node outport ordering can be read from the
 * downward and upward edge lists of the node.
 */

public class SaturatingStAugmenter extends AugmenterBase
        implements Orientation {

    // use dfs numbering ordering to compute face orderings
    private boolean useFaceOrder = true;

    // saturation of faces ---------------------------------------------
    private EdgeIntMap edgeDirections = null;

    /**
     * Artificial edges created by addSaturationEdges, in creation order; getInsertedEdges only
     * hands them out after augment.
     */
    private EdgeList insertedEdges;

    /**
     * Edges that had no direction when collectSourceEdges ran and were then oriented by rank;
     * stays null until that method runs.
     */
    private EdgeList sourceEdges;

    // edge orientation during st-orientation ---------------------------
    private BoolDataProvider directionView;

    // augmentation (creating edges out of thin air) ---------------------
    private boolean saturate = false;

    /**
     * When true, augment runs collectSourceEdges before the incident edges are ordered.
     */
    private boolean pruneSources = false;

    // edges marked here get a high path cost
    protected BoolDataProvider edgeFilter = null;

    /**
     * Saturation and source pruning both start enabled, and the default filter marks no edge.
     */
    public SaturatingStAugmenter() {
        insertedEdges = new EdgeList();
        setSaturate(true);
        setPruneSources(true);
        // initialize the edge filter
        edgeFilter = new DefaultMap() {
            public boolean getBool(Object o) {
                return false;
            }
        };
        edgeCost = new DefaultMap() {
            public int getInt(Object edge) {
                // The filter field is read on every call, so a filter installed later through
                // setEdgeFilter changes costs too: an unmarked edge costs 1 and a marked one 1000.
                return !edgeFilter.getBool(edge) ? 1 : 1000;
            }
        };
        // The RouteOrderer gets the filter object current at this point; augment passes it again,
        // so a later setEdgeFilter still reaches it.
        orderer = new RouteOrderer();
        ((RouteOrderer) orderer).setRouteFilter(edgeFilter);
    }

    public void setSaturate(boolean saturate) {
        this.saturate = saturate;
    }

    public boolean isSaturate() {
        return saturate;
    }

    public void setPruneSources(boolean pruneSources) {
        this.pruneSources = pruneSources;
    }

    public boolean isPruneSources() {
        return pruneSources;
    }

    // Access to inserted edges
    public EdgeList getInsertedEdges() {
        if (assigned)
            return insertedEdges;
        throw new RuntimeException(
            "Invalid Execution Order: call 'assignUpward' first!");
    }

    public Node2 getGlobalSource() {
        if (assigned)
            return globalSource;
        throw new RuntimeException(
            "Invalid Execution Order: call 'assignUpward' first!");
    }

    public Node2 getGlobalSink() {
        if (assigned)
            return globalSink;
        throw new RuntimeException(
            "Invalid Execution Order: call 'assignUpward' first!");
    }

    /**
     * Returns null rather than an empty cursor when collectSourceEdges never ran, for example with
     * pruning off or an empty graph.
     */
    public EdgeCursor getSourceEdges() {
        if (sourceEdges != null)
            return sourceEdges.cursor();
        return null;
    }

    /*
     * BEGIN: ---------------------- setup algorithm ----------------------
     */

    public void setEdgeDirections(EdgeIntMap edgeDirections) {
        this.edgeDirections = edgeDirections;
    }

    public void setEdgeFilter(EdgeMap edgeFilter) {
        this.edgeFilter = edgeFilter;

    }

    /**
     * Steps depend on each other: ranks from the path finder feed pruning, saturation, ordering
     * and the final check, in that order.
     */
    public void augment(GraphContext graphContext) {
        this.context = graphContext;
        this.graph = graphContext.graph();
        // An empty graph only gets an empty outer face and assigned set, so the getters work;
        // insertedEdges stays empty and sourceEdges null.
        if (graph.nodeCount() == 0 || graph.edgeCount() == 0) {
            outerFace = new EdgeList();
            assigned = true;
            return;
        }

        // Reads edgeDirections at call time, so the map given to setEdgeDirections must be in
        // place before this view is used.
        directionView = new DefaultMap() {
            public int getInt(Object edge) {
                return edgeDirections.getSide((Edge2) edge);
            }
        };

        orderer.setGraph(graph);
        ((RouteOrderer) orderer).setEdgeFilter(directionView);
        orderer.setPriorities(nodeWeights());

        ((RouteOrderer) orderer).setRouteFilter(edgeFilter);
        // One slot per node, indexed by node index; filled during setup and the path finder run
        // and then used as ranks.
        int[] order = new int[graph.nodeCount()];
        PathFinder finder = new PathFinder(graph, edgeCost);

        NodeList2 sources = addFaceEdgesSetup(order, finder);
        finder.run(sources, order);
        outerFace = finder.result();

        // Per-node edge slots filled by addFaceEdges; saturation adds to them, and
        // orderIncidentEdges places them first and in the middle of each node's list.
        IntNodeMap firstEdges = graph.createNodeMap();
        IntNodeMap lastEdges = graph.createNodeMap();
        addFaceEdges(firstEdges, lastEdges, sources);
        // Must come before orderIncidentEdges, because it gives the undirected edges a side that
        // orientEdges then mirrors.
        if (pruneSources)
            collectSourceEdges(order);
        if (saturate)
            addSaturationEdges(firstEdges, lastEdges, sources, order);

        orderIncidentEdges(
            new EdgeList(finder.forwardEdges().iterator()),
            new EdgeList(finder.backwardEdges().iterator()),
            firstEdges,
            lastEdges,
            order);
        graph.disposeNodeMap(firstEdges);
        graph.disposeNodeMap(lastEdges);

        // anchorEdge is chosen inside orderIncidentEdges, so the context can only be reset and
        // seeded after ordering.
        context.clear();
        context.pushEdge(context.oppositeEdge(anchorEdge));

        if (saturate)
            checkSourcesSinks(order);
        // Set only after every step, so an exception part way through leaves the getters throwing.
        assigned = true;
        afterAugment();
    }

    /**
     * Gives every mirror edge the opposite direction of its edge.
     */
    protected void orientEdges() {
        EdgeCursor undirected = new EdgeList(graph.edges()).cursor();
        while (undirected.ok()) {
            Edge2 edge = undirected.edge();
            Edge2 mirror = context.oppositeEdge(edge);
            // Side values other than the three constants leave the mirror unchanged. Mirrors are
            // graph edges too, but revisiting them writes back the same values.
            switch (edgeDirections.getSide(edge)) {
                case StAugmenter.DIR_NONE :
                    // set mirror to non direction
                    edgeDirections.setSide(mirror, StAugmenter.DIR_NONE);
                    break;
                case StAugmenter.DIR_FORWARD :
                    // set mirror to backward
                    edgeDirections.setSide(mirror, StAugmenter.DIR_BACKWARD);
                    break;
                case StAugmenter.DIR_BACKWARD :
                    // set mirror to forward
                    edgeDirections.setSide(mirror, StAugmenter.DIR_FORWARD);
            }
            undirected.next();
        }

    }

    /**
     * Orders the incident edges of every node and stores its first incoming
     * and outgoing edge.
     */
    protected void orderIncidentEdges(
        EdgeList forward,
        EdgeList backwards,
        IntNodeMap firstEdges,
        IntNodeMap lastEdges,
        int[] order) {
        // Map each node to its uplink and downlink lists; a node without such edges maps to null.
        IntNodeMap forwardEdges = graph.createNodeMap();
        IntNodeMap backwardEdges = graph.createNodeMap();
        indexByNode(forward, forwardEdges); //uplinks
        indexByNode(backwards, backwardEdges); //downlinks
        // Mirrors must carry matching directions before directionView is read below.
        orientEdges();

        // set dfs order for analysing step
        edgeOrder.setRanks(order);
        portOrder.setRanks(order);
        // walk through nodes to declare node uplinks and downlinks
        NodeCursor nodeCur = graph.nodes();
        // Per node, the list runs: first slot edge, sorted forward links, last slot edge, sorted
        // backlinks. Each edge is stored in the orientation that targets the current node, using
        // its opposite edge otherwise.
        while (nodeCur.ok()) {
            Node2 currentNode = nodeCur.node();
            EdgeList orderedList = new EdgeList();

            Edge2 nodeDown = null;
            Edge2 nodeUp = null;
            boolean foundDown = false;
            // add post order link downwards as to first element
            EdgeList forwards = (EdgeList) forwardEdges.get(currentNode);
            if (forwards != null) {
                edgeOrder.setNode(currentNode);
                forwards.sort(edgeOrder);
            }

            EdgeList backlinks = (EdgeList) backwardEdges.get(currentNode);
            if (backlinks != null) {
                portOrder.setNode(currentNode);
                backlinks.sort(portOrder);
            }

            // register free downlink as first edge of list
            Edge2 downLink = (Edge2) firstEdges.get(currentNode);
            if (downLink != null) {
                if (downLink.target() == currentNode) {
                    orderedList.add(downLink);
                }
                else
                    orderedList.add(context.oppositeEdge(downLink));
                // The down link only becomes nodeDown when its own side is forward.
                if (directionView.getInt(downLink) == StAugmenter.DIR_FORWARD) {
                    nodeDown = downLink;
                }
            }

            // insert forward links
            if (forwards != null) {
                EdgeCursor fit = forwards.cursor();
                while (fit.ok()) {
                    Edge2 edge = fit.edge();
                    if (edge.target() == currentNode) {
                        orderedList.add(edge);
                    }
                    else {
                        orderedList.add(context.oppositeEdge(edge));
                    }

                    // anchorEdge takes the first edge added at the anchor after the down link, so
                    // the down link itself is never picked here.
                    if (currentNode == anchor && anchorEdge == null) {
                        anchorEdge = (Edge2) orderedList.getLast();
                    }

                    if (directionView.getInt(edge) == StAugmenter.DIR_FORWARD) {
                        // A forward link sets nodeDown only if nothing did before, but a backlink
                        // below may still replace it once.
                        if (currentNode == edge.source() && nodeDown == null) {
                            nodeDown = edge;
                        }
                        if (currentNode == edge.target() && nodeUp == null) {
                            nodeUp = edge;
                        }
                    }
                    fit.next();
                }
            }

            // add rightward edge if one exists
            Edge2 nodeEdge = (Edge2) lastEdges.get(currentNode);
            if (nodeEdge != null) {
                if (nodeEdge.target() == currentNode) {
                    orderedList.add(nodeEdge);
                    if (directionView.getInt(nodeEdge) == StAugmenter.DIR_FORWARD
                        && nodeUp == null) {
                        nodeUp = nodeEdge;
                    }
                }
                else {
                    orderedList.add(context.oppositeEdge(nodeEdge));
                    // The last slot edge is stored reversed here, so a backward side on the stored
                    // edge means its opposite points up into this node.
                    if (directionView.getInt(nodeEdge) == StAugmenter.DIR_BACKWARD
                        && nodeUp == null) {
                        nodeUp = context.oppositeEdge(nodeEdge);
                    }
                }
                if (currentNode == anchor && anchorEdge == null) {
                    anchorEdge = (Edge2) orderedList.getLast();
                }
            }

            // add backlinks
            if (backlinks != null) {
                EdgeCursor bit = backlinks.cursor();
                while (bit.ok()) {
                    Edge2 edge = bit.edge();
                    if (edge.target() == currentNode) {
                        orderedList.add(edge);
                    }
                    else {
                        orderedList.add(context.oppositeEdge(edge));
                    }
                    if (currentNode == anchor && anchorEdge == null) {
                        anchorEdge = (Edge2) orderedList.getLast();
                    }
                    if (directionView.getInt(edge) == StAugmenter.DIR_FORWARD) {
                        if (nodeUp == null && currentNode == edge.target()) {
                            nodeUp = edge;
                        }
                        // The first matching backlink overrides any nodeDown chosen earlier;
                        // foundDown keeps later backlinks from replacing it again.
                        if (currentNode == edge.source() && !foundDown) {
                            foundDown = true;
                            nodeDown = edge;
                        }
                    }
                    bit.next();
                }
            }

            // The first incoming edge is the opposite of nodeDown, and null when no down edge was
            // found.
            edgeDirections.setFirstIncoming(
                currentNode,
                nodeDown == null ? null : context.oppositeEdge(nodeDown));
            edgeDirections.setFirstOutgoing(currentNode, nodeUp);
            // route sorts the node's edges from this list, so the list order decides the port
            // order.
            route.setPath(orderedList);
            route.orderEdges(currentNode);
            nodeCur.next();
        }
        graph.disposeNodeMap(forwardEdges);
        graph.disposeNodeMap(backwardEdges);
    }

    /**
     * Connects consecutive nodes of the source list where a node still lacks
     * a link to the next face.
     */
    private void addSaturationEdges(
        IntNodeMap firstEdges,
        IntNodeMap lastEdges,
        NodeList2 sources,
        int[] ranks) {
        // Both flags start true for every node index and are cleared only by the face-order scan.
        boolean[] missesOut = new boolean[graph.nodeCount()];
        boolean[] missesIn = new boolean[graph.nodeCount()];
        for (int i = 0; i < graph.nodeCount(); i++) {
            missesOut[i] = true;
            missesIn[i] = true;
        }

        if (useFaceOrder) {
            // check which nodes already have links to next face

            EdgeCursor edges = graph.edges();
            while (edges.ok()) {
                Edge2 edge = edges.edge();
                // The higher-ranked endpoint counts as having an out link and the lower one an in
                // link. For source rank 5 and target rank 3, missesOut[source] and
                // missesIn[target] become false; equal ranks take the else branch.
                if (ranks[edge.target().index()]
                    < ranks[edge.source().index()]) {
                    missesOut[edge.source().index()] = false;
                    missesIn[edge.target().index()] = false;
                }
                else {
                    missesOut[edge.target().index()] = false;
                    missesIn[edge.source().index()] = false;
                }
                edges.next();
            }
        }

        // iterate through source list
        NodeCursor sourceIt = sources.cursor();
        Node2 current = sourceIt.node();
        sourceIt.next();

        while (sourceIt.ok()) {
            Node2 previous = current;
            current = sourceIt.node();
            // check if the already have links and add new edge if necessary
            if (firstEdges.get(current) == null && (missesOut[previous.index()]
                || missesIn[current.index()])) {
                Edge2 newEdge = graph.createEdge(previous, current);
                context.registerEdge(newEdge);
                // ... register at current order map
                firstEdges.set(current, newEdge);
                lastEdges.set(previous, newEdge);
                // Only the new edge gets a side here; orientEdges later gives its mirror the
                // backward side.
                edgeDirections.setSide(newEdge, StAugmenter.DIR_FORWARD);
                insertedEdges.add(newEdge);
            }
            sourceIt.next();
        }
    }

    /**
     * Validates sources and sinks against the given ranks.
     */
    public void checkSourcesSinks(int[] ranks) {
        // Ranks are expected to run from 1 to the node count, with 1 first and max last.
        int max = graph.nodeCount();
        NodeCursor nodeIt = graph.nodes();
        // A single node is at once first and last, so nothing is checked.
        if (nodeIt.size() == 1)
            return;
        while (nodeIt.ok()) {
            Node2 node = nodeIt.node();
            // validate sources and sinks
            if (ranks[node.index()] != 1) {
                if (node.outDegree() == 0)
                    throw new RuntimeException(
                        "Node " + node + " is an invalid source!");
            }
            if (ranks[node.index()] != max) {
                if (node.inDegree() == 0)
                    throw new RuntimeException(
                        "Node " + node + " is an invalid sink!");
            }
            nodeIt.next();
        }
    }

    /**
     * Collect sources for possible pruning.
     */
    private void collectSourceEdges(int[] ranks) {
        // orient undirected edges by rank
        sourceEdges = new EdgeList();
        EdgeCursor edges = graph.edges();
        while (edges.ok()) {
            Edge2 edge = edges.edge();
            // Each undirected edge is recorded once. It becomes forward when its target ranks
            // lower than its source (source 4, target 2), and backward otherwise, including equal
            // ranks.
            if (edgeDirections.getSide(edge) == StAugmenter.DIR_NONE) {
                sourceEdges.add(edge);
                if (ranks[edge.target().index()]
                    < ranks[edge.source().index()])
                    edgeDirections.setSide(edge, StAugmenter.DIR_FORWARD);
                else
                    edgeDirections.setSide(edge, StAugmenter.DIR_BACKWARD);
            }
            edges.next();
        }
    }

    /**
     * Dummy impl.
     */
    public void afterAugment() {
    }
}
