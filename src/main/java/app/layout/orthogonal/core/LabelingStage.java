package app.layout.orthogonal.core;

/**
 * The stage of a {@link LayoutPipeline} that gives every edge its shape in the
 * {@link LabelGraph}: the directions of its segments, before the nodes get their grid places.
 */
public interface LabelingStage {
  /**
   * Called just before placeLabels, with the label graph built for the run.
   */
  void setLabelGraph(LabelGraph labelGraph);

  /** Sets the shape of every edge of the label graph. */
  void placeLabels();
}
