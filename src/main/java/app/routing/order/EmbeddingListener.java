/*
 * Keeps five per-edge boolean flag maps in step while the planar structure splits and merges
 * edges. When an edge is split, its flags are copied onto each piece, and its opposite edge's
 * flags onto each piece's opposite. When pieces are merged, the first piece and its opposite
 * supply the flags for the merged edge and its opposite. The maps are the ones handed to the
 * constructor, so writes show up in them directly. The two mirror callbacks do nothing.
 */
package app.routing.order;

import app.graph.model.Edge2;
import app.graph.model.EdgeMap;
import app.layout.planar.GraphContext;
import app.layout.planar.GroupingListener;
import app.layout.planar.Port;

public class EmbeddingListener implements GroupingListener {
    private EdgeMap fixedEdges;
    private EdgeMap portEdges;
    private EdgeMap marks;
    private EdgeMap edgeFilter;
    private EdgeMap markedEdges;
    private GraphContext context;

    public EmbeddingListener(GraphContext info, EdgeMap fixedEdges,
                             EdgeMap portEdges, EdgeMap marks, EdgeMap edgeFilter, EdgeMap
                                     markedEdges) {
        this.fixedEdges = fixedEdges;
        this.portEdges = portEdges;
        this.marks = marks;
        this.edgeFilter = edgeFilter;
        this.markedEdges = markedEdges;
        this.context = info;
    }

    public void clearMirror(Edge2 edge, Port[] ports, Port[] twins) {
    }

    public void mirrorSide(Edge2 edge, Port[] ports, Port[] twins) {
    }

    /**
     * For example, if e is fixed and its opposite is not, then after a split into two pieces both
     * pieces are fixed and both of their opposites are not.
     */
    public void splitEdge(Edge2 e, Edge2[] c) {
        boolean fixed = fixedEdges.getBool(e);
        boolean port = portEdges.getBool(e);
        boolean inserted = marks.getBool(e);
        boolean filter = edgeFilter.getBool(e);
        boolean marked = markedEdges.getBool(e);

        Edge2 twin = context.oppositeEdge(e);
        // With no opposite edge, every opposite flag reads as false, so each piece's opposite gets
        // false.
        boolean twinfixed = (twin != null) && fixedEdges.getBool(twin);
        boolean twinport = (twin != null) && portEdges.getBool(twin);
        boolean twinfilter = (twin != null) && edgeFilter.getBool(twin);
        boolean twinmarked = (twin != null) && markedEdges.getBool(twin);

        Object lastinserted = null;

        // write back results
        for (int i = 0; i < c.length; i++) {
            Edge2 current = c[i];
            Edge2 currenttwin = context.oppositeEdge(current);
            fixedEdges.setBool(current, fixed);
            fixedEdges.setBool(currenttwin, twinfixed);
            edgeFilter.setBool(current, filter);
            edgeFilter.setBool(currenttwin, twinfilter);
            portEdges.setBool(current, port);
            portEdges.setBool(currenttwin, twinport);
            markedEdges.setBool(current, marked);
            markedEdges.setBool(currenttwin, twinmarked);
            // The insertion mark is taken from e alone and written to both directions of every
            // piece, so a mark on the opposite edge only is lost.
            marks.setBool(current, inserted);
            marks.setBool(currenttwin, inserted);
        }

    }

    public void mergeEdge(Edge2[] c, Edge2 e) {
        // Only c[0] is read, so flags on the later pieces are dropped, and an empty array throws
        // here.
        boolean fixed = fixedEdges.getBool(c[0]);
        boolean inserted = marks.getBool(c[0]);
        boolean filter = edgeFilter.getBool(c[0]);
        boolean port = portEdges.getBool(c[0]);
        boolean marked = markedEdges.getBool(c[0]);

        Edge2 twin = context.oppositeEdge(c[0]);
        boolean twinfixed = fixedEdges.getBool(twin);
        boolean twinfilter = edgeFilter.getBool(twin);
        boolean twinport = portEdges.getBool(twin);
        boolean twinmarked = markedEdges.getBool(twin);

        Edge2 etwin = context.oppositeEdge(e);
        fixedEdges.setBool(e, fixed);
        fixedEdges.setBool(etwin, twinfixed);
        portEdges.setBool(e, port);
        portEdges.setBool(etwin, twinport);
        edgeFilter.setBool(e, filter);
        edgeFilter.setBool(etwin, twinfilter);
        marks.setBool(e, inserted);
        marks.setBool(etwin, inserted);
        markedEdges.setBool(e, marked);
        markedEdges.setBool(etwin, twinmarked);
    }
}
