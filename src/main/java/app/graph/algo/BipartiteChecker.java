package app.graph.algo;

import app.graph.model.Edge2;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;

/**
 * Decides if a graph is a bipartite graph, and if so, colors the vertices
 * bi-coloredly in two categories, red and blue.
 */

public class BipartiteChecker {

    public final static Object redLabel = "RED";
    public final static Object blueLabel = "BLUE";

    public static boolean isBipartite(Graph2 graph) {
        IntNodeMap coloring = graph.createNodeMap();
        boolean result = isBipartiteWith(graph, coloring);
        graph.disposeNodeMap(coloring);

        return result;
    }

    public static boolean isBipartiteWith(Graph2 graph, IntNodeMap coloring) {
        ColoringVisitor visitor = new ColoringVisitor(coloring);
        visitor.run(graph);
        return visitor.bipartite;
    }

    // colors each reached node opposite to the node it was reached from
    static class ColoringVisitor extends DepthFirstSearch {

        IntNodeMap coloring;
        boolean bipartite = true;

        ColoringVisitor(IntNodeMap coloring) {
            this.coloring = coloring;
        }

        public void preVisit(Node2 node, int orderNo) {
            if (coloring.get(node) == null) {
                coloring.set(node, redLabel);
            }
        }

        public void visitEdge(Edge2 edge, Node2 node, boolean treeEdge) {
            Node2 opposite = edge.opposite(node);
            // A node not yet colored gets the opposite color of the node it was reached from.
            if (coloring.get(node) == null) {
                coloring.set(node, coloring.get(opposite) == redLabel ? blueLabel : redLabel);
            } else if (coloring.get(node) == coloring.get(opposite)) {
                bipartite = false;
            }
        }
    }
}
