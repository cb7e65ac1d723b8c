/*
 * Lists paths from a source to a target in order of nondecreasing weight, using shortest-path
 * distances to the target plus heaps of "sidetrack" edges. PathEnumerator.initialize reverses
 * every edge and runs Dijkstra from the target to get each node's distance and next edge, then
 * restores the edges. It gives every other usable out-edge a delta, meaning the extra cost of
 * taking it, and builds one persistent tree heap per node from the target outwards. Each next()
 * takes the cheapest candidate from a binary heap, rebuilds its chain of sidetracks through parent
 * links, and expands them into edges along shortest edges. It then pushes that candidate's
 * successors. The outer fields are shared scratch state that each new enumerator's initialize
 * overwrites.
 */
package app.graph.algo;

import app.graph.util.ArrayFactory;
import app.util.DebugLog;
import app.graph.util.IndexedQueue;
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
import java.util.Comparator;

/**
 * K shortest paths enumeration after Eppstein.
 */

class KShortestPaths {

    /**
     * Indexed by node index; each entry is the root of a tree heap holding every sidetrack
     * reachable by following shortest edges from that node, or null when there is none. Because
     * mergeTreeHeaps copies nodes only along its merge path, entries share subtrees with their
     * successors' entries.
     */
    private SidetrackNode[] sidetrackTrees; // T
    /**
     * Filled by graph.getNodeArray; buildSidetracksHeap relies on nodesByIndex[v.index()] being v.
     */
    private Node2[] nodesByIndex;
    /**
     * Written only for sidetrack edges: weight(u,v) + d(v) - d(u), the extra weight paid for
     * leaving the shortest route at u.
     */
    private EdgeMap deltas;               // delta
    /**
     * True for exactly the edges that initialize gave a delta.
     */
    private EdgeMap isSidetrack;
    private static boolean debug = false;

    /**
     * Drains a whole enumeration into a list of EdgeLists, cheapest first. Passing maxPaths as
     * heapLimit only sizes the initial arrays, which grow on demand.
     */
    public DoublyLinkedList createPathIterable(Graph2 graph, BoolDataProvider weights, Node2 source, Node2 target, int maxPaths) {

        DoublyLinkedList iterable = new DoublyLinkedList();
        // With maxPaths of 1 or less no sidetrack heaps are built, so only the shortest path comes
        // out; initialize yields that first path without checking maxCount, even for 0.
        BendCursor iterator = new KShortestPaths.PathEnumerator(graph, weights, source, target, maxPaths, maxPaths);

        iterable.addFromCursor(iterator);

        return iterable;
    }

    public BendCursor createPathIterator(Graph2 graph, BoolDataProvider weights, Node2 source, Node2 target, int maxPaths) {
        // The heap limit of 31 only sets starting capacities and, being above 1, enables
        // sidetracks; maxPaths alone bounds how many paths come out.
        return new PathEnumerator(graph, weights, source, target, 31, maxPaths);
    }

    // tree heap node, ordered by the delta of its edge
    static class SidetrackNode implements Cloneable {
        /**
         * Children in the tree heap; the same child object can hang under the trees of several
         * nodes.
         */
        SidetrackNode left;
        SidetrackNode right;
        /**
         * Counts the merges that passed through this node; mergeTreeHeaps descends into the child
         * with fewer of them to keep paths short.
         */
        int       nDescent;
        /**
         * This node's cheapest sidetrack; it is kept outside arcHeap, so the tree is ordered by
         * these deltas alone.
         */
        Edge2        edge;
        /**
         * Binary heap of the owner's remaining sidetracks, or null when it has only one.
         */
        BinaryHeap    arcHeap;
        /**
         * Number of arcs in arcHeap; the enumerator checks child indices against it.
         */
        int       heapSize;
        /**
         * Index of the node whose sidetracks this entry holds; only printed in debug output.
         */
        int         vertex;

        /**
         * Shallow copy: the children and arcHeap stay shared, which is what lets mergeTreeHeaps
         * copy just one path of nodes. The class is Cloneable, so the catch cannot run.
         */
        public Object clone() {
            try {
                return super.clone();
            }
            catch(CloneNotSupportedException e) {
                throw new InternalError("Bogus");
            }
        }
    }

    static class PathCandidate implements Cloneable {
        /**
         * Sum of deltas of the chosen sidetracks, the ordering key; the path's true weight is
         * d(source) plus this.
         */
        double            weight;
        SidetrackNode treeNode;
        /**
         * -1 means the last sidetrack is treeNode.edge; otherwise it is treeNode.arcHeap item
         * heapPos.
         */
        int         heapPos;
        /**
         * Candidate this one was spawned from; following parents back to null yields the
         * sidetracks in reverse order.
         */
        PathCandidate parent;

        /**
         * The enumerator edits one scratch candidate and inserts clones, so each heap entry keeps
         * its own values.
         */
        public Object clone() {
            try {
                return super.clone();
            }
            catch(CloneNotSupportedException e) {
                throw new InternalError("Bogus");
            }
        }
    }

    /**
     * Forward-only cursor: the constructor already yields the shortest path, and each next()
     * replaces current() with a fresh EdgeList or with null once paths run out.
     */
    class PathEnumerator implements BendCursor {

        Graph2 graph;
        BoolDataProvider weights;
        Node2 source;
        Node2 target;
        /**
         * Values above 1 enable sidetracks; it also sets foundPaths to heapLimit+1 slots and the
         * candidate heap to 4*(heapLimit+1).
         */
        int       heapLimit;
        int        maxCount;    // userlimit
        /**
         * Paths yielded so far, set to 1 by initialize when a path exists. With maxCount 3 the
         * next() calls raise it to 2, then 3, then fail the check at 4.
         */
        int       pathCount;
        /**
         * Scratch candidate; after each pop its parent field holds the popped candidate, so every
         * candidate spawned in that step points to it.
         */
        PathCandidate currentPath;          // path currently being enumerated
        IntNodeMap shortestEdgeOf;    // maps each node to its next edge on the shortest path to the target
        /**
         * initialize treats a distance below Double.MAX_VALUE as reaching the target.
         */
        IntNodeMap distanceToTarget;  // maps each node to its distance to the target

        /**
         * Ordered by weight; stays null when heapLimit is 1 or less or the source has no
         * sidetracks, which ends the enumeration after the first path.
         */
        BinaryHeap      candidateHeap;
        PathCandidate[] foundPaths;    // the ones discovered
        /**
         * Popped candidates stay referenced here because the parent links of later candidates
         * point to them.
         */
        int             foundCount;   // the ones discovered

        /**
         * Null marks the end; ok() reports exactly this.
         */
        EdgeList currentResult;

        PathEnumerator(Graph2 _graph, BoolDataProvider _weights, Node2 _source, Node2 _target, int _heapLimit, int _maxCount) {
            pathCount      = 0;
            graph          = _graph;
            weights        = _weights;
            source         = _source;
            target         = _target;
            heapLimit      = _heapLimit;
            maxCount       = _maxCount;
            // All setup happens here, so the graph's edges are reversed and restored while the
            // constructor runs.
            initialize();
        }

        public boolean ok() {
            return null != currentResult;
        }

        public void next() {
            // Each call builds a new list, so lists returned earlier are not changed.
            computeNextPath();
        }

        public Object current() {
            return currentResult;
        }

        public void prev() {
            // Candidates are consumed from the heap, so only forward traversal is possible.
            throw new UnsupportedOperationException("prev() not supported");
        }

        public void reset() {
            throw new UnsupportedOperationException("reset() not supported");
        }

        public void toLast() {
            throw new UnsupportedOperationException("toLast() not supported");
        }

        public int size() {
            throw new UnsupportedOperationException("size() not supported");
        }

        /* computes the shortest path and prepares the sidetrack tree heaps */
        void initialize() {

            // Stays null if the target is unreachable, so ok() is false at once.
            currentResult = null;

            shortestEdgeOf     = ArrayFactory.wrap(new Edge2[graph.nodeCount()]);
            distanceToTarget   = ArrayFactory.wrap(new double[graph.nodeCount()]);

            // shortest paths towards the target: single-source search on the reversed graph
            EdgeCursor ec = graph.edges();
            // Reversing all edges lets a single-source Dijkstra from the target measure each
            // node's distance to the target; the loop below puts them back.
            while (ec.ok()) {
                graph.reverseEdge(ec.edge());
                ec.next();
            }
            // Once the edges are restored, each edge recorded for a node leaves that node, so
            // collectPath can walk e.target() towards the target.
            PathCounter.dijkstraMaps(graph, target, true, weights, distanceToTarget, shortestEdgeOf);
            EdgeCursor ec2 = graph.edges();
            while (ec2.ok()) {
                graph.reverseEdge(ec2.edge());
                ec2.next();
            }

            new DoublyLinkedList();
            EdgeList shortEdges = new EdgeList();

            // A path exists when the source has a next edge or is the target itself; in the latter
            // case the first path is an empty list.
            if (shortestEdgeOf.get(source) != null || source == target) {
                collectPath(source, target, shortestEdgeOf, shortEdges);

                currentResult = shortEdges;

                if (heapLimit > 1) {

                    nodesByIndex = graph.getNodeArray();

                    sidetrackTrees = new SidetrackNode[graph.nodeCount()];

                    deltas = ArrayFactory.wrap(new double[graph.edgeCount()]);
                    isSidetrack = ArrayFactory.wrap(new boolean[graph.edgeCount()]);

                    NodeCursor nc = graph.nodes();
                    while (nc.ok()) {
                        Node2 v = nc.node();

                        // Null for the target and for nodes that cannot reach it.
                        Edge2 shortArc = (Edge2)shortestEdgeOf.get(v);

                        for (Edge2 arc = v.firstOutEdge(); arc != null; arc = arc.nextOutEdge()) {

                            // not the shortest arc and its head reaches the target
                            if (arc != shortArc && distanceToTarget.getDouble(arc.target()) < Double.MAX_VALUE) {

                                // delta(u,v) = weight(u,v)+d(v)-d(u)
                                double det = weights.getDouble(arc) - (distanceToTarget.getDouble(v) - distanceToTarget.getDouble(arc.target()));
                                // Example: weight 5, d(v)=7, d(head)=4 gives 5-(7-4)=2. An
                                // alternative edge of equal total cost gets delta 0 and is still a
                                // sidetrack.
                                deltas.setDouble(arc, det);

                                isSidetrack.setBool(arc, true);
                                if(debug) {
                                    DebugLog.println("sidetrack: " + describeEdge(arc, deltas));
                                }

                            } else {
                                if(debug) DebugLog.println("shortpath: " + describeEdge(arc, weights));
                            }
                        }
                        nc.next();
                    }

                    // visit the shortest path tree from the target outwards
                    IndexedQueue   queue = new IndexedQueue(graph.nodeCount());
                    // Breadth-first walk of the shortest-path tree from the target, so the head of
                    // a node's shortest edge always gets its heap before the node, which
                    // buildSidetracksHeap needs.
                    queue.add(target);
                    while(!queue.isEmpty()) {
                        Node2 v = (Node2)queue.poll();
                        Edge2 shortArc = (Edge2)shortestEdgeOf.get(v);

                        // -1 for the target, whose heap then holds only its own sidetracks.
                        buildSidetracksHeap(v.index(), (shortArc == null ? -1 : shortArc.target().index()));

                        for (Edge2 arc = v.firstInEdge(); arc != null; arc = arc.nextInEdge()) {
                            Node2 w = arc.source();
                            // Only tree edges are followed, so each node is queued at most once,
                            // and nodes that cannot reach the target are never queued and keep a
                            // null heap.
                            if(shortestEdgeOf.get(w) == arc) {
                                queue.add(w);
                            }
                        }
                    }

                    // A null root here means no path other than the shortest exists.
                    if (sidetrackTrees[source.index()] != null) {

                        if(debug)
                            for(int i=0; i < sidetrackTrees.length; i++) {
                                DebugLog.println("tree for  node " + i);
                                printTree(sidetrackTrees[i], 0);
                            }

                        Comparator comp = new Comparator() {
                                    public int compare(Object o1, Object o2) {
                                        double enum1 = ((PathCandidate)o1).weight;
                                        double enum2 = ((PathCandidate)o2).weight;
                                        double x = enum1 - enum2;
                                        // Compares by sign instead of casting the difference, so
                                        // small fractional differences still order correctly.
                                        return (x > 0.0) ? 1 : ((x < 0.0) ? -1 : 0);
                                    }
                                };

                        foundPaths = new PathCandidate[heapLimit+1];
                        foundCount = 0;

                        // The first candidate takes the cheapest sidetrack anywhere on the
                        // source's shortest route, the root of its tree heap.
                        currentPath          = new PathCandidate();
                        currentPath.weight   = deltas.getDouble(sidetrackTrees[source.index()].edge);
                        currentPath.heapPos  = -1;
                        currentPath.treeNode = sidetrackTrees[source.index()];
                        currentPath.parent   = null;

                        candidateHeap = new BinaryHeap(4*(heapLimit+1), comp);
                        // A clone goes in because currentPath is reused as scratch.
                        candidateHeap.insert(currentPath.clone());
                        if(debug) DebugLog.println("HEAPADD " + describeEdge(currentPath.treeNode.edge, deltas) + " count=" + candidateHeap.size());
                    }
                }
                ++pathCount;
            }

        }

        void computeNextPath() {

            // Cleared first, so every early return below marks the end of the enumeration.
            currentResult = null;

            // Short-circuiting means pathCount only grows while candidates remain.
            if(!(candidateHeap != null && !candidateHeap.isEmpty() && ++pathCount <= maxCount)) {
                return;
            }

            // Only peeked here; the same candidate is removed further down after its path is
            // built.
            PathCandidate top = (PathCandidate)candidateHeap.get(0);

            EdgeList cutList = new EdgeList();
            Edge2 cutArc;

            if(debug) DebugLog.println("---------------------------------");

            if(debug) DebugLog.print("top->weight=" + (int)(top.weight));

            // reconstruct cutlist
            if(top.heapPos == -1) {
                cutArc = top.treeNode.edge;
            } else {
                cutArc = (Edge2)top.treeNode.arcHeap.get(top.heapPos);
            }

            cutList.addFirst(cutArc);
            if(debug)      DebugLog.print("  cutArc=" + describeEdge(cutArc, deltas));

            // Steps that move down a heap swap the parent's sidetrack for a heavier one, so the
            // parent adds nothing. Only a step that keeps the parent's sidetrack and adds a later
            // one puts the parent's arc in the list.
            while( top.parent != null ) {

                if(  (top.parent.heapPos == -1)
                        && (   (top.heapPos==0)
                            || (top.treeNode == top.parent.treeNode.left)
                            || (top.treeNode == top.parent.treeNode.right)) ) {
                    // top continues the parent's tree heap, no cut of its own
                } else if(top.parent.heapPos >= 0 && top.heapPos != -1) {
                    // top continues the parent's arc heap, no cut of its own
                } else {

                    if(top.parent.heapPos == -1) {
                        cutArc = top.parent.treeNode.edge;
                    } else {
                        cutArc = (Edge2)top.parent.treeNode.arcHeap.get(top.parent.heapPos);
                    }

                    // Added at the front because the walk goes from the last sidetrack back to the
                    // first, leaving the list in source-to-target order.
                    cutList.addFirst(cutArc);
                    if(debug && debug) DebugLog.println("  cutArc=" + describeEdge(cutArc, weights));
                }

                top = top.parent;
            }
            if(debug) DebugLog.println("");

            // expand the cut arcs into a full path along shortest-path edges
            EdgeList results = new EdgeList();

            // For sidetracks [a, b] the result is: shortest edges from the source to a's tail, a,
            // shortest edges from a's head to b's tail, b, then shortest edges to the target.
            Node2 lastVertex = source;
            EdgeCursor ec = cutList.cursor();
            while( ec.ok() ) {
                Edge2 thisEdge = ec.edge();

                collectPath(lastVertex, thisEdge.source(), shortestEdgeOf, results);
                lastVertex = thisEdge.target();
                results.add(thisEdge);

                ec.next();
            }

            collectPath(lastVertex, target, shortestEdgeOf, results);
            currentResult = results;

            // remember the popped candidate; new candidates refer to it as their parent
            if (foundPaths.length <= foundCount) {
                // Grows by the current length up to 1024 at a time: 32 becomes 64, and 2048
                // becomes 3072.
                PathCandidate[] tmp = new PathCandidate[foundPaths.length + Math.min(foundPaths.length, 1024)];
                System.arraycopy(foundPaths, 0, tmp, 0, foundPaths.length);
                foundPaths = tmp;
            }

            // Removes the candidate peeked above and makes it the parent of everything spawned
            // below.
            foundPaths[foundCount++] = currentPath.parent = (PathCandidate)candidateHeap.removeMin();
            if(debug) DebugLog.println("HEAPPOP   count=" + candidateHeap.size());
            int         lastHeapPos = currentPath.parent.heapPos;
            SidetrackNode from        = currentPath.parent.treeNode;
            double      lastWeight  = currentPath.parent.weight;

            if(debug) DebugLog.println("lastWeight = " + (int)lastWeight + " lastHeapPos=" + lastHeapPos);
            Edge2 e;
            if(lastHeapPos == -1) {  // last path ended with the tree node's own arc

                e = from.edge;

                currentPath.heapPos = -1;
                if(debug) DebugLog.println("spawnVertex=" + describeEdge(e, deltas));

                // a path choosen by from->left->arc
                if(from.left != null) {
                    if(debug) DebugLog.println("from->left->arc=" + describeEdge(from.left.edge, deltas));
                    currentPath.treeNode = from.left;
                    // Swaps e for the left child's edge. Example: lastWeight 3, delta(e) 2, child
                    // delta 4 gives 3+4-2 = 5.
                    currentPath.weight = lastWeight + deltas.getDouble(currentPath.treeNode.edge) - deltas.getDouble(e);
                    if(debug) DebugLog.println("newPath.weight=" + (int)currentPath.weight);
                    candidateHeap.insert(currentPath.clone());
                    if(debug) DebugLog.println("HEAPADD " + describeEdge(currentPath.treeNode.edge, deltas) + " count=" + candidateHeap.size());
                }

                // a path choosen by from->right->arc
                if(from.right != null) {
                    if(debug) DebugLog.println("from->right->arc=" + describeEdge(from.right.edge, deltas));
                    currentPath.treeNode = from.right;
                    currentPath.weight = lastWeight + deltas.getDouble(currentPath.treeNode.edge) - deltas.getDouble(e);
                    if(debug) DebugLog.println("newPath.weight=" + (int)currentPath.weight);
                    candidateHeap.insert(currentPath.clone());
                    if(debug) DebugLog.println("HEAPADD " + describeEdge(currentPath.treeNode.edge, deltas) + " count=" + candidateHeap.size());
                }

                // The owner's other sidetracks are also alternatives to e; their heap root is at
                // position 0 and costs no less than e, since e is the minimum.
                if(from.heapSize > 0) {
                    if(debug) DebugLog.println("from->arcHeapSize=" + from.heapSize);
                    currentPath.heapPos = 0;
                    currentPath.treeNode = from;
                    currentPath.weight = lastWeight + deltas.getDouble(currentPath.treeNode.arcHeap.get(0)) - deltas.getDouble(e);
                    candidateHeap.insert(currentPath.clone());
                    if(debug) DebugLog.println("HEAPADD " + describeEdge((Edge2)currentPath.treeNode.arcHeap.get(0), deltas) + " count=" + candidateHeap.size());
                }

            } else {               // last path ended with an arc of the arc heap

                e = (Edge2)from.arcHeap.get(lastHeapPos);
                if(debug) DebugLog.println("spawnVertex=" + describeEdge(e, deltas));
                currentPath.treeNode = from;

                // Children of position i sit at 2i+1 and 2i+2, the layout BinaryHeap keeps.
                int iChild  = 2*lastHeapPos + 1;

                // a path choosen from->arcHeap[2*lastHeapPos+1]
                if( from.heapSize > iChild) {
                    currentPath.heapPos = iChild;
                    currentPath.weight = lastWeight + deltas.getDouble(currentPath.treeNode.arcHeap.get(iChild)) - deltas.getDouble(e);
                    if(debug) DebugLog.println("newPath.heapPos=" + currentPath.heapPos + "  from->arcHeap[iChild]=" + describeEdge((Edge2)from.arcHeap.get(iChild), deltas));
                    candidateHeap.insert(currentPath.clone());
                    if(debug) DebugLog.println("HEAPADD " + describeEdge((Edge2)currentPath.treeNode.arcHeap.get(iChild), deltas) + " count=" + candidateHeap.size());

                    iChild++;

                    // a path choosen from->arcHeap[2*lastHeapPos+2]
                    if (from.heapSize > iChild) {
                        currentPath.heapPos = iChild;
                        currentPath.weight = lastWeight + deltas.getDouble(currentPath.treeNode.arcHeap.get(iChild)) - deltas.getDouble(e);
                        if(debug) DebugLog.println("newPath.heapPos=" + currentPath.heapPos + "  from->arcHeap[iChild]=" + describeEdge((Edge2)from.arcHeap.get(iChild), deltas));
                        candidateHeap.insert(currentPath.clone());
                        if(debug) DebugLog.println("HEAPADD " + describeEdge((Edge2)currentPath.treeNode.arcHeap.get(iChild), deltas) + " count=" + candidateHeap.size());
                    }
                }
            }

            // a path choosen follows usual shortest path
            if(null != sidetrackTrees[e.target().index()]) {
                currentPath.heapPos = -1;
                currentPath.treeNode = sidetrackTrees[e.target().index()];
                currentPath.weight = lastWeight + deltas.getDouble(currentPath.treeNode.edge);
                if(debug) DebugLog.println("pathGraph[spawnVertex->dest]->arc" +
                       describeEdge(currentPath.treeNode.edge, deltas) +
                       " newPath.weight=" +
                       (int)currentPath.weight);
                candidateHeap.insert(currentPath.clone());
                if(debug) DebugLog.println("HEAPADD " + describeEdge(currentPath.treeNode.edge, deltas) + " count=" + candidateHeap.size());
            }
        }
    }

    /*
     * Builds the sidetrack tree heap of vertex v by merging a heap of the
     * sidetrack arcs out of v into the tree heap of w, the head of v's
     * shortest arc (w == -1: no shortest arc).
     */
    void buildSidetracksHeap(int v, int w) {
        if(debug) DebugLog.println("buildSidetracksHeap(" + v + ',' + w + ")");

        Edge2 minArc = null;
        SidetrackNode shortTree = (w != -1 ? sidetrackTrees[w] : null);

        int heapSize = 0;

        // First pass finds the cheapest sidetrack, keeping the earlier one on ties, and counts the
        // others. Deltas 3, 1, 2 give minArc with delta 1 and heapSize 2.
        for (Edge2 arc = nodesByIndex[v].firstOutEdge(); arc != null; arc = arc.nextOutEdge()) {

            boolean isST = isSidetrack.getBool(arc);
            double delta = deltas.getDouble(arc);

            if (debug) {
                DebugLog.println("edge=" + arc + " isSideTrack=" + isST + "  delta=" + delta);
            }

            if (isST) {

                if (minArc == null) {
                    minArc = arc;
                } else {
                    if(delta < deltas.getDouble(minArc)) {
                        minArc = arc;
                    }
                    heapSize++;
                }
            }
        }

        if (minArc != null) {

            if (debug) {
                DebugLog.println("heapSize=" + heapSize + "  min=" + describeEdge(minArc, deltas));
            }

            // A fresh single node for v's own sidetracks; mergeTreeHeaps overwrites its children.
            sidetrackTrees[v]            = new SidetrackNode();
            sidetrackTrees[v].edge       = minArc;
            sidetrackTrees[v].heapSize   = heapSize;
            sidetrackTrees[v].vertex     = v;

            if (heapSize > 0) {

                Edge2[] arcsToHeap = new Edge2[heapSize];

                heapSize = 0;
                // The second pass refills the count, ending at the same value as the first pass.
                for(Edge2 arc = nodesByIndex[v].firstOutEdge(); arc != null; arc = arc.nextOutEdge()) {
                    if(isSidetrack.getBool(arc)
                            && arc != minArc) {
                        arcsToHeap[heapSize++] = arc;
                    }
                }

                // orders arcs by their delta
                Comparator comparator = new Comparator() {
                    public int compare(Object arc1, Object arc2) {
                        double ded = deltas.getDouble(arc1) - deltas.getDouble(arc2);
                        return ( ded > 0.0 ? 1 : (ded < 0.0 ? -1 : 0) );
                    }
                };

                // The array is heapified in place, giving the index layout the enumerator reads.
                sidetrackTrees[v].arcHeap = new BinaryHeap(arcsToHeap, comparator);

            } else {
                sidetrackTrees[v].arcHeap = null;
            }

            if (debug) {
                DebugLog.println("preTreeHeapAdd");
            }

            printTree(sidetrackTrees[v], 0);

            // Merges v's node into the successor's heap by copying only the nodes it passes, so
            // sidetrackTrees[w] stays as it was.
            sidetrackTrees[v] = mergeTreeHeaps(shortTree, sidetrackTrees[v]);
            if (debug) {
                DebugLog.println("postTreeHeapAdd");
            }

            printTree(sidetrackTrees[v], 0);

        } else {
            // With no own sidetracks v shares w's heap object as is.
            sidetrackTrees[v] = shortTree;
            if(debug) DebugLog.println("no sidetracks. propagating prev");
        }
    }

    // appends the shortest path edges from source to target
    void collectPath(Node2 source, Node2 target, BoolDataProvider arcShortest, EdgeList out) {
        // Follows recorded next edges until reaching target; source equal to target adds nothing,
        // so target must lie on source's shortest route.
        Edge2 e;
        Node2 v = source;
        while(v != target) {
            e = (Edge2)arcShortest.get(v);
            out.add(e);
            v = e.target();
        }
    }

    /**
     * Array min-heap under the given comparator with children of i at 2i+1 and 2i+2; the
     * enumerator reads arc heaps by index, so this layout must stay.
     */
    static class BinaryHeap {

        Object[]     items;
        Comparator comparator;
        int       count = 0;

        /**
         * Set only by the capacity constructor; arc heaps from the array constructor are only read
         * by index here.
         */
        int       capacity;

        BinaryHeap(int _capacity, Comparator _comparator) {
            items      = new Object[_capacity];
            comparator = _comparator;
            capacity   = _capacity;
        }

        BinaryHeap(Object[] _items, Comparator _comparator) {
            items      = _items;
            comparator = _comparator;
            count      = items.length;

            // Bottom-up heapify from the last parent: for 5 items it sifts positions 1 then 0.
            for (int i = items.length / 2 - 1; i >= 0; i--) {
                siftDown(i);
            }
        }

        // siftdown propagates the value to the lower part
        void siftDown(int i) {
            Object x = items[i]; // the value
            int    k = i;        // the index
            // Uses children 2i+1 and 2i+2, the same layout the enumerator reads.
            int    j = 2 * i + 1;    // the child
            // Index of the last item; the loop runs only while both children of k exist.
            int    m = count - 1;

            while (j < m) {
                // j indexes smallest child
                if (comparator.compare(items[j], items[j + 1]) > 0) {
                    j++;
                }

                if (comparator.compare(x, items[j]) > 0) {
                    // propagate child to the parent
                    items[k] = items[j];
                    k = j;
                    j = 2 * k + 1;
                } else {
                    break;
                }
            }
            // last one
            if (j == m && comparator.compare(x, items[j]) > 0) {
                items[k]  = items[j];
                k = j;
            }
            items[k]  = x;
        }

        // insert(x): place the new child item x into the next free position and
        // swap with the parent if it is greater
        void insert(Object x) {
            if (count == capacity) {
                // Growth is capped at 1024 per step: capacity 8 becomes 24, and 2048 becomes 3072.
                capacity += Math.min(2 * capacity, 1024);
                Object[] tmp = new Object[capacity];
                System.arraycopy(items, 0, tmp, 0, items.length);
                items = tmp;
            }

            int k = count;

            if (k > 0) {
                // Shifts larger parents down until one is not greater than x or the root is
                // reached, so equal keys stop the climb.
                for(int child=k, parent=(k-1)/2; comparator.compare(items[parent], x) > 0; child=parent, parent=(parent-1)/2) {
                    items[child] = items[parent];
                    k = parent;
                    if(parent <= 0)
                        break;
                }
            }

            items[k] = x;
            ++count;
        }

        Object removeMin() {
            // no check for zero
            Object result = items[0];
            // The caller must check isEmpty first, as computeNextPath does.
            items[0] = items[--count];
            siftDown(0);
            return result;
        }

        boolean isEmpty() {
            return 0 == count;
        }

        int size() {
            return count;
        }

        Object get(int i){
            // Index 0 is always the minimum; other indices follow the 2i+1 and 2i+2 layout.
            return items[i];
        }
    }

    /**
     * Indents each level by one space; every print is guarded by debug.
     */
    void printTree(SidetrackNode root, int level) {
        int i;
        for(i=0; i<level; i++){
            if(debug) DebugLog.print(" ");
        }
        if(root==null){
            if(debug) DebugLog.println("-");
            return;
        }
        if(debug) DebugLog.print(describeEdge(root.edge, deltas) + " nDescent=" + root.nDescent);
        if(debug) DebugLog.print(" [");

        if(root.arcHeap != null) {
            for(i=0; i<root.heapSize; i++) {
                if(debug) DebugLog.print(describeEdge((Edge2)root.arcHeap.get(i), deltas));
            }
        }
        if(debug) DebugLog.println("]");

        if(root.left==null && root.right==null) {
            return;
        }
        printTree(root.left, level+1);
        printTree(root.right, level+1);
    }

    String describeEdge(Edge2 e, BoolDataProvider weights) {
        // Formats as (source target value) with the value cut to an int; callers pass either
        // deltas or weights.
        return ("("
                + e.source().index() + ' '
                + e.target().index() + ' '
                + (int)weights.getDouble(e)
                + ")");
    }

    /**
     * Persistent insert of the single node t2 into heap t1: only nodes on the merge path are
     * cloned, so t1 itself is unchanged, and the new root is returned. t2's children are
     * overwritten.
     */
    SidetrackNode mergeTreeHeaps(SidetrackNode t1, SidetrackNode t2) {
        if(t1 == null) {
            // An empty heap turns t2 into a fresh leaf.
            t2.right = null;
            t2.left  = null;
            t2.nDescent = 0;
            return t2;
        } else {

            if(debug) DebugLog.println("newTreeHeapAdd(" + t1.vertex + "," + t2.vertex + ")");

            SidetrackNode newt1 = (SidetrackNode)t1.clone();

            newt1.nDescent++;
            // swap: descend into the right subtree instead of the left one
            boolean swap;
            if(newt1.left != null) {
                // Goes right when the right child is empty or has had no more merges than the
                // left, and goes left when there is no left child.
                swap = newt1.right == null || newt1.right.nDescent <= newt1.left.nDescent;
            } else {
                swap = false;
            }

            // If the old root costs more, t2 takes its place with its children and the copy is
            // pushed down; root delta 4 and t2 delta 2 make t2 the root.
            if(deltas.getDouble(newt1.edge) > deltas.getDouble(t2.edge)) {
                t2.left = newt1.left;
                t2.right = newt1.right;
                t2.nDescent = newt1.nDescent;
                if(!swap) {
                    t2.left = mergeTreeHeaps(t2.left, newt1);
                } else {
                    t2.right = mergeTreeHeaps(t2.right, newt1);
                }
                return t2;
            } else {
                if(!swap) {
                    // Otherwise the copied root stays on top and t2 sinks into the chosen subtree.
                    newt1.left = mergeTreeHeaps(newt1.left, t2);
                } else {
                    newt1.right = mergeTreeHeaps(newt1.right, t2);
                }
                return newt1;
            }
        }
    }
}
