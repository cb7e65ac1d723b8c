/*
 * Holds the root of a graph: the first node in graph.nodes() order that has no incoming edge.
 * Parent, leaf and height queries are answered from edge degrees and the first incoming edge. If
 * no such node exists, root stays null and getRoot searches again on each call.
 */
package layout.radial;

import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

class TreeRoots {

    Graph2 graph;
    Node2 root;

    public TreeRoots(Graph2 graph) {
        this.graph = graph;
        findRoot();
    }

    public Node2 getParent(Node2 node) {
        Edge2 edge = getParentEdge(node);
        return edge == null ? null : edge.source();
    }

    public Edge2 getParentEdge(Node2 node) {
        return node.inEdges().edge();
    }

    public boolean isRoot(Node2 node) {
        return root == node;
    }

    public Node2 getRoot() {
        if (root == null) {
            findRoot();
        }
        return root;
    }

    public int getDepth() {
        if (root == null) {
            return -1;
        }
        return computeHeight(root);
    }

    /**
     * Counts the nodes on the longest downward path: a leaf gives 1, and a node with only leaf
     * children gives 2.
     */
    private int computeHeight(Node2 node) {
        int maxDepth = 0;
        NodeCursor children = node.successors();
        while (children.ok()) {
            maxDepth = Math.max(maxDepth, computeHeight(children.node()));
            children.next();
        }
        return maxDepth + 1;
    }

    public boolean isLeaf(Node2 node) {
        return node.outDegree() == 0;
    }

    private void findRoot() {
        NodeCursor nodes = graph.nodes();
        while (nodes.ok()) {
            if (nodes.node().inDegree() == 0) {
                root = nodes.node();
                return;
            }
            nodes.next();
        }
    }
}
