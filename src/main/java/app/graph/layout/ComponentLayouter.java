package app.graph.layout;

import app.graph.model.BendCursor;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.graph.algo.GraphComponents;
import layout.organic.LayoutAlgorithm;
import app.layout.grouping.EdgeGroupKeys;
import app.layout.grouping.GraphTester;
import app.geom.Dimension2;
import app.geom.EdgeLayout;
import app.geom.EdgeLayoutCursor;
import app.geom.NodeBox;
import app.geom.PathCursor;
import app.geom.Point3;
import app.geom.Polyline;
import app.util.DebugLog;
import java.util.BitSet;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ComponentLayouter extends AbstractLayouter2 implements LayoutDataProvider
{
  /**
   * Graph {@link BoolDataProvider data maps} can be registered with this layouter
   * using this key. The value of such a data map specifies which nodes will be
   * affected by the layout (i.e. components that contain at least one of these nodes will
   * be laid out).
   */
  public static final Object layoutNodeKey = "y.layout.ComponentLayouter.LAYOUT_NODE_DPKEY";
  
  /**
   * Graph {@link BoolDataProvider data maps} can be registered with this layouter
   * using this key. The value for a certain node will be used as the node's component id
   * instead of the id that is computed by this algorithm. 
   */
  public static final Object givenComponentIdKey = "y.layout.ComponentLayouter.GIVEN_COMPONENT_ID_DPKEY";
  
  
  /**
   * Constant for the layout style defined in {@link #setLayoutStyle(byte)} that
   * places the components at their original centers.
   */
  public static final byte STYLE_ORIGINAL = 0x0;
  /**
   * Constant for the layout style defined for
   * {@link #setLayoutStyle(byte)} that packs the components so
   * that free space is removed.
   */
  public static final byte STYLE_COMPACT = 0x1;
  /**
   * Constant for the layout style defined for
   * {@link #setLayoutStyle(byte)} that lays components out in a
   * single row from left to right and aligns them centered on a common
   * horizontal line.
   */
  public final static byte STYLE_SINGLE_ROW = 0x2;
  
  /**
   * Constant for the layout style defined for
   * {@link #setLayoutStyle(byte)} that lays components out in a
   * single column and aligns them centered on a common
   * vertical line.
   */
  public final static byte STYLE_SINGLE_COLUMN = 0x3;
  /**
   * Constant for the layout style defined for
   * {@link #setLayoutStyle(byte)} that packs the components on an
   * occupancy grid, searching row- and column-wise around the start position
   * and using the filled outline of each component.
   */
  public static final byte STYLE_PACK_RECTANGLE_OUTLINE = 0x4;
  /**
   * Constant for the layout style defined for
   * {@link #setLayoutStyle(byte)} that packs the components on an
   * occupancy grid, searching row- and column-wise around the start position
   * and using the exactly occupied cells of each component.
   */
  public static final byte STYLE_PACK_RECTANGLE_CELLS = 0x5;
  /**
   * Constant for the layout style defined for
   * {@link #setLayoutStyle(byte)} that packs the components on an
   * occupancy grid, searching on rings around the start position
   * and using the filled outline of each component.
   */
  public static final byte STYLE_PACK_RING_OUTLINE = 0x6;
  /**
   * Constant for the layout style defined for
   * {@link #setLayoutStyle(byte)} that packs the components on an
   * occupancy grid, searching on rings around the start position
   * and using the exactly occupied cells of each component.
   */
  public static final byte STYLE_PACK_RING_CELLS = 0x7;
  /**
   * A <code>byte</code> that can be ored with the layout style defined in
   * {@link #setLayoutStyle(byte)}. For the sorting styles the components are
   * ordered by their original centers; for the packing styles each component
   * is placed starting at its original center.
   */
  public final static byte FLAG_SORT_ORDER = (byte) 0x20;
  
  /**
   * Mask for the style part of a layout style value.
   */
  public static final byte STYLE_MASK = (byte) 0x1F;

 
  /**
   * A <code>byte</code> that can be ored with {@link #STYLE_ORIGINAL}.
   * The component boxes are then additionally arranged by a layout algorithm
   * that is run on a temporary graph.
   */
  public static final byte FLAG_REMOVE_OVERLAPS = (byte)0x40;
  
  
  private double width, height;
  private double gridSpacing;
  private double spacing = 45.0d;
  private boolean considerEdgeGroups = true, refineLayout = true;
  private byte layoutStyle = STYLE_COMPACT;
  private boolean considerLabels;
  private boolean groupingEnabled;
  private ComponentData[] componentData;
  
  /**
   * Creates a new instance of <code>ComponentLayouter</code>.
   * 
   * @see #setSize(double, double)
   * @see #setLayoutStyle(byte)
   * @see #setSpacing(double)
   */
  public ComponentLayouter()
  {
    setSize(400,400);
  }

  /**
   * Creates a new instance of <code>ComponentLayouter</code> 
   * for the specified <code>layouter</code> core.
   * 
   * @see #setSize(double, double)
   * @see #setLayoutStyle(byte)
   * @see #setSpacing(double)
   */
  public ComponentLayouter(Core layouter)
  {
    this();
    setCore(layouter);
  }

  /**
   * Sets the desired drawing size of the resulting layout.
   * The ratio of width and height is used as the desired aspect ratio
   * when the components are packed.
   * @see #setLayoutStyle(byte)
   */
  public void setSize(double width, double height)
  {
    this.width  = width;
    this.height = height;
  }

  /**
   * Gets the desired drawing size of the resulting layout.
   * @return a {@link Dimension2} that stores the width of the resulting drawing in
   * the {@link Dimension2#getWidth() width} property and the height in the
   * {@link Dimension2#getHeight() height} property.
   * @see #setLayoutStyle(byte)
   */
  public Dimension2 getSize()
  {
    return new Dimension2(width, height);
  }
  
  /**
   * Checks whether the core layouter can lay out each active component of the
   * specified graph. A component is active if no {@link #layoutNodeKey} data
   * provider is registered or if it contains a node marked by that provider.
   * @param graph the graph to be checked.
   * @return <code>true</code> if the graph is empty, no core layouter is set, or
   * the core layouter can lay out all active components; <code>false</code> otherwise.
   */
  public boolean canLayout(Graph2 graph) 
  {      
    if (graph.isEmpty())
    {
      return true;
    }
    
    if (getCore() != null)
    {
      boolean coreCanLayout = true;
      
      // Each component is tested alone: first every element is hidden, then one component at a
      // time is unhidden, checked and hidden again.
      IntNodeMap nodeToRankMap = graph.createNodeMap();
      int rankCount = assignComponentRanks(graph, nodeToRankMap);

      ArrayList nodes[] = new ArrayList[rankCount];
      ArrayList edges[] = new ArrayList[rankCount];
      boolean active[] = new boolean[rankCount];
      // The initial list sizes are average component sizes, with a floor of 15. They are only
      // capacity hints.
      int nodesPerRank = Math.max(15, graph.nodeCount() / rankCount);
      int edgesPerRank = Math.max(15, graph.edgeCount() / rankCount);
      
      BoolDataProvider bdp = graph.getDataProvider(layoutNodeKey);
      for (int i = 0; i < rankCount; ++i)
      {
        nodes[i] = new ArrayList(nodesPerRank);
        edges[i] = new ArrayList(edgesPerRank);
        active[i] = (bdp == null);
      }
      EdgeCursor ec = graph.edges();
      while (ec.ok())
      {
        Edge2 edge = ec.edge();
        // An edge is filed under its source's component. Source and target share a component
        // unless given component ids split them.
        edges[nodeToRankMap.getInt(edge.source())].add(edge);
        // Edges are hidden before nodes, and unhidden after nodes below, so an edge is never
        // visible without both end nodes.
        graph.removeEdge(edge);
        ec.next();
      }
      NodeCursor nc = graph.nodes();
      while (nc.ok())
      {
      	Node2 node = nc.node();
        nodes[nodeToRankMap.getInt(node)].add(node);
        
        graph.removeNode(nc.node());
        
        if ((bdp != null) && bdp.getBool(node))
        {
          active[nodeToRankMap.getInt(node)] = true;
        }
        nc.next();
      }

      // check each active component on its own with the core layouter
      for (int i = 0; i < rankCount; ++i)
      {
        if (active[i])
        {
          for (int j = nodes[i].size() - 1; j >= 0; --j)
          {
            graph.insertNode( ((Node2)(nodes[i].get(j))) );
          }
          for (int j = edges[i].size() - 1; j >= 0; --j)
          {
            graph.insertEdge( ((Edge2)(edges[i].get(j))) );
          }
          
          coreCanLayout = canLayoutCore(graph);
          
          for (int j = edges[i].size() - 1; j >= 0; --j)
          {
            graph.removeEdge( ((Edge2)(edges[i].get(j))) );
          }
          for (int j = nodes[i].size() - 1; j >= 0; --j)
          {
            graph.removeNode( ((Node2)(nodes[i].get(j))) );
          }
          
          // Stops at the first component the core cannot handle. All elements are still unhidden
          // afterwards, so the graph is restored.
          if (!coreCanLayout)
          {
            break;
          }
        }
      }
      
      for (int i = 0; i < rankCount; ++i)
      {
        for (int j = nodes[i].size() - 1; j >= 0; --j)
        {
          graph.insertNode( ((Node2)(nodes[i].get(j))) );
        }
        for (int j = edges[i].size() - 1; j >= 0; --j)
        {
          graph.insertEdge( ((Edge2)(edges[i].get(j))) );
        }
      }
      graph.disposeNodeMap(nodeToRankMap);
      return coreCanLayout;
    }
    return true;
  }

  /**
   * Assigns component identifiers to the nodes of the specified graph.
   * This method is invoked by {@link #layoutComponents(Graph2)} and
   * {@link #doLayout(Graph2)}. If a {@link #givenComponentIdKey} data provider
   * is registered, its values are used as component ids; nodes without a given
   * id keep the component computed by {@link #computeComponentRanks(Graph2,IntNodeMap)}.
   * Otherwise the components are computed by that method alone.
   * Subclasses may choose to override this method to provide other means of
   * classification.
   * @param graph the input graph
   * @param nodeToRankMap the map in which the identifiers are stored.
   * This map assigns an integer to each node. Nodes that are assigned the same
   * integer are considered members of the same component. 
   * @return the number of components, i.e., an upper bound of the identifiers
   * stored in <code>nodeToRankMap</code>.
   */
  protected int assignComponentRanks(Graph2 graph, IntNodeMap nodeToRankMap)
  {
    BoolDataProvider spdp = graph.getDataProvider(givenComponentIdKey);
    if(spdp != null)
    {
      Map component2nodes = new HashMap();
      // The null key collects nodes without a given id, so get(null) below is never null.
      component2nodes.put(null, new ArrayList());
      NodeCursor nc = graph.nodes();
      while(nc.ok())
      {
        Node2 node = nc.node();
        Object component = spdp.get(node);
        List nodeList = (List) component2nodes.get(component);
        if(nodeList == null)
        {
          nodeList = new ArrayList();
          component2nodes.put(component, nodeList);
        }
        nodeList.add(node);
        nc.next();
      }
      List freeNodes = (List) component2nodes.get(null);
      component2nodes.remove(null);
      if(freeNodes.size() == 0)
      {
        // With no free nodes and at most one given id, the whole graph is a single component of
        // rank 0.
        if(component2nodes.size() < 2)
        {
          NodeCursor _nc = graph.nodes();
          while(_nc.ok())
          {
            nodeToRankMap.setInt(_nc.node(), 0);
            _nc.next();
          }
          return 1;
        }
        else
        {
          Object[] sortedComponents = component2nodes.keySet().toArray(new Object[component2nodes.size()]);
          // Given ids are sorted, which requires them to be mutually Comparable, so ranks follow
          // id order.
          Arrays.sort(sortedComponents);
          for(int i = 0; i < sortedComponents.length; i++)
          {
            Iterator j = ((List) component2nodes.get(sortedComponents[i])).iterator();
            while(j.hasNext())
            {
              nodeToRankMap.setInt((Node2) j.next(), i);
            }
          }
          return sortedComponents.length;
        }
      }
      else if(!component2nodes.isEmpty())
      {
        // Free nodes keep their connected component, but a connected component that contains a
        // node with a given id is merged into the first such id met. The rest are numbered from
        // sortedComponents.length up.
        int[] subcomponents = new int[computeComponentRanks(graph, nodeToRankMap)];
        for(int i = 0; i < subcomponents.length; i++)
        {
          subcomponents[i] = -1;
        }
        Object[] sortedComponents = component2nodes.keySet().toArray(new Object[component2nodes.size()]);
        for(int i = 0; i < sortedComponents.length; i++)
        {
          Iterator j = ((List) component2nodes.get(sortedComponents[i])).iterator();
          while(j.hasNext())
          {
            subcomponents[nodeToRankMap.getInt((Node2) j.next())] = i;
          }
        }
        int freeNodesID = sortedComponents.length;
        for(int i = 0; i < subcomponents.length; i++)
        {
          if(subcomponents[i] < 0)
          {
            subcomponents[i] = freeNodesID++;
          }
        }
        Iterator i = freeNodes.iterator();
        while(i.hasNext())
        {
          Node2 node = (Node2) i.next();
          // The free-node ranks must be rewritten before the loop below overwrites the given-id
          // nodes. The lookup still reads their connectivity rank.
          nodeToRankMap.setInt(node, subcomponents[nodeToRankMap.getInt(node)]);
        }
        // Nodes with a given id always end up with exactly the index of their id, whatever their
        // connectivity rank was.
        for(int idx = 0; idx < sortedComponents.length; idx++)
        {
          Iterator j = ((List) component2nodes.get(sortedComponents[idx])).iterator();
          while(j.hasNext())
          {
            nodeToRankMap.setInt((Node2) j.next(), idx);
          }
        }
        return freeNodesID;
      }
      else
      {
        return computeComponentRanks(graph, nodeToRankMap);
      }
    }
    else
    {
      return computeComponentRanks(graph, nodeToRankMap);
    }
  }
  
  /**
   * Called by {@link #assignComponentRanks(Graph2,IntNodeMap)} to
   * compute component ranks for nodes when they are not assigned with the {@link
   * #givenComponentIdKey} data provider.
   * By default, this method simply assigns component ranks by examining
   * the connectivity of the graph.
   * If {@link #isConsiderEdgeGroups()} is set to <code>true</code> and edge {@link
   * EdgeGroupKeys groups} exist in the graph, they will be
   * taken into consideration as well.
   * @see #assignComponentRanks(Graph2,IntNodeMap)
   * @see #setConsiderEdgeGroups(boolean)
   */
  private int computeComponentRanks(final Graph2 inputGraph, final IntNodeMap nodeToRankMap)
  {
    // with grouping on, temporary edges tie every node to its group node
    EdgeList groupEdges = new EdgeList();
    if (groupingEnabled && GraphTester.isGrouped(inputGraph))
    {
      GraphTester tester = new GraphTester(inputGraph);
      for (NodeCursor nc = inputGraph.nodes(); nc.ok(); nc.next())
      {
        Node2 parent = tester.getParent(nc.node());
        if (parent != null)
        {
          groupEdges.add(inputGraph.createEdge(nc.node(), parent));
        }
      }
      tester.dispose();
    }
    try
    {
      return computeConnectedRanks(inputGraph, nodeToRankMap);
    }
    finally
    {
      while (groupEdges.size() > 0)
      {
        inputGraph.removeEdge(groupEdges.removeFirst());
      }
    }
  }

  /**
   * Sets whether a group node and its contents always belong to the same component.
   */
  public void setGroupingEnabled(boolean enabled)
  {
    groupingEnabled = enabled;
  }

  private int computeConnectedRanks(final Graph2 inputGraph, final IntNodeMap nodeToRankMap)
  {
    if (isConsiderEdgeGroups() && (GraphTester.hasEdgeGroups(inputGraph)))
    {
      BoolDataProvider sourceGroupingDP = inputGraph.getDataProvider(EdgeGroupKeys.SOURCE_GROUP_KEY);
      BoolDataProvider targetGroupingDP = inputGraph.getDataProvider(EdgeGroupKeys.TARGET_GROUP_KEY);
      Map map = new HashMap();
      for (NodeCursor nc = inputGraph.nodes(); nc.ok(); nc.next())
      {
        // The last node seen for each source-group value wins. Target groups are then linked to
        // that one node.
        map.put(sourceGroupingDP.get(nc.node()), nc.node());
      }
      // temporary edges connect the nodes of a group so that they end up in one component
      EdgeList tmpEdges = new EdgeList();      
      for (NodeCursor nc = inputGraph.nodes(); nc.ok(); nc.next())
      {
        Node2 n = nc.node();
        Object targetGrouping = targetGroupingDP.get(n);
        if(targetGrouping != null)
        {
	        Node2 n1 = (Node2)map.get(targetGrouping);
	        if(n1 != null)
	        {
	        	tmpEdges.add(inputGraph.createEdge(n, n1));
	        }
        }
      }
      int rc = GraphComponents.labelComponents(inputGraph, nodeToRankMap);
      // The temporary edges are removed right after the connectivity is computed, so the caller
      // sees the graph unchanged.
      while (tmpEdges.size() > 0)
      {        
        inputGraph.removeEdge(tmpEdges.removeFirst());
      }
      return rc;
    }
    else
    {
      return GraphComponents.labelComponents(inputGraph, nodeToRankMap);
    }
  }
  
  /**
   * Lays out each active component of the input graph with the core layouter
   * and afterwards arranges the components according to the
   * {@link #getLayoutStyle() layout style}, if {@link #isRefineLayout()} is set.
   */
  public void doLayout(Graph2 inputGraph) 
  {
    if (inputGraph.isEmpty())
    {
      return;
    }
    
    IntNodeMap componentMap = inputGraph.createNodeMap();

    try
    {
      int rankCount = assignComponentRanks(inputGraph, componentMap);
      
      componentData = new ComponentData[rankCount];

      BoolDataProvider layoutNodeDP = inputGraph.getDataProvider(layoutNodeKey);      
      for (int i = 0; i < rankCount; ++i)
      {
        componentData[i] = new ComponentData();
        componentData[i].active = (layoutNodeDP == null);
      }
      // insertEdge puts an edge back at the end of its nodes' edge lists. The places the edges have
      // in those lists now are noted, and the lists are sorted back to them after the edges are put
      // back, so the core and the caller see every node's edges in their order.
      final Map<Edge2, Integer> outPlace = new HashMap<>();
      final Map<Edge2, Integer> inPlace = new HashMap<>();
      for (NodeCursor nc0 = inputGraph.nodes(); nc0.ok(); nc0.next())
      {
        for (EdgeCursor ec0 = nc0.node().outEdges(); ec0.ok(); ec0.next())
        {
          outPlace.put(ec0.edge(), outPlace.size());
        }
        for (EdgeCursor ec0 = nc0.node().inEdges(); ec0.ok(); ec0.next())
        {
          inPlace.put(ec0.edge(), inPlace.size());
        }
      }
      Comparator<Object> byOut = Comparator.comparing(outPlace::get);
      Comparator<Object> byIn = Comparator.comparing(inPlace::get);
      EdgeCursor ec = inputGraph.edges();
      while (ec.ok())
      {
        Edge2 edge = ec.edge();
        componentData[componentMap.getInt(edge.source())].edges.add(edge);
        inputGraph.removeEdge(edge);
        ec.next();
      }
      NodeCursor nc = inputGraph.nodes();
      while (nc.ok())
      {	Node2 node = nc.node();
        if ((layoutNodeDP != null) && layoutNodeDP.getBool(node))
        {
          componentData[componentMap.getInt(node)].active = true;
        }
        componentData[componentMap.getInt(node)].nodes.add(node);
        inputGraph.removeNode(nc.node());
        nc.next();
      }

      // lay out each component on its own
      NodeList2[] nodeArrays = new NodeList2[rankCount];
      EdgeList[] edgeArrays = new EdgeList[rankCount];
      NodeBox[] nodeBounds = new NodeBox[rankCount];
      // paddedBounds[i] refers to the same rectangle object as cData.paddedBounds, so placeByStyle
      // moves these shared boxes.
      Rectangle2D.Double[] paddedBounds = new Rectangle2D.Double[rankCount];
      for (int i = 0; i < rankCount; ++i)
      {
        ComponentData cData = componentData[i];
        // The centre is the plain mean of the node centres. A component always has at least one
        // node, because ranks come from nodes, so the divide cannot be by zero.
        cData.initialCenter.x = cData.initialCenter.y = 0;        
        for (NodeCursor nc1 = cData.nodes.cursor(); nc1.ok(); nc1.next())
        {
          cData.initialCenter.x += inputGraph.getCenterX(nc1.node());
          cData.initialCenter.y += inputGraph.getCenterY(nc1.node());
          inputGraph.insertNode(nc1.node());
        }
        cData.initialCenter.x /= cData.nodes.size();
        cData.initialCenter.y /= cData.nodes.size();
        
        
        for (EdgeCursor ec1 = cData.edges.cursor(); ec1.ok(); ec1.next())
        {
          inputGraph.insertEdge(ec1.edge());
        }
        inputGraph.sortEdges(byIn, byOut);
        
        
        // compute bounding box used for layout
        Rectangle2D r = computeBounds(inputGraph);
        cData.originalBounds = new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
        
        if (cData.active)
        {
          // Only active components go through the core layouter. With a layoutNodeKey provider,
          // only components with a marked node are active.
          doLayoutCore(inputGraph);
        }
        
        r = computeBounds(inputGraph);
        cData.bounds = new NodeBox(r.getX(), r.getY(), r.getWidth(), r.getHeight());
        cData.layoutBounds = new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
        
        if (gridSpacing > 0)
        {
          // Padding is rounded up to whole grid cells plus one. Example: width 49, grid 10,
          // spacing 45 gives 45 + (5+1)*10 = 105.
          double realGridX = spacing + (Math.ceil((r.getWidth() + 1) / gridSpacing) + 1) * gridSpacing;
          double realGridY = spacing + (Math.ceil((r.getHeight() + 1) / gridSpacing) + 1) * gridSpacing;
          cData.paddedBounds.setFrame(r.getX(), r.getY(), realGridX, realGridY);
        }
        else
        {
          cData.paddedBounds.setFrame(r.getX(), r.getY(), r.getWidth() + spacing, r.getHeight() + spacing);
        }
        
        nodeArrays[i] = cData.nodes;
        edgeArrays[i] = cData.edges;
        nodeBounds[i] = cData.bounds;
        paddedBounds[i] = cData.paddedBounds;
        
        for (EdgeCursor ec1 = cData.edges.cursor(); ec1.ok(); ec1.next())
        {
          inputGraph.removeEdge(ec1.edge());
        }

        
        // finalCenter is read after the core layout. STYLE_ORIGINAL shifts by initialCenter -
        // finalCenter to restore each component's original position.
        for (NodeCursor nc1 = cData.nodes.cursor(); nc1.ok(); nc1.next())
        {
          cData.finalCenter.x += inputGraph.getCenterX(nc1.node());
          cData.finalCenter.y += inputGraph.getCenterY(nc1.node());
          inputGraph.removeNode(nc1.node());
        }
        cData.finalCenter.x /= cData.nodes.size();
        cData.finalCenter.y /= cData.nodes.size();
      }

      {
        // Unhides everything before placement, because moving a component needs its nodes and
        // edges visible.
        for (int i = 0; i < componentData.length; ++i)
        {
          for (NodeCursor nc1 = componentData[i].nodes.cursor(); nc1.ok(); nc1.next())
          {
            inputGraph.insertNode(nc1.node());
          }
          for (EdgeCursor ec1 = componentData[i].edges.cursor(); ec1.ok(); ec1.next())
          {
            inputGraph.insertEdge(ec1.edge());
          }
        }
        inputGraph.sortEdges(byIn, byOut);
      }
      if (refineLayout)
      {
        placeByStyle(inputGraph, 
          nodeArrays, 
          edgeArrays, 
          nodeBounds, 
          paddedBounds);
      }
      DebugLog.log(this, "done !");
    }
    finally
    {
      // Cleared in finally, so a layout that throws does not keep references to graph elements.
      componentData = null;
      inputGraph.disposeNodeMap(componentMap);
    }
  }

  
  /**
   * Called by {@link #doLayout(Graph2)} to compute the bounds of the 
   * graph contents.
   */
  protected Rectangle2D computeBounds(final Graph2 graph)
  {
    return GraphLayoutUtils.getBoundsWithLabels(graph, graph.nodes(), graph.edges(), isConsiderLabels());
  }
    
  /**
   * Specifies whether the bounds computation takes the node and edge labels into account.
   */
  public void setConsiderLabels(final boolean considerLabels)
  {
    this.considerLabels = considerLabels;
  }
  
  /**
   * Returns whether the bounds computation takes the labels into account.
   * @return whether labels are taken into account.
   */
  public boolean isConsiderLabels()
  {
    return considerLabels;
  }
  
  /**
   * Called by {@link #doLayout(Graph2)} to compute the component
   * layout depending on the current {@link #getLayoutStyle() layout style}.
   * The specified rectangles <code>boxes</code> contain the current placement
   * of the components and can be changed by this method. Since these rectangles
   * entirely contain the content of the components they can be used to avoid overlap.
   */
  protected void placeByStyle(
    Graph2 graph,
    NodeList2[] comNodes,
    EdgeList[] comEdges,
    NodeBox[] comBounds, 
    Rectangle2D[] boxes)    
  {
    byte style = getLayoutStyle();
    
    // Styles from PACK_RECTANGLE_OUTLINE up go to grid packing and skip the box moves below, because
    // placeComponents moves components itself.
    if ((style & ComponentLayouter.STYLE_MASK) >= STYLE_PACK_RECTANGLE_OUTLINE)
    {
      boolean sort = (style & ComponentLayouter.FLAG_SORT_ORDER) == ComponentLayouter.FLAG_SORT_ORDER;
      switch (style & ComponentLayouter.STYLE_MASK)
      {
        case ComponentLayouter.STYLE_PACK_RECTANGLE_CELLS :
          placeComponents(graph, comNodes, comEdges, comBounds, boxes, false, false, sort);
          break;
        case ComponentLayouter.STYLE_PACK_RING_OUTLINE :
          placeComponents(graph, comNodes, comEdges, comBounds, boxes, true, true, sort);
          break;
        case ComponentLayouter.STYLE_PACK_RING_CELLS :
          placeComponents(graph, comNodes, comEdges, comBounds, boxes, true, false, sort);
          break;
        case ComponentLayouter.STYLE_PACK_RECTANGLE_OUTLINE :
        default :
          placeComponents(graph, comNodes, comEdges, comBounds, boxes, false, true, sort);
      }
    }
    else
    {
      switch (style & ComponentLayouter.STYLE_MASK)
      {
        case ComponentLayouter.STYLE_SINGLE_ROW :
          {
            Integer[] indices = new Integer[comNodes.length];
            double h = -Double.MAX_VALUE;
            for (int i = 0; i < indices.length; ++i)
            {
              indices[i] = new Integer(i);
              // h is the tallest component's layout height. Boxes are centred on h/2, but the
              // padded box heights are used for the offsets.
              h = Math.max(h, componentData[i].layoutBounds.getHeight());
            }
            if ((style & ComponentLayouter.FLAG_SORT_ORDER) == ComponentLayouter.FLAG_SORT_ORDER)
            {
              Arrays.sort(indices, new Comparator()
              {
                public int compare(Object a, Object b)
                {
                  double res = 
                    componentData[((Integer)a).intValue()].initialCenter.x - 
                    componentData[((Integer)b).intValue()].initialCenter.x;
                  return (res > 0) ? 1 : ((res < 0) ? -1 : 0); 
                }
              });
            }
            double x = 0.0;
            for (int i = 0; i < indices.length; ++i)
            {
              int index = indices[i].intValue();
              boxes[index].setFrame(
                x, (h - boxes[index].getHeight()) * 0.5,
                boxes[index].getWidth(), boxes[index].getHeight());
              x += boxes[index].getWidth();
            }
          }
          break;
        case ComponentLayouter.STYLE_SINGLE_COLUMN :
          {
            Integer[] indices = new Integer[comNodes.length];
            double w = -Double.MAX_VALUE;
            for (int i = 0; i < indices.length; ++i)
            {
              indices[i] = new Integer(i);
              w = Math.max(w, componentData[i].layoutBounds.getWidth());
            }
            if ((style & ComponentLayouter.FLAG_SORT_ORDER) == ComponentLayouter.FLAG_SORT_ORDER)
            {
              Arrays.sort(indices, new Comparator()
              {
                public int compare(Object a, Object b)
                {
                  double res = 
                    componentData[((Integer)a).intValue()].initialCenter.y - 
                    componentData[((Integer)b).intValue()].initialCenter.y;
                  return (res > 0) ? 1 : ((res < 0) ? -1 : 0); 
                }
              });
            }
            double y = 0.0;
            for (int i = 0; i < indices.length; ++i)
            {
              int index = indices[i].intValue();
              boxes[index].setFrame(
                (w - boxes[index].getWidth()) * 0.5, y,
                boxes[index].getWidth(), boxes[index].getHeight());
              y += boxes[index].getHeight();
            }
          }
          break;
        case ComponentLayouter.STYLE_ORIGINAL :
          for (int i = 0; i < boxes.length; ++i)
          {
            ComponentData cData = componentData[i];
            double x = cData.initialCenter.x - cData.finalCenter.x;
            double y = cData.initialCenter.y - cData.finalCenter.y;
            boxes[i].setRect(boxes[i].getX() + x, boxes[i].getY() + y, boxes[i].getWidth(), boxes[i].getHeight());
          }
          if ((style & ComponentLayouter.FLAG_REMOVE_OVERLAPS) == ComponentLayouter.FLAG_REMOVE_OVERLAPS)
          {
            // Component boxes become nodes of a temporary graph. The algorithm keeps their
            // positions and is read back only for node bounds.
            Graph2 tmp = new DefaultLayoutGraph();
            Node2[] nodes = new Node2[componentData.length];
            for (int i = 0; i < componentData.length; ++i)
            {
              nodes[i] = tmp.createNode();
              NodeLayout b = tmp.getNodeLayout(nodes[i]);
              b.setSize(boxes[i].getWidth(), boxes[i].getHeight());
              b.setLocation(boxes[i].getX(), boxes[i].getY());
            }
            LayoutAlgorithm la = new LayoutAlgorithm();
            la.setMinimalDistance(0.0);
            la.doLayout(tmp);
            for (int i = 0; i < componentData.length; ++i)
            {
              Bounds b = tmp.getNodeLayout(nodes[i]);
              boxes[i].setFrame(b.getX(), b.getY(), b.getWidth(), b.getHeight());
            }
          }
          break;
        case ComponentLayouter.STYLE_COMPACT :
        default :
          // width / height is the target aspect ratio. A height of 0 makes it infinite or NaN.
          GraphLayoutUtils.packRectangles(boxes, null, width / height);
      }
      
      if (gridSpacing > 0)
      {
        for (int i = 0; i < boxes.length; ++i)
        {
          double gapX = (boxes[i].getX() - comBounds[i].getX());
          // The offset is rounded down to the grid spacing, so components stay aligned to the
          // grid.
          gapX = Math.floor(gapX / gridSpacing) * gridSpacing;

          double gapY = (boxes[i].getY() - comBounds[i].getY());
          gapY = Math.floor(gapY / gridSpacing) * gridSpacing;
          
          double newX = comBounds[i].getX() + gapX;
          double newY = comBounds[i].getY() + gapY;
          
          moveComponent(graph, comNodes[i], comEdges[i], new Point3(newX, newY), comBounds[i]);
        }
      }
      else
      {
        for (int i = 0; i < boxes.length; ++i)
        {
          moveComponent(graph, comNodes[i], comEdges[i], new Point3(boxes[i].getX(), boxes[i].getY()), comBounds[i]);
        }
      }
    }
  }
  
  /**
   * Specifies whether the components are arranged according to the
   * layout style after they have been laid out.
   * By default this is <code>true</code>.
   */
  public void setRefineLayout(boolean refineLayout)
  {
    this.refineLayout = refineLayout;
  }
  
  /**
   * Determines whether the components are arranged according to the
   * layout style after they have been laid out.
   * By default this is <code>true</code>.
   */
  public boolean isRefineLayout()
  {
    return refineLayout;
  }
  
  /**
   * Called internally to translate components by the specified amount.
   */
  protected void moveComponent(final Graph2 graph, final NodeList2 nodes, final EdgeList edges, final Point3 newTopLeft, final NodeBox bounds)
  {
    // The delta moves the bounding box top-left to newTopLeft. All bends and edge labels are
    // shifted by the same amount.
    double deltaX = -bounds.getX() + newTopLeft.getX();
    double deltaY = -bounds.getY() + newTopLeft.getY();
    for (NodeCursor nc = nodes.cursor(); nc.ok(); nc.next())
    {
      graph.setLocation(nc.node(), graph.getX(nc.node()) + deltaX, graph.getY(nc.node()) + deltaY);
    }
    for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next())
    {
      Edge2 edge = ec.edge();
      Vector points = new Vector();
      for (BendCursor bc = graph.getBends(edge).cursor(); bc.ok(); bc.next())
      {
        Point3 pos = (Point3)bc.current();
        points.addElement(
          new Point3(pos.getX() + deltaX, pos.getY() + deltaY));
      }
      graph.setBends(edge, points);
    }
    moveEdgePoints(graph, nodes, edges, newTopLeft, bounds);
  }
  
  // Called internally by moveComponent to adjust the positions of 
  // the edge labels.  
  private void moveEdgePoints(
    final Graph2 graph, 
    final NodeList2 nodes, 
    final EdgeList edges, 
    final Point3 newTopLeft, 
    final NodeBox bounds)
  {
    BoolDataProvider bdp = graph.getDataProvider(GraphKeys.EDGE_LABEL_LAYOUT_KEY);
    if (bdp != null)
    {
      double deltaX = -bounds.getX() + newTopLeft.getX();
      double deltaY = -bounds.getY() + newTopLeft.getY();

      for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next())
      {
        
        LabelLayout[] labelLayouts = (LabelLayout[])bdp.get(ec.edge());
        if(labelLayouts != null)
        {
          for (int j = 0; j < labelLayouts.length; ++j)
          {
	          labelLayouts[j].setLocation(labelLayouts[j].getX() + deltaX, labelLayouts[j].getY() + deltaY);
	        }
        }
      }
    }
  }
  
  /**
   * Gets the grid spacing of this layout style.
   */
  public double getGridSpacing()
  {
    return gridSpacing;
  }
  
  /**
   * Specifies the grid spacing of this layout style.
   */
  public void setGridSpacing(double gridSpacing)
  {
    this.gridSpacing = gridSpacing;
  }
  
  /**
   * Gets the current minimal distance between the components.
   */
  public double getSpacing()
  {
    return spacing;
  }


  /**
   * Sets the desired minimal distance between the components.
   */
  public void setSpacing(double spacing)
  {
    this.spacing = spacing;
  }

  /**
   * Returns whether edge groups are taken into account when computing the components.
   */
  public boolean isConsiderEdgeGroups()
  {
    return considerEdgeGroups;
  }

  /**
   * Configures whether edge groups are taken into account when computing the components.
   */
  public void setConsiderEdgeGroups(boolean considerEdgeGroups)
  {
    this.considerEdgeGroups = considerEdgeGroups;
  }

  /**
   * Returns the currently set layout style of this algorithm.
   * By default {@link #STYLE_COMPACT} is used. 
   */
  public byte getLayoutStyle()
  {
    return layoutStyle;
  }

  /**
   * Specifies the layout style applied by this algorithm.
   * This layout style can be one of
   * <ul>
   * <li>{@link #STYLE_ORIGINAL}: components are placed at their original centers
   * <li>{@link #STYLE_SINGLE_ROW}: components are put side by side on a common center line
   * <li>{@link #STYLE_SINGLE_COLUMN}: components are put on top of each other on a common center line
   * <li>{@link #STYLE_COMPACT}: components are packed such that free space is removed
   * <li>{@link #STYLE_PACK_RECTANGLE_OUTLINE}, {@link #STYLE_PACK_RECTANGLE_CELLS}, {@link #STYLE_PACK_RING_OUTLINE},
   * {@link #STYLE_PACK_RING_CELLS}: components are packed on an occupancy grid
   * </ul>
   * Optionally, this can be combined with the flag {@link #FLAG_SORT_ORDER}
   * that orders the components by their original centers if one of
   * STYLE_SINGLE_ROW or STYLE_SINGLE_COLUMN is chosen and starts the placement
   * of each component at its original center if one of the packing styles
   * {@link #STYLE_PACK_RECTANGLE_OUTLINE}, {@link #STYLE_PACK_RECTANGLE_CELLS},
   * {@link #STYLE_PACK_RING_OUTLINE}, or {@link #STYLE_PACK_RING_CELLS} is chosen.
   */
  public void setLayoutStyle(byte style)
  {
    layoutStyle = style;
  }

  static final class OccupancyGrid
  {
    int width, height;
    int originX, originY;
    int shiftX, shiftY;
    private BitSet occupied;
    
    OccupancyGrid(int originX, int originY, int width, int height)
    {
      this.width = width;
      this.height = height;
      this.originX = originX;
      this.shiftX = 0;
      this.originY = originY;
      this.shiftY = 0;
      occupied = new BitSet(width * height);
    }
    
    int getShiftX()
    {
      return shiftX;
    }
    
    int getShiftY()
    {
      return shiftY;
    }
    
    void fillRect(int fromX, int fromY, int toX, int toY)
    {
      for(int i = fromY; i < toY; ++i)
      {
        setCellRange(fromX, toX, i, true);
      }
    }

    // fills the free cells of each row that lie between occupied cells
    // in both row and column direction
    void fillGaps()
    {
      // For each row, the first and last occupied column, and for each column, the first and last
      // occupied row. Sentinels width and -1 leave an empty row with nothing to iterate.
      int[] minXAt = new int[height];
      int[] maxXAt = new int[height];
      int[] minYAt = new int[width];
      int[] maxYAt = new int[width];
      for(int i = 0; i < minXAt.length; ++i)
      {
        minXAt[i] = width;
        maxXAt[i]= -1;
      }
      for(int i = 0; i < minYAt.length; ++i)
      {
        minYAt[i] = height;
        maxYAt[i]= -1;
      }
      for(int pos = occupied.nextSetBit(0); pos >= 0; pos = occupied.nextSetBit(pos + 1))
      {
        int x = pos % width;
        int y = pos / width;
        
        minXAt[y] = Math.min(minXAt[y], x);
        minYAt[x] = Math.min(minYAt[x], y);
        maxXAt[y] = Math.max(maxXAt[y], x);
        maxYAt[x] = Math.max(maxYAt[x], y);
      }

      int offset = 0;
      for(int y = 0; y < height; ++y)
      {
        // A cell inside a row's occupied span is filled only if it also lies inside its column's
        // span. Filling extends right while that holds, so concave pockets open to the outside
        // stay free.
        for(int x = minXAt[y]; x < maxXAt[y]; ++x)
        {
        	if ((minYAt[x] <= y) && (maxYAt[x] >= y))
        	{
	        	int tmpX = x + 1;
	        	while ((minYAt[tmpX] <= y) && (maxYAt[tmpX] >= y))
	        	{
	        		++tmpX;
	        	}
	  			  occupied.set(offset + x, offset + tmpX);
	        }
        }
  			offset += width;
      }
    }
    
    // moves this grid near (startX, startY) to a position where it does not
    // intersect the obstacles and adds it to the obstacles
    void placeNear(OccupancyGrid obstacles, int startX, int startY, double aspectRatio, boolean packTightly)
    {
      // Centres the grid on (startX, startY) first, so every later offset is measured from that
      // point; shiftX/shiftY keep the total move in grid cells, which the caller turns back into
      // coordinates.
      translate(startX - (originX + width / 2), startY - (originY + height / 2));
      if(!packTightly)
      {
        int stepX = 0, stepY = 0;
        
        // An offset of (0, 0) is tried before the search loop, because the loop always moves at
        // least one step in x or y.
        if(tryOffset(obstacles, 0, 0))
        {
          obstacles.unionWith(this);
          return;
        }
        search:
        for(;;)
        {
          // grow the search area in the direction that deviates less from the aspect ratio
          double ratioX = (((double)stepX + 1) / stepY) / aspectRatio;
          double ratioY = (((double)stepX) / (stepY + 1)) / aspectRatio;
          if (ratioX < 1.0)
          {
            ratioX = 1.0 / ratioX;
          }
          if (ratioY < 1.0)
          {
            ratioY = 1.0 / ratioY;
          }
	        if(ratioX < ratioY)
	        {
	          stepX += 1;
	          
						if (tryOffset(obstacles, -stepX, 0) || tryOffset(obstacles, stepX, 0))
						{
							// This plain break leaves only the inner for(;;), so control continues
							// at the unionWith call below, just as "break search" does.
							break;
						}
						
	          for(int i = 1; i <= stepY; ++i)
	          {
							if (tryOffset(obstacles, -stepX, -i) || 
				  		  tryOffset(obstacles, -stepX, i) ||
				  		  tryOffset(obstacles, stepX, -i) ||
				  		  tryOffset(obstacles, stepX, i))
							{
								break search;
							}	            
	          }
	        }
	        else
	        {
	          stepY += 1;
						if (tryOffset(obstacles, 0, -stepY) || tryOffset(obstacles, 0, stepY))
						{
							break;
						}
						
	          for(int i = 1; i <= stepX; ++i)
	          {
							if (tryOffset(obstacles, i, -stepY) || 
				    	tryOffset(obstacles, i, stepY) ||
				    	tryOffset(obstacles, -i, -stepY) ||
				    	tryOffset(obstacles, -i, stepY))
							{
							  break search;
							}
	          }
	        }
        }
      }
      else
      {
        // This loop ends only when some ring has a free offset. Rings grow outward, so a free
        // position is reached once the ring lies outside the obstacles.
        for(int layer = 0; true; ++layer)
        {
	        if(tryPlaceAt(obstacles, 0, 0, layer))
	        {
	          break;
	        }
        }
      }
      obstacles.unionWith(this);
    }
    
    // tries the offsets on a ring with radius layer around (x, y)
    boolean tryPlaceAt(OccupancyGrid obstacles, int x, int y, int layer)
    {
      if(layer == 0)
      {
        return tryOffset(obstacles, x, y);
      }
      
      // Midpoint circle walk over one octant from (layer, 0) to the diagonal. Each point is
      // mirrored eight ways, so the whole ring of that radius is tried, nearest axis positions
      // first.
      int xTop = layer, yTop = 0;
      int err = layer * layer, diag = layer * layer;
      while(xTop >= yTop)
      {
        if(tryOffset(obstacles, x + xTop, y + yTop))
        {
          return true;
        }
        if(tryOffset(obstacles, x + xTop, y - yTop))
        {
          return true;
        }
        if(tryOffset(obstacles, x - xTop, y + yTop))
        {
          return true;
        }
        if(tryOffset(obstacles, x - xTop, y - yTop))
        {
          return true;
        }
        if(tryOffset(obstacles, x + yTop, y + xTop))
        {
          return true;
        }
        if(tryOffset(obstacles, x + yTop, y - xTop))
        {
          return true;
        }
        if(tryOffset(obstacles, x - yTop, y + xTop))
        {
          return true;
        }
        if(tryOffset(obstacles, x - yTop, y - xTop))
        {
          return true;
        }
        if(err < diag)
        {
          err += 2 * yTop + 1;
          ++ yTop;
        }
        else
        {
          err += -2 * xTop + 2 * yTop + 2;
          -- xTop;
          ++ yTop;
        }
      }
      return false;
    }
    
    /**
     * The move is kept only when it does not collide. On failure the origin is reset, so a run of
     * failed tries leaves the grid where it was.
     */
    private final boolean tryOffset(OccupancyGrid b, int x, int y)
    {
      originX += x;
      originY += y;
      
      if(!intersects(b))
      {
        shiftX += x;
        shiftY += y;
        
        return true;
      }
      else
      {
        originX -= x;
        originY -= y;
        return false;
      }
    }
    
    public void setCell(int x, int y, boolean value)
    {
      // Coordinates are absolute grid cells, not offsets. Any cell outside [origin, origin+size)
      // throws, so a marked segment must stay inside the grid bounds that computeOccupancy padded.
      if ((x < originX) || (x >= originX + width) || (y < originY) || (y >= originY + height))
      {
        throw new IndexOutOfBoundsException();
      }
      int offset = (y - originY) * width + (x - originX);
      if(value)
      {
        occupied.set(offset);
      }
      else
      {
        occupied.clear(offset);
      }
    }
    
    public void setCellRange(int fromX, int toX, int y, boolean value)
    {
      // toX is exclusive in the BitSet range, but it is checked with >=, so a range may not end
      // at the grid's right edge.
      if ((fromX < originX) || (toX >= originX + width) || (y < originY) || (y >= originY + height))
      {
        throw new IndexOutOfBoundsException();
      }
      int offFrom = (y - originY) * width + (fromX - originX);
      int offTo = (y - originY) * width + (toX - originX);
      if(value)
      {
        occupied.set(offFrom, offTo);
      }
      else
      {
        occupied.clear(offFrom, offTo);
      }
    }
		
		public void translate(int x, int y)
		{
		  originX += x;
		  originY += y;
		  shiftX += x;
		  shiftY += y;
		}
		
		public void unionWith(OccupancyGrid other)
		{
		  // Grows this grid to the union of both extents when the other grid does not fit
		  // completely. Cells are then copied from the other grid's local offsets into this grid's
		  // absolute positions.
		  if ((other.originX < originX) || (other.originX >= originX + width) || (other.originY < originY) || (other.originY >= originY + height) ||
		    ((other.originX + other.width) > (originX + width)) ||
		    ((other.originY + other.height) > (originY + height)))
	    {
  			resize(
  			  Math.min(other.originX, originX), Math.min(other.originY, originY),
  			  Math.max(other.originX + other.width, originX + width), Math.max(other.originY + other.height, originY + height)
  			);
	    }
	    for(int pos = other.occupied.nextSetBit(0); pos >= 0; pos = other.occupied.nextSetBit(pos + 1))
	    {
        int x = pos % other.width + other.originX;
        int y = pos / other.width + other.originY;
				occupied.set(x - originX + (y - originY) * width);
	    }
		}

		/**
		 * Rebuilds the bit vector for the new extent [fromX,toX) x [fromY,toY). Every set cell
		 * keeps its absolute position while its offset changes.
		 */
		void resize(int fromX, int fromY, int toX, int toY)
		{
			BitSet newOccupied = new BitSet((toX - fromX) * (toY - fromY));
	    for(int pos = occupied.nextSetBit(0); pos >= 0; pos = occupied.nextSetBit(pos + 1))
	    {
        int x = pos % width + originX;
        int y = pos / width + originY;
        newOccupied.set(x - fromX + (y - fromY) * (toX - fromX));
	    }
		  occupied = newOccupied;
			originX = fromX;
			originY = fromY;
			width = toX - fromX;
			height = toY - fromY;
		}
		
    public boolean intersects(OccupancyGrid other)
    {
      if ((other.originX >= originX + width) || (other.originY >= originY + height)
	     || (other.originX + other.width <= originX) || (other.originY + other.height <= originY))
      {
  	    return false;
      }
      // The overlap of the two grids is scanned like a merge of two sorted lists. Each side jumps
      // to its next occupied cell at or after the other side's cell, in row-major order, until
      // both land on the same cell.
      OccupancyGrid b1 = this;
      OccupancyGrid b2 = other;

      int originX = Math.max(b1.originX, b2.originX);
      int width   = Math.min(b1.originX + b1.width, b2.originX + b2.width) - originX;

      int originY = Math.max(b1.originY, b2.originY);
      // The height is taken from the larger bottom edge, not the smaller one, so the scan can
      // cover rows past one grid. findOccupiedCellIn stops by itself at the end of the bit vector.
      int height   = Math.max(b1.originY + b1.height, b2.originY + b2.height) - originY;

      if((width <= 0) || (height <= 0))
      {
        return false;
      }

      // findOccupiedCellIn returns the next occupied (set) cell inside the window,
      // or -1. Reaching -1 on either side means no shared cell is left.
      int offsetB1 = b1.findOccupiedCellIn(originX, originY, originX, originY, originX + width, originY + height);
      int offsetB2 = b2.findOccupiedCellIn(originX, originY, originX, originY, originX + width, originY + height);

      while((offsetB1 >= 0) && (offsetB2 >= 0))
      {
        int x1 = offsetB1 % b1.width + b1.originX;
        int x2 = offsetB2 % b2.width + b2.originX;
        int y1 = offsetB1 / b1.width + b1.originY;
        int y2 = offsetB2 / b2.width + b2.originY;
        
        if(y1 == y2)
        {
          if(x1 == x2)
          {
          	return true;
          }
          else if(x1 < x2)
          {
            offsetB1 = b1.findOccupiedCellIn(x2, y2, originX, originY, originX + width, originY + height);
          }
          else
          {
            offsetB2 = b2.findOccupiedCellIn(x1, y1, originX, originY, originX + width, originY + height);
          }
        }
        else if(y1 < y2)
        {
          offsetB1 = b1.findOccupiedCellIn(x2, y2, originX, originY, originX + width, originY + height);
        }
        else
        {
          offsetB2 = b2.findOccupiedCellIn(x1, y1, originX, originY, originX + width, originY + height);
        }
      }
      return false;
    }
    
		static final int findOccupiedCell(OccupancyGrid b, int x, int y, int fromX, int fromY, int toX, int toY)
		{
		  int offset = (x - b.originX) + (y - b.originY) * b.width;
		  int fx = fromX - b.originX, tx = toX - b.originX;
		  int fy = fromY - b.originY, ty = toY - b.originY;

			boolean inBounds = ((offset >= 0) && (offset % b.width >= fx) && (offset % b.width < tx) 
				&& (offset / b.width >= fy) && (offset / b.width < ty));

			do
			{
			  if(!inBounds)
			  {
			    if(offset % b.width < fx)
			    {
			      offset += fx - (offset % b.width);
  			  }
			    else
			    {
  			    offset += b.width - (offset % b.width);
  			  }
			  }
	      offset = b.occupied.nextSetBit(offset);
	      if (offset < 0)
	      {
	        return -1;
	      }
	      inBounds = ((offset % b.width >= fx) && (offset % b.width < tx) && (offset / b.width >= fy) && (offset / b.width < ty));
	    }
	    while(!inBounds);
	    return offset;
		}

    /**
     * The start (x, y) is in absolute grid coordinates and is turned into a row-major offset. When
     * it lies outside the window it is moved to the window's left column, or to the start of the
     * next row, before searching.
     */
    public final int findOccupiedCellIn(int x, int y, int fromX, int fromY, int toX, int toY)
    {
		  int offset = (x - originX) + (y - originY) * width;
		  int fx = fromX - originX, tx = toX - originX;
		  int fy = fromY - originY, ty = toY - originY;

			boolean inBounds = ((offset >= 0) && (offset % width >= fx) && (offset % width < tx) 
				&& (offset / width >= fy) && (offset / width < ty));

			do
			{
			  if(!inBounds)
			  {
			    if(offset % width < fx)
			    {
			      offset += fx - (offset % width);
  			  }
			    else
			    {
  			    offset += width - (offset % width);
  			  }
			  }
	      offset = occupied.nextSetBit(offset);
	      if (offset < 0)
	      {
	        return -1;
	      }
	      inBounds = ((offset % width >= fx) && (offset % width < tx) && (offset / width >= fy) && (offset / width < ty));
	    }
	    while(!inBounds);
	    return offset;
		}
		
		public String toString()
		{
		  int offset = 0;
		  StringBuffer tmp = new StringBuffer(width * height + height + 1);
	    for(int y = 0; y < height; ++y)
	    {
	      for(int x = 0; x < width; ++x)
	      {
          if(occupied.get(offset++))
          {
            tmp.append('#');
          }
          else
          {
            tmp.append('.');
          }
	      }
	      tmp.append('\n');
	    }
	    return "x: " + originX + " y: " + originY + "\n" + tmp.toString();
		}
    
  }
  
  
  /**
   * Places the components greedily on an occupancy grid, starting with the
   * component that occupies the most grid cells.
   */  
  protected void placeComponents(
    Graph2 graph, 
    NodeList2[] comNodes, 
    EdgeList[] comEdges, 
    NodeBox[] comBounds, 
    Rectangle2D[] boxes, 
    boolean ringSearch, 
    boolean filledOutline, 
    boolean sort)
  {
    double basicRectSize;
    double gridW, gridH;
    if (getGridSpacing() > 0)
    {
      // Grids finer than 10 units are coarsened to a multiple of the grid spacing that is at least
      // 10. Example: spacing 3 gives ceil(10/3)=4 and cells of 12.
      if (getGridSpacing() > 10)
      {
        gridW = getGridSpacing();
        gridH = getGridSpacing();
      }
      else
      {
        int tmp = (int)Math.ceil(10.0 / getGridSpacing());
        if (tmp < 1)
        {
          tmp = 1;
        }
        basicRectSize = tmp * getGridSpacing();
        gridH = gridW = basicRectSize;
      }
    }
    else
    {
      // Without a grid, cells are at least 25 units wide.
      basicRectSize = Math.max(getSpacing(), 25);
      gridH = gridW = basicRectSize;
    }
    
    RankedComponent[] placements = new RankedComponent[comNodes.length];
    for(int i = 0; i < comNodes.length; ++i)
    {
      placements[i] = new RankedComponent();
      placements[i].index = i;
      placements[i].placement = computeOccupancy(graph, comNodes[i], comEdges[i], gridW, gridH, filledOutline);
      placements[i].rank = placements[i].placement.occupied.cardinality();
    }
    // sort the components by the number of occupied grid cells
    // and place them greedy on an occupation grid initialized with the first
    Arrays.sort(placements, new Comparator()
      {
        public int compare(Object obj1, Object obj2)
        {
          RankedComponent rc1 = (RankedComponent)obj1;
          RankedComponent rc2 = (RankedComponent)obj2;
          
          // Sorts in descending order of occupied cell count. The subtraction cannot overflow,
          // because both counts are non-negative ints.
          return rc2.rank - rc1.rank;
        }
      });
    // The largest component stays where it is. It becomes the obstacle grid that all the others
    // are added to by placeNear.
    OccupancyGrid filledArea = placements[0].placement;
    
    
    for(int i = 1; i < placements.length; ++i)
    {
      int realX, realY;
      if (sort)
      {
        NodeBox c = comBounds[placements[i].index];
        // The component centre is turned into grid cell units, so placement searches start from
        // the original location.
        realX = (int)Math.round((c.getX() + c.getWidth() * 0.5) / gridW);
        realY = (int)Math.round((c.getY() + c.getHeight() * 0.5) / gridH);
      }
      else
      {
        realX = filledArea.originX + filledArea.width / 2;
        realY = filledArea.originY + filledArea.height / 2;
      }
      // ringSearch chooses the ring search (packTightly) inside placeNear. filledOutline has
      // already been applied inside computeOccupancy.
      placements[i].placement.placeNear(filledArea, realX, realY, width / height, ringSearch);
      
      int index = placements[i].index;
      moveComponent(graph, comNodes[index], comEdges[index], new Point3(
          comBounds[index].x + placements[i].placement.getShiftX() * gridW,
          comBounds[index].y + placements[i].placement.getShiftY() * gridH), comBounds[index]);
      // Releases the grid once placed. Its cells have already been merged into filledArea.
      placements[i].placement = null;
    }
  }
  
  static final class RankedComponent 
  {
    int index, rank;
    OccupancyGrid placement;
  }
    
  
  
  // computes the grid cells occupied by the nodes, edges and edge labels of a component
  private OccupancyGrid computeOccupancy(final Graph2 inputGraph,
  				final NodeList2 nodes, final EdgeList edges, 
  				final double gridW, final double gridH, 
  				final boolean filledOutline) 
  {
    // first compute bounding box in integer grid units
    int minGridX = Integer.MAX_VALUE, maxGridX = Integer.MIN_VALUE;
    int minGridY = Integer.MAX_VALUE, maxGridY = Integer.MIN_VALUE;
    
    BoolDataProvider labelledEdges = inputGraph.getDataProvider(GraphKeys.EDGE_LABEL_LAYOUT_KEY);
	
    Rectangle2D.Double tmp = new Rectangle2D.Double();
  
    double freeBorder = getSpacing() * 0.5;
    for (NodeCursor nc = nodes.cursor(); nc.ok(); nc.next())
    {
      Bounds nb = inputGraph.getNodeLayout(nc.node());
      tmp.setFrame(
      		nb.getX() - freeBorder, 
      		nb.getY() - freeBorder, 
      		nb.getWidth()+ freeBorder * 2, 
      		nb.getHeight()+ freeBorder * 2);

      minGridX = Math.min((int)Math.floor(tmp.x / gridW), minGridX);
      maxGridX = Math.max((int)Math.floor((tmp.x + tmp.width) / gridW), maxGridX);
      minGridY = Math.min((int)Math.floor(tmp.y / gridH), minGridY);
      maxGridY = Math.max((int)Math.floor((tmp.y + tmp.height) / gridH), maxGridY);
    }
    
    for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next())
    {
    	for (PathCursor pc = new Polyline(inputGraph.getPoints(ec.edge())).cursor();pc.ok(); pc.next())
    	{
    		minGridX = Math.min(minGridX, (int)Math.floor(pc.point().x / gridW));
    		maxGridX = Math.max(maxGridX, (int)Math.floor(pc.point().x / gridW));
    		minGridY = Math.min(minGridY, (int)Math.floor(pc.point().y / gridH));
    		maxGridY = Math.max(maxGridY, (int)Math.floor(pc.point().y / gridH));
    	}
    }
    
    if (labelledEdges != null)
    {
	    for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next())
	    {
	    	
	    	LabelLayout[] l = (LabelLayout[])labelledEdges.get(ec.edge());
	    	if (l != null)
	    	{
		    	for (int j = 0; j < l.length; ++j)
		    	{
		    		LabelLayout c = l[j];
		    		tmp.setFrame(
		    				c.getX() - freeBorder,
	              c.getY() - freeBorder,
	              c.getWidth() + 2 * freeBorder,
	              c.getHeight() + 2 * freeBorder);
	            minGridX = Math.min((int)Math.floor(tmp.x / gridW), minGridX);
	            maxGridX = Math.max((int)Math.floor((tmp.x + tmp.width) / gridW), maxGridX);
	            minGridY = Math.min((int)Math.floor(tmp.y / gridH), minGridY);
	            maxGridY = Math.max((int)Math.floor((tmp.y + tmp.height) / gridH), maxGridY);
	  
		    	}
	    	}
	    }
    }
    // Two extra cells on each side leave room for rounding in markSegment and fillRect. Example:
    // node cells 3..7 give a grid from 1 with width 8.
    minGridX -= 2;
    minGridY -= 2;
    maxGridX += 2;
    maxGridY += 2;
    
    OccupancyGrid result = new OccupancyGrid(minGridX, minGridY, maxGridX - minGridX, maxGridY - minGridY);
  
    // mark free and occupied positions in the grid
    for (NodeCursor nc = nodes.cursor(); nc.ok(); nc.next())
    {
      Bounds nb = inputGraph.getNodeLayout(nc.node());
      tmp.setFrame(
      		nb.getX() - freeBorder, 
      		nb.getY() - freeBorder, 
      		nb.getWidth()+ freeBorder * 2, 
      		nb.getHeight()+ freeBorder * 2);
  
      int x = (int)Math.floor(tmp.x / gridW);
      int y = (int)Math.floor(tmp.y / gridH);
      int cols  = (int)Math.floor((tmp.x + tmp.width) / gridW);
      // cols counts the inclusive cell span. Example: gridW 25, x from 10 to 60 gives cells 0..2,
      // so cols is 3.
      cols = 1 + (cols - x);
      int rows  = (int)Math.floor((tmp.y + tmp.height) / gridH);
      rows = 1 + (rows - y);
  
      result.fillRect(x, y, x + cols, y + rows);
    }
    
    for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next())
    {
      EdgeLayoutCursor elc = new Polyline(inputGraph.getPoints(ec.edge())).segments();
      
      for (;elc.ok(); elc.next())
      {
      	EdgeLayout current = elc.segment();
      	
      	markSegment(result, current.getStart().x, current.getStart().y, 
      			current.getEnd().x, current.getEnd().y, gridW, gridH);
      }
    }
  
    if (labelledEdges != null)
    {
      for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next())
      {
      	LabelLayout[] l = (LabelLayout[])labelledEdges.get(ec.edge());
	    	if (l != null)
	    	{
		    	for (int j = 0; j < l.length; ++j)
		    	{
		    		LabelLayout c = l[j];
		    		tmp.setFrame(
		    				c.getX() - freeBorder,
	              c.getY() - freeBorder,
	              c.getWidth() + 2 * freeBorder,
	              c.getHeight() + 2 * freeBorder);
  	
		        int x = (int)Math.floor(tmp.x / gridW);
		        int y = (int)Math.floor(tmp.y / gridH);
		        int cols  = (int)Math.floor((tmp.x + tmp.width) / gridW);
		        cols = 1 + (cols - x);
		        int rows  = (int)Math.floor((tmp.y + tmp.height) / gridH);
		        rows = 1 + (rows - y);
		
		        result.fillRect(x, y, x + cols, y + rows);
		    	}
	    	}
      }
    }
    // filledOutline fills the gaps in the outline, so other components cannot nest
    // inside concave regions.
    if(filledOutline)
    {
      result.fillGaps();
    }
  
    return result;
  }
  
  
  // marks the grid cells crossed by the segment from (startX, startY) to (endX, endY)
  static void markSegment(final OccupancyGrid b, double startX, double startY, 
			double endX, double endY, double gridXSize, double gridYSize)
	{
	  double deltaX = endX - startX;
	  double deltaY = endY - startY;
	  
	  double eps = 0.1;
	  // eps shrinks by one decimal for each digit of the grid size. Example: gridXSize 25 gives
	  // tmp 26, which has two digits, so eps goes from 0.1 to 0.001; the min then caps it at
	  // 0.00001.
	  if (gridXSize > 1)
	  {
	    for (int tmp = 1 + (int)Math.rint(gridXSize); tmp > 0; tmp /= 10)
	    {
	      eps /= 10.0;
	    }
	  }
	  eps = Math.min(eps, 0.00001);
  
	  double epsTwo = 0.1;
	  if (gridYSize > 1)
	  {
	    for (int tmp = 1 + (int)Math.rint(gridYSize); tmp > 0; tmp /= 10)
	    {
	      epsTwo /= 10.0;
	    }
	  }
	  epsTwo = Math.min(epsTwo, 0.00001);
	  
	  int startGridX = (int)Math.floor(startX / gridXSize);
	  int startGridY = (int)Math.floor(startY / gridYSize);
  
	  int endGridX = (int)Math.floor(endX / gridXSize);
	  int endGridY = (int)Math.floor(endY / gridYSize);
  
	  int iDeltaX = (endGridX - startGridX);
	  int iDeltaY = (endGridY - startGridY);
	  
	  // Segments that are nearly vertical fill one column of cells between the endpoint rows, and
	  // nearly horizontal ones fill one row. This also avoids dividing by a tiny delta below.
	  if((iDeltaX == 0) || (Math.abs(deltaX) < eps))
	  {
	  	b.fillRect(startGridX, Math.min(startGridY, endGridY), startGridX + 1, Math.max(startGridY, endGridY) + 1);
	    return;
	  }
	  if((iDeltaY == 0) || (Math.abs(deltaY) < epsTwo))
	  {
	  	b.fillRect(Math.min(startGridX, endGridX), startGridY, Math.max(startGridX, endGridX) + 1, startGridY + 1);
	    return;
	  }
	  else
	  {
	  	// The walk steps along the axis that changes more. In each column (or row) it marks the
	  	// cell where the line enters and, if different, the cell where it leaves.
	  	if(Math.abs(iDeltaX) > Math.abs(iDeltaY))
	  	{
	  		// The walk always runs toward increasing grid index, so for a segment going left it
	  		// starts at the end point.
	  		if(startGridX > endGridX)
	  		{
	  		  double dimensionalSlope = deltaY / deltaX;
	  		  double yFrom = endY;
	  		  // yTo is the y where the line crosses the right border of the first grid column.
	  		  // Each later column adds slope*gridXSize.
	  		  double yTo = endY + dimensionalSlope * ((endGridX + 1) * gridXSize - endX);
	  		  double yFromToStep = dimensionalSlope * gridXSize;
	  		  
	  		  for(int x = endGridX; x < startGridX; ++x)
	  		  {
	  		    int floorYFrom = (int)Math.floor(yFrom / gridYSize);
	  		    int floorYTo = (int)Math.floor(yTo / gridYSize);
	  		    b.setCell(x, floorYFrom, true);
	  		    if((floorYFrom != floorYTo) && (x < startGridX))
	  		    {
		  		    b.setCell(x, floorYTo, true);
	  		    }
	  		    yFrom = yTo;
	  		    yTo += yFromToStep;
	  		  }
	  		  yTo = Math.floor(yFrom / gridYSize);
	  		  b.setCell(startGridX, (int)yTo, true);
	  		  if(yTo != startGridY)
	  		  {
		  		  b.setCell(startGridX, startGridY, true);
	  		  }
	  		}
	  		else
	  		{
	  		  double dimensionalSlope = deltaY / deltaX;
	  		  double yFrom = startY;
	  		  double yTo = startY + dimensionalSlope * ((startGridX + 1) * gridXSize - startX);
	  		  double yFromToStep = dimensionalSlope * gridXSize;
	  		  
	  		  for(int x = startGridX; x < endGridX; ++x)
	  		  {
	  		    int floorYFrom = (int)Math.floor(yFrom / gridYSize);
	  		    int floorYTo = (int)Math.floor(yTo / gridYSize);
	  		    b.setCell(x, floorYFrom, true);
	  		    if(floorYFrom != floorYTo)
	  		    {
		  		    b.setCell(x, floorYTo, true);
	  		    }
	  		    yFrom = yTo;
	  		    yTo += yFromToStep;
	  		  }
	  		  yTo = Math.floor(yFrom / gridYSize);
	  		  b.setCell(endGridX, (int)yTo, true);
	  		  if(yTo != endGridY)
	  		  {
		  		  b.setCell(endGridX, endGridY, true);
	  		  }
	  		}
	  	}
	  	else
	  	{
	  		if(startGridY > endGridY)
	  		{
	  		  double dimensionalSlope = deltaX / deltaY;
	  		  double xFrom = endX;
	  		  double xTo = endX + dimensionalSlope * ((endGridY + 1) * gridYSize - endY);
	  		  double xFromToStep = dimensionalSlope * gridYSize;
	  		  
	  		  for(int y = endGridY; y < startGridY; ++y)
	  		  {
	  		    int floorXFrom = (int)Math.floor(xFrom / gridXSize);
	  		    int floorXTo = (int)Math.floor(xTo / gridXSize);
	  		    b.setCell(floorXFrom, y, true);
	  		    if(floorXFrom != floorXTo)
	  		    {
		  		    b.setCell(floorXTo, y, true);
	  		    }
	  		    xFrom = xTo;
	  		    xTo += xFromToStep;
	  		  }
	  		  xTo = Math.floor(xFrom / gridXSize);
	  		  b.setCell((int)xTo, startGridY, true);
	  		  if(xTo != startGridX)
	  		  {
		  		  b.setCell(startGridX, startGridY, true);
	  		  }
	  		}
	  		else
	  		{
	  		  double dimensionalSlope = deltaX / deltaY;
	  		  double xFrom = startX;
	  		  double xTo = startX + dimensionalSlope * ((startGridY + 1) * gridYSize - startY);
	  		  double xFromToStep = dimensionalSlope * gridYSize;
	  		  
	  		  for(int y = startGridY; y < endGridY; ++y)
	  		  {
	  		    int floorXFrom = (int)Math.floor(xFrom / gridXSize);
	  		    int floorXTo = (int)Math.floor(xTo / gridXSize);
	  		    b.setCell(floorXFrom, y, true);
	  		    if(floorXFrom != floorXTo)
	  		    {
		  		    b.setCell(floorXTo, y, true);
	  		    }
	  		    xFrom = xTo;
	  		    xTo += xFromToStep;
	  		  }
	  		  xTo = Math.floor(xFrom / gridXSize);
	  		  b.setCell((int)xTo, endGridY, true);
	  		  if(xTo != endGridX)
	  		  {
		  		  b.setCell(endGridX, endGridY, true);
	  		  }
	  		}
	  	}
	  }
	}

  final static class ComponentData 
  {
    NodeList2 nodes;
    EdgeList edges;
    NodeBox bounds;
    Point2D.Double finalCenter =
        new Point2D.Double();
    Rectangle2D.Double layoutBounds =
        new Rectangle2D.Double();
    Point2D.Double initialCenter =
        new Point2D.Double();
    Rectangle2D.Double originalBounds =
        new Rectangle2D.Double();
    Rectangle2D.Double paddedBounds =
        new Rectangle2D.Double();
    boolean active;

    ComponentData() 
    {
      nodes = new NodeList2();
      edges = new EdgeList();
      active = true;
    }
}  

}
