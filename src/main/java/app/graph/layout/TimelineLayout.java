/*
 * Cuts a drawing that has already been laid out into vertical strips and stacks those strips top
 * to bottom, so that the overall width-to-height ratio moves toward a target. doLayout first
 * sweeps node start and end events sorted by x, and goes on only if at least two groups of nodes
 * are separated by a horizontal gap. createColumns then cuts the event sweep into Column objects,
 * either directly or through the bisection in fitColumns. After that, edges are tied to their
 * nodes' columns, split at each column boundary they cross, ranked at every crossing, and rerouted
 * through the space between the stacked columns. All steps share the Column objects and the
 * per-edge EdgeEvent arrays, so they must run in the order doLayout uses: for example,
 * computeEdgeX needs segments that cross at most one boundary, and connectEdges and moveNodes need
 * the offsets set by stackColumns.
 */
package app.graph.layout;

import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.geom.Geometry;
import app.geom.Point3;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Breaks a wide drawing into stacked columns so that its bounds
 * come closer to a target aspect ratio.
 */
public class TimelineLayout extends AbstractLayouter2
{

	/**
	 * Vertical gap between stacked columns, and the clearance that rerouted edges keep from a
	 * column's bounds.
	 */
	private double margin = 10.0d;

	/**
	 * When set, odd-indexed columns are turned half a turn inside their bounds, so edges between
	 * neighbouring columns run around one side instead of through the gap between them.
	 */
	private boolean alternate = true;

	/**
	 * When set, the drawing is always split, using maxExtent as the column width, and no ratio
	 * search is done.
	 */
	private boolean forceFit = false;

	/**
	 * Target width divided by height of the result; it is inverted when mirror is set.
	 */
	private double aspectRatio = 1.0d;

	/**
	 * Column width used only in forceFit mode.
	 */
	private double maxExtent = 500.0d;

	/**
	 * When set, two Branch helpers are attached for the duration of doLayout and the target ratio
	 * is inverted.
	 */
	private boolean mirror = false;

	/**
	 * Distance between the parallel lanes that edges use when they pass between two columns.
	 */
	double spacing = 5.0d;

	public TimelineLayout() {
	}

	public double getSpacing() {
	  return spacing;
	}

	public void setSpacing(final double spacing) {
	  this.spacing = spacing;
	}

	public boolean isMirror() {
	  return mirror;
	}

	public void setMirror(final boolean mirror) {
	  this.mirror = mirror;
	}

	public double getMargin() {
	  return margin;
	}

	public void setMargin(final double margin) {
	  this.margin = margin;
	}

	public boolean isAlternate() {
	  return alternate;
	}

	public boolean isForceFit() {
	  return forceFit;
	}

	public void setForceFit(final boolean forceFit) {
	  this.forceFit = forceFit;
	}

	public double getAspectRatio() {
	  return aspectRatio;
	}

	public void setAspectRatio(final double aspectRatio) {
	  this.aspectRatio = aspectRatio;
	}

	public double getMaxExtent() {
	  return maxExtent;
	}

	public void setMaxExtent(final double maxExtent) {
	  this.maxExtent = maxExtent;
	}

	public void setAlternate(final boolean alternate) {
	  this.alternate = alternate;
	}

	public boolean canLayout(final Graph2 g) {
		return this.canLayoutCore(g);
	}

	/**
	 * Returns early on an empty graph, after the core layout has run. Splitting happens only if
	 * forceFit is set or the current bounds are wider than the target ratio.
	 */
	public void doLayout(final Graph2 g) {
		this.doLayoutCore(g);
		if (g == null || g.nodeCount() <= 0) {
			return;
		}
		double targetRatio = this.aspectRatio;
		Branch mt0 = null;
		Branch mt1 = null;
		if (this.mirror) {
			mt0 = new Branch((byte) 2);
			mt1 = new Branch((byte) 1);
			mt0.attach(g);
			mt1.attach(g);
			// With aspectRatio 2, for example, the target becomes 0.5.
			targetRatio = 1.0d / this.aspectRatio;
		}
		final Rectangle2D bbox = g.getBounds();
		final double ratio = bbox.getWidth() / bbox.getHeight();
		if (this.forceFit || targetRatio < ratio) {

			// Indexed by edge index, so edge indices are expected to run from 0 to edgeCount - 1.
			// Each slot later holds that edge's source, bend and target events in path order.
			final EdgeEvent[][] edgeEvents = new EdgeEvent[g.edgeCount()][];
			final DoublyLinkedList events = this.buildEvents(g, edgeEvents);
			events.sortNatural();

			final List columns = new ArrayList();
			int columnLevel = 0;
			// Read while the list still holds only node events, so the cast holds.
			double columnLeft = ((NodeEvent) events.getFirst()).position;
			BlockEvent currColumn = null;
			// Counts how many nodes are open at each x. A BlockEvent begin is placed where the
			// count leaves 0, and a BlockEvent end where it returns to 0. Each block therefore
			// covers one group of nodes that overlap horizontally.
			for (ListNode node = events.firstNode(); node != null; node = node
					.next()) {
				final NodeEvent ev = (NodeEvent) node.value();
				if (ev.kind == 0) {

					if (columnLevel == 0) {
						currColumn = new BlockEvent(ev.position, true);
						// The block start is inserted before the current list node, so this loop
						// never reaches it and never casts it to NodeEvent.
						events.insertBefore(currColumn, node);
						columnLeft = ev.position;
					}
					++columnLevel;
				}

				else {

					--columnLevel;
					if (columnLevel == 0) {
						// The begin event's extent is set to the block's right end, so its key()
						// reports how far the whole block reaches; createColumns uses this to
						// avoid cutting inside the block.
						currColumn.extent = ev.position;
						currColumn = null;
						// The loop continues from the inserted end event, which skips it; visiting
						// it would break the NodeEvent cast.
						node = events.insertAfter(new BlockEvent(ev.position,
								false), node);
						columns.add(new double[] { columnLeft, ev.position });
					}
				}
			}
			// Fewer than two blocks means no gap exists to cut at, and the drawing is left
			// unchanged.
			if (columns.size() > 1) {

				this.addEdgeEvents(g, edgeEvents, events);
				// Edge events are appended unsorted, so the list is sorted again before the column
				// sweep.
				events.sortNatural();
				final Column[] columnsByNode = new Column[g.nodeCount()];
				final Column[] columns2;
				if (this.forceFit) {
					columns2 = this.createColumns(events, edgeEvents,
							columnsByNode, this.maxExtent);
				} else {
					columns2 = this.fitColumns(events, edgeEvents,
							columnsByNode, targetRatio);
				}

				this.bindEdges(g, columnsByNode, edgeEvents);
				this.insertBends(g, edgeEvents, columns2);

				this.computeEdgeX(g, edgeEvents);

				this.sortColumnEvents(columns2);
				this.stackColumns(columns2);

				this.connectEdges(g, edgeEvents, columns2, columnsByNode);
				this.moveNodes(columns2, g);

				new Compactor().doLayout(g);
			}
		}

		// The helpers are detached in the reverse order of attachment.
		if (this.mirror) {
			mt1.detach(g);
			mt0.detach(g);
		}
	}

	/**
	 * Bisects the column extent: larger extents give fewer and wider columns, and so a larger
	 * ratio. The search starts at 50 and stops after 20 steps or once the interval is narrower
	 * than 10. It keeps whichever tried extent gives a ratio closest to the target, measured by
	 * relative error. For example, with target 1, a lower ratio of 0.4 (error 0.6) beats an upper
	 * ratio of 3 (error 2).
	 */
	private Column[] fitColumns(final DoublyLinkedList events,
			final EdgeEvent[][] edgeEvents, final Column[] columnsByNode,
			final double targetRatio) {

		final double threshold = 10.0d;
		double lower = 50.0d;

		Column[] columns = this.createColumns(events, edgeEvents, columnsByNode,
				lower);
		Rectangle2D.Double boundingBox = this.boundsOf(columns);
		double lowerRatio = boundingBox.width / boundingBox.height;
		// Even the narrowest columns are too wide for the target, so nothing better can be found.
		if (targetRatio < lowerRatio) {
			return columns;
		}

		// Extent wider than the whole event span by 1000, which should leave everything in one
		// column.
		double upper = ((Event) events.lastNode().value()).position
				- ((Event) events.firstNode().value()).position + 1000.0d;
		columns = this.createColumns(events, edgeEvents, columnsByNode, upper);
		boundingBox = this.boundsOf(columns);
		double upperRatio = boundingBox.width / boundingBox.height;
		if (targetRatio > upperRatio) {
			return columns;
		}

		double bestExtent = upper;
		double bestRatio = upperRatio;
		if (Math.abs((lowerRatio / targetRatio) - 1.0d) < Math
				.abs((upperRatio / targetRatio) - 1.0d)) {
			bestExtent = lower;
			bestRatio = lowerRatio;
		}
		for (int steps = 0; steps < 20; ++steps) {
			final double middle = (0.5d * upper) + (0.5d * lower);
			columns = this.createColumns(events, edgeEvents, columnsByNode,
					middle);
			boundingBox = this.boundsOf(columns);
			final double middleRatio = boundingBox.width / boundingBox.height;
			if (Math.abs((middleRatio / targetRatio) - 1.0d) < Math
					.abs((bestRatio / targetRatio) - 1.0d)) {
				bestExtent = middle;
				bestRatio = middleRatio;
			}
			if (middleRatio > targetRatio) {
				upper = middle;
			} else {
				lower = middle;
			}
			if (upper - lower < threshold) {
				break;
			}
		}
		// createColumns writes into columnsByNode and into each event's column, so the best extent
		// is rebuilt last to leave that shared state matching the result.
		return this.createColumns(events, edgeEvents, columnsByNode,
				bestExtent);
	}

	/**
	 * Measures a column set as it would look stacked. Each column's bounds are shifted by its
	 * offsets and widened for its open edges by pending count × spacing + margin; for example, 3
	 * pending edges with spacing 5 and margin 10 add 25. In alternate mode, odd columns grow to
	 * the left and even columns to the right. The offsets are reset to zero at the end, so the
	 * next createColumns or stackColumns call starts from unshifted columns.
	 */
	private Rectangle2D.Double boundsOf(final Column[] columns) {
		this.stackColumns(columns);
		// Starts with negative width and height, which Rectangle2D treats as empty.
		final Rectangle2D.Double bbox = new Rectangle2D.Double(0.0d, 0.0d,
				-1.0d, -1.0d);
		for (int i = 0; i < columns.length; ++i) {
			final Column column = columns[i];
			final Rectangle2D.Double r = (Rectangle2D.Double) column.bounds
					.clone();
			r.x += column.offsetX;
			r.y += column.offsetY;
			if (column.pending != null && column.pending.size() > 0) {
				if (!this.alternate) {
					r.width += (column.pending.size() * this.spacing)
							+ this.margin;
				} else if ((i & 0x1) == 0x1) {
					r.x -= (column.pending.size() * this.spacing) + this.margin;
					r.width += (column.pending.size() * this.spacing)
							+ this.margin;
				} else {
					r.width += (column.pending.size() * this.spacing)
							+ this.margin;
				}
			}
			// Without alternation, a column also makes room for the edges left open by the column
			// above it.
			if (i > 0 && !this.alternate) {
				final Column prevColumn = columns[i - 1];
				if (prevColumn.pending != null
						&& prevColumn.pending.size() > 0) {
					if ((i & 0x1) == 0x0) {
						r.x -= (prevColumn.pending.size() * this.spacing)
								+ this.margin;
						r.width += (prevColumn.pending.size() * this.spacing)
								+ this.margin;
					} else {
						r.width += (prevColumn.pending.size() * this.spacing)
								+ this.margin;
					}
				}
			}
			Geometry.union(bbox, r, bbox);
		}

		for (int i = 0; i < columns.length; ++i) {
			final Column column = columns[i];
			column.offsetY = 0.0d;
			column.offsetX = 0.0d;
		}
		return bbox;
	}

	/**
	 * Adds one start event (kind 0) at a node's left x and one end event (kind 1) at its right x.
	 */
	private DoublyLinkedList buildEvents(final Graph2 g,
			final EdgeEvent[][] edgeEvents) {
		final DoublyLinkedList events = new DoublyLinkedList();

		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			final Node2 v = nc.node();
			final NodeLayout box = g.getNodeLayout(v);
			events.add(new NodeEvent(v, box.getX(), 0));
			events.add(new NodeEvent(v, box.getX() + box.getWidth(), 1));
		}

		return events;
	}

	/**
	 * For each edge, builds an event array in path order: the source at slot 0, bend k at slot k +
	 * 1, and the target last. Segment indices count from 0, so the source and the first bend both
	 * carry index 0, and the target carries the number of bends.
	 */
	private void addEdgeEvents(final Graph2 g,
			final EdgeEvent[][] edgeEvents, final DoublyLinkedList events) {
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			final Edge2 e = ec.edge();

			final EdgeEvent[] evs = new EdgeEvent[g.getEdgePath(e).size() + 2];
			edgeEvents[e.index()] = evs;

			final EdgeEvent source = new EdgeEvent(e, g.getSourcePoint(e),
					0, 0);
			evs[0] = source;
			events.add(source);

			final DoublyLinkedList bends = g.getBends(e);
			int i = 0;
			for (ListNode bn = bends.firstNode(); bn != null; bn = bn.next(), ++i) {
				final Point3 bend = (Point3) bn.value();
				final EdgeEvent bendEvent = new EdgeEvent(e, bend, i, 1);
				evs[i + 1] = bendEvent;
				events.add(bendEvent);
			}

			final EdgeEvent target = new EdgeEvent(e, g.getTargetPoint(e), i, 2);
			evs[i + 1] = target;
			events.add(target);
		}
	}

	/**
	 * Column 0 stays where it is. Other columns are either translated by their offsets, or, for
	 * odd columns in alternate mode, turned half a turn. The ports of edges at a turned node are
	 * negated so that they turn with it.
	 */
	private void moveNodes(final Column[] columns, final Graph2 g) {
		for (int i = 1; i < columns.length; ++i) {
			final Column column = columns[i];
			if ((i & 0x1) == 0x0 || !this.alternate) {

				final double columnXOffset = column.offsetX;
				final double columnYOffset = column.offsetY;

				for (ListNode nn = column.nodes.firstNode(); nn != null; nn = nn
						.next()) {
					final Node2 v = (Node2) nn.value();
					final NodeLayout box = g.getNodeLayout(v);
					box.setLocation(box.getX() + columnXOffset, box.getY()
							+ columnYOffset);
				}
			} else {
				// A box at x 10 with width 20, inside column bounds that run from x 0 to 100, ends
				// up at offsetX + 70. The y coordinate is flipped the same way.
				for (ListNode nn = column.nodes.firstNode(); nn != null; nn = nn
						.next()) {
					final Node2 v = (Node2) nn.value();

					final NodeLayout box = g.getNodeLayout(v);

					// odd columns are mirrored inside their bounds
					box.setLocation((column.bounds.x + column.offsetX)
							+ (column.bounds.getMaxX() - (box.getX() + box
									.getWidth())),
							(column.offsetY + column.bounds.y)
									+ (column.bounds.y + column.bounds.height) - (box
											.getY() + box.getHeight()));

					for (Edge2 e = v.firstOutEdge(); e != null; e = e
							.nextOutEdge()) {
						final Point3 sp = g.getEdgePath(e).start();
						g.setSourcePointRelative(e, new Point3(-sp.x, -sp.y));
					}
					for (Edge2 e = v.firstInEdge(); e != null; e = e
							.nextInEdge()) {
						final Point3 tp = g.getEdgePath(e).end();
						g.setTargetPointRelative(e, new Point3(-tp.x, -tp.y));
					}
				}
			}
		}
	}

	/**
	 * Rebuilds every edge's bend list in final coordinates. It walks the bends, which insertBends
	 * kept aligned with evs[1..], and calls routeEdge whenever the column changes. Each bend is
	 * added either shifted by its column's offsets or mirrored in a turned column. A final detour
	 * reaches the target's column when that column differs from the last bend's column.
	 */
	private void connectEdges(final Graph2 g,
			final EdgeEvent[][] edgeEvents, final Column[] columns,
			final Column[] columnsByNode) {
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			final Edge2 e = ec.edge();
			final DoublyLinkedList dll0 = g.getBends(e);
			final DoublyLinkedList dll = new DoublyLinkedList();
			final EdgeEvent[] evs = edgeEvents[e.index()];

			Column srcColumn = evs[0].column;
			Point3 srcPoint = g.getSourcePoint(e);
			int i = 1;
			for (ListNode bn = dll0.firstNode(); bn != null; bn = bn.next(), ++i) {
				final Point3 tgtPoint = (Point3) bn.value();
				final EdgeEvent ev = evs[i];
				final Column tgtColumn = ev.column;

				this.routeEdge(tgtColumn, srcColumn, columns, srcPoint,
						tgtPoint, dll, ev.order);
				srcPoint = tgtPoint;
				srcColumn = tgtColumn;

				if (this.alternate) {
					if ((tgtColumn.index & 0x1) == 0x0) {
						dll.add(new Point3(tgtPoint.x + tgtColumn.offsetX,
								tgtPoint.y + tgtColumn.offsetY));
					} else {
						final double oldY = tgtPoint.y;
						final double mirrorY = (tgtColumn.offsetY + tgtColumn.bounds.y)
								+ ((tgtColumn.bounds.y + tgtColumn.bounds.height) - oldY);
						final double oldX = tgtPoint.x;
						final double mirrorX = (tgtColumn.bounds.x + tgtColumn.offsetX)
								+ (tgtColumn.bounds.getMaxX() - oldX);
						dll.add(new Point3(mirrorX, mirrorY));
					}
				} else {
					dll.add(new Point3(tgtPoint.x + tgtColumn.offsetX,
							tgtPoint.y + tgtColumn.offsetY));
				}
			}

			final Point3 tgtPoint = g.getTargetPoint(e);
			final EdgeEvent last = evs[evs.length - 1];
			final Column tgtColumn = last.column;
			// routeEdge adds nothing when the columns match, so this check only skips a call that
			// would do nothing.
			if (evs[evs.length - 1].column != srcColumn) {
				this.routeEdge(tgtColumn, srcColumn, columns, srcPoint,
						tgtPoint, dll, last.order);
			}

			g.setBends(e, dll);
		}
	}

	/**
	 * Column i is placed so that its left side lines up with column i - 1's shifted left side,
	 * just below column i - 1. Columns whose bounds are still empty keep their offsets but still
	 * get their index.
	 */
	private void stackColumns(final Column[] columns) {
		for (int i = 1; i < columns.length; ++i) {
			final Column prevColumn = columns[i - 1];
			final Column column = columns[i];
			column.index = i;

			if (column.bounds.width < 0.0d) {
				continue;
			}

			final double x = (prevColumn.bounds.x + prevColumn.offsetX)
					- column.bounds.x;

			double y = 0.0d;
			if (this.alternate) {
				y = ((prevColumn.bounds.getMaxY() + prevColumn.offsetY) - column.bounds.y)
						+ this.margin;
			} else {

				// The gap must hold one lane for each open edge, plus a margin on both sides. For
				// example, 3 pending edges with spacing 5 and margin 10 give 15 - 5 + 20 = 30,
				// instead of 10.
				final int pendingExtension = prevColumn.pending.size();
				if (pendingExtension > 0) {
					y += prevColumn.offsetY
							+ prevColumn.bounds.getMaxY()
							- column.bounds.y
							+ (pendingExtension * this.spacing)
							- this.spacing + (2.0 * this.margin);
				} else {
					y += prevColumn.offsetY + prevColumn.bounds.getMaxY()
							- column.bounds.y + this.margin;
				}
			}

			column.offsetX = x;
			column.offsetY = y;
		}

		// Shifts columns right to make room for lanes beside them. Without alternation, each
		// column shifts by the lanes of the column above it. With alternation, an odd column
		// shifts by its own lanes and an even column by the lanes of the odd column before it.
		if (!this.alternate) {
			for (int i = 1; i < columns.length; ++i) {
				final Column prevColumn = columns[i - 1];
				final Column column = columns[i];
				// No null check is made here, because createColumns sets pending on every column
				// that is followed by another.
				if (prevColumn.pending.size() > 0) {
					column.offsetX += (prevColumn.pending.size() * this.spacing)
							- this.spacing + this.margin;
				}
			}
		} else {
			for (int i = 1; i < columns.length; ++i) {
				final Column prevColumn = columns[((i & 0x1) == 0x0) ? (i - 1)
						: i];
				final Column column = columns[i];
				if (prevColumn.pending != null && prevColumn.pending.size() > 0) {

					column.offsetX += (prevColumn.pending.size() * this.spacing)
							- this.spacing + this.margin;
				}
			}
		}

	}

	/**
	 * Ranks the edge crossings at each column's right boundary by the crossX value. The rank
	 * becomes the crossing's order, which routeEdge turns into a lane offset. The span of
	 * crossings is added as a zero-width strip to the column's own bounds at its left boundary
	 * (for i > 0) and at its right boundary, and to the next column's bounds as well.
	 */
	private void sortColumnEvents(final Column[] columns) {
		for (int i = 0; i < columns.length; ++i) {
			final Column column = columns[i];
			column.blockEvents.sort(new Comparator() {
				public int compare(final Object o1, final Object o2) {
					final EdgeEvent e0 = (EdgeEvent) o1;
					final EdgeEvent e1 = (EdgeEvent) o2;

					final double dx = e0.crossX - e1.crossX;
					return (dx > 0.0d) ? 1 : ((dx < 0.0d) ? -1 : 0);
				}
			});
			int order = 0;
			double maxX = -1.7976931348623157E308d;
			double minX = Double.MAX_VALUE;
			for (ListNode node = column.blockEvents.firstNode(); node != null; node = node
					.next(), ++order) {
				final EdgeEvent ev = (EdgeEvent) node.value();
				ev.order = order;
				maxX = Math.max(maxX, ev.crossX);
				minX = Math.min(minX, ev.crossX);
			}

			if (column.blockEvents.size() <= 0) {
			    continue;
			}
			if (i > 0) {
				// crossX holds the y value from interpolateY, so this strip runs vertically from
				// minX to maxX.
				Geometry.union(column.bounds,
						new Rectangle2D.Double(columns[i - 1].right, minX,
								0.0d, maxX - minX), column.bounds);
				Geometry.union(column.bounds, new Rectangle2D.Double(
						column.right, minX, 0.0d, maxX - minX), column.bounds);
			} else {
				Geometry.union(column.bounds, new Rectangle2D.Double(
						column.right, minX, 0.0d, maxX - minX), column.bounds);
			}
			if (i < columns.length - 1) {
				Geometry.union(columns[i + 1].bounds,
						new Rectangle2D.Double(column.right, minX, 0.0d, maxX
								- minX), columns[i + 1].bounds);
			}
		}
	}

	/**
	 * For each segment whose two ends lie in different columns, stores in crossX the y value at
	 * which the segment meets the boundary between them. That boundary is the right side of the
	 * lower-indexed column, and the event is registered there. This relies on insertBends, so that
	 * each such segment crosses exactly one boundary.
	 */
	private void computeEdgeX(final Graph2 g,
			final EdgeEvent[][] edgeEvents) {
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			final EdgeEvent[] evs = edgeEvents[ec.edge().index()];
			EdgeEvent prev = evs[0];
			for (int i = 1; i < evs.length; ++i) {
				final EdgeEvent current = evs[i];
				final int cd = current.column.index - prev.column.index;
				if (cd != 0) {
					final Point3 source = prev.point;
					final Point3 target = current.point;
					final Column column = (cd > 0) ? prev.column : current.column;
					current.crossX = this.interpolateY(target, source, column);
					column.blockEvents.add(current);
				}
				prev = current;
			}
		}
	}

	/**
	 * Splits segments that skip columns by adding a bend at each boundary they cross, except the
	 * last one. The new bend sits at the boundary's x with an interpolated y, and it is placed
	 * both into the event array and into the graph's bend list. For example, a segment from column
	 * 0 to column 3 gains bends assigned to columns 1 and 2, and the step from 2 to 3 is left to
	 * routeEdge.
	 */
	private void insertBends(final Graph2 g,
			final EdgeEvent[][] edgeEvents, final Column[] columns) {
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			final Edge2 e = ec.edge();

			EdgeEvent[] evs = edgeEvents[e.index()];
			EdgeEvent prev = evs[0];
			for (int i = 1; i < evs.length; ++i) {
				final EdgeEvent current = evs[i];
				int cd = current.column.index - prev.column.index;
				while (cd > 1 || cd < -1) {
					if (cd > 0) {
						final List contour = new ArrayList(Arrays.asList(evs));
						final Column nextColumn = columns[prev.column.index + 1];
						final double y = this.interpolateY(current.point,
								prev.point, prev.column);
						final Point3 bend = new Point3(prev.column.right, y);
						prev = new EdgeEvent(e, bend, i, 1);
						prev.column = nextColumn;

						contour.add(i, prev);
						final DoublyLinkedList bends = g.getBends(e);
						// Graph bend k matches event slot k + 1, so the bend goes in at i - 1.
						bends.add(i - 1, bend);
						g.setBends(e, bends);

						for (int j = i + 1; j < contour.size(); ++j) {
							((EdgeEvent) contour.get(j)).index = j;
						}
						evs = (EdgeEvent[]) contour.toArray(new EdgeEvent[contour
								.size()]);
						edgeEvents[e.index()] = evs;
						// Keeps i on the original current event, which has moved one slot further
						// because of the insertion.
						++i;
						--cd;
					} else {
						final List contour = new ArrayList(Arrays.asList(evs));
						// Going left, the boundary crossed is the right side of the column to the
						// left, and the new bend belongs to that column.
						final Column nextColumn = columns[prev.column.index - 1];
						final double y = this.interpolateY(current.point,
								prev.point, nextColumn);
						final Point3 bend = new Point3(nextColumn.right, y);
						prev = new EdgeEvent(e, bend, i, 1);
						prev.column = nextColumn;

						contour.add(i, prev);
						final DoublyLinkedList bends = g.getBends(e);
						bends.add(i - 1, bend);
						g.setBends(e, bends);

						for (int j = i + 1; j < contour.size(); ++j) {
							((EdgeEvent) contour.get(j)).index = j;
						}
						evs = (EdgeEvent[]) contour.toArray(new EdgeEvent[contour
								.size()]);
						edgeEvents[e.index()] = evs;
						++i;
						++cd;
					}
				}
				prev = evs[i];
			}
		}
	}

	/**
	 * An edge's source event joins the column of its source node, and its target event the
	 * column of its target node.
	 */
	private void bindEdges(final Graph2 g, final Column[] columns,
			final EdgeEvent[][] edgeEvents) {
		// Overwrites the columns that the sweep gave to endpoint events, so that every edge end
		// follows its node's final column.
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			final Node2 v = nc.node();
			final Column column = columns[v.index()];
			for (Edge2 e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
				final EdgeEvent[] evs = edgeEvents[e.index()];
				final EdgeEvent target = evs[evs.length - 1];
				target.column = column;
			}
			for (Edge2 e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
				final EdgeEvent[] evs = edgeEvents[e.index()];
				final EdgeEvent source = evs[0];
				source.column = column;
			}
		}
	}

	/**
	 * Sweeps the sorted events and opens a new column at a gap: an event strictly right of the
	 * previous event and beyond every key seen so far, where a key is how far an item reaches. A
	 * column may be up to extent wide, minus room for edges left open at earlier cuts, and never
	 * less than 100. With extent 500, no earlier room and 2 pending edges with spacing 5 and
	 * margin 10, pendingWidth is 15 and maxWidth is 485.
	 */
	private Column[] createColumns(final DoublyLinkedList events,
			final EdgeEvent[][] edgeEvents, final Column[] columnsByNode,
			final double extent) {

		final ArrayList columns = new ArrayList();
		DoublyLinkedList contour = new DoublyLinkedList();
		DoublyLinkedList pending = new DoublyLinkedList();

		double currLeft = -1.7976931348623157E308d;
		double columnLeft = ((Event) events.getFirst()).position;
		// room reserved for the edges left open by the previous column break
		double pendingExtent = 0.0d;
		Column currColumn = new Column(Double.MAX_VALUE);
		columns.add(currColumn);
		// Furthest right reach seen so far; BlockEvent begins and edge endpoints push it past
		// their own x.
		double key = columnLeft;
		for (ListNode node = events.firstNode(); node != null; node = node
				.next()) {
			final Event ev = (Event) node.value();

			if (currLeft < ev.position && ev.position > key) {
				final int pendingCount = pending.size();
				final double pendingWidth;
				if (pendingCount > 0) {
					pendingWidth = (pendingCount * this.spacing) - this.spacing
							+ this.margin;
				} else {
					pendingWidth = 0.0d;
				}
				double maxWidth = Math.max(extent - pendingExtent
						- pendingWidth, 100.0d);
				// Cuts at fixed widths until the event falls inside the current column. Each cut
				// hands the open edges to the closed column and widens the next one enough to hold
				// the event's full reach.
				while (ev.position >= columnLeft + maxWidth) {
					final DoublyLinkedList oldPending = pending;
					pending = new DoublyLinkedList(pending);
					currLeft = Math.max(currLeft, columnLeft + maxWidth);
					pendingExtent = pendingWidth;
					columnLeft = currLeft;
					maxWidth = Math.max(extent - pendingExtent - pendingWidth,
							100.0d);
					maxWidth = Math.max(maxWidth, ev.key() - columnLeft + 1.0d);

					currColumn.pending = oldPending;
					currColumn.right = currLeft;
					currColumn = this.newColumn(currColumn, columns, pending,
							currLeft);
				}
				// The event fits by position but reaches past the limit, so the cut is made right
				// at the event. This happens only if the current column already holds something,
				// meaning its height is non-negative.
				if (ev.position > columnLeft && ev.key() > columnLeft + maxWidth) {
					final DoublyLinkedList oldPending = pending;
					pending = new DoublyLinkedList(pending);
					final double maxX = ev.position;
					pendingExtent = pendingWidth;
					columnLeft = maxX;
					if (currColumn.bounds.height >= 0.0d) {
						maxWidth = Math.max(extent - pendingExtent
								- pendingWidth, 100.0d);
						maxWidth = Math.max(maxWidth, ev.key() - columnLeft + 1.0d);

						currColumn.pending = oldPending;
						currColumn.right = maxX;
						currColumn = this
								.newColumn(currColumn, columns, pending, maxX);
					}
				}
			}
			key = Math.max(key, ev.key());
			currLeft = ev.position;
			// Applied after any cut, so the event joins the newly opened column.
			ev.apply(contour, pending, currColumn, edgeEvents, columnsByNode);
		}

		// The last column ends at the last event's x.
		currColumn.right = currLeft;
		return (Column[]) columns.toArray(new Column[columns.size()]);
	}

	/**
	 * Appends a column and gives it the next index. If edges are open at the cut, it finds the y
	 * range where they cross the closing column's right side. A 1-wide strip over that range is
	 * added to the closing column's bounds and becomes the new column's starting bounds. With no
	 * open edges, the new column's bounds stay empty.
	 */
	private Column newColumn(final Column currColumn, final ArrayList columns,
			final DoublyLinkedList pending, final double columnLeft) {
		final Column newColumn = new Column(Double.MAX_VALUE);

		newColumn.index = columns.size();
		columns.add(newColumn);

		if (pending.size() > 0) {
			double minY = Double.MAX_VALUE;
			double maxY = -1.7976931348623157E308d;
			for (ListNode pn = pending.firstNode(); pn != null; pn = pn
					.next()) {
				final EdgeEvent ev = (EdgeEvent) pn.value();
				final Edge2 a = ev.edge;
				final DoublyLinkedList dll = ((Graph2) a.getGraph())
						.getPoints(a);
				final Point3 source = ev.point;
				// An open segment index runs from point index to point index + 1.
				final Point3 target = (Point3) ((ev.type == 0) ? dll
						.get(ev.index + 1) : dll.get(ev.index));
				final double y = this.interpolateY(source, target, currColumn);

				minY = Math.min(minY, y);
				maxY = Math.max(maxY, y);
			}

			final Rectangle2D.Double bbox = currColumn.bounds;
			Geometry.union(bbox, new Rectangle2D.Double(currColumn.right,
					minY, 1.0d, maxY - minY), bbox);
			newColumn.bounds.setFrame(columnLeft, minY, 1.0d, maxY - minY);
		}

		return newColumn;
	}

	/**
	 * Returns the y value at which the line through the two points reaches x = column.right, or
	 * the midpoint when the line is vertical. For example, source (0,0), target (10,20) and right
	 * 5 give 20 + (-20)(-5)/(-10) = 10.
	 */
	private double interpolateY(final Point3 source, final Point3 target,
			final Column column) {
		final double y;
		if (source.x == target.x) {
			y = (target.y + source.y) * 0.5d;
		} else {
			y = target.y
					+ ((source.y - target.y) * (column.right - target.x) / (source.x - target.x));
		}
		return y;
	}

	/**
	 * Adds detour points to dll for each column boundary between the source and target columns, in
	 * the direction of travel. Each detour leaves one column and enters the next through lanes
	 * that are offset by the crossing's order × spacing. For example, 4 crossings with spacing 5
	 * give a band width ph of 15; order 1 then moves the lane 5 back, to x + 10.
	 */
	private void routeEdge(final Column tgtColumn, final Column srcColumn,
			final Column[] columns, final Point3 srcPoint,
			final Point3 tgtPoint, final DoublyLinkedList dll, final int order) {
		final int dx = tgtColumn.index - srcColumn.index;
		if (dx != 0) {
			final double orderSpacing = order * this.spacing;
			if (dx > 0) {
				for (int i = srcColumn.index; i < tgtColumn.index; ++i) {
					final Column a = columns[i];
					final double ph = (a.blockEvents.size() * this.spacing)
							- this.spacing;
					final double y = this.interpolateY(srcPoint, tgtPoint, a);
					final Column b = columns[i + 1];
					final Rectangle2D.Double ba = a.bounds;
					// In alternate mode, the route runs past the right side of both columns when
					// the target is odd, and past their left side otherwise. In the turned column,
					// the y value is mirrored.
					if (this.alternate) {
						if ((tgtColumn.index & 0x1) == 0x1) {
							dll.add(new Point3(a.right + a.offsetX, y
									+ a.offsetY));
							final double x = Math.max(a.bounds.getMaxX()
									+ a.offsetX + this.margin,
									b.bounds.getMaxX() + b.offsetX + this.margin);
							dll.add(new Point3(x + ph - orderSpacing, y
									+ a.offsetY));
							final double yb = (b.offsetY + b.bounds.y)
									+ ((b.bounds.y + b.bounds.height) - y);
							dll.add(new Point3(x + ph - orderSpacing, yb));

							final double xb = b.offsetX + b.bounds.x
									+ (b.bounds.getMaxX() - a.right);
							dll.add(new Point3(xb, yb));
						} else {
							final double yb = (ba.y + a.offsetY)
									+ ((ba.y + ba.height) - y);
							final double xb = a.bounds.x + a.offsetX
									+ (ba.getMaxX() - a.right);
							dll.add(new Point3(xb, yb));
							final double x = Math.min(a.bounds.x + a.offsetX
									- this.margin, b.bounds.x + b.offsetX
									- this.margin);
							dll.add(new Point3(x - orderSpacing, yb));

							dll.add(new Point3(x - orderSpacing, y
									+ b.offsetY));
							dll.add(new Point3(a.right + b.offsetX, y
									+ b.offsetY));
						}
					} else {
						// Without alternation, the route goes right of column a, drops into the
						// gap below it, goes left past column b's left side, and climbs to the
						// crossing height in b.
						dll.add(new Point3(a.right + a.offsetX, y + a.offsetY));
						final double x = ba.getMaxX() + a.offsetX + this.margin;
						dll.add(new Point3(x + ph - orderSpacing, y
								+ a.offsetY));
						final double yb = a.offsetY + ba.getMaxY() + this.margin
								+ ph - orderSpacing;
						dll.add(new Point3(x + ph - orderSpacing, yb));
						dll.add(new Point3(b.bounds.x + b.offsetX - this.margin
								- orderSpacing, yb));
						dll.add(new Point3(b.bounds.x + b.offsetX - this.margin
								- orderSpacing, y + b.offsetY));
						dll.add(new Point3(a.right + b.offsetX, y + b.offsetY));
					}
				}
			} else {
				for (int i = srcColumn.index; i > tgtColumn.index; --i) {
					final Column a = columns[i];
					final Column b = columns[i - 1];
					// Moving left, the crossings were registered on the left column b, so b
					// supplies the band width.
					final double ph = (b.blockEvents.size() * this.spacing)
							- this.spacing;
					final double y = this.interpolateY(tgtPoint, srcPoint, b);
					if (this.alternate) {
						final Rectangle2D.Double ba = b.bounds;
						if ((tgtColumn.index & 0x1) == 0x1) {
							final double yb = (ba.y + b.offsetY)
									+ ((ba.y + ba.height) - y);
							dll.add(new Point3(b.right + a.offsetX, y
									+ a.offsetY));
							final double x = Math.min(b.bounds.x + b.offsetX,
									a.bounds.x + a.offsetX);
							dll.add(new Point3(
									(x - this.margin) - orderSpacing, y
											+ a.offsetY));
							dll.add(new Point3(
									(x - this.margin) - orderSpacing, yb));

							final double xb = b.offsetX + b.bounds.x
									+ (b.bounds.getMaxX() - b.right);
							dll.add(new Point3(xb, yb));
						} else {
							final double yb = y + b.offsetY;
							final double yc = (a.offsetY + a.bounds.y)
									+ ((a.bounds.y + a.bounds.height) - y);
							final double x = Math.max(a.bounds.getMaxX()
									+ a.offsetX, b.bounds.getMaxX() + b.offsetX);
							dll.add(new Point3((a.offsetX + a.right)
									+ a.bounds.getMaxX() - a.right, yc));
							dll.add(new Point3(x + this.margin + ph
									- orderSpacing, yc));
							dll.add(new Point3(x + this.margin + ph
									- orderSpacing, yb));
							dll.add(new Point3(b.right + b.offsetX, yb));
						}
					} else {
						// Leaves column a on its left side, runs through the gap below b, and
						// re-enters b from its right side.
						dll.add(new Point3(b.right + a.offsetX, y + a.offsetY));
						dll.add(new Point3((a.bounds.x + a.offsetX)
								- this.margin - orderSpacing, y + a.offsetY));
						final double yb = b.offsetY + b.bounds.getMaxY()
								+ this.margin + ph - orderSpacing;
						dll.add(new Point3((a.bounds.x + a.offsetX)
								- this.margin - orderSpacing, yb));
						dll.add(new Point3((b.bounds.getMaxX() + b.offsetX)
								+ this.margin + ph - orderSpacing, yb));
						dll.add(new Point3((b.bounds.getMaxX() + b.offsetX)
								+ this.margin + ph - orderSpacing,
								y + b.offsetY));
						dll.add(new Point3(b.right + b.offsetX, y + b.offsetY));
					}
				}
			}
		}
	}

	private static class NodeEvent extends Event
    {

		final Node2 node;

		// 0: the node starts here, 1: the node ends here
		final int kind;

		public NodeEvent(final Node2 node, final double x, final int type) {
			super(x);
			this.node = node;
			this.kind = type;
		}

		/**
		 * At equal x, node events order by descending node index and, for one node, an end (kind
		 * 1) before a start (kind 0); against a block event, a node event goes after a block
		 * start and before a block end.
		 */
		public int compareTo(final Object o1) {
			final int res = super.compareTo(o1);
			if (res == 0) {
				if (o1 instanceof NodeEvent) {
					final NodeEvent ev = (NodeEvent) o1;
					final int nid = ev.node.index() - this.node.index();
					if (nid == 0) {
						return ev.kind - this.kind;
					}
					return nid;
				} else if (o1 instanceof BlockEvent) {
					final BlockEvent bev = (BlockEvent) o1;
					// A node event ties after a block start and before a block end, so the
					// block encloses the node at the same x.
					return bev.begin ? 1
							: -1;
				} else {
					return 1;
				}
			} else {
				return res;
			}
		}

		/**
		 * A start event reaches to the node's right edge, so a column is never cut in the middle
		 * of a node.
		 */
		public double key() {
			if (this.kind == 0) {
				final Bounds b = ((Graph2) this.node.getGraph())
						.getNodeLayout(this.node);
				return b.getWidth() + this.position;
			} else {
				return this.position;
			}
		}

		public String toString() {
			return "NodeEvent{" + "node=" + this.node + ", type=" + this.kind
					+ ", x=" + this.position + '}';
		}

		/**
		 * On the first event seen for a node, it adds the node to the contour. On the second, it
		 * removes it, adds the node to this column's node list and extends the column's bounds to
		 * cover it. The node therefore ends up in the column that is current at its later event,
		 * and that is the last column stored in columnsByNode.
		 */
		public void apply(final DoublyLinkedList contour,
				final DoublyLinkedList pending, final Column column,
				final EdgeEvent[][] edgeEvents, final Column[] columnsByNode) {

			columnsByNode[this.node.index()] = column;
			this.column = column;
			for (ListNode node = contour.firstNode(); node != null; node = node
					.next()) {
				final Node2 candidate = (Node2) node.value();
				if (candidate == this.node) {
					contour.unlink(node);
					column.nodes.add(candidate);

					this.column = column;
					final Graph2 g = (Graph2) candidate.getGraph();
					final Bounds b = g.getNodeLayout(candidate);
					Geometry.union(column.bounds, new Rectangle2D.Double(b
							.getX(), b.getY(), b.getWidth(), b.getHeight()),
							column.bounds);
					return;
				}
			}
			contour.add(this.node);
		}
	}

	private static class BlockEvent extends Event
    {

		boolean begin;

		/**
		 * For a begin, set to the block's right end in doLayout; otherwise equal to the event's
		 * own x.
		 */
		double extent;

		protected BlockEvent(final double x, final boolean begin) {
			super(x);
			this.extent = x;
			this.begin = begin;
		}

		public double key() {
			return this.extent;
		}

		/**
		 * At equal x, a begin sorts before every other event and an end sorts after them, so each
		 * block encloses everything at its own x.
		 */
		public int compareTo(final Object o1) {
			final int res = super.compareTo(o1);
			if (res == 0) {
				if (o1 instanceof BlockEvent) {
					final BlockEvent other = (BlockEvent) o1;

					return (other.begin == this.begin) ? 0 : (this.begin ? -1
							: 1);
				} else {
					return this.begin ? -1 : 1;
				}
			} else {
				return res;
			}
		}

		/**
		 * Block events affect the sweep only through key() and sort order.
		 */
		public void apply(final DoublyLinkedList contour,
				final DoublyLinkedList pending, final Column column,
				final EdgeEvent[][] edgeEvents, final Column[] columnsByNode) {
		}

		public String toString() {
			return "BlockEvent{" + "x = " + this.position + ", begin="
					+ this.begin + ", extent=" + this.extent + '}';
		}
	}

	private static class EdgeEvent extends Event
    {

		/**
		 * The edge whose point this is.
		 */
		private final Edge2 edge;

		private final Point3 point;

		private int index;

		// 0: source, 1: bend, 2: target
		private final int type;

		/**
		 * Set by computeEdgeX to the y value of the boundary crossing; it is the sort key used in
		 * sortColumnEvents.
		 */
		double crossX;

		/**
		 * Rank among the crossings at the same boundary; routeEdge scales it by spacing.
		 */
		int order;

		public EdgeEvent(final Edge2 edge, final Point3 point, final int index,
				final int type) {
			super(point.x);
			this.edge = edge;
			this.point = point;
			this.index = index;
			this.type = type;
		}

		/**
		 * At equal x, edge events order by descending edge index, then descending segment index,
		 * then descending type; they go after a block start, before a block end, and before any
		 * node event.
		 */
		public int compareTo(final Object o1) {
			final int res = super.compareTo(o1);
			if (res == 0) {
				if (o1 instanceof EdgeEvent) {
					final EdgeEvent other = (EdgeEvent) o1;
					final int edgeId = other.edge.index() - this.edge.index();
					if (edgeId == 0) {
						final int segment = other.index - this.index;
						if (segment == 0) {
							return other.type - this.type;
						}
						return segment;
					}
					return edgeId;
				} else if (o1 instanceof BlockEvent) {
					final BlockEvent other = (BlockEvent) o1;
					return other.begin ? 1 : -1;
				} else {
					return -1;
				}
			} else {
				return res;
			}
		}

		/**
		 * An endpoint reaches at least to its node's right edge, which keeps a port in the same
		 * column as its node.
		 */
		public double key() {
			if (this.type == 1) {
				return this.position;
			} else if (this.type == 0) {
				final Node2 source = this.edge.source();
				final Graph2 g = (Graph2) source.getGraph();
				final Bounds b = g.getNodeLayout(source);
				return Math.max(this.position, b.getX() + b.getWidth());
			} else if (this.type == 2) {
				final Node2 target = this.edge.target();
				final Graph2 g = (Graph2) target.getGraph();
				final Bounds b = g.getNodeLayout(target);
				return Math.max(this.position, b.getX() + b.getWidth());
			}
			return this.position;
		}

		/**
		 * Adds a 1×1 box at the point to the column's bounds. A segment stays in pending from the
		 * first of its ends that the sweep meets until it meets the other end. For example, a
		 * source at x 0 and a target at x 300 leave the edge pending across any cut between them.
		 */
		public void apply(final DoublyLinkedList contour,
				final DoublyLinkedList pending, final Column column,
				final EdgeEvent[][] edgeEvents, final Column[] columnsByNode) {

			this.column = column;
			final Rectangle2D.Double box = this.column.bounds;
			Geometry.union(box, new Rectangle2D.Double(this.point.x,
					this.point.y, 1.0d, 1.0d), box);

			if (this.type == 0 || this.type == 2) {

				for (ListNode node = pending.firstNode(); node != null; node = node
						.next()) {
					final EdgeEvent other = (EdgeEvent) node.value();
					if (other.edge == this.edge && other.index == this.index) {
						pending.unlink(node);
						column.edgeEvents.add(this);
						return;
					}
				}
				pending.add(this);
			} else if (this.type == 1) {
				// Slot index + 1 holds this same bend event.
				edgeEvents[this.edge.index()][this.index + 1].column = column;
				boolean removed1 = false;
				boolean removed2 = false;
				for (ListNode node = pending.firstNode(); node != null; node = node
						.next()) {
					final EdgeEvent other = (EdgeEvent) node.value();
					// A bend closes segment index, whose other end lies to its left, and it may
					// also close segment index + 1, if the point after it was already seen.
					if (other.edge == this.edge) {
						if (other.index == this.index) {
							pending.unlink(node);
							column.edgeEvents.add(this);
							removed1 = true;
							if (removed2) {
								break;
							}
						}
						if (other.index == this.index + 1) {
							pending.unlink(node);
							column.edgeEvents.add(other);
							removed2 = true;
							if (removed1) {
								break;
							}
						}
					}
				}
				if (!removed1) {
					pending.add(this);
				}
				// A type-0 event with index + 1 stands for the segment that starts at this bend,
				// so newColumn can find that segment's far end.
				if (!removed2) {
					pending.add(new EdgeEvent(this.edge, this.point,
							this.index + 1, 0));
				}
			}
		}

		public String toString() {
			return "EdgeEvent{" + "edge=" + this.edge + ", point=" + this.point
					+ ", index=" + this.index + ", type=" + this.type + ", x="
					+ this.position + '}';
		}
	}

	private static abstract class Event implements Comparable
    {

		double position;

		Column column;

		protected Event(final double x) {
			this.position = x;
		}

		public abstract double key();

		public abstract void apply(DoublyLinkedList contour,
				DoublyLinkedList pending, Column column, EdgeEvent[][] edgeEvents,
				Column[] columnsByNode);

		/**
		 * Orders events by x only; subclasses break ties.
		 */
		public int compareTo(final Object o1) {
			final Event other = (Event) o1;
			final double dx = this.position - other.position;
			return (dx > 0.0d) ? 1 : ((dx < 0.0d) ? -1 : 0);
		}
	}

	private static final class Column
    {

		/**
		 * Boundary x in the original coordinates at which the column was cut; it stays at
		 * Double.MAX_VALUE until a cut sets it.
		 */
		double right;

		/**
		 * Translation that stackColumns applies to move the column into its stacked place.
		 */
		double offsetX;

		double offsetY;

		int index;

		final DoublyLinkedList nodes = new DoublyLinkedList();

		/**
		 * Edge events whose segment was closed inside this column.
		 */
		final DoublyLinkedList edgeEvents = new DoublyLinkedList();

		/**
		 * Edge crossings at this column's right boundary, filled in by computeEdgeX.
		 */
		final DoublyLinkedList blockEvents = new DoublyLinkedList();

		/**
		 * Starts with negative size, so the first union decides where the column lies.
		 */
		final Rectangle2D.Double bounds = new Rectangle2D.Double(0.0d,
				0.0d, -1.0d, -1.0d);

		/**
		 * Edges left open when the column was closed; it is null until a cut follows the column.
		 */
		DoublyLinkedList pending;

		public Column(final double right) {
			this.right = right;
		}
	}

}
