/*
 * Reads a label's parsed properties from the inherited attributes map and copies them onto a node
 * or edge label, translating keyword strings into the numeric codes the label setters take. The
 * static tables and parse helpers map those keywords to codes, and each missing or unknown keyword
 * leaves the label as it was. A caller must fill the map with setProperties, or clear it with
 * resetProperties, before calling applyAttributes. Anchors, models, positions and coordinates are
 * handled differently for NodeLabel and TextShape.
 */
package app.graphml.io;

import app.graphml.GraphReader;
import app.view.Figure;
import app.view.LabelModelBase;
import app.view.NodeLabel;
import app.view.RealizedGraph;
import app.view.TextShape;

import app.util.DebugLog;
import app.util.Partition;

import java.awt.Font;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class LabelConfigurator extends ElementParser {
  /**
   * Model keywords for node labels, passed to setModelType. A keyword not in the table looks up as
   * null, fails the instanceof Byte check in applyAttributes, and leaves the model unchanged.
   */
  public static final Map modelTypes = new HashMap(11);
  /**
   * Node label anchors checked after sideAnchors. A match sets the position, and the model comes
   * from the "model" attribute, or 5 when that attribute is absent.
   */
  public static final Map compassAnchors;
  /**
   * Node label anchors checked first. A match forces model type 1 and ignores any "model"
   * attribute.
   */
  public static final Map sideAnchors;
  /**
   * Model keywords for edge labels (TextShape), used instead of modelTypes.
   */
  public static final Map edgeLabelModels;
  public static final Map edgePositions;
  /**
   * Each compound entry is the sum of its parts, e.g. target_right 34 = target 2 + right 32, and
   * source_on_edge 9 = source 1 + on_edge 8.
   */
  public static final Map relativePositions;

  static {
    modelTypes.put("free", new Byte((byte) 4));
    modelTypes.put("sides", new Byte((byte) 3));
    modelTypes.put("corners", new Byte((byte) 0));
    modelTypes.put("eight_pos", new Byte((byte) 5));
    modelTypes.put("sandwich", new Byte((byte) 2));
    modelTypes.put("internal", new Byte((byte) 1));
    modelTypes.put("edge_opposite", new Byte((byte) 6));

    compassAnchors = new HashMap(11);
    compassAnchors.put("n", new Byte((byte) 108));
    compassAnchors.put("nw", new Byte((byte) 104));
    compassAnchors.put("ne", new Byte((byte) 105));
    compassAnchors.put("w", new Byte((byte) 111));
    compassAnchors.put("e", new Byte((byte) 110));
    compassAnchors.put("sw", new Byte((byte) 107));
    compassAnchors.put("s", new Byte((byte) 109));
    compassAnchors.put("se", new Byte((byte) 106));

    sideAnchors = new HashMap(11);
    sideAnchors.put("c", new Byte((byte) 100));
    sideAnchors.put("t", new Byte((byte) 102));
    sideAnchors.put("tl", new Byte((byte) 117));
    sideAnchors.put("tr", new Byte((byte) 118));
    sideAnchors.put("r", new Byte((byte) 116));
    sideAnchors.put("l", new Byte((byte) 115));
    sideAnchors.put("bl", new Byte((byte) 119));
    sideAnchors.put("b", new Byte((byte) 101));
    sideAnchors.put("br", new Byte((byte) 120));
    
    edgeLabelModels = new HashMap(23);
    edgeLabelModels.put("centered", new Byte((byte)1));
    edgeLabelModels.put("center_slider", new Byte((byte)5));
    edgeLabelModels.put("side_slider", new Byte((byte)6));
    edgeLabelModels.put("free", new Byte((byte)4));
    edgeLabelModels.put("two_pos", new Byte((byte)0));
    edgeLabelModels.put("three_center", new Byte((byte)3));
    edgeLabelModels.put("six_pos", new Byte((byte)2));
    
    edgePositions = new HashMap(23);
    edgePositions.put("center", new Byte((byte)12));
    edgePositions.put("tcentr", new Byte((byte)18));
    edgePositions.put("scentr", new Byte((byte)17));
    edgePositions.put("anywhere", new Byte((byte)99));
    edgePositions.put("stail", new Byte((byte)15));
    edgePositions.put("ttail", new Byte((byte)16));
    edgePositions.put("tail", new Byte((byte)11));
    edgePositions.put("shead", new Byte((byte)13));
    edgePositions.put("thead", new Byte((byte)14));
    edgePositions.put("head", new Byte((byte)10));
    
    
    relativePositions = new HashMap(20);
    relativePositions.put("target", new Byte((byte)2));
    relativePositions.put("target_right", new Byte((byte)34));
    relativePositions.put("target_left", new Byte((byte)18));
    relativePositions.put("target_on_edge", new Byte((byte)10));
    relativePositions.put("source", new Byte((byte)1));
    relativePositions.put("source_right", new Byte((byte)33));
    relativePositions.put("source_left", new Byte((byte)17));
    relativePositions.put("source_on_edge", new Byte((byte)9));
    relativePositions.put("center", new Byte((byte)4));
    relativePositions.put("center_right", new Byte((byte)36));
    relativePositions.put("center_left", new Byte((byte)20));
    relativePositions.put("center_on_edge", new Byte((byte)12));
    relativePositions.put("anywhere", new Byte((byte)0));
    relativePositions.put("left", new Byte((byte)16));
    relativePositions.put("right", new Byte((byte)32));
    relativePositions.put("on_edge", new Byte((byte)8));
  }
  
  /**
   * @see app.graphml.io.ElementParser#setProperties(java.util.Map)
   */
  public void setProperties(Map attributes) {
    // Keeps the caller's map itself, so the entries present when applyAttributes runs are the ones
    // applied.
    this.attributes = attributes;
  }

  /**
   * @see app.graphml.io.ElementParser#resetProperties()
   */
  public void resetProperties() {
    // A fresh map, so properties parsed for one label do not carry over to the next.
    attributes = new HashMap(23);
  }

  /**
   * Applies all properties to the delivered label.
   * @param label the label to configure
   */
  public void applyAttributes(LabelModelBase label) {
    
    // For most keys an empty string from getString means the property is skipped and the label
    // keeps its current value.
    String val = getString("text");
    if (!"".equals(val)) {
      label.setLabelText(val);
    }
    val = getString("configuration");
    if (!"".equals(val)) {
      label.setConfiguration(val);
    }
    val = getString("fill");
    if (!"".equals(val)) {
      label.setFillColor(GraphReader.parseColor(val));
    }
    val = getString("color");
    if (!"".equals(val)) {
      label.setTextColor(GraphReader.parseColor(val));
    }
    val = getString("outline");
    if (!"".equals(val)) {
      label.setBorderColor(GraphReader.parseColor(val));
    }
    // Presence is tested on the string form, then the value is read through getInt.
    if (!"".equals(getString("fontSize"))) {
      label.setFontSize(getInt("fontSize"));
    }
    val = getString("fontStyle");
    if (!"".equals(val)) {
      label.setFontStyle(parseFontStyle(val));
    }
    val = getString("fontName");
    if (!"".equals(val)) {
      label.setFontName(val);
    }
    val = getString("alignment");
    if (!"".equals(val)) {
      label.setAlignment(parseAlignment(val));
    }
    if (!"".equals(getString("rotationAngle"))) {
      label.setRotationAngle(getDouble("rotationAngle"));
    }
    if (!"".equals(getString("visible"))) {
      label.setVisible(getBoolean("visible"));
    }
    // A relative icon path is resolved against the URL of the graph that owns the label: the node
    // label's graph, or the graph of the edge carrying the text shape.
    val = getString("icon");
    if (!"".equals(val)) {
      URL url = null;
      RealizedGraph rg = null;
      if (label instanceof NodeLabel) {
        rg = ((NodeLabel) label).getRealizedGraph();
      } else if (label instanceof TextShape) {
        rg = (RealizedGraph) ((TextShape) label).getEdge().getGraph();

      }
      url = rg.getUrl();
      URL iconUrl = resolveIconUrl(val, url);
      if (iconUrl != null) {
        label.setIcon(new ImageIcon(iconUrl));
      }
    }
    val = getString("horizontalTextPosition");
    if (!"".equals(val)) {
      label.setHorizontalTextPosition(parseHorizontalPosition(val));
    }
    val = getString("verticalTextPosition");
    if (!"".equals(val)) {
      label.setVerticalTextPosition(parseVerticalPosition(val));
    }
    if (!"".equals(getString("iconTextGap"))) {
      // The cast keeps only the low 8 bits, e.g. 300 becomes 44.
      label.setIconTextGap((byte) getInt("iconTextGap"));
    }

    // Applied every time, whether or not the key is present.
    label.setUnderlineText(getBoolean("underlineText"));
    // Both keys are required. A failure to resolve the class or parse the value, including a
    // LinkageError, is only logged, and the label's user data stays unchanged.
    if (attributes.containsKey("userdata")
        && attributes.containsKey("userdataclass")) {
      String value = getString("userdata");
      String clazz = getString("userdataclass");
      try {
        Class c = ShapeNodeParser.userDataClass(clazz);
        Object obj = Partition.instance().parse(value, c);
        label.setUserData(obj);
      } catch (Exception ex) {
        DebugLog.log((Object) ("Could not parse userdata " + value + " [" + clazz + "] " + ex));
      } catch (LinkageError ex) {
        DebugLog.log((Object) ("Could not parse userdata " + value + " [" + clazz + "] " + ex));
      }
    }
    if (attributes.containsKey("autoSizePolicy")) {
      label.setAutoSizePolicy(parseAutoSizePolicy(getString("autoSizePolicy")));
    }
    // Anchor lookup order: side anchors, then compass anchors, then a model with optional free x/y
    // coordinates.
    String anchor = getString("anchor");
    if (label instanceof NodeLabel) {
      NodeLabel nl = (NodeLabel) label;
     
      Object obj;
      if (((obj = sideAnchors.get(anchor)) instanceof Byte)) {
        label.setModelType((byte) 1);
        label.setPosition(((Byte) obj).byteValue());
      } else if ((obj = compassAnchors.get(anchor)) instanceof Byte) {
        if (attributes.containsKey("model")) {
          Object o2 = modelTypes.get(getString("model"));
          if (o2 instanceof Byte) {
            label.setModelType(((Byte) o2).byteValue());
          }
        } else {
          label.setModelType((byte) 5);
        }
        label.setPosition(((Byte) obj).byteValue());
      } else {
        if (attributes.containsKey("model")) {
          Object o2 = modelTypes.get(getString("model"));
          if (o2 instanceof Byte) {
            label.setModelType(((Byte) o2).byteValue());
          }
        }
        // Absolute x/y become an offset from the owner figure and force model type 4, overriding
        // any model set just above. E.g. x=150 with the owner at X=100 gives 50. With no owner,
        // only the model changes.
        if (attributes.containsKey("x") && attributes.containsKey("y")) {
          label.setModelType((byte) 4);
          Figure figure = nl.getOwner();
          if (figure != null) {
            nl.setPosition(getDouble("x") - figure.getX(),
                getDouble("y") - figure.getY());
          }
        }
      }
      if (attributes.containsKey("borderDistance")) {
        nl.setDistance(getDouble("borderDistance"));
      }
    } else if (label instanceof TextShape) {
      TextShape tl = (TextShape) label;

      if (attributes.containsKey("model")) {
        Object o2 = edgeLabelModels.get(getString("model"));
        if (o2 instanceof Byte) {
          label.setModelType(((Byte) o2).byteValue());
        }
      }
      // For edge labels a known "position" keyword takes precedence, and x/y is consulted only
      // when "position" is absent.
      if (attributes.containsKey("position")) {
        Object obj = edgePositions.get(getString("position"));
        if (obj instanceof Byte) {
          byte pos = ((Byte) obj).byteValue();
          label.setPosition(((Byte) obj).byteValue());
        }
      } else if (attributes.containsKey("x") && attributes.containsKey("y")) {
        double x = getDouble("x");
        double y = getDouble("y");
        
        // The search is reset before findLabelAt. A null result leaves the label where it was.
        tl.resetLabelSearch();
        Object position = tl.findLabelAt(x, y);
        if (position != null) {
          tl.setLabel(position);
        }
        
      }

    }
    // Both dimensions are required. A single one is ignored.
    if (getAttributes().containsKey("contentWidth") &&
        getAttributes().containsKey("contentHeight")) {
      label.setContentSize(getDouble("contentWidth"), getDouble("contentHeight"));
    }
  }

  /**
   * Parses the delivered string and converts it to a corresponding auto resize
   * policy.
   * @param value the string to parse
   * @return the corresponding auto resize value
   */
  public static byte parseAutoSizePolicy(String value) {
    // Unknown keywords give 0, and value must be non-null because equals is called on it.
    if (value.equals("node_size")) {
      return 3;
    }
    if (value.equals("none")) {
      return 4;
    }
    if (value.equals("node_width")) {
      return 1;
    }
    if (value.equals("node_height")) {
      return 2;
    }
    return 0;
  }

  /**
   * Parses the delivered string and converts it to a corresponding font style.
   * @param value the font style string
   * @return the corresponding font style
   */
  public static int parseFontStyle(String value) {
    // "bolditalic" combines the flags: BOLD (1) | ITALIC (2) = 3. Any other unknown keyword gives
    // PLAIN.
    if (value.equals("bolditalic")) {
      return Font.BOLD | Font.ITALIC;
    } else if (value.equals("bold")) {
      return Font.BOLD;
    } else if (value.equals("italic")) {
      return Font.ITALIC;
    }
    return Font.PLAIN;
  }

  /**
   * Parses the delivered string and converts it to a corresponding horizontal
   * text position.
   * @param value the horizontal text position string
   * @return the corresponding horizontal position
   */
  public static byte parseHorizontalPosition(String value) {
    // Any keyword other than the four listed, e.g. "center", gives 2.
    if (value.equals("left")) {
      return 8;
    } else if (value.equals("right")) {
      return 16;
    } else if (value.equals("left_aligned")) {
      return 32;
    } else if (value.equals("right_aligned")) {
      return 64;
    }
    return 2;
  }

  /**
   * Parses the delivered string and converts it to a corresponding vertical
   * text position.
   * @param value the vertical text position string
   * @return the corresponding vertical position
   */
  public static byte parseVerticalPosition(String value) {
    // Anything besides "top" and "center" gives 4.
    if (value.equals("top")) {
      return 1;
    } else if (value.equals("center")) {
      return 2;
    }
    return 4;
  }

  /**
   * Parses the delivered string and converts it to a corresponding alignment
   * value.
   * @param value the alignment string
   * @return the corresponding alignment
   */
  public static byte parseAlignment(String value) {
    // Anything besides "left" and "right", e.g. "center", gives 1.
    if (value.equals("left")) {
      return 0;
    } else if (value.equals("right")) {
      return 2;
    }
    return 1;
  }

  /**
   * Tries value as an absolute URL first, then relative to the graph URL. E.g. "icons/a.png"
   * against file:/data/g.graphml gives file:/data/icons/a.png. If both fail, including a relative
   * value with a null base, it returns null and no icon is set.
   */
  URL resolveIconUrl(String value, URL url) {
    try {
      return new URL(value);
    } catch (MalformedURLException ex) {
      try {
        return new URL(url, value);
      } catch (MalformedURLException ex2) {
        return null;
      }
    }
  }

}
