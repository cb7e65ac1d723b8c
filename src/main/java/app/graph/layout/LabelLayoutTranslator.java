package app.graph.layout;

/**
 * Label stage of a layouter: says which of node labels, edge labels and ports the layout should
 * take into account, and runs the core layouter.
 */
public class LabelLayoutTranslator extends AbstractLayouter2 {
  private boolean translateNodeLabels;
  private boolean translateEdgeLabels;
  private boolean translatePorts;

  public boolean canLayout(Graph2 graph) {
    return getCore() == null || getCore().canLayout(graph);
  }

  public void doLayout(Graph2 graph) {
    if (getCore() != null) getCore().doLayout(graph);
  }

  public boolean isTranslateNodeLabels() {
    return translateNodeLabels;
  }

  public void setTranslateNodeLabels(boolean translate) {
    translateNodeLabels = translate;
  }

  public boolean isTranslateEdgeLabels() {
    return translateEdgeLabels;
  }

  public void setTranslateEdgeLabels(boolean translate) {
    translateEdgeLabels = translate;
  }

  public boolean isTranslatePorts() {
    return translatePorts;
  }

  public void setTranslatePorts(boolean translate) {
    translatePorts = translate;
  }
}
