package orthogonal.cluster;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.graph.layout.AbstractLayouter;
import app.graph.layout.Graph2;
import app.layout.planar.FaceCursor;
import app.layout.planar.GraphContext;
import app.layout.grouping.GroupingPolicy;
import app.layout.ordering.LayoutStage;
import app.layout.orthogonal.cluster.ordering.OrderingMapper;
import app.layout.orthogonal.cluster.ordering.OrderingSetup;
import app.layout.orthogonal.cluster.ordering.OrderingUtils;
import orthogonal.cluster.tree.ClusterNode;
import orthogonal.cluster.tree.ClusterTree;
import orthogonal.cluster.tree.ClusterStructures;
import orthogonal.cluster.tree.ClusterUtils;
import app.layout.orthogonal.core.LayoutPipeline;

/**
 * Orthogonal layout with cluster preprocessing.
 *
 */
public class ClusterOrthogonalLayouter extends AbstractLayouter {

    /**
     * May be null; then a structure is built from the graph at layout time. It is reset to null
     * after every layout, so a tree set here is used for one run only.
     */
    private ClusterTree clusterTree;
    private OrderingMapper clusterGraph;
    private Graph2 layoutGraph;
    private int gridSize;
    private int routingStyle;

    private boolean compactEdges;
    private boolean keepPortSides;

    /**
     * Filled at the start of doLayout, before edges are split, so they hold the graph's elements
     * as they were; both are cleared when the layout ends.
     */
    private EdgeList originalEdges; // original edges of the layout graph
    private NodeList2 originalNodes; // original nodes of the layout graph

    /** Creates a cluster-aware orthogonal layouter. */
    public ClusterOrthogonalLayouter() {
        super();
        clusterTree = null;

        routingStyle = 1;
        compactEdges = true;
        keepPortSides = true;

        setPreserveIds(false);
        setSymmetric(false);
        setGrouping(new GroupingPolicy());
        setRandomized(true);

        setGridSize(25);
    }

    /** Sets the cluster tree of the graph for the next layout. */
    public void setSplitStrategy(ClusterTree clusterTree) {
        this.clusterTree = clusterTree;
    }

    /** Sets the grid size used by the layout. */
    public void setGridSize(int size) {
        this.gridSize = size;
    }

    /** Returns the grid size used by the layout. */
    public int getGridSize() {
        return gridSize;
    }

    /** Sets the routing style. */
    public void setRoutingStyle(int value) {
        this.routingStyle = value;
    }

    /** Returns the routing style. */
    public int getRoutingStyle() {
        return this.routingStyle;
    }

    /** Enables compact edge routing. */
    public void setCompactEdges(boolean value) {
        this.compactEdges = value;
    }

    /** Returns whether compact edges are enabled. */
    public boolean isCompactEdges() {
        return compactEdges;
    }

    /** Enables keeping port sides fixed. */
    public void setKeepPortSides(boolean value) {
        this.keepPortSides = value;
    }

    /** Returns whether port sides are preserved. */
    public boolean isKeepPortSides() {
        return keepPortSides;
    }

    /** Returns true because cluster layout supports all graphs. */
    public boolean canLayoutCore(Graph2 graph) {
        return true;
    }

    /** Executes the cluster layout pipeline. */
    public void doLayoutCore(Graph2 graph) {
        layoutGraph = graph;

        originalNodes = new NodeList2();
        originalEdges = new EdgeList();
        // Snapshot taken before splitEdgeNodes adds dummy nodes and removes edges; the node
        // splitter later uses the edge list to restore the original edges.
        originalNodes.addFromCursor(layoutGraph.nodes());
        originalEdges.addFromCursor(layoutGraph.edges());

        if (clusterTree == null) {
            clusterTree = ClusterStructures.build(layoutGraph);
        }

        clusterGraph = new OrderingMapper(layoutGraph, clusterTree);
        // Every edge is registered with the mapper before any edge is split.
        EdgeCursor ec = clusterGraph.getGraph().edges();
        while (ec.ok()) {
            clusterGraph.addEdge(ec.edge());
            ec.next();
        }

        splitEdgeNodes();
        // Back loops are collected only after splitting, so they include the new sub-edges; each
        // one gets a dummy.
        EdgeList backLoops = OrderingUtils.collectEdges(clusterGraph.getGraph(), clusterGraph.getTree());
        ec = backLoops.cursor();
        while (ec.ok()) {
            clusterGraph.addDummy(ec.edge());
            ec.next();
        }

        // Preparation runs after all splits and dummies exist.
        OrderingSetup.prepare(clusterGraph);

        LayoutPipeline layoutManager = new LayoutPipeline();
        layoutManager.setGridSize(gridSize);
        layoutManager.setSimplify(false);

        // Pipeline order: compaction, node splitting, cluster edge weighting, then inset
        // adjustment; the splitter and the weighting share the same mapper and structure.
        LayoutStage compaction = new LayoutStage(clusterGraph);
        compaction.setAlgorithm(routingStyle);
        compaction.setChecked(keepPortSides);
        compaction.setEnabled(compactEdges);
        layoutManager.addStage(compaction);
        layoutManager.setPruning(false);
        layoutManager.addStage(new NodeSplitter(clusterGraph, originalEdges));
        ClusterEdgeWeighting weighting = new ClusterEdgeWeighting();
        weighting.setSplitStrategy(clusterTree);
        weighting.setClusterGraph(clusterGraph);
        layoutManager.addStage(weighting);
        NodeInsetsAdjuster adjuster = new NodeInsetsAdjuster();
         adjuster.setRoutingMode(1);
        layoutManager.addStage(adjuster);

        layoutManager.setLabeled(false);
        layoutManager.setOrganic(false);
        layoutManager.setRefined(false);

        layoutManager.apply(layoutGraph);

        // Runs after apply, once the original edges are back in the graph, to drop the dummy nodes
        // from splitEdgeNodes.
        removeDummyNodes();

        // The per-run state is cleared so the next call starts from the given graph only.
        clusterGraph.dispose();
        clusterTree = null;
        clusterGraph = null;
        layoutGraph = null;
        originalEdges = null;
        originalNodes = null;
    }
    
    /**
     * Removes the dummy nodes that were inserted to split edges.
     */
    void removeDummyNodes() {
        // Split edges were removed in splitEdgeNodes. They are seen here only if they were added
        // back, which ClusterBoundsCalculator does for every original edge missing from the graph.
        EdgeCursor ec = layoutGraph.edges();
        while (ec.ok()) {
            Edge2 e = ec.edge();
            EdgeList subEdges = clusterGraph.pathOf(e);
            if (subEdges != null) { // was container edge for dummy node
                // The dummy node is the target of the first sub-edge, as created in
                // splitEdgeNodes.
                Node2 v = subEdges.firstEdge().target();
                layoutGraph.removeNode(v);
            }
            ec.next();
        }
    }


    /**
     * Handles edges running between a cluster and something inside it, i.e. where one endpoint's
     * cluster is the common ancestor. Such an edge is replaced by source -> dummy -> target, with
     * a 0x0 dummy placed under that cluster's parent. Other edges are left as they are.
     */
    private void splitEdgeNodes() {
        EdgeCursor ec = layoutGraph.edges();
        Edge2 e, subEdge1, subEdge2;
        ClusterNode node1, node2, top;
        Node2 v;
        EdgeList subEdges;

        // Walks from the last edge back to the first while edges are created and removed.
        ec.toLast();
        while (ec.ok()) {
            e = ec.edge();
            node1 = clusterTree.clusterOf(e.source());
            node2 = clusterTree.clusterOf(e.target());
            top = (ClusterNode) ClusterUtils.commonAncestor(node1, node2);

            // add a new subnode and split edge
            if (top == node1) {
                node1 = (ClusterNode) node1.getParent();
                // dummy node for splitting edge
                v = layoutGraph.createNode();
                layoutGraph.setSize(v, 0, 0);
                clusterTree.insertNode(node1, v);

                //create sub edges
                subEdge1 = layoutGraph.createEdge(e.source(), v);
                subEdge2 = layoutGraph.createEdge(v, e.target());

                subEdges = new EdgeList();
                subEdges.addLast(subEdge1);
                subEdges.addLast(subEdge2);
                // The path is recorded before the edge is removed; removeDummyNodes and the bounds
                // calculator look the sub-edges up through it.
                clusterGraph.setPathFor(e, subEdges);
                layoutGraph.removeEdge(e);

            } else if (top == node2) {
                node2 = (ClusterNode) node2.getParent();
                // dummy node for splitting edge
                v = layoutGraph.createNode();
                layoutGraph.setSize(v, 0, 0);
                clusterTree.insertNode(node2, v);

                //create sub edges
                subEdge1 = layoutGraph.createEdge(e.source(), v);
                subEdge2 = layoutGraph.createEdge(v, e.target());

                subEdges = new EdgeList();
                subEdges.addLast(subEdge1);
                subEdges.addLast(subEdge2);
                clusterGraph.setPathFor(e, subEdges);
                layoutGraph.removeEdge(e);

            }
            ec.prev();
        }
    }

    /**
     * Debug output to standard out.
     */
    protected void printNodes(GraphContext graph) {
        NodeCursor nc = graph.graph().nodes();
        Node2 v;

        while (nc.ok()) {
            v = nc.node();
            System.out.println("\nNode [" + v + "]: ");
            System.out.println("Outedges: ");
            EdgeCursor ec = v.outEdges();
            while (ec.ok()) {
                System.out.println("\t" + ec.edge());
                ec.next();
            }
            nc.next();
        }

    }

    protected void printFaces(GraphContext graph) {
        System.out.println("\nFaces: \n------");

        FaceCursor fc = graph.faces();
        while (fc.ok()) {
            System.out.println(fc.face());
            fc.next();
        }
    }
}
