package layout.crossing;

import app.graph.layout.Graph2;
import app.graph.layout.PortConstraint;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.geom.Point3;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The <code>CoordinateAssigner</code> assigns the coordinates to the nodes and edges.
 */
public class CoordinateAssigner implements CoordinateStage {
	private GroupingSupport grouping;

	/**
	 * Orders the layers of the given graph by the coordinates of its current drawing, using the given
	 * <code>Layering</code> and the given <code>EdgeClassifier</code>.
	 * @param graph the graph on which the stage operates.
	 * @param layering the <code>Layering</code> that contains the layer assignments.
	 * @param measures the <code>EdgeClassifier</code> which measured the graph.
	 * @param context the <code>LayoutContext</code> that contains global layout informations.
	 */
	public void sequence(Graph2 graph, Layering layering, EdgeClassifier measures, LayoutContext context) {
		grouping = (GroupingSupport)graph.getDataProvider("groupingSupport").get(graph);
		
		// Calculate for each layer the smallest and largest coordinate covered by its normal nodes.
		// create the arrays for the positions
		int layerCount = layering.layerCount();
		// Per layer, the smallest start and largest end position of its type-0 nodes.
		double[] lowerCoord = new double[layerCount], upperCoord = new double[layerCount];
		// initialize
		Arrays.fill(lowerCoord, Double.MAX_VALUE);
		// Negative MAX_VALUE, not MIN_VALUE, which is the smallest positive double; these
		// sentinels mark a layer with no type-0 node.
		Arrays.fill(upperCoord, -Double.MAX_VALUE);
		
		// go through all the layers
		for (int li = 0; li < layerCount; li++) {
			for (ListNode ln = layering.layerAt(li).getNodes().firstNode(); ln != null; ln = ln.next()) {
				Node2 node = (Node2)ln.value();
				// only nodes of type 0 define the range of a layer
				if (measures.getInfo(node).getType() != 0)
					continue;
				double height = graph.getHeight(node);
				double pos = graph.getY(node);
				// check is node in actual layer is upper/lower most
				if (upperCoord[li] < pos + height)
					upperCoord[li] = pos + height;				
				if (lowerCoord[li] > pos)
					lowerCoord[li] = pos;
			}
		}
		// set dummy values if there is no normal node in a layer
		for (int li = 0; li < layerCount; li++) {
			// A layer without type-0 nodes gets a lower bound one unit past the previous layer's
			// upper bound, or past its lower bound if that is also unset. A first layer with no
			// such node gets -MAX_VALUE - 1, which rounds back to -MAX_VALUE.
			if (lowerCoord[li] == Double.MAX_VALUE) {
				if (li < 1)
					lowerCoord[li] = upperCoord[li] - 1;
				else
					if (upperCoord[li-1] != -Double.MAX_VALUE)
						lowerCoord[li] = upperCoord[li-1] + 1;
					else
						lowerCoord[li] = lowerCoord[li-1] + 1;
			}
		}
		// Walked backwards so an empty layer can take the already resolved lower bound of the
		// layer after it.
		for (int li = layerCount - 1; li >= 0; li--) {
			if (upperCoord[li] == -Double.MAX_VALUE) {
				if (li < layerCount - 1)
					upperCoord[li] = lowerCoord[li+1];
				else
					upperCoord[li] = lowerCoord[li] + 1;
			}
		}
		
		// Calculate the median coordinate of each layer; layers of type 2 and 3 lie
		// between their neighbouring layers (a pair 2 followed by 3 shares the gap)
		double[] medians = new double[layerCount];
		for (int li = 0; li < layerCount; li++) {
			if (layering.layerAt(li).getType() == 2) {
				// A type-2 layer reads li-1, li+1 and possibly li+2, so it must never be first or
				// last. With a following type-3 layer it sits a quarter of the gap: upper 10,
				// lower 30 gives (30+30)/4 = 15, and the type-3 layer gets (10+90)/4 = 25.
				if (layering.layerAt(li+1).getType() == 3)
					medians[li] = (3*upperCoord[li-1] + lowerCoord[li+2]) / 4;
				else
					medians[li] = (upperCoord[li-1] + lowerCoord[li+1]) / 2;
			}
			else
				if (layering.layerAt(li).getType() == 3) {
					// A type-3 layer likewise needs a layer before and after it.
					if (layering.layerAt(li-1).getType() == 2)
						medians[li] = (upperCoord[li-2] + 3*lowerCoord[li+1]) / 4;
					else
						medians[li] = (upperCoord[li-1] + lowerCoord[li+1]) / 2;
				}
				else
					medians[li] = (lowerCoord[li] + upperCoord[li]) / 2;
		}
		
		// Iterate over the layers and assign each node a coordinate at the median of its layer.
		for (int li = 0; li < layerCount; li++) {
			// indices of the neighbouring layers, skipping the partner of a 2/3 layer pair
			int upperLayer;
			int lowerLayer;
			// get the layer
			Layer layer = layering.layerAt(li);
			// Neighbour indices skip the partner of a 2/3 pair so the bounds cover the whole gap;
			// only lowerLayer is used for type 6 and only upperLayer for type 7.
			if (layer.getType() == 2) {
				upperLayer = li - 1;
				if (layering.layerAt(li+1).getType() == 3)
					lowerLayer = li + 2;
				else
					lowerLayer = li + 1;
			}
			else
				if (layer.getType() == 3) {
					lowerLayer = li + 1;
					if (layering.layerAt(li-1).getType() == 2)
						upperLayer = li - 2;
					else
						upperLayer = li - 1;
				}
				else {
					upperLayer = li - 1;
					lowerLayer = li + 1;
				}
			// median of the layer
			double median = medians[li];
			// go through the layer
			for (ListNode ln = layer.getNodes().firstNode(); ln != null; ln = ln.next()) {
				Node2 node = (Node2)ln.value();
				// get the EdgeInfo
				EdgeInfo info = measures.getInfo(node);
				// The returned coordinate is discarded.
				graph.getCenterX(node);
				
				// calc position
				switch(info.getType()) {
					// Type-0 nodes keep their current position; they defined the layer bounds
					// above.
					case 0:
						break;
					case 6: {
						// average of the positions of the incoming edges, interpolated at the median
						double value = 0;
						for (Edge2 edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
							Edge2 edge2 = measures.getInfo(edge).getReplacement();
							NodeInfo edgeInfo = measures.getInfo(edge2);
	
							if (edgeInfo != null && edgeInfo.getReplacement() != null)
								// use the replacement of the replacement if there is one
								edge2 = edgeInfo.getReplacement();
							
							DoublyLinkedList points = graph.getPoints(edge2);
							value += interpolate(points, ((Point3)points.getFirst()).y, lowerCoord[lowerLayer], median);
						}
						// Divides by inDegree, so a type-6 node needs at least one incoming edge
						// or the result is NaN.
						graph.setCenter(node, value / node.inDegree(), median);
						break;
					}
					case 7: {
						// average of the positions of the outgoing edges, interpolated at the median
						double value = 0;
						for (Edge2 edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
							Edge2 edge2 = measures.getInfo(edge).getReplacement();
	
							NodeInfo edgeInfo = measures.getInfo(edge2);
	
							if (edgeInfo != null && edgeInfo.getReplacement() != null )
								// use the replacement of the replacement if there is one
								edge2 = edgeInfo.getReplacement();
							
							DoublyLinkedList points = graph.getPoints(edge2);
							value += interpolate(points, upperCoord[upperLayer], ((Point3)points.getLast()).y, median);
						}
						// Needs at least one outgoing edge for the same reason.
						graph.setCenter(node, value / node.outDegree(), median);
						break;
					}
					case 8: {
						// node in the path of an edge
						Edge2 edge = info.getEdge();
						NodeInfo nodeInfo = measures.getInfo(edge);
						
						// use the replacement edge if there is one
						if (nodeInfo.getReplacement() != null)
							edge = nodeInfo.getReplacement();
						
						DoublyLinkedList points = graph.getBends(edge);
						// add the SourcePoint of the first edge of the path
						Edge2 firstEdge = (Edge2)info.getPathHead().value();
						Point3 sourcePoint = graph.getSourcePoint(firstEdge);
						// The list returned by getEdgePoints is extended in place with both end
						// points, so the search below also sees the path's ends.
						points.addFirst(sourcePoint);
						// add the TargetPoint of the edge
						Point3 targetPoint = graph.getTargetPoint(edge);
						points.addLast(targetPoint);
						// get first greater and last lower point
						Point3 greater = (Point3)points.getLast();
						Point3 smaller = (Point3)points.getFirst();
						
						// search backwards for a point left of both the first point and the median
						for (ListNode scl = points.lastNode().prev(); scl != null; scl = scl.prev()) {
							Point3 lowerBound = (Point3)scl.value();
							if (lowerBound.y < smaller.y && lowerBound.y < median) {
								smaller = lowerBound;
								greater = (Point3)scl.next().value();
								break;
							}
						}
						
						// interpolate the real value of this node in the path at the point of the median
						graph.setCenter(node, smaller.x + (greater.x - smaller.x) * ((median - smaller.y) / (greater.y - smaller.y)), median);
						break;
					}
					case 9: {
						// node in the path of an edge, seen from its target side
						Edge2 edge = info.getEdge();
						NodeInfo nodeInfo = measures.getInfo(edge);
						
						// use the replacement edge if there is one
						if (nodeInfo.getReplacement() != null)
							edge = nodeInfo.getReplacement();
						
						DoublyLinkedList points = graph.getBends(edge);
						// add the TargetPoint of the first edge of the path
						points.addLast(graph.getTargetPoint((Edge2)info.getPathHead().value()));
						// add the SourcePoint of the edge
						points.addFirst(graph.getSourcePoint(edge));
						Point3 greater = (Point3)points.getLast();
						Point3 smaller = (Point3)points.getFirst();
						
						// search forwards for a point right of both the last point and the median
						for (ListNode scl = points.firstNode().next(); scl != null; scl = scl.next()) {
							Point3 upperBound = (Point3)scl.value();
							if (upperBound.y > greater.y && upperBound.y > median) {
								smaller = (Point3)scl.prev().value();
								greater = upperBound;
								break;
							}
						}
						
						// interpolate the real value of this node in the path at the point of the median
						graph.setCenter(node, smaller.x + (greater.x - smaller.x) * ((median - smaller.y) / (greater.y - smaller.y)), median);
						break;
					}
					case 12:
						// start of the group's geometry
						graph.setCenter(node, grouping.getNodeData(info.owner()).bounds.getX(), median);
						break;
					case 13: {
						// end of the group's geometry
						NodeGeometry geometry = grouping.getNodeData(info.owner());
						graph.setCenter(node, geometry.bounds.getX() + geometry.bounds.getWidth(), median);
						break;
					}
					case 1: {
						// normal edge
						Edge2 edge = info.getEdge();
						
						// get informations about the edge and its end nodes
						NodeInfo nodeInfo = measures.getInfo(edge);
						EdgeInfo sourceInfo = measures.getInfo(edge.source());
						EdgeInfo targetInfo = measures.getInfo(edge.target());
						
						Node2 edgeSource = edge.source();
						Node2 edgeTarget = edge.target();
						
						// special path information
						Point3 sourcePoint = null;
						Point3 targetPoint = null;
						
						// Kind 3 has no direct replacement, so a replacement edge whose source and
						// target keys match the ports of both end nodes is looked up first among
						// the source's incoming edges, then among the target's outgoing edges.
						if (nodeInfo.getType() == 3) {
							Edge2 newEdge = nodeInfo.getReplacement();
							
							if (newEdge == null) {
								// search the replacements of the source's incoming edges for matching ports
								Edge2 candidate = edge.source().firstInEdge();
								newEdge = candidate != null ? measures.getInfo(candidate).getReplacement() : null;
								NodeInfo candidateInfo = candidate != null ? measures.getInfo(newEdge) : null;
							
								// The candidate info is read before the loop test, so each
								// candidate's replacement must have an info entry.
								while (candidate != null && (!sourceInfo.getPort().equals(candidateInfo.getSourcePort()) || !targetInfo.getPort().equals(candidateInfo.getTargetPort()))) {
									candidate = candidate.nextInEdge();
									newEdge = candidate != null ? measures.getInfo(candidate).getReplacement() : null;
									candidateInfo = candidate != null ? measures.getInfo(newEdge) : null;
								}
								
								// if the search in the source's incoming edges was unsuccessful
								if (candidate == null) {
									// search the replacements of the target's outgoing edges
									candidate = edge.target().firstOutEdge();
									newEdge = candidate != null ? measures.getInfo(candidate).getReplacement() : null;
									candidateInfo = candidate != null ? measures.getInfo(newEdge) : null;
									while (candidate != null && (!sourceInfo.getPort().equals(candidateInfo.getSourcePort()) || !targetInfo.getPort().equals(candidateInfo.getTargetPort()))) {
										candidate = candidate.nextOutEdge();
										newEdge = candidate != null ? measures.getInfo(candidate).getReplacement() : null;
										candidateInfo = candidate != null ? measures.getInfo(newEdge) : null;
									}
								}
							}
							
							// reroute the pathpoints
							edgeSource = edge.source();
							edgeTarget = edge.target();
							edge = newEdge;
							sourcePoint = graph.getSourcePoint(edge);
							targetPoint = graph.getTargetPoint(edge);
						}
						else {
							
							// if the source node is of type 6 or 7 use the replacement edge's source point
							if (sourceInfo.getType() == 6 || sourceInfo.getType() == 7) {
								edgeSource = edge.source();
								edge = measures.getInfo(edge).getReplacement();
								edgeTarget = edge.target();
								sourcePoint = graph.getSourcePoint(edge);
							}
							// not an else if: both ends may need the replacement
							
							// if the target node is of type 6 or 7 use the replacement edge's target point
							if (targetInfo.getType() == 6 || targetInfo.getType() == 7) {
								edgeTarget = edge.target();
								edge = measures.getInfo(edge).getReplacement();
								edgeSource = edge.source();
								targetPoint = graph.getTargetPoint(edge);
							}
						}
						
						DoublyLinkedList points = graph.getBends(edge);
						
						
						if( sourcePoint != null){
							points.addFirst(sourcePoint);
						} else {
							// iterate up to source node to get sourcePoint of original edge
						
							// get the InSubnode
							Edge2 leadingEdge = node.firstInEdge();
							// go up until reach sourcenode of original edge;
							while(leadingEdge != null && leadingEdge.source() != edgeSource) {
								leadingEdge = leadingEdge.source().firstInEdge();
							}
						
							// add sourcePoint if found
							if(leadingEdge != null) {
								sourcePoint = graph.getSourcePoint(leadingEdge);
								points.addFirst(sourcePoint);
							}

						}
						if( targetPoint != null){
							points.addLast(targetPoint);
						} else {
						
							// get targetpoint from original edge if available
							
							// get outSubnode
							Edge2 leadingEdge = node.firstOutEdge();
						
							// go until original edge is reached
							while(leadingEdge != null && leadingEdge.target() != edgeTarget) {
								leadingEdge = leadingEdge.target().firstOutEdge();
							}
						
							// add targetPoint if found
							if(leadingEdge != null) {
								targetPoint = graph.getTargetPoint(leadingEdge);
								points.addLast(targetPoint);
							}
						}
						
						// interpolate the value for this node from its real position on the edge path at the median point
						graph.setCenter(node, interpolate(points, lowerCoord[li], upperCoord[li], median), median);
						
						break;
					}
					case 10: {
						Edge2 edge = info.getEdge();
						PortConstraint targetPort = measures.getInfo(edge).getTargetPort();
						PortConstraint sourcePort = measures.getInfo(edge).getSourcePort();
						boolean switched;

						// A reversed target port or mirrored source port flips which way the path
						// is expected to run.
						switched = (targetPort != null && targetPort.sides() == PortConstraint.SOUTH) || (sourcePort != null && sourcePort.sides() == PortConstraint.NORTH);
						DoublyLinkedList points = graph.getBends(edge);
						
						Edge2 leftEdge = (Edge2)info.getPathHead().value();
						Edge2 rightEdge = (Edge2)info.getPathHead().next().value();
						// check which of the path edges is at the source side
						if (leftEdge.opposite(node) == edge.source()) {
							points.addFirst(graph.getSourcePoint(leftEdge));
							points.addLast(graph.getTargetPoint(rightEdge));
						}
						else {
							points.addFirst(graph.getSourcePoint(rightEdge));
							points.addLast(graph.getTargetPoint(leftEdge));
						}
						Point3 sourcePoint = (Point3)points.getFirst();
						Point3 targetPoint = (Point3)points.getLast();
				
						
						// Midpoint between the two end positions; the loop looks for the first
						// segment, running in the expected direction, whose low end is before it
						// and high end at or after it.
						double midpoint = (sourcePoint.y + targetPoint.y) / 2;
						for (ListNode scl = points.firstNode().next(); scl != null; scl = scl.next()) {
							Point3 glp = (Point3)scl.prev().value();
							Point3 ghp = (Point3)scl.value();
							if (switched == (ghp.y > glp.y)) {
								// segment runs in the expected direction
								sourcePoint = (ghp.y < glp.y ? ghp : glp);
								targetPoint = (ghp.y > glp.y ? ghp : glp);
								if (sourcePoint.y < midpoint && targetPoint.y >= midpoint)
									// found the segment spanning the midpoint
									break;
							}
						}
						// If no segment matched, the pair last taken from a matching segment, or
						// else the two end points, is used.
						graph.setCenter(node, sourcePoint.x + (targetPoint.x - sourcePoint.x) * ((median - sourcePoint.y) / (targetPoint.y - sourcePoint.y)), median);
						break;
					}
				}
			}
		}
		
		// sort the layers
		LayerSorter sorter = new LayerSorter();
		// Ties return 0 so equal coordinates keep a stable order, and a NaN difference also
		// compares as equal.
		sorter.setComparator(new Comparator() {
			public int compare(Object a, Object b) {
				double result = graph.getCenterX((Node2)a) - graph.getCenterX((Node2)b);
				return result > 0 ? 1 : (result < 0 ? -1 : 0);
			}
		});
		sorter.sort(layering);
		
		// Runs after sorting so groups see the final order within each layer.
		grouping.assignLayers(layering);
	}

	/**
	 * Interpolates the value at <code>position</code> on the given path, using only the part
	 * of the path between the borders <code>a</code> and <code>b</code>.
	 */
	private final static double interpolate(DoublyLinkedList path, double a, double b, double position) {
		// With fewer than three points it interpolates straight across the whole path and ignores
		// the borders; equal positions give the mean to avoid dividing by zero.
		if (path.size() < 3) {
			Point3 low = (Point3)path.getFirst();
			Point3 high = (Point3)path.getLast();
			if (high.y != low.y)
				return low.x + (high.x - low.x)
									*
								 ((position - low.y) / (high.y - low.y));
			else
				return (low.x + high.x) / 2;
		}
		ListNode lr, hr;
		// Search the Node atleast >= a
		lr = path.firstNode().next();
		while (lr.next() != null && ((Point3)lr.value()).y < a)
			lr = lr.next();
		// Search the Node atmost <= b
		hr = path.lastNode().prev();
		while (hr.prev() != null && ((Point3)hr.value()).y > b)
			hr = hr.prev();
		// Points are assumed sorted by position, so if both searches stop on the same node only
		// that point lies in range.
		if (hr == lr)
			// only one point lies between the borders
			// -> interpolation impossible
			return ((Point3)lr.value()).x;
		else {
			// search the first point at or right of the position
			hr = lr.prev();
			// Scans from the point before lr to the first point at or past position, so the pair
			// found brackets it.
			while (hr.next() != null && ((Point3)hr.value()).y < position)
				hr = hr.next();

			// Search the Node position is in the middle of
			if (hr.prev() == null) {
				// no point before this one
				return ((Point3)hr.value()).x;
			}
			else {
				Point3 lp = (Point3)hr.prev().value();
				Point3 hp = (Point3)hr.value();
				// Equal positions would divide by zero, so the mean of both values is returned.
				if (lp.y != hp.y)
					// interpolate value between the two neighbouring points
					return lp.x + (hp.x - lp.x)
										*
									 ((position - lp.y) / (hp.y - lp.y));
				else
					return (lp.x + hp.x) / 2;
			}
		}
	}
}
