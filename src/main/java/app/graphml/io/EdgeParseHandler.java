/*
 * Builds an edge shape from one element's attributes and its nested "Line" child. The constructor
 * registers a LineParser under "Line", setStringAttribute collects every "arrow" value, and
 * childEnded keeps the line's point path. finish, which relies on those having run, picks the
 * shape class from "type" or "customconfiguration" and then applies smoothing, fill, arrows,
 * stroke, inner bends and arc settings. clearAttributes resets shape, path and arrow names so one
 * handler can parse edge after edge.
 */
package app.graphml.io;

import app.view.ArrowType;
import app.view.ArcShape;
import app.view.BezierShape;
import app.view.CurvedPolyline;
import app.view.CustomShape;
import app.view.PolylineShape;
import app.view.ShapeBase;
import app.view.SplineShape;
import app.view.StrokeStyle;
import app.graph.model.DoublyLinkedList;
import app.graph.model.BendCursor;
import app.graphml.GraphReader;
import app.geom.Point3;
import app.util.DebugLog;
import app.util.Partition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class EdgeParseHandler extends ElementParser {

  /**
   * Point list taken from the Line child, null until that child ends; its first and last points
   * are endpoints, not bends.
   */
  private DoublyLinkedList path;

  private ShapeBase shape;

  private LineParser lineParser;

  // values of the "arrow" attribute
  private Collection arrowNames = new ArrayList();

  /**
   * maps string to arrow types
   */
  final static Map arrowTypes = new HashMap();

  static {
    arrowTypes.put("delta", ArrowType.DELTA);
    arrowTypes.put("standard", ArrowType.STANDARD);
    arrowTypes.put("diamond", ArrowType.DIAMOND);
    arrowTypes.put("short", ArrowType.SHORT);
    arrowTypes.put("white_delta", ArrowType.WHITE_DELTA);
    arrowTypes.put("white_diamond", ArrowType.WHITE_DIAMOND);
    arrowTypes.put("none", ArrowType.NONE);
    arrowTypes.put("", ArrowType.NONE);
  }

  public EdgeParseHandler() {
    lineParser = new LineParser();
    addChild("Line", lineParser);
  }

  /**
   * Keeps track of arrow parameter.
   */
  public void setStringAttribute(String name, String value) {
    super.setStringAttribute(name, value);
    // Duplicates are kept, but finish only tests whether "first", "last" or "both" occur among the
    // collected values.
    if ("arrow".equals(name))
      arrowNames.add(value);
  }

  /**
   * Overrides super to clear arrow attributes.
   */
  public void clearAttributes() {
    super.clearAttributes();
    shape = null;
    path = null;
    arrowNames.clear();
  }

  /**
   * Overrides super to set the path for this edge in finish.
   */
  public void childEnded(ElementParser child) {
    // Only the registered line child sets path, and finish reads it, so the Line element must end
    // before finish runs.
    if (child == lineParser)
      path = lineParser.getPath();
  }

  /**
   * Overrides super to create a new shape and add the bends of the line
   * handler's path to it.
   */
  public void finish() {
    // "type" wins over "customconfiguration"; an unrecognised type value falls back to a plain
    // PolylineShape.
    if (attributes.containsKey("type")) {
      String type = getString("type");
      if (type.equals("arc"))
        shape = new ArcShape();
      else if (type.equals("spline"))
        shape = new SplineShape();
      else if (type.equals("bezier"))
        shape = new BezierShape();
      else if (type.equals("quadCurve"))
        shape = new CurvedPolyline();
      else
        shape = new PolylineShape();

    } else if (attributes.containsKey("customconfiguration")) {
      String configuration = getString("customconfiguration");

      CustomShape shape = new CustomShape();
      shape.setCustomConfiguration(configuration);

      if (attributes.containsKey("userdata") && attributes.containsKey("userdataclass")) {
        String userData = getString("userdata");
        String className = getString("userdataclass");
        // Failures here, including LinkageError from loading the class, are only logged, and the
        // custom shape is still used without user data.
        try {
          shape.setUserData(Partition
                  .instance()
                  .parse(
                          userData,
                          ShapeNodeParser.userDataClass(className)));
        } catch (Exception e) {
          DebugLog.log("Could not parse userdata " + userData + " [" + className
                  + "] " + e);
        } catch (java.lang.LinkageError e) {
          DebugLog.log("Could not parse userdata " + userData + " [" + className
                  + "] " + e);
        }
      }
      this.shape = shape;
    } else
      shape = new PolylineShape();

    if (shape instanceof PolylineShape) {
      PolylineShape poly = (PolylineShape) shape;
      boolean smooth = getBoolean("smoothBends");
      if (smooth)
        poly.setSmoothBends(true);
    }

    // The key spelled without the second "h" is checked first, so if both keys are present its
    // value is the one applied.
    if (attributes.containsKey("quadCurveStraigtness") &&
            shape instanceof CurvedPolyline) {
      ((CurvedPolyline) shape).setSmoothness(getDouble("quadCurveStraigtness"));
    } else if (attributes.containsKey("quadCurveStraightness") &&
            shape instanceof CurvedPolyline)
      ((CurvedPolyline) shape).setSmoothness(getDouble("quadCurveStraightness"));

    if (attributes.containsKey("fill")) {
      shape.setFillColor(GraphReader.parseColor(getString("fill")));
    }

    // An explicit sourceArrow or targetArrow overrides the "arrow" values; "both" puts a STANDARD
    // arrow at each end.
    if (attributes.containsKey("sourceArrow"))
      shape.setSourceArrow(parseArrowType(getString("sourceArrow")));
    else if (arrowNames.contains("first") || arrowNames.contains("both"))
      shape.setSourceArrow(ArrowType.STANDARD);

    if (attributes.containsKey("targetArrow"))
      shape.setTargetArrow(parseArrowType(getString("targetArrow")));
    else if (arrowNames.contains("last") || arrowNames.contains("both"))
      shape.setTargetArrow(ArrowType.STANDARD);


    if (getBoolean("reversedPathRendering") ||
            getBoolean("reversePathRendering"))
      shape.setReversedPathRendering(true);

    // Width defaults to 1; a missing or unrecognised style maps to 0, the same as "line".
    shape.setStrokeStyle(StrokeStyle.getStandard(getIntOr("width", 1),
            parseDashStyle(getString("style"))));

    // For a path of four points p0..p3, bendCount is 2: the cursor skips p0, adds p1 and p2, and
    // never reaches p3. Paths of two points or fewer add no bends.
    if (path != null && path.size() > 2) {
      BendCursor bends = path.cursor();
      int bendCount = path.size() - 2;

      // skip the first point; the last point is not added either
      bends.next();
      while (bendCount > 0) {
        Point3 at = (Point3) bends.current();
        bends.next();
        shape.addBend(at.getX(), at.getY());
        --bendCount;
      }
    }

    // Arc type is 0 only for "fixedHeight", otherwise 1; ratio and height are narrowed from double
    // to float.
    if (shape instanceof ArcShape) {
      ArcShape s = (ArcShape) shape;
      s.setArcType(parseArcType(getString("arcType")));
      s.setArcRatio((float) getDouble("arcRatio"));
      s.setArcHeight((float) getDouble("arcHeight"));
    }
  }

  public static byte parseArcType(String s) {
    if ("fixedHeight".equals(s))
      return 0;
    else
      return 1;
  }

  /**
   * Parses a line style attribute.
   */
  public static byte parseDashStyle(String s) {
    if ("line".equals(s))
      return 0;
    else if ("dashed".equals(s))
      return 1;
    else if ("dotted".equals(s))
      return 2;
    else
      return 0;
  }

  public ShapeBase getShape() {
    return shape;
  }

  /**
   * Same object as getShape, so null before finish and after clearAttributes.
   */
  public Object getValue() {
    return shape;
  }

  /**
   * Looks the name up in the table, then by ArrowType.fromName, and finally falls back to
   * STANDARD, so the result is never null.
   */
  public static ArrowType parseArrowType(String s) {
    ArrowType na = (ArrowType) arrowTypes.get(s);
    if (na == null) {
      na = ArrowType.fromName(s);
    }
    if (na == null)
      na = ArrowType.STANDARD;
    return na;
  }

}
