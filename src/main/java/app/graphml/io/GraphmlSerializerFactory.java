package app.graphml.io;

import app.view.RealizedGraph;
import parser.ParseHandler;

/**
 * Default implementation of {@link ParserFactory} that simply concatenates
 * handlers to the right places in the grammar.
 */
public class GraphmlSerializerFactory implements ParserFactory {
  public ParseHandler dataParser(RealizedGraph g, ParseHandler a) {
    GraphDataHandler f = (GraphDataHandler) a;
    // The DataParser shares the node and edge maps of the given handler. That handler must be a
    // GraphDataHandler.
    return new DataParser(g, f.nodeMap, f.edgeMap);
  }

  public ParseHandler rootParser(RealizedGraph g) {
    ElementParser c = new ElementParser();
    c.addChild("graph", (ElementParser) graphParser(g, c));
    return c;
  }

  public ParseHandler graphParser(RealizedGraph g, ParseHandler a) {
    RealizerParser y = new RealizerParser(g);
    y.addChild("node", (ElementParser) nodeParser(g, y));
    // "edge" goes to the DataParser and "interedge" goes to the EdgeParser. Both fill y's edge
    // map.
    y.addChild("edge", (ElementParser) dataParser(g, (ParseHandler) y));
    y.addChild("interedge", (ElementParser) edgeParser(g, y));
    return y;
  }

  /**
   * Returns a {@link ParseHandler} for edges in the root graph.
   */
  public ParseHandler edgeParser(RealizedGraph g, RealizerParser y) {
    return new EdgeParser(g, y.edgeMap, y);
  }

  /**
   * Returns a {@link ParseHandler} for nodes in the root graph.
   */
  public ParseHandler nodeParser(RealizedGraph g, ParseHandler a) {
    RealizerParser y = (RealizerParser) a;
    // This factory is passed on, so nested graph elements get parsers from graphParser
    // recursively.
    return new GraphParseHandler(g, y.nodeMap, y, this);
  }

}
