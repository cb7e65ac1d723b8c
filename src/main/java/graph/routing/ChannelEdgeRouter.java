package graph.routing;

import app.graph.layout.AbstractLayouter2;
import app.graph.layout.Core;
import app.graph.layout.Graph2;
import app.graph.model.BoolDataProvider;

/**
 * An edge router stage that applies an edge router and then a post router
 * to the edges of the graph.
 */
public class ChannelEdgeRouter extends AbstractLayouter2 {

  /**
   * Key of the DataProvider that marks the edges that should be routed.
   * <p>
   * The default edge router and the default post router are both configured
   * with this key.
   * </p>
   */
  public static final Object AFFECTED_EDGES_KEY = "y.layout.router.ChannelEdgeRouter.AFFECTED_EDGES";

  private Core edgeRouter;
  private Core postRouter;

  /**
   * Creates a new instance with the default edge router and post router.
   */
  public ChannelEdgeRouter() {

    OrthogonalPatternEdgeRouter oper = new OrthogonalPatternEdgeRouter();
    oper.setAffectedEdges( AFFECTED_EDGES_KEY );
    edgeRouter = oper;

    OrthogonalDistributor distributor = new OrthogonalDistributor();
    distributor.setAffectedEdgesKey( AFFECTED_EDGES_KEY );

    postRouter = distributor;
  }

  public boolean canLayout( Graph2 graph ) {
    Core core = getCore();
    if( core == null ) return true;
    return core.canLayout( graph );
  }

  public void doLayout( Graph2 graph ) {
    if( getCore() != null ) getCore().doLayout( graph );
    // Returns after the core layouter when there are no edges, so neither router runs.
    if( graph.edgeCount() == 0 ) return;

    if( edgeRouter != null ) {
      // catch GroupRouterStage instances and use GroupNodeRouterStage as router
      if( edgeRouter instanceof GroupRouterStage ) {
        // A new wrapper is made on each call, so no wrapper state carries over between runs.
        new GroupNodeRouterStage( edgeRouter ).doLayout( graph );
      } else {
        edgeRouter.doLayout( graph );
      }
    }
    // The post router always runs after the edge router, on the result it produced.
    if( postRouter != null ) {
      postRouter.doLayout( graph );
    }
  }

  /**
   * Sets the edge router that is applied first.
   * <p>
   * By default an {@link OrthogonalPatternEdgeRouter} is used.
   * </p>
   */
  public void setEdgeRouter( Core router ) {
    edgeRouter = router;
  }

  /**
   * Sets the post router that is applied after the edge router.
   * By default an {@link OrthogonalDistributor} is used.
   */
  public void setPostRouter( Core router ) {
    postRouter = router;
  }

  /**
   * Returns the edge router configured for this instance.
   * @see #setEdgeRouter(Core)
   */
  public Core getEdgeRouter() {
    return edgeRouter;
  }

  /**
   * Returns the post router configured for this instance.
   * @see #setPostRouter(Core)
   */
  public Core getPostRouter() {
    return postRouter;
  }


  /**
   * Group router stage that routes only the edges marked by the DataProvider
   * registered under its affected edges key, or all edges if there is none.
   */
  public static class ChannelEdgeRouterStage extends GroupRouterStage {
    private Object affectedEdgesKey = ChannelEdgeRouter.AFFECTED_EDGES_KEY;

    /**
     * Describes the layout stage preconditions.
     * <p>
     * Default for this implementation: true if a delegate is present which claims
     * that it can be applied to the specified graph. true if no delegate is present.
     * </p>
     */
    public boolean canLayout( Graph2 graph ) {
      Core core = getCore();
      if( core == null ) return true;
      return core.canLayout( graph );
    }


    /**
     * Performs the actual layout algorithm.
     * @param graph a graph containing the graph elements to be laid out
     */
    public void doLayout( Graph2 graph ){
      BoolDataProvider selOrigDP = graph.getDataProvider( Core.SELECTED_EDGES_KEY );
      // With no provider under the key, mode 0 is used, and all edges are routed.
      BoolDataProvider filteredEdges = graph.getDataProvider( affectedEdgesKey );
      if( filteredEdges != null ) {
        graph.setDataProvider(Core.SELECTED_EDGES_KEY, filteredEdges);
        setAffectedEdgesMode( (byte)2 );
      } else {
        setAffectedEdgesMode( (byte)0 );
      }
      // Rig modification is turned off both through the property and through the setter.
      setProperty( "AllowRigModification", Boolean.FALSE );
      setAllowRigModification( false );

      super.doLayout( graph );
      // Puts back the caller's selected-edges provider that was replaced above. If the caller had
      // none, the filter stays registered.
      if( selOrigDP != null ) graph.setDataProvider( Core.SELECTED_EDGES_KEY, selOrigDP );
    }


    /**
     * Defines the key used to register the edge set that should be routed.
     * <p>
     * If no DataProvider is registered under this key, all edges are routed.
     * </p>
     * <p>
     * Note: the specified DataProvider needs to return true for every edge that 
     * should be layouted.
     * </p>
     */
    public void setAffectedEdgesKey( Object key ) {
      affectedEdgesKey = key;
    }

    /**
     * @see #setAffectedEdgesKey(Object)
     */
    public Object getAffectedEdgesKey() {
      return affectedEdgesKey;
    }

  }
}
