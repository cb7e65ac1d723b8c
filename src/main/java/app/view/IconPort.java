/*
 * Port that draws an Icon at its owner's source or target point and keeps that point pushed out
 * from the figure so the icon sits just outside it. clip finds the boundary point and moves the
 * endpoint outward by the larger icon dimension. It stores half of that move in offsetX/offsetY,
 * and paintPort and hitTest use the endpoint minus that offset as the icon center. Without an
 * icon, both sizes are 1 and drawing falls back to PointProvider.
 */
package app.view;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.Icon;

import app.io.FormatException;

/**
 * 图标端口
 */
public class IconPort extends PointProvider {
  Icon icon = null;
  /**
   * Offset from the clipped endpoint back to the icon center; zero until clip moves an endpoint.
   */
  float offsetX;
  float offsetY;
 
  public IconPort() {
  }

  public IconPort(Icon icon) {
    this.icon = icon;
  }

  /**
   * Shares the source's Icon reference when it is an IconPort; the offsets are not copied and
   * start at zero.
   */
  public IconPort(PointProvider p) {
    super(p);
    if (p instanceof IconPort)
      icon = ((IconPort) p).icon;
  }

  public PointProvider copy() {
    return new IconPort(this);
  }
  public void setIcon(Icon i) {
    icon = i;
    notifyChanged();
  }
  public Icon getIcon() {
    return icon;
  }
  /**
   * Adds a box of the icon's size, centered on the figure's anchor point, to bounds.
   */
  public void growBounds(Rectangle2D bounds, Figure figure) {
    double w = getIconWidth();
    double h = getIconHeight();
    double minx = getAnchorX(figure) - w / 2d;
    double miny = getAnchorY(figure) - h / 2d;
    bounds.add(minx, miny);
    bounds.add(minx + w, miny + h);
    bounds.add(minx, miny + h);
    bounds.add(minx + w, miny);
  }
  public boolean clip(
	Figure n, 
	double centerX, 
	double centerY, 
	double srcX, 
	double srcY, 
	Point2D dst) {
    if (n.findBoundaryPoint(centerX, centerY, srcX, srcY, dst)) {
      // With a 16×10 icon and an edge leaving straight to the right, the endpoint moves 16 past
      // the boundary and offsetX becomes 8, so the icon is centered 8 past the boundary, reaching
      // from it to the endpoint. A zero-length direction leaves the point and offsets unchanged.
      double whalf = Math.max(getIconWidth(), getIconHeight());
      double dx = srcX - dst.getX();
      double dy = srcY - dst.getY();
      double dsqr = dx * dx + dy * dy;
      if (dsqr > 0d) {
		double dist = Math.sqrt(dsqr);
		double ddx = dx * whalf / dist;
		double ddy = dy * whalf / dist;
		dst.setLocation(dst.getX() + ddx, dst.getY() + ddy);
		offsetX = (float) (ddx / 2d);
		offsetY = (float) (ddy / 2d);
	  }
      return true;
    } else
      return false;
  }
  
  public void paintPort(Graphics2D gfx, Figure n) {
    if (icon != null) {
	  Point2D p;
      // Uses whichever endpoint of the owner this port provides; the inherited drawing is added
      // only while the owner is selected.
      if (owner.getSourceProvider() == this) 
      	  p = owner.getSourcePoint();
      else
          p = owner.getTargetPoint();
		  
      icon.paintIcon (
		null
		, gfx
		, (int) (p.getX() - getIconWidth() / 2d - offsetX)
		, (int) (p.getY() - getIconHeight() / 2d - offsetY) );
	  
      if (owner.isSelected())
        super.paintPort(gfx, n);
    } else {
        super.paintPort(gfx, n);
    }
  }
  
  double getIconWidth() {
    return icon != null ? icon.getIconWidth() : 1;
  }

  double getIconHeight() {
    return icon != null ? icon.getIconHeight() : 1;
  }

  /**
   * Hits the icon box around the offset-adjusted endpoint; while the owner is selected, an
   * icon-sized box around the anchor on the figure also counts.
   */
  public boolean hitTest(double x, double y) {
    Point2D p = owner.getSourceProvider() == this ? owner.getSourcePoint() : owner.getTargetPoint();
    double px = p.getX() - offsetX;
    double py = p.getY() - offsetY;
    if (px - getIconWidth() / 2d <= x 
		&& px + getIconWidth() / 2d >= x
        && py - getIconHeight() / 2d <= y 
		&& py + getIconHeight() / 2d >= y)
      return true;
    if (owner.isSelected()) {
      Figure n = 
		owner.getSourceProvider() == this ?
		owner.getSourceFigure() : owner.getTargetFigure();
      double cx = getAnchorX(n);
      double cy = getAnchorY(n);
      return cx - getIconWidth() / 2d <= x 
		&& cx + getIconWidth() / 2d >= x
        && cy - getIconHeight() / 2d <= y
		&& cy + getIconHeight() / 2d >= y;
    } else
      return false;
  }

  // serialization
  public void writeState(ObjectOutputStream out) throws IOException {
    out.writeByte(0x00);
    super.writeState(out);
	
    // An icon that is not Serializable is written as absent, so readState then leaves the icon
    // field as it was.
    if (icon != null && (icon instanceof Serializable)) {
      out.writeBoolean(true);
      out.writeObject(icon);
    } else {
      out.writeBoolean(false);
    }
  }
  public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Only layout 0 is known; any other byte throws FormatException.
    switch (in.readByte()) {
	case 0x00:
	  super.readState(in);
	  if (in.readBoolean()) 
		icon = (Icon) in.readObject();
	  return;
	default:
	 throw new FormatException();
    }
  }
  public String toString() {
    return "InterfacePort: (" + getX() + ',' + getY() + ')';
  }
}

 

/* End Of File */
