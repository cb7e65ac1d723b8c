package app.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.util.HashMap;
import java.util.Map;

/**
 * The kind of arrow drawn at an end of an edge shape. Besides its look it gives the length by
 * which the path is shortened at that end (the scale, in stroke units) and the length of
 * straight path it needs before the tip.
 */
public class ArrowType {
  /**
   * Every constructor puts its arrow here, so a registered name replaces an earlier arrow of that
   * name, built-in ones included.
   */
  private static final Map NAMED = new HashMap();

  /**
   * Declared after NAMED so the map exists when these constructors run.
   */
  public static final ArrowType NONE = new ArrowType((byte) 1, "none", 0, 0);
  public static final ArrowType STANDARD = new ArrowType((byte) 2, "standard", 8, 10);
  public static final ArrowType DELTA = new ArrowType((byte) 3, "delta", 8, 10);
  public static final ArrowType WHITE_DELTA = new ArrowType((byte) 4, "white_delta", 8, 10);
  public static final ArrowType DIAMOND = new ArrowType((byte) 5, "diamond", 12, 14);
  public static final ArrowType WHITE_DIAMOND = new ArrowType((byte) 6, "white_diamond", 12, 14);
  public static final ArrowType SHORT = new ArrowType((byte) 7, "short", 5, 7);

  private final byte type;
  private final String name;
  private final double scale;
  private final double minLength;

  private ArrowType(byte type, String name, double scale, double minLength) {
    this.type = type;
    this.name = name;
    this.scale = scale;
    this.minLength = minLength;
    NAMED.put(name, this);
  }

  /** Registers an arrow of the user's own under a name; its type is 0. */
  public static ArrowType register(String name, double scale, double minLength) {
    // Each call makes a new arrow, which paint draws as a plain filled triangle.
    return new ArrowType((byte) 0, name, scale, minLength);
  }

  /** The arrow of that name, or null. */
  public static ArrowType fromName(String name) {
    return (ArrowType) NAMED.get(name);
  }

  public byte getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  /** The length by which the path is shortened for this arrow, in stroke units. */
  public double getScale() {
    return scale;
  }

  /** The length of straight path this arrow needs at its end. */
  public double getMinLength() {
    return minLength;
  }

  /**
   * Paints the arrow with its tip at (x,y), pointing along (dx,dy), in the current color.
   * @param unit the stroke unit that scales the arrow
   */
  public void paint(Graphics2D g, double x, double y, double dx, double dy, double unit) {
    double len = Math.sqrt(dx * dx + dy * dy);
    // A zero direction would divide by zero, so nothing is drawn.
    if (this == NONE || len == 0) {
      return;
    }
    double ux = dx / len, uy = dy / len;
    // l is the length along the edge and w the reach to each side; scale 8 at unit 1 gives 8 and
    // 3.2.
    double l = scale * unit, w = l * 0.4;
    GeneralPath p = new GeneralPath();
    p.moveTo((float) x, (float) y);
    // Tip, one side at half length, back point at full length, the other side.
    if (this == DIAMOND || this == WHITE_DIAMOND) {
      p.lineTo((float) (x - ux * l / 2 - uy * w), (float) (y - uy * l / 2 + ux * w));
      p.lineTo((float) (x - ux * l), (float) (y - uy * l));
      p.lineTo((float) (x - ux * l / 2 + uy * w), (float) (y - uy * l / 2 - ux * w));
    } else {
      p.lineTo((float) (x - ux * l - uy * w), (float) (y - uy * l + ux * w));
      if (this == STANDARD) {
        // The standard arrow gets a notch at three quarters of its length between the barbs.
        p.lineTo((float) (x - ux * l * 0.75), (float) (y - uy * l * 0.75));
      }
      p.lineTo((float) (x - ux * l + uy * w), (float) (y - uy * l - ux * w));
    }
    p.closePath();
    // White arrows are filled white and outlined in the current color, which is set back before
    // the outline.
    if (this == WHITE_DELTA || this == WHITE_DIAMOND) {
      Color c = g.getColor();
      g.setColor(Color.white);
      g.fill(p);
      g.setColor(c);
      g.draw(p);
    } else {
      g.fill(p);
    }
  }
}
