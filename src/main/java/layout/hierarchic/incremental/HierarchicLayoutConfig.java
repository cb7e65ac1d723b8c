package layout.hierarchic.incremental;

import app.graph.layout.AbstractLayouter;
import app.graph.layout.Base;
import app.graph.layout.Graph2;
import app.graph.layout.LabelLayoutTranslator;
import layout.hierarchic.LayoutKeys;
import app.graph.layout.PortConstraint;
import layout.crossing.CoordinateAssigner;
import layout.crossing.CoordinateStage;
import layout.crossing.CoreLayouter;
import layout.crossing.EdgeRouter;
import layout.crossing.HierarchyLayout;
import layout.crossing.LayerAssignmentStrategy;
import layout.crossing.LayerAssigner;
import layout.crossing.LayoutSpec;
import layout.crossing.LayoutStage2;
import layout.crossing.LayoutStages;
import layout.crossing.PortConstraintSpec;
import layout.hierarchic.incremental.crossing.PortOptimizer;
import layout.crossing.Sequencer;
import layout.crossing.StrategyChain;
import app.graph.model.BoolDataProvider;
import app.layout.grouping.NodeBoundsCalculator;
import app.util.DefaultMap;
import app.graph.util.DataProviders;

/**
 * Hierarchic layouter that configures and runs a {@link CoreLayouter}.
 */
public class HierarchicLayoutConfig extends AbstractLayouter {

    // Static

    /**
     * Layer sequence key of the core layouter. In recursive mode its data provider
     * is hidden from the core layouter while the layout runs.
     */
    public static final Object layerSequenceKey = CoreLayouter.LAYER_SEQUENCE_KEY;

    /**
     * Data provider key for {@link PortConstraint} instances.
     */
    public final static Object portConstraintKey = CoreLayouter.PORT_CONSTRAINT_KEY;

    /**
     * Data provider key for swim lane descriptors.
     */
    public final static Object SWIMLANE_DESCRIPTOR_DPKEY
            = "y.layout.hierarchic.incremental.HierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY";

    /**
     * Non-recursive mode: the edge layerer and the edge coordinate stage are handed to the core layouter.
     */
    public final static byte RECURSIVE_MODE_DISABLED = 0;
    /**
     * Recursive mode: the layerer and the coordinate stage are handed to the core layouter.
     * This is the default.
     */
    public final static byte RECURSIVE_MODE_ENABLED = 1;

    // constants for strategies

    public static final byte STRATEGY_TREE = 0;
    public static final byte STRATEGY_LONGEST_PATH = 1;
    public static final byte STRATEGY_TREE_ALT = 2;
    public static final byte STRATEGY_TREE_ALT2 = 3;
    public static final byte STRATEGY_RANDOM = 4;
    public static final byte STRATEGY_NONE = 5;
    public static final byte STRATEGY_DFS = 6;
    public static final byte STRATEGY_UNKNOWN = -1;

    public final static byte DEFAULT_NODE_DISTANCE = 18;

    /**
     * The initial value of {@link #getAlignment()}.
     */
    public final static byte DEFAULT_ALIGNMENT = 66;

    public final static byte DEFAULT_EDGE_ALIGNMENT = 34;

    private byte alignment = 66;
    private boolean compactionEnabled = false;
    private boolean recursiveGroupLayeringEnabled = true;

    public byte getAlignment() {
        return alignment;
    }

    public void setAlignment(byte alignment) {
        this.alignment = alignment;
    }

    /**
     * Returns whether the compaction of node layers is enabled
     */
    public boolean isCompactionEnabled() {
        return compactionEnabled;
    }

    /**
     * Sets whether the compaction of node layers is enabled
     */
    public void setCompactionEnabled(boolean enable) {
        this.compactionEnabled = enable;
    }


    public boolean isRecursiveGroupLayeringEnabled() {
        return recursiveGroupLayeringEnabled;
    }

    public void setRecursiveGroupLayeringEnabled(boolean recursiveGroupLayeringEnabled) {
        this.recursiveGroupLayeringEnabled = recursiveGroupLayeringEnabled;
    }

    private CoreLayouter coreLayouter;
    private LayerAssignmentStrategy edgeLayerer;
    private CoordinateStage edgeCoordinateStage;
    private LayerAssignmentStrategy layerer;
    private CoordinateStage coordinateStage;
    private byte recursiveMode;
    private PortOptimizer portOptimizer;
    private Sequencer sequencer;
    private double minLayerDistance;

    private boolean labelLayoutEnabled = false;
    private boolean labelPortsEnabled = false;
    private Base labelLayoutTranslator;

    private boolean defaultRouterNeeded = false;

    /**
     * The core layouter is created here through the overridable createCoreLayouter, so a subclass
     * override runs before the subclass's own field initializers.
     */
    public HierarchicLayoutConfig() {
        setSelfLoopLayouterEnabled(false);

        setParallelEdgeLayouterEnabled(false);
        setComponentLayouterEnabled(false);

        // Starts in RECURSIVE_MODE_ENABLED, so applyCoreOptions hands the layerer and
        // coordinate stage to the core layouter unless the mode is changed.
        recursiveMode = 1;
        minLayerDistance = 20.0;

        // take over the label layouter, the layerer and the coordinate stage the core layouter starts with
        CoreLayouter cl = getCoreLayouter();
        // These three values are read once from the fresh core layouter and kept here; later
        // changes made directly on the core layouter are overwritten by applyCoreOptions on each
        // run.
        labelLayoutTranslator = cl.getLabelLayouter();
        coordinateStage = cl.getCoordinateStage();
        layerer = cl.getLayerer();
    }

    /**
     * Defines whether this layouter should take labels on nodes and edges into account.
     *
     * @param labelLayoutEnabled whether to enable label translation
     * @see #isLabelLayoutActive()
     */
    public void setLabelLayoutEnabled(final boolean labelLayoutEnabled) {
        this.labelLayoutEnabled = labelLayoutEnabled;

        // The label layouter is turned off only when both label and port translation are off;
        // either flag alone keeps it on.
        if (!this.labelLayoutEnabled && !labelPortsEnabled) {
            setLabelLayouterEnabled(false);
        } else {
            // The stored translator is installed again on every call, so a label layouter set
            // elsewhere in between is replaced before the type check.
            setLabelLayouter((Base) labelLayoutTranslator);

            final Base translator = getLabelLayouter();
            if (translator instanceof LabelLayoutTranslator) {
                ((LabelLayoutTranslator) translator).setTranslateNodeLabels(labelLayoutEnabled);
                ((LabelLayoutTranslator) translator).setTranslateEdgeLabels(labelLayoutEnabled);
                ((LabelLayoutTranslator) translator).setTranslatePorts(labelPortsEnabled);
            } else {
                // Reached only when the stored label layouter is not a LabelLayoutTranslator; the
                // enabled flag has already been stored by then.
                throw new IllegalStateException("No LabelLayoutTranslator registered");
            }

            setLabelLayouterEnabled(true);
        }
    }

    /**
     * Returns whether this layouter takes labels on nodes and edges
     * into account when calculating the layout.
     */
    public boolean isLabelLayoutActive() {
        final Base delegate = getLabelLayouter();
        if (delegate instanceof LabelLayoutTranslator) {
            // Reports true only when both node and edge labels are translated;
            // setLabelLayoutEnabled always sets the two together.
            return ((LabelLayoutTranslator) delegate).isTranslateNodeLabels() && ((LabelLayoutTranslator) delegate).isTranslateEdgeLabels();
        } else if (labelLayoutEnabled) {
            // A missing translator is an error only while label layout is requested; otherwise it
            // just means inactive.
            throw new IllegalStateException("No LabelLayoutTranslator registered");
        } else {
            return false;
        }
    }

    /**
     * Defines whether this layouter should take labels and ports on nodes into account.
     *
     * @param labelPortsEnabled whether to enable label and port translation
     * @see #isLabelPortsActive()
     */
    public void setLabelPortsEnabled(final boolean labelPortsEnabled) {
        this.labelPortsEnabled = labelPortsEnabled;

        //this also toggles the label layouter
        setLabelLayoutEnabled(labelLayoutEnabled);
    }

    /**
     * Returns whether this layouter takes labels and ports on nodes
     * into account when calculating the layout.
     */
    public boolean isLabelPortsActive() {
        final Base delegate = getLabelLayouter();
        if (delegate instanceof LabelLayoutTranslator) {
            // Port translation is reported separately from label translation, since the two flags
            // can differ.
            return ((LabelLayoutTranslator) delegate).isTranslatePorts();
        } else if (labelPortsEnabled) {
            throw new IllegalStateException("No LabelLayoutTranslator registered");
        } else {
            return false;
        }
    }

    /**
     * Sets the minimum layer distance passed to the core layouter.
     */
    public void setMinLayerDistance(double dist) {
        this.minLayerDistance = dist;
    }

    /**
     * Returns the minimum layer distance passed to the core layouter.
     */
    public double getMinLayerDistance() {
        return minLayerDistance;
    }

    /**
     * Sets the minimal distance between two nodes within a layer.
     */
    public void setNodeToNodeDistance(double d) {
        // The distance setters and getters here fail with IllegalStateException when the core
        // layout spec is not a HierarchyLayout.
        getCoreAsHierarchy().setNodeToNodeDistance(d);
    }

    /**
     * Returns the minimal distance between two nodes within a layer.
     */
    public double getNodeToNodeDistance() {
        return getCoreAsHierarchy().getNodeToNodeDistance();
    }

    /**
     * Sets the minimal distance between a node and a following edge within a layer.
     */
    public void setNodeToEdgeDistance(double d) {
        getCoreAsHierarchy().setNodeToEdgeDistance(d);
    }

    /**
     * Returns the minimal distance between a node and a following edge within a layer.
     */
    public double getNodeToEdgeDistance() {
        return getCoreAsHierarchy().getNodeToEdgeDistance();
    }

    /**
     * Sets the minimal distance between two edges within a layer.
     */
    public void setEdgeToEdgeDistance(double d) {
        getCoreAsHierarchy().setEdgeToEdgeDistance(d);
    }

    /**
     * Returns the minimal distance between two edges within a layer.
     */
    public double getEdgeToEdgeDistance() {
        return getCoreAsHierarchy().getEdgeToEdgeDistance();
    }

    /**
     * Provides typed access to the value returned by getCoreLayouter().getLayoutSpec().
     *
     * @return the cast to HierarchyLayout of the core layout spec
     */
    protected HierarchyLayout getCoreAsHierarchy() {
        final LayoutSpec coreStrategy = getCoreLayouter().getLayoutSpec();

        if (coreStrategy instanceof HierarchyLayout) {
            return (HierarchyLayout) coreStrategy;
        }

        // Thrown when a subclass's core layouter uses a layout spec that is not a HierarchyLayout.
        throw new IllegalStateException();
    }

    /**
     * Creates and returns a new instance of <code>CoreLayouter</code>.
     * Subclasses may override this method in order to return a specialized
     * implementation of <code>CoreLayouter</code>.
     */
    protected CoreLayouter createCoreLayouter() {
        return new CoreLayouter();
    }

    /**
     * Returns the layouter part that contains the core layouter
     * configuration options.
     */
    public CoreLayouter getCoreLayouter() {
        // Lazy creation keeps a single core layouter per instance; every getter and the
        // constructor go through here.
        if (coreLayouter == null) {
            coreLayouter = createCoreLayouter();
        }

        return coreLayouter;
    }

    /**
     * Sets the layering strategy, i.e. the layerer used in recursive mode.
     *
     * @param strategy the strategy to be used, one of <code>STRATEGY_TREE,
     *                 STRATEGY_TREE_ALT, STRATEGY_TREE_ALT2, STRATEGY_LONGEST_PATH, STRATEGY_RANDOM, STRATEGY_DFS,
     *                 STRATEGY_NONE</code>
     */
    public void setLayeringStrategy(byte strategy) {
        Layerer layerer = null;
        Object sorter = null;

        switch (strategy) {
            // Any value outside the STRATEGY_ constants, including STRATEGY_UNKNOWN, is rejected
            // before the layerer changes.
            default:
                throw new IllegalArgumentException("Unknown strategy: " + strategy);
            case STRATEGY_TREE: {
                SequenceStrategy ss = new SequenceStrategy();
                // Order mode 0 is STRATEGY_TREE, 2 is STRATEGY_TREE_ALT and 1 is
                // STRATEGY_TREE_ALT2; getLayeringStrategy maps the modes back the same way, so the
                // two switches must change together.
                ss.setOrderMode((byte) 0);
                layerer = ss;
                break;
            }
            case STRATEGY_LONGEST_PATH:
                layerer = new LongestPathLayerer();
                break;
            case STRATEGY_TREE_ALT: {
                SequenceStrategy ss = new SequenceStrategy();
                ss.setOrderMode((byte) 2);
                layerer = ss;
                break;
            }
            case STRATEGY_TREE_ALT2: {
                SequenceStrategy ss = new SequenceStrategy();
                ss.setOrderMode((byte) 1);
                layerer = ss;
                break;
            }

            case STRATEGY_RANDOM:
                layerer = new RandomStrategy();
                break;

            case STRATEGY_DFS:
                layerer = new DfsStrategy();
                break;

            case STRATEGY_NONE: {
                // STRATEGY_NONE is stored without the StrategyChain wrapper and returns early,
                // skipping the wrap below.
                setLayerer(new LayerAssigner(new PassThroughStrategy()));
                return;
            }
        }

        // The other strategies are wrapped in a StrategyChain around a LayerAssigner;
        // getLayeringStrategy unwraps this same shape.
        setLayerer(new StrategyChain(new LayerAssigner(layerer)));
    }

    /**
     * Returns the layering strategy derived from the layerer used in recursive mode.
     *
     * @return one of <code>STRATEGY_TREE, STRATEGY_TREE_ALT,
     * STRATEGY_TREE_ALT2, STRATEGY_LONGEST_PATH, STRATEGY_RANDOM, STRATEGY_DFS,
     * STRATEGY_NONE, STRATEGY_UNKNOWN</code>
     */
    public byte getLayeringStrategy() {
        LayerAssignmentStrategy eassigner = getLayerer();
        // Only one StrategyChain level is unwrapped; deeper nesting or other wrappers yield
        // STRATEGY_UNKNOWN.
        if (eassigner instanceof StrategyChain) {
            eassigner = ((StrategyChain) eassigner).getDelegate();
        }
        Layerer layerer = null;
        if (eassigner instanceof LayerAssigner) {
            layerer = ((LayerAssigner) eassigner).getLayerer();
        }
        if (layerer != null) {
            if (layerer instanceof SequenceStrategy) {
                switch (((SequenceStrategy) layerer).getOrderMode()) {
                    case 0:
                        return STRATEGY_TREE;
                    case 1:
                        return STRATEGY_TREE_ALT2;
                    case 2:
                        return STRATEGY_TREE_ALT;
                    default:
                        // An order mode other than 0, 1 or 2 cannot be mapped to a constant.
                        return STRATEGY_UNKNOWN;
                }
            }
            if (layerer instanceof LongestPathLayerer) {
                return STRATEGY_LONGEST_PATH;
            }
            if (layerer instanceof PassThroughStrategy) {
                return STRATEGY_NONE;
            }
            if (layerer instanceof DfsStrategy) {
                return STRATEGY_DFS;
            }
            if (layerer instanceof RandomStrategy) {
                return STRATEGY_RANDOM;
            }
        }

        return STRATEGY_UNKNOWN;
    }


    /**
     * Checks if this layout algorithm can be applied on the given input graph.
     *
     * @param graph the view containing the graph to be laid out
     * @return whether this layout algorithm can be applied on the given input graph
     */
    public boolean canLayoutCore(Graph2 graph) {
        return getCoreLayouter().canLayout(graph);
    }

    /**
     * Calculates the layout for the input graph.
     *
     * @param graph the view containing the graph to be laid out
     */
    public void doLayoutCore(Graph2 graph) {
        // A null graph is ignored rather than rejected.
        if (graph == null) {
            return;
        }
        final CoreLayouter core = getCoreLayouter();

        applyCoreOptions(graph, core);

        // A user-registered port optimizer provider is kept: it is removed, wrapped so its null
        // answers fall back to this layouter's optimizer, and put back unchanged in the finally
        // block.
        BoolDataProvider cfwd = graph.getDataProvider(CoreLayouter.PORT_OPTIMIZER_KEY);
        BoolDataProvider compositeForwarder = null;
        if (cfwd == null) {
            compositeForwarder = DataProviders.constant(getPortOptimizer());
        } else {
            graph.removeDataProvider(CoreLayouter.PORT_OPTIMIZER_KEY);
            compositeForwarder = new DefaultingMap(cfwd, getPortOptimizer());
        }
        graph.setDataProvider(CoreLayouter.PORT_OPTIMIZER_KEY, compositeForwarder);

        // Sequencer providers are handled the same way as port optimizer providers above.
        BoolDataProvider prevSequencer = graph.getDataProvider(CoreLayouter.SEQUENCER_KEY);
        BoolDataProvider sequencer = null;
        if (prevSequencer == null) {
            sequencer = DataProviders.constant(getSequencer());
        } else {
            graph.removeDataProvider(CoreLayouter.SEQUENCER_KEY);
            sequencer = new DefaultingMap(prevSequencer, getSequencer());
        }
        graph.setDataProvider(CoreLayouter.SEQUENCER_KEY, sequencer);

        //in recursive mode the layer sequence info is hidden from the core layouter
        BoolDataProvider prevSequenceInfo = null;
        // In recursive mode the layer sequence provider is removed for the duration of the core
        // run; it is put back afterwards only if one was registered.
        if (getRecursiveMode() != RECURSIVE_MODE_DISABLED) {
            prevSequenceInfo = graph.getDataProvider(layerSequenceKey);
            graph.removeDataProvider(layerSequenceKey);
        }

        // The finally block undoes every provider change and the router installation even if the
        // core layout throws, so the caller's graph keeps its original registrations.
        try {
            core.doLayout(graph);
        } finally {
            // The temporary wrapper is always removed; the original is re-added only if one
            // existed, leaving no provider where there was none.
            graph.removeDataProvider(CoreLayouter.PORT_OPTIMIZER_KEY);
            if (cfwd != null) {
                graph.setDataProvider(CoreLayouter.PORT_OPTIMIZER_KEY, cfwd);
            }
            graph.removeDataProvider(CoreLayouter.SEQUENCER_KEY);
            if (prevSequencer != null) {
                graph.setDataProvider(CoreLayouter.SEQUENCER_KEY, prevSequencer);
            }
            if (getRecursiveMode() != RECURSIVE_MODE_DISABLED && prevSequenceInfo != null) {
                graph.setDataProvider(layerSequenceKey, prevSequenceInfo);
            }

            restoreCoreOptions(graph, core);
        }
    }

    /**
     * this method is called before the internal layout is invoked;
     * it passes this layouter's settings to the core layouter
     */
    protected void applyCoreOptions(Graph2 graph, CoreLayouter core) {

        // A router is installed only when none is set and the graph registers edge routing or
        // source or target port constraint data; the flag lets restoreCoreOptions clear it
        // afterwards.
        defaultRouterNeeded = core.getEdgeRouter() == null;
        if (defaultRouterNeeded) {
            //install a default edge router if any of these data providers is registered
            if (graph.getDataProvider(LayoutKeys.EDGE_ROUTING_KEY) != null ||
                    (graph.getDataProvider(PortConstraint.SOURCE_CONSTRAINT_KEY) != null) || (graph.getDataProvider(PortConstraint.TARGET_CONSTRAINT_KEY) != null)) {
                core.setEdgeRouter(new EdgeRouter());
            }
        }


        String minLayerHeight = "DefaultEdgeRouter.defaultMinLayerDistance";
        // Settings are passed as core properties under fixed string keys, so these names must
        // match what the core layouter reads.
        core.setProperty(minLayerHeight, new Double(minLayerDistance));

        core.setProperty("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.enabled", new Boolean(isRecursiveGroupLayeringEnabled()));
        core.setProperty("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.alignment", new Byte(getAlignment()));
        core.setProperty("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.compactionEnabled", new Boolean(isCompactionEnabled()));

        // Only RECURSIVE_MODE_DISABLED uses the edge layerer and edge coordinate stage; any other
        // mode value takes the default branch.
        switch (getRecursiveMode()) {
            case RECURSIVE_MODE_DISABLED:
                core.setLayerer(getEdgeLayerer());
                core.setCoordinateStage(getEdgeCoordinateStage());
                break;
            default:
                core.setLayerer(getLayerer());
                core.setCoordinateStage(getCoordinateStage());
                break;
        }
    }

    /**
     * restores the edge router configuration of the core layouter
     */
    protected void restoreCoreOptions(Graph2 graph, CoreLayouter core) {
        // Sets the core router back to null whenever applyCoreOptions found none at the start, so
        // a router installed for one run is not left on the core layouter.
        if (defaultRouterNeeded) {
            core.setEdgeRouter((LayoutStage2) null);
        }
    }

    /**
     * Returns the stages for this layouter.
     *
     * @return the stages for this layouter
     * @see LayoutStages
     */
    public LayoutStages getLayoutStages() {
        return getCoreLayouter().getLayoutStages();
    }

    /**
     * Returns the layerer strategy used in recursive mode.
     * This enables the client to customize the layer strategy to use.
     */
    public LayerAssignmentStrategy getLayerer() {
        return layerer;
    }

    public void setLayerer(LayerAssignmentStrategy layerer) {
        if (layerer == null) {
            // Null is rejected because applyCoreOptions passes this value straight to the core
            // layouter.
            throw new NullPointerException();
        }

        this.layerer = layerer;
    }

    /**
     * Returns the coordinate stage handed to the core layouter in recursive mode.
     *
     * @see #setCoordinateStage(CoordinateStage)
     */
    public CoordinateStage getCoordinateStage() {
        return coordinateStage;
    }

    /**
     * @see #getCoordinateStage()
     */
    public void setCoordinateStage(CoordinateStage coordinateStage) {
        if (coordinateStage == null) {
            throw new NullPointerException();
        }
        this.coordinateStage = coordinateStage;
    }

    /**
     * This is a convenience method providing access to {@link CoreLayouter#setGroupBoundsCalculator(NodeBoundsCalculator)}.
     */
    public void setGroupBoundsCalculator(final NodeBoundsCalculator calculator) {
        getCoreLayouter().setGroupBoundsCalculator(calculator);
    }

    /**
     * This is a convenience method providing access to {@link CoreLayouter#getPortConstraintSpec()}.
     */
    public PortConstraintSpec getPortConstraintSpec() {
        return getCoreLayouter().getPortConstraintSpec();
    }

    /**
     * This is a convenience method providing access to {@link CoreLayouter#setPortConstraintSpec(PortConstraintSpec)}.
     */
    public void setPortConstraintSpec(final PortConstraintSpec spec) {
        if (spec == null) {
            throw new NullPointerException();
        }
        getCoreLayouter().setPortConstraintSpec(spec);
    }

    /**
     * Returns the layerer strategy used in non-recursive mode. The default is a
     * <code>LayerAssigner</code> with a <code>PassThroughStrategy</code>.
     */
    public LayerAssignmentStrategy getEdgeLayerer() {
        LayerAssignmentStrategy eassigner = edgeLayerer;
        if (eassigner == null) {
            // Created on first access and cached, so repeated calls return the same default
            // instance.
            edgeLayerer = eassigner = new LayerAssigner(new PassThroughStrategy());
        }
        return eassigner;
    }

    /**
     * Sets the edge layerer strategy.
     */
    public void setEdgeLayerer(LayerAssignmentStrategy edgeLayerer) {
        if (edgeLayerer == null) {
            throw new NullPointerException();
        }
        this.edgeLayerer = edgeLayerer;
    }

    /**
     * Returns the coordinate stage handed to the core layouter in non-recursive mode.
     * The default is a <code>CoordinateAssigner</code>.
     *
     * @see #setEdgeCoordinateStage(CoordinateStage)
     */
    public CoordinateStage getEdgeCoordinateStage() {
        CoordinateStage assigner = edgeCoordinateStage;
        if (assigner == null) {
            // Created on first access and cached like the edge layerer.
            edgeCoordinateStage = assigner = new CoordinateAssigner();
        }
        return assigner;
    }

    /**
     * @see #getEdgeCoordinateStage()
     */
    public void setEdgeCoordinateStage(CoordinateStage edgeCoordinateStage) {
        if (edgeCoordinateStage == null) {
            throw new NullPointerException();
        }
        this.edgeCoordinateStage = edgeCoordinateStage;
    }

    /**
     * Specifies whether recursive layering should be performed in this layouter.
     * The default mode is <code>RECURSIVE_MODE_ENABLED</code>.
     *
     * @param mode one of <code>RECURSIVE_MODE_DISABLED, RECURSIVE_MODE_ENABLED</code>
     * @see #getRecursiveMode()
     */
    public void setRecursiveMode(byte mode) {
        // Only the two mode constants are accepted; any other byte throws and leaves the mode
        // unchanged.
        if (mode == RECURSIVE_MODE_ENABLED || mode == RECURSIVE_MODE_DISABLED) {
            this.recursiveMode = mode;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns a constant indicating whether recursive layering is performed.
     *
     * @return one of <code>RECURSIVE_MODE_DISABLED, RECURSIVE_MODE_ENABLED</code>
     * @see #setRecursiveMode(byte)
     */
    public byte getRecursiveMode() {
        return recursiveMode;
    }

    /**
     * Factory method for internal PortOptimizer.<br>
     * Override this method in order to provide another PortOptimizer.
     */
    protected PortOptimizer createPortOptimizer() {
        return new PortOptimizer();
    }

    /**
     * Returns the port optimizer.
     */
    public PortOptimizer getPortOptimizer() {
        // The factory runs at most once unless a setter replaces the optimizer; doLayout passes
        // this instance as the default value.
        if (portOptimizer == null) {
            this.portOptimizer = createPortOptimizer();
        }

        return portOptimizer;
    }

    /**
     * Sets a different implementation of port optimizer.
     */
    public void setPortOptimizer(PortOptimizer optimizer) {
        if (optimizer == null) {
            throw new NullPointerException();
        }
        this.portOptimizer = optimizer;
    }

    /**
     * Factory method for internal Sequencer.<br>
     * Override this method in order to provide another Sequencer.
     */
    protected Sequencer createSequencer() {
        return new Sequencer();
    }

    /**
     * Returns the sequencer.
     */
    public Sequencer getSequencer() {
        // Created lazily through the overridable factory, like the port optimizer.
        if (sequencer == null) {
            this.sequencer = createSequencer();
        }
        return sequencer;
    }

    /**
     * Sets a different implementation of sequencer.
     */
    public void setSequencer(Sequencer value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.sequencer = value;
    }

    /////////////////////////////////////////////////////////////////////////
    // internal classes
    //
    final private static class DefaultingMap extends DefaultMap {
        private final BoolDataProvider delegate;
        private final Object defaultValue;

        public DefaultingMap(BoolDataProvider delegate, Object defaultValue) {
            this.delegate = delegate;
            this.defaultValue = defaultValue;
        }

        public Object get(Object key) {
            Object res = delegate.get(key);
            return res == null ? defaultValue : res;
        }
    }
}
