package graph.routing;

/**
 * An axis-parallel segment of an edge route, given by its end points.
 */
class RouteSegment {
    protected final double x1;
    protected final double y1;
    protected final double x2;
    protected final double y2;
    /**
     * Chooses which coordinates getMin and getMax read. It is taken as given and never checked
     * against the end points.
     */
    protected final boolean vertical;

    public RouteSegment(final double x1, final double y1, final double x2, final double y2, final boolean vertical) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.vertical = vertical;
    }

    /** The smaller coordinate along the segment: y for a vertical segment, x for a horizontal one. */
    public double getMin() {
        // Either end may hold the smaller value, so the order of the end points does not matter.
        return vertical ? Math.min(y1, y2) : Math.min(x1, x2);
    }

    /** The larger coordinate along the segment. */
    public double getMax() {
        return vertical ? Math.max(y1, y2) : Math.max(x1, x2);
    }
}
