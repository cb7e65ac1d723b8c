/*
 * Models one axis-parallel routing segment that keeps two lists of neighbouring segments, one per
 * end, plus a list of anchors kept in ascending coordinate order. The link lists are expected to
 * be symmetric: unlinkNeighbours walks this segment's list for one end and edits the opposite-end
 * list of each neighbour found there. The anchor list is created lazily, so anchors stays null
 * until the first anchor inside getMin..getMax arrives, and hasAnchors tests exactly that. The
 * coordinate, offset, index and side-list fields are plain slots that callers set and read.
 */
package graph.routing;

import app.graph.model.BendCursor;
import app.graph.model.DoublyLinkedList;
import app.graph.model.ListNode;

class Edge2 extends RouteSegment {
    private int index;
    /**
     * Null until the first in-range anchor is added; from then on it is sorted by Anchor.coord
     * ascending and is never set back to null here.
     */
    protected DoublyLinkedList anchors;
    /**
     * Neighbours at this segment's source end; unlinkNeighbours expects each of them to list this
     * segment in its targetLinks.
     */
    public DoublyLinkedList sourceLinks = new DoublyLinkedList();
    /**
     * Neighbours at this segment's target end; each is expected to list this segment in its
     * sourceLinks.
     */
    public DoublyLinkedList targetLinks = new DoublyLinkedList();
    protected boolean reversed;
    protected double startCoord;
    protected double endCoord;
    protected double startOffset;
    protected double endOffset;
    public DoublyLinkedList sideA;
    public DoublyLinkedList sideB;

    public Edge2(final double x1, final double y1, final double x2, final double y2, final boolean vertical) {
        super(x1, y1, x2, y2, vertical);
    }

    public void setReversed(final boolean reversed) {
        this.reversed = reversed;
    }

    public void setStartCoord(final double startCoord) {
        this.startCoord = startCoord;
    }

    public void setEndCoord(final double endCoord) {
        this.endCoord = endCoord;
    }

    public void setSideA(final DoublyLinkedList sideA) {
        this.sideA = sideA;
    }

    public void setSideB(final DoublyLinkedList sideB) {
        this.sideB = sideB;
    }

    public void setStartOffset(final double startOffset) {
        this.startOffset = startOffset;
    }

    public void setEndOffset(final double endOffset) {
        this.endOffset = endOffset;
    }

    public void setIndex(final int index) {
        this.index = index;
    }

    public boolean isReversed() {
        return this.reversed;
    }

    public double getStartCoord() {
        return this.startCoord;
    }

    public double getEndCoord() {
        return this.endCoord;
    }

    public double getStartOffset() {
        return this.startOffset;
    }

    public double getEndOffset() {
        return this.endOffset;
    }

    public int getIndex() {
        return this.index;
    }

    public DoublyLinkedList getAnchors() {
        return this.anchors;
    }

    public boolean hasAnchors() {
        return this.anchors != null;
    }

    public void addAllLinks(final boolean source, final DoublyLinkedList links) {
        if (source) {
            this.sourceLinks.transferFrom(links);
        }
        else {
            this.targetLinks.transferFrom(links);
        }
    }

    /**
     * The boolean picks the list, true for the source end; the same link may be added twice, since
     * no check for duplicates is made.
     */
    public void addLink(final boolean source, final Edge2 link) {
        if (source) {
            this.sourceLinks.add(link);
        }
        else {
            this.targetLinks.add(link);
        }
    }

    public void removeLink(final boolean source, final Edge2 link) {
        final DoublyLinkedList links = source ? this.sourceLinks : this.targetLinks;
        final BendCursor cursor = links.cursor();
        // Links are compared by reference and the loop stops at the first match, so only one
        // occurrence is removed.
        while (cursor.ok()) {
            if (link == cursor.current()) {
                links.removeAt(cursor);
                break;
            }
            cursor.next();
        }
    }

    public void clearLinks(final boolean source) {
        final DoublyLinkedList links = source ? this.sourceLinks : this.targetLinks;
        links.clear();
    }

    /**
     * Removes this segment from the opposite link lists of its neighbours, or,
     * when a replacement is given, puts the replacement in its place there.
     */
    public void unlinkNeighbours(final boolean source, final Edge2 replacement) {
        // The source flag picks which of this segment's lists is walked, while in each neighbour
        // the opposite list is searched for this segment.
        final DoublyLinkedList links = source ? this.sourceLinks : this.targetLinks;
        if (replacement == null) {
            for (BendCursor cursor = links.cursor(); cursor.ok(); cursor.next()) {
                final Edge2 neighbour = (Edge2)cursor.current();
                final DoublyLinkedList neighbourLinks = source ? neighbour.targetLinks : neighbour.sourceLinks;
                for (BendCursor neighbourCursor = neighbourLinks.cursor(); neighbourCursor.ok(); neighbourCursor.next()) {
                    if (this == (Edge2)neighbourCursor.current()) {
                        neighbourLinks.removeAt(neighbourCursor);
                    }
                }
            }
        }
        else {
            for (BendCursor cursor = links.cursor(); cursor.ok(); cursor.next()) {
                final Edge2 neighbour = (Edge2)cursor.current();
                final DoublyLinkedList neighbourLinks = source ? neighbour.targetLinks : neighbour.sourceLinks;
                // With a replacement the neighbour's list node is overwritten in place, so the
                // replacement takes this segment's exact position in that list.
                for (ListNode listNode = neighbourLinks.firstNode(); listNode != null; listNode = neighbourLinks.nextNode(listNode)) {
                    if (this == (Edge2)listNode.value()) {
                        neighbourLinks.setValue(listNode, replacement);
                    }
                }
            }
        }
    }

    public void addAnchor(final app.graph.model.Edge2 edge, final double coord, final byte side, final boolean sourceEnd) {
        // Coordinates outside getMin..getMax are dropped silently, and the anchor list is not
        // created for them.
        if (coord < this.getMin() || coord > this.getMax()) {
            return;
        }
        if (this.anchors == null) {
            this.anchors = new DoublyLinkedList();
            final Anchor anchor = new Anchor(edge, coord, side, sourceEnd);
            this.anchors.add(anchor);
        }
        else {
            boolean inserted = false;
            ListNode listNode = this.anchors.firstNode();
            // Scans past every anchor whose coord is less than or equal to the new one, so equal
            // coords keep insertion order; e.g. coords 1, 3, 5 plus a new 3 gives 1, 3, 3new, 5.
            while (listNode != null && !inserted) {
                final Anchor current = (Anchor)listNode.value();
                if (current.coord <= coord) {
                    listNode = this.anchors.nextNode(listNode);
                }
                else {
                    final Anchor anchor = new Anchor(edge, coord, side, sourceEnd);
                    listNode = this.anchors.insertBefore(anchor, listNode);
                    inserted = true;
                }
            }
            // Reached when every existing anchor has coord at or below the new one, so it goes at
            // the end.
            if (!inserted) {
                final Anchor anchor = new Anchor(edge, coord, side, sourceEnd);
                this.anchors.add(anchor);
            }
        }
    }

    public void insertAnchor(final Anchor anchor) {
        // Unlike addAnchor this stores the given object itself and refuses a duplicate, meaning an
        // anchor at the same coord for the same edge and the same end.
        if (anchor.coord < this.getMin() || anchor.coord > this.getMax()) {
            return;
        }
        if (this.anchors == null) {
            this.anchors = new DoublyLinkedList();
            this.anchors.add(anchor);
        }
        else {
            boolean done = false;
            ListNode listNode = this.anchors.firstNode();
            while (listNode != null && !done) {
                final double coord = ((Anchor)listNode.value()).coord;
                if (coord < anchor.coord) {
                    listNode = this.anchors.nextNode(listNode);
                }
                else if (coord > anchor.coord) {
                    listNode = this.anchors.insertBefore(anchor, listNode);
                    done = true;
                }
                else {
                    // On equal coords a match on edge and sourceEnd ends the scan without
                    // inserting; any other anchor is skipped, so the new one lands after all
                    // anchors with that coord.
                    final Anchor existing = (Anchor)listNode.value();
                    if (existing.edge == anchor.edge && existing.sourceEnd == anchor.sourceEnd) {
                        done = true;
                    }
                    else {
                        listNode = this.anchors.nextNode(listNode);
                    }
                }
            }
            if (!done) {
                this.anchors.add(anchor);
            }
        }
    }

    public void removeAnchor(final app.graph.model.Edge2 edge, final double coord, final boolean sourceEnd) {
        if (this.anchors == null) {
            return;
        }
        boolean removed = false;
        final BendCursor cursor = this.anchors.cursor();
        while (cursor.ok() && !removed) {
            final Anchor anchor = (Anchor)cursor.current();
            // Coordinates are compared with exact double equality, so the caller must pass the
            // same value that was stored; only the first match is removed.
            if (edge == anchor.edge && coord == anchor.coord && sourceEnd == anchor.sourceEnd) {
                this.anchors.removeAt(cursor);
                removed = true;
            }
            cursor.next();
        }
    }

    public void removeAnchorObject(final Anchor anchor) {
        if (this.anchors == null) {
            return;
        }
        boolean removed = false;
        final BendCursor cursor = this.anchors.cursor();
        while (cursor.ok() && !removed) {
            // Compared by identity, so an Anchor with equal fields but a different object is not
            // removed.
            if (anchor == (Anchor)cursor.current()) {
                this.anchors.removeAt(cursor);
                removed = true;
            }
            cursor.next();
        }
    }

    /**
     * Resets one end only: startCoord goes back to the segment's minimum, endCoord to its maximum.
     */
    public void resetCoordinate(final boolean start) {
        if (start) {
            this.startCoord = this.getMin();
        }
        else {
            this.endCoord = this.getMax();
        }
    }

    /**
     * Records one attachment point on this segment: the graph edge, its position along the
     * segment, a side byte and whether it is that edge's source end. Being an inner class, each
     * Anchor is tied to its enclosing segment.
     */
    class Anchor
    {
        public app.graph.model.Edge2 edge;
        public double coord;
        public byte side;
        public boolean sourceEnd;
        
        public Anchor(final app.graph.model.Edge2 edge, final double coord, final byte side, final boolean sourceEnd) {
            this.edge = edge;
            this.coord = coord;
            this.side = side;
            this.sourceEnd = sourceEnd;
        }
        
        public String toString() {
            String s = new String();
            s = s + "[e=" + this.edge + "; coord=" + this.coord + "; side=" + this.side + "; sourceEnd=" + this.sourceEnd + "]";
            return s;
        }
    }
}
