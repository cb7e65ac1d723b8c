/*
 * Turns a parsed edge element into an inter-edge of a grouped graph. finish reads the sourcePath,
 * targetPath and representative attributes and resolves each path to a node by walking nested
 * RealizerParser instances. It then looks the representative edge up by id in the parent parser's
 * edge map and reconnects it between the two nodes through GraphHelper, and getValue returns that
 * edge.
 */
package app.graphml.io;

import app.graph.model.Edge2;
import app.graph.model.Node2;
import app.util.DebugLog;
import app.view.RealizedGraph;
import app.view.hierarchy.GraphHelper;

import java.util.Map;

public class EdgeParser extends ElementParser {

	private RealizedGraph graph;
	private Map edgeMap;
	private RealizerParser parentParser;
	private Edge2 edge;

	public EdgeParser(RealizedGraph graph, Map edgeMap, RealizerParser parentParser) {
		this.graph = graph;
		this.edgeMap = edgeMap;
		this.parentParser = parentParser;
	}

	public void finish() {
		try {
			String sourcePath = (String) attributes.get("sourcePath");
			String targetPath = (String) attributes.get("targetPath");
			// A missing representative id becomes -1 and goes through the same lookup as any other
			// id.
			int rid = getIntOr("representative", -1);
			if (sourcePath == null || targetPath == null)
			{
				System.out.println("Could not find source or target for "+sourcePath+" and "+targetPath);
				return;
			}
			GraphHelper helper = GraphHelper.forGraph(graph);
			// Without a GraphHelper for the graph, nothing is resolved and no edge is recorded.
			if (helper != null) {
				Node2 src = resolveNode(sourcePath, parentParser);
				Node2 tgt = resolveNode(targetPath, parentParser);
				Edge2 repEdge = (Edge2) parentParser.edgeMap.get(new Integer(rid));
				if (repEdge == null) 
				{
					DebugLog.log(this, 2, "Did not find representative edge "+ rid);
					System.out.println("Did not find representative edge "+ rid);
				}
				else {
					helper.convertToInterEdge(repEdge, src, tgt);
					this.edge = repEdge;
				}
			}

		} catch (NumberFormatException e) {
			// A path segment that is not a decimal integer makes new Integer throw, so the whole
			// edge is skipped after logging.
			DebugLog.log(e);
		}
	}
	
	// Paths have the form "groupIndex:...:nodeIndex"; each prefix selects a nested parser.
	protected Node2 resolveNode(String path, RealizerParser parentParser) {
		// Example: "2:5" takes the parser stored under 2 in nodeParsers and resolves "5" in that
		// parser's nodeMap, while a bare "5" is looked up directly.
		int colon = path.indexOf(':');
		if (colon < 0)
		{
			Node2 node2 = (Node2) parentParser.nodeMap.get(new Integer(path));
			return node2;
		}
		String firstPart = path.substring(0, colon);
		String secondPart = path.substring(colon + 1);
		Integer nid = new Integer(firstPart);
		RealizerParser nodeParser = (RealizerParser) parentParser.nodeParsers.get(nid);
		if (nodeParser == null) {
			DebugLog.log(this, 2, "Did not find parser for node " + nid + " in "
					+ parentParser);
			return null;
		} else
			return resolveNode(secondPart, nodeParser);
	}
	

	public Object getValue()
	{
		return this.edge;
	}

}
