package app.layout.ordering;

import app.graph.algo.GraphComponents;
import app.layout.planar.GraphContext;
import app.graph.layout.stage.Stage;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.Graph2;
import orthogonal.cluster.tree.ClusterTree;

/**
 * Layout stage that computes the pending subgraph edges
 * and distributes them.
 */
public class LayoutStage implements Stage
{
	private Graph2 graph;
	private ClusterTree tree;

	private GraphContext filter;
	private Mapper context;
	private EdgeList pending;
	/**
	 * setAlgorithm does not check its value. An unknown value fails only when layout creates the
	 * calculator.
	 */
	private int algorithm = ALGORITHM_DEFAULT;
	private boolean enabled = true;
	private boolean checked = false;

	/**Default subgraph algorithm.*/
	public static final int ALGORITHM_DEFAULT = 0;
	/**Alternate subgraph algorithm.*/
	public static final int ALGORITHM_ALTERNATE = 1;

	/**
	 * Initializes a<code>LayoutStage</code> instance.
	 * @param context context instance.
	 */
	public LayoutStage(Mapper context)
	{
		init(context);
	}

	/**
	 * Does nothing. To rebind the stage to another context's graph and tree, call init instead.
	 */
	public void reset()
	{
	}

	/**
	 * Initializes a<code>LayoutStage</code> instance.
	 * @param context instance of context.
	 */
	public void init(Mapper context)
	{
		this.context = context;
		this.graph = this.context.getGraph();
		this.tree = this.context.getTree();
	}

	/**
	 * Sets graph filter.
	 * @param filter filter to use.
	 */
	public void setFilter(GraphContext filter)
	{
		this.filter = filter;
	}

	/**
	 * Gets context.
	 */
	public Mapper getContext()
	{
		return context;
	}

	/**
	 * Sets the subgraph algorithm.
	 * @param algorithm either <code>ALGORITHM_DEFAULT</code> or
	 * <code>ALGORITHM_ALTERNATE</code>.
	 */
	public void setAlgorithm(int algorithm)
	{
		this.algorithm = algorithm;
	}

	/**Gets subgraph algorithm.*/
	public int getAlgorithm()
	{
		return algorithm;
	}

	/**
	 * Sets enabled state.
	 * @param enabled <code>true</code> to enable;
	 * <code>false</code> otherwise.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**Returns enabled state.*/
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Sets checked state.
	 * @param checked <code>true</code> to adjust groups after distribution;
	 * <code>false</code> otherwise.
	 */
	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}

	/**Returns checked state.*/
	public boolean isChecked()
	{
		return checked;
	}

	/**Collects the edges of all edge groups with more than one edge.*/
	private EdgeList collectGroups()
	{
		EdgeList result = new EdgeList();
		EdgeList []groups = GraphComponents.edgeGroups(graph);
		for (int i = 0; i < groups.length; i++)
		{
			EdgeList group = groups[i];
			// Only groups of two or more edges contribute their edges to the result.
			if (group.size() > 1)
			{
				result.transferFrom(group);
			}
		}

		return result;
	}

	/**Creates a subgraph algorithm instance based on <code>algorithm</code>
	 * state.*/
	private PenaltyCalculator createSubgraphAlgorithm()
	{
		switch (algorithm)
		{
			case ALGORITHM_DEFAULT:
				return new LabelAssigner();

			case ALGORITHM_ALTERNATE:
				return new AlternatePenalty();

			default:
				throw new RuntimeException("Bad subgraph algorithm!");
		}
	}

	public void layout()
	{
		context.attach(filter);

		// Candidates are collected before the calculator runs and before refine can change the
		// graph's edges. GroupAdjuster therefore sees the groups of the graph as it was attached.
		EdgeList candidates = collectGroups();

		PenaltyCalculator calc = createSubgraphAlgorithm();
		calc.init(context);
		pending = calc.compute();
		//if alternate algorithm
		if (algorithm == ALGORITHM_ALTERNATE)
		{
			refine(pending);
		}

		Preprocessor.prepare(context);

		//distribute
		EdgeRouter.run(context);
		// The distributor receives the pending edges computed above, or the recomputed ones if
		// refine ran.
		context.beginUpdate();
		Distributor distributor = new Distributor(context);
		distributor.setEnabled(enabled);
		distributor.setEdges(pending);
		distributor.distribute();

		if (checked)
		{
			GroupAdjuster adjuster = new GroupAdjuster(context);
			adjuster.adjust(candidates);
		}

		context.endUpdate();
	}

	/**refines the set of pending edges.*/
	private void refine(EdgeList edges)
	{
		context.beginUpdate();

		//nothing to refine
		if (EdgeSetComparer.isEqual(graph, tree))
		{
			context.endUpdate();
			return;
		}

		Edge2 []all = graph.edgeArray();
		for (int i = 0; i < all.length; i++)
		{
			Edge2 edge = all[i];

			// Fixed edges leave the graph before the pending edges are inserted. The default
			// calculator then runs on the resulting graph.
			if (context.isFixed(edge))
				graph.removeEdge(edge);
		}

		//insert the pending edges
		EdgeCursor cursor = pending.cursor();
		while (cursor.ok())
		{
			graph.insertEdge(cursor.edge());

			cursor.next();
		}

		pending = null;

		//recalculate
		int saved = algorithm;
		setAlgorithm(ALGORITHM_DEFAULT);

		//pending edges are recalculated with the default algorithm
		PenaltyCalculator calc = createSubgraphAlgorithm();
		setAlgorithm(saved);
		calc.init(context);
		pending = calc.compute();

		context.endUpdate();
	}
}
