/*
 * Lays out a rooted tree in levels: each node's x comes from left and right subtree contours, and
 * its y comes from the tallest node on its level. doLayoutCore checks that the graph is a tree and
 * optionally sorts children. It then runs buildProfiles bottom-up, positionRoot and applyOffsets
 * top-down for x, and assignCoordinates for y, edge ports and bends, in that order, because bends
 * read x values set earlier. The graph, roots and profiles fields hold per-call state shared by
 * these recursive helpers. Edges collected by GraphDecomposer before layout are reversed, together
 * with their paths, afterwards.
 */
package layout.radial;

import app.graph.layout.AbstractLayouter;
import app.graph.layout.Bounds;
import app.graph.layout.GraphLayoutUtils;
import app.graph.layout.Graph2;
import app.graph.algo.GraphDecomposer;
import app.graph.model.BendCursor;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.InvalidGraphException;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.geom.Point3;

import java.util.Comparator;

/**
 * A layouter that arranges a tree in a top-down manner leaving little space
 * wasted.
 * <p>
 * Sibling order is computed by {@link #sortChildren()} so user is able to
 * control the placement.
 * <p>
 * Nodes are always at least {@link #getSiblingDistance()} apart and levels
 * are separated by {@link #getLevelDistance()}.
 */
class TreeLayouter2 extends AbstractLayouter {
    /**
     * Replaced on each doLayoutCore call; supplies the root, the depth and the leaf test used by
     * the helpers.
     */
    private TreeRoots roots;
    private Graph2 graph;

    private double siblingDistance = 20;
    private double levelDistance = 40;
    private Comparator childComparator = new PenaltyCalculator();

    /** Subtree profiles per node. */
    private IntNodeMap profiles;

    /**
     * Only ALIGN_TOP and ALIGN_BOTTOM change edge ports; ALIGN_CENTER and any other value leave
     * them as they are.
     */
    private int nodeAlignment = ALIGN_CENTER;
    /**
     * Only ROUTING_ORTHOGONAL adds bends; any other value adds none.
     */
    private int edgeRouting = ROUTING_STRAIGHT;

    public static final int ALIGN_CENTER = 0;
    public static final int ALIGN_TOP = 1;
    public static final int ALIGN_BOTTOM = 2;
    public static final int ROUTING_STRAIGHT = 0;
    public static final int ROUTING_ORTHOGONAL = 1;

    private static final boolean enabled = false;

    /**
     * Sets the comparator used to order the children of each node.
     */
    public void setChildComparator(Comparator childComparator) {
        // A null comparator turns sorting off and keeps each node's existing child order.
        this.childComparator = childComparator;
    }

    /**
     * Returns the comparator used to order the children of each node.
     */
    public Comparator getChildComparator() {
        return childComparator;
    }



    /**
     * Sets how nodes are aligned if their bounds differ.
     */
    public void setNodeAlignment(int nodeAlignment) {
        this.nodeAlignment = nodeAlignment;
    }

    /**
     * Returns how nodes are aligned if their bounds differ.
     */
    public int getNodeAlignment() {
        return nodeAlignment;
    }



    /**
     * Tells how the edges will be routed.
     */
    public void setEdgeRouting(int edgeRouting) {
        this.edgeRouting = edgeRouting;
    }

    /**
     * Returns how the edges will be routed.
     */
    public int getEdgeRouting() {
        return edgeRouting;
    }



    /**
     * Sets minimal distance between sibling nodes.
     */
    public void setSiblingDistance(double siblingDistance) {
        this.siblingDistance = siblingDistance;
    }

    /**
     * Returns minimal distance between sibling nodes.
     */
    public double getSiblingDistance() {
        return siblingDistance;
    }



    /**
     * Sets the vertical distance between parents and childs.
     */
    public void setLevelDistance(double levelDistance) {
        this.levelDistance = levelDistance;
    }

    /**
     * Returns the vertical distance between parents and childs.
     */
    public double getLevelDistance() {
        return levelDistance;
    }



    /**
     * doLayoutCore refuses any graph that this traversal-based test rejects.
     */
    public boolean canLayoutCore(final Graph2 graph) {
        return GraphDecomposer.isTreeByTraversal(graph);
    }

    /**
     * Lays out the given tree.
     *
     * @throws InvalidGraphException if the graph is not a tree
     */
    public void doLayoutCore(Graph2 graph) {
        if (!canLayoutCore(graph)) {
            throw new InvalidGraphException("Graph is not a tree");
        }

        // Collected before any edge is changed; after layout, each of these edges and its path are
        // reversed.
        EdgeList treeDetectedEdges = GraphDecomposer.collectEdgesFromRoot(graph);

        this.graph = graph;
        this.roots = new TreeRoots(graph);

        GraphLayoutUtils.resetAllEdges(graph);
        // A fresh map for each call holds every node's SubtreeProfile; it is disposed of at the
        // end of this method.
        profiles = graph.createNodeMap();

        // An empty graph has no root to start from, so all positioning passes are skipped.
        if (!graph.isEmpty()) {
            sortChildren();

            // Bottom-up: each node's profile needs its children's profiles first.
            buildProfiles(roots.getRoot());

            // Top-down x pass; it must come before assignCoordinates, whose orthogonal bends read
            // the x of the source and target points.
            positionRoot(roots);

            assignCoordinates(roots);
        }

        // Drains the list, reversing each collected edge and its path.
        while (!treeDetectedEdges.isEmpty()) {
            Edge2 e = treeDetectedEdges.removeFirst();
            GraphLayoutUtils.reversePath(graph.getEdgePath(e));
            graph.reverseEdge(e);
        }
        graph.disposeNodeMap(profiles);
    }

    /**
     * Gives the user an opportunity to specify ordering for the siblings by
     * sorting the children of each node using the given comparator.
     */
    private void sortChildren() {
        // Sorting runs before profiles are built, so the left-to-right merge in buildProfiles
        // meets the children in the comparator's order.
        if (childComparator != null) {
            for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
                c.node().sortOutEdges(childComparator);
            }
        }
    }


    private void computeLevelWidths(double[] width, int level, Node2 node) {
        width[level] = Math.max(width[level], graph.getHeight(node));
        for (NodeCursor c = node.successors(); c.ok(); c.next()) {
            computeLevelWidths(width, level + 1, c.node());
        }
    }

    /**
     * Sets the y of every node and, depending on the settings, edge ports and bends; x must
     * already be set.
     */
    private void assignCoordinates(final TreeRoots roots) {
        final DoublyLinkedList[] levels = buildLevels(roots);

        // widths[i] holds the largest node height on level i, which is that level's vertical
        // extent.
        double[] widths = new double[levels.length];
        for (int i = 0; i < levels.length; i++) {
            DoublyLinkedList level = levels[i];
            double maxwidth = 0;
            for (BendCursor c = level.cursor(); c.ok(); c.next()) {
                Node2 node = (Node2) c.current();
                maxwidth = Math.max(maxwidth, graph.getHeight(node));
            }
            widths[i] = maxwidth;
        }

        // Starting at -levelDistance puts the top of the first level at 0. Example: levelDistance
        // 40 and extents 30 and 20 give level 0 its bottom at 30 and centre at 15, and level 1 its
        // bottom at 90 and centre at 80, leaving a gap of 40.
        double depth = -levelDistance;
        for (int i = 0; i < levels.length; i++) {
            depth += levelDistance + widths[i];
            for (BendCursor c = levels[i].cursor(); c.ok(); c.next()) {
                Node2 node = (Node2) c.current();
                // Keeps x and centres the node vertically in its level's band.
                graph.setCenter(node, graph.getCenterX(node), depth - widths[i] / 2.0);
            }
        }

        // Ports are relative to the node centre: each source leaves from the middle of the side
        // facing the next level, and each target enters at the middle of the side facing its
        // parent.
        if (nodeAlignment == ALIGN_TOP) {
            for (EdgeCursor ps = graph.edges(); ps.ok(); ps.next()) {
                Edge2 p = ps.edge();
                Bounds src = graph.getNodeLayout(p.source());
                graph.setSourcePointRelative(p, new Point3(0.0, src.getHeight() / 2.0));

                Bounds tgt = graph.getNodeLayout(p.target());
                graph.setTargetPointRelative(p, new Point3(0.0, -tgt.getHeight() / 2.0));
            }

        } else if (nodeAlignment == ALIGN_BOTTOM) {
            for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
                Node2 node = c.node();
                if (node.outDegree() > 0) {
                    // Spreads a parent's out ports evenly across its width, one slot per child.
                    // Example: width 60 with 3 children gives unit 20 and x offsets -20, 0 and 20.
                    double unit = graph.getWidth(node) / node.outDegree();
                    double offset = -graph.getWidth(node) / 2.0 + unit / 2.0;
                    for (Edge2 p = node.firstOutEdge(); p != null; p = p.nextOutEdge()) {
                        graph.setSourcePointRelative(p, new Point3(offset, graph.getHeight(node) / 2.0));
                        graph.setTargetPointRelative(p, new Point3(0.0, -graph.getHeight(p.target()) / 2.0));

                        offset += unit;
                    }
                }
            }
        }

        if (edgeRouting == ROUTING_ORTHOGONAL) {
            double depth0 = 0;
            // prevCoord tracks the bottom of level i, and nextCoord below tracks the top of level
            // i+1.
            double prevCoord = widths[0];
            for (int i = 0; i < levels.length - 1; i++) {
                // A single child keeps offset 0 from buildProfiles, so it stands straight below
                // its parent.
                DoublyLinkedList level = levels[i];
                double nextCoord = prevCoord + levelDistance;
                for (BendCursor c = level.cursor(); c.ok(); c.next()) {
                    Node2 node = (Node2) c.current();

                    if (node.outDegree() > 1) { // one child edges are ok this way
                        for (EdgeCursor es = node.outEdges(); es.ok(); es.next()) {
                            DoublyLinkedList l = graph.getBends(es.edge());

                            // Two bends on one horizontal line, levelDistance/2.5 above the child
                            // level: first below the source point, then above the target point.
                            // Example: levelDistance 40 and a level 0 extent of 30 give nextCoord
                            // 70 and a bend y of 54.
                            l.add(new Point3(graph.getSourcePoint(es.edge()).getX(), nextCoord - levelDistance / 2.5));
                            l.add(new Point3(graph.getTargetPoint(es.edge()).getX(), nextCoord - levelDistance / 2.5));

                            graph.setBends(es.edge(), l);
                        }
                    }
                }
                // Steps past the extent of level i+1 to its bottom.
                prevCoord = nextCoord + widths[i + 1];
            }
        }
    }

    /**
     * One list per tree level, sized by roots.getDepth(); each list holds its level's nodes in the
     * order a preorder walk reaches them.
     */
    private DoublyLinkedList[] buildLevels(TreeRoots roots) {
        DoublyLinkedList[] levels = new DoublyLinkedList[roots.getDepth()];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = new DoublyLinkedList();
        }
        Node2 root = roots.getRoot();
        fillLevels(roots.getRoot(), 0, levels);
        return levels;
    }

    private void fillLevels(Node2 root, final int level, final DoublyLinkedList[] levels) {
        // The tree must be no deeper than roots.getDepth(), or levels[level] goes out of bounds.
        levels[level].addLast(root);
        for (NodeCursor c = root.successors(); c.ok(); c.next()) {
            fillLevels(c.node(), level + 1, levels);
        }
    }

    /**
     * Aligns the tree horizontal ordinates.
     */
    private void positionRoot(final TreeRoots roots) {
        Node2 root = roots.getRoot();
        // The root is pinned at x 0 and keeps its y; every other x is derived from it through
        // profile offsets.
        graph.setCenter(root, 0.0, graph.getCenterY(root));
        applyOffsets(root);
    }

    /**
     * Recursively aligns the children according to profile offsets.
     */
    private void applyOffsets(Node2 node) {
        for (NodeCursor c = node.successors(); c.ok(); c.next()) {
            Node2 child = c.node();
            SubtreeProfile p = (SubtreeProfile) profiles.get(child);
            // Preorder: the parent's x is final before the child adds its own profile offset to
            // it.
            graph.setCenter(child, graph.getCenterX(node) + p.offset, graph.getCenterY(child));
            applyOffsets(child);
        }
    }

    /**
     * Builds a recursive profile.
     */
    private void buildProfiles(final Node2 node) {
        // A leaf gets one segment per contour: half its width, at offset 0.
        if (roots.isLeaf(node)) {
            // leaf tree consist of single segments
            profiles.set(node, new SubtreeProfile(node));
            return;
        }

        // Children are merged left to right into one growing profile; its frame puts the first
        // child's centre at x 0.
        NodeCursor children = node.successors();

        // left subtree = N.1. profile
        Node2 oldSubTree, child = children.node();
        children.next();

        buildProfiles(child);
        SubtreeProfile lastSubprofile = (SubtreeProfile) profiles.get(child);
        // The new profile reuses the first child's contour lists instead of copying them, so later
        // edits to them also show up in that child's lists.
        SubtreeProfile profile = new SubtreeProfile(lastSubprofile.leftContour, lastSubprofile.rightContour, 0);

        // only a single child, add node half width and export
        if (!children.ok()) {
            // Single child: the parent's segment goes on top at offset 0, so the child sits
            // straight below and needs no centring.
            profile.leftContour.addFirst(new ProfileSegment(graph.getWidth(node) / 2.0, 0));
            profile.rightContour.addFirst(new ProfileSegment(graph.getWidth(node) / 2.0, 0));

            profiles.set(node, profile);
            return;
        }

        while (children.ok()) {
            // merge i.th profile to growing profile, align correctly
            oldSubTree = child;
            child = children.node();
            children.next();

            buildProfiles(child);
            lastSubprofile = (SubtreeProfile) profiles.get(child);

            // Walks both contours level by level in step: the growing profile's right side against
            // the new child's left side.
            BendCursor rightAnchors = profile.rightContour.cursor();
            BendCursor leftAnchors = lastSubprofile.leftContour.cursor();

            // Replaced on the first step, since every contour has at least one segment.
            double minOffset = Integer.MAX_VALUE;
            double leftSum = 0;
            double rightSum = 0;
            while (rightAnchors.ok() && leftAnchors.ok()) {
                ProfileSegment a = (ProfileSegment) rightAnchors.current();
                rightAnchors.next();

                ProfileSegment b = (ProfileSegment) leftAnchors.current();
                leftAnchors.next();

                // leftSum is the x of the existing right-edge node on this level in the first
                // child's frame; rightSum is the x of the new child's left-edge node relative to
                // the new child's own centre.
                leftSum += a.offset;
                rightSum += b.offset;

                // The gap between those two nodes if the new child sat at x 0; a negative value
                // means they overlap.
                double distance = rightSum - leftSum - a.halfWidth - b.halfWidth;
                minOffset = Math.min(minOffset, distance);
            }

            // The shift that makes the narrowest gap over the shared levels exactly
            // siblingDistance. Example: two leaves of width 20 give a distance of -20, so with
            // siblingDistance 20 the offset is 40 and their edges stand 20 apart.
            lastSubprofile.offset = siblingDistance - minOffset;
            // Moves rightSum into the shared frame: it becomes the x of the new child's left edge
            // on the deepest shared level.
            rightSum += lastSubprofile.offset;
            ProfileSegment firstAnchor = ((ProfileSegment) lastSubprofile.rightContour.getFirst());
            // Storing the child's offset in the top segment of its right contour puts that contour
            // into the shared frame, ready to become the profile's right side.
            firstAnchor.offset = lastSubprofile.offset;

            if (rightAnchors.ok() && !leftAnchors.ok()) {
                // The older subtrees reach deeper, so their deeper right-edge segments are spliced
                // onto the new child's right contour. The first spliced offset is rebased from the
                // old contour's node (leftSum) to the new contour's deepest node (sumOffsets); the
                // later ones are already relative to the segment above.
                double newOffset = leftSum - sumOffsets(lastSubprofile.rightContour);
                // right proile longer, splice left to neutralize offset
                while (rightAnchors.ok()) {
                    ProfileSegment a = (ProfileSegment) rightAnchors.current();
                    rightAnchors.next();
                    lastSubprofile.rightContour.addLast(new ProfileSegment(a.halfWidth, a.offset + newOffset));
                    newOffset = 0;
                }
            } else if (!rightAnchors.ok() && leftAnchors.ok()) {
                // left proile larger, splice left to neutralize offset
                double newOffset = rightSum - sumOffsets(profile.leftContour);
                while (leftAnchors.ok()) {
                    ProfileSegment a = (ProfileSegment) leftAnchors.current();
                    leftAnchors.next();
                    profile.leftContour.addLast(new ProfileSegment(a.halfWidth, a.offset + newOffset));
                    newOffset = 0;
                }
            }

            // The newest child now forms the right side; its list is shared, not copied.
            profile.rightContour = lastSubprofile.rightContour;
        }

        profiles.set(node, profile);

        // adjust rel to parent
        // center the parent above its children
        double offset = -lastSubprofile.offset / 2.0;
        for (NodeCursor children2 = node.successors(); children2.ok(); children2.next()) {
            Node2 childNode = children2.node();
            SubtreeProfile subProfile = (SubtreeProfile) profiles.get(childNode);
            subProfile.offset += offset;
            ((ProfileSegment) subProfile.rightContour.getFirst()).offset += offset;
            ((ProfileSegment) subProfile.leftContour.getFirst()).offset += offset;
        }

        // put node between both halfwidths
        profile.leftContour.addFirst(new ProfileSegment(graph.getWidth(node) / 2.0, 0));
        // With the parent's segment on top at offset 0, the children's top segments now hold their
        // x relative to the parent.
        profile.rightContour.addFirst(new ProfileSegment(graph.getWidth(node) / 2.0, 0));
    }

    /**
     * The sum of all offsets, which is the x of the deepest segment in the contour's frame.
     */
    private double sumOffsets(DoublyLinkedList anchors) {
        double offset = 0;
        for (BendCursor c = anchors.cursor(); c.ok(); c.next()) {
            ProfileSegment ma = (ProfileSegment) c.current();
            offset += ma.offset;
        }
        return offset;
    }


    /**
     * Per-node result of buildProfiles. offset is this subtree's centre relative to its parent's
     * centre and is read by applyOffsets. Each contour lists, from the subtree root down, one
     * segment per level for the outermost node on that side.
     */
    class SubtreeProfile {

        double offset;
        DoublyLinkedList leftContour;
        DoublyLinkedList rightContour;

        SubtreeProfile() {
            this(new DoublyLinkedList(), new DoublyLinkedList(), 0);
        }

        SubtreeProfile(final Node2 node) {
            this();

            // The two sides get separate segment objects, so editing one contour never changes the
            // other.
            ProfileSegment leftAnchor = new ProfileSegment(graph.getWidth(node) / 2.0, 0);
            leftContour.addFirst(leftAnchor);

            ProfileSegment rightAnchor = new ProfileSegment(graph.getWidth(node) / 2.0, 0);
            rightContour.addFirst(rightAnchor);
        }

        SubtreeProfile(final DoublyLinkedList leftContour, final DoublyLinkedList rightContour,
                       double offset) {
            this.leftContour = leftContour;
            this.rightContour = rightContour;
            this.offset = offset;
        }

        public String toString() {
            return "offset=" + offset;
        }
    }

    /**
     * halfWidth is half the width of the outermost node on its level; offset is that node's x
     * relative to the segment one level up, or, for a top segment, relative to the enclosing
     * frame.
     */
    class ProfileSegment {
        double halfWidth;
        double offset;

        ProfileSegment(double halfWidth, double offset) {
            this.halfWidth = halfWidth;
            this.offset = offset;
        }

        public String toString() {
            return "{offset:" + offset + " hw:" + halfWidth + "}";
        }
    }

}
