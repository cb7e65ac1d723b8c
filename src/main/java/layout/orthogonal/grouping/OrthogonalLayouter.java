package layout.orthogonal.grouping;

import app.util.DebugLog;
import app.util.Stopwatch;
import app.graph.layout.Core;
import app.graph.layout.GraphKeys;
import app.layout.grouping.EdgeGroupKeys;
import app.graph.layout.stage.ToolContext;
import app.graph.model.BoolDataProvider;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.NodeCursor;
import app.routing.order.EdgeIntMap;
import app.routing.order.PlanarEmbedder;
import layout.kandinsky.DefaultPlacementStrategy;
import layout.kandinsky.KandinskyLabeler;
import layout.kandinsky.KandinskyOptions;
import layout.kandinsky.KandinskyPhase;
import layout.kandinsky.PlacementStrategy;
import app.layout.orthogonal.core.LabelGraph;
import app.layout.orthogonal.core.LabelingStage;
import app.layout.orthogonal.core.Phase;
import app.layout.orthogonal.core.LayoutPipeline;

/**
 * Orthogonal layout that runs its stages through a
 * <code>LayoutPipeline</code>.
 */
public class OrthogonalLayouter implements Core, LayoutConstants
{
	private BoolDataProvider sourceMap;
	private BoolDataProvider targetMap;

	//layout algorithm preferences
	private boolean reserved = false;
	private boolean reroute = true;

	//bend cost
	private int bendCost = 50;
	private boolean compact;
	private int spacing = 25;

	//subgraph layout properties
	protected short minSpacingX = 1;
	protected short minSpacingY = 0;

	protected short portOffsetX = 1;
	protected short portOffsetY = 0;

	private short edgeSpacing = 2;

	protected PlacementStrategy labeler;

	private boolean strict = false;
	private boolean ungroup = true;
	private boolean degroup = false;

	/**
	 * Instantiates a new <code>OrthogonalLayouter</code> instance.
	 */
	public OrthogonalLayouter()
	{
		labeler = new DefaultPlacementStrategy();
	}

	/** Gets spacing.*/
	public int getSpacing() { return spacing; }

	/**
	 * Sets spacing attribute, used by the pipeline and the layout options.
	 * @param spacing new spacing attribute.
	 */
	public void setSpacing(int spacing) { this.spacing = spacing; }

	/**Returns compact attribute.*/
	public boolean isCompact() { return compact; }

	/**
	 * Sets compact attribute.
	 * @param compact <code>true</code> to use the compact configuration;
	 * <code>false</code> otherwise.
	 */
	public void setCompact(boolean compact) {	this.compact = compact; }

	/**
	 * Sets the minimum spacing between overlapping
	 * subgraph edges along horizontal direction.
	 * @param minSpacingX minimum spacing between subgraph edges along x.
	 */
	public void setMinSpacingX(short minSpacingX)
	{
		this.minSpacingX = minSpacingX;
	}

	/**Returns horizontal subgraph edge spacing.*/
	public short getMinSpacingX()
	{
		return minSpacingX;
	}

	/**Returns vertical subgraph edge spacing.*/
	public short getMinSpacingY()
	{
		return minSpacingY;
	}

	/**Sets vertical subgraph edge spacing.*/
	public void setMinSpacingY(short minSpacingY)
	{
		this.minSpacingY = minSpacingY;
	}

	/**Returns horizontal port offset.*/
	public short getPortOffsetX()
	{
		return portOffsetX;
	}

	/**Sets horizontal port offset.*/
	public void setPortOffsetX(short portOffsetX)
	{
		this.portOffsetX = portOffsetX;
	}

	/**Sets vertical port offset.*/
	public void setPortOffsetY(short portOffsetY)
	{
		this.portOffsetY = portOffsetY;
	}

	/**Returns vertical port offset.*/
	public short getPortOffsetY()
	{
		return portOffsetY;
	}

	/**Sets edge spacing.*/
	public void setEdgeSpacing(short edgeSpacing)
	{
		this.edgeSpacing = edgeSpacing;
	}

	/**Returns edge spacing.*/
	public short getEdgeSpacing()
	{
		return edgeSpacing;
	}

	/**Is re-routing enabled?*/
	public boolean isReroute() { return reroute; }

	/**
	 * Sets re-route flag.
	 * @param reroute <code>true</code> to enable re-routing edges;
	 * <code>false</code> otherwise.
	 */
	public void setReroute(boolean reroute) { this.reroute = reroute; }

	/** Returns bend cost value.*/
	public int getBendCost() { return bendCost; }

	/**
	 * Sets bend cost used to adjust routing edges.
	 * @param bendCost relative edge cost.
	 */
	public void setBendCost(int bendCost) { this.bendCost = bendCost; }

	/**Gets placement strategy.*/
	public PlacementStrategy getLabeler() { return labeler; }
	/**
	 * Sets labeling procedure.
	 * @param labeler new labeling procedure.
	 */
	public void setLabeler(PlacementStrategy labeler) { this.labeler = labeler; }

	/**
	 * Enable <em>strict</em> placement mode.
	 * @param flag <code>true</code> to enable <em>strict</em> placement;
	 * <code>false</code> otherwise.
	 */
	public void setStrict(boolean flag)
	{
		this.strict = flag;
	}

	/**
	 * Enables ungrouping after layout.
	 * @param flag <code>true</code> to ungroup;
	 * <code>false</code> otherwise.
	 */
	public void setUngroup(boolean flag)
	{
		this.ungroup = flag;
	}

	/**
	 * Enables <em>de-grouping</em> in the edge labeler.
	 * @param flag <code>true</code> to enable <em>de-grouping</em>;
	 * <code>false</code> otherwise.
	 */
	public void setDegroup(boolean flag)
	{
		this.degroup = flag;
	}

	/**
	 * Returns true if the core can handle <code>graph</code>.
	 * @param graph input graph.
	 * @return true if core can handle graph; false otherwise.
	 */
	public boolean canLayout(app.graph.layout.Graph2 graph)
	{
		//accepts every graph
		return true;
	}

	public void doLayout(app.graph.layout.Graph2 graph)
	{
		Stopwatch watch = new Stopwatch();

		IntNodeMap priorities = graph.createNodeMap();
		graph.setDataProvider(KandinskyOptions.PRIORITY_KEY, priorities);

		for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next())
		{
			// Every node gets priority 5. The map is stored under PRIORITY_KEY before grouping
			// reads it.
			priorities.setInt(nodes.node(), 5);
		}

		GroupingManager grouping = new GroupingManager();
		// compact both enables grouping and selects the ToolContext/KandinskyLabeler branch below.
		grouping.setGroupingEnabled(compact);

		sourceMap = graph.getDataProvider(EdgeGroupKeys.SOURCE_GROUP_KEY);
		targetMap = graph.getDataProvider(EdgeGroupKeys.TARGET_GROUP_KEY);

		// dummyNodes is filled by group, shared by the embedder, the labeler and ungroup, and
		// disposed at the end of the method.
		IntNodeMap dummyNodes = graph.createNodeMap();
		grouping.group(graph, dummyNodes, sourceMap, targetMap, priorities);

		//--- configures Kandinsky Layout Algorithm

		LayoutPipeline pipeline = new LayoutPipeline();
		pipeline.setGridSize(spacing);

		EdgeMap edgeFlags = graph.createEdgeMap();

		Phase stage;
		LabelingStage labelingStage;

		//	Labeler is different depending on compaction.
		EdgeMap labelFlags = null;
		EdgeIntMap sides = null;
		EdgeMap separableEdges = null;
		EdgeMap edgeMarks = null;

		// In compact mode one label-flag map is shared by the tool stage and the labeler. The
		// labeler uses a maximum length of 100 and a gap of 20.
		if (compact)
		{
			labelFlags = graph.createEdgeMap();

			ToolContext tool = new ToolContext();
			tool.setEnabled(true);
			tool.setEdgeMap(labelFlags);

			stage = tool;

			KandinskyLabeler kandinsky = new KandinskyLabeler();
			kandinsky.setFlags(labelFlags);
			kandinsky.setMaxLength(100);
			kandinsky.setGap(20);
			labelingStage = kandinsky;
		}
		else
		{
			sides = new EdgeIntMap(graph);
			separableEdges = graph.createEdgeMap();
			edgeMarks = graph.createEdgeMap();

			// sides, separableEdges and edgeMarks must be filled before the embedder and labeler are
			// configured. Both receive the same map instances.
			grouping.computeEdgeFlags(graph, sides, separableEdges, dummyNodes, edgeMarks);

			PlanarEmbedder embedder = new PlanarEmbedder();
			embedder.setEdgeSides(sides);
			embedder.setSeparableEdges(separableEdges);
			embedder.setRandomized(true);
			embedder.setDummyNodes(dummyNodes);

			embedder.setEdgeFlags(edgeFlags);
			embedder.setEdgeMarks(edgeMarks);

			embedder.setRerouteEnabled(reroute);
			embedder.setDummySize(grouping.getDummySize());
			// bendCost is passed as the reroute iteration count, 50 by default.
			embedder.setRerouteIterations(bendCost);

			stage = embedder;

			OrthogonalEdgeLabeler edgeLabeler = new OrthogonalEdgeLabeler();

			edgeLabeler.setDegroup(degroup);
			edgeLabeler.setEdgeRoles(sides);
			edgeLabeler.setStartLabelFlags(separableEdges);
			// This cast requires the map returned by createEdgeMap to implement BoolDataProvider.
			edgeLabeler.setEdgeFlags((BoolDataProvider)edgeFlags);
			edgeLabeler.setDummyNodes(dummyNodes);
			edgeLabeler.setExcludedFlags(edgeMarks);
			edgeLabeler.setDummySize(grouping.getDummySize());
			edgeLabeler.setPlacer(labeler);

			labelingStage = edgeLabeler;
		}

		KandinskyOptions options = new KandinskyOptions();
		options.setStrict(strict);
		options.setSpacing(getSpacing());
		options.setMinGap(minSpacingY);
		options.setPortGap(portOffsetY);
		options.setEdgeGap(edgeSpacing);
		options.setEnabled(true);

		pipeline.addStage(stage);
		pipeline.addStage(labelingStage);
		pipeline.addStage(options);
		pipeline.addStage(new KandinskyPhase());
		// Labels are handled only when the graph provides a LABELS map.
		pipeline.setLabeled(graph.getDataProvider(GraphKeys.EDGE_LABEL_LAYOUT_KEY) != null);
		// finish runs after all four stages are added and before apply.
		pipeline.finish();
		pipeline.apply(graph);

		//-- post procesing
		if (ungroup)
			grouping.ungroup(graph, dummyNodes);

		if (compact)
		{
			graph.disposeEdgeMap(labelFlags);
		}
		else
		{
			// sides was built directly on the graph, so it is released through its own method
			// rather than disposeMap.
			sides.releaseMaps();
			graph.disposeEdgeMap(edgeFlags);
			graph.disposeEdgeMap(separableEdges);
			graph.disposeEdgeMap(edgeMarks);
		}

		graph.disposeNodeMap(dummyNodes);
		grouping.rebuildBends(graph);
	}

	/**
	 * Logs how many node and edge maps are still registered on the graph. After layout, this shows
	 * whether the maps it created were disposed.
	 */
	protected void reportCounts(Graph2 graph)
	{
		DebugLog.log((Object) ("Node Map Count: " + graph.nodeMaps().length));
		DebugLog.log((Object) ("Edge Map Count: " + graph.edgeMaps().length));
	}

	public void prepare(LabelGraph g)
	{
	}

	public void finish()
	{
	}

	/**
	 * Returns core version.
	 * @return core version.
	 */
	public int getVersion()
	{
		return 0;
	}
}
