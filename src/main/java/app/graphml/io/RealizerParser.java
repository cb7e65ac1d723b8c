/*
 * Parses a graph level and, once it ends, links group members to their group nodes through
 * GraphHelper; nothing happens for a graph without a helper.
 */
package app.graphml.io;

import app.graph.model.Node2;
import app.graph.model.NodeList2;
import app.view.RealizedGraph;
import app.view.hierarchy.GraphHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RealizerParser extends GraphDataHandler {

	public RealizerParser(RealizedGraph graph) {
		super(graph);
	}

	/**
	 * nodeParsers maps a group node id to the nested parser that EdgeParser.resolveNode descends
	 * into. groupMembers maps a nodeMap key of a group node to the NodeList2 of its members.
	 */
	protected Map nodeParsers = new HashMap();
	protected Map groupMembers = new HashMap();

	public void finish() {
		GraphHelper helper = GraphHelper.forGraph(graph);
		if (helper != null) {
			for (Iterator it = groupMembers.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				Node2 node = (Node2) nodeMap.get(entry.getKey());
				NodeList2 nl = (NodeList2) entry.getValue();
				if (nl != null)
					for (int i = 0; i < nl.size(); i++)
						helper.setParentNode((Node2) nl.get(i), node);
			}

		}
	}

}
