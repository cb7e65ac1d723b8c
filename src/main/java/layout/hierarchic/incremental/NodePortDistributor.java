package layout.hierarchic.incremental;

import app.geom.Point3;
import app.graph.layout.Graph2;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;

import java.util.Arrays;
import java.util.Comparator;

public class NodePortDistributor {

    /**
     * Sorts the edges of all nodes by the position of their opposite nodes in the given
     * ordering and then spreads the edge end points evenly.
     *
     * @param g       the graph to work on
     * @param ordered list of nodelists. Each array entry defines the ordering in the corresponding layer
     */
    public static void assignPortIndices(
            final Graph2 g,
            final NodeList2[] ordered,
            final BoolDataProvider recursiveNodes) {
        // Indexed by node index; nodes missing from every layer list keep position 0.
        final int[] idx = new int[g.nodeCount()];

        for (int i = 0; i < ordered.length; i++) {
            int c = 0;
            // Position c counts from 0 within each layer, so the indices compare only nodes in the
            // same layer.
            for (final NodeCursor nc = ordered[i].cursor(); nc.ok(); c++) {
                idx[nc.node().index()] = c;
                nc.next();
            }
        }

        final IndexComparator srcIdx = new IndexComparator(idx, true);
        final IndexComparator tgtIdx = new IndexComparator(idx, false);
        for (final NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            // Out-edges are ordered by target position and in-edges by source position, which
            // reduces crossings next to each node.
            nc.node().sortOutEdges(tgtIdx);
            nc.node().sortInEdges(srcIdx);
        }

        // The spreading must follow the sorting, because ports are handed out in the node's
        // current edge order.
        spreadEdgeEndpoints(g, recursiveNodes);
    }

    static class IndexComparator implements Comparator {
        int[] indices;
        boolean forward;

        IndexComparator(final int src[], final boolean fwd) {
            super();
            this.indices = src;
            this.forward = fwd;
        }

        @Override
        public int compare(final Object o1, final Object o2) {
            if (forward) {
                // Plain subtraction is fine here, because positions are small non-negative layer
                // indices and cannot overflow.
                return indices[((Edge2) o1).source().index()] - indices[((Edge2) o2).source().index()];
            } else {
                return indices[((Edge2) o1).target().index()] - indices[((Edge2) o2).target().index()];
            }
        }

    }

    // the following code will spread the endpoints of the edges evenly.
    private static void spreadEdgeEndpoints(
            final Graph2 g,
            final BoolDataProvider recursiveNodes) {
        for (final NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            final Node2 n = nc.node();
            final double width = g.getWidth(n);
            // Nodes with a non-null entry in recursiveNodes keep their existing end points.
            if (n.outDegree() > 0 && recursiveNodes.get(n) == null) {
                // Splits the width into equal slots and puts each port in a slot center; for
                // example width 60 with 3 edges gives slot 20 and ports at x+10, x+30 and x+50.
                final double local = width / (n.outDegree());
                double pos = g.getX(n) + local / 2.0d;
                for (final EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
                    // Source points lie on the bottom border, y plus height, and target points on
                    // the top border at y.
                    g.setSourcePoint(ec.edge(), new Point3(pos, g.getY(n) + g.getHeight(n)));
                    pos += local;
                }
            }
            if (n.inDegree() > 0 && recursiveNodes.get(n) == null) {
                final double local = width / (n.inDegree());
                double pos = g.getX(n) + local / 2.0d;
                for (final EdgeCursor ec = n.inEdges(); ec.ok(); ec.next()) {
                    g.setTargetPoint(ec.edge(), new Point3(pos, g.getY(n)));
                    pos += local;
                }
            }
        }
    }

    /**
     * Spreads the edge end points of all nodes evenly, ordering the edges at each
     * node side with the given comparators.
     *
     * @param g       the graph to work on
     * @param excludedRecursiveDraws nodes with a non-null value are skipped
     */
    public static void distributePorts(
            final Graph2 g,
            final BoolDataProvider excludedRecursiveDraws,
            final Comparator overIComp,
            final Comparator underIComp) {
        // One shared buffer sized to the edge count holds the edges of any single node side,
        // because a node's degree never exceeds the edge count; it is reused for every node.
        final Edge2[] buf = new Edge2[g.edgeCount()];
        for (final NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            final Node2 n = nc.node();
            final double width = g.getWidth(n);
            if (n.outDegree() > 0 && excludedRecursiveDraws.get(n) == null) {
                final double local = width / (n.outDegree());
                double pos = g.getX(n) + local / 2.0d;
                int k = 0;
                for (final EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
                    buf[k++] = ec.edge();
                }
                //sort them
                Arrays.sort(buf, 0, k, underIComp);
                for (int i = 0; i < k; i++) {
                    g.setSourcePoint(buf[i], new Point3(pos, g.getY(n) + g.getHeight(n)));
                    pos += local;
                }
            }
            if (n.inDegree() > 0 && excludedRecursiveDraws.get(n) == null) {
                final double local = width / (n.inDegree());
                double pos = g.getX(n) + local / 2.0d;
                int k = 0;
                for (final EdgeCursor ec = n.inEdges(); ec.ok(); ec.next()) {
                    buf[k++] = ec.edge();
                }
                //sort them

                Arrays.sort(buf, 0, k, overIComp);
                for (int i = 0; i < k; i++) {
                    g.setTargetPoint(buf[i], new Point3(pos, g.getY(n)));
                    pos += local;
                }
            }
        }
    }

}
