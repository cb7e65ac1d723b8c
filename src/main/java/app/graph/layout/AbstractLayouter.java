package app.graph.layout;

/**
 * Base class of the layouters: holds the switches for the layout stages that may run around the
 * layout (orientation, self-loops, parallel edges, components, labels) and the label layouter.
 */
public abstract class AbstractLayouter implements Core {
  private boolean orientationLayouterEnabled = true;
  private boolean selfLoopLayouterEnabled = true;
  private boolean parallelEdgeLayouterEnabled = true;
  private boolean componentLayouterEnabled = true;
  private boolean labelLayouterEnabled;
  private Base labelLayouter;

  /** Turns all the stages on or off at once. */
  public void setStagesEnabled(boolean enabled) {
    orientationLayouterEnabled = enabled;
    selfLoopLayouterEnabled = enabled;
    parallelEdgeLayouterEnabled = enabled;
    componentLayouterEnabled = enabled;
    labelLayouterEnabled = enabled && labelLayouter != null;
  }

  public void setOrientationLayouterEnabled(boolean enabled) {
    orientationLayouterEnabled = enabled;
  }

  public void setSelfLoopLayouterEnabled(boolean enabled) {
    selfLoopLayouterEnabled = enabled;
  }

  public void setParallelEdgeLayouterEnabled(boolean enabled) {
    parallelEdgeLayouterEnabled = enabled;
  }

  public void setComponentLayouterEnabled(boolean enabled) {
    componentLayouterEnabled = enabled;
  }

  public void setLabelLayouterEnabled(boolean enabled) {
    labelLayouterEnabled = enabled;
  }

  public Base getLabelLayouter() {
    return labelLayouter;
  }

  public void setLabelLayouter(Base labelLayouter) {
    this.labelLayouter = labelLayouter;
  }
}
