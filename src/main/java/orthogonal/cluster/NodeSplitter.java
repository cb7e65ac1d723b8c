package orthogonal.cluster;

import app.geom.Point3;
import app.graph.model.BendCursor;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.layout.planar.GraphContext;
import app.layout.planar.GroupingListener;
import app.layout.planar.Port;
import app.layout.grouping.EdgeGroupKeys;
import app.layout.orthogonal.cluster.ordering.OrderingMapper;
import app.layout.orthogonal.cluster.ordering.OrderingSetup;
import orthogonal.cluster.tree.ClusterItem;
import orthogonal.cluster.tree.ClusterNode;
import orthogonal.cluster.tree.ClusterTree;
import orthogonal.cluster.tree.ClusterTraversal;
import orthogonal.cluster.tree.ClusterVisitor;
import app.layout.orthogonal.core.Phase;
import java.awt.Insets;

/**
 * Splits cluster nodes into port node groups for orthogonal layout.
 *
 */
public class NodeSplitter implements Phase {

    /** Data key for edge insets in cluster graphs. */
    public static final String INSETS_KEY =
    "y.layout.orthogonal.cluster.NodeSplitter.INSETS_KEY";
    private OrderingMapper clusterGraph;
    private Graph2 graph;
    private ClusterTree clusterTree;
    // original edges of the layout graph
    private EdgeList originalEdges;
    private GraphContext resultGraph;
    private BoolDataProvider insetsMap;
    private EdgeMap insetsProvider;
    private GroupingListener splitListener;

    /** Creates a node splitter for the given cluster graph. */
    public NodeSplitter(OrderingMapper clusterGraph, EdgeList originalEdges) {
        super();
        this.clusterGraph = clusterGraph;
        this.originalEdges = originalEdges;
        this.graph = clusterGraph.getGraph();
        // The insets edge map is created only when the graph has group node insets; it is disposed
        // in restoreGraph.
        this.insetsMap = graph.getDataProvider(EdgeGroupKeys.groupNodeInsetsKey);

        if (insetsMap != null) {
            insetsProvider = graph.createEdgeMap();
            graph.setDataProvider(INSETS_KEY, insetsProvider);
        }
        this.clusterTree = clusterGraph.getTree();
    }

    public void setContext(GraphContext resultGraph) {
    }

    public void setLevel(int level) {
    }

    /**
     * Splits all cluster nodes and creates the graph context for the
     * following stages.
     */
    public void buildSplitGraph() {
      
       // Order matters: edges are prepared before the split, and all cluster nodes are split
       // between beginSplit and endSplit before the context is built.
       OrderingSetup.prepareEdges(clusterGraph, originalEdges);
       
       clusterGraph.beginUpdate();
       ClusterTraversal.traverse(new NodeSplitVisitor(), clusterTree);
       clusterGraph.endUpdate();
       placeBorder(clusterTree.root());

       resultGraph = new GraphContext(clusterGraph.getGraph());

       EdgeCursor ec = clusterGraph.getGraph().edges();
       Edge2 e;

       // Every edge is mapped to its twin, and flipped edges are marked in the context.
       while (ec.ok()) {
           e = ec.edge();
           Edge2 e_ = clusterGraph.findTwin(e);
           resultGraph.mapEdge(e, e_);
           
            if(clusterGraph.isFlipped(e)){
                resultGraph.markEdge(e);
            }          
           ec.next();
       }

       // Only split and crossing nodes enter the context, which is sealed before listeners are
       // added.
       NodeCursor nc = graph.nodes();
       while (nc.ok()) {
           Node2 v = nc.node();
           if (clusterGraph.isSplitNode(v) || clusterGraph.isCrossingNode(v)) {
               resultGraph.addNode(v);
           }
           nc.next();
       }
       resultGraph.seal();

       if (insetsProvider != null) {
           splitListener = new SplitEdgeListener(insetsProvider);
           resultGraph.addListener(splitListener);
       }
       
        // The first edge leaving the first cluster node under the root that has one becomes the
        // root edge.
        for (BendCursor c = clusterTree.root().getNodes().cursor(); c.ok(); c.next()) {
            EdgeList outEdges = clusterGraph.getIncident(((ClusterNode) c.current()).getNode());
            if (!outEdges.isEmpty()) {
                resultGraph.pushEdge(resultGraph.oppositeEdge(outEdges.firstEdge()));
                break;
            }
        }
    }

    public GraphContext getResultGraph() {
        return resultGraph;
    }

    /**
     * Releases the insets map and listener, then rebuilds cluster bounds and re-adds the original
     * edges.
     */
    public void restoreGraph() {                
        if (insetsProvider != null) {
            graph.disposeEdgeMap(insetsProvider);
        }
        
        if (splitListener != null) {
            resultGraph.removeListener(splitListener);
        }
        
        resultGraph.dispose();
        ClusterBoundsCalculator.updateClusterBounds(clusterGraph, originalEdges);
    } // end restore

    /**
     * Sets the split nodes of each cluster node around the box of its members and inner borders,
     * in the order of its border, so that the grid placer, which keeps the order of the centres,
     * puts the border around them. Returns the box (min x, min y, max x, max y) with the border.
     */
    private double[] placeBorder(ClusterNode n) {
        app.graph.layout.Graph2 layout = (app.graph.layout.Graph2) graph;
        if (n.isLeaf()) {
            Point3 c = layout.getCenter(n.getNode());
            return new double[] {c.x, c.y, c.x, c.y};
        }
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (BendCursor c = n.getNodes().cursor(); c.ok(); c.next()) {
            double[] b = placeBorder((ClusterNode) c.current());
            box = new double[] {Math.min(box[0], b[0]), Math.min(box[1], b[1]), Math.max(box[2], b[2]), Math.max(box[3], b[3])};
        }
        EdgeList border = clusterGraph.borderOf(n.getNode());
        // The margin keeps the split nodes apart once their centres are rounded.
        int k = border.size();
        box = new double[] {box[0] - k, box[1] - k, box[2] + k, box[3] + k};
        double w = box[2] - box[0];
        double h = box[3] - box[1];
        int i = 0;
        // Each border edge ends at the next split node; they go clockwise from the top left corner.
        for (EdgeCursor ec = border.cursor(); ec.ok(); ec.next(), i++) {
            double t = 4.0 * i / k;
            int side = (int) t;
            double f = t - side;
            double[] x = {box[0] + f * w, box[2], box[2] - f * w, box[0]};
            double[] y = {box[1], box[1] + f * h, box[3], box[3] - f * h};
            layout.setCenter(ec.edge().target(), x[side], y[side]);
        }
        return box;
    }

    private void printNodeBorders() {
        ClusterTraversal.traverse(new BorderPrinter(), clusterTree);
    }

    /**
     * Replaces each inner cluster node v with one new node per incident edge, chained by border
     * edges, and then removes v.
     */
    private class NodeSplitVisitor implements ClusterVisitor {

        public void visit(ClusterItem item) {
            // skip leaves
            if (item.isLeaf()) {
                return;
            }
            if (item.isRoot()) {
                return;
            }

            Node2 v = ((ClusterNode) item).getNode();
            EdgeList incidentEdges = clusterGraph.getIncident(v);

            // A cluster node without incident edges is left in the graph unsplit.
            if (incidentEdges.size() == 0) {
                return;
            }

            EdgeList portNodes = new EdgeList();
            NodeList2 subNodes = new NodeList2();
            Edge2 e, e_, se, se_;
            Node2 x;

            // Create a new node for each incident edge and add the edge
            // to it
            EdgeCursor ec = incidentEdges.cursor();
            // Incident edges are taken from last to first, which sets the order of the split nodes
            // and of the chain.
            ec.toLast();
            while (ec.ok()) {
                e = ec.edge();
                e_ = clusterGraph.findTwin(e);

                se = clusterGraph.findTwin(e);

                // After this, se is the one of the pair that gets x as source and se_ the one that
                // gets x as target, whichever of them targets v.
                if (se.target() == v) {
                    se_ = se;
                    se = clusterGraph.findTwin(se);
                } else {
                    se_ = clusterGraph.findTwin(se);
                }

                // create a new node
                x = graph.createNode();
                clusterGraph.registerNode(x);

                // the new node becomes the source of both edges
                // and the target of their twins
                graph.reconnectEdgeEnds(e, x, e.target());
                graph.reconnectEdgeEnds(se, x, se.target());

                graph.reconnectEdgeEnds(e_, e_.source(), x);
                graph.reconnectEdgeEnds(se_, se_.source(), x);

                EdgeList outEdges = clusterGraph.getIncident(x);

                outEdges.addLast(e);
                outEdges.addLast(se);

                subNodes.addLast(x);
                ec.prev();
            }

            Insets insets = null;
            if (insetsMap != null) {
                insets = (Insets) insetsMap.get(v);
            }
            // connect each split node
            EdgeList vBorder = new EdgeList();
            // The chain starts at the last split node, so the first border edge closes the ring
            // from the last to the first split node.
            Node2 source = subNodes.last();

            NodeCursor nc = subNodes.cursor();
            while (nc.ok()) {
                x = nc.node();
                e = graph.createEdge(source, x);

                // Every border edge of v carries v's insets, which are null when v has no entry.
                if (insetsMap != null) {
                    insetsProvider.set(e, insets);
                }
                // Both the border edge and its twin are marked; only the twin is marked as a bend.
                clusterGraph.markEdge(e);
                e_ = clusterGraph.findTwin(e);
                clusterGraph.markEdge(e_);
                clusterGraph.bends().markBend(e_);                 

                vBorder.addLast(e);

                EdgeList outEdges = clusterGraph.getIncident(source);
                // The border edge goes after the last edge leaving its source and its twin before
                // the first edge leaving the next node, keeping the edge order around each split
                // node.
                clusterGraph.insertEdge(source, outEdges.lastEdge(), e);

                outEdges = clusterGraph.getIncident(x);
                clusterGraph.insertEdge(x, outEdges.firstEdge(), e_);

                source = x;
                nc.next();
            }

            // store the border edges of v and remove v
            clusterGraph.setEdgeList(v, vBorder);
            graph.removeNode(v);
        } // end visit
    }

    private class BorderPrinter implements ClusterVisitor {

        public void visit(ClusterItem item) {
            // skip leaves
            if (item.isLeaf()) {
                return;
            }
            if (item.isRoot()) {
                return;
            }

            Node2 v = ((ClusterNode) item).getNode();
            System.out.println("Node: " + v);
            System.out.println("Border: " + clusterGraph.getEdgeList(v));
        }
    }

    /**
     * Keeps insets on edges that the context splits or merges.
     */
    class SplitEdgeListener implements GroupingListener {

        EdgeMap insetsProvider;

        SplitEdgeListener(EdgeMap insetsProvider) {
            this.insetsProvider = insetsProvider;
        }

         public void mirrorSide(Edge2 edge, Port[] oldFaces, Port[] newFaces){
         }
         
         public void clearMirror(Edge2 edge, Port[] oldFaces, Port[] newFaces){
         }
        
        public void mergeEdge(Edge2[] splitEdges, Edge2 merged) {
            // A merged edge takes the insets of the first piece; requires at least one split edge.
            insetsProvider.set(merged, insetsProvider.get(splitEdges[0]));
        }

        public void splitEdge(Edge2 layoutEdge, Edge2[] splitEdges) {
            for (int i = 0; i < splitEdges.length; ++i) {
                insetsProvider.set(splitEdges[i], insetsProvider.get(layoutEdge));
            }
        }
    }
}
