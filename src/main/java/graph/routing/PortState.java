/*
 * Holds routing state for one edge with paired values for its start and its end, each pair
 * selected by a boolean argument where true means the start. Port collections, locked and fixed
 * flags and the two lists are plain slots that callers write and read. The segment list is created
 * by the first addSegment or loadSegments call or supplied by setSegments, and segmentIterator
 * returns null until one exists. Binding pairs a route segment with a port constraint.
 */
package graph.routing;

import app.geom.EdgeLayout;
import app.geom.EdgeLayoutCursor;
import app.graph.layout.PortConstraint;
import app.graph.model.BendCursor;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Node2;

import java.util.Collection;

class PortState
{
    private Collection startPorts;
    private Collection endPorts;
    private boolean startLocked;
    private boolean endLocked;
    private boolean fixedStart;
    private boolean fixedEnd;
    private DoublyLinkedList startList;
    private DoublyLinkedList endList;
    int rank;
    private Node2 node;
    private DoublyLinkedList segments;
    private boolean done;
    
    public PortState() {
        this.startPorts = null;
        this.endPorts = null;
        this.startLocked = false;
        this.endLocked = false;
        this.fixedStart = false;
        this.fixedEnd = false;
    }
    
    public boolean isFixed(final boolean start) {
        return start ? this.fixedStart : this.fixedEnd;
    }
    
    public Collection getPorts(final boolean start) {
        return start ? this.startPorts : this.endPorts;
    }
    
    public boolean isLocked(final boolean start) {
        return start ? this.startLocked : this.endLocked;
    }
    
    public DoublyLinkedList getList(final boolean start) {
        return start ? this.startList : this.endList;
    }
    
    public Node2 getNode() {
        return this.node;
    }
    
    public BendCursor segmentIterator() {
        // Returns null rather than an empty cursor when no segment list exists, so callers must
        // check.
        return (this.segments != null) ? this.segments.cursor() : null;
    }
    
    public boolean isDone() {
        return this.done;
    }
    
    public void setPorts(final boolean start, final Collection ports) {
        if (start) {
            this.startPorts = ports;
        }
        else {
            this.endPorts = ports;
        }
    }
    
    public void setFixed(final boolean start, final boolean fixed) {
        if (start) {
            this.fixedStart = fixed;
        }
        else {
            this.fixedEnd = fixed;
        }
    }
    
    public void setLocked(final boolean start, final boolean locked) {
        if (start) {
            this.startLocked = locked;
        }
        else {
            this.endLocked = locked;
        }
    }
    
    public void setList(final boolean start, final DoublyLinkedList list) {
        if (start) {
            this.startList = list;
        }
        else {
            this.endList = list;
        }
    }
    
    public void setNode(final Node2 node) {
        this.node = node;
    }
    
    public void setDone(final boolean done) {
        this.done = done;
    }
    
    public void addSegment(final EdgeLayout segment) {
        if (this.segments == null) {
            this.segments = new DoublyLinkedList();
        }
        this.segments.add(segment);
    }
    
    /**
     * Overwrites the value in the first or last list node rather than adding a node; before any
     * list exists it does nothing.
     */
    public void addSegmentTo(final boolean first, final EdgeLayout segment) {
        if (this.segments == null) {
            return;
        }
        (first ? this.segments.firstNode() : this.segments.lastNode()).setValue(segment);
    }
    
    public void setSegments(final DoublyLinkedList segments) {
        this.segments = segments;
    }
    
    public void loadSegments(final EdgeLayoutCursor edgeLayoutCursor) {
        if (this.segments == null) {
            this.segments = new DoublyLinkedList();
        }
        else {
            // The existing list object is emptied rather than replaced, so a list handed in
            // through setSegments is cleared too.
            this.segments.clear();
        }
        // The cursor is reset first, so every segment of the layout is read even if the cursor was
        // already advanced.
        for (edgeLayoutCursor.reset(); edgeLayoutCursor.ok(); edgeLayoutCursor.next()) {
            this.segments.add(edgeLayoutCursor.segment());
        }
    }
    
    static class Binding
    {
        public RouteSegment node;
        public PortConstraint label;
        
        public Binding(final RouteSegment node, final PortConstraint label) {
            this.node = node;
            this.label = label;
        }
    }
}
