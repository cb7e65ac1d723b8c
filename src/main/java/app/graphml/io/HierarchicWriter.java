/*
 * Writes the hierarchy layer of a graph: a hierarchic flag when the graph has a GraphHelper, the
 * node writer's output for the whole graph, and then one interedge element per EdgeId held in the
 * edges list. The list is emptied at the start of each write and exposed through getEdges, so only
 * entries added after that point in the same call are emitted. pathKey builds the colon-separated
 * paths that EdgeParser.resolveNode reads back.
 */
package app.graphml.io;

import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.view.RealizedGraph;
import app.view.hierarchy.GraphHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HierarchicWriter implements ElementWriter {
	private HierarchicWriter parent;
	private ElementWriter nodeWriter;
	private ElementWriter edgeWriter;
	private List edges;

	public HierarchicWriter(HierarchicWriter parentWriter) {
		this(null, null, parentWriter);
	}

	public HierarchicWriter(ElementWriter nodeWriter,
			ElementWriter edgeWriter, HierarchicWriter parentWriter) {
		this.parent = parentWriter;
		this.nodeWriter = nodeWriter;
		this.edgeWriter = edgeWriter;
		edges = new ArrayList(20);
	}

	public void write(Object o, XmlWriter h) throws IOException {
		edges.clear();
		RealizedGraph graph = (RealizedGraph) o;
		GraphHelper helper = GraphHelper.forGraph(graph);
		if (helper != null)
			h.writeIntAttribute("hierarchic", 1);
		if (nodeWriter != null)
			nodeWriter.write(o, h);
		if (edgeWriter != null) {
			Iterator it = edges.iterator();
			while (it.hasNext()) {
				h.startElement("interedge");
				EdgeId edge = (EdgeId) it.next();
				edgeWriter.write(edge, h);
				h.endElement();
			}
		}
	}

	public ElementWriter getEdgeWriter() {
		return edgeWriter;
	}

	public void setEdgeWriter(ElementWriter edgeWriter) {
		this.edgeWriter = edgeWriter;
	}

	public List getEdges() {
		return edges;
	}

	// Builds a colon-separated chain of group node indices from root down to the node.
	public String pathKey(Graph2 root, Node2 n, GraphHelper helper) {
		// Example: node 3 in a group anchored by node 1, itself in a group anchored by node 0 in
		// root, gives "3", then "1:3", then "0:1:3". A node directly in root gives just its index.
		Graph2 g = n.getGraph();
		String s = Integer.toString(n.index());
		for (; g != root; g = helper.getParentGraph(g)) {
			Node2 n2 = helper.getAnchorNode(g);
			s = (new StringBuffer()).append(Integer.toString(n2.index()))
					.append(":").append(s).toString();
		}

		return s;
	}

	public ElementWriter getNodeWriter() {
		return nodeWriter;
	}

	public void setNodeWriter(ElementWriter nodeWriter) {
		this.nodeWriter = nodeWriter;
	}
}
