package app.view;

import javax.swing.JComponent;

/**
 * Puts an overview into a graph view and fits it to the graph when the view changes.
 */
class OverviewHost {
  final GridContext graphView;
  private final OverviewView overview;

  OverviewHost(GridContext graphView) {
    this.graphView = graphView;
    // The overview gets the host view's graph object, so both views show the same graph.
    overview = new OverviewView(graphView.getGraph());
    // The overview takes the upper left quarter of the view.
    overview.setSize(graphView.getWidth() / 4, graphView.getHeight() / 4);
    graphView.add(overview);
  }

  /** The component that shows the overview. */
  JComponent getComponent() {
    return overview;
  }

  /** Fits the overview to the graph shown by the given view. */
  void updateView(GridContext view) {
    // The bounds are computed at call time, so the fit holds only until the graph changes again.
    overview.setVisibleRect(view.getGraph().computeBounds());
  }
}
