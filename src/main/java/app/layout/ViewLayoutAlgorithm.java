package app.layout;

import app.graph.model.BoolDataProvider;
import app.graph.model.InvalidGraphException;
import app.animation.AnimationRunner;
import app.animation.AnimationUtils;
import app.util.DebugLog;
import app.graph.util.DataProviders;
import app.algo.AlgorithmAbortException;
import app.graph.layout.AbstractLayouter;
import app.graph.layout.ComponentLayouter;
import app.graph.layout.DataKeys;
import app.graph.layout.Core;
import app.graph.layout.GraphLayoutUtils;
import app.graph.layout.LayoutOperation;
import app.graph.layout.SourceLayout;
import app.graph.layout.Side;
import app.view.EdgeHelper;
import app.view.GridContext;
import app.view.LayoutAnimator;
import app.view.RealizedGraph;

import java.awt.Dimension;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 *  Abstract superclass for all layout algorithms that produce a view
 *  after the layout phase.
 *
 *  @see app.layout.LayoutAlgorithm
 */
public abstract class ViewLayoutAlgorithm extends LayoutAlgorithm {

  private boolean displayResult = true;	
  private boolean incremental = true;	
  private boolean animating = false;	

  private BoolDataProvider startHandler;
  private BoolDataProvider endHandler;

  /**
   *  Constructor.
   *  Creates an instance of a ViewLayoutAlgorithm.
   */
  protected ViewLayoutAlgorithm(String name, String authors, String description) {
    super(name, authors, description);
  }


  /**
   *  Apply the passed layout operation to the graph.
   *  @param layout The layout operation that is applied to the graph.
   */
  protected void execute(Core layout) {
    executeOperation(layout, displayResult);
  }

  /**
   * When animating, the layout is wrapped in a Side. Start and end handlers are registered only if
   * the graph has none, and only those created here are recorded for removal.
   */
  private Core wrapWithAnimation(Core layout) {
    if (animating) {
			RealizedGraph graph = getGraph();
			Side sideLayout = new Side();
      if (graph.getDataProvider(DataKeys.START_HANDLER) == null) {
        startHandler = DataProviders.constant(Boolean.TRUE);
        graph.setDataProvider(DataKeys.START_HANDLER, startHandler);
      }
      if (graph.getDataProvider(DataKeys.END_HANDLER) == null) {
				endHandler = DataProviders.constant(Boolean.FALSE);
        graph.setDataProvider(DataKeys.END_HANDLER, endHandler);
      }
			sideLayout.setLayout(layout);
			return sideLayout;
    } else {
			return layout;
    }
  }

  /**
   * Removes only the providers this algorithm registered; providers that were already on the graph
   * stay.
   */
  private void removeAnimationHandlers() {
    RealizedGraph graph = getGraph();
    if (startHandler != null) {
      graph.removeDataProvider(DataKeys.START_HANDLER);
      startHandler = null;
    }
    if (endHandler != null) {
      graph.removeDataProvider(DataKeys.END_HANDLER);
      endHandler = null;
    }
  }


  /**
   *  Execute the passed layout operation on the graph.
   *  This layouts also takes care of the special cases.
   *  @param layout The layout operation to apply.
   *  @param displayResult If true the changes resulting
   *                       from the operation are immediately
   *                       displayed. if false, only the
   *                       modifications will be visible.
   */
  protected void executeOperation(Core layout, boolean displayResult) {
    RealizedGraph graph = getGraph();
    try {    
      // Without a canvas the operation is applied directly, with no display, no spacing adjustment
      // and no view update.
      if (getCanvas() == null) {
        applyOperation(wrapWithAnimation(layout));	
      }
      else {
        graph.setDataProvider(Core.SELECTED_NODES_KEY, 
                              EdgeHelper.createNodeSelection(graph));
        
        graph.setDataProvider(Core.SELECTED_EDGES_KEY, 
                              EdgeHelper.createEdgeSelection(graph));	      
	      
	      
        //  Fix gridSpacing and spacing of algorithm layouter
        if(layout instanceof AbstractLayouter) {
          AbstractLayouter algLayouter = (AbstractLayouter)layout;
          Dimension size = getCanvas().getSize();
          if(algLayouter.getComponentLayouter() instanceof ComponentLayouter) {
            ComponentLayouter coLayouter = algLayouter.getComponentLayouter();
            coLayouter.setSize(size.getWidth(), size.getHeight());
            double workSpacing = getCanvas().getGridResolution();
            coLayouter.setGridSpacing(0);
            //  Only set spacing if it has a prefered value
            if(workSpacing > 0) {
              coLayouter.setSpacing(workSpacing);
            }
            else {
              coLayouter.setSpacing(45);
            }
          }
        }

        layout = wrapWithAnimation(layout);

        try {
          if (displayResult) {
            // Incremental display computes the result and hands it to a presenter for animated
            // transition instead of writing coordinates at once.
            if (isIncremental()) {
              final LayoutOperation layoutOperation =
                new LayoutOperation(layout);
              SourceLayout result= layoutOperation.computeResult(graph);
              presentResult(getCanvas(), result);
            }
            else if (isShowingOffEdt()) {
              final LayoutOperation layoutOperation =
                new LayoutOperation(layout);
              final SourceLayout result =
                layoutOperation.computeResult(graph);
              try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                      GraphLayoutUtils.copyLayout(graph, result);
                    }
                  });
              }
              catch(InterruptedException ex) {}
              catch(InvocationTargetException ex) {
                // Unchecked failures from the copy are rethrown; a checked cause is dropped.
                Throwable realEx = ex.getTargetException();
                if(realEx instanceof RuntimeException) {
                  throw(RuntimeException)realEx;
                }
                if(realEx instanceof Error) {
                  throw(Error)realEx;
                }
              }
            }
            else {
              final LayoutOperation layoutOperation =
                new LayoutOperation(layout);
              layoutOperation.doLayout(graph);
              graph.refreshActiveView(); 
            }
          }
          else {
            layout.doLayout(graph);
          }
        }
        catch(InvalidGraphException ex) {
          DebugLog.log(ex);
        }
        catch(AlgorithmAbortException ex) {
          throw ex;
        }
        catch(Exception ex) {
          DebugLog.log(ex);
        }
        getGraph().updateAllViews();
      }
    } finally {
      removeAnimationHandlers();
    }
  }


  protected void presentResult(GridContext canvas, SourceLayout result) {
    AnimationRunner presenter = createPresenter();
    LayoutAnimator anim = createTransition(canvas, result);
    presenter.setView(canvas);
    presenter.play(AnimationUtils.wrap(anim));
  }

  protected AnimationRunner createPresenter() {
    return new AnimationRunner();
  }

  protected LayoutAnimator createTransition(GridContext canvas, SourceLayout result) {
    return new LayoutAnimator(canvas, result);
  }
	

  private void applyOperation(Core layout) {
    RealizedGraph graph = getGraph();

    graph.setDataProvider(Core.SELECTED_NODES_KEY, 
                          EdgeHelper.createNodeSelection(graph));

    graph.setDataProvider(Core.SELECTED_EDGES_KEY, 
                          EdgeHelper.createEdgeSelection(graph));

    layout.doLayout(graph);
  }

  protected boolean isShowingOffEdt() {
    // Called only when a canvas exists; getCanvas() returns null otherwise.
    return !SwingUtilities.isEventDispatchThread() && getCanvas().isShowing();
  }

  /** 
   *  Does this ViewLayoutAlgorithm produces a view.
   *  @return True if this ViewLayoutAlgorithm produces a view,
   *          false otherwise.
   */
  public boolean hasView() {
    return true;
  }
  
  /**
   *  Determines whether the result of the operation is
   *  displayed immediately.
   *  @param displayResult Set to true if you want the result
   *                       to be displayed immediately, set to
   *                       false if the layout should only be
   *                       applied to the graph.
   */
  public void setDisplayResult(boolean displayResult) {
    this.displayResult = displayResult;
  }

  /**
   *  Returns whether the result of the operation is
   *  displayed immediately.
   *  True by default.
   */
  public boolean isDisplayResult() {
    return displayResult;		
  }

  public void setIncremental(boolean incremental) {
    this.incremental = incremental;
  }

  public boolean isIncremental() {
    return incremental;
  }

  public boolean isAnimating() {
    return animating;
  }

  /**
   * Whether the layout is wrapped together with start and end handlers
   * before it is applied.
   *
   * @param    animating    true to wrap the layout, false to apply it directly.
   */
  public void setAnimating(boolean animating) {
    this.animating = animating;
  }
}
