/*
 * Keeps the graph being parsed together with node and edge maps that other parsers fill, and
 * corrects node sizes once parsing ends. A defaultnodesize attribute sets the nested shape
 * parser's size hint to Math.PI, which is the marker value that finish() then looks for on each
 * node side.
 */
package app.graphml.io;

import app.graph.model.NodeCursor;
import app.view.Figure;
import app.view.NodeLabel;
import app.view.RealizedGraph;

import java.util.HashMap;
import java.util.Map;

/**
 * A base ParseHandler for storing graph data.
 */
public class GraphDataHandler extends ElementParser {
  protected RealizedGraph graph;

  /**
   * Maps node ids to parsed nodes.
   */
  protected Map nodeMap;

  protected Map edgeMap;

  /**
   * Creates a new GraphDataHandler for the given graph.
   */
  public GraphDataHandler(RealizedGraph g) {
    graph = g;
    nodeMap = new HashMap();
    edgeMap = new HashMap();
  }

  /**
   * Overrides super to return the graph.
   */
  public Object getValue() {
    return graph;
  }

  /**
   * Returns the edge map.
   */
  public Map getEdgeData() {
    return edgeMap;
  }

  /**
   * Returns the map from node ids to nodes.
   */
  public Map getNodeData() {
    return nodeMap;
  }


  /**
   * Overrides super to handle default node size data.
   */
  public void setAttribute(String s, Object value) {
    super.setAttribute(s, value);
    // The hint is set only when the node handler is an ElementParser whose graphics handler is a
    // ShapeNodeParser; in any other case the attribute is just stored by super.
    if ("defaultnodesize".equalsIgnoreCase(s)
            && (handlers.get("node") instanceof ElementParser)) {
      Object nodeParser = handlers.get("node");
      if (((ElementParser) nodeParser).handlers.get("graphics") instanceof ShapeNodeParser) {
        ((ShapeNodeParser) ((ElementParser) nodeParser).handlers
                .get("graphics")).sizeHint = new Double(Math.PI);
      }
    }
  }

  /**
   * Overrides super to handle default node size data.
   */
  public void finish() {
    String defaultNodeSize = getString("defaultnodesize");
    boolean defaultLabelSize = false;
    // Label sizing is chosen only by the value labelsize, in any case; any other value, or none,
    // leads to the reset branch.
    if (defaultNodeSize != null && defaultNodeSize.length() > 0
            && "labelsize".equalsIgnoreCase(defaultNodeSize)) {
      defaultLabelSize = true;
    }

    // The insets and minimum sizes default to 5.0 and are used only in label-size mode.
    double defaultNodeInsetsHorizontal = getDoubleOr("defaultnodeinsetshorizontal", 5.0);
    double defaultNodeInsetsVertical = getDoubleOr("defaultnodeinsetsvertical", 5.0);
    double defaultNodeMinWidth = getDoubleOr("defaultnodeminwidth", 5.0);
    double defaultNodeMinHeight = getDoubleOr("defaultnodeminheight", 5.0);

    boolean hasDefaultWidth, hasDefaultHeight;
    for (NodeCursor it = graph.nodes(); it.ok(); it.next()) {
      Figure nodeFig = graph.getNodeRealizer(it.node());
      if (nodeFig != null) {
        hasDefaultHeight = isDefaultHeight(nodeFig);
        hasDefaultWidth = isDefaultWidth(nodeFig);
        switch (defaultLabelSize == true ? 1 : 0) {
          case 1:
            // w and h mean "keep this side", so the negated flags make it resize only the sides
            // that still carry the PI marker.
            adjustNodeSize(nodeFig, !hasDefaultWidth, !hasDefaultHeight, defaultNodeInsetsHorizontal,
                    defaultNodeInsetsVertical, defaultNodeMinWidth, defaultNodeMinHeight);
            break;
          default:
            // Without label sizing, a marked side becomes 300 and explicitly sized sides stay
            // unchanged.
            if (hasDefaultHeight)
              resetHeight(nodeFig);
            if (hasDefaultWidth)
              resetWidth(nodeFig);
        }
      }
    }
    super.finish();
  }

  /**
   * Sizes the node to its label plus insets, but not below the minimum size.
   */
  void adjustNodeSize(Figure r, boolean w, boolean h, double insetsH, double insetsV,
                      double minW, double minH) {
    if (r.getLabelCount() < 1)
      return; // no label -- no adjustment
    NodeLabel label;
    double val;
    // Size is taken from the one label that getLabel() returns.
    label = r.getLabel();
    if (!w) {
      // For example, a label width of 40 with insetsH 5 gives 50, while a width of 0 gives 10,
      // which is raised to minW if minW is larger.
      val = label.getWidth() + 2 * insetsH;
      if (val < minW)
        val = minW;
      r.setWidth(val);
    }
    if (!h) {
      val = label.getHeight() + 2 * insetsV;
      if (val < minH)
        val = minH;
      r.setHeight(val);
    }
  }

  boolean isDefaultHeight(Figure r) {
    // Compares exactly against the Math.PI marker that setAttribute installs as the size hint.
    return r.getHeight() == Math.PI;
  }

  boolean isDefaultWidth(Figure r) {
    return r.getWidth() == Math.PI;
  }

  void resetWidth(Figure r) {
    r.setWidth(300);
  }

  void resetHeight(Figure r) {
    r.setHeight(300);
  }
}
