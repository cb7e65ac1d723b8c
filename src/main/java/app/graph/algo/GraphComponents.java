package app.graph.algo;

import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.Edge2;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.graph.util.ArrayFactory;
import app.graph.util.IndexedQueue;

/**
 * Provides a collection of graph analysis algorithms for identifying structural properties
 * such as connected components, components found along outgoing edges, and biconnected edge components.
 * All methods operate on {@link Graph2} instances.
 */
public class GraphComponents {

    /**
     * Partitions the nodes of the graph into connected components and returns an array of node lists,
     * one per component.
     *
     * @param graph a {@link Graph2} object
     * @return an array of {@link NodeList2} objects where entry i contains all the nodes of component i
     */
    public static NodeList2[] componentNodes(Graph2 graph) {
        // Labels are indexed by node index, so the array needs exactly one slot per node;
        // labelComponents overwrites every entry, so the zero fill does not matter.
        IntNodeMap componentLabels = ArrayFactory.wrap(new int[graph.nodeCount()]);
        int numComponents = labelComponents(graph, componentLabels);
        return groupByLabel(graph, componentLabels, numComponents);
    }

    /**
     * Labels each node with the index of its connected component and returns the number
     * of components found.
     *
     * @param graph a {@link Graph2} object
     * @param labels map to receive each node's component index
     * @return the number of connected components in the graph
     */
    public static int labelComponents(Graph2 graph, IntNodeMap labels) {
        // Every node must start at -1 because floodFill treats -1 as unvisited and labels from 0
        // upward, so stale labels from the map would wrongly skip nodes.
        NodeCursor cursor = graph.nodes();
        while (cursor.ok()) {
            labels.set(cursor.node(), -1);
            cursor.next();
        }
        int componentCount = 0;
        // One queue serves every flood fill; each fill drains it before returning, and each node
        // is added at most once, so nodeCount is enough capacity.
        IndexedQueue queue = new IndexedQueue(graph.nodeCount());
        cursor = graph.nodes();
        while (cursor.ok()) {
            Node2 node = cursor.node();
            if (labels.getInt(node) == -1) {
                // Component indices are dense, in the order the cursor first meets an unlabelled
                // node, e.g. three separate nodes get 0, 1 and 2.
                floodFill(node, queue, labels, componentCount++);
            }
            cursor.next();
        }
        return componentCount;
    }

    /**
     * Creates edges between consecutive connected components, so that all of them
     * become connected, and returns the created edges.
     *
     * @param graph a {@link Graph2} object
     * @return an {@link EdgeList} of new edges connecting the components
     */
    public static EdgeList chainEdges(Graph2 graph) {
        EdgeList chain = new EdgeList();
        NodeList2[] components = componentNodes(graph);
        // Joining component i to i+1 needs one edge per gap, so k components get k-1 new edges and
        // no edge is made when k is 0 or 1.
        for (int i = 0; i < components.length - 1; i++) {
            // Every component list holds at least one node, since groupByLabel only creates labels
            // that floodFill has given out, so last() and first() always find a node.
            Node2 a = components[i].last();
            Node2 b = components[i + 1].first();
            chain.add(graph.createEdge(a, b));
        }
        return chain;
    }

    /**
     * Groups nodes into component lists based on the labels assigned by a component search.
     *
     * @param graph a {@link Graph2} object
     * @param labels map containing each node's component index
     * @param count the number of components
     * @return an array of {@link NodeList2} objects, one for each component
     */
    public static NodeList2[] groupByLabel(Graph2 graph, IntNodeMap labels, int count) {
        // Labels must lie in 0..count-1, or the array lookup below throws.
        NodeList2[] groups = new NodeList2[count];
        for (int i = 0; i < count; i++) {
            groups[i] = new NodeList2();
        }
        NodeCursor cursor = graph.nodes();
        while (cursor.ok()) {
            // Nodes keep the graph's cursor order within each group.
            groups[labels.getInt(cursor.node())].addLast(cursor.node());
            cursor.next();
        }
        return groups;
    }

    /**
     * Checks whether the graph is connected. An empty graph counts as connected.
     *
     * @param graph a {@link Graph2} object
     * @return {@code true} if the graph has at most one connected component
     */
    public static boolean isConnected(Graph2 graph) {
        if (graph.isEmpty()) {
            return true;
        }
        // too few edges to connect all nodes
        if (graph.edgeCount() < graph.nodeCount() - 1) {
            return false;
        }
        // The count of 1 or less is what decides; a non-empty graph always yields at least one
        // component.
        return labelComponents(graph, ArrayFactory.wrap(new int[graph.nodeCount()])) <= 1;
    }

    /**
     * Assigns the given label to every unlabelled node reachable from the start node,
     * following edges in both directions.
     */
    private static void floodFill(Node2 start, IndexedQueue queue, IntNodeMap labels, int label) {
        // Labelling a node when it is enqueued, not when it is polled, keeps it from being queued
        // twice through two edges.
        queue.add(start);
        labels.set(start, label);
        while (!queue.isEmpty()) {
            Node2 node = (Node2) queue.poll();
            // Both out and in edges are followed, so edge direction does not split components.
            Edge2 edge = node.firstOutEdge();
            while (edge != null) {
                Node2 other = edge.target();
                if (labels.getInt(other) == -1) {
                    labels.set(other, label);
                    queue.add(other);
                }
                edge = edge.nextOutEdge();
            }
            edge = node.firstInEdge();
            while (edge != null) {
                Node2 other = edge.source();
                if (labels.getInt(other) == -1) {
                    labels.set(other, label);
                    queue.add(other);
                }
                edge = edge.nextInEdge();
            }
        }
    }

    /**
     * Marks all nodes reachable from a given start node using depth-first search.
     *
     * @param graph a {@link Graph2} object
     * @param start the starting node
     * @param directed {@code true} to move only to predecessors, {@code false} to move to all neighbors
     * @param visited boolean array updated with {@code true} for every visited node
     */
    public static void searchReachable(Graph2 graph, Node2 start, boolean directed, boolean[] visited) {
        // The array is cleared first, so marks from an earlier call never carry over; it must be
        // at least as long as the largest node index.
        for (int i = 0; i < visited.length; i++) {
            visited[i] = false;
        }
        // Recursion depth can reach the number of reachable nodes, so a long path may exhaust the
        // call stack.
        visitReachableFrom(start, directed, visited);
    }

    /**
     * Marks all nodes reachable from a start node without traversing the excluded edges.
     *
     * @param graph a {@link Graph2} object
     * @param start the starting node
     * @param directed {@code true} to follow only incoming edges, {@code false} to follow all edges
     * @param visitedEdges boolean array marking edges that must not be traversed
     * @param visitedNodes boolean array updated with {@code true} for every visited node
     */
    public static void searchReachableWithSeen(Graph2 graph, Node2 start, boolean directed,
            boolean[] visitedEdges, boolean[] visitedNodes) {
        // Only the node marks are cleared; visitedEdges is read as given and never changed here.
        for (int i = 0; i < visitedNodes.length; i++) {
            visitedNodes[i] = false;
        }
        visitReachable(start, directed, visitedEdges, visitedNodes);
    }

    /**
     * Returns the nodes reachable from a set of starting nodes within a given number of steps,
     * following edges in the forward direction.
     *
     * @param graph a {@link Graph2} object
     * @param starts list of starting nodes
     * @param steps maximum number of edge traversals allowed
     * @return a {@link NodeList2} containing the reachable nodes, each appearing exactly once
     */
    public static NodeList2 expandForward(Graph2 graph, NodeList2 starts, int steps) {
        return expandNeighbors(graph, starts, steps, +1);
    }

    /**
     * Returns the nodes reachable from a set of starting nodes within a given number of steps,
     * following edges in the backward direction.
     *
     * @param graph a {@link Graph2} object
     * @param starts list of starting nodes
     * @param steps maximum number of edge traversals allowed
     * @return a {@link NodeList2} containing the reachable nodes, each appearing exactly once
     */
    public static NodeList2 expandBackward(Graph2 graph, NodeList2 starts, int steps) {
        return expandNeighbors(graph, starts, steps, -1);
    }

    /**
     * Returns all nodes reachable from a set of starting nodes within a given number of steps,
     * following edges in both directions.
     *
     * @param graph a {@link Graph2} object
     * @param starts list of starting nodes
     * @param steps maximum number of edge traversals allowed
     * @return a {@link NodeList2} containing the reachable nodes, each appearing exactly once
     */
    public static NodeList2 expandBothWays(Graph2 graph, NodeList2 starts, int steps) {
        return expandNeighbors(graph, starts, steps, 0);
    }

    /**
     * Expands an initial set of nodes in either the forward, backward, or both directions
     * for up to a given number of steps.
     */
    private static NodeList2 expandNeighbors(Graph2 graph, NodeList2 init, int level, int type) {
        NodeList2 result = new NodeList2();
        // Marks are set for the start nodes before expanding, so duplicates in init enter
        // currentLevel only once and no start node is reached again.
        IntNodeMap visited = ArrayFactory.wrap(new boolean[graph.nodeCount()]);
        if (graph.isEmpty() || init.isEmpty()) {
            return result;
        }
        NodeList2 currentLevel = new NodeList2();
        NodeCursor cursor = init.cursor();
        while (cursor.ok()) {
            Node2 node = cursor.node();
            visited.set(node, true);
            currentLevel.addLast(node);
            cursor.next();
        }
        boolean firstLevel = true;
        while (!currentLevel.isEmpty()) {
            // The check uses the value before the decrement, so with steps = 2 the loop expands
            // three levels and stops at the fourth.
            if (level-- < 0) {
                break;
            }
            // The previous level is kept in nodes so it can be appended to the result once
            // expanded, while currentLevel collects the next level.
            NodeList2 nodes = currentLevel;
            currentLevel = new NodeList2();
            NodeCursor levelCursor = nodes.cursor();
            while (levelCursor.ok()) {
                Node2 node = levelCursor.node();
                // type is +1 for out edges only, -1 for in edges only and 0 for both, so both
                // blocks run when type is 0.
                if (type >= 0) {
                    Edge2 edge = node.firstOutEdge();
                    while (edge != null) {
                        Node2 other = edge.target();
                        if (!visited.getBool(other)) {
                            visited.set(other, true);
                            currentLevel.addLast(other);
                        }
                        edge = edge.nextOutEdge();
                    }
                }
                if (type <= 0) {
                    Edge2 edge = node.firstInEdge();
                    while (edge != null) {
                        Node2 other = edge.source();
                        if (!visited.getBool(other)) {
                            visited.set(other, true);
                            currentLevel.addLast(other);
                        }
                        edge = edge.nextInEdge();
                    }
                }
                levelCursor.next();
            }
            // The first expanded level is the start nodes themselves, so they never appear in the
            // result.
            if (firstLevel) {
                firstLevel = false;
            } else {
                // Only levels that were themselves expanded are appended; the last level collected
                // before the loop stops is left out.
                result.addAll(nodes);
            }
        }
        return result;
    }

    /**
     * Depth-first search helper that marks all nodes reachable from a starting point.
     */
    private static void visitReachableFrom(Node2 node, boolean directed, boolean[] visited) {
        int index = node.index();
        visited[index] = true;
        // In directed mode only predecessors are visited, so the walk goes against edge direction.
        NodeCursor nodes = directed ? node.predecessors() : node.neighbors();
        while (nodes.ok()) {
            Node2 next = nodes.node();
            if (!visited[next.index()]) {
                visitReachableFrom(next, directed, visited);
            }
            nodes.next();
        }
    }

    /**
     * Depth-first search helper that skips the excluded edges.
     */
    private static void visitReachable(Node2 node, boolean directed, boolean[] usedEdges, boolean[] visited) {
        visited[node.index()] = true;
        EdgeCursor edges = directed ? node.inEdges() : node.edges();
        while (edges.ok()) {
            Edge2 edge = edges.edge();
            // An edge marked true in usedEdges is never crossed, though its far end may still be
            // reached another way.
            if (!usedEdges[edge.index()]) {
                // opposite gives the other end whether node is source or target, which makes this
                // work for inEdges and edges alike.
                Node2 next = edge.opposite(node);
                if (!visited[next.index()]) {
                    visitReachable(next, directed, usedEdges, visited);
                }
            }
            edges.next();
        }
    }

    /**
     * Depth-limited search following incoming edges.
     */
    private static void markDepthForward(Node2 node, boolean[] visited, int depth) {
        // A node is marked only while depth stays positive, so depth 1 marks just the start node
        // and depth 0 marks nothing.
        if (depth <= 0) {
            return;
        }
        int index = node.index();
        visited[index] = true;
        Edge2 edge = node.firstInEdge();
        while (edge != null) {
            Node2 next = edge.source();
            // A node first reached on a longer path is not revisited from a shorter one, so
            // marking depends on edge order.
            if (!visited[next.index()]) {
                markDepthForward(next, visited, depth - 1);
            }
            edge = edge.nextInEdge();
        }
    }

    /**
     * Depth-limited search following outgoing edges.
     */
    private static void markDepthBackward(Node2 node, boolean[] visited, int depth) {
        if (depth <= 0) {
            return;
        }
        int index = node.index();
        visited[index] = true;
        Edge2 edge = node.firstOutEdge();
        while (edge != null) {
            Node2 next = edge.target();
            if (!visited[next.index()]) {
                markDepthBackward(next, visited, depth - 1);
            }
            edge = edge.nextOutEdge();
        }
    }

    /**
     * Depth-limited search following edges in both directions.
     */
    private static void markDepthBoth(Node2 node, boolean[] visited, int depth) {
        if (depth <= 0) {
            return;
        }
        int index = node.index();
        visited[index] = true;
        Edge2 edge = node.firstOutEdge();
        while (edge != null) {
            Node2 next = edge.target();
            if (!visited[next.index()]) {
                markDepthBoth(next, visited, depth - 1);
            }
            edge = edge.nextOutEdge();
        }
        edge = node.firstInEdge();
        while (edge != null) {
            Node2 next = edge.source();
            if (!visited[next.index()]) {
                markDepthBoth(next, visited, depth - 1);
            }
            edge = edge.nextInEdge();
        }
    }

    /**
     * Partitions nodes into the strongly connected components found by a depth-first search
     * along outgoing edges and returns an array of node lists, one per component.
     *
     * @param graph a {@link Graph2} object
     * @return an array of {@link NodeList2} objects where each entry contains the nodes of one component
     */
    public static NodeList2[] strongComponentNodes(Graph2 graph) {
        // Labels are indexed by node index; labelStrongComponents resets every entry to -1 before use.
        IntNodeMap componentLabels = ArrayFactory.wrap(new int[graph.nodeCount()]);
        int numComponents = labelStrongComponents(graph, componentLabels);
        return groupByLabel(graph, componentLabels, numComponents);
    }

    /**
     * Labels each node with the index of its strongly connected component, as found by a
     * depth-first search along outgoing edges, and returns the number of components found.
     *
     * @param graph a {@link Graph2} object
     * @param labels map to receive each node's component index
     * @return the number of components in the graph
     */
    public static int labelStrongComponents(Graph2 graph, IntNodeMap labels) {
        NodeCursor cursor = graph.nodes();
        while (cursor.ok()) {
            labels.set(cursor.node(), -1);
            cursor.next();
        }
        return assignStrongComponents(graph, labels);
    }

    /**
     * Returns {@code true} if the graph has at most one component as computed by
     * {@link #labelStrongComponents}.
     */
    public static boolean isStronglyConnected(Graph2 graph) {
        IntNodeMap labels = ArrayFactory.wrap(new int[graph.nodeCount()]);
        return labelStrongComponents(graph, labels) <= 1;
    }

    /**
     * Assigns component labels to all nodes in the graph, using an iterative depth-first
     * search along outgoing edges, and returns the number of components.
     */
    private static int assignStrongComponents(Graph2 graph, IntNodeMap componentLabels) {
        // Index-based arrays, with discoveryTime 0 meaning undiscovered; time starts at 1 so no
        // visited node has time 0.
        boolean[] inStack = new boolean[graph.nodeCount()];
        boolean[] onComponentStack = new boolean[graph.nodeCount()];
        int[] discoveryTime = new int[graph.nodeCount()];
        // nextEdge keeps each stack node's place in its out-edge list, so the iterative search can
        // resume where it left off.
        Edge2[] nextEdge = new Edge2[graph.nodeCount()];
        IndexedQueue nodeStack = new IndexedQueue(graph.nodeCount());
        IndexedQueue lowStack = new IndexedQueue(graph.nodeCount());
        IndexedQueue componentStack = new IndexedQueue(graph.nodeCount());
        int time = 1;
        int componentCount = 0;
        NodeCursor cursor = graph.nodes();
        while (cursor.ok()) {
            Node2 root = cursor.node();
            int rootIdx = root.index();
            if (discoveryTime[rootIdx] == 0) {
                discoveryTime[rootIdx] = time++;
                nodeStack.add(root);
                inStack[rootIdx] = true;
                lowStack.add(root);
                componentStack.add(root);
                onComponentStack[rootIdx] = true;
                while (!nodeStack.isEmpty()) {
                    Node2 node = (Node2) nodeStack.peek();
                    int nodeIdx = node.index();
                    // A null slot means the node has not begun its edges; later passes advance one
                    // edge per pass.
                    if (nextEdge[nodeIdx] == null) {
                        nextEdge[nodeIdx] = node.firstOutEdge();
                    } else {
                        nextEdge[nodeIdx] = nextEdge[nodeIdx].nextOutEdge();
                    }
                    if (nextEdge[nodeIdx] != null) {
                        Node2 neighbor = nextEdge[nodeIdx].target();
                        int neighborIdx = neighbor.index();
                        if (discoveryTime[neighborIdx] == 0) {
                            discoveryTime[neighborIdx] = time++;
                            nodeStack.add(neighbor);
                            inStack[neighborIdx] = true;
                            componentStack.add(neighbor);
                            onComponentStack[neighborIdx] = true;
                            lowStack.add(neighbor);
                        } else if (inStack[neighborIdx] && discoveryTime[neighborIdx] <= discoveryTime[nodeIdx]
                                || !inStack[neighborIdx] && discoveryTime[neighborIdx] < discoveryTime[nodeIdx]
                                        && onComponentStack[neighborIdx]) {
                            // Popping low entries newer than the neighbour merges their open
                            // components into the one that holds the neighbour.
                            while (discoveryTime[neighborIdx] < discoveryTime[((Node2) lowStack.peek()).index()]) {
                                lowStack.poll();
                            }
                        }
                    } else {
                        node = (Node2) nodeStack.poll();
                        nodeIdx = node.index();
                        inStack[nodeIdx] = false;
                        // A finished node still on top of the low stack is a component's root, so
                        // everything discovered since it is closed under one label.
                        if (node == lowStack.peek()) {
                            lowStack.poll();
                            while (!componentStack.isEmpty()
                                    && discoveryTime[nodeIdx] <= discoveryTime[((Node2) componentStack.peek()).index()]) {
                                Node2 componentNode = (Node2) componentStack.poll();
                                onComponentStack[componentNode.index()] = false;
                                componentLabels.set(componentNode, componentCount);
                            }
                            componentCount++;
                        }
                    }
                }
            }
            cursor.next();
        }
        return componentCount;
    }

    /**
     * Partitions the edges of the graph into biconnected components and returns
     * an array of edge lists, one per component.
     *
     * @param graph a {@link Graph2} object
     * @return an array of {@link EdgeList} objects where entry i contains all edges of component i
     */
    public static EdgeList[] edgeGroups(Graph2 graph) {
        // Labels are indexed by edge index, one slot per edge.
        EdgeMap labels = ArrayFactory.wrap(new int[graph.edgeCount()]);
        int count = countEdgeComponents(graph, labels);
        return groupEdges(graph, labels, count);
    }

    /**
     * Labels each edge with the index of its edge component and returns the number
     * of edge components found.
     *
     * @param graph a {@link Graph2} object
     * @param labels map to receive each edge's component index
     * @return the number of edge components in the graph
     */
    public static int countEdgeComponents(Graph2 graph, EdgeMap labels) {
        // This map receives the shared-node marks, which are thrown away here; only the count is
        // returned.
        IntNodeMap visited = ArrayFactory.wrap(new boolean[graph.nodeCount()]);
        return partitionEdges(graph, labels, visited);
    }

    /**
     * Partitions edges into components and marks nodes that belong to more than one component.
     */
    public static int partitionEdges(Graph2 graph, EdgeMap labels, IntNodeMap shared) {
        BiconnectedVisitor visitor = new BiconnectedVisitor(labels, shared);
        visitor.run(graph);
        return visitor.componentCount;
    }

    /**
     * Groups edges into component lists based on edge labels produced by a component search.
     */
    public static EdgeList[] groupEdges(Graph2 graph, EdgeMap labels, int count) {
        EdgeList[] groups = new EdgeList[count];
        for (int i = 0; i < count; i++) {
            groups[i] = new EdgeList();
        }
        EdgeCursor cursor = graph.edges();
        while (cursor.ok()) {
            // Every edge needs a label in 0..count-1 or the array lookup throws.
            groups[labels.getInt(cursor.edge())].add(cursor.edge());
            cursor.next();
        }
        return groups;
    }

    /**
     * Links the biconnected components of the graph into a chain by creating new edges
     * between suitable end nodes of the components. The list is empty if the graph has
     * at most one component.
     *
     * @param graph a {@link Graph2} object
     * @return an {@link EdgeList} of the created edges
     */
    public static EdgeList blockPath(Graph2 graph) {
        EdgeList asPath = new EdgeList();
        IntNodeMap cutNodes = ArrayFactory.wrap(new boolean[graph.nodeCount()]);
        EdgeMap labels = ArrayFactory.wrap(new int[graph.edgeCount()]);
        // partitionEdges runs before groupEdges because it fills both labels and cutNodes.
        EdgeList[] groups = groupEdges(graph, labels, partitionEdges(graph, labels, cutNodes));
        if (groups.length > 1) {
            NodeList2 endPoints = new NodeList2();
            for (int i = 0; i < groups.length; i++) {
                EdgeList group = groups[i];
                Node2 endPoint = null;
                // A single-edge component counts as a leaf only when one of its ends has degree 1;
                // otherwise it adds no end point.
                if (group.size() == 1) {
                    Edge2 edge = group.firstEdge();
                    if (edge.source().degree() == 1) {
                        endPoint = edge.source();
                    } else if (edge.target().degree() == 1) {
                        endPoint = edge.target();
                    }
                } else {
                    // a component touching exactly one cut node is a leaf of the component tree
                    EdgeCursor cursor = group.cursor();
                    while (cursor.ok()) {
                        Edge2 edge = cursor.edge();
                        if (cutNodes.getBool(edge.source())) {
                            if (endPoint == null) {
                                endPoint = edge.source();
                            } else if (endPoint != edge.source()) {
                                // A second, different cut node means this is not a leaf component,
                                // so no end point is taken.
                                endPoint = null;
                                break;
                            }
                        }
                        if (cutNodes.getBool(edge.target())) {
                            if (endPoint == null) {
                                endPoint = edge.target();
                            } else if (endPoint != edge.target()) {
                                endPoint = null;
                                break;
                            }
                        }
                        cursor.next();
                    }
                    // For a leaf, the end point is moved off the cut node to an end of the first
                    // edge, so the new edge does not land on the shared node.
                    if (endPoint != null) {
                        Edge2 edge = group.firstEdge();
                        if (edge.source() != endPoint) {
                            endPoint = edge.source();
                        } else {
                            endPoint = edge.target();
                        }
                    }
                }
                if (endPoint != null) {
                    endPoints.add(endPoint);
                }
            }
            // With more than one component at least one leaf exists, so removeFirst has a node to
            // remove; k end points give k-1 new edges.
            Node2 from = endPoints.removeFirst();
            while (!endPoints.isEmpty()) {
                Node2 to = endPoints.removeFirst();
                Edge2 newEdge = graph.createEdge(from, to);
                asPath.add(newEdge);
                // Each new edge starts where the last one ended, so the end points are joined as a
                // single path in list order.
                from = to;
            }
        }
        return asPath;
    }

    /**
     * Checks whether the edges of the graph form at most one biconnected component.
     *
     * @param graph a {@link Graph2} object
     * @return {@code true} if there is at most one edge component
     */
    public static boolean isBiconnected(Graph2 graph) {
        EdgeMap edgeLabels = ArrayFactory.wrap(new int[graph.edgeCount()]);
        return countEdgeComponents(graph, edgeLabels) <= 1;
    }

    /**
     * Depth-first search visitor used to compute biconnected components.
     */
    static class BiconnectedVisitor extends DepthFirstSearch {
        /**
         * Both arrays are sized by nodeIndexBound in search, so any node index fits.
         */
        int[] lowLink;
        int[] discoveryIndex;
        IndexedQueue stack;
        EdgeMap edgeLabels;
        IntNodeMap articulationMarks;
        boolean rootChildSeen;
        int componentCount;

        /**
         * Constructs a visitor with the given target maps.
         * @param result edge map receiving component labels
         * @param art node map receiving articulation point markers
         */
        BiconnectedVisitor(EdgeMap result, IntNodeMap art) {
            articulationMarks = art;
            edgeLabels = result;
            // componentCount starts at Java's default 0 and counts up as components close.
            rootChildSeen = false;
        }

        /** Initializes internal structures before search. */
        public void run(Graph2 graph) {
            lowLink = new int[graph.nodeCount()];
            discoveryIndex = new int[graph.nodeCount()];
            // The edge stack holds each traversed edge once, so edgeCount bounds its size.
            stack = new IndexedQueue(graph.edgeCount());
            super.run(graph);
        }

        /** Assigns the discovery and low values of a newly visited node. */
        protected void preVisit(Node2 node, int index) {
            // A new node starts with a low value equal to its own discovery index.
            lowLink[node.index()] = discoveryIndex[node.index()] = index;
        }

        /** Records a traversed edge and, unless the flag is set, updates the low value of the opposite node. */
        protected void visitEdge(Edge2 tree, Node2 node, boolean isBackward) {
            stack.add(tree);
            if (!isBackward) {
                Node2 child = tree.opposite(node);
                // Only forward edges lower the far node's low value, capped at this node's
                // discovery index.
                lowLink[child.index()] = Math.min(lowLink[child.index()], discoveryIndex[node.index()]);
            }
        }

        /** Resets the flag tracking components closed at the root. */
        protected void onFinish(Node2 node) {
            // The flag is cleared only when a node finishes with an empty edge stack, which is the
            // search root, so it stays set while further components close at that root.
            if (stack.isEmpty()) {
                rootChildSeen = false;
            }
        }

        /** Closes a component when the low value reaches the opposite node, and updates low values. */
        protected void onFinish(Edge2 backLink, Node2 node) {
            Node2 target = backLink.opposite(node);
            // If nothing under node reaches above target, target separates it, so every edge down
            // to and including backLink is one component.
            if (lowLink[node.index()] >= discoveryIndex[target.index()]) {
                while (stack.peek() != backLink) {
                    edgeLabels.set(stack.poll(), componentCount);
                }
                edgeLabels.set(stack.poll(), componentCount);
                componentCount++;
                // An empty stack means the component hung off the search root; the root is marked
                // as shared only when a second component closes there.
                if (stack.isEmpty()) {
                    if (rootChildSeen) {
                        articulationMarks.set(target, true);
                    } else {
                        rootChildSeen = true;
                    }
                } else {
                    articulationMarks.set(target, true);
                }
            }
            // The low value is passed up to the parent whether or not a component closed.
            lowLink[target.index()] = Math.min(lowLink[target.index()], lowLink[node.index()]);
        }
    }

}
