/*
 * Orders the edges and nodes of a layered layout by where their end nodes sit and by the side and
 * rank of their ports. fromLayout walks each layer's nodes in list order. For each node index it
 * records the layer number and the position within that layer. It then gives each in-edge a mode
 * from its target port and each out-edge a mode from its source port, and ranks the edges whose
 * port is strong by the coordinate of the endpoint. fromArrays then picks how UNSET modes and
 * non-positive ranks compare, and wraps the arrays in comparators that read them at every compare
 * call. The accessors combine these comparators into composite orderings that treat a node with a
 * negative slot as a link to a far node. The weighted comparators instead score each edge from its
 * port side, its endpoint coordinate and its node's position.
 */
package layout.crossing;

import app.graph.model.Edge2;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.geom.Point3;
import app.graph.layout.Graph2;
import app.graph.layout.PortConstraint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Instances come only from the three static factories, because the constructor is private. Each
 * accessor builds a new composite comparator, and every composite shares this instance's slots
 * array and six comparators, so all of them see the same data.
 */
final class EdgeOrder {
    /**
     * Per-edge mode values. NEGATIVE, NEUTRAL and POSITIVE differ by 1, so a mode comparator can
     * return s1 - s2 and get a result in -2..2. Each mode comparator tests for UNSET (-2) before
     * subtracting, because subtracting it raw would place it below NEGATIVE.
     */
    public static final byte UNSET    = -2;
    public static final byte NEGATIVE = -1;
    public static final byte NEUTRAL  =  0;
    public static final byte POSITIVE =  1;

    /**
     * Compares two nodes by their slots entries and decodes negative entries first. Each pair
     * comparator receives it alongside posComparator.
     */
    private final Comparator slotComparator;
    /**
     * Compares nodes by the array handed to fromArrays as indices, which fromLayout fills with the
     * position inside the layer. Every accessor passes this comparator to its composite as
     * posComparator.
     */
    private final Comparator indexComparator;
    /**
     * The primary comparators read the data of an edge's target end, which fromLayout fills from
     * in-edges and their target ports. The secondary comparators read the source end, filled from
     * out-edges and their source ports.
     */
    private final Comparator primaryModeComparator;
    private final Comparator secondaryModeComparator;
    private final Comparator primaryRankComparator;
    private final Comparator secondaryRankComparator;

    /**
     * Indexed by node index. The composite comparators read the sign of each entry directly: a
     * negative entry sends them to a neighbouring edge to find a far node instead of comparing the
     * node itself.
     */
    private final int[] slots;

    /**
     * UNSET_AS_NEUTRAL, UNSET_FIRST, UNSET_LAST and UNSET_EQUAL select modeKind in fromArrays, and
     * POSITIVE_RANKS_* values select rankKind.
     */
    public static final byte UNSET_AS_NEUTRAL = 0;
    public static final byte UNSET_FIRST      = 1;
    public static final byte UNSET_LAST       = 2;
    public static final byte UNSET_EQUAL      = 3;

    public static final byte POSITIVE_RANKS_LAST  = 0;
    public static final byte POSITIVE_RANKS_FIRST = 1;
    public static final byte POSITIVE_RANKS_ONLY  = 3;

    /**
     * Builds the mode and rank comparators from modeKind and rankKind, then adds a slot comparator
     * and an index comparator. No array is copied, because each comparator stores the reference it
     * is given, so writes made to these arrays afterwards change the ordering. slots and indices
     * are indexed by node index, and the modes and ranks by edge index. Each array must cover
     * every index that a sort will compare.
     */
    public static EdgeOrder fromArrays(
        int[] slots,
        int[] indices,
        byte[] primaryModes,
        int[] primaryRanks,
        byte[] secondaryModes,
        int[] secondaryRanks,
        byte modeKind,
        byte rankKind
    ) {
        // Both switches below carry a default label, so these four variables are assigned on every
        // path before the return.
        Comparator primaryModeComparator, secondaryModeComparator;
        Comparator primaryRankComparator, secondaryRankComparator;

        // UNSET_AS_NEUTRAL treats UNSET as NEUTRAL, UNSET_FIRST sorts it before every set mode,
        // UNSET_LAST after them, and UNSET_EQUAL makes it equal to every mode. Any other value
        // falls to UNSET_FIRST.
        switch (modeKind) {
            case UNSET_AS_NEUTRAL: {
                primaryModeComparator = new ZeroSentinelComparator(primaryModes);
                secondaryModeComparator = new ZeroSentinelComparator(secondaryModes);
                break;
            }
            default:
            case UNSET_FIRST: {
                primaryModeComparator = new SentinelFirstComparator(primaryModes);
                secondaryModeComparator = new SentinelFirstComparator(secondaryModes);
                break;
            }
            case UNSET_LAST: {
                primaryModeComparator = new SentinelLastComparator(primaryModes);
                secondaryModeComparator = new SentinelLastComparator(secondaryModes);
                break;
            }
            case UNSET_EQUAL: {
                primaryModeComparator = new SentinelSkippingComparator(primaryModes);
                secondaryModeComparator = new SentinelSkippingComparator(secondaryModes);
                break;
            }
        }

        // POSITIVE_RANKS_LAST puts positive ranks after non-positive ones, POSITIVE_RANKS_FIRST
        // puts them before, and POSITIVE_RANKS_ONLY orders only positive ranks among themselves
        // and leaves every other pair equal. No case handles 2, so it takes the default, as does
        // any other value.
        switch (rankKind) {
            default:
            case POSITIVE_RANKS_LAST: {
                primaryRankComparator = new PositiveLastComparator(primaryRanks);
                secondaryRankComparator = new PositiveLastComparator(secondaryRanks);
                break;
            }
            case POSITIVE_RANKS_FIRST: {
                primaryRankComparator = new PositiveFirstComparator(primaryRanks);
                secondaryRankComparator = new PositiveFirstComparator(secondaryRanks);
                break;
            }
            case POSITIVE_RANKS_ONLY: {
                primaryRankComparator = new PositiveOnlyComparator(primaryRanks);
                secondaryRankComparator = new PositiveOnlyComparator(secondaryRanks);
                break;
            }
        }

        // The arguments follow the private constructor's order: slots, slot, index, then primary
        // mode, primary rank, secondary mode, secondary rank.
        return new EdgeOrder(
            slots,
            new SlotComparator(slots),
            new IndexComparator(indices),
            primaryModeComparator,
            primaryRankComparator,
            secondaryModeComparator,
            secondaryRankComparator
        );
    }

    /**
     * Fills slots, indices, modes and ranks from the layers and edge paths, then hands everything
     * to fromArrays. slots and indices must be non-null and sized for every node index. Any of the
     * four mode and rank arrays may be null, in which case it is allocated with edgeCount entries.
     * Mode arrays are always reset to UNSET. Rank arrays are not cleared, so an edge that gets no
     * rank below keeps the value already in its entry, which is 0 in a freshly allocated array.
     */
    public static EdgeOrder fromLayout(
        Graph2 layout,
        Layering levels,
        EdgeClassifier assignment,
        int[] slots,
        int[] indices,
        byte[] primaryModes,
        int[] primaryRanks,
        byte[] secondaryModes,
        int[] secondaryRanks,
        byte modeKind,
        byte rankKind
    ) {
        Edge2 e1;

        // A scratch array reused to sort each group of edges. It has edgeCount entries, so
        // ArrayList.toArray always writes into it rather than allocating a new one. When a group
        // is shorter, toArray sets the entry just past the group to null. The sort never sees that
        // entry, because it is given only the range 0..size.
        Edge2[] edges = new Edge2[layout.edgeCount()];
        // Per-node groups of edges whose port is strong, split by side: EAST into pEdges, WEST
        // into nEdges, and any other nonzero side into zEdges. Each group is cleared before each
        // side of each node.
        ArrayList pEdges = new ArrayList(31);
        ArrayList nEdges = new ArrayList(31);
        ArrayList zEdges = new ArrayList(31);

        // Each comparator sorts edges in descending order of one path coordinate: nnmc by end x,
        // nmc by end y, bmc by start x, and mc by start y.
        MetricComparator nnmc = new MetricComparator(layout, true,  true);
        MetricComparator nmc  = new MetricComparator(layout, true,  false);
        MetricComparator bmc  = new MetricComparator(layout, false, true);
        MetricComparator mc   = new MetricComparator(layout, false, false);

        // Initialize all of the ports with an unset mode.
        if (primaryModes == null) {
            primaryModes = new byte[layout.edgeCount()];
        }
        // The fill also runs when the caller supplied the array, so a mode from an earlier run
        // never survives into this one.
        Arrays.fill(primaryModes, UNSET);

        // Unlike the mode arrays, the rank arrays are only allocated when null and are never
        // filled.
        if (primaryRanks == null) {
            primaryRanks = new int[layout.edgeCount()];
        }

        if (secondaryModes == null) {
            secondaryModes = new byte[layout.edgeCount()];
        }
        Arrays.fill(secondaryModes, UNSET);

        if (secondaryRanks == null) {
            secondaryRanks = new int[layout.edgeCount()];
        }

        ListNode node;
        // Layers are visited in order and nodes in list order. The layer number is stored in slots
        // and the running position in indices, both under the node's index, so every node visited
        // here gets a non-negative slot.
        for (int index = 0; index < levels.layerCount(); ++index) {
            Layer layer = levels.layerAt(index);
            Node2 src;
            int slot = 0;
            node = layer.getNodes().firstNode();

            while (node != null) {

                src = (Node2)node.value();
                // next holds the node index at this point, and later holds each edge's index
                // inside the edge loops.
                int next = src.index();

                slots[next] = index;
                indices[next] = slot;

                pEdges.clear();
                nEdges.clear();
                zEdges.clear();
                // Ranks grow in steps of degree + 1. For a node of degree 2 the step is 3, so the
                // first distinct coordinate in a group gets rank 3 and the next distinct one gets
                // rank 6. A rank stays 0 only if a coordinate equals -Double.MAX_VALUE, the
                // starting pval.
                int rVal = src.degree() + 1;
                int smode;
                PortConstraint port;

                // Determine the mode and rank of the left hand
                // side ports.
                for (Edge2 edge = src.firstInEdge();
                    edge != null;
                    edge = edge.nextInEdge()) {

                    next = edge.index();
                    // An in-edge takes its mode from its target port, so primaryModes describe how
                    // each edge enters its target node.
                    port = assignment.getInfo(edge).getTargetPort();

                    smode = UNSET;

                    // A null port, or one whose sides() is 0, stays UNSET. Otherwise EAST maps to
                    // POSITIVE, WEST to NEGATIVE, and any other sides value to NEUTRAL. Only a
                    // strong port also joins a group and so gets a rank. A weak port gets the mode
                    // but keeps whatever rank the array held.
                    if (port != null && port.sides() != 0) {
                        if (port != null) {
                            if (port.isStrong()) {
                                if (port.sides() == PortConstraint.EAST) {
                                    smode = POSITIVE;
                                    pEdges.add(edge);
                                }
                                else if (port.sides() == PortConstraint.WEST) {
                                    smode = NEGATIVE;
                                    nEdges.add(edge);
                                }
                                else {
                                    smode = NEUTRAL;
                                    zEdges.add(edge);
                                }
                            }
                            else if (port.sides() == PortConstraint.EAST) {
                                smode = POSITIVE;
                            }
                            else if (port.sides() == PortConstraint.WEST) {
                                smode = NEGATIVE;
                            }
                            else {
                                smode = NEUTRAL;
                            }
                        }
                    }

                    // The byte cast loses nothing, because smode is always one of -2, -1, 0 or 1.
                    primaryModes[next] = (byte)smode;
                }

                // pval starts below any ordinary coordinate, so the first edge of a group opens a
                // new rank.
                double pval = -Double.MAX_VALUE;
                int irank = 0;

                // The east group is sorted by end y in descending order and walked forward, so the
                // edge with the highest end y gets the lowest rank. For example, with rVal 3 and
                // end y values 10, 30 and 30, the sorted order is 30, 30, 10 and the ranks are 3,
                // 3, 6. Equal coordinates sit next to each other after sorting and share a rank,
                // because irank grows only when val changes.
                if (pEdges.size() > 0) {
                    pEdges.toArray(edges);
                    Arrays.sort(edges, 0, pEdges.size(), nmc);

                    for (int yndex = 0; yndex < pEdges.size(); ++yndex) {
                        e1 = edges[yndex];
                        double val = layout.getEdgePath(e1).end().y;

                        if (val != pval) {
                            pval = val;
                            irank += rVal;
                        }
                        primaryRanks[e1.index()] = irank;
                    }
                }

                // pval and irank are reset for each group, so ranks restart from rVal within every
                // side.
                pval = -Double.MAX_VALUE;
                irank = 0;
                // The west group uses the same descending sort but is walked backward, so the
                // lowest end y gets the lowest rank. End y values 10, 30 and 30 with rVal 3 give
                // ranks 3, 6, 6.
                if (nEdges.size() > 0) {
                    nEdges.toArray(edges);
                    Arrays.sort(edges, 0, nEdges.size(), nmc);
                    for (int yndex = nEdges.size() - 1; yndex >= 0; --yndex) {
                        e1 = edges[yndex];
                        double val = layout.getEdgePath(e1).end().y;
                        if (val != pval) {
                            pval = val;
                            irank += rVal;
                        }
                        primaryRanks[e1.index()] = irank;
                    }
                }

                pval = -Double.MAX_VALUE;
                irank = 0;
                // Neutral strong ports are ranked by end x rather than end y. nnmc sorts them in
                // descending order and the backward walk gives the smallest end x the lowest rank.
                if (zEdges.size() > 0) {
                    zEdges.toArray(edges);
                    Arrays.sort(edges, 0, zEdges.size(), nnmc);

                    for (int yndex = zEdges.size() - 1; yndex >= 0; --yndex) {
                        e1 = edges[yndex];
                        double val = layout.getEdgePath(e1).end().x;

                        if (val != pval) {
                            pval = val;
                            irank += rVal;
                        }
                        primaryRanks[e1.index()] = irank;
                    }
                }
                // The groups are emptied again so that in-edges from the pass above cannot enter
                // the source-side ranking below.
                pEdges.clear();
                nEdges.clear();
                zEdges.clear();

                // Determine the mode and rank of the right hand
                // side ports.
                for (Edge2 edge = src.firstOutEdge();
                    edge != null;
                    edge = edge.nextOutEdge()) {

                    next = edge.index();
                    // Out-edges take their mode from the source port and write into
                    // secondaryModes. The classification rules match the in-edge pass exactly.
                    port = assignment.getInfo(edge).getSourcePort();

                    smode = UNSET;

                    if (port != null && port.sides() != 0) {
                        if (port != null) {
                            if (port.isStrong()) {
                                if (port.sides() == PortConstraint.EAST) {
                                    smode = POSITIVE;
                                    pEdges.add(edge);
                                }
                                else if (port.sides() == PortConstraint.WEST) {
                                    smode = NEGATIVE;
                                    nEdges.add(edge);
                                }
                                else {
                                    smode = NEUTRAL;
                                    zEdges.add(edge);
                                }
                            }
                            else if (port.sides() == PortConstraint.EAST) {
                                smode = POSITIVE;
                            }
                            else if (port.sides() == PortConstraint.WEST) {
                                smode = NEGATIVE;
                            }
                            else {
                                smode = NEUTRAL;
                            }
                        }
                    }

                    secondaryModes[next] = (byte)smode;
                }

                pval = -Double.MAX_VALUE;
                irank = 0;

                // The east out-edges are sorted by start y in descending order and walked
                // backward, so the lowest start y gets the lowest rank. This is the reverse of the
                // in-edge east case.
                if (pEdges.size() > 0) {
                    pEdges.toArray(edges);
                    Arrays.sort(edges, 0, pEdges.size(), mc);

                    for (int xndex = pEdges.size() - 1; xndex >= 0; --xndex) {
                        e1 = edges[xndex];
                        double val = layout.getEdgePath(e1).start().y;

                        if (val != pval) {
                            pval = val;
                            irank += rVal;
                        }
                        secondaryRanks[e1.index()] = irank;
                    }
                }

                pval = -Double.MAX_VALUE;
                irank = 0;
                // The west out-edges are walked forward through the descending sort, so the
                // highest start y gets the lowest rank, again the reverse of the in-edge west
                // case.
                if (nEdges.size() > 0) {
                    nEdges.toArray(edges);
                    Arrays.sort(edges, 0, nEdges.size(), mc);

                    for (int yndex = 0; yndex < nEdges.size(); yndex++) {
                        e1 = edges[yndex];
                        double val = layout.getEdgePath(e1).start().y;

                        if (val != pval) {
                            pval = val;
                            irank += rVal;
                        }
                        secondaryRanks[e1.index()] = irank;
                    }
                }

                pval = -Double.MAX_VALUE;
                irank = 0;
                // bmc sorts by start x in descending order, and the backward walk gives the
                // smallest start x the lowest rank, the same direction as the in-edge neutral
                // case.
                if (zEdges.size() > 0) {
                    zEdges.toArray(edges);
                    Arrays.sort(edges, 0, zEdges.size(), bmc);

                    for (int yndex = zEdges.size() - 1; yndex >= 0; --yndex) {
                        e1 = edges[yndex];
                        double val = layout.getEdgePath(e1).start().x;

                        if (val != pval) {
                            pval = val;
                            irank += rVal;
                        }
                        secondaryRanks[e1.index()] = irank;
                    }
                }

                // slot counts positions within the current layer and starts again at 0 for each
                // layer.
                node = node.next();
                ++slot;
            }
        }

        // Any arrays allocated above are passed on, so the returned comparators hold and read
        // them.
        return fromArrays(
            slots,
            indices,
            primaryModes,
            primaryRanks,
            secondaryModes,
            secondaryRanks,
            modeKind,
            rankKind
        );
    }

    /**
     * Wraps comparators supplied by the caller without inspecting them. This method takes both
     * mode comparators first and then both rank comparators, while the constructor takes mode and
     * rank for each side in turn. The call below reorders them, and callers must follow this
     * method's order, not the constructor's.
     */
    public static EdgeOrder fromComparators(
        int[] slots,
        Comparator slotComparator,
        Comparator indexComparator,
        Comparator primaryModeComparator,
        Comparator secondaryModeComparator,
        Comparator primaryRankComparator,
        Comparator secondaryRankComparator
    ) {
        return new EdgeOrder(
            slots,
            slotComparator,
            indexComparator,
            primaryModeComparator,
            primaryRankComparator,
            secondaryModeComparator,
            secondaryRankComparator
        );
    }

    /**
     * Stores references only. Every accessor reads these fields anew each time it builds a
     * composite.
     */
    private EdgeOrder(
        int[] slots,
        Comparator slotComparator,
        Comparator indexComparator,
        Comparator primaryModeComparator,
        Comparator primaryRankComparator,
        Comparator secondaryModeComparator,
        Comparator secondaryRankComparator
    ) {
        this.slotComparator          = slotComparator;
        this.slots                   = slots;
        this.indexComparator         = indexComparator;
        this.primaryModeComparator   = primaryModeComparator;
        this.secondaryModeComparator = secondaryModeComparator;
        this.primaryRankComparator   = primaryRankComparator;
        this.secondaryRankComparator = secondaryRankComparator;
    }

    /**
     * With pairOnTail true, edges are ordered by their target nodes, and edges into the same
     * target are split by primary mode and then primary rank. With false, edges are ordered by
     * source nodes and split by the secondary mode and rank.
     */
    public Comparator edgeComparator(boolean pairOnTail) {
        if (pairOnTail) {
            return new SameSlotTieComparator(
                slots,
                indexComparator,
                primaryModeComparator,
                primaryRankComparator
            );
        }
        else {
            return new SameSlotComparator(
                slots,
                indexComparator,
                secondaryModeComparator,
                secondaryRankComparator
            );
        }
    }

    /**
     * With ascending true, primary mode and then primary rank are compared first, and only ties go
     * on to source positions with the secondary pair breaking later ties. With false, the
     * secondary pair comes first, followed by target positions with the primary pair as later
     * tie-breakers.
     */
    public Comparator nodeComparator(boolean ascending) {
        if (ascending) {
            return new BackwardPairTieComparator(
                slots,
                slotComparator,
                indexComparator,
                primaryModeComparator,
                primaryRankComparator,
                secondaryModeComparator,
                secondaryRankComparator
            );
        }
        else {
            return new ForwardPairTieComparator(
                slots,
                slotComparator,
                indexComparator,
                secondaryModeComparator,
                secondaryRankComparator,
                primaryModeComparator,
                primaryRankComparator
            );
        }
    }

    /**
     * This uses the same argument pairing as nodeComparator but has no leading mode or rank check,
     * so positions decide first. The row and column comparators are used only between linked edges
     * when both nodes have negative slots.
     */
    public Comparator spanComparator(boolean ascending) {
        if (ascending) {
            return new BackwardPairComparator(
                slots,
                slotComparator,
                indexComparator,
                primaryModeComparator,
                primaryRankComparator,
                secondaryModeComparator,
                secondaryRankComparator
            );
        }
        else {
            return new ForwardPairComparator(
                slots,
                slotComparator,
                indexComparator,
                secondaryModeComparator,
                secondaryRankComparator,
                primaryModeComparator,
                primaryRankComparator
            );
        }
    }

    /**
     * Scores each edge from its source side and compares the scores. The score is recomputed from
     * the current layout and assignment on every compare call.
     */
    static final class WeightedComparator implements Comparator {

        private final EdgeClassifier assignment;
        private final Layering levels;
        private final Graph2 layout;

        public WeightedComparator(
            Graph2 layout,
            Layering levels,
            EdgeClassifier assignment
        ) {
            this.layout = layout;
            this.assignment = assignment;
            this.levels = levels;
        }

        /**
         * The score is the source node's position() plus an offset taken from the start point of
         * the edge path. sides() of 4 gives 0.3 + y/10000, sides() of 8 gives -0.3 - y/10000, and
         * anything else gives x/10000. For example, position 2, sides 4 and start y 500 give 2 +
         * 0.3 + 0.05 = 2.35. The offset stays inside (-1, 1) only while |x| < 10000 and |y| <
         * 7000.
         */
        private final float scoreOf(Edge2 edge) {
            PortConstraint port = assignment.getInfo(edge).getSourcePort();
            float score;
            Point3 metrics = layout.getEdgePath(edge).start();

            if (port == null || port.sides() == 0) {
                score = (float)(metrics.x / 10000.0);
            }
            else {
                switch (port.sides()) {
                default:
                    score = (float)(metrics.x / 10000.0);
                    break;

                case 4:
                    score = 0.3f + (float)(metrics.y / 10000.0);
                    break;

                case 8:
                    score = -0.3f - (float)(metrics.y / 10000.0);
                    break;
                }
            }

            score += assignment.getInfo(edge.source()).position();

            return score;
        }

        public int compare(Object o1, Object o2) {
            Edge2 e1 = (Edge2)o1;
            Edge2 e2 = (Edge2)o2;

            float s1 = scoreOf(e1);
            float s2 = scoreOf(e2);

            // The float difference is reduced to its sign, so a gap such as 0.05 yields -1 or 1
            // rather than being truncated to 0 by an int cast. If either score is NaN, both tests
            // fail and the result is 0.
            float delta = s1 - s2;

            return delta < 0f ? -1 : delta > 0f ? 1 : 0;
        }
    }

    /**
     * Scores are filled only for edges reached through the out-edges of nodes in the layering; any
     * other edge index keeps score 0. The array is indexed by edge.index(), so edgeSlots() must
     * cover every index.
     */
    static final class PrecomputedWeightedComparator implements Comparator {
        /**
         * Indexed by edge index and filled once, in the constructor. Layout or assignment changes
         * made after construction are never seen.
         */
        private final float[] scores;

        public PrecomputedWeightedComparator(
            Graph2 layout,
            Layering levels,
            EdgeClassifier assignment
        ) {
            // Uses the same offset formula as WeightedComparator.scoreOf, but the base is yndex,
            // the node's position in its layer's node list, rather than the assignment's
            // position(). For example, the third node (yndex 2) with sides 8 and start y 1000
            // scores 2 - 0.3 - 0.1 = 1.6.
            scores = new float[layout.edgeCount()];

            for (int index = 0; index < levels.layerCount(); ++index) {
                Layer layer = levels.layerAt(index);
                int yndex = 0;
                ListNode node = layer.getNodes().firstNode();

                while (node != null) {

                    for (Edge2 edge = ((Node2)node.value()).firstOutEdge();
                        edge != null;
                        edge = edge.nextOutEdge()) {

                        float score;
                        PortConstraint port = assignment.getInfo(edge).getSourcePort();
                        Point3 metrics = layout.getEdgePath(edge).start();

                        if (port == null || port.sides() == 0) {
                            score = (float)(metrics.x / 10000.0);
                        }
                        else {
                            switch (port.sides()) {
                            default:
                                score = (float)(metrics.x / 10000.0);
                                break;
                            case 4:
                                score = 0.3f + (float)(metrics.y / 10000.0);
                                break;
                            case 8:
                                score = -0.3f - (float)(metrics.y / 10000.0);
                                break;
                            }
                        }

                        scores[edge.index()] = yndex + score;
                    }

                    node = node.next();
                    ++yndex;
                }
            }
        }

        public int compare(Object o1, Object o2) {
            Edge2 e1 = (Edge2)o1;
            Edge2 e2 = (Edge2)o2;

            // Only the precomputed entries are read, so edges from different layers whose nodes
            // share a position can compare close to or equal to each other.
            float delta = scores[e1.index()] - scores[e2.index()];

            return delta < 0f ? -1 : delta > 0f ? 1 : 0;
        }
    }

    /**
     * The target-side counterpart of WeightedComparator: it reads the target port, the end of the
     * edge path and the target's position(). The score is recomputed on every compare call.
     */
    static final class ReverseWeightedComparator implements Comparator {

        private final EdgeClassifier assignment;
        private final Graph2 layout;
        private final Layering levels;

        public ReverseWeightedComparator(
            Graph2 layout,
            Layering levels,
            EdgeClassifier assignment
        ) {
            this.layout = layout;
            this.assignment = assignment;
            this.levels = levels;
        }

        /**
         * The sign of the y term is flipped compared with the source-side score. For example,
         * position 1 and end y 1000 give 1 + 0.3 - 0.1 = 1.2 with sides 4, and 1 - 0.3 + 0.1 = 0.8
         * with sides 8. Any other sides value, or a null port, gives position + x/10000.
         */
        private final float scoreOf(Edge2 edge) {
            PortConstraint port = assignment.getInfo(edge).getTargetPort();
            float score;
            Point3 metrics = layout.getEdgePath(edge).end();

            if (port == null || port.sides() == 0) {
                score = (float)(metrics.x / 10000.0);
            }
            else {
                switch (port.sides()) {
                default:
                    score = (float)(metrics.x / 10000.0);
                    break;

                case 4:
                    score = 0.3f - (float)(metrics.y / 10000.0);
                    break;

                case 8:
                    score = -0.3f + (float)(metrics.y / 10000.0);
                    break;
                }
            }

            score += assignment.getInfo(edge.target()).position();

            return score;
        }

        public int compare(Object o1, Object o2) {
            Edge2 e1 = (Edge2)o1;
            Edge2 e2 = (Edge2)o2;

            float s1 = scoreOf(e1);
            float s2 = scoreOf(e2);

            // Only the sign of the difference is kept, as in WeightedComparator, so fractional
            // gaps still order the edges.
            float delta = s1 - s2;

            return delta < 0f ? -1 : delta > 0f ? 1: 0;
        }
    }

    /**
     * Scores edges reached through the in-edges by the target's position in its layer; edges not
     * reached this way keep score 0.
     */
    static final class PrecomputedReverseComparator implements Comparator {
        private final float[] scores;

        public PrecomputedReverseComparator(
            Graph2 layout,
            Layering levels,
            EdgeClassifier assignment
        ) {
            // Uses the flipped y term of ReverseWeightedComparator with yndex as the base. Each
            // edge's score is written under edge.index() while its target node is visited.
            scores = new float[layout.edgeCount()];

            for (int index = 0; index < levels.layerCount(); ++index) {
                Layer layer = levels.layerAt(index);
                int yndex = 0;
                ListNode node = layer.getNodes().firstNode();

                while (node != null) {

                    for (Edge2 edge = ((Node2)node.value()).firstInEdge();
                         edge != null;
                         edge = edge.nextInEdge()
                    ) {
                        float score;
                        PortConstraint port = assignment.getInfo(edge).getTargetPort();
                        Point3 metrics = layout.getEdgePath(edge).end();

                        if (port == null || port.sides() == 0) {
                            score = (float)(metrics.x / 10000.0);
                        }
                        else {
                            switch (port.sides()) {
                            default:
                                score = (float)(metrics.x / 10000.0);
                                break;
                            case 4:
                                score = 0.3f - (float)(metrics.y / 10000.0);
                                break;
                            case 8:
                                score = -0.3f + (float)(metrics.y / 10000.0);
                                break;
                            }
                        }

                        scores[edge.index()] = yndex + score;
                    }

                    node = node.next();
                    ++yndex;
                }
            }
        }

        public int compare(Object o1, Object o2) {
            Edge2 e1 = (Edge2)o1;
            Edge2 e2 = (Edge2)o2;

            float delta = scores[e1.index()] - scores[e2.index()];

            return delta < 0f ? -1 : delta > 0f ? 1 : 0;
        }
    }

    /**
     * nodeSide chooses the end (true) or the start (false) of the edge path, and boundSide chooses
     * x (true) or y (false). The result is in descending order of the chosen coordinate, because
     * the difference is taken as e2 minus e1.
     */
    static final class MetricComparator implements Comparator {
        boolean nodeSide, boundSide;
        Graph2 layout;

        MetricComparator(Graph2 layout,
            boolean nodeSide,
            boolean boundSide) {
            this.nodeSide = nodeSide;
            this.layout = layout;
            this.boundSide = boundSide;
        }

        public int compare(Object o1, Object o2) {
            Edge2 e1 = (Edge2)o1;
            Edge2 e2 = (Edge2)o2;
            double delta;

            if (nodeSide) {
                if (boundSide) {
                    delta = layout.getEdgePath(e2).end().x - layout.getEdgePath(e1).end().x;
                }
                else {
                    delta = layout.getEdgePath(e2).end().y - layout.getEdgePath(e1).end().y;
                }
            }
            else {
                if (boundSide) {
                    delta = layout.getEdgePath(e2).start().x -layout.getEdgePath(e1).start().x;
                }
                else {
                    delta = layout.getEdgePath(e2).start().y - layout.getEdgePath(e1).start().y;
                }
            }

            // Equal coordinates compare 0 and, once sorted, sit next to each other, which lets
            // fromLayout give them a single rank.
            return delta > 0 ? 1 : delta < 0 ? -1 : 0;
        }
    }

    /**
     * After decoding, a stored -1 becomes slot 0 and a stored -3 becomes slot 2. A node stored
     * negatively therefore compares equal to one stored with the decoded value.
     */
    static final class SlotComparator implements Comparator {
        final int[] slots;

        SlotComparator(int[] slots) {
            this.slots = slots;
        }

        public int compare(Object o1, Object o2) {
            Node2 n1 = (Node2)o1;
            Node2 n2 = (Node2)o2;

            int s1 = slots[n1.index()];
            int s2 = slots[n2.index()];

            // Negative slots are stored as -(slot + 1).
            if (s1 < 0) s1 = -(s1+1);
            if (s2 < 0) s2 = -(s2+1);

            return s1 - s2;
        }
    }

    /**
     * Positive ranks come before every non-positive rank and ascend among themselves, while any
     * two non-positive ranks compare equal. For example, ranks 6, 0 and 3 sort as 3, 6, 0.
     */
    static final class PositiveFirstComparator implements Comparator {
        final int[] ranks;

        PositiveFirstComparator(int[] ranks) {
            this.ranks = ranks;
        }

        public int compare(Object o1, Object o2) {
            Edge2 n1 = (Edge2)o1;
            Edge2 n2 = (Edge2)o2;

            int s1 = ranks[n1.index()];
            int s2 = ranks[n2.index()];

            if (s1 > 0) {
                if (s2 > 0) {
                    return s1 - s2;
                }
                else {
                    return -1;
                }
            }
            else if (s2 > 0) {
                return 1;
            }
            else {
                return 0;
            }
        }
    }

    /**
     * Non-positive ranks come first and all compare equal to one another, and positive ranks
     * follow in ascending order. For example, ranks 6, 0 and 3 sort as 0, 3, 6, and ranks -1 and 0
     * compare 0.
     */
    static final class PositiveLastComparator implements Comparator {
        final int[] ranks;

        PositiveLastComparator(int[] ranks) {
            this.ranks = ranks;
        }

        public int compare(Object o1, Object o2) {
            Edge2 n1 = (Edge2)o1;
            Edge2 n2 = (Edge2)o2;

            int s1 = ranks[n1.index()];
            int s2 = ranks[n2.index()];

            if (s1 > 0) {
                if (s2 > 0) {
                    return s1 - s2;
                }
                else {
                    return 1;
                }
            }
            else if (s2 > 0) {
                return -1;
            }
            else {
                return 0;
            }
        }
    }

    /**
     * For example, ranks 6 and 3 give 3, ranks 6 and 0 give 0, and ranks 0 and -1 give 0.
     */
    static final class PositiveOnlyComparator implements Comparator {
        final int[] ranks;
        PositiveOnlyComparator(int[] ranks) {
            this.ranks = ranks;
        }

        public int compare(Object o1, Object o2) {
            Edge2 n1 = (Edge2)o1;
            Edge2 n2 = (Edge2)o2;

            int s1 = ranks[n1.index()];
            int s2 = ranks[n2.index()];

            if (s1 > 0 && s2 > 0) {
                return s1 - s2;
            }
            else {
                return 0;
            }
        }
    }

    /**
     * UNSET on either side is replaced by 0 before subtracting. UNSET against POSITIVE gives 0 - 1
     * = -1, against NEGATIVE gives 1, against NEUTRAL gives 0, and two UNSET modes give 0.
     */
    static final class ZeroSentinelComparator implements Comparator {
        final byte[] modes;

        ZeroSentinelComparator(byte[] modes) {
            this.modes = modes;
        }

        public int compare(Object o1, Object o2) {
            Edge2 n1 = (Edge2)o1;
            Edge2 n2 = (Edge2)o2;

            byte s1 = modes[n1.index()];
            byte s2 = modes[n2.index()];

            if (s1 == EdgeOrder.UNSET) {
                if (s2 == EdgeOrder.UNSET) return 0;
                else return 0 - s2;
            }
            else if (s2 == EdgeOrder.UNSET) {
                return s1 - 0;
            }
            else {
                return s1 - s2;
            }
        }
    }

    /**
     * Set modes are compared by their difference, which gives NEGATIVE < NEUTRAL < POSITIVE <
     * UNSET. Two UNSET modes compare equal.
     */
    static final class SentinelLastComparator implements Comparator {
        final byte[] modes;

        SentinelLastComparator(byte[] modes) {
            this.modes = modes;
        }

        public int compare(Object o1, Object o2) {
            Edge2 n1 = (Edge2)o1;
            Edge2 n2 = (Edge2)o2;

            byte s1 = modes[n1.index()];
            byte s2 = modes[n2.index()];

            if (s1 == EdgeOrder.UNSET) {
                if (s2 == EdgeOrder.UNSET) return 0;
                else return 1;
            }
            else if (s2 == EdgeOrder.UNSET) {
                return -1;
            }
            else {
                return s1 - s2;
            }
        }
    }

    /**
     * This gives UNSET < NEGATIVE < NEUTRAL < POSITIVE, and two UNSET modes compare equal.
     */
    static final class SentinelFirstComparator implements Comparator {
        final byte[] modes;

        SentinelFirstComparator(byte[] modes) {
            this.modes = modes;
        }

        public int compare(Object o1, Object o2) {
            Edge2 n1 = (Edge2)o1;
            Edge2 n2 = (Edge2)o2;

            byte s1 = modes[n1.index()];
            byte s2 = modes[n2.index()];

            if (s1 == EdgeOrder.UNSET) {
                if (s2 == EdgeOrder.UNSET) return 0;
                else return -1;
            }
            else if (s2 == EdgeOrder.UNSET) {
                return 1;
            }
            else {
                return s1 - s2;
            }
        }
    }

    /**
     * Any pair with UNSET on either side returns 0 before subtracting. Set modes differ by up to
     * 2, so NEGATIVE against POSITIVE gives -2.
     */
    static final class SentinelSkippingComparator implements Comparator {
        final byte[] modes;

        SentinelSkippingComparator(byte[] modes) {
            this.modes = modes;
        }

        public int compare(Object o1, Object o2) {
            Edge2 n1 = (Edge2)o1;
            Edge2 n2 = (Edge2)o2;

            byte s1 = modes[n1.index()];
            byte s2 = modes[n2.index()];

            if (s1 == EdgeOrder.UNSET || s2 == EdgeOrder.UNSET) {
                return 0;
            }
            else {
                return s1 - s2;
            }
        }
    }

    /**
     * Subtracts the array entries stored under the two node indices. fromArrays passes its indices
     * array here, so for fromLayout output this is the position within the layer. Nodes in
     * different layers that share a position compare equal.
     */
    static final class IndexComparator implements Comparator {
        final int[] slots;

        IndexComparator(int[] slots) {
            this.slots = slots;
        }

        public int compare(Object o1, Object o2) {
            Node2 n1 = (Node2)o1;
            Node2 n2 = (Node2)o2;

            return slots[n1.index()] - slots[n2.index()];
        }
    }

    /**
     * Orders edges by their targets. A target with a negative slot is not compared directly.
     * Instead the next in-edge of that target, or its first in-edge when there is no next one, supplies
     * the far node through its source.
     */
    static final class ForwardPairComparator implements Comparator {

        private final Comparator slotComparator;
        private final Comparator posComparator;
        private final Comparator rowComparator;
        private final Comparator columnComparator;
        private final Comparator lastComparator;
        private final Comparator finalComparator;
        /**
         * Only the sign of an entry is read here, to decide whether a target is compared directly
         * or resolved to a far node.
         */
        private final int[] slots;

        ForwardPairComparator(
            int[] slots,
            Comparator slotComparator,
            Comparator posComparator,
            Comparator rowComparator,
            Comparator columnComparator,
            Comparator lastComparator,
            Comparator finalComparator
        ) {
            this.slots = slots;
            this.slotComparator = slotComparator;
            this.posComparator = posComparator;
            this.rowComparator = rowComparator;
            this.columnComparator = columnComparator;
            this.finalComparator = finalComparator;
            this.lastComparator = lastComparator;
        }

        /**
         * n1 and n2 are the sources and m1 and m2 the targets. Which branch runs depends on
         * whether each target's slot is negative, and every branch returns.
         */
        public int compare(Object o1, Object o2) {
            Edge2 e1 = (Edge2)o1;
            Edge2 e2 = (Edge2)o2;

            Node2 n1 = e1.source();
            Node2 n2 = e2.source();
            Node2 m1 = e1.target();
            Node2 m2 = e2.target();
            int c,d;

            if (slots[m1.index()] < 0) {
                // Wraps to the target's first in-edge at the end of its list. If e1 is the
                // target's only in-edge, link1 is e1 itself and end1 equals n1.
                Edge2 link1 = e1.nextInEdge() == null ? e1.target().firstInEdge() : e1.nextInEdge();
                Node2 end1 = link1.source();

                if (slots[m2.index()] < 0) {
                    Edge2 link2 = e2.nextInEdge() == null ? e2.target().firstInEdge() : e2.nextInEdge();
                    Node2 end2 = link2.source();
                    // c compares e1's source with its far node, and d does the same for e2.
                    c = posComparator.compare(n1, end1);
                    d = posComparator.compare(n2, end2);

                    // When the two edges lie on opposite sides, the result follows e1's side: c =
                    // -1 with d = 1 returns 1, and c = 0 with d = -1 returns -1. Every other sign
                    // pair falls through.
                    if (c < 0) {
                        if (d > 0) return 1;
                    }
                    else {
                        if (d < 0) return -1;
                    }

                    // The arguments are reversed, so with the index comparator the edge whose far
                    // node has the larger position sorts first. Ties then go to the row and column
                    // comparators on the linked edges, again reversed.
                    d = posComparator.compare(end2, end1);
                    if (d == 0) {
                        d = rowComparator.compare(link2, link1);
                        if (d == 0) {
                            d = columnComparator.compare(link2, link1);
                            if (d == 0) {
                                // The target index difference is multiplied by c, so its direction
                                // depends on e1's side, and the result is 0 whenever c is 0.
                                return (m1.index() - m2.index()) * c;
                            }
                            else {
                                return d;
                            }
                        }
                        else {
                            return d;
                        }
                    }
                    else {
                        return d;
                    }
                }
                else {
                    // Only e1's target is negative: the result compares e1's far node with its own
                    // source and does not look at e2.
                    return posComparator.compare(end1, n1);
                }
            }
            else {
                if (slots[m2.index()] < 0) {
                    // Only e2's target is negative: m2 is reused to hold e2's far node, and the
                    // result compares e2's source with it without looking at e1.
                    m2 = e2.nextInEdge() == null ? e2.target().firstInEdge().source() : e2.nextInEdge().source();
                    return posComparator.compare(n2, m2);
                }
                else {
                    // Neither target is negative: target position decides first, then
                    // lastComparator, then finalComparator on the two edges, and the edge index
                    // difference is the last tie-break.
                    c = posComparator.compare(m1, m2);
                    if (c == 0) {
                        c = lastComparator.compare(e1, e2);
                        if (c == 0) {
                            d = finalComparator.compare(e1, e2);
                            if (d == 0) {
                                return e1.index() - e2.index();
                            }
                            else return d;
                        }
                        else return c;
                    }
                    else return c;
                }
            }
        }
    }

    /**
     * Same ordering as ForwardPairComparator, except that rowComparator and then columnComparator
     * are applied to the two edges first. The target-based logic runs only when both return 0.
     */
    static final class ForwardPairTieComparator implements Comparator {

        private final Comparator slotComparator;
        private final Comparator posComparator;
        private final Comparator rowComparator;
        private final Comparator columnComparator;
        private final Comparator lastComparator;
        private final Comparator finalComparator;
        private final int[] slots;

        ForwardPairTieComparator(
            int[] slots,
            Comparator slotComparator,
            Comparator posComparator,
            Comparator rowComparator,
            Comparator columnComparator,
            Comparator lastComparator,
            Comparator finalComparator
        ) {
            this.slots = slots;
            this.slotComparator = slotComparator;
            this.posComparator = posComparator;
            this.rowComparator = rowComparator;
            this.columnComparator = columnComparator;
            this.finalComparator = finalComparator;
            this.lastComparator = lastComparator;
        }

        public int compare(Object o1, Object o2) {
            Edge2 e1 = (Edge2)o1;
            Edge2 e2 = (Edge2)o2;

            Node2 n1 = e1.source();
            Node2 n2 = e2.source();
            int c, d;

            c = rowComparator.compare(e1, e2);

            if (c == 0) {

                d = columnComparator.compare(e1, e2);

                if (d == 0) {
                    Node2 m1 = e1.target();
                    Node2 m2 = e2.target();

                    // From here on the steps match ForwardPairComparator.compare, with n1 and n2
                    // as sources and each negative target resolved through its next or first
                    // in-edge.
                    if (slots[m1.index()] < 0) {
                        Edge2 link1 = e1.nextInEdge() == null ? e1.target().firstInEdge() : e1.nextInEdge();
                        Node2 end1 = link1.source();

                        if (slots[m2.index()] < 0) {
                            Edge2 link2 = e2.nextInEdge() == null ? e2.target().firstInEdge() : e2.nextInEdge();
                            Node2 end2 = link2.source();
                            c = posComparator.compare(n1, end1);
                            d = posComparator.compare(n2, end2);

                            if (c < 0) {
                                if (d > 0) return 1;
                            }
                            else {
                                if (d < 0) return -1;
                            }

                            d = posComparator.compare(end2, end1);
                            if (d == 0) {
                                d = rowComparator.compare(link2, link1);
                                if (d == 0) {
                                    d = columnComparator.compare(link2, link1);
                                    if (d == 0) {
                                        return (m1.index() - m2.index()) * c;
                                    }
                                    else {
                                        return d;
                                    }
                                }
                                else {
                                    return d;
                                }
                            }
                            else {
                                return d;
                            }
                        }
                        else {
                            return posComparator.compare(end1, n1);
                        }
                    }
                    else {
                        if (slots[m2.index()] < 0) {
                            m2 = e2.nextInEdge() == null ? e2.target().firstInEdge().source() : e2.nextInEdge().source();
                            return posComparator.compare(n2, m2);
                        }
                        else {
                            c = posComparator.compare(m1, m2);
                            if (c == 0) {
                                c = lastComparator.compare(e1, e2);
                                if (c == 0) {
                                    d = finalComparator.compare(e1, e2);
                                    if (d == 0) {
                                        return e1.index() - e2.index();
                                    }
                                    else return d;
                                }
                                else return c;
                            }
                            else return c;
                        }
                    }
                }

                // Reached only when columnComparator returned a nonzero d, which becomes the
                // result.
                return d;
            }

            // Reached only when rowComparator returned a nonzero c.
            return c;
        }
    }

    /**
     * Orders edges by source. Edges that share a source are ordered by tieComparator and then
     * finalComparator only, which can leave distinct edges equal. A source with a negative slot is
     * replaced by the far end: the target of the next out-edge of that source, or of its first out-edge
     * when there is no next one.
     */
    static final class SameSlotComparator implements Comparator {

        final Comparator posComparator;
        final Comparator tieComparator;
        final Comparator finalComparator;
        final int[] slots;

        SameSlotComparator(
            int[] slots,
            Comparator posComparator,
            Comparator tieComparator,
            Comparator finalComparator
        ) {
            this.slots = slots;
            this.posComparator = posComparator;
            this.tieComparator  = tieComparator;
            this.finalComparator = finalComparator;
        }

        public int compare(Object o1, Object o2) {
            Edge2 e1 = (Edge2)o1;
            Edge2 e2 = (Edge2)o2;

            Node2 n1 = e1.source();
            Node2 n2 = e2.source();
            Node2 m1 = e1.target();
            Node2 m2 = e2.target();
            int c,d;

            // n1 == n2 tests identity, so edges from one source skip all slot handling even when
            // that source's slot is negative, and never fall back to positions or the edge index.
            if (n1 == n2) {
                c = tieComparator.compare(e1, e2);
                if (c == 0) {
                    return finalComparator.compare(e1, e2);
                }
                else return c;
            }

            if (slots[n1.index()] < 0) {
                // Wraps to the source's first out-edge at the end of its list. If e1 is the
                // source's only out-edge, link1 is e1 and end1 is m1, so c is 0 under the index
                // comparator.
                Edge2 link1 = e1.nextOutEdge() == null ? e1.source().firstOutEdge() : e1.nextOutEdge();
                Node2 end1 = link1.target();

                if (slots[n2.index()] < 0) {
                    Edge2 link2 = e2.nextOutEdge() == null ? e2.source().firstOutEdge() : e2.nextOutEdge();
                    Node2 end2 = link2.target();
                    // c compares e1's target with its far node, and d does the same for e2. The
                    // sign checks that follow split the edges that lie on opposite sides, exactly
                    // as in the pair comparators.
                    c = posComparator.compare(m1, end1);
                    d = posComparator.compare(m2, end2);

                    if (c < 0) {
                        if (d > 0) return 1;
                    }
                    else {
                        if (d < 0) return -1;
                    }

                    // Far nodes are compared with the arguments reversed, and the tie-breakers are
                    // applied to the linked edges in the same reversed order. The final fallback
                    // is the source index difference times c.
                    d = posComparator.compare(end2, end1);
                    if (d == 0) {

                        d = tieComparator.compare(link2, link1);
                        if (d == 0) {
                            d = finalComparator.compare(link2, link1);
                            if (d == 0) {
                                return (n1.index() - n2.index()) * c;
                            }
                            else {
                                return d;
                            }
                        }
                        else {
                            return d;
                        }
                    }
                    else {
                        return d;
                    }
                }
                else {
                    // Only e1's source is negative: e1's far node is compared with its own target,
                    // and e2 plays no part.
                    return posComparator.compare(end1, m1);
                }
            }
            else {
                if (slots[n2.index()] < 0) {
                    // Only e2's source is negative: m2 is overwritten with e2's far node and
                    // compared against e2's own target.
                    m2 = e2.nextOutEdge() == null ? e2.source().firstOutEdge().target() : e2.nextOutEdge().target();
                    return posComparator.compare(e2.target(), m2);
                }
                else {
                    // Neither source is negative: only source positions decide, so edges from
                    // distinct sources at equal positions compare 0.
                    return posComparator.compare(n1, n2);
                }
            }
        }
    }

    /**
     * The target-side mirror of SameSlotComparator. Edges that share a target go straight to
     * tieComparator and then finalComparator. A target with a negative slot is resolved through
     * its next in-edge, or its first in-edge, and that edge's source.
     */
    static final class SameSlotTieComparator implements Comparator {

        final int[] slots;
        final Comparator posComparator;
        final Comparator tieComparator;
        final Comparator finalComparator;

        SameSlotTieComparator(
            int[] slots,
            Comparator posComparator,
            Comparator tieComparator,
            Comparator finalComparator
        ) {
            this.slots = slots;
            this.posComparator = posComparator;
            this.tieComparator  = tieComparator;
            this.finalComparator = finalComparator;
        }

        public int compare(Object o1, Object o2) {
            Edge2 e1 = (Edge2)o1;
            Edge2 e2 = (Edge2)o2;

            Node2 n1 = e1.source();
            Node2 n2 = e2.source();
            Node2 m1 = e1.target();
            Node2 m2 = e2.target();
            int c,d;

            // m1 == m2 tests identity, and the branch is taken before any slot is read, so a
            // negative target slot does not matter here.
            if (m1 == m2) {
                c = tieComparator.compare(e1, e2);
                if (c == 0) {
                    return finalComparator.compare(e1, e2);
                }
                else return c;
            }

            if (slots[m1.index()] < 0) {
                Edge2 link1 = e1.nextInEdge() == null ? e1.target().firstInEdge() : e1.nextInEdge();
                Node2 end1 = link1.source();

                if (slots[m2.index()] < 0) {
                    Edge2 link2 = e2.nextInEdge() == null ? e2.target().firstInEdge() : e2.nextInEdge();
                    Node2 end2 = link2.source();
                    // c compares e1's source with its far node, and d does the same for e2. If e1
                    // is its target's only in-edge, end1 equals n1 and c is 0 under the index
                    // comparator.
                    c = posComparator.compare(n1, end1);
                    d = posComparator.compare(n2, end2);

                    if (c < 0) {
                        if (d > 0) return 1;
                    }
                    else {
                        if (d < 0) return -1;
                    }

                    // The edge whose far node has the larger position sorts first. Ties go to the
                    // linked edges' tie and final comparators, and then to the target index
                    // difference times c.
                    d = posComparator.compare(end2, end1);
                    if (d == 0) {
                        d = tieComparator.compare(link2, link1);
                        if (d == 0) {
                            d = finalComparator.compare(link2, link1);
                            if (d == 0) {
                                return (m1.index() - m2.index()) * c;
                            }
                            else {
                                return d;
                            }
                        }
                        else {
                            return d;
                        }
                    }
                    else {
                        return d;
                    }
                }
                else {
                    // Only e1's target is negative: e1's far node is compared with its own source.
                    return posComparator.compare(end1, n1);
                }
            }
            else {
                if (slots[m2.index()] < 0) {
                    // Only e2's target is negative: m2 is replaced by e2's far node, and e2's
                    // source is compared with it.
                    m2 = e2.nextInEdge() == null ? e2.target().firstInEdge().source() : e2.nextInEdge().source();
                    return posComparator.compare(e2.source(), m2);
                }
                else {
                    // Neither target is negative: only target positions decide, with no tie-break
                    // on the edges.
                    return posComparator.compare(m1, m2);
                }
            }
        }
    }

    /**
     * Mirror of ForwardPairComparator that compares sources and treats targets as the near ends. A
     * source with a negative slot is resolved through the next out-edge, or the first out-edge, and
     * that edge's target.
     */
    static final class BackwardPairComparator implements Comparator {

        private final Comparator slotComparator;
        private final Comparator posComparator;
        private final Comparator rowComparator;
        private final Comparator columnComparator;
        private final Comparator lastComparator;
        private final Comparator finalComparator;
        /**
         * As in ForwardPairComparator, only the sign of each entry is read.
         */
        private final int[] slots;

        BackwardPairComparator(
            int[] slots,
            Comparator slotComparator,
            Comparator posComparator,
            Comparator rowComparator,
            Comparator columnComparator,
            Comparator lastComparator,
            Comparator finalComparator
        ) {
            this.slots = slots;
            this.slotComparator = slotComparator;
            this.posComparator = posComparator;
            this.rowComparator = rowComparator;
            this.columnComparator = columnComparator;
            this.finalComparator = finalComparator;
            this.lastComparator = lastComparator;
        }

        public int compare(Object o1, Object o2) {
            Edge2 e1 = (Edge2)o1;
            Edge2 e2 = (Edge2)o2;
            // Here n holds the targets and m the sources, the reverse of the naming in
            // ForwardPairComparator.
            Node2 n1 = e1.target();
            Node2 n2 = e2.target();
            Node2 m1 = e1.source();
            Node2 m2 = e2.source();
            int c;

            if (slots[m1.index()] < 0) {
                // If e1 is its source's only out-edge, link1 is e1 and end1 equals n1, so c below
                // is 0 under the index comparator.
                Edge2 link1 = e1.nextOutEdge() == null ? e1.source().firstOutEdge() : e1.nextOutEdge();
                Node2 end1 = link1.target();

                if (slots[m2.index()] < 0) {
                    Edge2 link2 = e2.nextOutEdge() == null ? e2.source().firstOutEdge() : e2.nextOutEdge();
                    Node2 end2 = link2.target();
                    // c compares e1's target with its far node, and d does the same for e2. A pair
                    // of edges on opposite sides returns e1's side immediately, as in the forward
                    // case.
                    c = posComparator.compare(n1, end1);
                    int d = posComparator.compare(n2, end2);

                    if (c < 0) {
                        if (d > 0) return 1;
                    }
                    else {
                        if (d < 0) return -1;
                    }

                    // With the index comparator, the larger far-node position sorts first. The
                    // linked edges' row and column comparators follow, then the source index
                    // difference times c.
                    d = posComparator.compare(end2, end1);
                    if (d == 0) {
                        d = rowComparator.compare(link2, link1);
                        if (d == 0) {
                            d = columnComparator.compare(link2, link1);
                            if (d == 0) {
                                return (m1.index() - m2.index()) * c;
                            }
                            else {
                                return d;
                            }
                        }
                        else {
                            return d;
                        }
                    }
                    else {
                        return d;
                    }
                }
                else {
                    // Only e1's source is negative: e1's far node is compared with its own target,
                    // and e2 is not consulted.
                    return posComparator.compare(end1, n1);
                }
            }
            else {
                if (slots[m2.index()] < 0) {
                    // Only e2's source is negative: e2's target is compared with e2's far node.
                    Node2 end2 = e2.nextOutEdge() == null ? e2.source().firstOutEdge().target() : e2.nextOutEdge().target();
                    return posComparator.compare(n2, end2);
                }
                else {
                    // Neither source is negative: source position decides, then lastComparator and
                    // finalComparator on the edges, then the edge index difference.
                    c = posComparator.compare(m1, m2);
                    if (c == 0) {
                        int d = lastComparator.compare(e1, e2);
                        if (d == 0) {
                            int e = finalComparator.compare(e1, e2);
                            if (e == 0) {
                                return e1.index() - e2.index();
                            }
                            else return e;
                        }
                        else return d;
                    }
                    else return c;
                }
            }
        }
    }

    /**
     * BackwardPairComparator with rowComparator and then columnComparator applied to the two edges
     * first. The source-based ordering runs only when both return 0.
     */
    static final class BackwardPairTieComparator implements Comparator {

        private final Comparator slotComparator;
        private final Comparator posComparator;
        private final Comparator rowComparator;
        private final Comparator columnComparator;
        private final Comparator lastComparator;
        private final Comparator finalComparator;
        private final int[] slots;

        BackwardPairTieComparator(
            int[] slots,
            Comparator slotComparator,
            Comparator posComparator,
            Comparator rowComparator,
            Comparator columnComparator,
            Comparator lastComparator,
            Comparator finalComparator
        ) {
            this.slots = slots;
            this.slotComparator = slotComparator;
            this.posComparator = posComparator;
            this.rowComparator = rowComparator;
            this.columnComparator = columnComparator;
            this.finalComparator = finalComparator;
            this.lastComparator = lastComparator;
        }

        public int compare(Object o1, Object o2) {
            Edge2 e1 = (Edge2)o1;
            Edge2 e2 = (Edge2)o2;
            Node2 n1 = e1.target();
            Node2 n2 = e2.target();
            int c, d;

            c = rowComparator.compare(e1, e2);
            if (c == 0) {
                d = columnComparator.compare(e1, e2);
                if (d == 0) {
                    Node2 m1 = e1.source();
                    Node2 m2 = e2.source();

                    // The logic from here matches BackwardPairComparator.compare. Here e takes the
                    // role of d in the both-negative branch, and holds the finalComparator result
                    // in the last branch.
                    if (slots[m1.index()] < 0) {
                        Edge2 link1 = e1.nextOutEdge() == null ? e1.source().firstOutEdge() : e1.nextOutEdge();
                        Node2 end1 = link1.target();

                        if (slots[m2.index()] < 0) {
                            Edge2 link2 = e2.nextOutEdge() == null ? e2.source().firstOutEdge() : e2.nextOutEdge();
                            Node2 end2 = link2.target();
                            c = posComparator.compare(n1, end1);
                            int e = posComparator.compare(n2, end2);

                            if (c < 0) {
                                if (e > 0) return 1;
                            }
                            else {
                                if (e < 0) return -1;
                            }

                            e = posComparator.compare(end2, end1);
                            if (e == 0) {
                                e = rowComparator.compare(link2, link1);
                                if (e == 0) {
                                    e = columnComparator.compare(link2, link1);
                                    if (e == 0) {
                                        return (m1.index() - m2.index()) * c;
                                    }
                                    else {
                                        return e;
                                    }
                                }
                                else {
                                    return e;
                                }
                            }
                            else {
                                return e;
                            }
                        }
                        else {
                            return posComparator.compare(end1, n1);
                        }
                    }
                    else {
                        if (slots[m2.index()] < 0) {
                            Node2 end2 = e2.nextOutEdge() == null ? e2.source().firstOutEdge().target() : e2.nextOutEdge().target();
                            return posComparator.compare(n2, end2);
                        }
                        else {
                            c = posComparator.compare(m1, m2);
                            if (c == 0) {
                                d = lastComparator.compare(e1, e2);
                                if (d == 0) {
                                    int e = finalComparator.compare(e1, e2);
                                    if (e == 0) {
                                        return e1.index() - e2.index();
                                    }
                                    else return e;
                                }
                                else return d;
                            }
                            else return c;
                        }
                    }
                }

                // Reached only when columnComparator returned a nonzero d, and rowComparator's
                // nonzero c is returned on the else branch that follows.
                return d;
            }
            else return c;
        }
    }
}
