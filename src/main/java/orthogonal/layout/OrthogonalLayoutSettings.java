/*
 * Configures and runs an orthogonal layout pipeline whose stages depend on the layout style.
 * Styles 0, 1 and 4 count as organic: they get a Kandinsky phase, a Kandinsky router and
 * Kandinsky-oriented labeling, and style 4 alone also gets a radial core layouter. Directed and
 * hierarchical styles use a grid placer and a cost stage, while radial and tree styles use a bend
 * compactor and a port aligner. Routing comes from selection routing when useSelection is set and
 * from node routing otherwise, and the edge map and data provider added to the graph for a run are
 * removed after it.
 */
package orthogonal.layout;

import app.graph.model.EdgeMap;
import app.graph.layout.AbstractLayouter;
import app.graph.layout.ComponentLayouter;
import app.graph.layout.Graph2;
import app.graph.layout.GraphKeys;
import app.layout.Measures;
import app.layout.base.NodeRouting;
import app.layout.base.RoutingSetup;
import app.layout.base.SelectionRouting;
import app.layout.orthogonal.core.LabelingStage;
import app.layout.orthogonal.core.LayoutPipeline;
import app.layout.orthogonal.core.Phase;
import app.layout.orthogonal.core.RoutingStage;
import app.layout.orthogonal.costs.CostModel;
import app.layout.orthogonal.kandinsky.FixedLabeling;
import app.layout.orthogonal.kandinsky.HierarchicalLabeling;
import app.layout.orthogonal.kandinsky.KandinskyLayouter;
import layout.kandinsky.KandinskyPhase;
import app.layout.orthogonal.stages.BendCompactor;
import app.layout.orthogonal.stages.CostStage;
import app.layout.orthogonal.stages.GridPlacer;
import app.layout.orthogonal.stages.PortAligner;
import app.layout.orthogonal.stages.SpreadStage;
import app.layout.radial.RadialLayouter;
import app.layout.radial.RadialSettings;
import app.graph.util.DataProviders;

/**
 * Orthogonal layouter with a selectable layout style.
 *
 */
public class OrthogonalLayoutSettings extends AbstractLayouter {

    public static final int STYLE_DEFAULT = 0;
    public static final int STYLE_CIRCULAR = 1;
    /**
     * Some style constants are short and others int; all fall in the range 0 to 6 that
     * setLayoutStyle accepts.
     */
    public static final short STYLE_DIRECTED = 2;
    public static final short STYLE_HIERARCHICAL = 3;
    public static final int STYLE_ORGANIC = 4;
    public static final short STYLE_TREE = 5;
    public static final short STYLE_RADIAL = 6;

    private int layoutStyle = STYLE_DEFAULT;
    private int gridSize = 25;
    private boolean compactLayout = true;
    private boolean alignedPorts = true;
    private boolean fixedPorts = true;
    private boolean useSelection = false;
    
    public static final int ROUTING_AUTO = 0;
    public static final int ROUTING_FIXED = 1;

    private int nodeModel = 0;

    /** Sets the node model; 0 and 1 also select the matching layout style. */
    public void setNodeModel(int model) {
        // Accepts the same range as layout styles. Only 0 and 1 change the style, to STYLE_DEFAULT
        // and STYLE_CIRCULAR; values 2 to 6 store the model and leave the style as it was.
        if (model < 0 || model > 6) {
            throw new IllegalArgumentException("Illegal value for node model: " + model);
        }
        if (model==0) setLayoutStyle(STYLE_DEFAULT);
        else if (model==1) setLayoutStyle(STYLE_CIRCULAR);
        
        this.nodeModel = model;
    }
    
    public int getNodeModel() {
        return nodeModel;
    }


    private boolean splitNodes;
    private boolean hierarchical;

    /** Creates default orthogonal layout settings. */
    public OrthogonalLayoutSettings() {
        super();
        // These calls go to the no-op overrides in this class, so they change nothing in the
        // superclass.
        setSymmetric(false);
        setPlanar(false);
    }
    
    /** Sets whether ports are fixed. */
    public void setFixedPorts(boolean fixed) {
        this.fixedPorts = fixed;
    }
    
    /** Returns whether ports are fixed. */
    public boolean isFixedPorts() {
        return this.fixedPorts;
    }
    
    /** Sets whether ports are aligned. */
    public void setAlignedPorts(boolean aligned) {
        this.alignedPorts = aligned;
    }
    
    /** Returns whether ports are aligned. */
    public boolean isAlignedPorts() {
        return this.alignedPorts;
    }
    
    /** Returns whether layering is hierarchical. */
    public boolean isHierarchical() {
        return hierarchical;
    }
    
    /** Sets whether layering is hierarchical. */
    public void setHierarchical( boolean hierarchical ) {
        this.hierarchical = hierarchical;
    }
    
    /** Sets the grid size used by the layout. */
    public void setGridSize(int gridSize) {
        // Values below 1 are rejected, so the grid size handed to the pipeline and the component
        // layouter is at least 1.
        if (gridSize < 1) {
            throw new IllegalArgumentException("Illegal value for grid size: " + gridSize);
        }
        this.gridSize = gridSize;
    }

    /** Returns the current grid size. */
    public int getGridSize() {
        return gridSize;
    }

    /** Sets the active layout style. */
    public void setLayoutStyle(int style) {
        if (style < 0 || style > 6) {
            throw new IllegalArgumentException("Illegal value for layout style: " + style);
        }
        this.layoutStyle = style;
    }

    /** Returns the active layout style. */
    public int getLayoutStyle() {
        return layoutStyle;
    }
    
    /** Has no effect. */
    public void setReserved(boolean value) {
    }
    
    /** Always returns false. */
    public boolean isReserved() {
        return false;
    }
    
    /** Enables compact edge routing. */
    public void setCompactLayout(boolean value) {
        this.compactLayout = value;
    }
    
    /** Returns whether compact edge routing is enabled. */
    public boolean isCompactLayout() {
        return this.compactLayout;
    }
    
    /** Returns whether selection-based routing is used. */
    public boolean isUseSelection() {
        return useSelection;
    }

    /** Enables selection-based routing. */
    public void setUseSelection(boolean useSelection) {
        this.useSelection = useSelection;
    }

    /** Has no effect: this layouter has no symmetric mode. */
    public void setSymmetric(boolean symmetric) {
    }

    /** Has no effect: this layouter does not planarize the graph. */
    public void setPlanar(boolean planar) {
    }

    /** Sets the split nodes option. */
    public void setSplitNodes(boolean split) {
        this.splitNodes = split;
    }
    
    /** Returns true because the orthogonal layouter supports all graphs. */
    public boolean canLayoutCore(Graph2 graph) {
        return true;
    }

    /** Executes the orthogonal layout pipeline. */
    public void doLayoutCore(Graph2 graph) {
        LayoutPipeline layoutManager = new LayoutPipeline();
        layoutManager.setGridSize(gridSize);

        SelectionRouting selectionRouter = null;
        EdgeMap selectedEdges = null;
        RoutingSetup nodeRouter = null;
        
        LabelingStage labelingPhase;
        RoutingStage router;
        Phase portAligner = null;
        // Default, organic and circular styles share the Kandinsky path. Directed, hierarchical,
        // tree and radial styles take the grid placer or bend compactor path.
        boolean organic = layoutStyle == STYLE_DEFAULT
                || layoutStyle == STYLE_ORGANIC
                || layoutStyle == STYLE_CIRCULAR;       
        
        if (organic) {
            layoutManager.addStage(new KandinskyPhase());
        }
        
        // Only the organic style seeds with a radial layouter, and its flip option is turned off
        // when routing follows the selection.
        if (layoutStyle == STYLE_ORGANIC) {
            RadialSettings settings = new RadialSettings();
            settings.setSeedMode(RadialSettings.SEED_DEFAULT);

            settings.finish();
            RadialLayouter layouter = new RadialLayouter(settings);
            
            layouter.setFlipLayout(!isUseSelection());

            layoutManager.setCoreLayouter(layouter);
            layoutManager.setOrganic(true);
        } else {
            layoutManager.setOrganic(false);
        }
        
        // The selection edge map is created on the graph here and disposed of after apply, and the
        // fixed labeling below reads the same map. Routes are fixed on the organic path and free
        // otherwise.
        if (useSelection) {
            selectedEdges = graph.createEdgeMap();
            selectionRouter = new SelectionRouting();
            selectionRouter.setEdgeMap(selectedEdges);
            nodeRouter = selectionRouter;
            boolean fixedEdgeRouting = organic;
            
            if (fixedEdgeRouting) {
                selectionRouter.setFixedRoute(true);
            } else {
                selectionRouter.setFixedRoute(false);
            }
            
        } else {
            NodeRouting routing = new NodeRouting();
            routing.setMaxBends(-1);
            routing.setIsolatedNodes(true);        
            // Port handling copies this layouter's fixedPorts and alignedPorts flags, which are
            // both true unless changed.
            routing.setFixedPorts(this.fixedPorts);
            routing.setAlignedPorts(this.alignedPorts);
            nodeRouter = routing;
        }
        
        // An organic style with selection uses fixed labeling over the selected edges, and an
        // organic style without selection uses hierarchical labeling. Every other style uses a
        // spread stage. Both the hierarchical labeling and the spread stage follow isHierarchical.
        if (organic) {
            if (useSelection) {
                FixedLabeling fixedLabeling = new FixedLabeling();
                fixedLabeling.setEdgeMap(selectedEdges);
                labelingPhase = fixedLabeling;
            } else {
                HierarchicalLabeling hl = new HierarchicalLabeling();
                hl.setHierarchical(isHierarchical());
                labelingPhase = hl;
            }
            
        } else {
            SpreadStage spreadStage = new SpreadStage();
            spreadStage.setSpread( isHierarchical() );
            labelingPhase = spreadStage;
        }
        
        if (organic) {
            KandinskyLayouter kandinsky = new KandinskyLayouter();
            kandinsky.setCompact(false);

            // The constant provider is registered on the caller's graph only for the length of the
            // run and is removed after apply under the same organic condition.
            graph.setDataProvider(KandinskyLayouter.KANDINSKY_KEY, DataProviders.constant(new Integer(5)));
            
            // Bend style 0 is used for the default and organic styles and 1 for circular. The
            // split-nodes option below overrides either with style 3, a cost model and compaction.
            switch (layoutStyle) {
                case STYLE_DEFAULT:
                case STYLE_ORGANIC:
                    kandinsky.setBendStyle((short) 0);
                    break;
                case STYLE_CIRCULAR:
                    kandinsky.setBendStyle((short) 1);
                    break;
            }

            if (splitNodes) {
                kandinsky.setBendStyle((short) 3);
                kandinsky.setCostModel(new CostModel());
                kandinsky.setCompact(true);
            }
            kandinsky.setLabelMode((short) 0);
            // Compact layout selects routing mode 2 and otherwise 3; the grid placer step and the
            // compactor passes below follow the same 2-or-3 pattern.
            if (compactLayout) {
                kandinsky.setRoutingMode(2);
            } else {
                kandinsky.setRoutingMode(3);
            }           
            router = kandinsky;
        } else {
            // Directed and hierarchical styles place on a grid, while radial and tree styles
            // compact bends.
            if (getLayoutStyle() == STYLE_DIRECTED || getLayoutStyle() == STYLE_HIERARCHICAL) {
                GridPlacer placer = new GridPlacer();
                placer.setPlacement((short) 0);
                if (compactLayout) {
                    placer.setGridStep(2);
                } else {
                    placer.setGridStep(3);
                }
                placer.setSnap((short) 0);
                router = placer;
            } else if (getLayoutStyle() == STYLE_RADIAL || getLayoutStyle() == STYLE_TREE) {
                BendCompactor compactor = new BendCompactor();
                compactor.setCompaction((short) 0);
                if (compactLayout) {
                    compactor.setPasses(2);
                } else {
                    compactor.setPasses(3);
                }
                router = compactor;
            } else {
            	router = null;
            }
        }

        // The port stage is a cost stage with mode 1 for hierarchical and 0 for directed, or a
        // port aligner with alignment 2 for tree and 3 for radial. The organic styles leave
        // portAligner null.
        if (getLayoutStyle() == STYLE_DIRECTED || getLayoutStyle() == STYLE_HIERARCHICAL) {
            CostStage optimizer = new CostStage();
            if (getLayoutStyle() == STYLE_HIERARCHICAL) {
                optimizer.setCostMode((short) 1);
            } else {
                optimizer.setCostMode((short) 0);
            }
            portAligner = optimizer;
        } else if (layoutStyle == STYLE_RADIAL || layoutStyle == STYLE_TREE) {
            PortAligner aligner = new PortAligner();
            if (getLayoutStyle() == STYLE_TREE) {
                aligner.setAlignment((short) 2);
            } else {
                aligner.setAlignment((short) 3);
            }
            portAligner = aligner;
        }

        // Stages are added in the order routing, labeling, router and port stage, after the
        // Kandinsky phase that was added earlier on the organic path.
        layoutManager.addStage(nodeRouter);
        layoutManager.addStage(labelingPhase); 
        layoutManager.addStage(router);
        layoutManager.addStage(portAligner);
        
        // Non-organic styles run without the organic and refinement steps.
        if (!organic) {
            layoutManager.setOrganic(false);
        }
        if (!organic) {
            layoutManager.setRefined(false);
        }
        // Labels are placed only on the organic path, and only when the graph carries an edge
        // label layout provider.
        if (organic) {
            layoutManager.setLabeled(graph.getDataProvider(GraphKeys.EDGE_LABEL_LAYOUT_KEY) != null);
        } else {
            layoutManager.setLabeled(false);
        }

        // The instanceof test is false when no component layouter is set, so it works as a null
        // check. Components are then packed on this layouter's grid with no extra spacing.
        if (getComponentLayouter() instanceof ComponentLayouter) {
            ComponentLayouter cpl = getComponentLayouter();
            cpl.setGridSpacing(getGridSize());
            cpl.setSpacing(0.0);
        }

        layoutManager.finish();
        layoutManager.apply(graph);

        // Cleanup runs only after apply, so that stages can still read the selection map and the
        // Kandinsky provider during the run.
        if (useSelection) {
            graph.disposeEdgeMap(selectedEdges);
        }
        
        if (organic) {
            graph.removeDataProvider(KandinskyLayouter.KANDINSKY_KEY);
        }
        
        Measures tester = new Measures();
        tester.measure(graph);
    }
}
