package app.view;

/**
 * Moves the selected nodes and bends with the pointer.
 */
public class BendMode extends MouseTool {
  private double lastX;
  private double lastY;

  public void mousePressed(double x, double y) {
    // the realizers are handed to the change listener before they move, so the move can be undone
    getGraph().refreshSelectionState();
    // The start is kept in snapped world units, like every drag position.
    lastX = snapX(toWorldX(x));
    lastY = snapY(toWorldY(y));
  }

  public void mouseDragged(double x, double y) {
    double wx = snapX(toWorldX(x)), wy = snapY(toWorldY(y));
    RealizedGraph g = getGraph();
    g.translateNodes(g.getSelectedNodes(), wx - lastX, wy - lastY);
    g.translateBends(g.getSelectedBendCursor(), wx - lastX, wy - lastY);
    // Only the step since the last event is applied, so the steps add up to the whole drag.
    lastX = wx;
    lastY = wy;
    g.updateAllViews();
  }

  public void mouseReleased(double x, double y) {
    stop();
  }
}
