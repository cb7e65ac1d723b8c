package app.graphml.io;

import app.view.RealizedGraph;
import parser.ParseHandler;

/**
 * Makes the parse handlers for the parts of a graph file.
 */
public interface ParserFactory {
  /** The handler of the document, with the top graph as its child. */
  ParseHandler rootParser(RealizedGraph g);

  /** The handler of a graph element; the parent is the handler of the enclosing element. */
  ParseHandler graphParser(RealizedGraph g, ParseHandler parent);

  /** The handler of the node elements of a graph. */
  ParseHandler nodeParser(RealizedGraph g, ParseHandler graphHandler);

  /** The handler of the edge elements of a graph. */
  ParseHandler dataParser(RealizedGraph g, ParseHandler graphHandler);
}
