package app.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Draws a selection box from the press to the pointer; on release the nodes whose centers and
 * the bends that lie in it are selected.
 */
public class CreateMode extends MouseTool implements GraphListener {
  private double startX;
  private double startY;
  private double endX;
  private double endY;

  public void mousePressed(double x, double y) {
    // The box starts with zero size at the press point and grows only as the pointer is dragged.
    startX = endX = toWorldX(x);
    startY = endY = toWorldY(y);
    view.addDrawable(this);
  }

  public void mouseDragged(double x, double y) {
    endX = toWorldX(x);
    endY = toWorldY(y);
    view.repaint();
  }

  public void mouseReleased(double x, double y) {
    view.removeDrawable(this);
    // Min and abs let the drag go in any direction: press at (10, 10), release at (4, 2) gives x
    // 4, y 2, width 6, height 8.
    getGraph().selectInArea(Math.min(startX, endX), Math.min(startY, endY),
        Math.abs(endX - startX), Math.abs(endY - startY));
    getGraph().updateAllViews();
    stop();
  }

  public void paint(Graphics2D g) {
    g.setColor(Color.gray);
    g.draw(getBounds());
  }

  public Rectangle getBounds() {
    return new Rectangle((int) Math.min(startX, endX), (int) Math.min(startY, endY),
        (int) Math.abs(endX - startX), (int) Math.abs(endY - startY));
  }
}
