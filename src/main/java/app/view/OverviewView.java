package app.view;

/**
 * A small view that shows the whole graph of the view it sits in.
 */
class OverviewView extends GridContext {
  /**
   * The graph goes straight to GridContext; nothing else is set up here.
   */
  OverviewView(RealizedGraph graph) {
    super(graph);
  }
}
