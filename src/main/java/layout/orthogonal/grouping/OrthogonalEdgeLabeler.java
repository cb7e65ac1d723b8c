/*
 * Computes a shape string for each edge of a label graph, sets per-edge weights and bend requests,
 * and runs a Kandinsky edge router with them. placeLabels builds a router whose layoutEdges is
 * replaced by label, which does its preparation, calls the router's own routing, then computes
 * bends, places edge labels and records the router's crossing count. Shapes are built from the
 * direction characters '^', '>', '_' and '<' and the marker '+'. Each edge's shape is its own part
 * followed by the reversed part of its mirror edge. The marker maps and the label graph must be
 * set through the setters before placeLabels runs.
 */
package layout.orthogonal.grouping;

import app.geom.Dimension2;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeMap;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.layout.Graph2;
import app.layout.planar.GraphContext;
import app.routing.order.EdgeIntMap;
import layout.kandinsky.DefaultPlacementStrategy;
import layout.kandinsky.KandinskyEdgeRouter;
import layout.kandinsky.PlacementStrategy;
import app.layout.orthogonal.core.LabelGraph;
import app.layout.orthogonal.core.LabelingStage;
import app.layout.orthogonal.core.PlacementMode;

import java.util.ArrayList;

public class OrthogonalEdgeLabeler implements LabelingStage {

    /**
     * WEIGHT_MIN, WEIGHT_CROSS, WEIGHT_CHOICE and WEIGHT_DEFAULT are the four values assignWeights
     * writes into the router's edge weights, ranked by which marker an edge carries.
     */
    public static final int WEIGHT_MIN = 1;
    public static final int WEIGHT_CROSS = 700;
    public static final int WEIGHT_CHOICE = 500;
    public static final int WEIGHT_DEFAULT = 5;
    public static final int WEIGHT_SHARED = 500;

    public static final int WEIGHT_MAX = 5000;

    public static final int MODE_NONE = 0;
    public static final int MODE_ALT = 1;

    /**
     * Set only through setLabelGraph, as the label graph's graph cast to Graph2.
     */
    protected Graph2 graph;
    protected LabelGraph labelGraph;
    protected BoolDataProvider edgeFlags;
    protected boolean compact;

    /**
     * getSide gives 1 for a source-role edge and 2 for a sink-role edge; firstOutgoing and
     * firstIncoming give the edge where the cyclic scans around a node start.
     */
    private EdgeIntMap edgeRoles;

    /**
     * An edge counts as start-marked if this flag is set on it or on its mirror; the map is also
     * handed to the PenaltyCalculator.
     */
    private EdgeMap startLabelFlags;

    /**
     * Edges flagged here are not labelable when the start edge is chosen; the map is also handed
     * to the PenaltyCalculator.
     */
    private EdgeMap excludedFlags;
    /**
     * Read only through isEndMarked; the positions of end-marked edges choose the middle edge when
     * no edge is start-marked.
     */
    private EdgeMap bendFlags;

    /**
     * Nodes flagged here get two-character shapes without the closing '^' or '_', and on an even
     * count their middle edge bends too.
     */
    private IntNodeMap dummyNodes;

    private PlacementMode placementMode = PlacementMode.DEFAULT;

    /**
     * Written only at the end of label, so it stays 0 until a placeLabels run finishes.
     */
    private int crossings = 0;

    private boolean degroup;
    private Dimension2 dummySize;

    EdgeMap flagsDefault = null;

    /**
     * Handed to the router as its placement strategy; it is not the local LabelAssigner named
     * placer inside label.
     */
    protected PlacementStrategy placer = new DefaultPlacementStrategy();

    public void setPlacementMode(PlacementMode mode) {
        this.placementMode = mode;
    }

    public void setLabelGraph(LabelGraph labelGraph) {
        this.labelGraph = labelGraph;
        // Throws ClassCastException if the label graph's graph is not a Graph2.
        this.graph = (Graph2) labelGraph.getGraph();
    }

    public void setEdgeRoles(EdgeIntMap edgeRoles) {
        this.edgeRoles = edgeRoles;
    }

    public void setStartLabelFlags(EdgeMap startLabelFlags) {
        this.startLabelFlags = startLabelFlags ;
    }

    public void setDummyNodes(IntNodeMap dummyNodes) {
        this.dummyNodes = dummyNodes;
    }

    public int getCrossings() {
        return crossings;
    }

    /**
     * An edge with this flag, on itself or its mirror, gets WEIGHT_DEFAULT when it has no start
     * mark and no role.
     */
    public void setEdgeFlags(BoolDataProvider edgeFlags) {
        this.edgeFlags = edgeFlags;
    }

    public void setExcludedFlags(EdgeMap excludedFlags) {
        this.excludedFlags = excludedFlags;
    }

    public void setBendFlags(EdgeMap bendFlags) {
        this.bendFlags = bendFlags;
    }

    /** Whether the edges of a group may be laid out apart; stored only, placeLabels does not read it. */
    public void setDegroup(boolean degroup) {
        this.degroup = degroup;
    }

    /** The size of the nodes the embedding put in where edges cross; stored only, placeLabels does not read it. */
    public void setDummySize(Dimension2 dummySize) {
        this.dummySize = dummySize;
    }

    /**
     * Forwarded to the router in label.
     */
    public void setCompact(boolean r) {
        compact = r;
    }

    public PlacementStrategy getPlacer() {
        return placer;
    }

    public void setPlacer(PlacementStrategy placer) {
        this.placer = placer;
    }

    /** Places the labels, on the embedding the router builds around the graph for that time.*/
    public void placeLabels() {
        // layoutEdges is overridden so that label wraps it, with super.layoutEdges() passed as the
        // routing step: preparation runs before routing and post-processing after, within whatever
        // router call invokes layoutEdges.
        KandinskyEdgeRouter router = new KandinskyEdgeRouter() {
            public void layoutEdges() { label(this, () -> super.layoutEdges()); }
        };
        router.setLabelGraph(labelGraph);
        router.placeLabels();
    }

    /**
     * Steps run in a fixed order: fill bend requests and weights, build node chains, configure the
     * router, route, then choose a start edge, compute bends, place labels, read crossings and
     * update bends.
     */
    private void label(KandinskyEdgeRouter router, Runnable route) {
        // Requires setLabelGraph and the marker maps (roles, start, excluded, dummy, edge flags;
        // bend where edges have roles) to be set, since they are read without null checks.
        EdgeMap bendRequests = graph.createEdgeMap();
        EdgeMap edgeWeights = graph.createEdgeMap();

        //penalty calculator
        GraphContext context = (GraphContext) labelGraph.getContext();
        PenaltyCalculator pc = new PenaltyCalculator(context, startLabelFlags, excludedFlags, bendRequests,edgeWeights);
        // The calculator is registered on the graph context before the maps are filled and stays
        // registered through routing; it is removed near the end of label.
        context.addListener(pc);

        //with assigned shapes
        assignShapes(bendRequests);

        assignWeights(edgeWeights);

        // This local LabelAssigner fills nodeChains from the edge roles; the field placer is the
        // strategy passed to the router below.
        LabelAssigner placer = new LabelAssigner();
        placer.setLabelGraph(labelGraph);
        placer.setEdgeRoles(edgeRoles);
        IntNodeMap nodeChains = graph.createNodeMap();
        placer.assignChains(nodeChains);

        router.setEdgeWeights(edgeWeights);
        router.setNodeChains(nodeChains);
        router.setBendRequests(bendRequests);
        router.setCompact(compact);
        router.setPlacementStrategy(this.placer);

        // The same empty map goes to the router before routing and to computeBends after it, so
        // both work on one map.
        EdgeMap presetBends = graph.createEdgeMap();
        router.setPresetBends(presetBends);

        // Runs super.layoutEdges(); the router must be fully configured first, and bends and
        // labels can only be computed after it returns.
        route.run();

        // first labelable edge with shape "^", else the graph's first edge
        Edge2 startEdge = graph.firstEdge();
        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
            Edge2 e = ec.edge();
            String shape = labelGraph.getShape(e);
            // Only an edge whose whole shape, after squashing, is exactly "^" qualifies, such as a
            // straight source-side middle edge with no mirror part.
            if (isLabelable(e) && shape.equals("^")) {
                startEdge = e;
                break;
            }
            ec.next();
        }

        // Bends are computed from the preset bends, beginning at startEdge, in the chosen
        // placement mode.
        labelGraph.computeBends(presetBends, startEdge, placementMode);

        labelGraph.placeEdgeLabels();

        //CROSSINGS
        this.crossings = router.getCrossings();

        labelGraph.updateBends();

        context.removeListener(pc); //unregister Penaltycalculator

        //dispose
        graph.disposeEdgeMap(presetBends);
        graph.disposeEdgeMap(edgeWeights);
        graph.disposeEdgeMap(bendRequests);
        graph.disposeNodeMap(nodeChains);
    }

    private boolean isLabelable(Edge2 edge) {
        // A side of 0 means no role; any nonzero side counts as labelable.
        return !excludedFlags.getBool(edge) && edgeRoles.getSide(edge) != 0;
    }

    private boolean isSourceRole(Edge2 edge) {
        return this.edgeRoles.getSide(edge) == 1;
    }

    private boolean isSinkRole(Edge2 edge) {
        return this.edgeRoles.getSide(edge) == 2 ;
    }

    private boolean isAnyRole(Edge2 edge) {
        // Only sides 1 and 2 count, while isLabelable accepts any nonzero side.
        return this.edgeRoles.getSide(edge) == 1 || this.edgeRoles.getSide(edge) == 2;
    }

    private boolean isStartMarked(Edge2 edge) {
        Edge2 r = labelGraph.mirror(edge);
        // Checking the mirror too means a flag set on either direction marks both.
        return (startLabelFlags.getBool(edge) || startLabelFlags.getBool(r));
    }

    private boolean isEndMarked(Edge2 edge) {
        Edge2 r = labelGraph.mirror(edge);
        return (bendFlags.getBool(edge) || bendFlags.getBool(r));
    }

    // assigns the edge weights used by the router
    private void assignWeights(EdgeMap edgeWeights) {
        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
            Edge2 e = ec.edge();
            if (isStartMarked(e)) {
                edgeWeights.setInt(e, WEIGHT_CROSS);

            } else if (isAnyRole(e)) {
                edgeWeights.setInt(e, WEIGHT_CHOICE);

            } else if (edgeFlags.getBool(e) || edgeFlags.getBool(labelGraph.mirror(e))) {
                edgeWeights.setInt(e, WEIGHT_DEFAULT);

            }else {
                edgeWeights.setInt(e, WEIGHT_MIN);
            }
            ec.next();
        }
    }

    // Assigns shapes for all edges.
    private void assignShapes(EdgeMap bends) {
        //String shapes to assign at edges and reversed
        String[] shapes = new String[graph.edgeCount()];
        String[] shapesR = new String[graph.edgeCount()];

        //for all nodes
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
            Node2 v = nc.node();
            // Crossing nodes are skipped here and shaped in the crossing loop below.
            if (!labelGraph.isCrossing(v)) {   //not crossing node

                Edge2 source = edgeRoles.firstOutgoing(v);
                if (source != null) {
                    int mid = -1;
                    ArrayList endNodeOrder = new ArrayList();
                    int size = 0;
                    // Walking ac.size() steps cyclically from source visits each edge at v once,
                    // in embedding order.
                    EdgeCursor ac = v.edgesFrom(source);
                    for (int i = 0; i < ac.size(); i++) {
                        Edge2 e = ac.edge();
                        if (isSourceRole(e)) {
                            // size tracks the last source-role position; after size++ it counts
                            // positions from source through that edge, non-role edges between
                            // included. Example: roles at positions 0 and 2 of four give size 3.
                            size = i;
                            if (isStartMarked(e)) {
                                // When several edges are start-marked, the last one becomes the
                                // middle.
                                mid = i;
                            }
                            if (isEndMarked(e)) {
                                endNodeOrder.add(new Integer(i));
                            }
                        }
                        ac.cyclicNext();
                    }
                    size++;
                    // Without a start mark, the middle is the lower median of the end-marked
                    // positions, else size/2. Example: end marks at [1,3] give index 0, so mid 1;
                    // no marks and size 4 give mid 2.
                    if (mid < 0) {
                        if (endNodeOrder.size() > 0) {  //at least one
                            mid = ((Integer) endNodeOrder.get((endNodeOrder.size() - 1) / 2)).intValue();
                        } else {
                            mid = size / 2;
                        }
                    }

                    EdgeCursor ac2 = v.edgesFrom(source);
                    // Only positions 0 to size-1 get a shape here; edges after the last
                    // source-role edge are not shaped by this pass.
                    for (int i = 0; i < size; i++) {
                        Edge2 e = ac2.edge();
                        String s = null;
                        // Edges before the middle turn left ('<'); '+' marks a non-role edge. Each
                        // of them is requested to bend.
                        if (i < mid) {
                            if (!dummyNodes.getBool(v)){ //not a dummy
                                if (isSourceRole(e))  {
                                    s = "^<^";
                                } else{
                                    s = "^<+";
                                }

                            }else{
                                s = "<^";
                            }
                            bends.setBool(e,true);
                        }
                        if (i == mid) {
                            // A dummy node with an even size has no true middle, so the mid
                            // edge bends as well.
                            if (dummyNodes.getBool(v) && (size %2 != 1)) {
                                s = "<^";
                                bends.setBool(e,true);
                            }else{
                                // The middle edge goes straight up, without a bend.
                                if (isSourceRole(e)) {
                                    s = "^";
                                } else {
                                    s = "^+";
                                }
                                bends.setBool(e,false);
                            }
                        }
                        // Edges after the middle turn right ('>') and bend.
                        if (i > mid) {
                            if (!dummyNodes.getBool(v)){
                                if (isSourceRole(e)) {
                                    s = "^>^";
                                } else{
                                    s = "^>+";
                                }
                            }else{
                                s = ">^";
                            }
                            bends.setBool(e,true);
                        }
                        shapes[e.index()] = s;
                        // The reverse is stored at the mirror's index so the merge step can append
                        // it to the mirror's own part.
                        shapesR[labelGraph.mirror(e).index()] = LabelGraph.reverseShape(s);
                        ac2.cyclicNext();
                    }
                }


                // The sink side mirrors the source side with '_' in place of '^' and the turns
                // swapped: before the middle '>', after it '<'.
                Edge2 target = edgeRoles.firstIncoming(v);
                if (target != null) {
                    int mid = -1;
                    ArrayList endNodeOrder = new ArrayList();
                    int size = 0;
                    boolean onlyOnce = false;  // true if more than one edge is start-marked
                    EdgeCursor ac = v.edgesFrom(target);
                    for (int i = 0; i < ac.size(); i++) {
                        Edge2 e = ac.edge();
                        if (isSinkRole(e)) {
                            size = i;
                            if (isStartMarked(e)) {
                                if (mid != -1){
                                    // The name is inverted: the flag becomes true on the second
                                    // start mark, and then the marks are ignored for the middle.
                                    onlyOnce = true;
                                }
                                mid = i;
                            }
                            if (isEndMarked(e)) {
                                endNodeOrder.add(new Integer(i));
                            }
                        }
                        ac.cyclicNext();
                    }
                    size++;
                    if (mid < 0) {
                        // The default here is (size-1)/2, unlike size/2 on the source side.
                        // Example: size 4 gives 1 here but 2 there.
                        mid = (size - 1) / 2;
                        if (endNodeOrder.size() > 0) {  //at least one
                            mid = ((Integer) endNodeOrder.get((endNodeOrder.size() - 1) / 2)).intValue();
                        }
                    } else {
                        if (onlyOnce) {
                            // Example: start marks at positions 0 and 3 with size 4 give mid
                            // (4-1)/2 = 1.
                            mid = (size - 1) / 2;
                        }
                    }
                    EdgeCursor ac2 = v.edgesFrom(target);
                    for (int i = 0; i < size; i++) {
                        Edge2 e = ac2.edge();
                        String s = null;
                        if (i < mid) {
                            if (!dummyNodes.getBool(v)){ //not a dummy
                                if (isSinkRole(e)) {
                                    s = "_>_";
                                } else{
                                    s = "_>+";
                                }
                            }else{
                                s = ">_";
                            }
                            bends.setBool(e,true);
                        }else if (i == mid) {
                            if (dummyNodes.getBool(v) && (size %2 != 1) ){
                                s = ">_";
                                bends.setBool(e,true);
                            }else{
                                if (isSinkRole(e)) {
                                    s = "_";
                                } else{
                                    s = "_+";
                                }
                                bends.setBool(e,false);
                            }
                        }else if (i > mid) {
                            if (!dummyNodes.getBool(v)){
                                if (isSinkRole(e)) {
                                    s = "_<_";
                                } else{
                                    s = "_<+";

                                }
                            }else{
                                s = "<_";
                            }
                            bends.setBool(e,true);
                        }
                        shapes[e.index()] = s;
                        shapesR[labelGraph.mirror(e).index()] = LabelGraph.reverseShape(s);
                        ac2.cyclicNext();
                    }
                }
            }
            nc.next();
        }

        // crossings
        nc = graph.nodes();
        while (nc.ok()) {
            Node2 v = nc.node();
            Edge2 e1 = edgeRoles.firstOutgoing(v);
            // Only crossing nodes that have an outgoing role edge are shaped; the scan starts at
            // that edge.
            if (labelGraph.isCrossing(v) && e1 != null) {  // crossing node with a source edge
                EdgeCursor ic = v.edgesFrom(e1);
                // A crossing node must have exactly four edges; any other count throws.
                if (ic.size() != 4){
                    throw new RuntimeException("Node "+v+" is not a crossing!!");
                }
                // a1 is the starting edge, a2 the next, b2 the one opposite a1 and b1 the last;
                // none of the four is requested to bend.
                Edge2 a1 = ic.edge();
                bends.setBool(a1, false);
                ic.cyclicNext();
                Edge2 a2 = ic.edge();
                bends.setBool(a2, false);
                ic.cyclicNext();
                Edge2 b2 = ic.edge();
                bends.setBool(b2, false);
                ic.cyclicNext();
                Edge2 b1 = ic.edge();
                bends.setBool(b1, false);

                // If a2 has the source role, the start-marked one of a1 and a2 runs straight and
                // the other turns toward it; otherwise only a1 and b2 get shapes, '^' and '_'.
                if (isSourceRole(a2)){
                    if (isStartMarked(a2)) {
                        shapes[a1.index()] = "<^";
                        shapes[a2.index()] = "^";
                        shapes[b2.index()] = ">_";
                        shapes[b1.index()] = "_";
                    } else {
                        shapes[a1.index()] = "^";
                        shapes[a2.index()] = ">^";
                        shapes[b2.index()] = "_";
                        shapes[b1.index()] = "<_";
                    }
                    shapesR[labelGraph.mirror(a1).index()] = LabelGraph.reverseShape(shapes[a1.index()]);
                    shapesR[labelGraph.mirror(a2).index()] = LabelGraph.reverseShape(shapes[a2.index()]);
                    shapesR[labelGraph.mirror(b2).index()] = LabelGraph.reverseShape(shapes[b2.index()]);
                    shapesR[labelGraph.mirror(b1).index()] = LabelGraph.reverseShape(shapes[b1.index()]);
                } else {
                    shapes[a1.index()] = "^";
                    shapes[b2.index()] = "_";
                    shapesR[labelGraph.mirror(a1).index()] = LabelGraph.reverseShape(shapes[a1.index()]);
                    shapesR[labelGraph.mirror(b2).index()] = LabelGraph.reverseShape(shapes[b2.index()]);
                }
            }
            nc.next();
        }

        //assign String for reverse labels
        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
            Edge2 e = ec.edge();
            int ine = e.index();
            // Both parts present gives their concatenation, one present gives that part alone, and
            // none leaves the edge's shape untouched.
            if (shapes[ine] != null && shapesR[ine] != null) {
                labelGraph.setShape(e, shapes[ine] + shapesR[ine]);
            }else if (shapes[ine] != null){
                labelGraph.setShape(e, shapes[ine]);
            }else if (shapesR[ine] != null){
                labelGraph.setShape(e, shapesR[ine]);
            }
            ec.next();
        }

        // check reverse labels
        ec = graph.edges();
        while (ec.ok()) {
            Edge2 e = ec.edge();
            // Each shaped edge must have a shaped mirror whose shape is its reverse; either
            // violation throws a RuntimeException naming the edge.
            if (labelGraph.getShape(e) != null) {  //label not null
                if (labelGraph.getShape(labelGraph.mirror(e)) == null){
                    throw new RuntimeException("Reverse shape of " + e + " is null !");
                }else{
                    if (!labelGraph.getShape(e).equals(LabelGraph.reverseShape(labelGraph.getShape(labelGraph.mirror(e))))) {
                        throw new RuntimeException("Reverse shape of " + e + " shape: " + labelGraph.getShape(e) + " = " + labelGraph.getShape(labelGraph.mirror(e)));
                    }
                }
            }
            ec.next();
        }

        // -----------------  squash repeated directions in the shapes

        ec = graph.edges();
        while (ec.ok()) {
            Edge2 e = ec.edge();
            String s = labelGraph.getShape(e);
            if (s != null) {
                // replaceShape compares against ns, the squashed shape, so at most one pattern of
                // each pair can match.
                String ns = s = squashShape(s);
                labelGraph.setShape(e, ns);
                labelGraph.refreshShape(e);
                // simplify the shape depending on which end nodes are crossings
                if (labelGraph.isCrossing(e.source()) && labelGraph.isCrossing(e.target())) {
                    replaceShape(e, ns, "<_<", "<");
                    replaceShape(e, ns, ">_>", ">");
                } else if (labelGraph.isCrossing(e.source())) {
                    replaceShape(e, ns, "<_<_", "<_");
                    replaceShape(e, ns, ">_>_", ">_");
                } else if (labelGraph.isCrossing(e.target())) {
                    replaceShape(e, ns, "_<_<", "_<");
                    replaceShape(e, ns, "_>_>", "_>");
                } else {
                    replaceShape(e, ns, "_<_<_", "_<_");
                    replaceShape(e, ns, "_>_>_", "_>_");
                }
            }
            ec.next();
        }

        // -----------------  drop the first direction of all four shapes at a crossing if they match
        nc = graph.nodes();
        while (nc.ok()) {
            Node2 v = nc.node();
            if (labelGraph.isCrossing(v)) {
                // The four shapes are read in the node's cyclic edge order starting from its first
                // edge.
                EdgeCursor ac2 = v.edges();
                Edge2 e1 = ac2.edge();
                String s1 = labelGraph.getShape(e1);
                ac2.cyclicNext();
                Edge2 e2 = ac2.edge();
                String s2 = labelGraph.getShape(e2);
                ac2.cyclicNext();
                Edge2 e3 = ac2.edge();
                String s3 = labelGraph.getShape(e3);
                ac2.cyclicNext();
                Edge2 e4 = ac2.edge();
                String s4 = labelGraph.getShape(e4);

                // If all four shapes begin with a turn of one step clockwise, or of three steps,
                // the first direction is removed from each and none of the four bends.
                if (matchesAll(1, s1, s2, s3, s4) || matchesAll(0, s1, s2, s3, s4)) {
                    labelGraph.setShape(e1, s1.substring(1));
                    labelGraph.refreshShape(e1);
                    bends.setBool(e1,false);
                    labelGraph.setShape(e2, s2.substring(1));
                    labelGraph.refreshShape(e2);
                    bends.setBool(e2,false);
                    labelGraph.setShape(e3, s3.substring(1));
                    labelGraph.refreshShape(e3);
                    bends.setBool(e3,false);
                    labelGraph.setShape(e4, s4.substring(1));
                    labelGraph.refreshShape(e4);
                    bends.setBool(e4,false);

                }
            }
            nc.next();
        }
    }

    /** Sets the shape of the edge to rep if s equals pat.*/
    protected void replaceShape(Edge2 e, String s, String pat, String rep) {
        // Compares against the given string s, not the edge's current shape.
        if (s.equals(pat)) {
            labelGraph.setShape(e, rep);
            labelGraph.refreshShape(e);
        }
    }

    /** Checks whether all four shapes match {@link #matchesPair(int, String)}. */
    private boolean matchesAll(int gap, String s1, String s2, String s3, String s4) {
        return matchesPair(gap, s1) && matchesPair(gap, s2) && matchesPair(gap, s3) && matchesPair(gap, s4);
    }

    /** Checks whether the first two directions of a shape are 1 step (gap == 1)
     * or otherwise 3 steps apart in the cycle "^>_<". */
    private boolean matchesPair(int gap, String s) {
        // A null or one-character shape gives false through the caught exceptions.
        char c1, c2;
        try {
            c1 = s.charAt(0);
            c2 = s.charAt(1);
        } catch (IndexOutOfBoundsException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }
        // The cycle is written twice so that indexOf(c2, pos1) finds c2 at or after pos1 within
        // one wrap. Example: "<^" gives 3 and 4, a gap of 1; "^<" gives 0 and 3, a gap of 3. Equal
        // characters give a gap of 0, and a c2 outside the cycle gives -1, so either returns
        // false.
        String turn = "^>_<^>_<";
        int pos1 = turn.indexOf(c1);
        int pos2 = turn.indexOf(c2, pos1);
        if (gap == 1) {
            return (pos2 - pos1 == 1);
        } else {
            return (pos2 - pos1 == 3);
        }
    }

    /** Collapses runs of equal characters, except '<' and '>'.*/
    private String squashShape(String a) {
        // c2 starts as a space, so the first character is always kept. Example: "^^<<__" becomes
        // "^<<_".
        StringBuffer r = new StringBuffer();
        char c2 = ' ';
        for (int i = 0; i < a.length(); i++) {
            char c = a.charAt(i);
            if ((c == '>') || (c == '<') || (c != c2)) {
                r.append(c);
            }
            c2 = c;
        }
        return r.toString();
    }

}
