/*
 * Stacks interval bars against two step-shaped boundaries: items whose kind has neither end flag
 * hang below a top profile, all others stack above a bottom profile, and each placed coordinate is
 * read back by key. layout merges groups into aggregate items, sorts them with ItemOrder, regroups
 * them by parentKey and anchorKey, and turns the profiles into Segment lists. placeItem then lifts
 * each item over the segments its widened extent touches and splices in new ones, so later items
 * stack on it. The top side reuses this upward logic on negated heights and bounds, and overflow
 * past bounds plus the boundaries' shortfall feed getRequiredSpan.
 */
package layout.crossing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import app.graph.model.DoublyLinkedList;
import app.graph.model.ListNode;
import app.geom.LayoutRange;

class BarLayout {

    /**
     * One bar to place: its interval [start, finish], half thickness, clearance, limits on its
     * placed coordinate and a kind telling which interval end carries its flag; end is the only
     * coordinate that placement writes.
     */
    public static class LayoutItem {
        public final Object key;
        public final double start;
        public final double finish;
        /**
         * Placed center coordinate; NaN until placeItem runs or when the item is collapsed, in
         * which case getEnd reports baseline instead.
         */
        public double end;
        /**
         * Half of the span passed in; it widens the item's reach on both sides and lifts its
         * center above the level beneath.
         */
        final double halfSpan;
        /**
         * Minimum clearance to what lies beneath; placement uses the larger of this and a
         * segment's padding.
         */
        public final double gap;
        /**
         * Limits on end: lowerBound is a floor applied during placement, while any excess over
         * upperBound is only recorded in maxOverflow.
         */
        public double lowerBound;
        public double upperBound;
        public final byte kind;
        /**
         * Ordering hints read by arrangeItems: for top items anchorKey moves the item in front of
         * its anchor and parentKey regroups it after its parent; for bottom items the two roles
         * are swapped.
         */
        public Object parentKey;
        public Object anchorKey;
        /**
         * Scratch list used only inside arrangeItems, which sets it back to null.
         */
        DoublyLinkedList children;

        /**
         * Bit 0 is set when the flag at start is absent and bit 1 when the flag at finish is
         * absent; the values are also ItemOrder's first sort key, giving BOTH, RIGHT, LEFT,
         * NEITHER.
         */
        public static final byte KIND_BOTH = 0;
        public static final byte KIND_LEFT = 2;
        public static final byte KIND_RIGHT = 1;
        public static final byte KIND_NEITHER = 3;

        private LayoutItem(Object key, double span, double pad, double a,
                double b, byte kind, double lower, double upper) {
            this.lowerBound = lower;
            this.upperBound = upper;
            this.halfSpan = span * 0.5;
            this.gap = pad;
            this.key = key;
            this.end = Double.NaN;
            this.kind = kind;
            this.start = a;
            this.finish = b;
        }

        public byte getKind() {
            return kind;
        }

        static LayoutItem create(Object key, double span, double pad, double a,
                boolean startLower, double b, boolean endUpper) {
            return createWithBounds(
                    key, span, pad, a, startLower, b, endUpper,
                    -Double.MAX_VALUE, Double.MAX_VALUE);
        }

        /**
         * Normalizes the interval to start <= finish while keeping each flag with its coordinate:
         * a=5 with startLower set and b=2 without endUpper gives start 2, finish 5 and, since only
         * the flag at 5 is set, kind RIGHT.
         */
        static LayoutItem createWithBounds(Object key, double span, double pad, double a,
                boolean startLower, double b, boolean endUpper,
                double lower, double upper) {
            if (a > b) {
                byte bound = endUpper ? (startLower ? KIND_BOTH : KIND_LEFT)
                        : (startLower ? KIND_RIGHT : KIND_NEITHER);
                return new LayoutItem(key, span, pad, b, a, bound, lower, upper);
            } else {
                byte bound = startLower ? (endUpper ? KIND_BOTH : KIND_LEFT)
                        : (endUpper ? KIND_RIGHT : KIND_NEITHER);
                return new LayoutItem(key, span, pad, a, b, bound, lower, upper);
            }
        }

    }

    /**
     * Maps each single item's key, and each built group's member list, to the item that is
     * actually placed.
     */
    private Map itemsByKey;
    /**
     * Holds items of kind NEITHER, which are placed against the top segments; every other kind
     * goes to lowerItems.
     */
    private List upperItems;
    private List lowerItems;
    /**
     * Largest placed coordinate seen so far; clear sets it to -1 and hasExtent tests it against 0.
     */
    private double highestTop;
    /**
     * Level of the bottom boundary wherever the bottom profile gives no value, and of the padding
     * segments outside that profile.
     */
    private double minBound = -Double.MAX_VALUE;
    private double maxValue = Double.MAX_VALUE;
    /**
     * Clearance given to items added through addItem and addToGroup.
     */
    private double defaultSpacing = 10;
    /**
     * groupsByKey maps a group key to its member list, groups keeps those lists in creation order,
     * and groupByItem maps each member key to its list so requireItem can reach the group's
     * aggregate item.
     */
    private Map groupsByKey = new HashMap();
    private List groups = new ArrayList();
    private Map groupByItem = new HashMap();
    /**
     * Every registered key; member keys only join when layout builds their group.
     */
    private Set keys = new HashSet();
    private LayoutRange topProfile;
    private LayoutRange bottomProfile;
    private double baseline = 0;
    private double minSpacing = 10;
    private boolean collapseEnabled = true;
    /**
     * Distance within which a neighboring segment with a different open flag also counts as an
     * obstacle in placeItem.
     */
    private double tolerance = 1;
    /**
     * Items narrower than this are not placed while collapseEnabled is set.
     */
    private double minWidth = 0.5;
    private double maxOverflow;
    /**
     * Padding given to every segment built from the profiles.
     */
    private double pad = 0;
    private final Comparator order = new ItemOrder();
    /**
     * Sorted and regrouped copies of upperItems and lowerItems, rebuilt on each layout call.
     */
    private LayoutItem[] orderedUpper;
    private LayoutItem[] orderedLower;
    /**
     * Step boundaries ordered by position, each Segment holding from its position to the next
     * one's; top heights are stored negated.
     */
    private DoublyLinkedList topSegments;
    private DoublyLinkedList bottomSegments;
    /**
     * Smallest start and largest finish over all items, used as the outermost segment positions.
     */
    private double minBegin;
    private double maxEnd;

    public BarLayout() {
        itemsByKey = new HashMap(11);
        upperItems = new ArrayList(62);
        lowerItems = new ArrayList(62);
    }

    public void setMinBound(double minBound) {
        this.minBound = minBound;
    }

    /**
     * Drops all items and groups and resets pad, maxOverflow and highestTop; profiles, baseline,
     * bounds and the collapse settings are kept.
     */
    public void clear() {
        maxOverflow = 0;
        keys.clear();
        groupByItem.clear();
        groupsByKey.clear();
        groups.clear();
        itemsByKey.clear();
        upperItems.clear();
        lowerItems.clear();
        pad = 0;
        highestTop = -1;
    }

    public void setBaseline(double baseline) {
        this.baseline = baseline;
    }

    public double getBaseline() {
        return baseline;
    }

    public void setPad(double padding) {
        this.pad = padding;
    }

    public double getPad() {
        return pad;
    }

    public void setTopProfile(LayoutRange top) {
        this.topProfile = top;
    }

    public void setBottomProfile(LayoutRange bottom) {
        this.bottomProfile = bottom;
    }

    public LayoutRange getTopProfile() {
        return topProfile;
    }

    public LayoutRange getBottomProfile() {
        return bottomProfile;
    }

    public void addItem(Object key, double a, boolean startLower, double b, boolean endUpper) {
        addItemAt(key, 0, defaultSpacing, a, startLower, b, endUpper);
    }

    /**
     * Finds single items and built group aggregates (keyed by their member list) but not member
     * keys; requireItem resolves those.
     */
    public LayoutItem getItem(Object key) {
        return (LayoutItem) itemsByKey.get(key);
    }

    public Iterator items() {
        return itemsByKey.values().iterator();
    }

    /**
     * When a > b the coordinates and their flags are both swapped before create, so the stored
     * item has start <= finish; a NEITHER result joins upperItems and any other kind lowerItems.
     */
    public LayoutItem addItemAt(Object key, double span, double pad, double a,
            boolean startLower, double b, boolean endUpper) {
        LayoutItem item;
        if (a > b) {
            item = LayoutItem.create(key, span, pad, b, endUpper, a, startLower);
        } else {
            item = LayoutItem.create(key, span, pad, a, startLower, b, endUpper);
        }
        itemsByKey.put(key, item);
        if (item.kind == LayoutItem.KIND_NEITHER) {
            upperItems.add(item);
        } else {
            lowerItems.add(item);
        }
        keys.add(key);
        return item;
    }

    public LayoutItem addToGroup(Object key, Object groupKey, double a, boolean startLower, double b, boolean endUpper) {
        return addToGroupAt(key, groupKey, 0, defaultSpacing, a, startLower, b, endUpper);
    }

    /**
     * Members are kept only in their group list: they are not in itemsByKey or keys and are not
     * placed themselves until layout merges the group into one aggregate item.
     */
    public LayoutItem addToGroupAt(Object key, Object groupKey, double span, double pad, double a,
            boolean startLower, double b, boolean endUpper) {
        DoublyLinkedList groupList = (DoublyLinkedList) groupsByKey.get(groupKey);
        if (groupList == null) {
            groupList = new DoublyLinkedList();
            groupsByKey.put(groupKey, groupList);
            groups.add(groupList);
        }
        LayoutItem item = LayoutItem.create(key, span, pad, a, startLower, b, endUpper);
        groupList.add(item);
        groupByItem.put(key, groupList);
        return item;
    }

    public Iterator keyIterator() {
        return keys.iterator();
    }

    public boolean hasKey(Object key) {
        return keys.contains(key);
    }

    /**
     * Takes a group key and is true once layout has registered that group's member list as an item
     * key.
     */
    public boolean isPlaced(Object key) {
        Object group = groupsByKey.get(key);
        return (group != null && itemsByKey.containsKey(group));
    }

    /**
     * Needed before any placement; computeLayout calls it. After groups are merged, the extent of
     * all intervals is collected, then sorting and arrangeItems fix the order in which items are
     * placed.
     */
    public void layout() {
        if (groupsByKey.size() > 0) {
            buildGroups();
        }
        orderedUpper = new LayoutItem[upperItems.size()];
        orderedLower = new LayoutItem[lowerItems.size()];
        minBegin = Double.MAX_VALUE;
        maxEnd = -Double.MAX_VALUE;
        for (int i = upperItems.size() - 1; i >= 0; --i) {
            LayoutItem item = (LayoutItem) upperItems.get(i);
            maxEnd = Math.max(maxEnd, item.finish);
            minBegin = Math.min(minBegin, item.start);
            orderedUpper[i] = item;
        }
        for (int i = lowerItems.size() - 1; i >= 0; --i) {
            LayoutItem item = (LayoutItem) lowerItems.get(i);
            maxEnd = Math.max(maxEnd, item.finish);
            minBegin = Math.min(minBegin, item.start);
            orderedLower[i] = item;
        }
        // Since kind is the first sort key, the bottom array runs BOTH, then RIGHT, then LEFT
        // items.
        Arrays.sort(orderedUpper, order);
        Arrays.sort(orderedLower, order);
        arrangeItems();
        buildSegments();
    }

    /**
     * Reorders each sorted array in two steps: for top items, one with an anchorKey is moved just
     * in front of the earlier item with that key (compared by identity), then items with a
     * parentKey are pulled out and reinserted right after their parent; for bottom items the keys
     * swap roles.
     */
    private void arrangeItems() {
        for (int i = 0; i < orderedUpper.length; i++) {
            if (orderedUpper[i].anchorKey != null) {
                LayoutItem item = orderedUpper[i];
                // Only earlier positions are searched; when the anchor comes later or is absent,
                // the item stays put.
                for (int j = i - 1; j >= 0; j--) {
                    if (orderedUpper[j].key == item.anchorKey) {
                        // Shifts the block [j, i-1] one slot right and puts the item at j, so its
                        // anchor follows directly; the loop resumes at j+1, which is the anchor.
                        for (int k = i; k > j; k--) {
                            orderedUpper[k] = orderedUpper[k - 1];
                        }
                        orderedUpper[j] = item;
                        i = j;
                        break;
                    }
                }
            }
        }
        DoublyLinkedList tmpList = new DoublyLinkedList();
        for (int i = 0; i < orderedUpper.length; i++) {
            if (orderedUpper[i].parentKey != null) {
                // The parent must be registered; children are collected on the parent item itself
                // and are emitted only when the parent is reached in tmpList.
                LayoutItem item = (LayoutItem) getItem(orderedUpper[i].parentKey);
                if (item.children == null) {
                    item.children = new DoublyLinkedList();
                }
                item.children.add(orderedUpper[i]);
            } else {
                tmpList.add(orderedUpper[i]);
            }
        }
        // The walk also visits inserted children, so a child's own children follow it in turn;
        // inserting removeLast after the parent keeps order: children [c1, c2] give p c2, then p
        // c1 c2.
        for (ListNode curNode = tmpList.firstNode(); curNode != null; curNode = curNode.next()) {
            LayoutItem item = (LayoutItem) curNode.value();
            if (item.children != null) {
                while (!item.children.isEmpty()) {
                    tmpList.insertAfter(item.children.removeLast(), curNode);
                }
            }
        }
        // Copies the final order back and clears children so the next layout starts with empty
        // lists.
        int pos = 0;
        for (ListNode curNode = tmpList.firstNode(); curNode != null; pos++) {
            LayoutItem item = (LayoutItem) curNode.value();
            item.children = null;
            orderedUpper[pos] = item;
            curNode = curNode.next();
        }
        // Bottom side: parentKey moves an item in front of its parent here, and anchorKey below
        // regroups it after its anchor.
        for (int i = 0; i < orderedLower.length; i++) {
            if (orderedLower[i].parentKey != null) {
                LayoutItem item = orderedLower[i];
                for (int j = i - 1; j >= 0; j--) {
                    if (orderedLower[j].key == item.parentKey) {
                        for (int k = i; k > j; k--) {
                            orderedLower[k] = orderedLower[k - 1];
                        }
                        orderedLower[j] = item;
                        i = j;
                        break;
                    }
                }
            }
        }
        tmpList = new DoublyLinkedList();
        for (int i = 0; i < orderedLower.length; i++) {
            if (orderedLower[i].anchorKey != null) {
                LayoutItem item = (LayoutItem) getItem(orderedLower[i].anchorKey);
                if (item.children == null) {
                    item.children = new DoublyLinkedList();
                }
                item.children.add(orderedLower[i]);
            } else {
                tmpList.add(orderedLower[i]);
            }
        }
        for (ListNode curNode = tmpList.firstNode(); curNode != null; curNode = curNode.next()) {
            LayoutItem item = (LayoutItem) curNode.value();
            if (item.children != null) {
                while (!item.children.isEmpty()) {
                    tmpList.insertAfter(item.children.removeLast(), curNode);
                }
            }
        }
        pos = 0;
        for (ListNode curNode = tmpList.firstNode(); curNode != null; pos++) {
            LayoutItem item = (LayoutItem) curNode.value();
            item.children = null;
            orderedLower[pos] = item;
            curNode = curNode.next();
        }
    }

    /**
     * Turns each profile into a segment list covering at least [minBegin, maxEnd], adding a
     * segment at the extreme level at minBegin when the profile starts later and at maxEnd when it
     * ends earlier, so the walks in placeItem reach a segment at or beyond every item end.
     */
    private void buildSegments() {
        topSegments = new DoublyLinkedList();
        if (topProfile != null) {
            LayoutRange.Entry first = topProfile.first();
            if (topProfile.position(first) > minBegin) {
                topSegments.addFirst(new Segment(minBegin, -maxValue, 0, pad, false));
            }
            for (LayoutRange.Entry curEntry = topProfile.first(); curEntry != null; curEntry = topProfile.next(curEntry)) {
                double height = topProfile.value(curEntry);
                double position = topProfile.position(curEntry);
                double top0;
                // Top levels are negated so items can be stacked upward in mirrored space; an
                // unbounded height becomes -maxValue.
                if (height == Double.MAX_VALUE) {
                    top0 = -maxValue;
                } else {
                    top0 = -height;
                }
                topSegments.addLast(new Segment(position, top0, 0, pad, false));
            }
            LayoutRange.Entry last = topProfile.last();
            if (topProfile.position(last) < maxEnd) {
                topSegments.addLast(new Segment(maxEnd, -maxValue, 0, pad, false));
            }
        } else {
            topSegments.addFirst(new Segment(minBegin, -maxValue, 0, pad, false));
            topSegments.addLast(new Segment(maxEnd, -maxValue, 0, pad, false));
        }
        bottomSegments = new DoublyLinkedList();
        if (bottomProfile != null) {
            LayoutRange.Entry first = bottomProfile.first();
            if (bottomProfile.position(first) > minBegin) {
                bottomSegments.addFirst(new Segment(minBegin, minBound, 0, pad, false));
            }
            for (LayoutRange.Entry curEntry = bottomProfile.first(); curEntry != null; curEntry = bottomProfile.next(curEntry)) {
                double height = bottomProfile.value(curEntry);
                double position = bottomProfile.position(curEntry);
                double elevation;
                // An unbounded bottom value falls back to minBound.
                if (height == -Double.MAX_VALUE) {
                    elevation = minBound;
                } else {
                    elevation = height;
                }
                bottomSegments.addLast(new Segment(position, elevation, 0, pad, false));
            }
            LayoutRange.Entry last = bottomProfile.last();
            if (bottomProfile.position(last) < maxEnd) {
                bottomSegments.addLast(new Segment(maxEnd, minBound, 0, pad, true));
            }
        } else {
            bottomSegments.addFirst(new Segment(minBegin, minBound, 0, pad, true));
            bottomSegments.addLast(new Segment(maxEnd, minBound, 0, pad, true));
        }
    }

    /**
     * Walks both lists together by position and, for each pair in force, measures the clearance
     * between the top and bottom edges, keeping the largest shortfall against the larger padding:
     * a top segment of -20 (a real top at 20), a bottom of 12, zero offsets and padding 10 give
     * clearance 8 and shortfall 2. The negated shortfall is returned.
     */
    private double computeGap() {
        ListNode bottomNode = bottomSegments.firstNode();
        ListNode topNode = topSegments.firstNode();
        double sep = 0;
        double maxGap = -Double.MAX_VALUE;
        while (bottomNode != null && topNode != null) {
            Segment bottomSeg = (Segment) bottomNode.value();
            Segment topSeg = (Segment) topNode.value();
            double gap = -(topSeg.height + topSeg.offset) - (bottomSeg.height + bottomSeg.offset);
            maxGap = Math.max(maxGap, Math.max(bottomSeg.padding, topSeg.padding) - gap);
            // Once one list is exhausted the other keeps advancing, so its remaining segments are
            // compared against the exhausted list's last segment.
            if (bottomNode.next() == null || topNode.next() == null) {
                if (topNode.next() != null) {
                    topNode = topNode.next();
                } else if (bottomNode.next() != null) {
                    bottomNode = bottomNode.next();
                } else {
                    break;
                }
                continue;
            }
            Segment nextBottom = (Segment) bottomNode.next().value();
            Segment nextTop = (Segment) topNode.next().value();
            // Advances the side whose next segment starts first; on a tie the top side moves.
            if (nextBottom.position < nextTop.position) {
                bottomNode = bottomNode.next();
            } else {
                topNode = topNode.next();
            }
        }
        return -maxGap;
    }

    /**
     * The larger of the recorded overflow and the boundary shortfall, e.g. 2 for the computeGap
     * example when maxOverflow is 0.
     */
    public double getRequiredSpan() {
        double gap = Math.max(maxOverflow, -computeGap());
        // -Double.MAX_VALUE, the walk's starting value, is reported as 0.
        if (gap == -Double.MAX_VALUE) {
            gap = 0.0D;
        }
        return gap;
    }

    /**
     * Places one slice of the items after layout has run: (false, false) places every top item,
     * otherwise only bottom items of one kind, with (true, true) for BOTH, (true, false) for LEFT
     * and (false, true) for RIGHT.
     */
    public void layoutPass(boolean topPass, boolean startPass) {
        if (!topPass && !startPass) {
            // top items are placed with negated bounds and their result is mirrored back
            for (int i = 0; i < orderedUpper.length; i++) {
                LayoutItem item = (LayoutItem) orderedUpper[i];
                double lower = item.lowerBound;
                double upper = item.upperBound;
                item.upperBound = -lower;
                item.lowerBound = -upper;
                placeItem(topSegments, item);
                item.end = -item.end;
                item.lowerBound = lower;
                item.upperBound = upper;
            }
        } else {
            int kind = topPass ? (startPass ? LayoutItem.KIND_BOTH : LayoutItem.KIND_LEFT)
                    : (startPass ? LayoutItem.KIND_RIGHT : LayoutItem.KIND_NEITHER);
            for (int i = 0; i < orderedLower.length; i++) {
                if (orderedLower[i].kind == kind) {
                    placeItem(bottomSegments, orderedLower[i]);
                }
            }
        }
    }

    /**
     * Full run: top items are placed first, then bottom items in sorted order. Each top item's
     * bounds are swapped and negated and its end negated back: with a top profile of 100, zero
     * pad, gap 10 and half span 2, the mirrored level is -100 + 10 + 2 = -88, so end is 88; a
     * lowerBound of 95 becomes a mirrored upperBound of -95 and records an overflow of 7.
     */
    public void computeLayout() {
        layout();
        for (int i = 0; i < orderedUpper.length; i++) {
            LayoutItem item = orderedUpper[i];
            double lower = item.lowerBound;
            double upper = item.upperBound;
            item.upperBound = -lower;
            item.lowerBound = -upper;
            placeItem(topSegments, item);
            item.end = -item.end;
            item.lowerBound = lower;
            item.upperBound = upper;
        }
        for (int i = 0; i < orderedLower.length; i++) {
            LayoutItem item = orderedLower[i];
            placeItem(bottomSegments, orderedLower[i]);
        }
        // Folds the boundary shortfall into maxOverflow as well.
        maxOverflow = Math.max(maxOverflow, getRequiredSpan());
    }

    public double bottomOffsetAt(double x) {
        return bottomOffsetWithin(x, 0);
    }

    /**
     * Height of the bottom segment in force at x plus the larger of its padding and
     * startTolerance; x must lie between the first and last segment positions for segmentAt to
     * find a segment.
     */
    public double bottomOffsetWithin(double x, double startTolerance) {
        Segment seg = segmentAt(bottomSegments, x);
        return seg.height + Math.max(seg.padding, startTolerance);
    }

    public double topOffsetAt(double x) {
        return topOffsetWithin(x, 0);
    }

    /**
     * Same lookup on the top list, negated back to real coordinates.
     */
    public double topOffsetWithin(double x, double startTolerance) {
        Segment node = segmentAt(topSegments, x);
        return -(node.height + Math.max(node.padding, startTolerance));
    }

    public double bottomSpanBetween(double start, double end, double tolerance) {
        return spanOf(bottomSegments, start, end, tolerance);
    }

    public double topSpanBetween(double start, double end, double tolerance) {
        return -spanOf(topSegments, start, end, tolerance);
    }

    /**
     * Largest height plus clearance over [start, end): begins with the segment in force at start
     * and takes in each later segment beginning before end. Segments at 0 (height 0, padding 0),
     * 10 (height 11, padding 10), 40 (height 0) and 100 give spanOf(5, 50, 2) = max(2, 21, 2) =
     * 21. NaN when no segment begins after start.
     */
    private double spanOf(DoublyLinkedList segments, double start,
            double end, double tolerance) {
        Segment node = (Segment) segments.getFirst();
        for (ListNode curNode = segments.firstNode().next();
                curNode != null; curNode = curNode.next()) {
            Segment segment = (Segment) curNode.value();
            if (segment.position > start) {
                double span = node.height + Math.max(node.padding, tolerance);
                for (; curNode != null; curNode = curNode.next()) {
                    Segment following = (Segment) curNode.value();
                    if (following.position >= end) {
                        break;
                    }
                    span = Math.max(span, following.height + Math.max(
                            following.padding, tolerance));
                }
                return span;
            } else {
                node = segment;
            }
        }
        return Double.NaN;
    }

    /**
     * Returns the segment starting at or before x whose successor starts at or after x; on an
     * exact boundary the earlier segment wins, and null comes back when x lies outside the list.
     */
    private Segment segmentAt(DoublyLinkedList segments, double x) {
        Segment node = (Segment) segments.getFirst();
        for (ListNode listNode = segments.firstNode().next();
                listNode != null; listNode = listNode.next()) {
            Segment segment = (Segment) listNode.value();
            if (node.position <= x && segment.position >= x) {
                return node;
            } else {
                node = segment;
            }
        }
        return null;
    }

    /**
     * Moves the whole top side by diff: the profile, the end of every placed top item, and the top
     * segments, whose negated heights therefore move by -diff; bottom items and segments stay.
     * Needs the top segments built by layout.
     */
    public void shift(double diff) {
        if (diff == 0) {
            return;
        }
        if (topProfile != null) {
            topProfile.shift(diff);
        }
        for (int i = upperItems.size() - 1; i >= 0; i--) {
            LayoutItem item = (LayoutItem) upperItems.get(i);
            // Collapsed or unplaced items keep NaN.
            if (!Double.isNaN(item.end)) {
                item.end += diff;
            }
        }
        for (ListNode curNode = topSegments.firstNode(); curNode != null; curNode = curNode.next()) {
            Segment segment = (Segment) curNode.value();
            segment.height -= diff;
        }
    }

    public double getMaxOverflow() {
        return maxOverflow;
    }

    /**
     * Merges each group into one aggregate item keyed by its member list: earliest start to latest
     * finish with the flags found at those ends, the largest half span and gap, and the tightest
     * bounds. Members [2, 8] with lowerBound 1 and [5, 12] with upperBound 20 give [2, 12] bounded
     * by 1 and 20.
     */
    private void buildGroups() {
        for (int i = groups.size() - 1; i >= 0; i--) {
            double start = Double.MAX_VALUE;
            double end = -Double.MAX_VALUE;
            double lower = -Double.MAX_VALUE;
            double upper = Double.MAX_VALUE;
            double maxSpan = 0;
            double maxPad = 0;
            boolean startLower = true;
            boolean endUpper = true;
            DoublyLinkedList group = (DoublyLinkedList) groups.get(i);
            for (ListNode curNode = group.firstNode(); curNode != null; curNode = curNode.next()) {
                LayoutItem item = (LayoutItem) curNode.value();
                lower = Math.max(lower, item.lowerBound);
                upper = Math.min(upper, item.upperBound);
                maxSpan = Math.max(maxSpan, item.halfSpan);
                maxPad = Math.max(maxPad, item.gap);
                // Strict comparison: among members sharing the earliest start, the first in the
                // list supplies the start flag; likewise for the finish.
                if (item.start < start) {
                    start = item.start;
                    byte kind = item.getKind();
                    // Kind LEFT or BOTH means the flag at the member's start is set.
                    startLower = (kind == LayoutItem.KIND_LEFT || kind == LayoutItem.KIND_BOTH);
                }
                if (item.finish > end) {
                    end = item.finish;
                    byte kind = item.getKind();
                    endUpper = (kind == LayoutItem.KIND_RIGHT || kind == LayoutItem.KIND_BOTH);
                }
                keys.add(item.key);
            }
            itemsByKey.put(group, LayoutItem.create(group,
                    maxSpan * 2, maxPad, start, startLower, end, endUpper));
            LayoutItem item = (LayoutItem) itemsByKey.get(group);
            item.lowerBound = (lower);
            item.upperBound = (upper);
            if (item.kind == LayoutItem.KIND_NEITHER) {
                upperItems.add(item);
            } else {
                lowerItems.add(item);
            }
        }

    }

    /**
     * True once some item was placed above 0; after clear highestTop is -1.
     */
    public boolean hasExtent() {
        return (highestTop > 0);
    }

    /**
     * Resolves the key through requireItem, so a member key reports its group's placement; an
     * unplaced or collapsed item reports baseline.
     */
    public double getEnd(Object key) {
        LayoutItem item = requireItem(key);
        double endVal = item.end;
        if (Double.isNaN(endVal)) {
            endVal = baseline;
        }
        return endVal;
    }

    public double getStart(Object key) {
        LayoutItem item = requireItem(key);
        return item.start;
    }

    public double getFinish(Object key) {
        LayoutItem item = requireItem(key);
        return item.finish;
    }

    /**
     * Takes a group key and reaches the aggregate item through the group's member list, so layout
     * must have built the group.
     */
    public double getGroupEnd(Object key) {
        return getEnd(groupsByKey.get(key));
    }

    /**
     * Skyline placement: takes the highest level (height + offset + clearance) among segments
     * touching [start - halfSpan, finish + halfSpan], puts the item's center halfSpan above it,
     * replaces covered segments with one at start and restores the former level at finish. On a
     * bottom list 0 (level 0) and 100, item [10, 40] with halfSpan 1 and gap 10 gets end 11, and
     * the list becomes 0, 10 (height 11, offset 1), 40 (height 0), 100.
     */
    private void placeItem(DoublyLinkedList sl, LayoutItem item) {
        // Too narrow an item is skipped: with minWidth 0.5, [3, 3.2] keeps end NaN and adds no
        // segment.
        if (collapseEnabled && Math.abs(item.finish - item.start) < minWidth) {
            item.end = Double.NaN;
            return;
        }
        byte kind = item.getKind();
        // down only reserves the list slot and is replaced below; up only supplies the open flag
        // for the finish-side check.
        Segment down = new Segment(item.start, 0, item.halfSpan, item.gap, kind == LayoutItem.KIND_BOTH || kind == LayoutItem.KIND_LEFT);
        Segment up = new Segment(item.finish, 0, item.halfSpan, item.gap, kind == LayoutItem.KIND_RIGHT || kind == LayoutItem.KIND_BOTH);
        ListNode currHint = sl.firstNode();
        Segment previous = (Segment) currHint.value();
        Segment cur = previous;
        double elevation = previous.height + previous.offset + Math.max(previous.padding, item.gap);
        // Skips segments lying wholly left of the item's reach; the last one skipped is the
        // segment in force at the reach's left edge, so its level replaces rather than raises
        // elevation.
        while (item.start - item.halfSpan > cur.position + cur.offset) {
            previous = cur;
            elevation = cur.height + cur.offset + Math.max(cur.padding, item.gap);
            currHint = currHint.next();
            cur = (Segment) currHint.value();
        }
        // lowerBound acts as a floor before the half span is added.
        elevation = Math.max(elevation, item.lowerBound);
        // Segments starting inside the reach but before start raise the level and stay in the
        // list.
        while (currHint != null && item.start > cur.position) {
            previous = cur;
            elevation = Math.max(elevation,
                    cur.height + cur.offset + Math.max(cur.padding, item.gap));
            currHint = currHint.next();
            cur = (Segment) currHint.value();
        }
        ListNode node = sl.insertBefore(down, currHint);
        double max = elevation;
        // segments covered by the item are removed
        while (item.finish >= cur.position) {
            // previous ends as the last covered segment, whose height, offset and padding are
            // restored at finish.
            previous = cur;
            elevation = Math.max(
                    cur.height + cur.offset + Math.max(cur.padding, item.gap),
                    elevation);
            sl.unlink(currHint);
            currHint = currHint.next();
            if (currHint == null) {
                break;
            }
            cur = (Segment) currHint.value();
        }
        // Segments starting within halfSpan after finish, less their own offset, still raise the
        // level but stay in the list.
        while (currHint != null && item.finish + item.halfSpan > cur.position - cur.offset) {
            elevation = Math.max(
                    cur.height + cur.offset + Math.max(cur.padding, item.gap),
                    elevation);
            currHint = currHint.next();
            if (currHint != null) {
                cur = (Segment) currHint.value();
            } else {
                break;
            }
        }
        // Within tolerance of the item's start, a predecessor with a different open flag makes the
        // segment before it count too; at the finish the successor itself counts.
        if (node.prev() != null) {
            Segment prev = (Segment) node.prev().value();
            if ((prev.position + tolerance > item.start) && (prev.open != down.open)) {
                if (node.prev().prev() != null) {
                    prev = (Segment) node.prev().prev().value();
                    elevation = Math.max(elevation, prev.height + prev.offset
                            + Math.max(prev.padding, item.gap));
                }
            }
        }
        if (node.next() != null) {
            Segment succ = (Segment) node.next().value();
            if ((succ.position - tolerance < item.finish) && (succ.open != up.open)) {
                elevation = Math.max(elevation, succ.height + succ.offset
                        + Math.max(succ.padding, item.gap));
            }
        }
        // elevation is the obstacle level plus clearance; adding halfSpan puts the center there so
        // the bar's lower edge just clears it.
        elevation += item.halfSpan;
        node.setValue(new Segment(item.start, elevation, item.halfSpan,
                item.gap, (item.kind == LayoutItem.KIND_LEFT || item.kind == LayoutItem.KIND_BOTH)));
        // The segment at finish brings the boundary back to the level in force before the item, so
        // only [start, finish] is raised.
        node = sl.insertAfter(new Segment(item.finish, previous.height, previous.offset, previous.padding, (item.kind == LayoutItem.KIND_BOTH || item.kind == LayoutItem.KIND_RIGHT)), node);
        item.end = elevation;
        // Overflow is recorded, not corrected: end stays above upperBound.
        if (elevation - item.upperBound > maxOverflow) {
            maxOverflow = Math.max(maxOverflow, elevation - item.upperBound);
        }
        highestTop = Math.max(highestTop, elevation);
    }

    /**
     * A member key is resolved to its group's aggregate item through groupByItem; a key registered
     * nowhere raises IllegalArgumentException.
     */
    private LayoutItem requireItem(Object key) {
        LayoutItem item = (LayoutItem) itemsByKey.get(key);
        if (item == null) {
            Object group = groupByItem.get(key);
            if (group != null) {
                item = (LayoutItem) itemsByKey.get(group);
            } else {
                throw new IllegalArgumentException("No such key registered!");
            }
        }
        return item;
    }

    public boolean isCollapseEnabled() {
        return collapseEnabled;
    }

    public void setCollapseEnabled(boolean collapseEnabled) {
        this.collapseEnabled = collapseEnabled;
    }

    public double getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(double minWidth) {
        this.minWidth = minWidth;
    }

    /**
     * Orders by kind, then by a rule per kind. BOTH: an item nested inside another comes first, a
     * containing one after, disjoint ones left to right. NEITHER: the same, with identical
     * intervals comparing as 0. LEFT: items lying further right come first, as does one whose ends
     * both lie strictly outside another's. RIGHT: items lying further left come first, as does one
     * lying strictly inside another.
     */
    private class ItemOrder implements Comparator {

        public int compare(Object o1, Object o2) {
            LayoutItem i1 = (LayoutItem) o1;
            LayoutItem i2 = (LayoutItem) o2;
            byte i1Kind = i1.getKind();
            byte i2Kind = i2.getKind();
            if (i1Kind != i2Kind) {
                return i1Kind - i2Kind;
            } else {
                switch (i1Kind) {
                    case LayoutItem.KIND_BOTH: {
                        if (i1.start > i2.start && i1.finish < i2.finish) {
                            return -1;
                        }
                        if (i1.start <= i2.start && i1.finish >= i2.finish) {
                            return 1;
                        }
                        if (i1.finish < i2.start) {
                            return -1;
                        }
                        if (i2.finish < i1.start) {
                            return 1;
                        }
                    }
                    break;
                    case LayoutItem.KIND_NEITHER: {
                        if (i1.start < i2.start && i1.finish > i2.finish) {
                            return 1;
                        }
                        if (i1.start > i2.start && i1.finish < i2.finish) {
                            return -1;
                        }
                        if (i1.finish < i2.start) {
                            return -1;
                        }
                        if (i2.finish < i1.start) {
                            return 1;
                        }
                    }
                    break;
                    case LayoutItem.KIND_LEFT: {
                        if (i1.start > i2.start && i1.finish > i2.finish) {
                            return -1;
                        }
                        if (i1.start <= i2.start && i1.finish <= i2.finish) {
                            return 1;
                        }
                        // With equal starts the longer item comes first, with equal finishes the
                        // shorter one.
                        if (i1.start == i2.start) {
                            return i1.finish > i2.finish ? -1 : 1;
                        }
                        if (i1.finish == i2.finish) {
                            return i1.start > i2.start ? -1 : 1;
                        }
                        return i1.start <= i2.start ? -1 : 1;
                    }
                    case LayoutItem.KIND_RIGHT: {
                        if (i1.start < i2.start && i1.finish < i2.finish) {
                            return -1;
                        }
                        if (i1.start >= i2.start && i1.finish >= i2.finish) {
                            return 1;
                        }
                        // With equal starts the shorter item comes first, with equal finishes the
                        // one starting earlier.
                        if (i1.start == i2.start) {
                            return i1.finish < i2.finish ? -1 : 1;
                        }
                        if (i1.finish == i2.finish) {
                            return i1.start < i2.start ? -1 : 1;
                        }
                        return i1.start >= i2.start ? -1 : 1;
                    }
                }
            }
            // Only partly overlapping BOTH or NEITHER pairs reach here; they are ordered by start,
            // then by finish, and only identical intervals give 0.
            double diff = i1.start - i2.start;
            if (diff == 0) {
                diff = i1.finish - i2.finish;
                if (diff == 0) {
                    diff = i1.start - i2.start;
                    return diff > 0 ? -1 : diff < 0 ? 1 : 0;
                }
                return diff > 0 ? 1 : -1;
            }
            return diff > 0 ? 1 : -1;
        }

    }

    /**
     * One step of a boundary: from position onward it sits at height, offset is the half thickness
     * of the bar that made it (so height + offset is its edge), padding the clearance it demands,
     * and open the flag compared in placeItem's tolerance check.
     */
    private class Segment {

        final boolean open;
        final double position;
        /**
         * Mutable so shift can move the top segments.
         */
        double height;
        final double offset;
        final double padding;

        Segment(double position, double height) {
            this(position, height, 0, 0, true);
        }

        Segment(double position, double height, double offset, double padding) {
            this(position, height, offset, padding, true);
        }

        Segment(double position, double height, boolean open) {
            this(position, height, 0, 0, open);
        }

        Segment(double position, double height, double offset, double padding,
                boolean open) {
            this.padding = padding;
            this.position = position;
            this.offset = offset;
            this.height = height;
            this.open = open;
        }
    }

}
