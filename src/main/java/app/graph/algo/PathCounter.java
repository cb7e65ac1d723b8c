/*
 * Computes shortest paths over a Graph2, writing vertex distances into double arrays indexed by
 * node index and, per vertex, the arc it was reached by into Edge2 arrays of node-count length.
 * The core consists of breadth-first search, relaxation in topological order, Dijkstra, a FIFO
 * queue relaxation with negative-cycle detection and a bidirectional Dijkstra for one pair. The
 * *Maps variants read BoolDataProvider lengths into an arc-indexed array, run the array version on
 * temporary arrays and copy the results into IntNodeMaps. hybridTree picks among the core methods,
 * allPairsJohnson temporarily adds a node and arcs to g, and the path walkers follow parent arcs
 * back from a target until they meet a null entry.
 */
package app.graph.algo;

import app.graph.util.ArrayFactory;

import app.graph.util.NodeQueue;
import app.graph.util.heap.MinPriorityQueue;
import app.graph.util.heap.NodeHeap;
import app.graph.model.BendCursor;
import app.graph.model.BoolDataProvider;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;

/**
 * Shortest-path helpers that fill caller-supplied vertex-distance arrays and arc-parent arrays.
 * Distances are doubles with +infinity for unreachable vertices.
 */
public class PathCounter {
    private PathCounter() {
    }

    /**
     * Fills dist with BFS layers from source over the directed or undirected graph, using +infinity for unreachable vertices.
     */
    public static void bfsDistances(Graph2 g, Node2 s, boolean directed, double[] dist) {
        // The throwaway parent array is sized by vertex count, because bfsTree keeps one arc per
        // vertex rather than per arc.
        bfsTree(g, s, directed, dist, new Edge2[g.nodeCount()]);
    }

    /**
     * Performs a FIFO breadth-first search and stores discovery distances and tree arcs in caller-supplied arrays.
     */
    public static void bfsTree(Graph2 g, Node2 s, boolean directed, double[] dist, Edge2[] parent) {
        int n = g.nodeCount();
        // Capacity n+1 is enough because a vertex is enqueued only when its parent changes from
        // null to non-null, which happens at most once per vertex.
        NodeQueue queue = new NodeQueue(n + 1);

        for (int i = 0; i < n; i++) {
            parent[i] = null;
            dist[i] = Double.POSITIVE_INFINITY;
        }
        dist[s.index()] = 0;
        // any non-null arc marks the source as visited
        parent[s.index()] = g.firstEdge();
        queue.enqueue(s);

        while (!queue.isEmpty()) {
            Node2 v = (Node2) queue.dequeue();
            // Out-arcs are always scanned, and in-arcs only when undirected, so an undirected
            // graph is searched as though every arc ran both ways.
            for (Edge2 e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                int id1 = e.target().index();
                // A null parent means unvisited, and the first discovery fixes the layer: with
                // s→a→b and s→b, b gets 1 from s and keeps it even though a later reaches it.
                if (parent[id1] == null) {
                    parent[id1] = e;
                    dist[id1] = dist[v.index()] + 1;
                    queue.enqueue(e.target());
                }
            }
            if (!directed) {
                for (Edge2 e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
                    int id1 = e.source().index();
                    if (parent[id1] == null) {
                        parent[id1] = e;
                        dist[id1] = dist[v.index()] + 1;
                        queue.enqueue(e.source());
                    }
                }
            }
        }
        // The placeholder marker is cleared so the source reads as the root; path walkers stop at
        // the first null parent and would otherwise step across the placeholder arc.
        parent[s.index()] = null;
    }

    /**
     * Invokes bfsTree using temporary arrays and copies the resulting layers and tree arcs into the given maps; unreachable vertices remain infinite.
     */
    public static void bfsMaps(Graph2 g, Node2 s, boolean directed, IntNodeMap dist, IntNodeMap parent) {
        // Both temporary arrays are node-indexed, which is what copyVertexValues and copyArcValues
        // expect when they copy per node.
        double[] d = newVertexValues(g);
        Edge2[] p = newArcArray(g);
        bfsTree(g, s, directed, d, p);
        copyVertexValues(g, d, dist);
        copyArcValues(g, p, parent);
    }

    /**
     * Computes shortest distances by relaxing arcs in topological order; returns false if the graph has no topological order.
     */
    public static boolean shortestPathTree(Graph2 g, Node2 s, double[] length, double[] dist) {
        return shortestPathTreeArcs(g, s, length, dist, new Edge2[g.nodeCount()]);
    }

    /**
     * Computes shortest distances and tree arcs by relaxing arcs in topological order; returns false before relaxation if the graph has no topological order.
     */
    public static boolean shortestPathTreeArcs(Graph2 g, Node2 s, double[] length, double[] dist, Edge2[] parent) {
        int n = g.nodeCount();
        int[] topo = new int[n];
        // This returns before dist or parent are touched, so a caller such as hybridTree can fall
        // back to another method with the arrays unchanged.
        if (!TopologicalOrder.compute(g, topo)) {
            return false;
        }

        // topo maps node index to topological position; this inverts it so the relaxation loop can
        // walk vertices in that order.
        Node2[] nodesByTopo = new Node2[n];
        NodeCursor nodes = g.nodes();
        while (nodes.ok()) {
            Node2 v = nodes.node();
            nodesByTopo[topo[v.index()]] = v;
            nodes.next();
        }

        for (int i = 0; i < n; i++) {
            dist[i] = Double.POSITIVE_INFINITY;
            parent[i] = null;
        }
        dist[s.index()] = 0;
        // The source gets a non-null visited marker like in bfsTree; with no arcs, firstEdge is
        // not consulted and the source keeps null, which does no harm because there is nothing to
        // relax.
        parent[s.index()] = g.edgeCount() == 0 ? null : g.firstEdge();

        for (int i = 0; i < n; i++) {
            Node2 v = nodesByTopo[i];
            int vId = v.index();
            // Only reached vertices relax their out-arcs, and each vertex's predecessors all come
            // earlier in the order, so its distance is final here; e.g. s→a (5), s→b (1), b→a (2)
            // in order s,b,a gives a the value 5 and then 3.
            if (parent[vId] != null) {
                double sv = dist[vId];
                for (Edge2 e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                    int edgeId = e.index();
                    int uId = e.target().index();
                    // An unreached target takes the first arc's value whatever it is; after that,
                    // arcs only lower it.
                    if (parent[uId] == null || sv + length[edgeId] < dist[uId]) {
                        parent[uId] = e;
                        dist[uId] = sv + length[edgeId];
                    }
                }
            }
        }
        // The visited marker on the source is cleared so it reads as the root of the tree.
        parent[s.index()] = null;
        return true;
    }

    /**
     * Invokes shortestPathTreeArcs with temporary arrays and copies vertex and arc results into the given node maps.
     */
    public static boolean shortestPathMaps(Graph2 g, Node2 s, BoolDataProvider lengthMap, IntNodeMap dist, IntNodeMap parent) {
        // Lengths are read once into an array indexed by arc index, the layout that every array
        // method uses.
        double[] l = arcWeightsFromMap(g, lengthMap);
        double[] d = newVertexValues(g);
        Edge2[] p = newArcArray(g);
        boolean ok = shortestPathTreeArcs(g, s, l, d, p);
        copyVertexValues(g, d, dist);
        copyArcValues(g, p, parent);
        return ok;
    }

    /**
     * Fills dist with Dijkstra shortest distances for nonnegative lengths and leaves unreachable vertices at +infinity.
     */
    public static void dijkstraDistances(Graph2 g, Node2 s, boolean directed, double[] length, double[] dist) {
        dijkstraTree(g, s, directed, length, dist, new Edge2[g.nodeCount()]);
    }

    /**
     * Runs Dijkstra's algorithm until the heap is empty, storing tentative distances and tree arcs in the caller-supplied arrays.
     */
    public static void dijkstraTree(Graph2 g, Node2 s, boolean directed, double[] length, double[] dist, Edge2[] parent) {
        MinPriorityQueue heap;
        // NodeHeap keys vertices by tentative distance; removeMin yields the closest vertex still
        // pending.
        heap = new NodeHeap(g);
        int n = g.nodeCount();
        for (int i = 0; i < n; i++) {
            parent[i] = null;
            dist[i] = Double.POSITIVE_INFINITY;
        }
        dist[s.index()] = 0;
        heap.add(s, 0);

        while (!heap.isEmpty()) {
            Node2 v = heap.removeMin();
            double dv = dist[v.index()];

            for (Edge2 e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                Node2 u = e.target();
                int id1 = u.index();
                double al = (dv + length[e.index()]);
                // Undiscovered means no parent and not the source (the source has distance 0 but
                // no parent); it is added with its first tentative distance. A discovered vertex
                // is decrease-keyed only for a strictly shorter value, e.g. dv=3 and length 2
                // lower dist 7 to 5; otherwise continue skips the parent write at the loop end.
                if (parent[id1] == null && u != s) {
                    dist[id1] = al;
                    heap.add(u, al);
                } else if (al < dist[id1]) {
                    dist[id1] = al;
                    heap.update(u, al);
                } else {
                    continue;
                }
                parent[id1] = e;
            }
            if (!directed) {
                // In-arcs apply the same three-way rule from the source side of each arc, so an
                // undirected graph is relaxed in both directions.
                for (Edge2 e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
                    Node2 u = e.source();
                    int id1 = u.index();
                    double al = dv + length[e.index()];
                    if (parent[id1] == null && u != s) {
                        dist[id1] = al;
                        heap.add(u, al);
                    } else if (al < dist[id1]) {
                        dist[id1] = al;
                        heap.update(u, al);
                    } else {
                        continue;
                    }
                    parent[id1] = e;
                }
            }
        }
    }

    /**
     * Invokes dijkstraTree using temporary arrays and copies the resulting distances and parent arcs into the given node maps.
     */
    public static void dijkstraMaps(Graph2 g, Node2 s, boolean directed, BoolDataProvider lengthMap, IntNodeMap dist, IntNodeMap parent) {
        double[] l = arcWeightsFromMap(g, lengthMap);
        double[] d = newVertexValues(g);
        Edge2[] p = newArcArray(g);
        dijkstraTree(g, s, directed, l, d, p);
        copyVertexValues(g, d, dist);
        copyArcValues(g, p, parent);
    }

    /**
     * Returns the s-t distance by delegating to bidirectionalSearch, or +infinity if the target is unreachable.
     */
    public static double pairDistance(Graph2 g, Node2 s, Node2 t, boolean directed, double[] length, Edge2[] parent) {
        // Only the parent entries on the found path are written, so the caller must supply an
        // array it can read from t backward.
        return bidirectionalSearch(g, s, t, directed, length, parent);
    }

    /**
     * Returns the arcs of a shortest s-t path, or an empty list when the pair distance is infinite.
     */
    public static EdgeList shortestPath(Graph2 g, Node2 s, Node2 t, boolean directed, double[] length) {
        Edge2[] parent = new Edge2[g.nodeCount()];
        // parent is freshly allocated, so every entry off the path stays null and arcsOnPath stops
        // at s; the list it returns runs from t back to s.
        if (pairDistance(g, s, t, directed, length, parent) != Double.POSITIVE_INFINITY) {
            return arcsOnPath(s, t, parent);
        } else {
            return new EdgeList();
        }
    }

    /**
     * Converts a BoolDataProvider to edge weights and returns the shortest path, or an empty list when bidirectionalSearch reports infinity.
     */
    public static EdgeList shortestPathMap(Graph2 g, Node2 s, Node2 t, boolean directed, BoolDataProvider lengthMap) {
        return shortestPath(g, s, t, directed, arcWeightsFromMap(g, lengthMap));
    }

    /**
     * Runs the bidirectional search with converted weights, returns the resulting distance, and copies the parent arcs into the supplied map.
     */
    public static double pairDistanceMap(Graph2 g, Node2 s, Node2 t, boolean directed, BoolDataProvider lengthMap, IntNodeMap parent) {
        double[] l = arcWeightsFromMap(g, lengthMap);
        Edge2[] p = newArcArray(g);
        double retValue = bidirectionalSearch(g, s, t, directed, l, p);
        // Only entries the search wrote differ from null in p, so the map receives the path arcs
        // and nulls elsewhere.
        copyArcValues(g, p, parent);
        return retValue;
    }

    /**
     * Runs Dijkstra from both ends at once and alternates one heap removal per side. It records
     * the cheapest meeting sum seen so far and stops when a vertex that both sides have settled
     * realises that sum, then merges the two half-trees into parent.
     */
    private static double bidirectionalSearch(Graph2 g, Node2 ends0, Node2 ends1, boolean directed, double[] length, Edge2[] parent) {
        // Slot 0 grows from ends0 along arcs forward and slot 1 grows from ends1; dist and
        // parentTemp are kept separately per side.
        Node2[] ends = new Node2[2];
        ends[0] = ends0;
        ends[1] = ends1;
        double[][] dist = new double[2][g.nodeCount()];
        Edge2[][] parentTemp = new Edge2[2][g.nodeCount()];
        MinPriorityQueue[] heaps = new MinPriorityQueue[2];
        heaps[0] = new NodeHeap(g);
        heaps[1] = new NodeHeap(g);

        heaps[0].add(ends[0], 0.0);
        heaps[1].add(ends[1], 0.0);

        // With distinct ends no meeting exists yet; with equal ends the meeting sum is already 0
        // and is never replaced.
        boolean noMeetingYet = ends0 != ends1;
        double retValue = 0.0;

        // The loop ends with both heaps empty only when no settled meeting vertex was found, which
        // means the ends are not connected.
        while (!heaps[0].isEmpty() || !heaps[1].isEmpty()) {

            // Each pass gives each nonempty side exactly one removal, which keeps the two
            // frontiers growing at a similar pace.
            for (int b = 0; b < 2; b++) {
                if (!heaps[b].isEmpty()) {
                    Node2 v = heaps[b].removeMin();
                    int vId = v.index();

                    // v has been reached by the other side, either as its end vertex or through a
                    // recorded arc.
                    if (v == ends[1 - b] || parentTemp[1 - b][vId] != null) {
                        // The search stops only once the other side has also removed v from its
                        // heap and v's combined distance equals the best meeting sum; for example,
                        // sums 4+3 against a best of 7 return 7.
                        if (!heaps[1 - b].contains(v)
                                && dist[0][vId] + dist[1][vId] == retValue) {
                            Node2 x1 = v;
                            int x1Id = x1.index();
                            // This walks from v back to ends0 and copies the forward half-tree
                            // arcs into parent unchanged.
                            while (x1 != ends0) {
                                parent[x1Id] = parentTemp[0][x1Id];
                                x1 = parent[x1Id].opposite(x1);
                                x1Id = x1.index();
                            }
                            x1 = v;
                            x1Id = x1.index();
                            Edge2 e;
                            // This walks from v toward ends1 and stores each backward arc as the
                            // parent of the vertex it leads to, so the whole chain can be read
                            // back from ends1: v–b–t gives parent[b]=(v,b) and parent[t]=(b,t).
                            while ((e = parentTemp[1][x1Id]) != null) {
                                x1 = e.opposite(x1);
                                x1Id = x1.index();
                                parent[x1Id] = e;
                            }
                            return retValue;
                        }
                    }
                    Edge2 e;
                    boolean backward = false;
                    // Undirected search scans out-arcs first and then switches to in-arcs;
                    // directed search uses out-arcs forward from ends0 and in-arcs backward from
                    // ends1.
                    if (!directed) {
                        e = v.firstOutEdge();
                        if (e == null) {
                            e = v.firstInEdge();
                            backward = true;
                        }
                    } else if (b == 0) {
                        e = v.firstOutEdge();
                    } else {
                        e = v.firstInEdge();
                        backward = true;
                    }
                    while (e != null) {
                        int edgeId = e.index();
                        Node2 u = e.opposite(v);
                        int uId = u.index();
                        double al = dist[b][vId] + length[edgeId];
                        // The undiscovered test mirrors dijkstraTree: no parent on this side and
                        // not this side's own end vertex.
                        if (parentTemp[b][uId] == null && u != ends[b]) {
                            dist[b][uId] = al;
                            heaps[b].add(u, al);
                        } else if (al < dist[b][uId]) {
                            heaps[b].update(u, al);
                            dist[b][uId] = al;
                        } else {
                            // The continue branch has to advance e itself, in the same way as the
                            // normal step below, including the switch to in-arcs once out-arcs run
                            // out.
                            if (backward) {
                                e = e.nextInEdge();
                            } else {
                                e = e.nextOutEdge();
                            }
                            if (e == null && !directed && !backward) {
                                e = v.firstInEdge();
                                backward = true;
                            }
                            continue;
                        }
                        parentTemp[b][uId] = e;
                        // When u has been reached from both sides, it becomes a candidate meeting
                        // vertex, and retValue keeps the smallest sum, e.g. 4+3=7 replaces 9.
                        if (u == ends[1 - b] || parentTemp[1 - b][uId] != null) {
                            if (noMeetingYet || dist[0][uId] + dist[1][uId] < retValue) {
                                noMeetingYet = false;
                                retValue = dist[0][uId] + dist[1][uId];
                            }
                        }
                        if (backward) {
                            e = e.nextInEdge();
                        } else {
                            e = e.nextOutEdge();
                        }
                        if (e == null && !directed && !backward) {
                            e = v.firstInEdge();
                            backward = true;
                        }
                    }
                }
            }
        }
        /* the two ends are not connected */
        parent[ends1.index()] = null;
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Returns true for a correct shortest-path parent tree and false for reachable negative cycles.
     */
    public static boolean queueBasedDistances(Graph2 g, Node2 s, boolean directed, double[] length, double[] dist) {
        return queueBasedTree(g, s, directed, length, dist, new Edge2[g.nodeCount()]);
    }

    /**
     * Runs a queue-based shortest-path search with sentinel-delimited iterations, returns true for a valid tree and false for a reachable negative cycle.
     */
    public static boolean queueBasedTree(Graph2 g, Node2 s, boolean directed, double[] length, double[] dist, Edge2[] parent) {
        int n = g.nodeCount();
        int iter = 0;
        // Capacity n+1 covers each vertex once, because onQueue blocks duplicates, plus the null
        // sentinel that ends each pass.
        NodeQueue queue = new NodeQueue(n + 1);
        boolean[] onQueue = new boolean[n];

        for (int i = 0; i < n; i++) {
            parent[i] = null;
            dist[i] = Double.POSITIVE_INFINITY;
        }
        dist[s.index()] = 0;
        queue.enqueue(s);
        onQueue[s.index()] = true;
        queue.enqueue(null); /* marks end of iteration */

        // Each null marks one full pass over the vertices queued in the previous pass, so iter
        // counts Bellman–Ford rounds. Still having queued work after n rounds means a distance
        // keeps dropping, which requires a negative cycle.
        while (iter < n) {
            Node2 v = (Node2) queue.dequeue();
            // Example: the queue starts as [s, null], the first pass relaxes s and queues its
            // neighbours, then the null raises iter to 1 and is queued again if work remains.
            if (v == null) {
                iter++;
                // An empty queue after a sentinel means no distance changed during the last pass,
                // so the tree is final.
                if (queue.isEmpty()) {
                    return true;
                }
                queue.enqueue(null);
            } else {
                int vId = v.index();
                onQueue[vId] = false;
                double sv = dist[vId];
                for (Edge2 e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                    Node2 u = e.target();
                    int uId = u.index();
                    double al = sv + length[e.index()];
                    // A vertex that already has a distance is only improved. The source counts as
                    // having one because it starts at 0 with no parent, so lowering it below 0
                    // gives it a parent arc.
                    if (parent[uId] != null || u == s) {
                        if (al < dist[uId]) {
                            dist[uId] = al;
                            parent[uId] = e;
                            if (!onQueue[uId]) {
                                queue.enqueue(u);
                                onQueue[uId] = true;
                            }
                        }
                    } else {
                        // On first discovery the distance is still infinite, so it is set
                        // unconditionally.
                        dist[uId] = al;
                        parent[uId] = e;
                        if (!onQueue[uId]) {
                            queue.enqueue(u);
                            onQueue[uId] = true;
                        }
                    }
                }
                // In-arcs are relaxed from the source side under the same rules, which makes
                // undirected arcs usable in both directions.
                if (!directed) {
                    for (Edge2 e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
                        Node2 u = e.source();
                        int uId = u.index();
                        double al = sv + length[e.index()];
                        if (parent[uId] != null || u == s) {
                            if (al < dist[uId]) {
                                dist[uId] = al;
                                parent[uId] = e;
                                if (!onQueue[uId]) {
                                    queue.enqueue(u);
                                    onQueue[uId] = true;
                                }
                            }
                        } else {
                            dist[uId] = al;
                            parent[uId] = e;
                            if (!onQueue[uId]) {
                                queue.enqueue(u);
                                onQueue[uId] = true;
                            }
                        }
                    }
                }
            }
        }

        /* negative cycle detection */

        if (parent[s.index()] != null) {
            // Lowering the source below its starting 0 takes a negative closed walk through s, so
            // no tree rewrite is attempted.
            return false;
        }

        boolean[] reachable = new boolean[g.nodeCount()];
        boolean[] deleted = new boolean[g.edgeCount()];
        // Every arc that is not its target's recorded parent arc is flagged, and the undirected
        // pass also flags arcs that are not their source's parent arc.
        EdgeCursor edges = g.edges();
        while (edges.ok()) {
            Edge2 e = edges.edge();
            if (e != parent[e.target().index()]) {
                deleted[e.index()] = true;
            }
            edges.next();
        }
        if (!directed) {
            edges = g.edges();
            while (edges.ok()) {
                Edge2 e = edges.edge();
                if (e != parent[e.source().index()]) {
                    deleted[e.index()] = true;
                }
                edges.next();
            }
        }
        boolean[] visited = new boolean[g.nodeCount()];
        // GraphComponents.searchReachableWithSeen fills reachable from s while skipping the
        // flagged arcs.
        GraphComponents.searchReachableWithSeen(g, s, directed, deleted, reachable);
        NodeCursor nodes = g.nodes();
        while (nodes.ok()) {
            Node2 v = nodes.node();
            int vId = v.index();
            // Vertices still flagged onQueue were improved in the final pass, so each one starts a
            // depth-first walk from the negative-cycle region.
            if (onQueue[vId]) {
                if (!visited[vId]) {
                    markReachableArcs(g, v, directed, reachable, visited, parent);
                }
            }
            nodes.next();
        }
        return false;
    }

    /**
     * Invokes queueBasedTree with temporary arrays and copies the shortest-path results into the given node maps.
     */
    public static boolean queueBasedMaps(Graph2 g, Node2 s, boolean directed, BoolDataProvider length, IntNodeMap dist, IntNodeMap parent) {
        double[] l = arcWeightsFromMap(g, length);
        double[] d = newVertexValues(g);
        Edge2[] p = newArcArray(g);
        boolean ok = queueBasedTree(g, s, directed, l, d, p);
        copyVertexValues(g, d, dist);
        copyArcValues(g, p, parent);
        return ok;
    }

    /**
     * Depth-first walk over out-arcs (and in-arcs when undirected) that visits each vertex once
     * through visited. Each newly visited vertex flagged reachable gets the walk's arc as its
     * parent; recursion depth can reach the vertex count.
     */
    private static void markReachableArcs(Graph2 g, Node2 v, boolean directed, boolean[] reachable, boolean[] visited, Edge2[] parent) {
        visited[v.index()] = true;
        for (Edge2 e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            Node2 u = e.target();
            int uId = u.index();
            if (!visited[uId]) {
                if (reachable[uId]) {
                    parent[uId] = e;
                }
                markReachableArcs(g, u, directed, reachable, visited, parent);
            }
        }
        if (!directed) {
            for (Edge2 e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
                Node2 u = e.source();
                int uId = u.index();
                if (!visited[uId]) {
                    if (reachable[uId]) {
                        parent[uId] = e;
                    }
                    markReachableArcs(g, u, directed, reachable, visited, parent);
                }
            }
        }
    }

    /**
     * Chooses topological, Dijkstra, or queue-based shortest-path methods and returns their results.
     */
    public static boolean hybridDistances(Graph2 g, Node2 s, boolean directed, double[] length, double[] dist) {
        return hybridTree(g, s, directed, length, dist, new Edge2[g.nodeCount()]);
    }

    /**
     * Selects and runs topological order, Dijkstra, or the queue method, filling the given arrays and returning the selected method's result.
     */
    public static boolean hybridTree(Graph2 g, Node2 s, boolean directed, double[] length, double[] dist, Edge2[] parent) {
        // For a directed graph the topological method is tried first, and it handles negative
        // lengths; when there is a cycle it returns false with the arrays untouched and selection
        // continues.
        if (directed && shortestPathTreeArcs(g, s, length, dist, parent)) {
            return true;
        }
        // The scan stops at the first negative length, since one is enough to rule out Dijkstra.
        boolean posLength = true;
        EdgeCursor edges = g.edges();
        while (edges.ok()) {
            Edge2 e = edges.edge();
            if (length[e.index()] < 0) {
                posLength = false;
                break;
            }
            edges.next();
        }
        if (posLength) {
            // Dijkstra has no failure case here, so true is returned directly.
            dijkstraTree(g, s, directed, length, dist, parent);
            return true;
        }
        // With negative lengths the queue method decides, and it returns false for a negative
        // cycle reachable from s.
        return queueBasedTree(g, s, directed, length, dist, parent);
    }

    /**
     * Invokes hybridTree with temporary arrays and copies the resulting distances and parents into the given node maps.
     */
    public static boolean hybridMaps(Graph2 g, Node2 s, boolean directed, BoolDataProvider length, IntNodeMap dist, IntNodeMap parent) {
        double[] l = arcWeightsFromMap(g, length);
        double[] d = newVertexValues(g);
        Edge2[] p = newArcArray(g);
        boolean ok = hybridTree(g, s, directed, l, d, p);
        copyVertexValues(g, d, dist);
        copyArcValues(g, p, parent);
        return ok;
    }

    /**
     * Applies Johnson's all-pairs reweighting and returns false for reachable negative cycles.
     */
    public static boolean allPairsJohnson(Graph2 g, boolean directed, double[] length, double[][] dist) {
        int arcs = g.edgeCount();
        // A new vertex gets an arc to every other vertex, so the queue method can reach all
        // vertices from one source.
        Node2 pseudoNode = g.createNode();
        EdgeList pseudoEdges = new EdgeList();
        NodeCursor nodes = g.nodes();
        while (nodes.ok()) {
            Node2 v = nodes.node();
            if (v != pseudoNode) {
                pseudoEdges.add(g.createEdge(pseudoNode, v));
            }
            nodes.next();
        }

        // Sized after the extra arcs were added; the original lengths fill the first arcs slots
        // and every other slot stays 0.0.
        double[] lengthExtended = new double[g.edgeCount()];
        double[] potential = new double[g.nodeCount()];
        Edge2[] predecessor = new Edge2[g.nodeCount()];

        System.arraycopy(length, 0, lengthExtended, 0, arcs);
        // The queue method's distances from the extra vertex become the potentials, and false
        // signals a negative cycle.
        boolean fail = !queueBasedTree(g, pseudoNode, directed, lengthExtended, potential, predecessor);

        // The extra arcs and vertex are removed before returning on either path, so g is restored
        // even when a cycle was found.
        while (!pseudoEdges.isEmpty()) {
            g.removeEdge(pseudoEdges.removeFirst());
        }
        g.removeNode(pseudoNode);

        if (fail) {
            return false;
        }

        EdgeCursor edges = g.edges();
        while (edges.ok()) {
            Edge2 e = edges.edge();
            int id = e.index();
            // The reweighted length is p(source) + length − p(target), which is never negative:
            // p(u)=−2, length −3, p(v)=−5 gives 0.
            lengthExtended[id] = potential[e.source().index()] + length[id] - potential[e.target().index()];
            edges.next();
        }
        nodes = g.nodes();
        while (nodes.ok()) {
            // Each vertex's row of dist is filled by its own Dijkstra run, and predecessor is
            // reused as scratch storage.
            dijkstraTree(g, nodes.node(), directed, lengthExtended, dist[nodes.node().index()], predecessor);
            nodes.next();
        }
        // Adding p(j) − p(i) undoes the reweighting: 0 + (−5 − (−2)) gives back the −3 of the
        // example above.
        int n = Math.min(g.nodeCount(), dist.length);
        for (int i = 0; i < n; i++) {
            double fi = potential[i];
            int m = Math.min(g.nodeCount(), potential.length);
            for (int j = 0; j < m; j++) {
                dist[i][j] += (potential[j] - fi);
            }
        }
        return true;
    }

    /**
     * Marks graph edges on breadth-first shortest paths from source to target.
     */
    public static void markShortestPathArcs(Graph2 g, Node2 ends0, Node2 ends1, boolean directed, EdgeMap edgeMark) {
        IntNodeMap bfsLevel = ArrayFactory.wrap(new int[g.nodeCount()]);
        IntNodeMap nodeOnPath = ArrayFactory.wrap(new boolean[g.nodeCount()]);
        // ComponentPartitioner.partition fills bfsLevel and returns the vertices grouped per level
        // list; those levels drive the backward marking.
        NodeList2[] level = ComponentPartitioner.partition(g, new NodeList2(ends0), directed, bfsLevel);

        int l1 = bfsLevel.getInt(ends1);
        Edge2 e;
        // An in-arc of ends1 is marked when its source sits exactly one level lower, which is the
        // condition for lying on a breadth-first shortest path.
        for (e = ends1.firstInEdge(); e != null; e = e.nextInEdge()) {
            if (bfsLevel.getInt(e.source()) + 1 == bfsLevel.getInt(e.target())) {
                edgeMark.setBool(e, true);
                nodeOnPath.setBool(e.source(), true);
            }
        }
        if (!directed) {
            // Undirected out-arcs are checked with source and target swapped, since they can be
            // walked backward as well.
            for (e = ends1.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                if (bfsLevel.getInt(e.target()) + 1 == bfsLevel.getInt(e.source())) {
                    edgeMark.setBool(e, true);
                    nodeOnPath.setBool(e.target(), true);
                }
            }
        }
        // Levels are processed downward from just below ends1, and only vertices already flagged
        // on a path are expanded; level list 0 is never expanded.
        for (int i = l1 - 1; i > 0; i--) {
            NodeCursor nodes = level[i].cursor();
            while (nodes.ok()) {
                if (nodeOnPath.getBool(nodes.node())) {
                    for (e = nodes.node().firstInEdge(); e != null; e = e.nextInEdge()) {
                        if (bfsLevel.getInt(e.source()) + 1 == bfsLevel.getInt(e.target())) {
                            edgeMark.setBool(e, true);
                            nodeOnPath.setBool(e.source(), true);
                        }
                    }
                    if (!directed) {
                        for (e = nodes.node().firstOutEdge(); e != null; e = e.nextOutEdge()) {
                            if (bfsLevel.getInt(e.target()) + 1 == bfsLevel.getInt(e.source())) {
                                edgeMark.setBool(e, true);
                                nodeOnPath.setBool(e.target(), true);
                            }
                        }
                    }
                }
                nodes.next();
            }
        }
    }

    /**
     * Creates a k-shortest-path generator and invokes createPathIterable, returning its result.
     */
    public static DoublyLinkedList kShortestPaths(Graph2 g, BoolDataProvider length, Node2 x, Node2 t, int k) {
        return new KShortestPaths().createPathIterable(g, length, x, t, k);
    }

    /**
     * Creates a fresh k-shortest-path generator and returns its path iterator.
     */
    public static BendCursor kShortestPathCursor(Graph2 g, BoolDataProvider length, Node2 x, Node2 t, int k) {
        return new KShortestPaths().createPathIterator(g, length, x, t, k);
    }

    /**
     * Constructs a new array whose length equals the edge count with every element set to 1.0.
     */
    public static double[] unitWeights(Graph2 g) {
        // Every slot is set to 1, so weighted methods given these lengths reproduce breadth-first
        // layer counts.
        double[] weight = new double[g.edgeCount()];
        for (int i = 0; i < g.edgeCount(); i++) {
            weight[i] = 1;
        }
        return weight;
    }

    /**
     * Reconstructs a path from the parent array,
     * returning an empty path when the target's immediate parent is null; loops forever if parent has cyclic content.
     */
    public static NodeList2 pathFromTree(Node2 s, Node2 t, Edge2[] parent) {
        return pathFromMap(s, t, ArrayFactory.wrap(parent));
    }

    /**
     * Reconstructs a path from the parent arcs in parentMap,
     * returning an empty path when target's immediate parent is null; loops forever if parentMap contains cyclic content.
     */
    public static NodeList2 pathFromMap(Node2 s, Node2 t, BoolDataProvider parentMap) {
        NodeList2 path = new NodeList2();
        // s is not consulted; the walk stops at the first vertex without a parent arc, and
        // vertices are added from t back toward the root.
        Edge2 e = (Edge2) parentMap.get(t);
        if (e != null) {
            path.add(t);

            for (; e != null; e = (Edge2) parentMap.get(t)) {
                t = e.opposite(t);
                path.add(t);
            }
        }
        return path;
    }

    /**
     * Reconstructs the arc path from the parent array,
     * returning an empty path when target's immediate parent is null; loops forever if parent contains cyclic content.
     */
    public static EdgeList arcsOnPath(Node2 s, Node2 t, Edge2[] parent) {
        return arcsOnPathMap(s, t, ArrayFactory.wrap(parent));
    }

    /**
     * Reconstructs the sequence of arcs from target back along the parent arcs,
     * returning an empty path when target's immediate parent is null; loops forever if parentMap contains cyclic content.
     */
    public static EdgeList arcsOnPathMap(Node2 s, Node2 t, BoolDataProvider parentMap) {
        EdgeList path = new EdgeList();
        // Arcs are collected from t back toward the root, so the list is in reverse path order,
        // and s is not consulted.
        for (Edge2 e = (Edge2) parentMap.get(t); e != null; e = (Edge2) parentMap.get(t)) {
            path.add(e);
            t = e.opposite(t);
        }
        return path;
    }

    /**
     * Reads one double per arc into a slot indexed by arc index.
     */
    private static double[] arcWeightsFromMap(Graph2 g, BoolDataProvider lengthMap) {
        double[] length = new double[g.edgeCount()];
        EdgeCursor arcs = g.edges();
        while (arcs.ok()) {
            Edge2 e = arcs.edge();
            length[e.index()] = lengthMap.getDouble(e);
            arcs.next();
        }
        return length;
    }

    /**
     * Reads one double per vertex into a slot indexed by node index.
     */
    private static double[] vertexWeightsFromMap(Graph2 g, BoolDataProvider length) {
        double[] vertexLength = new double[g.nodeCount()];
        NodeCursor nodes = g.nodes();
        while (nodes.ok()) {
            Node2 v = nodes.node();
            vertexLength[v.index()] = length.getDouble(v);
            nodes.next();
        }
        return vertexLength;
    }

    private static double[] newVertexValues(Graph2 g) {
        return new double[g.nodeCount()];
    }

    /**
     * Parent arrays are sized by node count because they hold one arc per vertex.
     */
    private static Edge2[] newArcArray(Graph2 g) {
        return new Edge2[g.nodeCount()];
    }

    private static void copyVertexValues(Graph2 g, double[] values, IntNodeMap map) {
        NodeCursor nodes = g.nodes();
        while (nodes.ok()) {
            Node2 v = nodes.node();
            map.setDouble(v, values[v.index()]);
            nodes.next();
        }
    }

    private static void copyArcValues(Graph2 g, Edge2[] values, IntNodeMap map) {
        NodeCursor nodes = g.nodes();
        while (nodes.ok()) {
            Node2 v = nodes.node();
            // Each node receives the arc stored at its index, or null when it has none.
            map.set(v, values[v.index()]);
            nodes.next();
        }
    }

    /**
     * Collects the vertices and arcs within belowDepth breadth-first layers of s into component and path.
     * When targetMarks is given, both lists are then reduced to the vertices and arcs on shortest paths
     * from s to the marked vertices.
     */
    public static void layeredSearch(Graph2 g, Node2 s, BoolDataProvider targetMarks,
                                     boolean directed, int belowDepth, EdgeList path, NodeList2 component) {

        // Level 0 means unseen, so the source starts at level 1 and its neighbours are at level 2.
        IntNodeMap bfsLevel = ArrayFactory.wrap(new int[g.nodeCount()]);
        NodeQueue q = new NodeQueue(g.nodeCount() + 1);
        // The sentinel object separates levels in the queue; when it reaches the front, one level
        // is complete.
        Object sentinel = new Object();
        q.enqueue(s);
        q.enqueue(sentinel);
        bfsLevel.setInt(s, 1);
        component.add(s);
        // level is the value that newly discovered vertices receive during the current round.
        int level = 2;
        // The loop stops when only the sentinel remains, which means no vertices are waiting.
        while (q.size() > 1) {
            // When the sentinel is at the front, it is moved to the back and the search stops once
            // level exceeds belowDepth. With belowDepth 2 the search records levels 1 to 3,
            // meaning vertices up to 2 hops from s.
            if (q.first() == sentinel) {
                q.enqueue(q.dequeue());
                if (level > belowDepth) {
                    break;
                }
                level++;
            }
            Node2 v = (Node2) q.dequeue();
            for (Edge2 e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                Node2 u = e.target();
                int val = bfsLevel.getInt(u);
                // A newly seen vertex gets the current level, and its discovering arc is recorded.
                if (val == 0) {
                    q.enqueue(u);
                    bfsLevel.setInt(u, level);
                    if (path != null) {
                        path.add(e);
                    }
                    if (component != null) {
                        component.add(u);
                    }
                } else if (val == level && path != null) {
                    // An arc into an already discovered vertex of the current level is another
                    // shortest arc, so it is recorded too.
                    path.add(e);
                }
            }
            if (!directed) {
                for (Edge2 e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
                    Node2 u = e.source();
                    int val = bfsLevel.getInt(u);
                    if (val == 0) {
                        q.enqueue(u);
                        bfsLevel.setInt(u, level);
                        if (path != null) {
                            path.add(e);
                        }
                        if (component != null) {
                            component.add(u);
                        }
                    } else if (val == level && path != null) {
                        path.add(e);
                    }
                }
            }
        }
        // Without targetMarks the lists keep every vertex and arc within the depth bound.
        if (targetMarks == null) {
            return;
        }
        // Negative levels mark vertices that are queued, and values near handledBase mark vertices
        // that have been processed.
        int handledBase = Integer.MAX_VALUE;
        q.clear();
        NodeCursor nodes = component.cursor();
        while (nodes.ok()) {
            Node2 v = nodes.node();
            // Marked targets inside the bound are negated and queued as the starting points of the
            // backward walk.
            if (targetMarks.getBool(v)) {
                bfsLevel.setInt(v, -bfsLevel.getInt(v));
                q.enqueue(v);
            }
            nodes.next();
        }


        // A scratch list stands in when no path list was given, so the arc-collection code below
        // needs no null checks.
        if (path == null) {
            path = new EdgeList();
        }
        // Both lists are rebuilt from scratch, keeping only vertices and arcs found walking back
        // from the targets.
        path.clear();
        component.clear();
        while (!q.isEmpty()) {
            Node2 v = (Node2) q.dequeue();
            // Queued vertices carry their negated level, so this recovers the positive depth.
            int depth = -bfsLevel.getInt(v);
            // Integer.MAX_VALUE minus its depth marks a handled vertex. Such values far exceed
            // any depth, so d+1 never equals a depth.
            bfsLevel.setInt(v, handledBase - depth);
            component.add(v);
            for (Edge2 e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
                Node2 u = e.source();
                int d = bfsLevel.getInt(u);
                // An unqueued predecessor one level up is queued and its arc kept: depth 3 against
                // level 2 queues the predecessor as −2.
                if (d > 0 && d + 1 == depth) {
                    path.add(e);
                    q.enqueue(u);
                    bfsLevel.setInt(u, -d);
                } else if ((d < 0 && d == 1 - depth) || d == handledBase - depth + 1) {
                    // Predecessors that are already queued (−2 when depth is 3) or already
                    // processed (handledBase − 2) contribute their arc without being queued again.
                    path.add(e);
                }
            }
            if (!directed) {
                for (Edge2 e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                    Node2 u = e.target();
                    int d = bfsLevel.getInt(u);
                    // For undirected graphs, out-arcs are checked from the other end in the same
                    // way, so a predecessor can also be reached through an out-arc.
                    if (d > 0 && d + 1 == depth) {
                        path.add(e);
                        q.enqueue(u);
                        bfsLevel.setInt(u, -d);
                    } else if ((d < 0 && d == 1 - depth) || d == handledBase - depth + 1) {
                        path.add(e);
                    }
                }
            }
        }
    }

}
