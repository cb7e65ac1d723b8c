package app.layout.ring;

import app.graph.algo.ComponentPartitioner;
import app.graph.algo.GraphComponents;
import app.graph.algo.GraphCopier;
import app.graph.algo.GraphDecomposer;
import app.graph.algo.PathAlgorithms;
import app.graph.algo.PathAlgorithms2;
import app.graph.layout.DefaultLayoutGraph;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.graph.util.ArrayFactory;
import app.util.BendPatchSequence;
import app.util.DebugLog;
import app.util.DegreeTracker;

import java.util.Comparator;
import java.util.Hashtable;

class CircularLayouter extends DefaultLayoutGraph
{
   //
   //  Constants
   //
  
   public static final byte MODE_BASIC        = 0;
   public static final byte MODE_COMPONENTS   = 1;
   public static final byte MODE_KEYED        = 2;
   public static final   Object CUSTOM_GROUPS_KEY = "y.layout.circular.CircularLayouter.CIRCULAR_CUSTOM_GROUPS_DPKEY";

   //
   //  Mapping structure between nodes and their subnodes
   //
   
   private IntNodeMap subnodeMap;
   
   private IntNodeMap subedgeMap;
   
   private IntNodeMap groupOf;
   
   private IntNodeMap groupChildren;
   
   private IntNodeMap visitedNodes;
   
   private EdgeMap  edgeSubedgeMap;
   
   //
   //  The input graph
   //
   
   private Graph2 graph;
   
   //
   //  Edge ordering depending on the order of nodes put into trees
   //
   
   private EdgeMap edgeOrder;
   
   //
   //  Back edges added to the input graph
   //
   
   private Hashtable backEdges;
   
   //
   //  Grouping mode
   //
   
   byte mode;
   
   byte modeFlag;
   
   //
   //  Root node of tree
   //
   
   private Node2 rootNode;
   
   //
   //  Additional helpers that generate/hold partitioning
   //
   
   private DegreeTracker partitionHelper;
   
   private BendPatchSequence partition;
   
   //
   //  Edges that are not part of the spanning tree
   //
   
   private EdgeList nonTreeEdges;
   
   //
   //  Constructor
   //
   
   public CircularLayouter(Graph2 graph)
   {
      this.graph = graph;
      subnodeMap = createNodeMap();
      edgeSubedgeMap = createEdgeMap();
   }
   
   //
   //  Returns the list of nodes that is assigned to a supernode
   //
   
   NodeList2 getSubnodes(Node2 n)
   {
      return (NodeList2) subnodeMap.get(n);
   }
   
   //
   //  Set the subnodes of n to the contents of nl
   //
   
   void setSubnodes(Node2 n, NodeList2 nl)
   {
      subnodeMap.set(n, nl);
   }
   
   //
   //  Returns the child list of supernode n
   //

   NodeList2 getChildList(Node2 n)
   {
     return (NodeList2) groupChildren.get(n);
   }
   
   //
   //  Build all subedges based on input graph
   //
   
   public void buildGroupSubgraphs()
   {
           // Created once and reused; later calls overwrite the entry of each supernode.
           if (subedgeMap == null)
      {
         subedgeMap = createNodeMap();
      }
  
     
      // Stamps are indexed by node index and start at 1, so the default 0 never matches a
      // supernode. This requires input node indices below nodeCount() + 1.
      int[] num = new int[graph.nodeCount() + 1];
      int n = 1;
      
      //
      //  Collect for each supernode the edges that run between nodes of its
      //  own node set
      //
      
      for (NodeCursor supernodes = nodes(); supernodes.ok(); supernodes.next())
      {
         // Each supernode gets a fresh stamp, so stamps left by earlier supernodes cannot match
         // and the array needs no clearing between rounds.
         for (NodeCursor nodes = getSubnodes(supernodes.node()).cursor(); nodes.ok(); nodes.next())
         {
           num[nodes.node().index()] = n;
         }
         EdgeList subedges = new EdgeList();
         for (NodeCursor nodes = getSubnodes(supernodes.node()).cursor(); nodes.ok(); nodes.next())
         {
           Node2 node = nodes.node();
           int k = num[node.index()];
           for (Edge2 edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge())
           {
             // The source already carries the current stamp, so only the target decides whether
             // the edge stays inside this supernode's node set.
             if (num[edge.target().index()] == k)
             {
               subedges.add(edge);
             }
           }
         }
         subedgeMap.set(supernodes.node(), subedges);
         n++;
      }
   }
   
   //
   //  Collect the child nodes of each supernode
   //
   
   void initGroupNodes()
   {
      //
      //  Allocate child list for each supernode
      //
   
      groupChildren = createNodeMap();
     
      //
      //  Allocate helper markers
      //
      
      visitedNodes = graph.createNodeMap();
     
      //
      //  Initialize nodes
      //
      
      for (NodeCursor supernodes = nodes(); supernodes.ok(); supernodes.next())
      {
         groupChildren.set(supernodes.node(), new NodeList2());
      }
      
      //
      //  Now set up children
      //
      
      for (EdgeCursor edgecursor =  edges(); edgecursor.ok(); edgecursor.next())
      {
        //
        //  Traverse over the subedges of each edge
        //
        
         for (EdgeCursor subedgecursor = getEdgeSubedges(edgecursor.edge()).cursor(); 
                 subedgecursor.ok(); subedgecursor.next())
         {
            Edge2 subedge = subedgecursor.edge();
            Node2 source = subedge.source();
            Node2 target = subedge.target();
   
            //
            //  Now register corresponding nodes
            //
            
            if (!visitedNodes.getBool(source))
            {
               // groupOf must already hold a group for every endpoint.
               getChildList((Node2) groupOf.get(source)).add(source);
               visitedNodes.set(source, true);
            }
          
            if (!visitedNodes.getBool(target))
            {
               getChildList((Node2) groupOf.get(target)).add(target);
               visitedNodes.set(target, true);
            }
         }
      }         
   }
   
   //
   //  Return the list of subedges for a node as computed in buildGroupSubgraphs
   //
   
   EdgeList getSubedgesOf(Node2 n)
   {
      return (EdgeList) subedgeMap.get(n);
   }
   
   //
   //  Return the subedges of an edge as stored in the map of edge data
   //
   
   EdgeList getEdgeSubedges(Edge2 e)
   {
      return (EdgeList) edgeSubedgeMap.get(e);
   }
   
   //
   //  Set the subedges for an edge after they have been computed
   //
   
   void setEdgeSubedges(Edge2 e, EdgeList el)
   {
      edgeSubedgeMap.set(e, el);
   }
   
   //
   //  Implement all supported grouping modes:
   //  MODE_BASIC      -> group by a node map filled from the graph
   //  MODE_KEYED      -> All nodes mapped to the same key compute a node
   //  MODE_COMPONENTS -> group by the edge components of the graph
   //
   
   public void applyMode(byte mode)
   {
      // The steps depend on each other. Grouping fills groupOf, the subnode lists and the subedge
      // lists. The partition reads groupOf, which grouping has filled. Child lists and subgraphs
      // are built from the finished grouping.
      this.mode = mode;
      // Grouping fills this map; finish disposes it.
      groupOf = graph.createNodeMap();
      
      //
      //  Build group graph
      //
      
      switch (this.mode)
      {
         case MODE_BASIC:
         {
	         IntNodeMap id = graph.createNodeMap();
	         
	         GraphCopier.copyInto(graph,id);
	   
	   layoutBy(id);
	   graph.disposeNodeMap(id);
	   break;
      }
      
      case MODE_KEYED:
      {
         BoolDataProvider grouping = graph.getDataProvider(CUSTOM_GROUPS_KEY);
         layoutBy(grouping);
         break;
      }
      
      case MODE_COMPONENTS:
      {
 	      // This mode builds the group graph without a spanning tree, so nonTreeEdges and
 	      // partitionHelper are not set here.
 	      groupByComponents();
         break;
      }
   }     
      
      //
      //  Initialize patch sequence
      //
      
      partition = new BendPatchSequence(graph, groupOf);
      
      //
      //  Set child elements of group nodes ready
      //
      
      initGroupNodes();
      
      //
      //  Detect back edges and store them
      //
      
      collectBackEdges();
      
      //
      //  Set supernode subedges
      //
      
      buildGroupSubgraphs();

      // findRoot reads the finished subnode lists, so the root is picked last.
      assignRoot();
   } 
   
   
   //
   //  Group the nodes by the values of bdp and compute the spanning tree
   //  of the group graph
   //
   
   protected void layoutBy(BoolDataProvider bdp)
   {
      //
 	    //  Assign groups of nodes according to their group data
      //
      
      groupNodesByKey(bdp);
      
      //
      //  We now need to compute the spanning tree
      //
      
      computeSpanningTree();
      
   }

   
   //
   //  Assign groups of nodes according to their group data
   //

   void groupNodesByKey(BoolDataProvider bdp)
   {
      NodeCursor nc;
      
      //
      //  Group corresponding nodes and derive subgraph
      //
     
      Node2 s, t;
      Edge2 edge;
      // Keys are matched by the Hashtable's equals and hashCode, so equal values from different
      // nodes share one group node.
      Hashtable groups = new Hashtable();
      
      //
      //  Form node groups according to their keys
      //
    
      for (nc = graph.nodes(); nc.ok(); nc.next())
      {
         s = nc.node();
         Object group = bdp.get(s);
         
         // A node whose key is null gets a group node of its own below.
         if (group != null)
         {
	      //
         //  This node gets mapped to a group node, create or use a new one
         //
         
            if (!groups.containsKey(group))
            {
            
               //
               //  Create this group node and add it to the subnode structure
	            //
               
   	         Node2 nv = createNode();
               groups.put(group,nv);
               NodeList2 nl = new NodeList2();
    	         subnodeMap.set(nv, nl);
 	            nl.add(s);
               groupOf.set(s, nv);
            }
            else
            {
  		         //
               //  Use supernode already created
               //
               
               Node2 node = (Node2) groups.get(group);
               ((NodeList2) subnodeMap.get(node)).add(s);
               groupOf.set(s, node);
            }
         }
	      else
         //
         //  Create a group node holding only this node
         //
         
         {
            Node2 nv = createNode();
            NodeList2 nl = new NodeList2();
            subnodeMap.set(nv, nl);
            nl.add(s);
            groupOf.set(s, nv);
         }
         
	   }
      
	   //
	   //   Create edges of group graph and set their subedge lists
	   //

      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
      {
      	 edge = ec.edge();
         s = (Node2) groupOf.get(edge.source());
      	 t = (Node2) groupOf.get(edge.target());
		   // Edges inside one group produce no group edge, so the group graph has no self-loops.
		   if (s == t) continue;
		   // Reusing the existing group edge lets parallel input edges between the same two groups
		   // collect as subedges of one group edge.
		   Edge2 e = s.getEdgeTo(t);
		   if (e == null)
         {
            e = createEdge(s,t);
            EdgeList el = new EdgeList();
            el.add(edge);
            setEdgeSubedges(e, el);
         }
         else
         {
            getEdgeSubedges(e).add(edge); 
         }
      }
   }
   
   //
   //  Compute a spanning tree weighted by the number of subedges
   //
   
   protected void computeSpanningTree()
   {      
      //
	   //  Define edge weights associated with number of subedges
      //
      
      EdgeMap weights = createEdgeMap();
      EdgeCursor ec;
      for (ec = edges(); ec.ok(); ec.next())
      {
         final Edge2 e = ec.edge();
         int n = getEdgeSubedges(e).size();
         // Edges that bundle more input edges get a smaller weight, so the tree prefers them: 1
         // subedge gives 1.0, 2 give 0.25, 3 give about 0.111. n is at least 1 here because
         // groupNodesByKey never creates a group edge without a subedge.
         weights.set(e, 1.0 / (n * n));
      }
      
      //
      //  Compute tree using weights
      //

      EdgeList tree = PathAlgorithms.spanningTree(this, weights);
      
      //
      //  Create helper structure
      //
      
      boolean[] isTreeEdge = new boolean[edgeCount()];
      
      //
      //  Place tree edges in data structure
      //
   
      nonTreeEdges = new EdgeList();
      for (ec = tree.cursor(); ec.ok(); ec.next())
      {
      	 // Indexed by edge index, which must stay below edgeCount().
      	 isTreeEdge[ec.edge().index()] = true;
      }

      //
      //  Now collect all edges that are not tree edges
      //
      
	for (ec = edges(); ec.ok(); ec.next())
      {
	    Edge2 e = ec.edge();
	    if (!isTreeEdge[e.index()])
       		nonTreeEdges.add(e);
      }
      
      //
      //  Set up helper working on the non-tree edges
      //
     
      partitionHelper = new DegreeTracker(this);
      // The helper starts out hiding the non-tree edges.
      for (EdgeCursor nt = nonTreeEdges.cursor(); nt.ok(); nt.next()) partitionHelper.hide(nt.edge());
      disposeEdgeMap(weights);
          
      
   }
   
   //
   //  Make each edge component a supernode
   //
   
   void groupByComponents()
   {
  
      //
      //  Label the edges by component and mark the nodes that the
      //  labeling reports
      //
     
      IntNodeMap  connectedNodes = graph.createNodeMap();
      EdgeMap edgeLabeling = ArrayFactory.wrap(new int[graph.edgeCount()]);
      // partitionEdges also marks nodes in connectedNodes. Marked nodes are kept out of component
      // group nodes and get one group node each.
      int components = GraphComponents.partitionEdges(graph, edgeLabeling, connectedNodes);
      
      //
      //  Put edges using edge labeling into array structure and  
      //  build corresponding subgraphs.
      //
     
      EdgeList[] edgeList = GraphComponents.groupEdges(graph, edgeLabeling, components);
      // This table holds two kinds of keys. A marked node maps to its own group node, and a
      // component's edge list maps to the group node of that component.
      Hashtable edgeToSubgraph = new Hashtable();
      boolean [] isVisited = new boolean[graph.nodeCount()];
      
      //
      //  Set marked nodes into their own group nodes
      //
      
      for (NodeCursor nc = graph.nodes();nc.ok(); nc.next())
      {
         Node2 n = nc.node();
         if (connectedNodes.getBool(n)) {
          //
          //  This node is marked, create group node for it
          //
         
          Node2 g = createNode();
          NodeList2 nl = new NodeList2();
          nl.add(n);
          subnodeMap.set(g, nl );
          edgeToSubgraph.put(n,g);
          groupOf.set(n, g);
        }
       }

      //
      //  Form node groups according to component and add group node
      //  (or only add the edge)
   
      for (int i = 0; i < edgeList.length; i++)
      {
         EdgeList element = edgeList[i];
         
         //
         //  A single edge between two marked nodes only gets an edge in the group graph
         //
         
         if  ((element.size() == 1) && (connectedNodes.getBool(element.firstEdge().source())) && (connectedNodes.getBool(element.firstEdge().target())))
         {
            //
            //  Create edge preserving the original edge
            //
           
            Edge2 ce = createEdge((Node2) edgeToSubgraph.get(element.firstEdge().source()), 
          		                     (Node2) edgeToSubgraph.get(element.firstEdge().target()));
           
            EdgeList subEdges = new EdgeList();
            subEdges.add(element.firstEdge());
            setEdgeSubedges(ce,subEdges);
         }
         else 
         {
            Node2 g = createNode();
            NodeList2 nl = new NodeList2();
            EdgeCursor edges = element.cursor();
            while (edges.ok()) 
            {
               Edge2 e = edges.edge();
           
               // An unmarked node joins only the first component that reaches it. Marked nodes
               // never join a component group.
               if (!isVisited[e.source().index()] && !(connectedNodes.getBool(e.source())))
               {
              	   nl.add(e.source());
                  isVisited[e.source().index()] = true;
                  groupOf.set(e.source(), g);
               }
               if (!isVisited[e.target().index()] && !(connectedNodes.getBool(e.target())))
               {
                  nl.add(e.target());
                  isVisited[e.target().index()] = true;
                  groupOf.set(e.target(), g);
              }
              edges.next();
            }
           
            subnodeMap.set(g, nl);
            edgeToSubgraph.put(element,g);
         }
      }

      //
      //  Finally, create missing edges in group graph
      //
     
      EdgeList[] compEdges = new EdgeList[graph.edgeCount()];
      Node2[] nodes = new Node2[2];
     
      for (int i = 0; i < edgeList.length; i++)
      {
         EdgeList comp = edgeList[i];
         Node2 subgraph = (Node2) edgeToSubgraph.get(comp);
     
         // Null for single-edge components, which were turned into plain group edges above.
         if (subgraph!= null) 
         {
            //
            //  Create an array that contains for each edge  of edges
            //  the component it belongs to (in order to avoid choosing edges of other
            //  components)
            //
           
            for (EdgeCursor alledges = comp.cursor(); alledges.ok(); alledges.next())
            {
            	compEdges[alledges.edge().index()] = comp;
            }

               //
               //  Create edges to the group nodes of marked nodes
               //
              
            for (EdgeCursor alledges = comp.cursor(); alledges.ok(); alledges.next())
            {
                //
                //  Traverse over all nodes incident to subgraph given by comp
                //
               
               nodes[0] = alledges.edge().source();
	            nodes[1] = alledges.edge().target();
            
	            for (int j = 0; j < 2; j++)
               {
                  Node2 n = nodes[j];
            
                  //
                  //  If node n is marked and not yet connected to this subgraph
                  //
               
                  Node2 supn = (Node2) edgeToSubgraph.get(n);
                  // The marked check runs first; for an unmarked node supn is null and edgeTo is
                  // never reached. The edgeTo check keeps one group edge per marked node and
                  // component, even though the node is met once per incident edge.
                  if (connectedNodes.getBool(n) && (subgraph.getEdgeTo(supn) == null))
                  {
                     //
                     //  Collect all edges of this component that are incident to node n
                     //  and lead to an unmarked node
                     //
                    
                     EdgeList subEdges = new EdgeList();
                     for (EdgeCursor en = n.edges(); en.ok(); en.next())
                     {
                        Edge2 e = en.edge();
                        Node2 m = e.opposite(n);
                        // Only edges of this component count, so a marked node shared by several
                        // components gets a separate subedge list toward each one.
                        if (!connectedNodes.getBool(m) && (compEdges[e.index()] == comp)) 
                     	{
                   	      subEdges.add(e);
                        }
                     }
                    
                     //
                     //  Create a single edge to the supernode
                     //
                    
                     setEdgeSubedges(createEdge(subgraph, supn), subEdges);
                  }
                }
               }
             }
      }
   
      //
      //  Clean up mapping structure
      //
                                                 
      graph.disposeNodeMap(connectedNodes);
   }
   
   //
   //  In MODE_COMPONENTS, connect the opposite nodes of the subedges of each
   //  edge by a path of new edges and remember these back edges
   //
   
   void collectBackEdges()
   {
	   // A fresh table per call.
	   backEdges = new Hashtable();
      
      // Only this mode adds edges to the input graph. In other modes backEdges stays empty and
      // removeBackEdges removes nothing.
      if (mode == MODE_COMPONENTS)
      {
         //
	      //  If supernodes contain more than one node, install back edges as needed
   	   //
      
         for (EdgeCursor ec = edges(); ec.ok(); ec.next())
      	{
	    		Edge2 e = ec.edge();
            EdgeList subedges = getEdgeSubedges(e);
         	int subedgecount = subedges.size();
            
            //
            //  Place a path of edges between the subedges
            //
               
            if (subedgecount > 1)
            {
               //
               //  Subnodes of target of e
               //
               
               NodeList2 sub = getSubnodes(e.target());
  
               //
               //  Find for each subedge of e the opposite of the first subnode, create an edge that
               //  connects them
               //
               
               EdgeCursor subedgecursor = subedges.cursor();
          	      
               //
                //  Initialize with first opposite
                //
                  
               Node2 prev =  subedgecursor.edge().opposite(sub.first());
                      
               for (subedgecursor.next(); subedgecursor.ok(); subedgecursor.next())
               {
                  Node2 current = subedgecursor.edge().opposite(sub.first()); 
                  
                  //
                  //  Only create edge if it does not exist yet
                  //
                        
                  if (prev.getEdgeTo(current) == null)
                  {
                     Edge2 backEdge = graph.createEdge(prev,current);   
                            
                     //
                     //  Save created edge
                     //
                           
                     backEdges.put(backEdge, Boolean.TRUE);
                  }
                  prev = current;
               }
            }
         }
      }
   }
   
   //
   //  Print all nodes and edges in the graph
   //
   
   void printGraph()
   {
      DebugLog.println("   Nodes " + new NodeList2(graph.nodes()));
      DebugLog.println("   Edges " + new EdgeList(graph.edges()));
   }
   

   
   //
   //  Remove the back edges from the graph
   //
   
   void removeBackEdges()
   {
       for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
      {
         // Only edges recorded by collectBackEdges are removed.
         if (backEdges.containsKey(ec.edge()))
         {
             graph.removeEdge(ec.edge());      
         }
      }
   }
   
   //
   //  Return the largest of the given subgraphs
   //
   
   EdgeList largestSubgraph(IntNodeMap supnode, EdgeList subgraphs[])
   {
      EdgeList max = null;
      // Starting below zero lets the first list win even when it is empty. Ties keep the earlier
      // list, and an empty array yields null.
      int maxSize = -1;
   
      for (int i = 0; i < subgraphs.length; i++)
      {
         EdgeList l = subgraphs[i];
         if (l.size() > maxSize) 
         {
            max = l;
            maxSize = l.size();
         }
      }
     
      return max;
   }
   
   //
   //  Prints the partition currently computed
   //
   
   void printPartition()
   {
     
      for (NodeCursor nc = nodes(); nc.ok(); nc.next())
      {
         Node2 node = nc.node();
         DebugLog.print("node " + node + ", subnodes-> [");
         
         for (NodeCursor subnc = getSubnodes(node).cursor(); subnc.ok(); subnc.next())
         {
            DebugLog.print(" " + subnc.node());
         }
      DebugLog.println("]");
      }
      
      //
      //  Print edges 
      //
      
     for (EdgeCursor ec = edges(); ec.ok(); ec.next())
      {
         Edge2 edge = ec.edge();
         DebugLog.print("edge " + edge + ", subedges-> [");
         
         for (EdgeCursor subec = getEdgeSubedges(edge).cursor(); subec.ok(); subec.next())
         {
            DebugLog.print(" " + subec.edge());
         }
      DebugLog.println("]");
      }
   }
   
   
   //
   //  Clean up graph object and remove all helper data stuff that has been
   //  installed
   //
   
   void finish()
   {
      // Removes the edges collectBackEdges added to the input graph, then disposes the maps
      // created on it.
      removeBackEdges();
      
      //
      //  Remove all additional data added to the nodes of the graph
      //
      
      graph.disposeNodeMap(groupOf);
   	graph.disposeNodeMap(visitedNodes);
   }

   //
   //  Restore and apply the default partition
   //
   
   public void resetLayout()
   {
      partition.restore();
   }
   
   //
   //  Undo the previous action
   //
   
   public void undoLayout()
   {
      partition.restore();
   }
   
   //
   //  Add a node to the partition
   //
   
   public void addToPartition(Node2 n)
   { 
      partition.select(n);
   }

   //
   //  Remove a node from the partition
   //
   
   public void removeFromPartition(Node2 n)
   { 
      partition.restore();
   }

   //
   //  Return the group node of n
   //
   
   public Node2 getPartitionOf(Node2 n)
   {  
      return (Node2) groupOf.get(n);
   }

   //
   //  Pick the supernode with the most subnodes as root
   //
   
   protected void findRoot()
   {
      Node2 root = null;
      // The first supernode wins even with no subnodes, and ties keep the first in node order.
      // With no supernodes rootNode becomes null.
      int numChildren = -1;
    
      for (NodeCursor supernodes = nodes(); supernodes.ok(); supernodes.next())
      {
         if  (getSubnodes(supernodes.node()).size() > numChildren)
         {
            root = supernodes.node();
            numChildren = getSubnodes(root).size(); 
         }
      }
      rootNode = root;
   }
   
   public Node2 getRoot()
   {
     return rootNode;
   }
   
   void assignRoot()
   {
      findRoot();
      
      GraphDecomposer.collectIncomingEdges(this,rootNode);
   }

   //
   //  Now sort all edges by their order
   //
   
   void sortEdgesByOrder()
   {
      Comparator order = new Comparator()
      {
         public int compare(Object one, Object two) 
         {
		         Edge2 one_e = (Edge2) one;
   		      Edge2 two_e = (Edge2) two;
            int one_e_order = edgeOrder.getInt(one_e);
            int two_e_order = edgeOrder.getInt(two_e);
              
            // Explicit comparison avoids the int overflow a subtraction could cause. edgeOrder is
            // filled only by orderChildren, so that must run first.
            return (one_e_order > two_e_order) ? 1 : ((one_e_order < two_e_order) ? -1 : 0);
         }
      };
      for (NodeCursor nc = nodes(); nc.ok(); nc.next()) nc.node().sortOutEdges(order);
   }
   
   //
   //  Order outgoing edges of each node based on the order of their targets
   //
   
   private void orderChildren()
   {
      // Every node except the root then has exactly one parent, which the loop below reads.
      if (!GraphDecomposer.isRootedTree(this))
      {
         throw new IllegalArgumentException ("Graph must be rooted tree!");
      }
      
      IntNodeMap parentMap = createNodeMap();
      
      //
      //  Determine parent of each node
      //
     
      for (NodeCursor nc = nodes(); nc.ok(); nc.next())
      {
        Node2 y = nc.node();
        // The root has no parent and stays unset.
        if (y != rootNode) parentMap.set(y, y.predecessors().node());
      }
      
      //   
      //  Partition the nodes starting at the root
      // 
      
      IntNodeMap components = createNodeMap();
      NodeList2 seed = new NodeList2();
      seed.add(rootNode);
      NodeList2[] treeLevels = ComponentPartitioner.partition(this, seed, false, components);
      
      //
      //  Now place children in their order
      //
      
      new NodeList2(nodes());
      DebugLog.println("Now calculating child order:");
      
      // partitionHelper must have been set by computeSpanningTree. It is given the non-tree edges
      // again after the loop.
      partitionHelper.restore();
      BendPatchSequence patchSequence = new BendPatchSequence(this, parentMap);
      edgeOrder = createEdgeMap();
      IntNodeMap nodeOrder = createNodeMap();
      
      for (int index = 0; index < treeLevels.length; index++)
      {
         NodeCursor level = treeLevels[index].cursor();
         while (level.ok())
         {
            //  
            //  Select the partition of each single node, then order
            //  its children
            // 
            
            Node2 node = level.node();
            patchSequence.select(node);
            DebugLog.println("   Visiting node " + node);
            DebugLog.println("   Current partition ");
            printPartition();
            DebugLog.println("-----------------------------------");
            
            // All calls share nodeOrder, so a node covered by a later visit has its earlier order
            // overwritten.
            reorderComponents(nodeOrder);
            level.next();
         }
      }
      
      // The selection is undone before edgeOrder is read off the full graph below.
      patchSequence.restore();
      for (EdgeCursor nt = nonTreeEdges.cursor(); nt.ok(); nt.next()) partitionHelper.hide(nt.edge());
      
      NodeCursor nodes = nodes();
      while (nodes.ok())
      {
         for (Edge2 e = nodes.node().firstOutEdge(); e != null; e = e.nextOutEdge())
         {
            // Each edge takes the order number of its target.
            edgeOrder.set(e, nodeOrder.getInt(e.target()));
         }
         nodes.next();
      }
      
      disposeNodeMap(nodeOrder);
   }

   //
   //  Order the nodes of each connected component of the current partition
   //
   
   private void reorderComponents(IntNodeMap nodeOrder)
   {
      IntNodeMap componentMap = createNodeMap();
      BendPatchSequence subtreePartition;
      int i = 0;
      
      //
      //  Local component labeling to retrieve each single
      //  component of the current partition
      //
      
      int ncpCount = GraphComponents.labelComponents(this, componentMap);
      DebugLog.println("    - Reordering children");
      
      //
      //  First build up patch structure for later mapping.
      //
      
      subtreePartition = new BendPatchSequence(this,componentMap);
  
      //
      //  Visit now each component in the order provided by the
      //  current label value
      //
      
      for (int k = 0; k < ncpCount; k++)
      {
         //
         //  Get current component of subgraph
         //
         
         subtreePartition.select(new Integer(k));
         DebugLog.println("    - Current Component " + k);
         printPartition();
         DebugLog.println("---------------------------");
         
         //
         //  Order nodes within current component
         //
         
         placeComponent(nodeOrder, i);
         // Each component gets its own block of nodeCount() numbers, so orders from different
         // components never overlap. With nodeCount() 10, component 0 uses 0..9 and component
         // 1 uses 10..19.
         i += nodeCount();
      }
      
      //
      //  Now restore the previous partition
      //
      
      subtreePartition.restore();
      printPartition();
      disposeNodeMap(componentMap);
   }
   

   //
   //  Order nodes along a path of the current component. Each node
   //  not on the path is put in front of or behind the path, depending
   //  on the positions of its neighbors
   //
   
   private void placeComponent(IntNodeMap nodeOrder, int i)
   {
      //
      //  Query path of current component.
      //
   
      EdgeList pathEdges = PathAlgorithms2.criticalPath(this);
      NodeList2 path = PathAlgorithms2.pathToNodes(pathEdges);
      DebugLog.log(this, 3, "      - Found path " + path);
      
      new NodeList2();
      boolean [] isVisited = new boolean[nodeCount()];
      int[] nodepos = new int[nodeCount()];
      
      //
      //  Number the nodes of the path by their position
      //
      
      int k = 0;
      
      for (NodeCursor nc = path.cursor(); nc.ok(); nc.next())
      {
         Node2 n = nc.node();
         isVisited[n.index()] = true;
         // Path nodes take positions 0 to size - 1. front and back below are the next free slots
         // on either side of the path.
         nodepos[n.index()] = k++;
      }
      
      //
      //  Next free positions in front of and behind the path
      //
      
      int back = path.size();
      int front = -1;
      
      //
      //  Determine position of all nodes not yet placed
      //
      
      for (NodeCursor nc = nodes(); nc.ok(); nc.next())
      {
         Node2 node = nc.node();
         
         int frontpos = 0;
         int backpos = 0;
         
         if (!isVisited[node.index()])
         {
            DebugLog.log(this, 4, "      - Augmenting node " + node);
            
            for (NodeCursor neighbors = node.neighbors(); neighbors.ok(); neighbors.next())
            {
               Node2 neighbor = neighbors.node();
               if (isVisited[neighbor.index()])
               {
                  // frontpos sums how far each placed neighbor lies from the front slot, and
                  // backpos sums how far from the back slot, so the node goes to the nearer end.
                  // With a 5-node path and one neighbor at position 1, frontpos is 1 - (-1) = 2
                  // and backpos is 5 - 1 = 4, so the node takes position -1.
                  frontpos += nodepos[neighbor.index()] - front;
                  backpos += (back - nodepos[neighbor.index()]);
               }
            }
               
            //
            //  Select front or backposition according to result
            //
               
            DebugLog.println("       + Weight for front is " + frontpos);
            DebugLog.println("       + Weight for back is " + backpos);
               
            // Ties go to the back, including nodes with no placed neighbor. Nodes placed earlier
            // in this loop count as placed neighbors for later ones.
            if (frontpos < backpos) {
               nodepos[node.index()] = front--;
            } else {
               nodepos[node.index()] = back++; 
            }
               
            DebugLog.println("       + Set to position " + nodepos[node.index()]);
            isVisited[node.index()] = true;
            DebugLog.println("       + Free positions at " + front + " and " + back);
         }
      }
     
      //
      //  Now set new value to the node order, shifted to start at i
      //
   
      for (NodeCursor nc = nodes(); nc.ok(); nc.next())
      {
         Node2 node = nc.node();
         // Subtracting front + 1 shifts the smallest position to 0. If front ended at -3,
         // positions -2 and -1 become 0 and 1, and path position 0 becomes 2. Adding i then moves
         // the whole block into this component's range.
         nodeOrder.set(node, nodepos[node.index()] - front - 1 + i);
         DebugLog.println("      - Current order for " + node + " is " + nodeOrder.getInt(node));
      }
   }
   
}
