/*
 * Describes a node figure by a shape type byte that picks its outline, and uses that one outline
 * for painting, for hit testing and, moved by the shadow offsets, for the drop shadow. Copying,
 * writing and reading carry the type along with the shadow color and offsets.
 */
package app.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import app.io.FormatException;

/**
 * A node figure drawn as one of the standard shapes: 0 rectangle, 1 round rectangle, 2 ellipse,
 * 3 parallelogram, 4 hexagon, 5 triangle, 6 3D rectangle, 7 octagon, 8 diamond, 9 and 10
 * trapezoids; optionally with a drop shadow.
 */
public class StyledShape extends Figure {
  private byte shapeType;
  private Color dropShadowColor;
  private byte dropShadowOffsetX = 2;
  private byte dropShadowOffsetY = 2;

  public StyledShape() {
  }

  public StyledShape(Figure f) {
    super(f);
    // Only another StyledShape passes on its style; copied from any other figure, the shape keeps
    // type 0 and shadow offsets of 2.
    if (f instanceof StyledShape) {
      StyledShape s = (StyledShape) f;
      shapeType = s.shapeType;
      dropShadowColor = s.dropShadowColor;
      dropShadowOffsetX = s.dropShadowOffsetX;
      dropShadowOffsetY = s.dropShadowOffsetY;
    }
  }

  public Figure createCopy(Figure f) {
    return new StyledShape(f);
  }

  public void setShapeType(byte type) {
    shapeType = type;
  }

  public byte getShapeType() {
    return shapeType;
  }

  public void setDropShadowColor(Color c) {
    dropShadowColor = c;
  }

  public Color getDropShadowColor() {
    return dropShadowColor;
  }

  public void setDropShadowOffsetX(byte dx) {
    dropShadowOffsetX = dx;
  }

  public void setDropShadowOffsetY(byte dy) {
    dropShadowOffsetY = dy;
  }

  /** The outline of the shape in the given box. */
  Shape outline(double x, double y, double w, double h) {
    // Type 0, type 6 and any value without a case all fall to the plain rectangle; type 6 gets its
    // inner frame only when painted.
    switch (shapeType) {
      case 1:
        // The corner arc is a quarter of the shorter side, so a 40 by 20 box gets arcs of 5.
        return new RoundRectangle2D.Double(x, y, w, h, Math.min(w, h) / 4, Math.min(w, h) / 4);
      case 2:
        return new Ellipse2D.Double(x, y, w, h);
      case 3:
        return polygon(new double[] {x + w / 4, y, x + w, y, x + w * 3 / 4, y + h, x, y + h});
      case 4:
        return polygon(new double[] {x + w / 4, y, x + w * 3 / 4, y, x + w, y + h / 2,
            x + w * 3 / 4, y + h, x + w / 4, y + h, x, y + h / 2});
      case 5:
        return polygon(new double[] {x + w / 2, y, x + w, y + h, x, y + h});
      case 7:
        return polygon(new double[] {x + w * 0.3, y, x + w * 0.7, y, x + w, y + h * 0.3,
            x + w, y + h * 0.7, x + w * 0.7, y + h, x + w * 0.3, y + h, x, y + h * 0.7, x, y + h * 0.3});
      case 8:
        return polygon(new double[] {x + w / 2, y, x + w, y + h / 2, x + w / 2, y + h, x, y + h / 2});
      case 9:
        return polygon(new double[] {x, y, x + w, y, x + w * 3 / 4, y + h, x + w / 4, y + h});
      case 10:
        return polygon(new double[] {x + w / 4, y, x + w * 3 / 4, y, x + w, y + h, x, y + h});
      default:
        return new Rectangle2D.Double(x, y, w, h);
    }
  }

  /**
   * The array holds x,y pairs in drawing order, and closePath joins the last corner back to the
   * first.
   */
  private static Shape polygon(double[] c) {
    GeneralPath p = new GeneralPath();
    p.moveTo((float) c[0], (float) c[1]);
    for (int i = 2; i < c.length; i += 2) {
      p.lineTo((float) c[i], (float) c[i + 1]);
    }
    p.closePath();
    return p;
  }

  public boolean containsPoint(double x, double y) {
    // Hit testing uses the same outline as painting, so the drop shadow never counts as a hit.
    return outline(posX, posY, width, height).contains(x, y);
  }

  protected void paintContent(Graphics2D gfx) {
    Shape s = outline(posX, posY, width, height);
    // The shadow is filled first so that the shape painted next covers all of it except the offset
    // part.
    if (dropShadowColor != null) {
      gfx.setColor(dropShadowColor);
      gfx.fill(outline(posX + dropShadowOffsetX, posY + dropShadowOffsetY, width, height));
    }
    Color fill = isSelected() ? getSelectedColor() : getFillColor();
    if (fill != null) {
      gfx.setColor(fill);
      gfx.fill(s);
    }
    if (getBorderColor() != null) {
      gfx.setColor(getBorderColor());
      gfx.setStroke(getStrokeStyle());
      gfx.draw(s);
      if (shapeType == 6) {
        // The 3D frame sits 2 pixels inside the outline and is drawn only when the figure has a
        // border color.
        gfx.draw(new Rectangle2D.Double(posX + 2, posY + 2, width - 4, height - 4));
      }
    }
    paintLabels(gfx);
  }

  public void writeState(ObjectOutputStream out) throws IOException {
    // A leading 0 byte marks the layout of the data; readState rejects any other value and must
    // read the fields in this same order.
    out.writeByte(0);
    super.writeState(out);
    out.writeByte(shapeType);
    out.writeObject(dropShadowColor);
    out.writeByte(dropShadowOffsetX);
    out.writeByte(dropShadowOffsetY);
  }

  public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
    if (in.readByte() != 0) {
      throw new FormatException();
    }
    super.readState(in);
    shapeType = in.readByte();
    dropShadowColor = (Color) in.readObject();
    dropShadowOffsetX = in.readByte();
    dropShadowOffsetY = in.readByte();
  }
}
