package orthogonal.cluster;

import app.geom.PathCursor;
import app.geom.Point3;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.Node2;
import app.geom.Polyline;
import app.graph.layout.Graph2;
import app.layout.orthogonal.cluster.ordering.OrderingMapper;
import orthogonal.cluster.tree.ClusterItem;
import orthogonal.cluster.tree.ClusterNode;
import orthogonal.cluster.tree.ClusterTree;
import orthogonal.cluster.tree.ClusterTraversal;
import orthogonal.cluster.tree.ClusterVisitor;

/**
 * Computes cluster bounds for nodes and re-attaches removed edges.
 *
 */
public class ClusterBoundsCalculator {

    private OrderingMapper clusterGraph;
    private Graph2 layoutGraph;
    private ClusterTree clusterTree;
    private EdgeList originalEdges;

    /** Creates a helper for cluster bounds. */
    public ClusterBoundsCalculator(OrderingMapper clusterGraph, EdgeList originalEdges) {
        this.clusterGraph = clusterGraph;
        // The mapper's graph must be a Graph2; the cast fails otherwise.
        this.layoutGraph = (Graph2) clusterGraph.getGraph();
        this.clusterTree = clusterGraph.getTree();
        this.originalEdges = originalEdges;
    }

    /**
     * Updates cluster bounds for the given graph and original edges.
     */
    public static void updateClusterBounds(OrderingMapper clusterGraph, EdgeList originalEdges) {
        ClusterBoundsCalculator bc = new ClusterBoundsCalculator(clusterGraph, originalEdges);
        bc.updateClusters();
    }

    /**
     * Updates cluster bounds and edge geometry.
     */
    public void updateClusters() {
        // Cluster bounds are computed from the current paths of the border edges before the
        // cluster nodes take the place of their split nodes and the original edges are re-added
        // and given their new paths.
        traverseNodes();
        clusterGraph.restoreClusters();
        restoreOriginalEdges();
    }

    private void restoreOriginalEdges() {
        EdgeList nodeEdges;
        Edge2 subEdge;
        DoublyLinkedList bends;
        EdgeCursor ec = originalEdges.cursor();

        while (ec.ok()) {
            nodeEdges = new EdgeList();
            subEdge = null;
            Edge2 h = ec.edge();

            // Original edges removed during splitting are put back before their geometry is set.
            if (!layoutGraph.contains(h)) {
                layoutGraph.insertEdge(h);
            }
            
            // a split edge takes the points of both of its halves
            EdgeList subEdges = clusterGraph.pathOf(h);
            // For a split edge, the points of the second half are appended to those of the first,
            // so the dummy's position appears inside the path.
            if (subEdges != null) {
                bends = collectPoints(subEdges.firstEdge());
                bends.addAll(collectPoints(subEdges.lastEdge()));
            } else {
                bends = collectPoints(h);
            }

            // collectPoints always yields at least two points, so the first and last become the end
            // points and the rest become bends.
            layoutGraph.setSourcePoint(h, (Point3) bends.getFirst());
            layoutGraph.setTargetPoint(h, (Point3) bends.getLast());

            bends.unlink(bends.firstNode());
            bends.unlink(bends.lastNode());
            layoutGraph.setBends(h, bends);

            ec.next();
        } // end while
    }

    /**
     * Gathers the points along an edge's sub-edges: the source point of the first, all bends of
     * each, and the target point of the last. For example, two sub-edges with one bend each give 4
     * points.
     */
    private DoublyLinkedList collectPoints(Edge2 e) {
        DoublyLinkedList bends = new DoublyLinkedList();
        Edge2 origin = null;
        EdgeList subEdges;

        origin = clusterGraph.originOf(e);
        if (origin != null) {
            // An edge with an origin uses the origin's sub-edges minus removable ones.
            subEdges = clusterGraph.edgesOf(origin);
            EdgeCursor ec = subEdges.cursor();
            while (ec.ok()) {
                Edge2 se = ec.edge();
                if (clusterGraph.isRemovable(se)) {
                    subEdges.remove(se);
                }
                ec.next();
            }
        } else {
            subEdges = clusterGraph.edgesOf(e);
        }

        // no new sub edges created
        if (subEdges == null) {
            // An edge that was never split stands for itself.
            subEdges = new EdgeList(e);
        }

        EdgeCursor ec = subEdges.cursor();
        ec.reset();
        bends.add(layoutGraph.getSourcePoint(ec.edge()));
        while (ec.ok()) {
            Edge2 te = ec.edge();
            bends.addAll(layoutGraph.getBends(te));
            ec.next();
        }
        ec.toLast();
        bends.addLast(layoutGraph.getTargetPoint(ec.edge()));
        return bends;
    }

    private void traverseNodes() {
        BoundsVisitor bv = new BoundsVisitor();
        ClusterTraversal.traverse(bv, clusterTree);
    }

    private class BoundsVisitor implements ClusterVisitor {

        /**
         * Sets the bounds of each cluster node to the box around the paths
         * of its border edges.
         */
        public void visit(ClusterItem item) {
            // skip leaves, they aren't real cluster nodes
            if (item.isLeaf()) {
                return;
            }

            if (item.isRoot()) {
                return;
            }

            Node2 v = ((ClusterNode) item).getNode();
            // A cluster without edges was not split: it keeps the box set around its members.
            if (clusterGraph.borderOf(v).isEmpty()) {
                return;
            }
            // The node is reset before its size and position are set from the border paths.
            layoutGraph.resetNodeLayout(v);
            
            double minX = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            double x, y;

            // The border as split: the edge router cuts the node's chain down to its first edge.
            EdgeCursor ec = clusterGraph.borderOf(v).cursor();
            while (ec.ok()) {
                Edge2 e = ec.edge();
                PathCursor pc = new Polyline(layoutGraph.getPoints(e)).cursor();
                while (pc.ok()) {
                    x = pc.point().getX();
                    y = pc.point().getY();
                    if (x < minX) {
                        minX = x;
                    }
                    if (x > maxX) {
                        maxX = x;
                    }
                    if (y < minY) {
                        minY = y;
                    }
                    if (y > maxY) {
                        maxY = y;
                    }
                    pc.next();
                }
                ec.next();
            }

            // For points with x from 10 to 70 and y from 5 to 45, the node is 60 x 40 at (10, 5).
            layoutGraph.setSize(v, maxX - minX, maxY - minY);
            layoutGraph.setLocation(v, minX, minY);
        }
    } // end class BoundsVisitor
}
