package app.layout;

import app.binding.Model;
import app.binding.ResourceLocator;
import app.view.GridContext;
import app.view.GraphView;
import app.view.RealizedGraph;

import java.util.MissingResourceException;

import javax.swing.SwingUtilities;

import app.util.Stopwatch;

/**
 *  Abstract superclass for all layout algorithms.
 *  This class provides methods to be called by the user
 *  and in turn calls either abstract methods or may be overridden by 
 *  subclasses to provide specific features. 
 *
 *  @see app.layout.ViewLayoutAlgorithm
 */
public abstract class LayoutAlgorithm {
  
  public static final short STATE_IDLE     = 0;
  public static final short STATE_RUNNING  = 1;
  public static final short STATE_FINISHED = 2;
  
  /** Keeps the state flags introduced above */
  private short state;

  /** 
   *  The name of the layout algorithm. 
   *  Should be set by the layout algorithm using <code>setName(String)</code> or 
   *  in the constructor.
   *  Should always contain a value.
   */
  private String algorithmName;

  /** 
   *  The (names of the) author(s) of the layout algorithm implementation. 
   *  Set in the constructor. */
  private String authors;      

  /** 
   *  A short description of the algorithm implemented by this layout algorithm. 
   *  Set in the constructor. */
  private String description;   

  private Stopwatch attributes = new Stopwatch();

  /** The RealizedGraph this algorithm operates on */
  private RealizedGraph graph;

  private Model settings;

  /** Whether the layout runs animated */
  private boolean animated;

  protected final LayoutEventDispatcher eventDispatcher;

  /**
   *  Constructor.
   *  Creates an instance of a LayoutAlgorithm.
   */
  public LayoutAlgorithm(String name, String authors, String description) {
    this.algorithmName = name;
    this.authors = authors;
    this.description = description;
    this.eventDispatcher = new LayoutEventDispatcher(this);
    this.animated = true;
  }

  /** 
   *  Returns the name of the layout algorithm. 
   *  @return The name of the layout algorithm.
   */
  public String getName() {
    return algorithmName;
  }

  /** 
   *  Set the name of the layout algorithm.
   *  @param name The name of the layout algorithm.
   */
  public void setName(String name) {
    this.algorithmName = name;
  }

  /** 
   *  Returns the (names of the) author(s) of the layout algorithm 
   *  implementation. 
   *  @return The (names of the) author(s) of the layout algorithm 
   *          implementation.
   */
  public String getAuthors() {
    return authors;
  }

  /** 
   *  A short description of the algorithm implemented by 
   *  this layout algorithm.
   *  @return A short description of the algorithm implemented 
   *          by the layout.
   */
  public String getDescription() {
    return description;
  }

  protected Stopwatch getAttributes() {
    return attributes;
  }

  /** 
   *  Set the graph this layout algorithm operates on. 
   *  @param graph The graph this layout algorithm operates on.
   */
  public void setGraph(RealizedGraph graph) {
    this.graph = graph;
  }

  /** 
   *  Returns a reference to the graph this layout algorithm operates on.
   *  @return A reference to the graph this layout algorithm operates on.
   */
  protected RealizedGraph getGraph() {
    return this.graph;
  }

  public void addListener(LayoutListener listener) {
    this.eventDispatcher.addListener(listener);
  }

  public void removeListener(LayoutListener listener) {
    this.eventDispatcher.removeListener(listener);
  }

  /**
   * Needs a graph, so it can only be called after setGraph or a layout run.
   */
  protected GraphView getView() {
    return getGraph().getActiveView();
  }
    
  /**
   * Null when there is no active view or when it is not a GridContext; callers must check.
   */
  protected GridContext getCanvas() {
    GraphView view = getGraph().getActiveView();
    if (view != null && view instanceof GridContext) {
      return (GridContext)view;
    }
    else {
      return null;
    }
  }
    
  /**
   *  Refresh the currently active GridContext.
   *  FIXME --> this method is a bad smell
   */
  protected void repaint() {
    GraphView view = getGraph().getActiveView();
    if(view != null && view instanceof GridContext) {
      ((GridContext)view).refresh();
    }
  }


  /**
   *  Get the settings this LayoutAlgorithm uses in
   *  its performLayout() algorithm. 
   *  @return A view to the settings that valid for this layout algorithm.
   *  @see #createSettings()
   */
  public Model getSettings() {
    // Settings are created lazily, once; a null from createSettings is not cached, so
    // createSettings is asked again on the next call.
    if (settings == null) {
      settings = createSettings();
    }
    // A locator is attached only when none is set, so one supplied through setSettings is kept.
    if (settings != null && settings.getResourceLocator() == null) {
      //
      //  Try to initialize the ResourceLocator with the base name of the subclass
      //
      try {
        ResourceLocator locator = new ResourceLocator();
        locator.setBaseName(this.getClass().getName());
        settings.setResourceLocator(locator);
      }
      catch(MissingResourceException ex) {
        //
        //  No ResourceBundle for subclass in classpath.
        //
      }
    }
    return settings;
  }


  /**
   *  Create the settings of this LayoutAlgorithm.
   *  May be overridden by a concrete subclass to provide specific
   *  settings. By default this method returns null. 
   *  @see #getSettings()
   *  @see #setSettings(Model)
   */
  protected Model createSettings() {
    return null;
  }


  /**
   *  Set a new version of the settings for this layout algorithm.
   *
   *  @param settings A model to create version of the settings
   *                  for this layout algorithm.
   *  @see #getSettings()
   */
  public void setSettings(Model settings) {
    this.settings = settings;
  }


  /**
   *  Layout the graph synchronously. This method may be called
   *  to sequentially compute a layout.
   *  If the Layouter runs animated or not depends on the properties.
   */
  public void layoutSync(RealizedGraph graph) {
    runLayout(graph, false);
  }


  /**
   *  Layout the graph asynchronously. The layout is started and the
   *  calling thread continues. May be called by the GUI to avoid
   *  blocking the event dispatch thread.
   */
  public void layoutAsync(RealizedGraph graph) {
    runLayout(graph, true);
  }


  private void runLayout(RealizedGraph graph, boolean isAsynchronous) {
    setGraph(graph);
    // Reset on every run so a state left by an earlier layout is not reported for this one;
    // subclasses may move it on through setState.
    state = STATE_IDLE;

    if(isAsynchronous) {
      // Whether the caller is on the event dispatch thread is captured here, on the calling
      // thread, because the worker thread cannot find it out later.
      final LayoutRunner runner = new LayoutRunner(isAnimated(),
                                                   SwingUtilities.isEventDispatchThread());
      Thread t = createThread(runner);
      t.start();
    }
    else {
      // Every synchronous run is wrapped in beginUpdate/endUpdate, animated or not; the finally
      // keeps the two paired even if layoutCore throws.
      getGraph().beginUpdate();
      try {
        if(isAnimated()) {
          getGraph().refreshSelectionState();
        }
        layoutCore();
      } finally {
        getGraph().endUpdate();
      }
    }
  }


  /** 
   *  Creates a thread to run layoutCore() for an asynchronous layout. 
   *  May be overridden in subclasses.
   *  Default is to set the thread priority to the lowest level.
   *
   *  @param runnable the runnable to be run by the returned thread.
   *  @return A new thread to be run to start the layout.
   */
  protected Thread createThread(Runnable runnable) {
    // The lowest priority keeps an asynchronous layout from competing with the user interface
    // thread.
    Thread thread = new Thread(runnable);
    thread.setPriority(Thread.MIN_PRIORITY);
    return thread;
  }
  

  /** 
   *  Returns if the layout produces a view. 
   *  May be overridden by subclasses that produce
   *  a view. Default is to return false. 
   *  @return True if the layout produces a view, false otherwise. 
   */
  public boolean hasView() {
    return false;
  }


  public short getState() {
    return state;
  }

  protected void setState(short v) {
    state = v;
  }


  /** 
   *  This method may be overridden to perform any action before
   *  <code>performLayout()</code> is called. In addition, 
   *  the LayoutListener LayoutEvent is fired after this method
   *  is called. This method is called in layoutCore().
   */
  protected void prepare() {
  }


  /**
   *  Perform the actual layout of the graph. 
   *  Must be overridden for each layout algorithm implementation 
   *  as it provides the actual algorithm. This method is called
   *  by layoutCore().
   */
  protected abstract void performLayout();


  /** 
   *  This method may be overridden to perform any action after
   *  <code>performLayout()</code> is called. In addition, 
   *  the LayoutListener LayoutEvent is fired after this method
   *  is called. This method is called in layoutCore().
   */
  protected void finish() {
  }


  /** 
   *  Layout the graph. 
   *  This method coordinates the different steps needed in a layout.
   *  Prepare, layout and finish are actual layout steps that are done
   *  in subclasses.
   */
  protected void layoutCore() {
    // Order of events is fixed: before layout, after prepare, after perform, after finish. An
    // exception from prepare or performLayout skips every later step and event.
    try {
      eventDispatcher.fireBeforeLayout();
      prepare();
      eventDispatcher.fireAfterPrepare();
      performLayout();
      eventDispatcher.fireAfterPerform();
      // fireAfterFinish is sent even when finish() throws, so listeners always see the end of the
      // finish step once it has begun.
      try {
        finish();
      }
      finally {
        eventDispatcher.fireAfterFinish();
      }
    }

    catch (RuntimeException ex) {
      eventDispatcher.fireError(ex);
      throw ex;
    }

    catch (Error error) {
      eventDispatcher.fireError(error);
      throw error;
    }

    catch (Throwable throwable) {
      eventDispatcher.fireError(throwable);
    }
  }

  /** 
   *  Returns whether the layout runs animated.
   *  Default is true.
   *  @return The animation flag. 
   */
  public boolean isAnimated() {
    return animated;
  }

  /** 
   *  Sets whether the layout runs animated.
   *  @param v the new animation flag.
   */
  public void setAnimated(boolean v) {
    this.animated = v;
  }


  /**
   * Runs layoutCore on the worker thread. When animated, beginUpdate and endUpdate enclose the run
   * and are done on the event thread if the layout was started from there.
   */
  class LayoutRunner implements Runnable {
    private final boolean animate;
    private final boolean onEventThread;
    private final RealizedGraph graph;

    public LayoutRunner(boolean animate, boolean onEventThread) {
      this.animate = animate;
      this.onEventThread = onEventThread;
      // The graph is read when the runner is built, before the thread starts, so a later setGraph
      // does not change which graph this run updates.
      this.graph = getGraph();
    }

    public void run() {
      if(animate) {
        if(onEventThread) {
          // Exceptions from invokeAndWait are swallowed; if beginUpdate did not run, the endUpdate
          // in the finally is still called.
          try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  graph.beginUpdate();
                  graph.refreshSelectionState();
                }
              });
          }
          catch(Exception ex) {}
        }
        else {
          graph.beginUpdate();
          graph.refreshSelectionState();
        }
      }

      // The finally keeps endUpdate paired with beginUpdate even if layoutCore throws.
      try {
        layoutCore();
      }
      finally {
        if(animate) {
          if(onEventThread) {
            try {
              SwingUtilities.invokeAndWait(new Runnable() {
                  public void run() {
                    graph.endUpdate();
                  }
                });
            }
            catch(Exception ex) {}
          }
          else {
            graph.endUpdate();
          }
        }
      }
    }
  }
}
