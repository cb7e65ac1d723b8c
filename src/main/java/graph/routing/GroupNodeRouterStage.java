package graph.routing;

import app.util.DefaultMap;
import app.geom.Point3;
import app.graph.layout.AbstractLayouter2;
import app.graph.layout.Base;
import app.graph.layout.Bounds;
import app.graph.layout.Core;
import app.graph.layout.Graph2;
import app.layout.grouping.EdgeGroupKeys;
import app.layout.grouping.GraphTester;
import app.graph.model.BoolDataProvider;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.IntNodeMap;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;

import java.util.HashSet;
import java.util.Set;

/**
 * Layout stage that lets its delegate route the edges incident to group nodes.
 * Group nodes are marked by the data provider registered under
 * {@link EdgeGroupKeys#groupKey}.
 * @see EdgeGroupKeys#groupKey
 */
public class GroupNodeRouterStage extends AbstractLayouter2 {
  boolean active = false;

  static final Object GROUP_BORDER_NODE_DBKEY = "GroupNodeRouterStage#GROUP_BORDER_NODE_DBKEY";

  /**
   * Whether border nodes are added in place of the group nodes while routing.
   */
  boolean addBorderNodes = true;


  /**
   * Creates an instance.
   */
  public GroupNodeRouterStage(){
  }

  /**
   * Creates an instance.
   * @param delegatingStage Some LayoutStage that will be used as delegate for placing and routing
   * the edges of this stage.
   */
  public GroupNodeRouterStage(Core delegatingStage){
    super(delegatingStage);
  }

  public boolean canLayout( Graph2 graph ) {
    Core delegate = getCore();
    if( delegate == null ) return false;

    GroupBorderSession session = new GroupBorderSession( this );
    doLayout( graph );
    return session.canLayout( graph );
  }

  /**
   * Routes in two phases. First the delegate routes the wanted edges while the group nodes are
   * hidden. Then the edges at group nodes are routed pass by pass, and each end at a group node is
   * cut short at a temporary node.
   */
  public void doLayout( final Graph2 graph ) {
    GroupRouterStage stage = findGroupStage();
    final BoolDataProvider groupDP = graph.getDataProvider( EdgeGroupKeys.groupKey );
    boolean addNodes = addBorderNodes;
    // A found stage with zero or negative border width turns off border nodes even when
    // addBorderNodes is set.
    if( stage != null && stage.getBorderWidth() <= 0 ) {
      addNodes = false;
    }

    // For a trivial graph, or with no GroupRouterStage among the delegates, the delegate routes
    // the whole graph in one call at the end of this method.
    if( GraphTester.isGrouped(graph) && stage != null ) {
      // modified edges --> remember original source/target
      final EdgeMap srcMap = graph.createEdgeMap();
      final EdgeMap tgtMap = graph.createEdgeMap();

      EdgeList groupEdges = new EdgeList();
      final IntNodeMap groupBorderMap = graph.createNodeMap();
      if( addNodes ) {
        graph.setDataProvider( GROUP_BORDER_NODE_DBKEY, groupBorderMap );
      }

      NodeList2 hiddenNodes = new NodeList2();

      final GraphTester tester = new GraphTester( graph );

      // hide group nodes and collect their incident edges
      for( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ) {
        Node2 node = nc.node();
        if( groupDP.getBool( node ) ) {
          // Incident edges are collected before the node is released, because after release the
          // cursor may no longer reach them.
          groupEdges.addFromCursor( node.edges() );
          hiddenNodes.add( node );
          if( addNodes ) {
            Node2 groupBorder = graph.createNode();
            Bounds pos = graph.getNodeLayout( node );
            graph.setSize( groupBorder, stage.getNodeSize(), stage.getNodeSize() );
            graph.setLocation( groupBorder, pos.getX(), pos.getY() );
            DoublyLinkedList dll = new DoublyLinkedList();
            dll.add( new Point3( pos.getX() + pos.getWidth(), pos.getY() ) );
            dll.add( new Point3( pos.getX() + pos.getWidth(), pos.getY() + pos.getHeight() ) );
            dll.add( new Point3( pos.getX(), pos.getY() + pos.getHeight() ) );
            graph.setBends( graph.createEdge( groupBorder, groupBorder ), dll );
            groupBorderMap.set( groupBorder, true );
          }
          graph.removeNode( node );
        }
      }

      final BoolDataProvider selOrigDP = graph.getDataProvider( Core.SELECTED_EDGES_KEY );
      final BoolDataProvider selNodesDP = graph.getDataProvider( Core.SELECTED_NODES_KEY );
      // Saved here and restored at the end. Both filters read this value, so they keep the
      // caller's mode even though the stage is switched to mode 2 in the meantime.
      final byte origSOA = stage.getAffectedEdgesMode();

      // edges that should be routed while the group nodes are hidden;
      // mode 2 routes the selected edges, mode 4 the edges at selected nodes
      DefaultMap filterBefore = new DefaultMap(){
        public boolean getBool( Object dataHolder ) {
          Edge2 e = (Edge2)dataHolder;
          // accept only the edges that should be routed
          if( origSOA == 2 && !selOrigDP.getBool(e) ) return false;
          if( origSOA == 4 ) {
            if( !selNodesDP.getBool(e.source()) && !selNodesDP.getBool(e.target()) ) return false;
          } else if( groupBorderMap.getBool(e.source()) ) {
            return false;
          }
          return true;
        }
      };

      // Mode 2 makes the stage route only the edges accepted by the provider registered under
      // SELECTED_EDGES_KEY, so the filters below take effect through that key.
      stage.setAffectedEdgesMode( (byte)2 );
      graph.setDataProvider( Core.SELECTED_EDGES_KEY, filterBefore );
      getCore().doLayout( graph );

      // edges that should be routed between one or two group nodes
      DefaultMap filterAfter = new DefaultMap(){
        public boolean getBool( Object dataHolder ) {
          Edge2 e = (Edge2)dataHolder;
          // accept only the edges that should be routed
          if( origSOA == 2 && !selOrigDP.getBool(e) ) return false;
          if( origSOA == 4 ) {
            // Same test as in filterBefore: at least one end node must be selected.
            if( !selNodesDP.getBool(e.source()) && !selNodesDP.getBool(e.target()) ) return false;
          } else if( groupBorderMap.getBool(e.source()) ) {
            return false;
          }

          // Only edges with at least one end at a group node are routed in the later passes.
          return groupDP.getBool( e.source() ) || groupDP.getBool( e.target() );
        }
      };
      graph.setDataProvider( Core.SELECTED_EDGES_KEY, filterAfter );

      int pass = 1;
      /* reorganize chain edges*/
      EdgeList eList = new EdgeList( groupEdges.cursor() );

      Set currentChainNodes = new HashSet();
      EdgeList unorganized = new EdgeList();
      // Each pass takes a set of edges whose hidden end nodes share no chain, routes them, and
      // then removes them from eList. The loop ends when a pass takes no edge.
      while( true ) {
        unorganized.clear();
        currentChainNodes.clear();
        // take every edge whose end nodes do not belong to a chain already taken in this pass
        for( ListNode ln = eList.firstNode(); ln != null; ln = ln.next() ) {
          Edge2 e = (Edge2)ln.value();

          if( currentChainNodes.contains( e.source() ) || currentChainNodes.contains( e.target() ) ) {
            continue;
          }

          // remember the chain nodes of end nodes that are not in the graph
          if( !graph.contains(e.source()) ) {
            Node2 s = tester.getParent( e.source() );
            while( s != null ) {
              currentChainNodes.add( s );
              s = tester.getParent( s );
            }
            currentChainNodes.addAll( tester.getDescendants( e.source() ) );
          }
          if( !graph.contains(e.target()) ) {
            Node2 t = tester.getParent( e.target() );
            while( t != null ) {
              currentChainNodes.add( t );
              t = tester.getParent( t );
            }
            currentChainNodes.addAll( tester.getDescendants( e.target() ) );
          }
          unorganized.add( e );
          eList.unlink( ln );
        }
        if( unorganized.isEmpty() ) break;

        for( EdgeCursor ec = unorganized.cursor(); ec.ok(); ec.next() ) {
          Edge2 e = ec.edge();
          if( !graph.contains(e.source()) ) graph.insertNode( e.source() );
          if( !graph.contains(e.target()) ) graph.insertNode( e.target() );
          // Re-adds the group edges that were dropped when their group node was released, so that
          // the delegate can route them in this pass.
          if( !graph.contains( e ) ) graph.insertEdge( e );
        }

        getCore().doLayout( graph );

        // process all source-side nodes
        for( EdgeCursor ec = unorganized.cursor(); ec.ok(); ec.next() ) {
          Edge2 e = ec.edge();
          if( groupDP.getBool( e.source() ) ) {
            // create node to reconnect to
            Node2 nsn = graph.createNode();
            graph.setSize( nsn, 5, 5 );
            // get first bend; a straight edge is cut short at its other end
            DoublyLinkedList db = graph.getBends( e );
            Point3 firstBend = db.isEmpty() ? graph.getTargetPoint( e ) : (Point3)db.getFirst();
            graph.setCenter( nsn, firstBend.x, firstBend.y );

            Node2 oldSource = e.source();
            /*reconnect */
            graph.reconnectEdgeEnds( e, nsn, e.target() );
            // Reconnecting may reset the bends, so the bends fetched before the reconnect are put
            // back.
            graph.setBends( e, db );
            srcMap.set( e, oldSource );
          }
          // process all target-side nodes
          if( groupDP.getBool( e.target() ) ) {
            Node2 ntn = graph.createNode();
            graph.setSize( ntn, 5, 5 );

            DoublyLinkedList db = graph.getBends( e );
            Point3 lastBend = db.isEmpty() ? graph.getSourcePoint( e ) : (Point3)db.getLast();
            graph.setCenter( ntn, lastBend.x, lastBend.y );

            Node2 oldTarget = e.target();
            /*reconnect */
            graph.reconnectEdgeEnds( e, e.source(), ntn );
            graph.setBends( e, db );
            tgtMap.set( e, oldTarget );
          }
        }
        for( NodeCursor nc = hiddenNodes.cursor(); nc.ok(); nc.next() ) {
          // Group nodes shown for this pass are released again, so the next pass starts with them
          // hidden.
          if( graph.contains(nc.node()) ) graph.removeNode( nc.node() );
        }
      }

      for( NodeCursor nc = hiddenNodes.cursor(); nc.ok(); nc.next() ) {
        if( !graph.contains(nc.node()) ) graph.insertNode( nc.node() );
      }

      // reconnect the edges to their original end nodes
      EdgeCursor ec = groupEdges.cursor();
      while( ec.ok() ){
        Edge2 e = ec.edge();

        Node2 s = (Node2)srcMap.get( e );
        Node2 physicalSource = null;
        // A mapped end means the edge now ends at a temporary node. That node is deleted after the
        // original end is restored.
        if( s != null ) {
          physicalSource = e.source();
        } else {
          s = e.source();
        }

        Node2 t = (Node2)tgtMap.get( e );
        Node2 physicalTarget = null;
        if( t != null ) {
          physicalTarget = e.target();
        } else {
          t = e.target();
        }

        DoublyLinkedList db = graph.getBends( e );
        graph.reconnectEdgeEnds( e, s, t );
        graph.setBends( e, db );
        if( physicalSource != null ) {
          graph.removeNode( physicalSource );
        }
        // The check avoids deleting the same node twice when one temporary node is both source and
        // target.
        if( physicalTarget != null && physicalTarget != physicalSource ) {
          graph.removeNode( physicalTarget );
        }
        ec.next();
      }
      NodeCursor nc = graph.nodes();
      while( nc.ok() ) {
        if( groupBorderMap.getBool( nc.node() ) ) {
          graph.removeNode( nc.node() );
        }
        nc.next();
      }

      // Restores the caller's mode and selected-edges provider. If the caller had no provider, the
      // key is left empty.
      stage.setAffectedEdgesMode( origSOA );
      graph.removeDataProvider( Core.SELECTED_EDGES_KEY );
      if( selOrigDP != null ) graph.setDataProvider( Core.SELECTED_EDGES_KEY, selOrigDP );
      graph.disposeEdgeMap(srcMap);
      graph.disposeEdgeMap(tgtMap);
      graph.disposeNodeMap(groupBorderMap);

      tester.dispose();
      return;
    }
    getCore().doLayout(graph);
  }

  /**
   * Finds the first group router stage in the chain of delegates.
   */
  GroupRouterStage findGroupStage(){
    // Follows the delegate chain only through Base instances. The first delegate of another type
    // ends the search.
    for( Core lls = getCore(); lls instanceof Base; lls = ((Base)lls).getCore() ) {
      if( lls instanceof GroupRouterStage ) return (GroupRouterStage)lls;
    }
    return null;
  }

  /**
   * Sits in the owner's delegate slot during canLayout. It records whether the real delegate
   * accepts the graph, then restores the delegate.
   */
  class GroupBorderSession extends AbstractLayouter2 {
    Base owner;
    Core delegate;

    boolean allRouted = true;

    public GroupBorderSession( Base owner ) {
      this.owner = owner;
      delegate = owner.getCore();
      // The owner's delegate is swapped here. canLayout must be called afterwards to swap it back.
      owner.setCore( this );
    }

    public void doLayout( Graph2 graph ) {
      if( !delegate.canLayout( graph ) ) {
        allRouted = false;
      }
    }

    public boolean canLayout( Graph2 graph ){
      owner.setCore( delegate );
      return allRouted;
    }

  }



}
