/*
 * Keeps two stacks of graph elements that were taken out of the graph so they can be put back
 * instead of created anew. newEdge and newNode pop the most recently released element and reinsert
 * it into the same graph, falling back to creating a new one when the stack is empty; releaseEdge
 * and releaseNode remove the element from the graph and push it. Both stacks start with 200 slots
 * and double when full.
 */
package graph.routing;

import app.graph.model.Edge2;
import app.graph.model.Graph2;
import app.graph.model.Node2;

/**
 * Reuses removed edges and nodes of a graph instead of creating new ones.
 */
class ElementPool
{
    Edge2[] edgePool;
    Node2[] nodePool;
    /**
     * Number of pooled edges; slots from this index upward are not read.
     */
    int edgeCount;
    int nodeCount;
    private Graph2 graph;
    
    public ElementPool(final Graph2 graph) {
        this.graph = graph;
        this.edgePool = new Edge2[200];
        this.edgeCount = 0;
        this.nodePool = new Node2[200];
        this.nodeCount = 0;
    }
    
    public Edge2 newEdge(final Node2 source, final Node2 target) {
        if (this.edgeCount == 0) {
            return this.graph.createEdge(source, target);
        }
        // The edge's ends are reconnected to the new nodes before it is inserted back into the
        // graph.
        final Edge2 edge = this.edgePool[--this.edgeCount];
        this.graph.reconnectEdgeEnds(edge, source, target);
        this.graph.insertEdge(edge);
        return edge;
    }
    
    public void releaseEdge(final Edge2 edge) {
        this.graph.removeEdge(edge);
        // Grows only when the array is exactly full: 200 slots become 400, then 800.
        if (this.edgeCount >= this.edgePool.length) {
            final Edge2[] edgePool = new Edge2[2 * this.edgeCount];
            System.arraycopy(this.edgePool, 0, edgePool, 0, this.edgePool.length);
            this.edgePool = edgePool;
        }
        this.edgePool[this.edgeCount++] = edge;
    }
    
    public Node2 newNode() {
        if (this.nodeCount == 0) {
            return this.graph.createNode();
        }
        final Node2 node = this.nodePool[--this.nodeCount];
        this.graph.insertNode(node);
        return node;
    }
    
    public void releaseNode(final Node2 node) {
        // Every incident edge goes to the edge pool first, so the node has no edges attached when
        // it is removed.
        while (node.inDegree() > 0) {
            this.releaseEdge(node.firstInEdge());
        }
        while (node.outDegree() > 0) {
            this.releaseEdge(node.firstOutEdge());
        }
        this.graph.removeNode(node);
        if (this.nodeCount >= this.nodePool.length) {
            final Node2[] nodePool = new Node2[2 * this.nodeCount];
            System.arraycopy(this.nodePool, 0, nodePool, 0, this.nodePool.length);
            this.nodePool = nodePool;
        }
        this.nodePool[this.nodeCount++] = node;
    }
}
