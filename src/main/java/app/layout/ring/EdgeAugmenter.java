/*
 * Runs an inner layouter with extra temporary edges that join nodes sharing a custom group ID.
 * Each later node of a group gets an edge to the first node seen with that ID. While the inner
 * layout runs, the inner layouter's core is replaced by a wrapper. When the augmenting flag is
 * set, the wrapper strips these edges before this layouter's own core runs and puts them back
 * afterward. Once the layout is done, the edges and their marker map are removed, and this
 * layouter's core is handed back to the inner layouter.
 */
package app.layout.ring;

import app.graph.layout.AbstractLayouter2;
import app.graph.layout.Base;
import app.graph.layout.Core;
import app.graph.layout.Graph2;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

import java.util.Hashtable;

class EdgeAugmenter extends AbstractLayouter2 {
    Base inner;

    /**
     * Read by the wrapper at each core call rather than once per doLayout, so it decides whether
     * the core sees the group edges.
     */
    private boolean augmenting = false;
    boolean isAugmenting() { return augmenting; }
    void setAugmenting(boolean augmenting) { this.augmenting = augmenting; }

    public EdgeAugmenter(Base inner) {
        this.inner = inner;
    }

    public boolean canLayout(Graph2 graph) {
        return true;
    }

    public void doLayout(Graph2 graph) {
        // get augmentation edgemap
        final EdgeMap groupAugmentationEdges = graph.createEdgeMap();
        // create augmentation edge list
        EdgeList augmentationEdges = new EdgeList();
        // check for group assignments
        BoolDataProvider group = graph.getDataProvider(CircularLayouter.CUSTOM_GROUPS_KEY);
        // With no group data, no edges are added and the inner layout runs only with the wrapping
        // core.
        if (group != null) {
            Hashtable groups = new Hashtable();
            NodeCursor cursor = graph.nodes();
            while (cursor.ok()) {
                Node2 node = cursor.node();
                Object groupID = group.get(node);
                if (groupID != null) {
                    // Members link to the first node of their group, forming a star: if A, B and C
                    // share one ID, edges B-A and C-A are created.
                    if (groups.containsKey(groupID)) {
                        // connect to this node
                        Node2 other = (Node2) groups.get(groupID);
                        // An existing edge is kept as is and never marked, so the cleanup below
                        // leaves it in the graph.
                        if (node.getEdgeTo(other) == null) {
                            Edge2 edge = graph.createEdge(node, other);
                            groupAugmentationEdges.setBool(edge, true);
                            augmentationEdges.add(edge);
                        }
                    } else {
                        groups.put(groupID, node);
                    }
                }
                cursor.next();
            }
        }

        // while augmenting, hide augmentation edges from the core layouter
        final Core previousCore = getCore();
        AbstractLayouter2 wrapper = new AbstractLayouter2() {
            public boolean canLayout(Graph2 graph) { return true; }
            public void doLayout(Graph2 graph) {
                EdgeList augmenting = new EdgeList();
                if (EdgeAugmenter.this.augmenting) {
                    EdgeCursor cursor = graph.edges();
                    while (cursor.ok()) {
                        Edge2 e = cursor.edge();
                        if (groupAugmentationEdges.getBool(e)) {
                            augmenting.add(e);
                            graph.removeEdge(e);
                        }
                        cursor.next();
                    }
                }
                previousCore.doLayout(graph);
                // restore previous edges
                if (EdgeAugmenter.this.augmenting) {
                    EdgeCursor cursor = augmenting.cursor();
                    while (cursor.ok()) {
                        // The same edge objects go back in, so their marks in the group map still
                        // hold for the final removal.
                        graph.insertEdge(cursor.edge());
                        cursor.next();
                    }
                }
            }
        };
        inner.setCore(wrapper);
        inner.doLayout(graph);
        // remove connector edges
        EdgeCursor cursor = augmentationEdges.cursor();
        while (cursor.ok()) {
            // These edges are present again here because the wrapper reinserts them after each
            // core call.
            graph.removeEdge(cursor.edge());
            cursor.next();
        }
        // remove edgemap
        graph.disposeEdgeMap(groupAugmentationEdges);
        // restore previous core
        inner.setCore(previousCore);
    }
}
