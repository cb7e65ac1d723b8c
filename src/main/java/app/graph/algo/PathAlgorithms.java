package app.graph.algo;

import java.util.Arrays;
import app.graph.model.EdgeList;
import app.graph.model.Edge2;
import app.graph.model.Graph2;
import app.graph.model.NodeCursor;
import app.graph.model.Node2;
import app.graph.model.BoolDataProvider;
import app.graph.model.EdgeCursor;
import app.graph.util.EdgeComparators;
import app.graph.util.heap.MinPriorityQueue;
import app.graph.util.heap.NodeHeap;

/**
 * Provides graph algorithms for finding spanning trees and spanning forests.
 * Algorithms which depend on edge weights take a {@link BoolDataProvider} parameter
 * to provide the weights.
 * <p>
 * Results are returned as {@link EdgeList} instances.
 */
public class PathAlgorithms {

    /**
     * Produces a spanning tree for the specified edge weight.
     * This method is an alias for {@link #primSpanningTree}.
     * @param graph a {@link Graph2} object
     * @param weight the edge weight to use
     * @return an edge list containing the edges forming the tree
     */
    public static EdgeList spanningTree(final Graph2 graph, final BoolDataProvider weight) {
        return primSpanningTree(graph, weight);
    }

    /**
     * Produces a minimal spanning tree. The tree is a spanning tree with a minimal
     * total edge weight. Where there are multiple MSTs, only one will be returned.
     * @param graph a {@link Graph2} object
     * @param weight the edge weight to minimize
     * @return an edge list containing the edges comprising a minimal spanning tree
     */
    public static EdgeList minimumSpanningTree(final Graph2 graph, final BoolDataProvider weight) {
        final EdgeList result = new EdgeList();
        // Union-find starts with each node in its own set; the counts below are not used
        // afterwards.
        final UnionFind forest = new UnionFind(graph);
        final int nodeCount = graph.nodeCount();
        final int edgeCount = graph.edgeCount();

        // Sort the edges by weight and create an MST using Kruskal's algorithm
        final EdgeList sorted = new EdgeList(graph.edges());
        processSortedEdges(sorted, weight, forest, result);
        return result;
    }

    /**
     * Sorts a list of edges into order of the specified edge weight and adds them to
     * an MST in turn if they do not introduce a cycle to the graph.
     * @param sorted the edges to sort
     * @param weight the edge weights
     * @param forest a union-find data structure initialized for the graph
     * @param dest the destination for the selected edges
     */
    private static void processSortedEdges(final EdgeList sorted,
                                           final BoolDataProvider weight, final UnionFind forest,
                                           final EdgeList dest) {
        // Taking edges from lowest weight upward and skipping any that close a cycle yields the
        // minimum spanning tree or forest.
        sorted.sort(EdgeComparators.byValue(weight));     // Sort the edges with increasing weight
        // Step through the edges and test for cycles before adding them to the MST.
        EdgeCursor edges = sorted.cursor();
        while (edges.ok()) {
            final Edge2 edge = edges.edge();
            final Node2 n1 = edge.source();
            final Node2 n2 = edge.target();
            // if the nodes are already in the same group, a new edge would create a cycle
            if (!forest.connected(n1, n2)) {
                dest.add(edge);
                forest.union(n1, n2);
            }
            edges.next();
        }
    }

    /**
     * Produces a spanning tree by repeatedly adding the edge of least weight that joins
     * a node not yet in the tree. For a disconnected graph the result is a spanning forest.
     * @param graph a {@link Graph2} object
     * @param weight the edge weight to use
     * @return an edge list containing the edges forming the tree
     */
    public static EdgeList primSpanningTree(final Graph2 graph, final BoolDataProvider weight) {
        final EdgeList result = new EdgeList();
        final MinPriorityQueue heap = new NodeHeap(graph);
        final double[] distance = new double[graph.nodeCount()];
        Arrays.fill(distance, Double.POSITIVE_INFINITY);
        final Edge2[] tree = new Edge2[graph.nodeCount()];

        // Put all the nodes into the heap with an infinite key
        NodeCursor nodes = graph.nodes();
        while (nodes.ok()) {
            // All keys start infinite, so the first node extracted in each component has no tree
            // edge and starts a new tree.
            heap.add(nodes.node(), Double.POSITIVE_INFINITY);
            nodes.next();
        }
        // Repeatedly remove the node with the smallest key. Nodes already taken get a key
        // of negative infinity, so their entries are never updated again.
        while (!heap.isEmpty()) {
            final Node2 node = heap.removeMin();
            final int srcIndex = node.index();
            final double srcDistance = distance[srcIndex];
            // An infinite distance means no tree edge reached this node, so it begins a tree and
            // adds nothing to the result.
            if (srcDistance != Double.POSITIVE_INFINITY) {
                result.add(tree[srcIndex]);
            }
            // Negative infinity blocks every later update, since no weight is less than it.
            distance[srcIndex] = Double.NEGATIVE_INFINITY;
            // Out and in edges are both scanned, so edge direction is ignored.
            Edge2 edge = node.firstOutEdge();
            while (edge != null) {
                final Node2 adjacent = edge.target();
                final int destIndex = adjacent.index();
                final double value = weight.getDouble(edge);
                // The key is the weight of a single edge, not a path length, so this builds a
                // minimum spanning tree in Prim's manner rather than shortest paths.
                if (value < distance[destIndex]) {
                    heap.update(adjacent, value);
                    distance[destIndex] = value;
                    tree[destIndex] = edge;
                }
                edge = edge.nextOutEdge();
            }
            edge = node.firstInEdge();
            while (edge != null) {
                final Node2 adjacent = edge.source();
                final int destIndex = adjacent.index();
                final double value = weight.getDouble(edge);
                if (value < distance[destIndex]) {
                    heap.update(adjacent, value);
                    distance[destIndex] = value;
                    tree[destIndex] = edge;
                }
                edge = edge.nextInEdge();
            }
        }
        return result;
    }

    /**
     * Produces a spanning forest. The forest is a set of spanning trees, such that all
     * nodes are part of a tree, but not necessarily all trees are mutually connected by edges.
     * @param graph a {@link Graph2} object
     * @return an edge list containing the edges comprising the spanning forest
     */
    public static EdgeList unweightedSpanningForest(final Graph2 graph) {
        final EdgeList result = new EdgeList();
        final UnionFind forest = new UnionFind(graph);

        // Step through the edges and test for cycles before adding them to the forest.
        final EdgeCursor edges = graph.edges();
        while (edges.ok()) {
            final Edge2 edge = edges.edge();
            final Node2 n1 = edge.source();
            final Node2 n2 = edge.target();
            // if the nodes are already in the same group, a new edge would create a cycle
            if (!forest.connected(n1, n2)) {
                result.add(edge);
                forest.union(n1, n2);
            }
            edges.next();
        }
        return result;
    }

    /**
     * Calculates the total of edge weights for a set of edges.
     * @param edges an edge list
     * @param weight the edge weight to sum
     * @return the total weight
     */
    public static double totalWeight(final EdgeList edges, final BoolDataProvider weight) {
        // An empty list totals 0.
        double totalWeight = 0;
        // Step through the edges, adding the weights
        final EdgeCursor graphEdges = edges.cursor();
        while (graphEdges.ok()) {
            totalWeight += weight.getDouble(graphEdges.edge());
            graphEdges.next();
        }
        return totalWeight;
    }
}
