package orthogonal.cluster;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.Node2;
import app.layout.orthogonal.cluster.ordering.OrderingMapper;
import orthogonal.cluster.tree.ClusterItem;
import orthogonal.cluster.tree.ClusterNode;
import orthogonal.cluster.tree.ClusterTree;
import orthogonal.cluster.tree.ClusterTraversal;
import orthogonal.cluster.tree.ClusterVisitor;
import layout.kandinsky.KandinskyEdgeRouter;

/**
 * Edge routing that weights cluster nodes before layout.
 *
 */
public class ClusterEdgeWeighting extends KandinskyEdgeRouter {

    private OrderingMapper clusterGraph;
    private ClusterTree clusterTree;

    /** Sets the ordering mapper used for clustering. */
    public void setClusterGraph(OrderingMapper clusterMap) {
        this.clusterGraph = clusterMap;
    }

    /** Sets the cluster tree whose cluster nodes are traversed. */
    public void setSplitStrategy(ClusterTree clusterTree) {
        this.clusterTree = clusterTree;
    }
    
    /**
     * Layouts edges and assigns high weights to cluster border edges.
     */
    public void layoutEdges() {
        EdgeList borderEdges;
        EdgeCursor ec;
        Edge2 h;

        // Weights are kept on the graph and disposed only after routing, which reads them.
        EdgeMap weights = graph.createEdgeMap();

        ec = graph.edges();
        while (ec.ok()) {
            // Every edge starts at weight 1; border edges of inner cluster nodes are then raised
            // to 50000.
            weights.setInt(ec.edge(), 1);
            ec.next();
        }

       borderEdges = collectBorderEdges();
       ec = borderEdges.cursor();
       while (ec.ok()) {
            h = ec.edge();
            weights.setInt(h, 50000);
            ec.next();
        }
        
        setEdgeWeights(weights);
        super.layoutEdges();
        graph.disposeEdgeMap(weights);
    }

    private EdgeList collectBorderEdges() {
        ClusterNodeCollector cn = new ClusterNodeCollector();
        ClusterTraversal.traverse(cn, clusterTree);        
        return cn.collected;
    }

    /**
     * Collects the border edges of every inner cluster node; root and leaves add nothing.
     */
    private class ClusterNodeCollector implements ClusterVisitor {

        EdgeList collected;

        ClusterNodeCollector() {
            collected = new EdgeList();
        }

        public void visit(ClusterItem item) {
            // skip leaves
            if (item.isLeaf()) {
                return;
            }
            
            if (item.isRoot()) {
                return;
            }
            
            Node2 v = ((ClusterNode) item).getNode();
            
            EdgeCursor ec = clusterGraph.getEdgeList(v).cursor();
            while (ec.ok()) {
                collected.add(ec.edge());
                ec.next();
            }
        }
    }

}
