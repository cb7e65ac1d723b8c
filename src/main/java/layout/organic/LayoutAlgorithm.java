/*
 * Removes node overlaps after an optional core layout: each node's bounds become an integer
 * rectangle padded by half the minimal distance, the rectangles are moved, and their centers are
 * written back to the graph. The setters fix the core step, spacing and packing strategy before
 * doLayout runs. Rectangles move through packBelow, a contour sweep that only pushes them toward
 * larger y, in the order set by NodeComparator. Other directions come from mirroring y with flipY
 * or exchanging axes with swapAxes before packing, then undoing it. The per-run arrays nodes and
 * rectangles and the fixedNodeFlags provider are shared by all helpers and cleared when
 * layoutNodes ends.
 */
package layout.organic;

import app.geom.Item;
import app.geom.OverlapRemover;
import app.geom.NodeBox;
import app.graph.model.BoolDataProvider;
import app.graph.model.DoublyLinkedList;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.layout.Base;
import app.graph.layout.Bounds;
import app.graph.layout.Core;
import app.graph.layout.Graph2;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Comparator;

public class LayoutAlgorithm implements Base

  {

     /**
      * Key under which the graph may hold a per-node minimal distance; layoutNodes uses a positive
      * value from it in place of the global distance for that node.
      */
     public static final Object minimalDistanceKey = "y.layout.organic.ShuffleLayouter.MINIMAL_DISTANCE_DPKEY";

     /**
      * Key under which the graph may hold per-node flags; packBelow never moves a flagged node,
      * and NodeComparator orders it against overlapping free nodes.
      */
     public static final Object fixedNodeKey = "y.layout.organic.ShuffleLayouter.FIXED_NODE_DPKEY";

     private static final boolean debugFlag = false;

    /**
     * Optional layouter run on the graph before overlap removal; when set it also decides
     * canLayout.
     */
    private Core coreLayouter;




    /**
     * Global spacing; half of it pads each side of a node's rectangle.
     */
    private double minimalDistance = 5.0;




    /**
     * When true, layoutNodes only packs along y, skipping the overlap sweep and the pass along x.
     */
    private boolean compact = false;

    /**
     * Read only in the non-compact single-pass path.
     */
    private boolean horizontalCompaction = true;




    /**
     * Selects the rule sweepOverlaps uses to decide which overlapping pairs to narrow apart in x.
     */
    private byte mode = MODE_ADAPTIVE;

     /**
      * Integer boxes indexed by Node2.index(), live only during layoutNodes; every helper reads
      * and moves them in place.
      */
     private Rectangle[] rectangles;



     /**
      * Widths and x positions from before sweepOverlaps narrowed the rectangles, indexed like
      * rectangles; restoreWidths consumes and clears them, so each sweep allows one restore.
      */
     private int[] savedWidths;

     private int[] savedXs;

     /**
      * Re-sorted before each packBelow, because packBelow places rectangles in the order of this
      * array.
      */
     private Node2[] nodes;

     /**
      * Its order is read from the current rectangles, so a sort is only valid until the next
      * transform moves them.
      */
     private Comparator nodeComparator;



    public static final byte MODE_HORIZONTAL = 0;




    public static final byte MODE_VERTICAL = 1;

    public static final byte MODE_ADAPTIVE = 2;




    /**
     * When true, each packing runs once downward and once upward in mirrored space, and the two
     * results are averaged.
     */
    private boolean multiPass;




    /**
     * Taken from the graph under fixedNodeKey for one run; null means no node is fixed.
     */
    private BoolDataProvider fixedNodeFlags;
    /**
     * This flag and a non-null fixedNodeFlags together enable the extra fixed-node passes of the
     * non-compact single-pass path; isFixed checks only the provider.
     */
    private boolean fixedNodesEnabled = true;

    public LayoutAlgorithm() {
    }

    /**
	 * {@inheritDoc}
     */
    public void doLayout(Graph2 graph) {
        // The core layout runs first so overlap removal starts from its positions.
        if (coreLayouter != null) {
            coreLayouter.doLayout(graph);
        }
        // An empty graph keeps the core layout's result, and layoutNodes and its helpers never run
        // on empty arrays.
        if (graph.nodeCount() > 0) {
            layoutNodes(graph);
        }
    }

    /**
	 * {@inheritDoc}
     */
    public boolean canLayout(Graph2 graph) {
        // With a core set, its answer alone decides; otherwise any non-null graph is accepted.
        if (coreLayouter != null) {
            return coreLayouter.canLayout(graph);
        }
        return (graph != null);
    }

    /**
     * Passing null makes doLayout skip the core step and canLayout accept any non-null graph.
     */
    public void setCore(Core coreLayouter) {
        this.coreLayouter = coreLayouter;
    }

    /**
     * Gets the core layouter that is run before the overlap removal.
     */
    public Core getCore() {
        return coreLayouter;
    }

    /**
     * Specifies the mode to use.
     * <p>
     * Possible modes are <code>MODE_VERTICAL</code>, <code>MODE_HORIZONTAL</code>, and
     * <code>MODE_ADAPTIVE</code>
     * </p>
     */
    public void setMode(byte mode) {
        this.mode = mode;
    }

    /**
     * Gets the mode to use.
     * <p>
     * Possible modes are <code>MODE_VERTICAL</code>, <code>MODE_HORIZONTAL</code>, and
     * <code>MODE_ADAPTIVE</code>
     * </p>
     */
    public byte getMode() {
        return mode;
    }

    /**
     * Sets the minimal distance for nodes.
     * This empty space is reserved around all nodes.
     *
     * @param minimalDistance a non-negative value.
     */
    public void setMinimalDistance(double minimalDistance) {
        // Zero is allowed and, with no per-node provider, selects the unpadded rectangle path in
        // layoutNodes.
        if (minimalDistance < 0.0) {
            throw new IllegalArgumentException("Minimal distance must be non-negative");
        }
        this.minimalDistance = minimalDistance;
    }

    /**
     * Gets the minimal distance for nodes in a laid out graph.
     */
    public double getMinimalDistance() {
        return minimalDistance;
    }

    /**
     * Specifies whether the resulting layout should be compact.
     */
    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    /**
     * Gets whether the resulting layout should be compact.
     */
    public boolean isCompact() {
        return compact;
    }

    /**
     * Whether a layout that is not compact also packs the nodes along x after packing them along
     * y; true by default.
     */
    public void setHorizontalCompaction(boolean horizontalCompaction) {
        this.horizontalCompaction = horizontalCompaction;
    }

     /**
      * Builds padded rectangles, picks one of four packing sequences from compact and multiPass,
      * then writes each node's new center back to the graph.
      */
     private void layoutNodes(Graph2 graph) {
         // Rectangles are filled by array position here but later looked up through Node2.index(),
         // so the code relies on the two agreeing for every node.
         nodes = graph.getNodeArray();
         rectangles = new Rectangle[graph.nodeCount()];
        // Width and height of node i sit at slots 2i and 2i+1 and are written back at the end, so
        // a node keeps its size whatever happens to its rectangle.
        double[] savedDims = new double[graph.nodeCount() * 2];
        double[] savedPositions = new double[graph.nodeCount() * 2];

        fixedNodeFlags = graph.getDataProvider(fixedNodeKey);

        BoolDataProvider minimalDistanceData =
            graph.getDataProvider(minimalDistanceKey);
        double minDistance = getMinimalDistance();
        // Without spacing, rectangles are node bounds rounded outward, floor on the near edges and
        // ceil on the far ones, so a box never cuts into its node; x 10.3 with width 20 gives left
        // 10, right 31, width 21.
        if (minDistance == 0.0 && minimalDistanceData == null) {
            for (int i = nodes.length-1; i >= 0; i--) {
                Bounds bounds = graph.getNodeLayout(nodes[i]);
                savedDims[i<<1] = bounds.getWidth();
                savedDims[(i<<1)+1] = bounds.getHeight();
                int left = (int) Math.floor(bounds.getX());
                int top = (int) Math.floor(bounds.getY());
                int right = (int) Math.ceil(bounds.getX() + bounds.getWidth());
                int bottom = (int) Math.ceil(bounds.getY() + bounds.getHeight());
                rectangles[i] = new Rectangle(left, top, right-left, bottom-top);
            }
        } else {
            double halfDistance = minDistance * 0.5;
            for (int i = nodes.length-1; i >= 0; i--) {
                // A positive per-node value overrides the global distance for this node only; zero
                // or negative falls back to the global one, and halfDistance is reset per node so
                // an override never carries over.
                if (minimalDistanceData != null) {
                    double nodeDistance = minimalDistanceData.getDouble(nodes[i]);
                    if (nodeDistance > 0) {
                        halfDistance = nodeDistance * 0.5;
                    } else {
                        halfDistance = minDistance * 0.5;
                    }
                }
                Bounds bounds = graph.getNodeLayout(nodes[i]);
                savedDims[i<<1] = bounds.getWidth();
                savedDims[(i<<1)+1] = bounds.getHeight();
                savedPositions[i<<1] = bounds.getX();
                savedPositions[(i<<1)+1] = bounds.getY();
                // Padding every side by half the distance makes two touching boxes keep the full
                // distance between nodes; distance 5 at x 10.3, width 20 gives left floor(7.8)=7,
                // right ceil(32.8)=33, width 26.
                int left = (int) Math.floor(bounds.getX() - halfDistance);
                int top = (int) Math.floor(bounds.getY() - halfDistance);
                int right =
                    (int) Math.ceil(bounds.getX() + bounds.getWidth() + halfDistance);
                int bottom =
                    (int) Math.ceil(bounds.getY() + bounds.getHeight() + halfDistance);
                rectangles[i] = new Rectangle(left, top, right-left, bottom-top);
            }
        }

        // Built per run because it reads this run's rectangles and fixed flags.
        nodeComparator = new NodeComparator();

        if (isCompact()) {
            // Packs downward from the original positions, keeps that result, restores the
            // originals, packs in mirrored y (upward in real space) and averages the two per
            // rectangle; mirroring negates every vertical center, so reversing the sorted nodes
            // replaces a fresh sort.
            if (multiPass) {
                int[] xs = new int[rectangles.length];
                int[] ys = new int[rectangles.length];
                int[] xs2 = new int[rectangles.length];
                int[] ys2 = new int[rectangles.length];
                saveCoordinates(rectangles, xs, ys);
                Arrays.sort(nodes, nodeComparator);
                packBelow();
                saveCoordinates(rectangles, xs2, ys2);
                restoreCoordinates(xs, ys, rectangles);
                flipY();
                reverse(nodes);
                packBelow();
                flipY();
                mergeCoordinates(xs2, ys2, rectangles);
            } else {
                // Single pass: rectangles move only toward larger y.
                Arrays.sort(nodes, nodeComparator);
                packBelow();
            }
        } else {
            if (multiPass) {
                int[] xs = new int[rectangles.length];
                int[] ys = new int[rectangles.length];
                int[] xs2 = new int[rectangles.length];
                int[] ys2 = new int[rectangles.length];
                // Works at twice the scale; restoreWidths later brings back doubled values,
                // doubleRects is applied once more before the x pass, and the two halveRects at
                // the end return to the original scale.
                doubleRects(rectangles);
                // Narrows the pairs chosen for separation along x so the following y packing
                // passes them by.
                sweepOverlaps();
                saveCoordinates(rectangles, xs, ys);
                Arrays.sort(nodes, nodeComparator);
                packBelow();
                saveCoordinates(rectangles, xs2, ys2);
                restoreCoordinates(xs, ys, rectangles);
                flipY();
                reverse(nodes);
                packBelow();
                flipY();
                mergeCoordinates(xs2, ys2, rectangles);

                // Puts back the pre-sweep widths and x positions while keeping the y positions
                // found by packing.
                restoreWidths();
                doubleRects(rectangles);
                // With axes exchanged, packBelow moves rectangles along the original x; the second
                // swapAxes restores the orientation.
                swapAxes();
                saveCoordinates(rectangles, xs, ys);
                Arrays.sort(nodes, nodeComparator);
                packBelow();
                saveCoordinates(rectangles, xs2, ys2);
                restoreCoordinates(xs, ys, rectangles);
                flipY();
                reverse(nodes);
                packBelow();
                flipY();
                mergeCoordinates(xs2, ys2, rectangles);
                swapAxes();

                // Undoes both doublings; arithmetic shifts round toward negative infinity, so -3
                // >> 1 is -2.
                halveRects(rectangles);
                halveRects(rectangles);
            } else {
                // Single pass: narrow chosen pairs, pack along y, then restore widths and pack
                // along x.
                sweepOverlaps();
                Arrays.sort(nodes, nodeComparator);
                packBelow();

                // The extra passes run only when a fixed-node provider exists.
                boolean useFixed = fixedNodesEnabled && fixedNodeFlags != null;
                if ( useFixed )
                {
                    // Packing again in mirrored y pushes free boxes toward smaller real y; a
                    // re-sort is needed because the mirror reverses the order read from the
                    // rectangles.
                    flipY();
                    Arrays.sort(nodes, nodeComparator);
                    packBelow();
                    flipY();
                }

                // Narrowed pairs regain their full width here, so any that still overlap are
                // separated by the pass along x.
                restoreWidths();
                if (horizontalCompaction) {
                    swapAxes();
                    Arrays.sort(nodes, nodeComparator);
                    packBelow();

                    if ( useFixed )
                    {
                        flipY();
                        Arrays.sort(nodes, nodeComparator);
                        packBelow();
                        flipY();
                    }
                    swapAxes();
                }

                // A final down-and-up packing along y after the x pass, again only with fixed
                // nodes present.
                if ( useFixed )
                {
                    Arrays.sort(nodes, nodeComparator);
                    packBelow();
                    flipY();

                    Arrays.sort(nodes, nodeComparator);
                    packBelow();
                    flipY();
                }
            }
        }

        // setLocation gets the width and height saved at the start and setCenter the moved
        // rectangle's center; equal padding puts the node's center within one unit of that rounded
        // box's center.
        for (int i = nodes.length-1; i >= 0; i--) {
            Node2 node = nodes[i];
            int index = node.index();
            graph.setLocation(node,
                              savedDims[index<<1],
                              savedDims[(index<<1)+1]);
            graph.setCenter(node,
                            rectangles[index].x + rectangles[index].width * 0.5,
                            rectangles[index].y + rectangles[index].height*0.5);
        }

        // Drops per-run references, so the helpers are only usable inside a layoutNodes call.
        nodes = null;
        rectangles = null;
        fixedNodeFlags = null;
    }

    private void reverse(Object[] array) {
        // Swaps each element with its mirror from the middle down; length 4 swaps 1 with 2 and 0
        // with 3, and an odd middle swaps with itself. (0-1)/2 is 0 in Java, so this relies on the
        // non-empty arrays doLayout guarantees.
        for (int i = (array.length-1)/2; i >= 0; i--) {
            Object temp = array[i];
            array[i] = array[array.length-1-i];
            array[array.length-1-i] = temp;
        }
    }

    private void restoreWidths() {
        // Resets both width and x to what sweepOverlaps saved, dropping that sweep's shifts in x
        // but keeping any y moves; it must follow a sweepOverlaps call because it clears the saved
        // arrays.
        for (int i = nodes.length-1; i >= 0; i--) {
            rectangles[i].width = savedWidths[i];
            rectangles[i].x = savedXs[i];
        }
        savedWidths = null;
        savedXs = null;
    }

    private void doubleRects(Rectangle[] rectangles) {
        // Left shift doubles each value; run twice in the multi-pass path, so coordinates must
        // stay within a quarter of the int range.
        for (int i = rectangles.length-1; i >= 0; i--) {
            rectangles[i].x <<= 1;
            rectangles[i].y <<= 1;
            rectangles[i].width <<= 1;
            rectangles[i].height <<= 1;
        }
    }

    private void halveRects(Rectangle[] rectangles) {
        // Right shift halves each value rounding down, so odd values lose their last unit.
        for (int i = rectangles.length-1; i >= 0; i--) {
            rectangles[i].x >>= 1;
            rectangles[i].y >>= 1;
            rectangles[i].width >>= 1;
            rectangles[i].height >>= 1;
        }
    }

    // Resolve as many rectangle intersections as possible along the x axis.
    private void sweepOverlaps() {
        // Widths and x positions are saved before any narrowing so restoreWidths can undo it.
        savedWidths = new int[rectangles.length];
        savedXs = new int[rectangles.length];
        Arrays.sort(nodes, nodeComparator);
        DoublyLinkedList list = new DoublyLinkedList();
        for (int i = nodes.length-1; i >= 0; i--) {
            savedWidths[i] = rectangles[i].width;
            savedXs[i] = rectangles[i].x;
            // Each NodeBox is built from plain int values, so the handler's later edits to the
            // Rectangle do not change it.
            list.add(new RectangleNode(rectangles[i]));
        }
        OverlapRemover.findOverlaps(list, new OverlapRemover.Handler() {
                public void onOverlap(Object o1, Object o2) {
                    Rectangle rect1 = ((RectangleNode)o1).rect;
                    Rectangle rect2 = ((RectangleNode)o2).rect;
                    Rectangle intersection = rect1.intersection(rect2);
                    // A pair whose intersection has zero width or height is skipped.
                    if (intersection.width != 0 && intersection.height != 0) {
                        boolean resolveOverlapsInY;
                        // HORIZONTAL: an intersection 4 wide and 10 tall sets the flag, so the
                        // pair is narrowed apart in x.
                        if (mode == MODE_HORIZONTAL) {
                            resolveOverlapsInY =
                                intersection.width < intersection.height;
                        } else if (mode == MODE_VERTICAL) {
                            // VERTICAL compares center offsets: rect1.x - rect2.x + (w1 - w2)/2 is
                            // the horizontal center distance under integer division, and the flag
                            // is set when centers lie farther apart horizontally than vertically.
                            resolveOverlapsInY =
                                Math.abs(rect1.x - rect2.x
                                         + (rect1.width - rect2.width)/2)
                                > Math.abs(rect1.y - rect2.y
                                           + (rect1.height - rect2.height)/2);
                        } else {
                            // ADAPTIVE with one box inside the other: top and left are the
                            // smallest shifts that would clear the inner box vertically and
                            // horizontally; inner 2..8 inside 0..20 in x gives left min(8-0,
                            // 20-2)=8, and the flag is set when left is smaller.
                            if (LayoutAlgorithm.contains(rect1, rect2)) {
                                int top =
                                    Math.min(rect2.y + rect2.height - rect1.y,
                                             rect1.y + rect1.height - rect2.y);
                                int left =
                                    Math.min(rect2.x + rect2.width - rect1.x,
                                             rect1.x + rect1.width - rect2.x);
                                resolveOverlapsInY = left < top;
                            } else if (LayoutAlgorithm.contains(rect2, rect1)) {
                                int top =
                                    Math.min(rect1.y + rect1.height - rect2.y,
                                             rect2.y + rect2.height - rect1.y);
                                int left =
                                    Math.min(rect1.x + rect1.width - rect2.x,
                                             rect2.x + rect2.width - rect1.x);
                                resolveOverlapsInY = left < top;
                            } else {
                                // Partial overlaps in ADAPTIVE use the HORIZONTAL rule.
                                resolveOverlapsInY =
                                    intersection.width < intersection.height;
                            }
                        }
                        // resolve overlaps in x
                        if (resolveOverlapsInY) {
                            // Equal x values take this branch; the next one handles rect1 starting
                            // inside rect2.
                            if (rect2.x >= rect1.x
                                && rect2.x < rect1.x + rect1.width) {
                                // xDiff is half the x overlap rounded up: rect1 0..10 and rect2
                                // 6..16 overlap by 4, xDiff (1+4)/2 = 2, so rect1 ends at 8 and
                                // rect2 starts at 8.
                                int xDiff = (1 + rect1.x + rect1.width
                                             - rect2.x)/2;
                                // The cut is skipped when it would leave either box with zero or
                                // negative width, so that pair stays overlapping in x.
                                if ( xDiff < rect1.width && xDiff < rect2.width )
                                {
                                    rect1.width -= xDiff;
                                    rect2.x += xDiff;
                                    rect2.width -= xDiff;
                                }
                            } else if (rect1.x >= rect2.x
                                       && rect1.x < rect2.x + rect2.width) {
                                // Same cut with the roles swapped.
                                int xDiff = (1 + rect2.x + rect2.width
                                             - rect1.x) / 2;
                                if ( xDiff < rect1.width && xDiff < rect2.width )
                                {
                                    rect2.width -= xDiff;
                                    rect1.x += xDiff;
                                    rect1.width -= xDiff;
                                }
                            }
                        }
                    }
                }
            });
    }

    private void swapAxes() {
        // Exchanges x with y and width with height, so packBelow then moves along the original x;
        // two calls restore the boxes.
        for (int i = rectangles.length-1; i >= 0; i--) {
            Rectangle rectangle = rectangles[i];
            int x = rectangle.x;
            int y = rectangle.y;
            int width = rectangle.width;
            int height = rectangle.height;
            rectangle.x = y;
            rectangle.y = x;
            rectangle.width = height;
            rectangle.height = width;
        }
    }

     private void mergeCoordinates(int[] xs, int[] ys, Rectangle[] rectangles) {
         // Each coordinate becomes the floor of the average of its current and saved value; 5 and
         // 8 give 6.
         for (int i = rectangles.length-1; i >= 0; i--) {
             rectangles[i].x = (rectangles[i].x + xs[i]) >> 1;
            rectangles[i].y = (rectangles[i].y + ys[i]) >> 1;
        }
    }

     private void saveCoordinates(Rectangle[] rectangles, int[] xs, int[] ys) {
         // Copies by rectangle index, matching how rectangles is stored, not the sorted node
         // order.
         for (int i = rectangles.length-1; i >= 0; i--) {
             xs[i] = rectangles[i].x;
             ys[i] = rectangles[i].y;
        }
    }

     private void restoreCoordinates(int[] xs, int[] ys, Rectangle[] rectangles) {
         // Only positions are restored; widths and heights stay as they are.
         for (int i = rectangles.length-1; i >= 0; i--) {
             rectangles[i].x = xs[i];
             rectangles[i].y = ys[i];
        }
    }

    private void flipY() {
        // Mirrors each box across y = 0 keeping its height: y 3 with height 4 becomes -7, and a
        // second call gives -(-7 + 4) = 3.
        for (int i = rectangles.length-1; i >= 0; i--) {
            Rectangle rectangle = rectangles[i];
            rectangle.y = -(rectangle.y + rectangle.height);
        }
    }

    private void packBelow() {
        // Collects the bounding box whose top is the contour's starting y; widening it by 10 on
        // both sides puts every rectangle's x range inside the contour.
        int minY = Integer.MAX_VALUE;
        int minX = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxX = Integer.MIN_VALUE;
        for (int index = rectangles.length-1; index >= 0; index--) {
            Rectangle rect = rectangles[index];
            if ( rect.x < minX )
                minX = rect.x;
            if ( rect.y < minY )
                minY = rect.y;
            if ( rect.x + rect.width > maxX )
                maxX = rect.x + rect.width;
            if ( rect.y + rect.height > maxY )
                maxY = rect.y + rect.height;
        }
        // bounding box of all rectangles
        Rectangle bounds = new Rectangle(minX, minY, maxX - minX, maxY - minY);
        // the "contour" that represents the drawing envelope, extended by 10 units on both sides
        DoublyLinkedList spans = new DoublyLinkedList();
        // The contour is an x-ordered list of spans covering the widened width without gaps, each
        // holding the y a box must reach over its range; every update below splits or replaces
        // spans and keeps this cover.
        spans.add(new Span(bounds.y, bounds.x - 10, bounds.x + bounds.width + 10));
        // Contour 0 over -10..110: a box at x 20..40, y 0, height 10 stays and splits it into 0,
        // 10, 0 over -10..20, 20..40, 40..110; a box at x 30..60, y 2, height 5 meets 10 and 0,
        // moves to y 10, leaving 10 over 20..30, 15 over 30..60, 0 over 60..110.
        for (int index = 0; index < nodes.length; index++) {
            Rectangle rect = rectangles[nodes[index].index()];
            int top = rect.y;
            int left = rect.x;
            int right = rect.x + rect.width;
            ListNode startNode = null, endNode = null;
            ListNode p = null;
            int yMax;
            // determine the spans which overlap horizontally with rect
            {
                yMax = bounds.y;
                Span span;
                // skip spans left of the rect
                for (p = spans.firstNode(); p != null; p = p.next()) {
                    span = (Span) p.value();
                    // A span ending exactly at left does not touch the box, hence the strict test.
                    if (left < span.x2) {
                        startNode = p;
                        yMax = Math.max(yMax, span.y);
                        break;
                    }
                }
                // collect spans up to the right border of the rect
                for (; p != null; p = p.next()) {
                    span = (Span) p.value();
                    yMax = Math.max(yMax, span.y);
                    // The end span is the first whose x2 reaches right; the widened contour
                    // ensures both loops find a span.
                    if (right <= span.x2) {
                        endNode = p;
                        break;
                    }
                }
            }
            // a fixed node is not repositioned, only the contour is raised
            if (isFixed(nodes[index]) && (yMax > top)) {
                // A fixed box that the contour reaches past its top keeps its y; the contour over
                // its range is raised to its bottom only where lower, so later boxes settle below
                // it.
                int neu = top + rect.height;
                Span c = new Span(neu, left, right);
                Span al = (Span) startNode.value();
                Span ar = (Span) endNode.value();
                // One span: c replaces it when the ranges match; otherwise it splits into a left
                // remainder, c and a right remainder, and zero-width remainders are unlinked.
                if (startNode == endNode) {
                    if (al.y < c.y) {
                        if (al.x1 == left && al.x2 == right) {
                            startNode.setValue(c);
                        } else {
                            Span temp = new Span(al.y, right, al.x2);
                            al.x2 = left;
                            ListNode temp2 = spans.insertAfter(temp, startNode);
                            spans.insertAfter(c, startNode);
                            if (al.x2 == al.x1) {
                                spans.unlink(startNode);
                            }
                            if (temp.x2 == temp.x1) {
                                spans.unlink(temp2);
                            }
                        }
                    }
                } else {
                    // Several spans: end spans lower than neu are cut at left and right, interior
                    // spans below neu are raised and merged into a preceding span already at neu,
                    // and higher spans stay as the new merge target.
                    Span al2 = al;
                    ListNode p2 = startNode.next();
                    if (al.y < c.y) {
                        al2 = new Span(neu, left, al.x2);
                        spans.insertAfter(al2, startNode);
                        al.x2 = left;
                    }
                    if (ar.y < c.y) {
                        spans.insertBefore(new Span(neu, ar.x1, right), endNode);
                        ar.x1 = right;
                    }
                    for (p = p2; p != endNode; p = p.next()) {
                        Span neustes = (Span) p.value();
                        if (neustes.y > neu) {
                            al2 = neustes;
                        } else {
                            neustes.y = neu;
                            if (al2.y == neu) {
                                spans.unlink(p);
                                al2.x2 = neustes.x2;
                            } else {
                                al2 = neustes;
                            }
                        }
                    }
                    if (al.x2 == al.x1) {
                        spans.unlink(startNode);
                    }
                    if (ar.x2 == ar.x1) {
                        spans.unlink(endNode);
                    }
                }
            } else {
                // A free box only moves down, to the larger of its top and the largest contour y
                // under it, so the new bottom is at least every span it replaces.
                int neu = Math.max(top, yMax);
                int bottom = neu + rect.height;
                rect.y = neu;
                Span c = new Span(bottom, left, right);
                Span al = (Span) startNode.value();
                Span ar = (Span) endNode.value();
                if (startNode == endNode) {
                    if (al.x1 == left && al.x2 == right) {
                        startNode.setValue(c);
                    } else {
                        Span temp = new Span(al.y, right, al.x2);
                        al.x2 = left;
                        ListNode temp2 = spans.insertAfter(temp, startNode);
                        spans.insertAfter(c, startNode);
                        if (al.x2 == al.x1) {
                            spans.unlink(startNode);
                        }
                        if (temp.x2 == temp.x1) {
                            spans.unlink(temp2);
                        }
                    }
                } else {
                    // All interior spans lie under the new box and are dropped; c covers exactly
                    // left..right.
                    al.x2 = left;
                    ar.x1 = right;
                    for (p = startNode.next(); p != endNode; p = p.next()) {
                        spans.unlink(p);
                    }
                    spans.insertAfter(c, startNode);
                    if (al.x2 == al.x1) {
                        spans.unlink(startNode);
                    }
                    if (ar.x2 == ar.x1) {
                        spans.unlink(endNode);
                    }
                }
            }
        }
    }

    /** check whether node is fixed.
     * A node is fixed, if the data provider registered
     * with the graph under the key fixedNodeKey marks it so.
     * @param node the given node.
     * @return true, if "node is fixed", false otherwise.
     */
    private boolean isFixed(Node2 node) {
        // Without a provider every node is free.
        if (fixedNodeFlags != null) {
            return fixedNodeFlags.getBool(node);
        } else {
            return false;
        }
    }

    /** Use multiple overlap removal passes?.
     * Use multiple passes (overlap removal, sweep direction change).
     * @return true if shuffling will include multiple passes, false otherwise.
     */
    public boolean isMultiPass() {
        return multiPass;
    }

    /** Specify whether to use multiple overlap removal passes.
     * Use multiple passes (overlap removal, sweep direction change).
     */
    public void setMultiPass(boolean multiPass) {
        this.multiPass = multiPass;
    }

    /** check whether rect1 contains rect2
     */
    final static boolean contains(Rectangle rect1, Rectangle rect2) {
        // True when rect2 lies within rect1, shared edges included, and both have positive width
        // and height.
        return rect1.width > 0 && rect1.height > 0 && rect2.width > 0 && rect2.height > 0
            && rect2.x >= rect1.x
            && rect2.x+rect2.width <= rect1.x+rect1.width
            && rect2.y >= rect1.y
            && rect2.y+rect2.height <= rect1.y+rect1.height;
    }

    // Wraps a Rectangle as sweep item of class NodeBox
    static class RectangleNode implements Item
    {
        /**
         * The box the overlap handler edits directly.
         */
        public Rectangle rect;

        private NodeBox item;

        RectangleNode(Rectangle rect) {
            this.rect = rect;
            this.item = new NodeBox(rect.x, rect.y, rect.width, rect.height);
        }

        public NodeBox getItem() {
            return item;
        }

    }

    // represents a span between (x1, y) and (x2, y).
    static class Span
    {
        // y coordinate
        int y;
        // from x1 ..
        int x1;
        // .. to x2
        int x2;

        Span(int y, int x1, int x2)
        {
            this.y = y;
            this.x1 = x1;
            this.x2 = x2;
        }

        public String toString()
        {
            return "y="+y+" x1="+x1+" x2="+x2;
        }
    }

    final class NodeComparator implements Comparator
    {
        /**
         * {@inheritDoc}
         */
        public int compare( Object o1, Object o2 )
        {
            // Orders by vertical center, rect1.y - rect2.y + (h1 - h2)/2; y 0 height 10 against y
            // 3 height 2 gives 0 - 3 + 4 = 1, so the second node comes first.
            Node2 n1 = (Node2) o1;
            Rectangle rect1 = rectangles[n1.index()];
            Node2 n2 = (Node2) o2;
            Rectangle rect2 = rectangles[n2.index()];
            boolean isFixed1 = isFixed(n1);
            // When exactly one node is fixed and their x ranges overlap or touch, the fixed one
            // comes first unless the free one lies wholly above it, so the contour holds the fixed
            // box before free boxes below it are placed.
            if ( isFixed1 != isFixed(n2) && rect1.x <= rect2.x+rect2.width && rect1.x+rect1.width >= rect2.x )
            {
                if ( isFixed1 )
                    return rect2.y + rect2.height < rect1.y ? 1 : -1;
                else
                    return rect1.y + rect1.height < rect2.y ? -1 : 1;
            }
            else
            {
                int compareValue = (rect1.y - rect2.y + (rect1.height - rect2.height)/2);
                if ( 0 != compareValue )
                    return compareValue;

                // Ties go to the larger index first; indices 2 and 5 give 5 - 2 = 3, placing node
                // 5 first.
                return ((Node2) o2).index() - ((Node2) o1).index();
            }
        }


    }

}
