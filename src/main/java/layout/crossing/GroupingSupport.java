/*
 * Keeps group-node handling in step with a layered layout: a NodeStore holds one NodeGeometry per
 * group node, and most pipeline steps here forward to it or rewrite the graph only while
 * isActive() holds. The constructor hides the caller's group-key provider behind a filter that
 * reports only group nodes the store knows; dispose puts the original back. rebuildEdges moves
 * edge ends at group nodes onto proxy nodes inserted into chosen layers. computeBounds grows each
 * group's rectangle from the positions of its type 12 and 13 nodes. processNodes then reattaches
 * edges to the group nodes and clips their bends to that rectangle, so it reads what computeBounds
 * wrote.
 */
package layout.crossing;

import app.geom.LayoutRange;
import app.geom.NodeBox;
import app.geom.Point3;
import app.graph.model.BendCursor;
import app.graph.model.BoolDataProvider;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.IntNodeMap;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.graph.layout.Graph2;
import app.graph.layout.PortConstraint;
import app.layout.grouping.EdgeGroupKeys;
import app.layout.grouping.GroupingLayouter;
import app.util.DefaultMap;
import app.util.DegreeTracker;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

/**
 * The store doubles as the root geometry: it is compared against, registered as, and used as the
 * starting geometry like any NodeGeometry.
 */
public class GroupingSupport {
    /**
     * The graph being laid out; every rewriting step below changes it in place.
     */
    Graph2 graph;
    /**
     * Exists only between attach and detach in active mode; it hides each stored group's node and
     * restore() brings them back, so attach and detach must come in pairs.
     */
    private DegreeTracker pathTracker;
    /**
     * Supplies the per-node and per-edge info whose getType codes choose every branch below.
     */
    EdgeClassifier nodeData;
    /**
     * Group geometries keyed by node through nodeMap; dispose sets this to null, and isActive
     * dereferences it, so no guarded method may run after dispose.
     */
    private NodeStore nodeStore;
    private boolean suspended = false;
    /**
     * Defaults to 10 and is only read or written through the two accessors in this class.
     */
    private double minimumGap = 10;
    /**
     * Used only when inactive: attach creates it and prepares the graph, and detach finishes it,
     * so an inactive detach needs an earlier attach.
     */
    GroupingLayouter snapshot;
    /**
     * Whatever provider was registered under the group key before construction; dispose registers
     * it again.
     */
    BoolDataProvider originalMarks;
    /**
     * Seeded with 0, so the same sequence of layoutPaths calls produces the same random row orders
     * on every run.
     */
    private Random randomSource = new Random(0);
    /**
     * Passed to setRowMap for every row ordered; callers set it through setCurrentMap before
     * ordering.
     */
    BoolDataProvider currentMap;

    GroupingSupport( Graph2 graph, EdgeClassifier data ) {
        this.graph = graph;
        this.nodeData = data;
        // The store is built before the group-key provider is swapped, and the old provider is
        // kept for dispose.
        this.nodeStore = new NodeStore( this, graph, data );
        originalMarks = graph.getDataProvider( EdgeGroupKeys.groupKey );
        if ( originalMarks != null ) {
            // report only the nodes known to the node store as group nodes
            DefaultMap filter = new DefaultMap() {
                public boolean getBool( final Object node ) {
                    // hasNodeData answers false when inactive, so while locked the filter reports
                    // no node as a group.
                    return hasNodeData( (Node2) node );
                }
            };
            graph.setDataProvider( EdgeGroupKeys.groupKey, filter );
        }
    }

    boolean isLocked() {
        // Any provider under CoreLayouter.DATA_KEY counts as locked, and locked makes isActive
        // false, turning every guarded step into a no-op.
        return graph.getDataProvider( CoreLayouter.DATA_KEY ) != null;
    }

    public void attach() {
        // Inactive mode hands the graph to a fresh GroupingLayouter; active mode instead hides the
        // group nodes with a new tracker.
        if ( !isActive() ) {
            snapshot = new GroupingLayouter();
            snapshot.prepareLayout( graph );
        } else {
            pathTracker = new DegreeTracker( graph );
            for ( int i = 0; i < nodeStore.nodes.size(); i++ ) {
                NodeGeometry geometry = (NodeGeometry) nodeStore.nodes.get( i );
                // Entries whose node is null are skipped; every other stored group node is hidden
                // until detach.
                if ( geometry.node != null ) pathTracker.hide( geometry.node );
            }
        }
    }

    public void detach() {
        // Mirrors attach: inactive finishes the snapshot layout, active restores hidden nodes and
        // drops the tracker so a later detach does nothing.
        if ( !isActive() ) {
            snapshot.finishLayout( graph );
        } else {
            if ( pathTracker != null ) {
                pathTracker.restore();
                pathTracker = null;
            }
        }
    }

    void updateAll( Layering layers ) {
        // A null map is handed to applyMap.
        updateBends( layers, (IntNodeMap) null );
    }

    void updateBends( Layering layers, IntNodeMap map ) {
        if ( !isActive() ) return;
        nodeStore.applyMap( layers, map );
    }

    void clearLayout( Layering layers ) {
        if ( !isActive() ) return;
        // Only the store is refreshed from nodeData; the layering is not read.
        nodeStore.refresh( nodeData );
    }

    void layoutEdges( Layering layers ) {
        if ( !isActive() ) return;
        // Same rebuild as applyLayout, updateNodes and refreshNodes.
        nodeStore.rebuild( layers, nodeData );
    }

    void applyLayout( Layering layers ) {
        if ( !isActive() ) return;
        nodeStore.rebuild( layers, nodeData );
    }

    /**
     * For each group, builds the bounds from its type 12 nodes (left x) and type 13 nodes (right x
     * = x + width), then writes size and location back to the group node. Example: a type 12 node
     * at x=40, y=100 and a type 13 node at x=200, width 10, y=100 give a rectangle from x=40 to
     * x=210; if the layer is the group's first, a beginOffset of 15 adds the point y=85.
     */
    void computeBounds( Layering layers ) {
        if ( !isActive() ) return;
        for ( int i1 = 0; i1 < layers.layerCount(); i1++ ) {
            Layer layer = layers.layerAt( i1 );
            // Layers of type 2 and 3 contribute no points.
            if ( layer.getType() == 2
                || layer.getType() == 3 ) continue;
            for ( ListNode cell = layer.getNodes().firstNode(); cell != null;
                  cell = cell.next() ) {
                Node2 node = (Node2) cell.value();
                EdgeInfo info = nodeData.getInfo( node );
                if ( info.getType() == 12
                    || info.getType() == 13 ) {
                    double x = graph.getX( node );
                    if ( info.getType() == 13 ) x += graph.getWidth( node );
                    NodeGeometry geometry = getNodeData( info.owner() );
                    // A rectangle starts with zero size at its first point and add() only grows
                    // it.
                    if ( geometry.bounds == null ) {
                        geometry.bounds = new Rectangle2D.Double( x, graph.getY( node ), 0, 0 );
                    } else {
                        geometry.bounds.add( x, graph.getY( node ) );
                    }
                    if ( info.getType() == 12 && geometry.firstLayer == layer )
                        geometry.bounds.add( x, graph.getY( node ) - geometry.beginOffset );
                    if ( info.getType() == 12 && geometry.lastLayer == layer )
                        geometry.bounds.add( x, graph.getY( node ) + geometry.endOffset );
                }
            }
        }
        for ( NodeGeometry geometry : (ArrayList<NodeGeometry>) nodeStore.nodes ) {
            // The root store is skipped; every other geometry needs bounds by now, so each group
            // must have had a type 12 or 13 node in a layer that was not skipped.
            if ( geometry != nodeStore ) {
                graph.setSize( geometry.node, geometry.bounds.getWidth(),
                               geometry.bounds.getHeight() );
                graph.setLocation( geometry.node, geometry.bounds.getX(),
                                   geometry.bounds.getY() );
            }
        }
    }

    /**
     * Clears layoutIndex for every geometry, then re-orders each row from the store's first to
     * last layer using each node's current row position as its sort value. Example: row [a, b, c]
     * gives order 0, 1, 2 at those nodes' indices; entries of nodes in other rows keep earlier
     * values.
     */
    void assignLayers( Layering layers ) {
        if ( !isActive() ) return;
        float[] order = new float[ graph.nodeCount() ];
        invalidateRange( 0, layers.layerCount() );
        // When the store has no layer span, the invalidation still happens but no row is ordered.
        if ( nodeStore.firstLayer == null || nodeStore.lastLayer == null ) return;
        int i1 = nodeStore.firstLayer.index();
        int i2 = nodeStore.lastLayer.index();
        for ( int i3 = i1; i3 <= i2; i3++ ) {
            DoublyLinkedList row = layers.layerAt( i3 ).getNodes();
            int position = 0;
            for ( ListNode cell = row.firstNode(); cell != null; cell = cell.next() ) {
                Node2 node = (Node2) cell.value();
                // The array is indexed by node index, so it must have room for every node, hence
                // graph.nodeCount().
                order[ node.index() ] = position;
                position++;
            }
            nodeStore.setRowOrder( i3, order );
            nodeStore.setRowMap( i3, getCurrentMap() );
            nodeStore.orderRow( i3, row.firstNode() );
        }
        flush();
    }

    void setCurrentMap( BoolDataProvider map ) {
        currentMap = map;
    }

    BoolDataProvider getCurrentMap() {
        return currentMap;
    }

    void resetLevel( int i ) {
        if ( !isActive() ) return;
        nodeStore.clearRow( i );
    }

    /**
     * With fromOrders the given orders seed the sort values; otherwise each node gets a random
     * float in [0, 1). Each row in the store's layer span is then ordered and its resulting
     * positions written back into orders. The store's first and last layer must be set, as they
     * are read without a check.
     */
    void layoutPaths( DoublyLinkedList[] paths, int[] orders, boolean fromOrders ) {
        if ( !isActive() ) return;
        BoolDataProvider map = getCurrentMap();
        float[] order = new float[ graph.nodeCount() ];
        if ( fromOrders ) {
            for ( int i = 0; i < order.length; i++ ) {
                order[ i ] = orders[ i ];
            }
        } else {
            for ( int i = 0; i < order.length; i++ ) {
                order[ i ] = randomSource.nextFloat();
            }
        }
        // The range end is the number of paths, not a layer index.
        invalidateRange( 0, paths.length );
        int i = nodeStore.firstLayer.index();
        int i1 = nodeStore.lastLayer.index();
        for ( int i2 = i; i2 <= i1; i2++ ) {
            DoublyLinkedList path = paths[ i2 ];
            nodeStore.setRowOrder( i2, order );
            nodeStore.setRowMap( i2, map );
            nodeStore.orderRow( i2, path.firstNode() );
            // Writes positions as the row stands after orderRow, so a later call with fromOrders
            // true starts from this ordering.
            recordOrder( path, orders );
        }
        flush();
    }

    /**
     * Resets layoutIndex to -1 only for geometries whose whole span lies inside [from, to];
     * geometries without a span or reaching past either end keep theirs. Example: for 0..5 a group
     * spanning 2..4 is reset, one spanning 4..7 is not.
     */
    void invalidateRange( int from, int to ) {
        if ( !isActive() ) return;
        ArrayList nodes = nodeStore.nodes;
        for ( int i2 = nodes.size() - 1; i2 >= 0; i2-- ) {
            NodeGeometry geometry = (NodeGeometry) nodes.get( i2 );
            if ( geometry.firstLayer == null || geometry.lastLayer == null ) continue;
            if ( geometry.firstLayer.index() < from || geometry.lastLayer.index() > to ) continue;
            geometry.layoutIndex = -1;
        }
    }

    /**
     * Overwrites orders[node index] with the node's 0-based position in the row.
     */
    private void recordOrder( DoublyLinkedList row, int[] orders ) {
        if ( !isActive() ) return;
        int i = 0;
        for ( ListNode cell = row.firstNode(); cell != null; cell = cell.next() ) {
            Node2 node = (Node2) cell.value();
            orders[ node.index() ] = i;
            i++;
        }
    }

    /**
     * Single-row form of layoutPaths: the caller supplies the sort values and receives the
     * resulting positions in orders.
     */
    void layoutPath( DoublyLinkedList row, int i, float[] floats, int[] orders ) {
        if ( !isActive() ) return;
        BoolDataProvider map = getCurrentMap();
        nodeStore.setRowOrder( i, floats );
        nodeStore.setRowMap( i, map );
        nodeStore.orderRow( i, row.firstNode() );
        recordOrder( row, orders );
    }

    void commitLayout() {
        if ( !isActive() ) return;
        nodeStore.finish();
    }

    void dispose() {
        // After this isActive would fail on the null store, so dispose must be the last call.
        nodeStore = null;
        // Without an original provider no filter was installed, so there is nothing to restore.
        if ( originalMarks != null ) {
            graph.setDataProvider( EdgeGroupKeys.groupKey, originalMarks );
        }
    }

    /**
     * Strips every edge from type 12 and 13 nodes but keeps the nodes themselves.
     */
    void removeEndpoints() {
        if ( !isActive() ) return;
        NodeCursor cursor = graph.nodes();
        while ( cursor.ok() ) {
            Node2 node = cursor.node();
            byte kind = nodeData.getInfo( node ).getType();
            if ( kind == 12 || kind == 13 ) {
                // The first edge is taken again each time because removal changes which edge is
                // first.
                while ( node.inDegree() > 0 ) {
                    graph.removeEdge( node.firstInEdge() );
                }
                while ( node.outDegree() > 0 ) {
                    graph.removeEdge( node.firstOutEdge() );
                }
            }
            cursor.next();
        }
    }

    /**
     * Scans layers in index order and each row from its head, remembering per owner the last type
     * 12 node and, separately, the last type 13 node. When a later one of the same kind and owner
     * appears and the remembered node has no edge to it, the two are handed to context.swap; the
     * new node then becomes the remembered one.
     */
    void mergeConsecutive( Layering layers, LayoutContext context ) {
        if ( !isActive() ) return;
        HashMap lastBegin = new HashMap();
        HashMap lastEnd = new HashMap();
        for ( int i1 = 0; i1 < layers.layerCount(); i1++ ) {
            for ( ListNode cell = layers.layerAt( i1 ).getNodes().firstNode(); cell != null;
                  cell = cell.next() ) {
                Node2 node = (Node2) cell.value();
                EdgeInfo info = nodeData.getInfo( node );
                info.getType();
                if ( info.getType() == 12 ) {
                    Node2 anchor = info.owner();
                    Node2 previous = (Node2) lastBegin.get( anchor );
                    if ( previous != null ) {
                        if ( previous.getEdgeTo( node ) == null ) context.swap( previous, node );
                    }
                    lastBegin.put( anchor, node );
                }
                if ( info.getType() == 13 ) {
                    Node2 anchor = info.owner();
                    Node2 previous = (Node2) lastEnd.get( anchor );
                    if ( previous != null ) {
                        if ( previous.getEdgeTo( node ) == null ) context.swap( previous, node );
                    }
                    lastEnd.put( anchor, node );
                }
            }
        }
    }

    void mergeAll( Layering layers, LayoutContext context ) {
        if ( !isActive() ) return;
        // flush runs before the store merges routes.
        flush();
        nodeStore.mergeRoutes( layers, context );
    }

    void flush() {
    }

    /**
     * Type 12 and 13 nodes are unlinked from every row list first, the store is refreshed, and
     * only then are the nodes removed from the graph.
     */
    void detachEdges( Layering layers ) {
        if ( !isActive() ) return;
        for ( int i1 = 0; i1 < layers.layerCount(); i1++ ) {
            Layer layer = layers.layerAt( i1 );
            NodeList2 row = layer.getNodes();
            for ( ListNode cell = row.firstNode(); cell != null; cell = cell.next() ) {
                Node2 node = (Node2) cell.value();
                byte kind = nodeData.getInfo( node ).getType();
                if ( kind == 12
                    || kind == 13 ) {
                    row.unlink( cell );
                }
            }
        }
        nodeStore.refresh( nodeData );
        NodeCursor cursor = graph.nodes();
        while ( cursor.ok() ) {
            Node2 node = cursor.node();
            byte kind = nodeData.getInfo( node ).getType();
            if ( kind == 12 || kind == 13 )
                graph.removeNode( node );
            cursor.next();
        }
    }

    void printRoute( NodeList2 route ) {
        NodeCursor cursor = route.cursor();
        while ( cursor.ok() ) {
            // Each label is followed by a space, and one newline ends the route.
            System.out.print( nodeLabel( cursor.node() ) + " " );
            cursor.next();
        }
        System.out.println();
    }

    String nodeLabel( Node2 node ) {
        BoolDataProvider labels = graph.getDataProvider( EdgeGroupKeys.nodeIdKey );
        // A null node prints as "<null>"; a node with no id falls back to its toString.
        if ( node == null ) return "<null>";
        if ( labels.get( node ) != null ) return labels.get( node ).toString();
        return node.toString();
    }

    String dumpLayout( Layering layers, String label ) {
        // In active mode detach restores the hidden group nodes for the dump and attach hides them
        // again; in inactive mode the GroupingLayouter is finished and a new one prepared.
        detach();
        StringBuffer buffer = new StringBuffer();
        buffer.append( label + "\n" );
        for ( int i1 = 0; i1 < layers.layerCount(); i1++ ) {
            buffer.append( dumpRoute( layers.layerAt( i1 ) ) );
            buffer.append( '\n' );
        }
        attach();
        return buffer.toString();
    }

    String dumpPaths( DoublyLinkedList[] paths, String label ) {
        // Same detach/attach wrapping as dumpLayout.
        detach();
        StringBuffer buffer = new StringBuffer();
        buffer.append( label + "\n" );
        for ( int i = 0; i < paths.length; i++ ) {
            buffer.append( dumpPath( paths[ i ] ) );
            buffer.append( '\n' );
        }
        attach();
        return buffer.toString();
    }

    String dumpPath( DoublyLinkedList path ) {
        StringBuffer buffer = new StringBuffer();
        BendCursor cursor = path.cursor();
        while ( cursor.ok() ) {
            Node2 node = (Node2) cursor.current();
            EdgeInfo info = nodeData.getInfo( node );
            // Entries are separated by two spaces.
            buffer.append( dumpNode( node, info ) + "  " );
            cursor.next();
        }
        return buffer.toString();
    }

    String dumpRoute( Layer layer ) {
        StringBuffer buffer = new StringBuffer();
        // Each line starts with the layer type, e.g. "TYPE=1: ".
        buffer.append( "TYPE=" + layer.getType() + ": " );
        NodeCursor cursor = layer.getNodes().cursor();
        while ( cursor.ok() ) {
            Node2 node = cursor.node();
            EdgeInfo info = nodeData.getInfo( node );
            buffer.append( dumpNode( node, info ) + "  " );
            cursor.next();
        }
        return buffer.toString();
    }

    /**
     * Returns "" when no id provider exists. The default text is "?(node)[group id]", where the
     * group id comes from the geometry holding the node or is "?". Type 12 prints BEGIN(owner id),
     * type 13 END(owner id), and type 0 N(node id)[group id].
     */
    String dumpNode( Node2 node, EdgeInfo info ) {
        BoolDataProvider labels = graph.getDataProvider( EdgeGroupKeys.nodeIdKey );
        if ( labels == null ) return "";
        String s = "?(" + node.toString() + ")";
        NodeGeometry geometry = nodeStore.geometryOf( node );
        Object groupLabel = "?";
        if ( geometry != null && geometry.node != null ) {
            groupLabel = labels.get( geometry.node );
        }
        s += "[" + groupLabel + "]";
        switch ( info.getType() ) {
            case 12 : {
                s = "BEGIN(" + labels.get( info.owner() ) + ")";
                break;
            }
            case 13 : {
                s = "END(" + labels.get( info.owner() ) + ")";
                break;
            }
            case 0 : {
                s = "N(" + labels.get( node ) + ")[" + groupLabel + "]";
            }
        }
        return s;
    }

    String nodeText( Node2 node ) {
        BoolDataProvider labels = graph.getDataProvider( EdgeGroupKeys.nodeIdKey );
        // String concatenation turns a missing label into the text "null".
        return "" + labels.get( node );
    }

    /**
     * Null when inactive; otherwise the registered insets, or all-zero insets when no provider or
     * no entry exists.
     */
    Insets insetsOf( Node2 node ) {
        if ( !isActive() ) return null;
        Insets insets = null;
        BoolDataProvider insetsMap = graph.getDataProvider( EdgeGroupKeys.groupNodeInsetsKey );
        if ( insetsMap != null ) insets = (Insets) insetsMap.get( node );
        if ( insets == null ) insets = new Insets( 0, 0, 0, 0 );
        return insets;
    }

    void shiftRoute( BarLayout bars, Layer layer, boolean fromStart, double offset ) {
        if ( !isActive() ) return;
        nodeStore.shiftRow( bars, layer, fromStart, offset );
    }

    /**
     * Only type 12 nodes whose group geometry is a key in bars are handled. On the group's first
     * layer with fromStart: start = end - beginSpan and beginOffset = y + offset - start, e.g. end
     * 100, beginSpan 30, y 50, offset 5 give start 70 and beginOffset -15. On the last layer
     * otherwise: bottom = end + endSpan and endOffset = bottom - offset - y. If y is unchanged,
     * computeBounds later turns these back into start - offset and bottom - offset.
     */
    void adjustRoute( BarLayout bars, Layer layer, boolean fromStart, double offset ) {
        if ( !isActive() ) return;
        LayoutRange profile = bars.getBottomProfile();
        for ( ListNode cell = layer.getNodes().firstNode(); cell != null; cell = cell.next() ) {
            Node2 node = (Node2) cell.value();
            EdgeInfo info = nodeData.getInfo( node );
            if ( info.getType() == 12 ) {
                NodeGeometry geometry = getNodeData( info.owner() );
                if ( bars.hasKey( geometry ) ) {
                    double end = bars.getEnd( geometry );
                    insetsOf( geometry.node );
                    if ( fromStart && geometry.firstLayer == layer ) {
                        double start = end - geometry.beginSpan;
                        geometry.beginOffset = graph.getY( node ) + offset - start;
                        if ( profile != null ) {
                            BarLayout.LayoutItem item = bars.getItem( geometry );
                            // The profile is raised across the item's bound range to start +
                            // beginOffset, which equals y + offset.
                            profile.setMax( item.lowerBound, item.upperBound, start
                                + geometry.beginOffset );
                        }
                    } else if ( !fromStart && geometry.lastLayer == layer ) {
                        double bottom = end + geometry.endSpan;
                        geometry.endOffset = bottom - offset - graph.getY( node );
                        if ( profile != null ) {
                            BarLayout.LayoutItem item = bars.getItem( geometry );
                            profile.setMax( item.lowerBound, item.upperBound, bottom );
                        }
                    }
                }
            }
        }
    }

    public double getMinimumGap() {
        return minimumGap;
    }

    public void setMinimumGap( double gap ) {
        minimumGap = gap;
    }

    void updateNodes( Layering layers ) {
        if ( isActive() ) {
            nodeStore.rebuild( layers, nodeData );
        }
    }

    void refreshNodes( Layering layers ) {
        if ( isActive() ) {
            nodeStore.rebuild( layers, nodeData );
        }
    }

    /**
     * Marks every type 12 and 13 node in the non-null map, applies and rebuilds with those marks,
     * then unmarks each one whose rank lies inside its owner's layer span. Example: with a group
     * spanning layers 3..6, an endpoint of rank 7 stays marked and one of rank 4 is cleared.
     */
    void rerouteEdges( Layering layers, IntNodeMap map ) {
        if ( !isActive() ) return;
        NodeCursor cursor = graph.nodes();
        while ( cursor.ok() ) {
            Node2 node = cursor.node();
            EdgeInfo info = nodeData.getInfo( node );
            if ( info.getType() == 12
                || info.getType() == 13 )
                map.set( node, true );
            cursor.next();
        }
        updateBends( layers, map );
        layoutEdges( layers );
        NodeCursor endpoints = graph.nodes();
        while ( endpoints.ok() ) {
            Node2 node = endpoints.node();
            EdgeInfo info = nodeData.getInfo( node );
            if ( info.getType() == 12
                || info.getType() == 13 ) {
                NodeGeometry geometry = getNodeData( info.owner() );
                if ( geometry.firstLayer != null && geometry.lastLayer != null
                    && geometry.firstLayer.index() <= info.rank()
                    && geometry.lastLayer.index() >= info.rank() )
                    map.set( node, false );
            }
            endpoints.next();
        }
    }

    /**
     * Type 6 nodes take the owner of the source of their first in-edge as anchor, type 7 nodes the
     * owner of the target of their first out-edge, and each is registered with that owner's
     * geometry. Such nodes therefore need at least one edge in that direction.
     */
    public void assignPorts( Layering layers ) {
        if ( !isActive() ) return;
        for ( int i1 = 0; i1 < layers.layerCount(); i1++ ) {
            for ( ListNode cell = layers.layerAt( i1 ).getNodes().firstNode(); cell != null;
                  cell = cell.next() ) {
                Node2 node = (Node2) cell.value();
                EdgeInfo info = nodeData.getInfo( node );
                if ( info.getType() == 6 ) {
                    Node2 neighbor = node.firstInEdge().source();
                    EdgeInfo neighborInfo = nodeData.getInfo( neighbor );
                    ( (CoreLayouter.SlotInfo) info ).setAnchor( neighborInfo.owner() );
                    nodeStore.register( (Object) node, getNodeData( neighborInfo.owner() ) );
                } else if ( info.getType() == 7 ) {
                    Node2 neighbor = node.firstOutEdge().target();
                    EdgeInfo neighborInfo = nodeData.getInfo( neighbor );
                    ( (CoreLayouter.SlotInfo) info ).setAnchor( neighborInfo.owner() );
                    nodeStore.register( (Object) node, getNodeData( neighborInfo.owner() ) );
                }
            }
        }
    }

    /**
     * Undoes assignPorts for all type 6 and 7 nodes: no anchor and registration with the root
     * store, followed by a full update and rebuild.
     */
    public void resetPorts( Layering layers ) {
        if ( !isActive() ) return;
        NodeCursor cursor = graph.nodes();
        while ( cursor.ok() ) {
            Node2 node = cursor.node();
            EdgeInfo info = nodeData.getInfo( node );
            if ( info.getType() == 6
                || info.getType() == 7 ) {
                ( (CoreLayouter.SlotInfo) info ).setAnchor( (Node2) null );
                nodeStore.register( node, nodeStore );
            }
            cursor.next();
        }
        updateAll( layers );
        layoutEdges( layers );
    }

    public boolean hasNodeData( Node2 node ) {
        if ( !isActive() ) return false;
        // True only for nodes with a geometry in the store, i.e. group nodes known to it.
        return nodeStore.nodeMap.get( node ) != null;
    }

    /**
     * Runs between detach and attach so that hidden group nodes and their edges are visible. For
     * each end of an edge that is a group node, a proxy is inserted into a chosen layer of that
     * group, registered with the group's geometry, centred on the old port point, and made the
     * edge's end with a zero relative port. If both ends are groups, the source end is handled
     * first, then the target end.
     */
    void rebuildEdges( Layering layers, LayoutContext context ) {
        if ( !isActive() ) return;
        detach();
        EdgeCursor cursor = graph.edges();
        while ( cursor.ok() ) {
            Edge2 edge = cursor.edge();
            nodeData.getInfo( edge );
            Node2 source = edge.source();
            Node2 target = edge.target();
            if ( hasNodeData( source ) ) {
                Node2 group = source;
                Node2 other = target;
                NodeGeometry geometry = getNodeData( group );
                Layer first = geometry.firstLayer;
                Layer last = geometry.lastLayer;
                Layer layer = null;
                EdgeInfo otherInfo = nodeData.getInfo( other );
                // Every opposite node must have info; otherwise the rebuild stops with this
                // exception.
                if ( otherInfo == null ) throw new IllegalStateException(
                    "nodeData == null for node " + other );
                if ( !hasNodeData( other ) ) {
                    // Plain opposite node: ranks before the span use the first layer and ranks
                    // after it the last. Inside the span, a node nested in the group uses the last
                    // layer with port sides set; any other uses the layer of its own rank.
                    // Example: a group spanning 2..5 with the other node at rank 1 picks layer 2,
                    // at 7 layer 5, at 3 (outside the group) layer 3.
                    if ( first.index() > otherInfo.rank() ) {
                        layer = first;
                    } else if ( last.index() < otherInfo.rank() ) {
                        layer = last;
                    } else if ( isAncestor( other, group ) ) {
                        layer = last;
                        // The true end is constrained to SOUTH and the false end to NORTH.
                        context.setPort( edge, true, PortConstraint.ofSides( PortConstraint.SOUTH ) );
                        context.setPort( edge, false, PortConstraint.ofSides( PortConstraint.NORTH ) );
                    } else {
                        layer = layers.layerAt( otherInfo.rank() );
                    }
                } else {
                    NodeGeometry otherGeometry = getNodeData( other );
                    // Both ends are groups: nesting either way picks the last layer with port
                    // sides set; otherwise disjoint spans pick the near end of this group, and
                    // overlapping spans pick this group's first layer if it starts earlier, else
                    // the other group's first layer.
                    if ( isAncestor( other, group ) ) {
                        layer = last;
                        context.setPort( edge, true, PortConstraint.ofSides( PortConstraint.SOUTH ) );
                        context.setPort( edge, false, PortConstraint.ofSides( PortConstraint.NORTH ) );
                    } else if ( isAncestor( group, otherGeometry.node ) ) {
                        layer = last;
                        context.setPort( edge, true, PortConstraint.ofSides( PortConstraint.SOUTH ) );
                        context.setPort( edge, false, PortConstraint.ofSides( PortConstraint.NORTH ) );
                    } else {
                        // When this group is the node of the other's geometry, the first layer is
                        // used and the port sides are set.
                        if ( group == otherGeometry.node ) {
                            layer = first;
                            context.setPort( edge, true, PortConstraint.ofSides( PortConstraint.SOUTH ) );
                            context.setPort( edge, false, PortConstraint.ofSides( PortConstraint.NORTH ) );
                        } else if ( first.index() > otherGeometry.lastLayer.index() ) {
                            layer = first;
                        } else if ( last.index() < otherGeometry.firstLayer.index() ) {
                            layer = last;
                        } else if ( first.index() < otherGeometry.firstLayer.index() ) {
                            layer = first;
                        } else {
                            layer = otherGeometry.firstLayer;
                        }
                    }
                }
                Node2 proxy = null;
                proxy = context.insertNode( group, geometry, layer );
                // The old source point is read before reconnecting so the proxy can be centred
                // where the edge used to leave the group.
                Point3 point = graph.getSourcePoint( edge );
                nodeStore.register( (Object) proxy, geometry );
                graph.reconnectEdgeEnds( edge, proxy, edge.target() );
                graph.setCenter( proxy, point.x, point.y );
                graph.setSourcePointRelative( edge, Point3.ORIGIN );
            }
            if ( hasNodeData( target ) ) {
                Node2 group = target;
                Node2 other = source;
                NodeGeometry geometry = getNodeData( group );
                Layer first = geometry.firstLayer;
                Layer last = geometry.lastLayer;
                Layer layer = null;
                EdgeInfo otherInfo = nodeData.getInfo( other );
                if ( otherInfo == null ) throw new IllegalStateException(
                    "nodeData == null for node " + other );
                // Same choices as for the source end, except that a plain node nested in the group
                // picks the first layer rather than the last.
                if ( !hasNodeData( other ) ) {
                    if ( first.index() > otherInfo.rank() ) {
                        layer = first;
                    } else if ( last.index() < otherInfo.rank() ) {
                        layer = last;
                    } else if ( isAncestor( other, group ) ) {
                        layer = first;
                        context.setPort( edge, true, PortConstraint.ofSides( PortConstraint.SOUTH ) );
                        context.setPort( edge, false, PortConstraint.ofSides( PortConstraint.NORTH ) );
                    } else {
                        layer = layers.layerAt( otherInfo.rank() );
                    }
                } else {
                    NodeGeometry otherGeometry = getNodeData( other );
                    // Nested groups pick the first layer here, where the source-side branch picks
                    // the last.
                    if ( isAncestor( other, group ) ) {
                        layer = first;
                        context.setPort( edge, true, PortConstraint.ofSides( PortConstraint.SOUTH ) );
                        context.setPort( edge, false, PortConstraint.ofSides( PortConstraint.NORTH ) );
                    } else if ( isAncestor( group, otherGeometry.node ) ) {
                        layer = first;
                        context.setPort( edge, true, PortConstraint.ofSides( PortConstraint.SOUTH ) );
                        context.setPort( edge, false, PortConstraint.ofSides( PortConstraint.NORTH ) );
                    } else if ( first.index() > otherGeometry.lastLayer.index() ) {
                        layer = first;
                    } else if ( last.index() < otherGeometry.firstLayer.index() ) {
                        layer = last;
                    } else if ( first.index() < otherGeometry.firstLayer.index() ) {
                        layer = first;
                    } else {
                        layer = otherGeometry.firstLayer;
                    }
                }
                Node2 proxy = null;
                proxy = context.insertNode( group, geometry, layer );
                Point3 point = graph.getTargetPoint( edge );
                nodeStore.register( (Object) proxy, geometry );
                graph.reconnectEdgeEnds( edge, edge.source(), proxy );
                graph.setCenter( proxy, point.x, point.y );
                graph.setTargetPointRelative( edge, Point3.ORIGIN );
            }
            cursor.next();
        }
        attach();
    }

    /**
     * For each type 15 node with links, the linked edges are moved onto the first or last port of
     * that rank's port list, unless the first edge is not of type 4 and sits at an end where the
     * direction does not fit. An edge goes to the first port when its opposite's slot is below the
     * first port's slot, else to the last port. Example: first slot 3 and opposite slot 1 give the
     * first port, opposite slot 5 the last.
     */
    void removeRedundant( Layering layers ) {
        if ( !isActive() ) return;
        for ( int i1 = 0; i1 < layers.layerCount(); i1++ ) {
            Layer layer = layers.layerAt( i1 );
            DoublyLinkedList ports = null;
            boolean removed = false;
            for ( ListNode cell = layer.getNodes().firstNode(); cell != null; cell = cell.next() ) {
                Node2 node = (Node2) cell.value();
                EdgeInfo info = nodeData.getInfo( node );
                if ( info.getType() == 15 ) {
                    CoreLayouter.LinkInfo linkInfo = (CoreLayouter.LinkInfo) info;
                    ListNode link = linkInfo.links();
                    if ( link == null ) continue;
                    NodeGeometry geometry = getNodeData( linkInfo.owner() );
                    Edge2 edge = (Edge2) link.value();
                    NodeInfo edgeInfo = nodeData.getInfo( edge );
                    if ( edgeInfo.getType() != 4
                        && ( ( geometry.firstLayer.index() == linkInfo.rank()
                            && edgeInfo.isReversed() )
                        || ( geometry.lastLayer.index() == linkInfo.rank()
                            && !edgeInfo.isReversed() ) ) ) continue;
                    ports = geometry.portList( linkInfo.rank() );
                    Node2 firstPort = (Node2) ports.getFirst();
                    Node2 lastPort = (Node2) ports.getLast();
                    CoreLayouter.SlotInfo firstSlot = (CoreLayouter.SlotInfo) nodeData.getInfo( firstPort );
                    CoreLayouter.SlotInfo lastSlot = (CoreLayouter.SlotInfo) nodeData.getInfo( lastPort );
                    while ( link != null ) {
                        edge = (Edge2) link.value();
                        Node2 opposite = edge.opposite( node );
                        CoreLayouter.SlotInfo oppositeSlot = (CoreLayouter.SlotInfo) nodeData.getInfo( opposite );
                        Node2 port = null;
                        CoreLayouter.SlotInfo slot = null;
                        if ( oppositeSlot.slot() < firstSlot.slot() ) {
                            port = firstPort;
                            slot = firstSlot;
                        } else {
                            port = lastPort;
                            slot = lastSlot;
                        }
                        slot.addEdge( edge );
                        linkInfo.removeLink( link );
                        if ( edge.source() == node ) {
                            graph.reconnectEdgeEnds( edge, port, edge.target() );
                        } else
                            graph.reconnectEdgeEnds( edge, edge.source(), port );
                        link = link.next();
                    }
                    // A node left with no edges and no links is removed from the graph, its row
                    // and the port list.
                    if ( node.degree() == 0 && linkInfo.linkCount() == 0 ) {
                        graph.removeNode( node );
                        layer.getNodes().unlink( cell );
                        ports.remove( node );
                        removed = true;
                    }
                }
            }
            if ( removed ) {
                // Drops entries that are nodes no longer belonging to a graph.
                for ( ListNode cell = ports.firstNode(); cell != null; cell = cell.next() ) {
                    if ( !( cell.value() instanceof Node2 )
                        || ( (Node2) cell.value() ).getGraph() != null ) continue;
                    ports.unlink( cell );
                }
            }
        }
        // Rows are re-ordered only after the store has been rebuilt from the changed rows.
        finalizeRoutes( layers );
    }

    /**
     * After the store rebuilds, each row is ordered again from the head of its current layer list.
     */
    void finalizeRoutes( Layering layers ) {
        if ( !isActive() ) return;
        nodeStore.rebuild( layers, nodeData );
        for ( int i1 = 0; i1 < layers.layerCount(); i1++ ) {
            DoublyLinkedList row = layers.layerAt( i1 ).getNodes();
            nodeStore.orderRow( i1, row.firstNode() );
        }
    }

    /**
     * Type 15 nodes move each in-edge's target and each out-edge's source to the owner's group
     * node, clip the bends at that end to the group bounds, and then the node is removed. Type 12
     * and 13 nodes do the same for each edge whose info type is not 6, choosing the end by edge
     * direction. Bounds must already be set, as computeBounds does.
     */
    void processNodes() {
        if ( !isActive() ) return;
        NodeCursor cursor = graph.nodes();
        int i = 0;
        while ( cursor.ok() ) {
            Node2 node = cursor.node();
            EdgeInfo info = nodeData.getInfo( node );
            if ( info.getType() == 15 ) {
                // Reconnecting changes the node's edge lists, so iteration runs over a reversed
                // copy.
                EdgeCursor edges = reversed( node.inEdges() );
                while ( edges.ok() ) {
                    Edge2 edge = edges.edge();
                    nodeData.getInfo( edge );
                    NodeGeometry geometry = getNodeData( info.owner() );
                    Node2 groupNode = geometry.node;
                    Rectangle2D bounds = geometry.bounds;
                    // Bends are read before reconnecting and written back afterwards, so the
                    // clipped list is what remains on the edge.
                    DoublyLinkedList bends = graph.getBends( edge );
                    if ( i == 0 ) clipPath( bends, false, true, new NodeBox( bounds.getX(),
                                                           bounds.getY(),
                                                           bounds.getWidth(),
                                                           bounds.getHeight() ) );
                    graph.reconnectEdgeEnds( edge, edge.source(), groupNode );
                    graph.setBends( edge, bends );
                    edges.next();
                }
                edges = reversed( node.outEdges() );
                while ( edges.ok() ) {
                    Edge2 edge = edges.edge();
                    nodeData.getInfo( edge );
                    NodeGeometry geometry = getNodeData( info.owner() );
                    Node2 groupNode = geometry.node;
                    DoublyLinkedList bends = graph.getBends( edge );
                    Rectangle2D bounds = geometry.bounds;
                    graph.reconnectEdgeEnds( edge, groupNode, edge.target() );
                    if ( i == 0 ) clipPath( bends, true, false, new NodeBox( bounds.getX(),
                                                          bounds.getY(),
                                                          bounds.getWidth(),
                                                          bounds.getHeight() ) );
                    graph.setBends( edge, bends );
                    edges.next();
                }
                graph.removeNode( node );
            } else if ( info.getType() == 12
                || info.getType() == 13 ) {
                EdgeCursor edges = reversed( node.edges() );
                while ( edges.ok() ) {
                    Edge2 edge = edges.edge();
                    Node2 opposite = edge.opposite( node );
                    nodeData.getInfo( opposite );
                    NodeInfo edgeInfo = nodeData.getInfo( edge );
                    if ( edgeInfo.getType() == 6 ) {
                        edges.next();
                        continue;
                    }
                    NodeGeometry geometry = getNodeData( info.owner() );
                    Node2 groupNode = geometry.node;
                    if ( edge.target() == node ) {
                        DoublyLinkedList bends = graph.getBends( edge );
                        Rectangle2D bounds = geometry.bounds;
                        if ( i == 0 ) clipPath( bends, false, true, new NodeBox( bounds.getX(),
                                                               bounds.getY(),
                                                               bounds.getWidth(),
                                                               bounds.getHeight() ) );
                        graph.reconnectEdgeEnds( edge, edge.source(), groupNode );
                        graph.setBends( edge, bends );
                    } else if ( edge.source() == node ) {
                        DoublyLinkedList bends = graph.getBends( edge );
                        Rectangle2D bounds = geometry.bounds;
                        graph.reconnectEdgeEnds( edge, groupNode, edge.target() );
                        if ( i == 0 ) clipPath( bends, true, false, new NodeBox( bounds.getX(),
                                                              bounds.getY(),
                                                              bounds.getWidth(),
                                                              bounds.getHeight() ) );
                        graph.setBends( edge, bends );
                    }
                    edges.next();
                }
            }
            cursor.next();
        }
    }

    // a cursor over a copy of the edges in reverse order
    private static EdgeCursor reversed( EdgeCursor edges ) {
        // Copying first lets callers reconnect or remove edges while walking the cursor.
        EdgeList list = new EdgeList( edges );
        list.reverse();
        return list.cursor();
    }

    void updateEdgeData( Layering layers ) {
        if ( !isActive() ) return;
        for ( int i1 = 0; i1 < layers.layerCount(); i1++ ) {
            // Each layer is placed by the store against the live graph.
            nodeStore.placeLayer( layers.layerAt( i1 ), graph );
        }
    }

    void renumberPorts( Layering layers ) {
        if ( !isActive() ) return;
        for ( int i1 = 0; i1 < layers.layerCount(); i1++ ) {
            Layer layer = layers.layerAt( i1 );
            int index = 0;
            // The index counts every node in the row, not only slots, so a slot's index is its row
            // position. Example: row [a, s, b, t] with slots s and t gives s index 1 and t index
            // 3.
            for ( ListNode cell = layer.getNodes().firstNode(); cell != null; cell = cell.next(), index++ ) {
                Node2 node = (Node2) cell.value();
                EdgeInfo info = nodeData.getInfo( node );
                if ( !( info instanceof CoreLayouter.SlotInfo ) ) continue;
                ( (CoreLayouter.SlotInfo) info ).setIndex( index );
            }
        }
    }

    // drops the bends at the chosen ends that lie inside the box and puts
    // one point on the box border instead
    void clipPath( DoublyLinkedList bends, boolean fromStart, boolean fromEnd,
                   NodeBox box ) {
        // Lists with fewer than two points are left unchanged; a copy is kept so a clip that
        // leaves too few points can be undone.
        if ( bends.size() < 2 ) return;
        DoublyLinkedList original = new DoublyLinkedList( bends.cursor() );
        if ( fromStart ) {
            Point3 inside = null;
            Point3 outside = null;
            // Leading points inside the box are removed, remembering the last one removed, until
            // the first point outside is reached.
            while ( !bends.isEmpty() ) {
                if ( !box.contains( (Point3) bends.getFirst() ) ) {
                    outside = (Point3) bends.getFirst();
                    break;
                } else
                    inside = (Point3) bends.removeFirst();
            }
            // When one end is chosen and every point is inside, clipPoint gets no outside point
            // and returns null; the list then holds one entry and is restored from the copy below.
            if ( inside != null ) bends.addFirst( clipPoint( inside, outside, box ) );
        }
        if ( fromEnd ) {
            Point3 inside = null;
            Point3 outside = null;
            while ( !bends.isEmpty() ) {
                if ( !box.contains( (Point3) bends.getLast() ) ) {
                    outside = (Point3) bends.getLast();
                    break;
                } else
                    inside = (Point3) bends.removeLast();
            }
            if ( inside != null ) bends.addLast( clipPoint( inside, outside, box ) );
        }
        // Fewer than two points cannot form a path, so the original points are put back.
        if ( bends.size() < 2 ) {
            bends.clear();
            bends.transferFrom( original );
        }
    }

    /**
     * Starts from the inside point and moves each coordinate to the box side that the outside
     * point lies beyond; a coordinate within the box's span stays as it is. Example: box x 0..100,
     * y 0..50, inside (90, 40), outside (150, 80) gives (100, 50).
     */
    private Point3 clipPoint( Point3 inside, Point3 outside, NodeBox box ) {
        if ( inside == null || outside == null ) return null;
        double x = inside.getX();
        double y = inside.getY();
        if ( outside.x < box.getX() ) {
            x = box.getX();
        } else if ( outside.x > box.getX() + box.getWidth() ) {
            x = box.getX() + box.getWidth();
        }
        if ( outside.y < box.getY() ) {
            y = box.getY();
        } else if ( outside.y > box.getY() + box.getHeight() ) {
            y = box.getY() + box.getHeight();
        }
        return new Point3( x, y );
    }

    /**
     * Only type 1 layers are handled. Walking each row from the root store, every node whose slot
     * type is 1 or 4 is anchored to and added to the current geometry. The next node then uses the
     * geometry of this node's owner, so each such node joins the group of the node before it.
     * Every node in such a layer must carry SlotInfo.
     */
    public void assignSegments( Layering layers, LayoutContext context ) {
        if ( !isActive() ) return;
        boolean crossings = false;
        for ( int i1 = 0; i1 < layers.layerCount(); i1++ ) {
            Layer layer = layers.layerAt( i1 );
            if ( layer.getType() != 1 ) continue;
            crossings = true;
            NodeGeometry geometry = nodeStore;
            for ( ListNode cell = layer.getNodes().firstNode(); cell != null; cell = cell.next() ) {
                Node2 node = (Node2) cell.value();
                CoreLayouter.SlotInfo slot = (CoreLayouter.SlotInfo) nodeData.getInfo( node );
                if ( slot.getType() == 1
                    || slot.getType() == 4 ) {
                    slot.setAnchor( geometry.node );
                    geometry.addNode( node );
                }
                geometry = getNodeData( slot.owner() );
            }
        }
        // Without any type 1 layer the store is neither rebuilt nor renumbered.
        if ( !crossings ) return;
        applyLayout( layers );
        renumberPorts( layers );
    }

    boolean isEdgeEnd( Node2 node ) {
        byte kind = nodeData.getInfo( node ).getType();
        return kind == 12 || kind == 13;
    }

    /**
     * For each edge touching a stored group node, clears the side of both ends and the edge's
     * source and target info. Both conditions test the same pair, so both blocks run together. Not
     * guarded, but hasNodeData is false when inactive, so no edge changes then.
     */
    void clearFlags() {
        EdgeCursor cursor = graph.edges();
        while ( cursor.ok() ) {
            Edge2 edge = cursor.edge();
            if ( hasNodeData( edge.source() ) || hasNodeData( edge.target() ) ) {
                NodeInfo edgeInfo = nodeData.getInfo( edge );
                if ( edgeInfo instanceof CoreLayouter.BendSideInfo ) {
                    CoreLayouter.BendSideInfo bendInfo = (CoreLayouter.BendSideInfo) edgeInfo;
                    bendInfo.setSide( true, null );
                    bendInfo.setTarget( null );
                } else if ( edgeInfo instanceof CoreLayouter.SideLinkInfo ) {
                    ( (CoreLayouter.SideLinkInfo) edgeInfo ).setSide( true, null );
                }
            }
            if ( hasNodeData( edge.target() ) || hasNodeData( edge.source() ) ) {
                NodeInfo edgeInfo = nodeData.getInfo( edge );
                if ( edgeInfo instanceof CoreLayouter.BendSideInfo ) {
                    CoreLayouter.BendSideInfo bendInfo = (CoreLayouter.BendSideInfo) edgeInfo;
                    bendInfo.setSide( false, null );
                    bendInfo.setSource( (Object) null );
                } else if ( edgeInfo instanceof CoreLayouter.SideLinkInfo ) {
                    ( (CoreLayouter.SideLinkInfo) edgeInfo ).setSide( false, null );
                }
            }
            cursor.next();
        }
    }

    /**
     * Builds profiles from the results of copy. Items keyed by a geometry of kind 0 raise the
     * bottom profile to end + endSpan, and other kinds lower the top profile to end - beginSpan.
     * If the smallest distance is below minGap, the bars shift by the shortfall and it is added to
     * shift. Example: gap 4 and minGap 10 shift by 6.
     */
    public double fitToWidth( BarLayout bars, double minGap, double shift ) {
        if ( isActive() ) {
            LayoutRange bottom = bars.getBottomProfile().copy( false, false );
            LayoutRange top = bars.getTopProfile().copy( false, false );
            bottom.getMinDistance( top );
            for ( Iterator iterator = bars.items(); iterator.hasNext(); ) {
                BarLayout.LayoutItem item = (BarLayout.LayoutItem) iterator.next();
                if ( !( item.key instanceof NodeGeometry ) ) continue;
                if ( item.kind == 0 ) {
                    double end = bars.getEnd( item.key )
                        + ( (NodeGeometry) item.key ).endSpan;
                    bottom.setMax( item.lowerBound, item.upperBound, end );
                    continue;
                }
                double start = bars.getEnd( item.key )
                    - ( (NodeGeometry) item.key ).beginSpan;
                top.setMin( item.lowerBound, item.upperBound, start );
            }
            double gap = bottom.getMinDistance( top );
            if ( gap < minGap ) {
                double delta = minGap - gap;
                bars.shift( delta );
                shift += delta;
            }
        }
        return shift;
    }

    NodeGeometry getNodeData( Node2 node ) {
        // Null when inactive or when the node has no geometry.
        if ( !isActive() ) return null;
        return (NodeGeometry) nodeStore.nodeMap.get( node );
    }

    public boolean isActive() {
        // Both a valid store and the absence of the lock provider are required.
        return nodeStore.isValid() && !isLocked();
    }

    public void visitNodes( Node2 node, EdgePairVisitor visitor ) {
        if ( !isActive() ) return;
        visitNode( getNodeData( node ), visitor );
    }

    /**
     * Depth-first over a geometry's children: plain nodes are reported with this geometry's node
     * as their group, and nested geometries are recursed into so their members are reported with
     * their own group node.
     */
    private void visitNode( NodeGeometry geometry, EdgePairVisitor visitor ) {
        if ( !isActive() ) return;
        for ( Object child : geometry.children() ) {
            if ( child instanceof Node2 ) {
                visitor.visit( (Node2) child, geometry.node );
            } else {
                visitNode( (NodeGeometry) child, visitor );
            }
        }
    }

    /**
     * Collects every plain member at any depth; nested group nodes themselves are not added, only
     * their members.
     */
    public NodeList2 collectNodes( Node2 node ) {
        if ( !isActive() ) return null;
        final NodeList2 result = new NodeList2();
        visitNode( getNodeData( node ), new EdgePairVisitor() {
            public void visit( final Node2 member, final Node2 group ) {
                result.add( member );
            }
        } );
        return result;
    }

    /**
     * Direct children only, with a nested geometry represented by its group node; not recursive,
     * unlike collectNodes.
     */
    public NodeList2 childrenOf( Node2 node ) {
        if ( !isActive() ) return null;
        NodeGeometry geometry = getNodeData( node );
        NodeList2 members = new NodeList2();
        for ( Object child : geometry.children() ) {
            if ( child instanceof Node2 ) {
                members.add( child );
            } else
                members.add( ( (NodeGeometry) child ).node );
        }
        return members;
    }

    public Node2 parentOf( Node2 node ) {
        // Not guarded by isActive, so it reads the store even when locked.
        return nodeStore.geometryOf( node ).node;
    }

    // walks up the group hierarchy of the node
    public boolean isAncestor( Node2 node, Node2 ancestor ) {
        // Stops at the ancestor or when no parent remains; a null ancestor therefore yields true
        // once the chain runs out.
        Node2 parent = parentOf( node );
        for ( ; ancestor != parent && parent != null; parent = parentOf( parent ) )
            ;
        return parent == ancestor;
    }

    /**
     * Callback receiving each member together with the group node that directly holds it.
     */
    public static interface EdgePairVisitor {
        void visit( Node2 member, Node2 group );
    }
}
