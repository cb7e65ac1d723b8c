/*
 * Writes a graph's body. It writes a fixed empty label and a directed flag, then one node element
 * per node and one edge element per edge in the graph's cursor order. Each element's content is
 * delegated to the configured node or edge writer.
 */
package app.graphml.io;

import app.graph.model.EdgeCursor;
import app.graph.model.Edge2;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.view.RealizedGraph;

import java.io.IOException;

public class GraphWriter implements ElementWriter {
	private ElementWriter nodeWriter;
	private ElementWriter edgeWriter;

	public GraphWriter() {
		this(null, null);
	}

	public GraphWriter(ElementWriter nodeWriter, ElementWriter edgeWriter) {
		this.nodeWriter = nodeWriter;
		this.edgeWriter = edgeWriter;
	}

	public void write(Object o, XmlWriter h) throws IOException {
		RealizedGraph graph = (RealizedGraph) o;
		h.writeStringAttribute("label", "");
		h.writeIntAttribute("directed", 1);
		int nodeid = 0;
		// A null writer skips that whole group of elements, so nodes alone or edges alone can be
		// written.
		if (nodeWriter != null) {
			NodeCursor it = graph.nodes();
			for (; it.ok(); it.next()) {
				nodeid++;
				Node2 node= it.node();
				h.startElement("node");
				nodeWriter.write(node, h);
				h.endElement();
			}
		}
		if (edgeWriter != null) {
			Edge2 e;
			for (EdgeCursor edgeIt = graph.edges(); edgeIt.ok(); edgeIt
					.next()) {
				e = edgeIt.edge();
				h.startElement("edge");
				edgeWriter.write(e, h);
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

	public ElementWriter getNodeWriter() {
		return nodeWriter;
	}

	public void setNodeWriter(ElementWriter nodeWriter) {
		this.nodeWriter = nodeWriter;
	}


}
