/*
 * Extends the radial tree layout so that a node whose out-edges carry precomputed angles spreads
 * its children by those angles instead of by the base behaviour. setAngles supplies the out-angles
 * and in-angles and switches this on. Fixed angles, when given, order the children if
 * sort-by-angle is enabled. spreadChildren places children in angle order inside a window centred
 * on 180°. It keeps enlarging their radii until every child ends within that window and no child
 * lands more than sweepAngle degrees from its wanted angle.
 */
package app.layout.ring;

import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.Edge2;
import app.graph.model.IntNodeMap;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import layout.radial.RadialTreeLayouter;

import java.util.Comparator;

class RadialSpacer extends RadialTreeLayouter {
	IntNodeMap inAngles;
	EdgeMap outAngles;
	EdgeMap fixedAngles;
	/**
	 * Stays false until setAngles, so hasFixedAngle returns false and every node uses the base
	 * behaviour.
	 */
	boolean anglesSet = false;
	/**
	 * The largest allowed deviation, in degrees, between a child's placed and wanted angle. It
	 * grows by 10 when radii overflow to infinity.
	 */
	double sweepAngle = 90.0;

	public EdgeMap getFixedAngles() {
		return fixedAngles;
	}

	public void setFixedAngles(EdgeMap fixedAngles) {
		this.fixedAngles = fixedAngles;
	}

	public boolean isSkipPlacement() {
		return skipPlacement;
	}


	private boolean skipPlacement = false;
	
	protected void arrangeChildren(Node2 node) {
		// While skipPlacement is set, children keep their current order.
		if (skipPlacement) return;

		// Requires setFixedAngles to have been called, because the comparator reads fixedAngles
		// for every out-edge.
		if (isSortChildrenByAngle()) {
			node.sortOutEdges (new Comparator() {
				public int compare (Object o1,Object o2)
				{
					double a1 = fixedAngles.getDouble(o1);
					double a2 = fixedAngles.getDouble(o2);

					return (a1 > a2) ? 1 : (a1 < a2) ? -1 : 0;
				}}
			);
		} else super.arrangeChildren(node);
	}
	
	public void setSkipPlacement(boolean skipPlacement) {
		this.skipPlacement = skipPlacement;
	}

	void setSweepAngle(double angle) {
		sweepAngle = angle;
	}

	double getSweepAngle() {
		return sweepAngle;
	}

	void setAngles(EdgeMap outAngles, IntNodeMap inAngles) {
		this.inAngles = inAngles;
		this.outAngles = outAngles;
		anglesSet = true;
	}

	protected void spreadChildren (Node2 node) {
		if (!hasFixedAngle (node)) {
			super.spreadChildren (node);
			return;
		}

		NodeData data;
		double oldRadius,maxDeltaAngle,penAngle,startAngle,childAngle,diff,deltaAngle,stepAngle,a0;
		Node2 child;
		EdgeList childList;
		ListNode currPred;
		NodeData predData;
		Edge2 edge;

		double scalingFactor = getCompactionFactor();
		double childrenAngle = getChildrenAngle (node);

		childList = new EdgeList (node.outEdges());

		// grow the radii of the children until their fixed angles fit into the sweep angle
		while (true) {
			// The window is centred on 180: for childrenAngle 120, the pen starts at 120 and a0 =
			// 240.
			a0 = startAngle = (360-childrenAngle)/2.0+childrenAngle;
			deltaAngle = startAngle - childrenAngle;
			computeSpread (node);
			startAngle = (360.0 - childrenAngle) / 2.0;
			currPred = null;
			predData = null;

			for (ListNode curr = childList.firstNode(); curr != null; curr = curr.next()) {
				edge = (Edge2) curr.value();
				data = getNodeData (edge.target());
				childAngle = outAngles.getDouble (edge);
				// A positive diff is free space before this child's wanted position. The check
				// below caps that space so the child does not pass a0.
				diff = childAngle - (startAngle + data.rightAngle);

				if (diff >= 0.0 && childAngle + data.leftAngle >= a0) {
					if (startAngle + data.getTotalAngle() <= a0)
						diff = a0 - startAngle - data.getTotalAngle();
					else
						diff = 2 * (a0-(childAngle + data.leftAngle));
				}

				data.gapAngle = 0.0;

				if (diff >= 0.0) {
					data.gapAngle = diff;
					currPred = curr;
					predData = data;
				} else {
					// The pen moves back by half the overlap, but by no more than half the child's
					// width. The same amount is then taken from the gaps left before earlier
					// children, walking backwards. If those run out, the rest is pushed forward
					// again.
					stepAngle = diff < -(data.leftAngle + data.rightAngle)
					            ? (data.leftAngle + data.rightAngle) / 2.0 : -diff / 2.0;
					startAngle -= stepAngle;

					if (startAngle <= a0 && startAngle + data.getTotalAngle() > a0) {
						maxDeltaAngle = startAngle + stepAngle;
						stepAngle = (startAngle += stepAngle) + data.getTotalAngle() - a0;
						startAngle -= stepAngle;
					}

					maxDeltaAngle = stepAngle;

					// take the missing space from the gaps of the preceding children
					while (currPred != null && maxDeltaAngle > predData.gapAngle) {
						maxDeltaAngle -= predData.gapAngle;
						predData.gapAngle = 0.0;
						currPred = currPred.prev();

						if (currPred != null)
							predData = getNodeData (((Edge2) currPred.value()).target());
						else {
							predData = null;
							break;
						}
					}

					if (currPred != null)
						predData.gapAngle -= maxDeltaAngle;
					else
						startAngle += maxDeltaAngle;
				}

				startAngle += data.getTotalAngle();
			}

			// Accepts the placement only if every child ended within a0 and each child lands
			// within sweepAngle of its wanted angle.
			if (startAngle <= a0) {
				maxDeltaAngle = 0.0;
				penAngle = (360.0 - childrenAngle) / 2.0;
				EdgeCursor ecc = node.outEdges();

				while (ecc.ok()) {
					edge = ecc.edge();
					childAngle = outAngles.getDouble (edge);

					data = getNodeData (edge.target());
					diff = penAngle + data.gapAngle + data.rightAngle;

					if (maxDeltaAngle < Math.abs (diff - childAngle))
						maxDeltaAngle = Math.abs (diff - childAngle);

					penAngle += data.getTotalAngle();

					ecc.next();
				}

				if (maxDeltaAngle <= sweepAngle)
					return;
			}

			// Otherwise, each child's radius grows by the compaction factor, for example 100 → 150
			// at 0.5, and the loop retries. The loop exits only through the return above.
			int radiiFix = 0;

			NodeCursor nc = node.successors();

			while (nc.ok()) {
				child = nc.node();
				oldRadius = getNodeData (child).radius;
				double newRadius = oldRadius * (1.0 + scalingFactor);

				// An overflow resets the radius to the base radius and widens sweepAngle, which
				// loosens the acceptance test.
				if (Double.isInfinite (newRadius)) {
					newRadius = getBaseRadius();
					radiiFix = 1;
				}

				getNodeData (child).radius = newRadius;
				nc.next();
			}

			if (radiiFix == 1)
				sweepAngle += 10;
		}
	}

	/**
	 * Computes the total angle needed to fit the children nodes of the given
	 * node into.
	 *
	 * @param node a node of the graph
	 * @return the total angle in the range [0,360] needed by the children
	 */
	
	protected double getChildrenAngle (Node2 node) {
		if (!hasFixedAngle (node))
			return super.getChildrenAngle (node);

		// A node without in-edges is the root and may use the root angle; all others get the maximum
		// angle.
		if (node.degree() == node.outDegree())
			return getRootAngle();
		else
			return getMaxAngle();
	}

	
	/**
	 * True only after setAngles, for a node with out-edges whose first out-edge has a stored
	 * angle.
	 */
	boolean hasFixedAngle (Node2 node) {
		return anglesSet && node.outDegree() != 0 && outAngles.get (node.firstOutEdge()) != null;
	}
}
