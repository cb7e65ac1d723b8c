/*
 * Drags an edge or node label by the pointer's movement in world coordinates, without snapping. On
 * press the label hit is switched to a free-placement model in a way that keeps it where it was;
 * each drag step then shifts it by the pointer delta since the previous step. Release drops the
 * label.
 */
package app.view;

import app.geom.NodeBox;

/**
 * Moves the edge or node label pressed with the pointer; the label becomes free.
 */
public class LabelMode extends MouseTool {
  private TextShape label;
  private NodeLabel nodeLabel;
  private double lastX;
  private double lastY;

  public void mousePressed(double x, double y) {
    lastX = toWorldX(x);
    lastY = toWorldY(y);
    HitResult hit = hitTest(toWorldX(x), toWorldY(y));
    label = hit.getHitLabel();
    // An edge label hit wins over a node label hit at the same point.
    nodeLabel = label == null ? hit.getHitNodeLabel() : null;
    if (nodeLabel != null) {
      // The offset is read under the old model before switching, and set again after, so the label
      // does not jump.
      double ox = nodeLabel.getOffsetX(), oy = nodeLabel.getOffsetY();
      nodeLabel.setModelType(NodeLabel.FREE);
      nodeLabel.setPosition(ox, oy);
    }
    if (label != null) {
      NodeBox b = label.getBoundingBox();
      label.setModelType((byte) 4);
      label.setLabel(label.findLabelAt(b.x, b.y));
    }
  }

  public void mouseDragged(double x, double y) {
    double wx = toWorldX(x), wy = toWorldY(y);
    if (label != null) {
      NodeBox b = label.getBoundingBox();
      // E.g. box at (10, 20), pointer from (50, 50) to (53, 48): the label is set to what
      // findLabelAt gives for (13, 18).
      label.setLabel(label.findLabelAt(b.x + wx - lastX, b.y + wy - lastY));
      getGraph().updateAllViews();
    } else if (nodeLabel != null) {
      nodeLabel.setPosition(nodeLabel.getOffsetX() + wx - lastX, nodeLabel.getOffsetY() + wy - lastY);
      getGraph().updateAllViews();
    }
    // Updated on every drag, so each step moves only by its own delta.
    lastX = wx;
    lastY = wy;
  }

  public void mouseReleased(double x, double y) {
    label = null;
    nodeLabel = null;
    stop();
  }
}
