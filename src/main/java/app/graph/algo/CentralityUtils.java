/*
 * Fills per-node or per-edge score maps for a graph, and can rescale those maps afterwards. For
 * the centrality measures, a null weight provider picks an unweighted routine in a helper class,
 * and any other provider picks the weighted routine; the graph, the map and the direction flag
 * pass through unchanged. Degree scores are computed here directly, by walking the node cursor and
 * reading each node's edge counts or edge lists. The two normalizers run after any of these to
 * scale a filled map against its largest entry.
 */
package app.graph.algo;

import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.BoolDataProvider;
import app.graph.model.NodeCursor;
import app.graph.model.EdgeCursor;

public class CentralityUtils {

    /**
     * A null weight calls accumulateNode; any other weight calls accumulateNodeWeighted with that
     * provider.
     */
    public static void nodeBetweenness(final Graph2 graph, final IntNodeMap values, final boolean directed, final BoolDataProvider weight) {
        if (weight == null) {
            ValueAccumulator.accumulateNode(graph, values, directed);
        } else {
            ValueAccumulator.accumulateNodeWeighted(graph, values, weight, directed);
        }
    }

       public static void edgeBetweenness(final Graph2 graph, final EdgeMap values, final boolean directed, BoolDataProvider weight) {
        if (weight == null) {
            ValueAccumulator.accumulateEdge(graph, values, directed);
        } else {
            ValueAccumulator.accumulateEdgeWeighted(graph, values, weight, directed);
        }
    }

        /**
         * Fills both the node map and the edge map in one call, so callers that need both need not
         * make two separate calls.
         */
        public static void betweenness(final Graph2 graph, final IntNodeMap nodeValues, final EdgeMap edgeValues,
            final boolean directed, final BoolDataProvider weight) {
        if (weight == null) {
            ValueAccumulator.accumulateNodeMixed(graph, nodeValues, edgeValues, directed);
        } else  {
            ValueAccumulator.accumulateNodeMixedWeighted(graph, nodeValues, edgeValues, weight, directed);
        }
    }

        /**
         * A null weight picks the unweighted closeness; any other weight selects the weighted
         * one.
         */
        public static void closenessCentrality(final Graph2 graph, final IntNodeMap target, final boolean directed, final BoolDataProvider weight) {
        if (weight == null) {
            CentralityNormalizer.closenessCentrality(graph, target, directed);
        } else {
            CentralityNormalizer.weightedClosenessCentrality(graph, target, weight, directed);
        }
    }

       /**
        * The directed flag goes to NodeScoreUndirected as given, in both branches.
        */
       public static void graphCentrality(final Graph2 graph, final IntNodeMap target, final boolean directed, final BoolDataProvider weight) {
        if (weight == null) {
            NodeScoreUndirected.propagateScores(graph, target, directed);
        } else {
            NodeScoreUndirected.propagateWeightedScores(graph, target, weight, directed);
        }
    }

        /**
         * Each entry is overwritten, not added to, so earlier contents of target are lost. A node
         * with 2 outgoing and 3 incoming edges gets 5 when both flags are set, 2 with only
         * addOutgoing set, and 0 with neither flag set.
         */
        public static void addDegrees(final Graph2 graph, final IntNodeMap target, final boolean addOutgoing, final boolean addIncoming) {
        final NodeCursor nodes = graph.nodes();
        while (nodes.ok()) {
            int degree = 0;
            if (addOutgoing) {
                degree += nodes.node().outDegree();
            }
            if (addIncoming) {
                degree += nodes.node().inDegree();
            }
            target.set(nodes.node(), (double) degree);
            nodes.next();
        }
    }

        /**
         * Counts each incident edge by its weight instead of as 1, so outgoing edges weighing 1.5
         * and 2.0 give 3.5. A null weight falls back to the plain edge counts of addDegrees.
         */
        public static void addWeightedDegrees(final Graph2 graph, final IntNodeMap target, final boolean addOutgoing, final boolean addIncoming, final BoolDataProvider weight) {
        if (weight == null) {
            addDegrees(graph, target, addOutgoing, addIncoming);
        } else {
            final NodeCursor nodes = graph.nodes();
            while (nodes.ok()) {
                double degree = 0;
                if (addOutgoing) {
                    final EdgeCursor edges = nodes.node().outEdges();
                    while (edges.ok()) {
                        degree += weight.getDouble(edges.edge());
                        edges.next();
                    }
                }
                if (addIncoming) {
                    final EdgeCursor edges = nodes.node().inEdges();
                    while (edges.ok()) {
                        degree += weight.getDouble(edges.edge());
                        edges.next();
                    }
                }
                target.set(nodes.node(), degree);
                nodes.next();
            }
        }
    }

       public static void normalizeNodeValues(final Graph2 graph, final IntNodeMap result) {
        // Any value larger than -Double.MAX_VALUE replaces this start value, so the first node
        // read sets the maximum unless its value is NaN or -Infinity.
        double maxScore = -Double.MAX_VALUE;
        NodeCursor nodes = graph.nodes();
        while (nodes.ok()) {
            if (result.getDouble(nodes.node()) > maxScore) {
                maxScore = result.getDouble(nodes.node());
            }
            nodes.next();
        }
        // Scaling happens only when the maximum is positive, so the map is left unchanged when the
        // graph is empty or no value is above zero, and no division by zero occurs. Values 2, 4
        // and 8 become 0.25, 0.5 and 1.0.
        if (maxScore > 0.0) {
            nodes = graph.nodes();
            while (nodes.ok()) {
                result.set(nodes.node(), result.getDouble(nodes.node()) / maxScore);
                nodes.next();
            }
        }
    }

        /**
         * Edge counterpart of normalizeNodeValues, with the same maximum search and the same
         * positive-maximum guard.
         */
        public static void normalizeEdgeValues(final Graph2 graph, final EdgeMap result) {
        double maxScore = -Double.MAX_VALUE;
        EdgeCursor edges = graph.edges();
        while (edges.ok()) {
            if (result.getDouble(edges.edge()) > maxScore) {
                maxScore = result.getDouble(edges.edge());
            }
            edges.next();
        }
        if (maxScore > 0.0) {
            edges = graph.edges();
            while (edges.ok()) {
                result.set(edges.edge(), result.getDouble(edges.edge()) / maxScore);
                edges.next();
            }
        }
    }
}
