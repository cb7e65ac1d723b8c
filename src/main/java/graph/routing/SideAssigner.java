/*
 * Builds and adjusts the port constraints for the two ends of an edge. lookupAssigned and
 * copyAssigned read the collection stored under the source or target constraint key, the second
 * returning a copy that can be edited without touching the stored value. collectSide appends a
 * constraint taken from the edge's port, and balanceSides reduces each collection of a self loop
 * to one constraint whose sides no longer overlap the other end's, working on a four-slot boolean
 * form of the side mask.
 */
package graph.routing;

import app.geom.Point3;
import app.graph.layout.Graph2;
import app.graph.layout.Port;
import app.graph.layout.PortConstraint;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;

import java.util.ArrayList;
import java.util.Collection;

final class SideAssigner
{
    private SideAssigner() {
    }
    
    /**
     * Returns the stored collection itself, so edits by the caller change the stored value; null
     * when no provider is registered or it holds no value for the edge.
     */
    public static Collection lookupAssigned(final app.graph.model.Graph2 graph2, final Edge2 edge, final boolean source) {
        final BoolDataProvider provider = graph2.getDataProvider(source ? PortConstraint.SOURCE_CONSTRAINT_KEY : PortConstraint.TARGET_CONSTRAINT_KEY);
        Collection collection = null;
        if (provider != null) {
            collection = (Collection)provider.get(edge);
        }
        return collection;
    }
    
    /**
     * Returns a new ArrayList, so edits stay local; null in the same cases as lookupAssigned.
     */
    public static Collection copyAssigned(final app.graph.model.Graph2 graph2, final Edge2 edge, final boolean source) {
        final BoolDataProvider provider = graph2.getDataProvider(source ? PortConstraint.SOURCE_CONSTRAINT_KEY : PortConstraint.TARGET_CONSTRAINT_KEY);
        Collection collection = null;
        if (provider != null) {
            collection = (Collection)provider.get(edge);
            if (collection != null) {
                collection = new ArrayList(collection);
            }
        }
        return collection;
    }
    
    /**
     * Makes the side sets of the source and target candidates disjoint, keeping
     * at least one side in each.
     */
    public static void balanceSides(final Graph2 graph2, final Edge2 edge, Collection sourceCandidates, Collection targetCandidates) {
        // Only self loops need disjoint sides; other edges and their collections are not touched.
        if (!edge.isLoop()) {
            return;
        }
        if (sourceCandidates == null) {
            sourceCandidates = new ArrayList(1);
        }
        // Only the first constraint of each collection is read; an empty collection is treated as
        // a constraint built from mask 255.
        PortConstraint sourceCandidate = sourceCandidates.isEmpty() ? PortConstraint.ofSides(255) : (PortConstraint)sourceCandidates.iterator().next();
        if (targetCandidates == null) {
            targetCandidates = new ArrayList(1);
        }
        PortConstraint targetCandidate = targetCandidates.isEmpty() ? PortConstraint.ofSides(255) : (PortConstraint)targetCandidates.iterator().next();
        if (sharesSide(sourceCandidate, targetCandidate)) {
            final boolean[] sourceSides = decodeMask(sourceCandidate.sides());
            final boolean[] targetSides = decodeMask(targetCandidate.sides());
            // The end with more sides gives up the shared ones; on equal counts the target gives
            // them up.
            if (countTrue(sourceSides) > countTrue(targetSides)) {
                for (int i = 0; i < targetSides.length; ++i) {
                    if (sourceSides[i] && targetSides[i]) {
                        sourceSides[i] = false;
                    }
                }
                if (countTrue(sourceSides) == 0) {
                    for (int i = 0; i < targetSides.length; ++i) {
                        if (targetSides[i]) {
                            // If the source lost every side, it takes the slot just before the
                            // target's first side, which the target then loses.
                            final int moved = (targetSides.length + i - 1) % targetSides.length;
                            sourceSides[moved] = true;
                            targetSides[moved] = false;
                            break;
                        }
                    }
                }
            }
            else {
                for (int i = 0; i < sourceSides.length; ++i) {
                    if (sourceSides[i] && targetSides[i]) {
                        targetSides[i] = false;
                    }
                }
                if (countTrue(targetSides) == 0) {
                    for (int i = 0; i < sourceSides.length; ++i) {
                        if (sourceSides[i]) {
                            // Example: both masks 0x5, slots 0 and 1; counts tie, the target loses
                            // both, the first source slot is 0 so moved is 1, leaving source 0x1
                            // and target 0x4.
                            final int moved = (i + 1) % sourceSides.length;
                            targetSides[moved] = true;
                            sourceSides[moved] = false;
                            break;
                        }
                    }
                }
            }
            sourceCandidate = withSide(sourceCandidate, encodeMask(sourceSides));
            targetCandidate = withSide(targetCandidate, encodeMask(targetSides));
        }
        // Each collection is left holding exactly one constraint, replacing its previous contents
        // even when no side was shared.
        sourceCandidates.clear();
        sourceCandidates.add(sourceCandidate);
        targetCandidates.clear();
        targetCandidates.add(targetCandidate);
    }
    
    /**
     * Appends a constraint for the port, creating the list if null; with no port the collection is
     * returned unchanged. A fixed port is pinned to the layout's start point for source and end
     * point for target.
     */
    public static Collection collectSide(final Graph2 graph2, final Edge2 edge, Collection collection, final boolean target) {
        Port port;
        if (target) {
            port = Port.targetPort(graph2, edge);
            graph2.getEdgePath(edge).start();
        }
        else {
            port = Port.sourcePort(graph2, edge);
            graph2.getEdgePath(edge).end();
        }
        if (port != null) {
            // The port's side becomes the constraint's sides; a fixed port also gets an absolute
            // position taken from the edge path.
            PortConstraint candidate = PortConstraint.ofSides(port.getSide());
            if (port.isFixed()) {
                final Point3 point = target ? graph2.getEdgePath(edge).end() : graph2.getEdgePath(edge).start();
                candidate = PortConstraint.create(point.x, point.y, candidate.sides());
            }
            // A list is created only when there is a constraint to add, so a null collection stays
            // null when the edge has no port.
            if (collection == null) {
                collection = new ArrayList(1);
            }
            collection.add(candidate);
        }
        return collection;
    }
    
    private static int encodeMask(final boolean[] sides) {
        // Slots map to bits 0x1, 0x4, 0x2 and 0x8, matching decodeMask, so decoding and then
        // encoding gives back the low four bits; e.g. 0x6 decodes to slots 1 and 2.
        int mask = 0;
        if (sides[0]) {
            mask |= 0x1;
        }
        if (sides[1]) {
            mask |= 0x4;
        }
        if (sides[2]) {
            mask |= 0x2;
        }
        if (sides[3]) {
            mask |= 0x8;
        }
        return mask;
    }
    
    private static boolean[] decodeMask(final int mask) {
        final boolean[] sides = new boolean[4];
        if ((mask & 0x1) != 0x0) {
            sides[0] = true;
        }
        if ((mask & 0x4) != 0x0) {
            sides[1] = true;
        }
        if ((mask & 0x2) != 0x0) {
            sides[2] = true;
        }
        if ((mask & 0x8) != 0x0) {
            sides[3] = true;
        }
        return sides;
    }
    
    private static int countTrue(final boolean[] values) {
        int count = 0;
        for (int i = 0; i < values.length; ++i) {
            if (values[i]) {
                ++count;
            }
        }
        return count;
    }
    
    private static boolean sharesSide(final PortConstraint first, final PortConstraint second) {
        // The mask with 15 ignores any bits above the four side bits.
        return (first.sides() & second.sides() & 15) != 0;
    }
    
    /**
     * Keeps the point and distance, if any; only the sides change.
     */
    private static PortConstraint withSide(final PortConstraint candidate, final int sides) {
        return candidate.isAbsolute() ? PortConstraint.create(candidate.getX(), candidate.getY(), sides, candidate.getDistance()) : PortConstraint.ofSides(sides);
    }
}
