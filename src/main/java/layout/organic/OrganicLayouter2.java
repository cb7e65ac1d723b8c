package layout.organic;

import app.graph.layout.AbstractLayouter;
import app.graph.layout.Bounds;
import app.graph.layout.ComponentLayouter;
import app.graph.layout.Graph2;
import app.layout.grouping.EdgeReinsertingLayouter;
import app.layout.grouping.GraphTester;
import app.layout.grouping.GroupNodeLayouter;
import app.layout.grouping.InsetsBoundsCalculator;
import app.layout.grouping.NodeBoundsCalculator;
import layout.force.CompactionStep;
import layout.force.EdgeForce;
import layout.force.ForceLayout;
import layout.force.ForceModel;
import layout.force.ForceParameters;
import layout.force.GroupPlacementStrategy;
import layout.force.LayoutCallback;
import layout.force.LayoutContext;
import layout.force.OrganicLayoutPipeline;
import layout.force.OrganicParameters;
import app.graph.model.BoolDataProvider;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.graph.util.ArrayFactory;
import app.util.DefaultMap;
import app.util.RandomSource;

import java.awt.geom.Rectangle2D;

/**
 * Organic layouter that runs an initial placement, a time-limited force-directed refinement and a
 * final node separation step. The share of the {@link #getMaxDuration() maximum duration} that is
 * spent is controlled by the {@link #getRatio() ratio}.
 */
public class OrganicLayouter2 extends AbstractLayouter {

  //==========================================================================
  //constants
  //==========================================================================

  /**
   * Value for {@link #setGroupNodeMode(byte) groupNodeMode}.
   */
  public static final byte MODE_OFF = (byte) 0;

  /**
   * Value for {@link #setGroupNodeMode(byte) groupNodeMode}.
   */
  public static final byte MODE_AUTO = (byte) 2;

  /**
   * Value for {@link #setGroupNodeMode(byte) groupNodeMode}.
   */
  public static final byte MODE_ON = (byte) 1;

  /**
   * The key of the data provider that tells which nodes belong to the subset to be laid out.
   */
  public static final Object SUBSET_KEY = OrganicLayouter.SPHERE_OF_ACTION_NODES_KEY;

  /**
   * Key of the data provider that assigns one of the group node mode values to group nodes.
   */
  public static final Object GROUP_NODE_MODE_KEY =
      "y.layout.organic.SmartOrganicLayouter.GROUP_NODE_MODE_DATA";

  /**
   * Group node mode value for group nodes that are laid out normally. Group nodes without a value
   * are treated the same way.
   */
  public static final Object NORMAL_MODE_VALUE = "GROUP_NODE_MODE_NORMAL";

  /**
   * Constant group node mode value for group nodes whose current bounds are kept.
   */
  public static final Object FIX_BOUNDS_MODE_VALUE = "GROUP_NODE_MODE_FIX_BOUNDS";

  /**
   * Constant group node mode value for group nodes whose children are fixed.
   */
  public static final Object FIX_CONTENTS_MODE_VALUE = "GROUP_NODE_MODE_FIX_CONTENTS";

  /**
   * Alias of {@link OrganicLayouter#EDGE_LENGTH_KEY}.
   */
  public static final Object ROOT_GROUP_KEY = OrganicLayouter.EDGE_LENGTH_KEY;

  //==========================================================================
  //fields
  //==========================================================================

  /**
   * Time at which the current layout run started.
   */
  private long startTime;

  /**
   * The share of the maximum duration to be used.
   */
  private double ratio = 0.6;

  /**
   * The maximum duration in milliseconds.
   */
  private long maxDuration = 30000;

  /**
   * The group node mode.
   */
  private byte groupNodeMode = MODE_OFF;

  /**
   * Compactness within [0,1].
   */
  private double compactness = 0.5;

  /**
   * The desired edge length.
   */
  private double edgeLength = 40.0;

  /**
   * The desired node spacing, initially the edge length.
   */
  private double nodeSpacing = edgeLength;

  /**
   * Passed to the initial layouter and to the content layouter.
   */
  private boolean randomized;

  /**
   * Whether the layout runs are to be reproducible.
   */
  private boolean deterministic;

  /**
   * Ratio below which the force-directed refinement is skipped.
   */
  private static final double RATIO_THRESHOLD = 0.1d;

  /**
   * Minimal distance used by the final node separation step.
   */
  private double spacing;

  /**
   * Whether the final node separation step is skipped.
   */
  private boolean fixed;

  /**
   * The utility that finds the node bounds.
   */
  private NodeBoundsCalculator nodeBoundsProvider = new InsetsBoundsCalculator();

  /**
   * The grouping policy of this organic layouter.
   */
  private OutputRestriction groupingPolicy = OutputRestriction.NONE;

  /**
   * Whether the compound mode is active.
   */
  private boolean compoundMode;

  /**
   * Placement state of the current run, set up by
   * {@link #prepareGroupNodeState(Graph2)} from the group node modes:
   * <ul type="disc">
   * <li>{@link #STATE_IDLE}: no group nodes with a fixed mode.</li>
   * <li>{@link #STATE_FIXED_CONTENTS}: group nodes whose contents are fixed.</li>
   * <li>{@link #STATE_FIXED_BOUNDS}: group nodes whose bounds are fixed.</li>
   * </ul>
   */
  private short placementState = STATE_IDLE;

  private static final short STATE_IDLE = 1;

  private static final short STATE_FIXED_CONTENTS = 2;

  private static final short STATE_FIXED_BOUNDS = 3;

  /**
   * Whether {@link #doLayout(Graph2)} configures the component layouter for group nodes.
   */
  private boolean useSubgraphs;

  /**
   * Whether a layout run of this layouter has completed.
   */
  private boolean initialized;

  //==========================================================================
  //implementation of constructor and methods
  //==========================================================================

  /**
   * Creates a new instance.
   */
  public OrganicLayouter2() {
    // The component stage is switched off before grouping is enabled on the component layouter.
    setComponentLayouterEnabled(false);

    getComponentLayouter().setGroupingEnabled(true);
  }

  /**
   * Gets the utility that finds the node bounds.
   *
   * @return the utility that finds the node bounds.
   */
  public NodeBoundsCalculator getNodeBoundsProvider() {
    return nodeBoundsProvider;
  }

  public boolean isUseSubgraphs() {
    return useSubgraphs;
  }

  public void setUseSubgraphs(boolean b) {
    this.useSubgraphs = b;
  }

  /**
   * Sets the utility that finds the node bounds.
   *
   * @param nbc the utility that finds the node bounds.
   */
  public void setNodeBoundsProvider(final NodeBoundsCalculator nbc) {
    if (nbc == null) {
      throw new NullPointerException();
    }
    nodeBoundsProvider = nbc;
  }

  /**
   * In compound mode the force-directed refinement is always used, with stronger spring length
   * and an additional compaction step.
   *
   * @return whether compound mode is active.
   */
  public boolean isCompoundMode() {
    return compoundMode;
  }

  public void setCompoundMode(final boolean b) {
    compoundMode = b;
  }

  /**
   * Sets up the layout style of the component layouter and, if present, the component ids of the
   * nodes outside the subset.
   *
   * @param graph       the graph
   * @param layouter    the layouter to feed
   */
  protected void applyGroupNodeMode(final Graph2 graph, final ComponentLayouter layouter) {
    // Bit 32 is set whenever a group node mode is active; bit 64 is added only when the final
    // separation step runs, so a fixed layouter gets 32 and an unfixed one 96.
    if (groupNodeMode != MODE_OFF) {
      layouter.setLayoutStyle((byte) (32 + (fixed ? 0 : 64)));
      if (!fixed) {
        // The separation spacing is handed on only when separation actually runs.
        layouter.setSpacing(getSpacing());
      }

      // nodes outside the subset get the "nonfixed" component id
      final BoolDataProvider subsetDataProvider = graph.getDataProvider(SUBSET_KEY);
      if (subsetDataProvider != null) {
        // The provider stays on the graph until clearGroupNodeData removes it; doLayout does this
        // in its finally block.
        graph.setDataProvider(ComponentLayouter.givenComponentIdKey, new DefaultMap() {
          @Override
          public Object get(final Object node) {
            // Subset nodes map to null, so only nodes outside the subset share the single
            // "nonfixed" id.
            return (subsetDataProvider.getBool(node) ? null : "nonfixed");
          }
        });
      }
    } else {
      // With the mode off, only bit 32 is cleared and any other style bits are kept.
      layouter.setLayoutStyle((byte) (layouter.getLayoutStyle() & ~0x20));
    }
  }

  /**
   * Configures the component layouter if {@link #isUseSubgraphs()} is set, runs the layout and
   * always clears that configuration afterwards.
   */
  public void doLayout(Graph2 graph) {
    ComponentLayouter l = null;
    if (useSubgraphs) {
      // The component layouter is configured only when useSubgraphs is set.
      l = getComponentLayouter();
      applyGroupNodeMode(graph, l);
    }
    try {
      super.doLayout(graph);
    } finally {
      // l is null when useSubgraphs is false, and then nothing was configured and nothing is
      // cleared.
      if (l != null) {
        clearGroupNodeData(graph, l);
      }
    }
  }

  /**
   * Removes the component id data provider from the graph.
   *
   * @param graph graph to which the configuration is applied
   * @param l     the configured component layouter
   */
  protected void clearGroupNodeData(Graph2 graph, ComponentLayouter l) {
    graph.removeDataProvider(ComponentLayouter.givenComponentIdKey);
  }

  public boolean canLayoutCore(Graph2 grph) {
    return grph != null;
  }

  public void doLayoutCore(final Graph2 graph) {
    // This must run before the phases, because every phase reads placementState and the providers
    // it adds.
    prepareGroupNodeState(graph);

    // The time budget starts after the group node state is prepared, so that work is not counted
    // against maxDuration.
    markStartTime();

    final boolean isTree = !GraphTester.isGrouped(graph);

    // -- initial layout (Phase 1)

    final InitialLayouter initial = createInitialLayouter();
    if (initial != null) {
      // Initial placement runs only for trees or when no group node has fixed bounds or contents;
      // otherwise fixed placements would be overwritten.
      if (isTree || placementState == STATE_IDLE) {
        configureInitialLayouter(initial);
        initial.doLayout(graph);
        if (!isTree) {
          new GroupNodeLayouter(null,
              new CenteredBoundsProvider(getNodeBoundsProvider())).doLayout(graph);
        }
      }
    }

    // -- force-directed refinement (Phase 2)

    if (!isTimeExpired() && ratio > RATIO_THRESHOLD) {
      // In STATE_FIXED_BOUNDS the pipeline is always chosen, because only the pipeline adds the
      // GroupPlacementStrategy step.
      if (usesGroupingLayout()) {
        OrganicLayoutPipeline pipeline = createOrganicLayouter(graph);
        if (pipeline != null) {
          groupingPolicy.applyToGraph(this, graph);
          pipeline.doLayout(graph);
          if (!isTree) {
            // Group nodes with fixed bounds are sized to cover both their content and their
            // current bounds.
            if (placementState == STATE_FIXED_BOUNDS) {
              final GroupBoundsProvider bp =
                  new GroupBoundsProvider(getNodeBoundsProvider(), GroupPlacementStrategy.FIXED_BOUNDS_KEY);
              new GroupNodeLayouter(null,
                  new CenteredBoundsProvider(bp)).doLayout(graph);
            } else {
              new GroupNodeLayouter(null,
                  new CenteredBoundsProvider(getNodeBoundsProvider())).doLayout(graph);
            }
          }
          // Resets what applyToGraph set up; the two calls must stay paired around the pipeline
          // run.
          groupingPolicy.resetGraph(this, graph);
        }
      } else {
        OrganicLayouter groupLayouter = createContentLayouter();
        if (groupLayouter != null) {
          configureGroupLayouter(groupLayouter);
          groupLayouter.doLayout(graph);
        }
      }
    }

    // -- node separation (Phase 3)
    if (!fixed) {
      if (groupNodeMode != MODE_OFF) {
        // nodes outside the subset are marked as fixed
        final BoolDataProvider subsetProvider = graph.getDataProvider(SUBSET_KEY);
        if (subsetProvider != null) {
          // This provider must be removed again at the end of this phase, which the check before
          // removeDataProvider below does.
          graph.setDataProvider(LayoutAlgorithm.fixedNodeKey, new DefaultMap() {
            public boolean getBool(final Object obj) {
              return (!subsetProvider.getBool(obj));
            }
          });
        }
      }

      if (!isTree) {
        LayoutAlgorithm shuffler = new LayoutAlgorithm();
        if (groupNodeMode != MODE_OFF) {
          shuffler.setMultiPass(false);
        }
        shuffler.setMode(LayoutAlgorithm.MODE_ADAPTIVE);
        shuffler.setMinimalDistance(spacing);
        shuffler.setCompact(false);

        if (usesGroupingLayout() && placementState == STATE_FIXED_BOUNDS) {
          GroupBoundsProvider bounds =
              new GroupBoundsProvider(getNodeBoundsProvider(), GroupPlacementStrategy.FIXED_BOUNDS_KEY);
          new GroupNodeLayouter(shuffler,
              new CenteredBoundsProvider(bounds)).doLayout(graph);
        } else {
          new GroupNodeLayouter(shuffler,
              new CenteredBoundsProvider(getNodeBoundsProvider())).doLayout(graph);
        }
      } else {
        // Trees in the off mode are separated in place, with spacing as the minimal distance.
        if (groupNodeMode == MODE_OFF) {
          // a fixed seed keeps deterministic runs reproducible
          RandomSource rnd = deterministic ? new RandomSource(42L) : new RandomSource();
          new RandomPlacer(rnd, spacing).doLayout(graph);
        } else {
          LayoutAlgorithm shuffler = new LayoutAlgorithm();
          shuffler.setMultiPass(false);
          shuffler.setMode(LayoutAlgorithm.MODE_ADAPTIVE);
          shuffler.setMinimalDistance(spacing);
          shuffler.setCompact(false);
          shuffler.doLayout(graph);
        }
      }
      if (groupNodeMode != MODE_OFF) {
        graph.removeDataProvider(LayoutAlgorithm.fixedNodeKey);
      }
    }

    // Removes the providers added by prepareGroupNodeState, so the graph leaves this method with
    // the data providers it came in with.
    resetPlacementState(graph);
    initialized = true;
  }

  /**
   * Returns whether a layout run of this layouter has completed.
   */
  public boolean isInitialized() {
    return initialized;
  }

  /**
   * Removes the data providers added by {@link #prepareGroupNodeState(Graph2)} and switches back
   * to the idle state.
   *
   * @param graph the graph to be modified.
   */
  private void resetPlacementState(final Graph2 graph) {
    switch (placementState) {
      case STATE_FIXED_CONTENTS:
        graph.removeDataProvider(OrganicLayouter.FIXED_GROUP_NODES_KEY);
        break;
      case STATE_FIXED_BOUNDS:
        graph.removeDataProvider(GroupPlacementStrategy.FIXED_BOUNDS_KEY);
      // STATE_FIXED_BOUNDS falls through to this break; the idle state has no provider to remove.
      case STATE_IDLE:
        break;
    }
    placementState = STATE_IDLE;
  }

  /**
   * Determines the placement state from the group node modes and adds the data providers that
   * mark the group nodes with fixed bounds or, if there are none, the group nodes with fixed
   * contents. Nodes without a subset value count as part of the subset.
   * The state is reset by {@link #resetPlacementState(Graph2)}.
   *
   * @param graph the graph to be modified.
   */
  private void prepareGroupNodeState(Graph2 graph) {
    // The state starts idle, so trees, and graphs with neither a subset nor a mode provider, never
    // get a fixed state.
    placementState = STATE_IDLE;

    BoolDataProvider subset = graph.getDataProvider(SUBSET_KEY);
    BoolDataProvider groups = graph.getDataProvider(GROUP_NODE_MODE_KEY);
    if ((groups != null || subset != null) && GraphTester.isGrouped(graph)) {
      GraphTester tester = new GraphTester(graph);
      try {
        int fixedBounds = 0;
        int fixedContents = 0;
        for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
          Node2 node = nodes.node();
          if (tester.isGroupNode(node)) {
            // Subset membership counts only when a group node mode is set; otherwise every node is
            // treated as inside the subset.
            boolean sub = (groupNodeMode != MODE_OFF && subset != null)
                ? subset.getBool(node) : true;
            Object value = (groups != null) ? groups.get(node) : null;
            // Mode values are compared by reference, so providers must return these very constant
            // objects.
            value = (value == null) ? NORMAL_MODE_VALUE : value;
            if (value == FIX_CONTENTS_MODE_VALUE && sub) {
              fixedContents++;
            }
            // fixed bounds take priority over fixed contents
            if (value == FIX_BOUNDS_MODE_VALUE) {
              // Fixed bounds are counted whether or not the node is in the subset.
              fixedBounds++;
            }
          }
        }
        // If any group node has fixed bounds, fixed-contents nodes are not marked in this run.
        if (fixedBounds > 0) {
          IntNodeMap depot = graph.createNodeMap();
          placementState = STATE_FIXED_BOUNDS;
          for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
            Node2 node = nodes.node();
            if (tester.isGroupNode(node)) {
              // groups is non-null here, because fixedBounds can only grow when groups returned a
              // value.
              if (groups.get(node) == FIX_BOUNDS_MODE_VALUE) {
                depot.set(node, true);
              }
            }
          }
          graph.setDataProvider(GroupPlacementStrategy.FIXED_BOUNDS_KEY, depot);
        } else {
          // fixedContents can only be positive if groups is non-null, so groups.get below is always
          // called on a provider.
          if (fixedContents > 0) {
            placementState = STATE_FIXED_CONTENTS;
            IntNodeMap depot = graph.createNodeMap();
            for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
              Node2 node = nodes.node();
              if (tester.isGroupNode(node)) {
                boolean sub = (groupNodeMode != MODE_OFF && subset != null)
                    ? subset.getBool(node) : true;
                if (sub && groups.get(node) == FIX_CONTENTS_MODE_VALUE) {
                  depot.set(node, true);
                }
              }
            }
            graph.setDataProvider(OrganicLayouter.FIXED_GROUP_NODES_KEY, depot);
          }
        }
      } finally {
        // The tester is released even if marking fails.
        tester.dispose();
      }
    }
  }

  private boolean usesGroupingLayout() {
    return (groupingPolicy != OutputRestriction.NONE) || compoundMode ||
        placementState == STATE_FIXED_BOUNDS;
  }

  /**
   * Creates the compaction step used in compound mode.
   *
   * @return the compaction step.
   */
  private CompactionStep createCompactionStep() {
    ForceParameters fp = new ForceParameters();
    fp.setEnabled(true);
    fp.setNodeSpacing(nodeSpacing);
    // The threshold given here is replaced by the force model's threshold in
    // createOrganicLayouter.
    CompactionStep esl = new CompactionStep(fp, CompactionStep.DEFAULT_MODE, 0.0d, 50);
    esl.setMode(CompactionStep.DEFAULT_MODE);
    esl.setThreshold(0.0d);
    return esl;
  }

  /**
   * Sets up the force-directed layout pipeline.
   *
   * @return the configured pipeline
   */
  private OrganicLayoutPipeline createOrganicLayouter(final Graph2 graph) {

    OrganicLayoutPipeline pipeline = new OrganicLayoutPipeline(false);
    pipeline.reset();

    if (groupNodeMode != MODE_OFF) {
      pipeline.setCallback(new LayoutCallback() {
        public void onPrepare(final LayoutContext ctx, final ForceLayout flt) {
          Graph2 g = flt.getGraph();
          BoolDataProvider subset = g.getDataProvider(SUBSET_KEY);
          if (subset != null) {
            // nodes outside the subset get a mass of 1
            for (NodeCursor nodes = g.nodes(); nodes.ok(); nodes.next()) {
              Node2 v = nodes.node();
              if (!subset.getBool(v)) {
                flt.getNodeLayout(v).setMass(1.0d);
              }
            }
          }
        }
      });
    }

    ForceModel forceModel;
    // Tree graphs use the plain ForceModel and never get the group placement step, even in
    // STATE_FIXED_BOUNDS.
    if (!GraphTester.isGrouped(graph)) {
      forceModel = new ForceModel();
    } else {
      forceModel = new EdgeForce();
      if (placementState == STATE_FIXED_BOUNDS) {
        // This step is added before the force model, so it comes first in the pipeline.
        pipeline.add(new GroupPlacementStrategy());
      }
    }

    forceModel.setCompactness(compactness);
    pipeline.add(forceModel);
    pipeline.setIdealLength(getEdgeLength());
    pipeline.setMinDistance(getEdgeLength());
    pipeline.setDeterministic(deterministic);

    OrganicParameters param = ((OrganicParameters) pipeline.getParameters());
    // With the defaults, 30000 ms * 0.6 * 0.8 gives 14400 ms.
    param.setTimeLimit((long) (maxDuration * ratio * 0.8d));
    final double f = ratio;
    // higher ratios weaken repulsion and attraction
    if (compoundMode) {
      // With the ratio 0.6 this gives repulsion 0.258 and attraction 0.126; at ratio 1 they drop
      // to 0.03 and 0.01, and they stay positive across [0,1].
      param.setRepulsionFactor(0.6d - 0.57d * f);
      param.setAttractionFactor(0.3d - 0.29d * f);
      // The spring length is multiplied after the compactness is set, so it scales whatever length
      // the model holds at this point.
      forceModel.setSpringLength(forceModel.getSpringLength() * 10);
    } else {
      // With the ratio 0.6 this gives repulsion 0.249 and attraction 0.123; at ratio 1 they are
      // 0.015 and 0.005.
      param.setRepulsionFactor(0.6d - 0.585d * f);
      param.setAttractionFactor(0.3d - 0.295d * f);
    }

    // The policy is applied after the force parameters, so it sees the steps and parameters set so
    // far.
    groupingPolicy.apply(pipeline);

    if (compoundMode) {
      final CompactionStep esl = createCompactionStep();
      esl.setThreshold(forceModel.getThreshold());
      pipeline.add(esl);
    }
    return pipeline;
  }

  private void markStartTime() {
    startTime = System.currentTimeMillis();
  }

  private boolean isTimeExpired() {
    // The check is strict, so a maxDuration of 0 counts as expired only once at least one
    // millisecond has passed.
    return System.currentTimeMillis() - startTime > maxDuration;
  }

  /**
   * Creates the initial layouter.
   *
   * @return the layouter, <code>null</code> if the group node mode is not off
   */
  private InitialLayouter createInitialLayouter() {

    if (groupNodeMode != MODE_OFF) {
      return null;
    }

    InitialLayouter ol = new InitialLayouter();
    ol.setDeterministic(deterministic);
    return ol;
  }

  /**
   * Creates the layouter used when no grouping layout is needed.
   *
   * @return the layouter
   */
  private OrganicLayouter createContentLayouter() {
    return new OrganicLayouter();
  }

  private void configureInitialLayouter(final InitialLayouter ol) {

    ol.reset();
    if (!isInitialized()) {
      ol.setFixedRoot(true);
    }

    final EdgeReinsertingLayouter el = new EdgeReinsertingLayouter();
    ol.setEdgeReinserter(el);

    // A ratio of exactly 0 disables the initial layouter.
    ol.setEnabled(ratio > 0d);
    // The edge length is truncated to an int, so 40.9 becomes 40.
    ol.setEdgeLength((int) edgeLength);
    ol.setDeterministic(deterministic);
    ol.setRandomized(randomized);
    if (ratio > RATIO_THRESHOLD) {
      // With the ratio 0.6 the minimum distance is 2 + 4 = 6 and the maximum is 8 + 13 = 21.
      ol.setMinDistance(2 + (int) (ratio * 8.d));
      ol.setMaxDistance(8 + (int) (ratio * 22.d));
      ol.setIterations(15);
    } else {
      // Here the ratio is scaled by the threshold: 0.05 gives a minimum of 2 + 14 = 16 and a
      // maximum of 25 + 46 = 71, and 0.1 gives 30 and 117.
      ol.setMinDistance(2 + (int) (28.d * ratio / RATIO_THRESHOLD));
      ol.setMaxDistance(25 + (int) (92.d * ratio / RATIO_THRESHOLD));
      ol.setIterations(15);
    }
  }

  private void configureGroupLayouter(final OrganicLayouter ol) {
    ol.reset();
    ol.setIdealEdgeLength((int) edgeLength);
    ol.setInitialPlacement((byte) 2);
    ol.setGroupingMode((byte) 0);
    ol.setCompactGroups(false);
    ol.setDeterministic(deterministic);
    // This call comes after setGroupingMode((byte) 0), so the group node mode is the value that
    // takes effect.
    ol.setGroupingMode(groupNodeMode);
    // higher compactness means stronger gravity, attraction, repulsion and springs
    if (compactness == 0.0d) {
      ol.setCenterGravity(0.0d);
      ol.setAttraction(0);
      ol.setRepulsion(0);
      ol.setGroupNodeCompactness(0.0d);
    } else if (compactness < 0.2d) {
      ol.setCenterGravity(0.0);
      ol.setAttraction(1);
      ol.setRepulsion(0);
      ol.setGroupNodeCompactness(0.1);
    } else if (compactness < 0.4d) {
      ol.setCenterGravity(0.0);
      ol.setAttraction(1);
      ol.setRepulsion(1);
      ol.setGroupNodeCompactness(0.2);
    } else if (compactness < 0.5d) {
      ol.setCenterGravity(0.0d);
      ol.setAttraction(1);
      ol.setRepulsion(1);
      ol.setGroupNodeCompactness(0.3d);
    } else if (compactness < 0.6d) {
      ol.setCenterGravity(0.0d);
      ol.setAttraction(2);
      ol.setRepulsion(1);
      ol.setGroupNodeCompactness(0.4d);
    } else if (compactness < 0.7d) {
      ol.setCenterGravity(0.0d);
      ol.setAttraction(2);
      ol.setRepulsion(2);
      ol.setGroupNodeCompactness(0.8d);
    } else if (compactness < 0.8d) {
      ol.setCenterGravity(0.1d);
      ol.setAttraction(2);
      ol.setRepulsion(2);
      ol.setGroupNodeCompactness(1d);
    } else if (compactness < 0.9d) {
      ol.setCenterGravity(0.3d);
      ol.setAttraction(2);
      ol.setRepulsion(2);
      ol.setGroupNodeCompactness(1d);
    } else if (compactness < 1.0d) {
      ol.setCenterGravity(0.6d);
      ol.setAttraction(2);
      ol.setRepulsion(2);
      ol.setGroupNodeCompactness(1d);
    } else {
      ol.setCenterGravity(4d);
      ol.setAttraction(2);
      ol.setRepulsion(2);
      ol.setGroupNodeCompactness(1d);
    }
    ol.setConsiderNodeSizes(randomized);
    ol.setTimeLimit((long) (maxDuration * ratio * 0.8d));
    // A ratio of 0.6 gives a convergence threshold of 1.4 and an iteration factor of 1 + 0.36 *
    // 100 = 37.
    ol.setConvergenceThreshold(2d - ratio);
    ol.setIterationFactor(1.0 + ratio * ratio * 100d);
  }

  /**
   * Returns the share of the maximum duration to be used, within [0,1].
   */
  public double getRatio() {
    return ratio;
  }

  /**
   * Sets the share of the maximum duration to be used.
   *
   * @param ma the ratio, within [0,1]
   */
  public void setRatio(double ma) {
    // Values outside the range throw, and the current ratio is kept.
    if (ma < 0.d || ma > 1.d) {
      throw new IllegalArgumentException("Ratio must lie within [0,1]");
    }
    ratio = ma;
  }

  /**
   * Returns the maximum duration of a layout run.
   *
   * @return the maximum number of milliseconds allowed for the algorithm to run.
   * @see #getRatio()
   */
  public long getMaxDuration() {
    return maxDuration;
  }

  public void setMaxDuration(long l) {
    if (l < 0) {
      throw new IllegalArgumentException("Maximum Duration must be non negative");
    }
    maxDuration = l;
  }

  /**
   * Returns the group node mode.
   *
   * @return the group node mode.
   */
  public byte getGroupNodeMode() {
    return groupNodeMode;
  }

  public void setGroupNodeMode(final byte mode) {
    this.groupNodeMode = mode;
  }

  /**
   * The configured compactness.
   */
  public double getCompactness() {
    return compactness;
  }

  /**
   * Sets the compactness.
   *
   * @param d compactness, within [0,1]
   */
  public void setCompactness(final double d) {
    if (d < 0.d || d > 1.d) {
      throw new IllegalArgumentException("Compactness must lie within [0,1]");
    }
    compactness = d;
  }

  /**
   * Specifies the desired edge length. This defaults to 40.
   */
  public double getEdgeLength() {
    return edgeLength;
  }

  public void setEdgeLength(final double edgeLength) {
    // This does not change the node spacing, which took its initial 40 from the edge length only
    // once, when the object was created.
    this.edgeLength = edgeLength;
  }

  /**
   * Specifies the desired node spacing used by the compaction step in
   * {@link #isCompoundMode() compound mode}. This defaults to <code>40</code>.
   */
  public double getNodeSpacing() {
    return nodeSpacing;
  }

  public void setNodeSpacing(final double length) {
    this.nodeSpacing = length;
  }

  public boolean isRandomized() {
    return randomized;
  }

  public void setRandomized(final boolean b) {
    this.randomized = b;
  }

  public boolean isDeterministic() {
    return this.deterministic;
  }

  public void setDeterministic(final boolean b) {
    this.deterministic = b;
  }

  /**
   * Minimal distance used by the final node separation step.
   *
   * @return the spacing.
   */
  public double getSpacing() {
    return spacing;
  }

  public void setSpacing(final double l) {
    this.spacing = l;
  }

  /**
   * Returns whether the final node separation step is skipped.
   *
   * @return whether the final node separation step is skipped.
   */
  public boolean isFixed() {
    return fixed;
  }

  public void setFixed(final boolean b) {
    this.fixed = b;
  }

  /**
   * Sets the grouping policy. Any policy other than {@link OutputRestriction#NONE} makes the
   * layouter use the force-directed pipeline.
   *
   * @param policy the grouping policy.
   * @see #getGroupingPolicy()
   */
  public void setGroupingPolicy(final OutputRestriction policy) {
    this.groupingPolicy = policy;
  }

  /**
   * Returns the current grouping policy of this instance.
   *
   * @return the current grouping policy.
   * @see #setGroupingPolicy(OutputRestriction)
   */
  public OutputRestriction getGroupingPolicy() {
    return groupingPolicy;
  }

  /**
   * {@link app.layout.grouping.NodeBoundsCalculator NodeBoundsCalculator} that centers the bounds
   * of nodes without content on the node's center.
   */
  static final class CenteredBoundsProvider implements NodeBoundsCalculator {
    private final NodeBoundsCalculator delegate;

    /**
     * Creates a new instance.
     *
     * @param calculator the wrapped provider
     */
    public CenteredBoundsProvider(NodeBoundsCalculator calculator) {
      this.delegate = calculator;
    }

    public Rectangle2D calculateBounds(final Graph2 graph, final Node2 node, final NodeList2 content) {
      // Only nodes without content are recentred; the delegate's size is kept and its rectangle is
      // modified in place. For a center of (100,50) and a size of 30x20 this gives the frame
      // (85,40,30,20).
      if (content.isEmpty()) {
        Rectangle2D r = delegate.calculateBounds(graph, node, content);
        double cx = graph.getX(node),
            cy = graph.getY(node);
        r.setFrame(cx - r.getWidth() * 0.5d, cy - r.getHeight() * 0.5d, r.getWidth(), r.getHeight());
        return r;
      } else {
        return delegate.calculateBounds(graph, node, content);
      }
    }
  }

  /**
   * Extends the bounds of the wrapped calculator to include the node's current bounds for all
   * nodes that are not marked <code>false</code> in the data provider under the given key.
   */
  static final class GroupBoundsProvider implements NodeBoundsCalculator {
    private final NodeBoundsCalculator delegate;
    private final Object key;

    /**
     * Creates a new instance.
     *
     * @param delegate the wrapped provider
     * @param key      key of the data provider with the marked nodes - or <code>null</code>.
     */
    public GroupBoundsProvider(final NodeBoundsCalculator delegate, final Object key) {
      this.key = key;
      this.delegate = delegate;
    }

    public Rectangle2D calculateBounds(final Graph2 graph, final Node2 node, final NodeList2 content) {
      // When the key is null or no provider is present, every node is extended by its current
      // bounds.
      if (key != null && graph.getDataProvider(key) != null) {
        if (!graph.getDataProvider(key).getBool(node)) {
          return delegate.calculateBounds(graph, node, content);
        }
      }
      final Rectangle2D bb = delegate.calculateBounds(graph, node, content);
      final Bounds p = graph.getNodeLayout(node);

      final double x0, x1,
          y0, y1;

      // This is the union of both rectangles: content (10,10,20,20) and a node at (0,5,50,10) give
      // (0,5,50,25).
      x0 = Math.min(bb.getX(), p.getX());
      y0 = Math.min(bb.getY(), p.getY());
      x1 = Math.max(bb.getMaxX(), (p.getX() + p.getWidth()));
      y1 = Math.max(bb.getMaxY(), (p.getY() + p.getHeight()));

      bb.setFrame(x0, y0, x1 - x0, y1 - y0);

      return bb;
    }

  }

}
