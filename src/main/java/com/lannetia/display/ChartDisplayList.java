/*
 * Lays out a decision graph as a chart of rows and draws it as layered shapes. performLayout must
 * run first: it lists vertices in chart order, adds one canvas row per displayed vertex under the
 * hoisted group, assigns each row a column span, then builds vertex shapes top to bottom and
 * routes edges between row shapes. Columns come either from project dates and times or from
 * dependency order, depending on whether project management is visible. Drawing suppresses group
 * halos until the groups layer is done and dims shapes outside the selection while the canvas is
 * highlighting. The selection captured by performLayout is shared with the draw hooks.
 */
package com.lannetia.display;

import com.lorrerel.Iteration;
import com.lorrerel.RKey;
import com.lorrerel.geom.Bezier2;
import com.lorrerel.geom.Bezier2List;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Line2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphUtils;
import com.lorrerel.graph.GroupRequiredException;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.AbstractDisplayList;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.shape.StaticDisplayList;
import com.lannetia.app.FLDocument;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.decisiongraph.DecisionGraph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

/**
 * Display list of chart rows; shapes are keyed by EID and placed in one of LAYER_COUNT layers.
 */
public class ChartDisplayList extends StaticDisplayList<RKey> {

	// layers

	public final static int		LAYER_GROUPS					= 0;
	/**
	 * Layer indices passed to add(); LAYER_COUNT sizes the layer array given to the super
	 * constructor.
	 */
	public final static int		LAYER_EDGES						= 1;
	public final static int		LAYER_EDGE_DECORATIONS			= 2;
	public final static int		LAYER_JUNCTORS					= 3;
	public final static int		LAYER_ENTITIES					= 4;
	public final static int		LAYER_COUNT						= 5;

	// measurements

	public final static int		MARGIN							= 2;

	/**
	 * Bar height in pixels for entities and collapsed groups, centred vertically in the
	 * premeasured row height.
	 */
	public final static int		ELEMENT_HEIGHT					= 12;

	/**
	 * Column width of a vertex bar when columns follow dependency order rather than dates.
	 */
	public final static int		NON_PM_WIDTH					= 30;
	/**
	 * Gap that pushes a vertex to the right of the rightmost source of its incoming edges.
	 */
	public final static int		NON_PM_SPACING					= 7 + 1;

	/**
	 * In date mode each day takes PM_WIDTH columns for work time plus PM_SPACING columns of gap,
	 * so day n starts at n * 26.
	 */
	public final static int		PM_WIDTH						= 20;
	public final static int		PM_SPACING						= 6;
	public final static int		PM_DAY_SPACING					= PM_WIDTH + PM_SPACING;

	/**
	 * Milestone bar width before it is scaled by the chart zoom.
	 */
	public final static int		MILESTONE_WIDTH					= 5;

	/**
	 * Junctors are shifted this many columns left of their computed start time.
	 */
	public final static int		JUNCTOR_DELTA_X					= 3;

	/**
	 * Smallest span a task bar may have in date mode; shorter spans are widened to this.
	 */
	public final static int		MIN_TASK_WIDTH					= 4;

	/**
	 * Horizontal step taken out of a row's right edge before an edge bends back around to its
	 * target.
	 */
	public final static int		CURVE_AROUND_OFFSET				= 6;

	/**
	 * Translucent black laid over non-selected shapes and over the top band while highlighting.
	 */
	private final static Color	STD_DIMMING_COLOR				= new Color(0.0f, 0.0f, 0.0f, 0.3f);
	/**
	 * Lighter dimming for unselected group shapes, whose areas can overlap nested content.
	 */
	private final static Color	GROUP_DIMMING_COLOR				= new Color(0.0f, 0.0f, 0.0f, 0.2f);

	/**
	 * Graph being laid out; also provides the collapse proxies and the acyclic view used for
	 * columns.
	 */
	private DecisionGraph		graph;
	/**
	 * Vertices in chart order, with ancestor groups inserted before their first non-group
	 * descendant; rebuilt by each performLayout.
	 */
	private Vector<Vertex>		chartOrderedVertices;
	/**
	 * Selection captured at the start of performLayout and read by the draw hooks, so drawing
	 * before layout fails.
	 */
	private Set<EID>			selection;
	private FLDocument			document;
	private ChartComponent		canvas;
	/**
	 * Group whose descendants alone are shown; null when nothing is hoisted.
	 */
	private Vertex				hoistGroup;
	/**
	 * Read once in the constructor; chooses date-based or dependency-based columns.
	 */
	private boolean				isProjectMgmtVisible;
	private int					horizMargin;
	private int					vertMargin;
	/**
	 * Height of the band dimmed at the top of the chart while highlighting; zero until set.
	 */
	private int					highlightHeight;
	/**
	 * Date bounds used as day zero and end for date columns; also pushed to the graph as project
	 * bounds.
	 */
	private FLDate				earliestStartDate;
	private FLDate				latestFinishDate;

	/**
	 * Displayed vertices in the same order their rows were added to the canvas; makeShapes stacks
	 * shapes in this order.
	 */
	Vector<Vertex>				displayVertices					= new Vector<Vertex>();

	/**
	 * One edge endpoint pending routing: mRow is the row at the other end, or -1 for a stub whose
	 * other end has no row. In that case mCap (1 to 4) and mCapEID describe the hidden end. A
	 * nonzero mOffset makes the edge curve around instead of taking a single elbow.
	 */
	static class EdgeRow {
		Edge mEdge;
		int mRow;
		int mCap;
		EID mCapEID;
		int	mOffset;

		EdgeRow(Edge inEdge, int inRow) {
			mEdge = inEdge;
			mRow = inRow;
			mCap = 0;
			mCapEID = null;
		}

		EdgeRow(Edge inEdge, int inRow, int inCap, EID inCapEID) {
			mEdge = inEdge;
			mRow = inRow;
			mCap = inCap;
			mCapEID = inCapEID;
		}
	}

	/**
	 * Orders incoming edges by descending source row, so an edge's 1-based position in this list
	 * sets how far along the target it lands.
	 */
	protected final Comparator<EdgeRow>	topEdgeSorter	= (r1, r2) -> r2.mRow - r1.mRow;
	/**
	 * Puts stubs (nonzero mCap) after full edges. Full edges are ordered by descending x of the
	 * other row's shape plus its around-offset. It reads row shapes from the canvas, so it is only
	 * valid after makeShapes has set them.
	 */
	protected final Comparator<EdgeRow>	rightEdgeSorter	= new Comparator<EdgeRow>() {
																@Override
																public int compare(EdgeRow r1, EdgeRow r2) {
																	// Two stubs compare equal, keeping their insertion
																	// order under List.sort's stable sort.
																	if (r1.mCap != 0) {
																		if (r2.mCap != 0) {
																			return 0;
																		} else {
																			return 1;
																		}
																	}

																	if (r2.mCap != 0) {
																		return -1;
																	}
																	// r2 minus r1 gives a descending order; e.g. targets
																	// at x 120 and 80 put the 120 edge first. The
																	// difference is truncated to int.
																	return (int) (canvas.getRowShape(r2.mRow).frame().xMin() + r2.mOffset
																			- canvas.getRowShape(r1.mRow).frame().xMin() - r1.mOffset);
																}
															};

	private static final boolean SHOW_HIGHLIGHTING = true;

	/**
	 * Resolves the hoist key to a group vertex and snapshots the project-management flag; layout
	 * happens later in performLayout.
	 */
	public ChartDisplayList(DecisionGraph inGraph, FLDocument inDocument, AbstractDisplayList<RKey> inOldDisplayList,
			ChartComponent inCanvas) {
		super(LAYER_COUNT);

		graph = inGraph;
		document = inDocument;
		canvas = inCanvas;
		Vertex vertex = graph.groupForEID(document.getHoistKey());
		// A hoist key that names a non-group, or nothing, means no hoisting.
		hoistGroup = vertex != null && graph.isGroup(vertex) ? vertex : null;
		isProjectMgmtVisible = document.isProjectManagementVisible();
	}

	/**
	 * A vertex is shown when it is not hidden inside a collapsed group and lies under the hoisted
	 * group.
	 */
	private boolean shouldDisplay(Vertex inVertex) {
		if (graph.isHiddenInCollapse(inVertex)) {
			return false;
		}

		return shouldDisplayNotCollapsed(inVertex);
	}

	/**
	 * Ignores collapse state; used for edge ends that were already mapped to their collapse proxy.
	 */
	private boolean shouldDisplayNotCollapsed(Vertex inVertex) {
		if (hoistGroup == null) {
			return true;
		}

		// If the graph throws GroupRequiredException, the vertex is treated as outside the hoist
		// and not shown.
		try {
			return graph.vertexDescendsFromGroup(inVertex, hoistGroup);
		} catch (GroupRequiredException exception) {
		}

		return false;
	}

	/**
	 * The steps must run in this order: rows are created from the chart order, columns need the
	 * rows, and shapes need the columns.
	 */
	public void performLayout(int inHorizMargin, int inVertMargin) {
		selection = document.selection();

		horizMargin = inHorizMargin;
		vertMargin = inVertMargin;

		// addChildrenOfGroup walks this list, so it must be rebuilt first.
		chartOrderedVertices = makeChartOrderedVertices(graph);

		// A null hoist group adds the top-level vertices, whose parent is null.
		addChildrenOfGroup(hoistGroup);

		assignColumns();

		makeShapes();

		// Every shape gets a 2-pixel halo width, but only selected shapes get the selection
		// colour.
		for (RKey key : keys()) {
			AbstractShape shape = get(key);
			shape.setHaloWidth(2.0);

			if (selection.contains(GraphUtils.eidForKey(shape.key()))) {
				shape.setHaloColor(ChartComponent.SELECTION_HALO_COLOR);
			}
		}
	}

	/**
	 * Stretches the frame up to y = 0 and keeps its bottom edge; e.g. yMin 10 and height 50 become
	 * y 0 and height 60.
	 */
	@Override
	public Rect2i screenFrame() {
		Rect2i rect = super.screenFrame();

		rect = new Rect2i(rect.xMin(), 0, rect.width(), rect.height() + rect.yMin());

		return rect;
	}

	/**
	 * Delegates to FLDate and widens the day count to double; callers truncate it to whole days.
	 */
	private double fractionalDaysUntilDate(FLDate inStartDate, FLDate inEndDate) {
		return inStartDate.daysUntilDate(inEndDate);
	}

	/**
	 * Gives an expanded group the union of its children's columns and its lowest row. It recurses
	 * into nested expanded, non-empty groups first so their spans exist before being merged. A
	 * group without a row is skipped and not marked visited.
	 */
	private void calcColumnsForGroup(HashSet<Vertex> inVisitedGroups, Vertex inGroup) throws GroupRequiredException {
		int maxColumn = 0;
		int minColumn = Integer.MAX_VALUE;
		int bottomRow = 0;
		// Row indices are nullable: vertices hidden by collapse or outside the hoist have no row.
		Integer groupRow = canvas.getRowIndex(inGroup.eid());

		if (groupRow != null) {
			Iterable<Vertex> children = graph.children(inGroup);

			for (Vertex child : children) {
				// Post-order recursion: a child group's own first and last columns and bottom row
				// are set before this group reads them.
				if (graph.isGroup(child) && !graph.isGroupCollapsed(child) && graph.childCount(child) != 0) {
					if (!inVisitedGroups.contains(child)) {
						calcColumnsForGroup(inVisitedGroups, child);
					}
				}

				Integer childRow = canvas.getRowIndex(child.eid());

				// If no child has a row, min stays Integer.MAX_VALUE and max stays 0 when stored.
				if (childRow != null) {
					int firstColumn = canvas.getRowFirstColumn(childRow);
					int lastColumn = canvas.getRowLastColumn(childRow);

					if (firstColumn < minColumn) {
						minColumn = firstColumn;
					}

					if (lastColumn > maxColumn) {
						maxColumn = lastColumn;
					}

					// Nested expanded groups contribute their bottom row, so the parent reaches
					// below all of their descendants.
					if (graph.isGroup(child) && !graph.isGroupCollapsed(child) && graph.childCount(child) != 0) {
						int childBottomRow = canvas.getGroupBottomRow(childRow);

						if (childBottomRow > bottomRow) {
							bottomRow = childBottomRow;
						}
					} else {
						if (childRow.intValue() > bottomRow) {
							bottomRow = childRow.intValue();
						}
					}
				}
			}

			// Marking the group visited afterwards lets the outer loop in assignColumns skip
			// groups already handled by recursion.
			canvas.setGroupColumnRows(groupRow, minColumn, maxColumn, bottomRow);

			inVisitedGroups.add(inGroup);
		}
	}

	/**
	 * Three passes: optional date bounds, then columns for every displayed vertex except expanded
	 * non-empty groups, then those groups bottom-up from their children.
	 */
	private void assignColumns() {
		AbstractGraph gTemp = graph.internalAcyclicGraph();

		// Hoisted charts reserve one extra day slot on the left; e.g. horizMargin 2 gives
		// minimumColumn 28, otherwise 2.
		int minimumColumn = hoistGroup != null ? horizMargin + PM_DAY_SPACING : horizMargin;

		if (isProjectMgmtVisible) {
			// find the earliest start date and the latest end date

			if (hoistGroup != null) {

				// With a hoist, day zero is the earliest start among displayed leaves and
				// collapsed groups rather than the whole project's.
				earliestStartDate = null;
				latestFinishDate = null;

				ListIterator<Vertex> it = chartOrderedVertices.listIterator();

				while (it.hasNext()) {
					Vertex vertex = it.next();

					if (shouldDisplay(vertex)) {

						try {
							// Expanded groups don't contribute their own start and end dates.

							if (!graph.isGroup(vertex) || graph.isGroupCollapsed(vertex)) {
								FLDate startDate = (FLDate) graph.getStartDate(vertex);

								// Assertions only run with -ea. Without them a null start becomes
								// earliestStartDate and the next isLaterThanDate call receives
								// null.
								assert null != startDate : (graph.isGroup(vertex) ? "Group" : "Entity or junctor") + " is missing start date!";

								if (earliestStartDate == null || earliestStartDate.isLaterThanDate(startDate)) {
									earliestStartDate = startDate;
								}

								FLDate endDate = (FLDate) graph.getEndDate(vertex);

								assert null != endDate : (graph.isGroup(vertex) ? "Group" : "Entity or junctor") + " is missing end date!";

								// The null check keeps a missing end date from replacing a known
								// latest finish.
								if (latestFinishDate == null || (endDate != null && endDate.isLaterThanDate(latestFinishDate))) {
									latestFinishDate = endDate;
								}
							}
						} catch (GroupRequiredException e) {
						}
					}
				}
			}

			// Falls back to the project's actual dates when nothing is hoisted or no displayed
			// vertex gave a start date.
			if (earliestStartDate == null) {
				earliestStartDate = (FLDate) document.getProjectActualStartDate();
				latestFinishDate = (FLDate) document.getProjectActualEndDate();
			}

			// Stores the bounds on the graph as project earliest and latest dates, with null as
			// the second argument.
			graph.setProjectEarliestDate(earliestStartDate, null);
			graph.setProjectLatestDate(latestFinishDate, null);
		}

		ListIterator<Vertex> it = chartOrderedVertices.listIterator();

		while (it.hasNext()) {
			Vertex vertex = it.next();

			// Expanded non-empty groups are skipped here and sized in the final pass.
			if (shouldDisplay(vertex)) {
				EID vertexEID = vertex.eid();

				try {
					if (graph.isGroup(vertex) && !graph.isGroupCollapsed(vertex) && graph.childCount(vertex) != 0) {
						// The columns of non-collapse groups (with children) are set at the end after we have
						// set the column extent of all children.
						continue;
					}

					// Vertices hidden by collapse or outside the hoist have no row and get no
					// columns.
					Integer vertexRow = canvas.getRowIndex(vertexEID);

					if (vertexRow != null) {
						int firstColumn = 0;
						int lastColumn = 0;

						if (isProjectMgmtVisible) {
							FLDate startDate = (FLDate) document.getStartDate(vertexEID);
							FLDate endDate = (FLDate) document.getEndDate(vertexEID);
							FLTimeInterval startTime = (FLTimeInterval) document.getStartTime(vertexEID);
							FLTimeInterval endTime = (FLTimeInterval) document.getEndTime(vertexEID);

							// Seconds of work in a day slot; it must be set on the graph before
							// layout, or unboxing null throws.
							int maxResourceWork = (Integer) graph.getAttribute("transient:mostresourcework");
							double startDatesFromMin = 0;
							double endDatesFromMin = 0;

							if (startDate != null) {
								startDatesFromMin = fractionalDaysUntilDate(earliestStartDate, startDate);
							}

							if (endDate != null) {
								endDatesFromMin = fractionalDaysUntilDate(earliestStartDate, endDate);
							}

							// A missing start time means the start of the day and a missing end
							// time means the full day, i.e. fractions 0 and 1.
							if (startTime == null) {
								startTime = new FLTimeInterval(0);
							}

							if (endTime == null) {
								endTime = new FLTimeInterval(maxResourceWork);
							}

							// An entity with zero effort is a milestone.
							boolean isMilestone = graph.isEntity(vertex) && ChartEntityShape.effortIsZero(document.getEffort(vertexEID));

							// Day offsets are truncated before being multiplied, e.g. (int) 2.7 *
							// 26 is 52; the time of day adds up to 20 more columns.
							double minTimeFraction = (double) startTime.toSeconds() / (double) (maxResourceWork);

							if (isMilestone) {
								// E.g. with minimumColumn 28, a 2-day offset and half-day start:
								// 28 + 52 + 10 = 90, and the bar is 5 zoom-scaled columns wide.
								firstColumn = minimumColumn + (int) startDatesFromMin * PM_DAY_SPACING + //
										(int) Math.round(minTimeFraction * PM_WIDTH);

								lastColumn = firstColumn +
										(int) Math.round(
												MILESTONE_WIDTH * canvas.zoomFractionToShapeScale(document.getChartZoomFraction()));
							} else if (graph.isGroup(vertex) && graph.isGroupCollapsed(vertex)) {
								// Collapsed groups span whole days: from the start day's slot to
								// the end of the end day's 20-column work area.
								firstColumn = minimumColumn + (int) startDatesFromMin * PM_DAY_SPACING;
								lastColumn = minimumColumn + (int) endDatesFromMin * PM_DAY_SPACING + PM_WIDTH;
							} else if (graph.isJunctor(vertex)) {
								// Junctors sit at their start time shifted left by
								// JUNCTOR_DELTA_X, with the junctor width scaled by zoom.
								firstColumn = minimumColumn + (int) startDatesFromMin * PM_DAY_SPACING +
										(int) Math.round(minTimeFraction * PM_WIDTH) - JUNCTOR_DELTA_X;

								lastColumn = firstColumn +
										(int) Math.round(
												ChartJunctorShape.SIZE.width() * canvas.zoomFractionToShapeScale(document.getChartZoomFraction()));
							} else {
								// Tasks run from start time to end time. E.g. start at 2.5 days
								// and end at 3 full days gives 90 to 28 + 78 + 20 = 126.
								double maxTimeFraction = (double) endTime.toSeconds() / (double) (maxResourceWork);

								firstColumn = minimumColumn + (int) startDatesFromMin * PM_DAY_SPACING +
										(int) Math.round(minTimeFraction * PM_WIDTH);

								lastColumn = minimumColumn + (int) endDatesFromMin * PM_DAY_SPACING +
										(int) Math.round(maxTimeFraction * PM_WIDTH);

								// Very short or inverted spans are widened to MIN_TASK_WIDTH so
								// the bar stays visible.
								if (lastColumn < firstColumn + MIN_TASK_WIDTH) {
									lastColumn = firstColumn + MIN_TASK_WIDTH;
								}
							}

						} else {
							// Dependency mode: the acyclic view gives incoming edges, so back
							// edges do not push vertices right.
							firstColumn = minimumColumn;

							Set<Edge> edges = gTemp.inEdges(vertex);

							// Place this vertex to the right of the rightmost displayed source of its incoming edges.
							for (Edge edge : edges) {
								// Ends inside collapsed groups are mapped to the group, so a
								// collapsed group's row is the source that pushes.
								Vertex tempSource = graph.collapseProxy(gTemp.source(edge));
								Vertex tempTarget = graph.collapseProxy(gTemp.target(edge));

								// Skips edges within one collapsed group and edges with both ends
								// outside the hoist.
								if ((tempSource != tempTarget) && (shouldDisplayNotCollapsed(tempSource) || //
										shouldDisplayNotCollapsed(tempTarget))) {

									Integer neighborRow = canvas.getRowIndex(tempSource.eid());

									if (neighborRow != null) {
										int neighborRightColumn = canvas.getRowLastColumn(neighborRow);

										// Takes the maximum over all sources. E.g. a source ending
										// at column 40 moves firstColumn from 2 to 48. It reads
										// whatever last column the source row holds when this
										// vertex is reached, so chart order matters.
										if (neighborRightColumn >= firstColumn) {
											firstColumn = neighborRightColumn + NON_PM_SPACING;
										}
									}
								}
							}

							if (graph.isJunctor(vertex)) {
								// Centres the junctor inside the NON_PM_WIDTH slot the vertex
								// would otherwise occupy.
								firstColumn = (int) (firstColumn + (NON_PM_WIDTH - ChartJunctorShape.SIZE.width()) / 2.0);
								lastColumn = firstColumn + (int) ChartJunctorShape.SIZE.width();
							} else {
								lastColumn = firstColumn + NON_PM_WIDTH;
							}
						}

						canvas.setFirstAndLastRowColumn(vertexRow, firstColumn, lastColumn);
					}
				} catch (GroupRequiredException exception) {
				}
			}
		}

		// Shared across calls so a group already sized by recursion is not recomputed.
		HashSet<Vertex> visitedGroups = new HashSet<Vertex>();

		it = chartOrderedVertices.listIterator();

		while (it.hasNext()) {
			Vertex vertex = it.next();

			if (shouldDisplay(vertex)) {
				try {
					// Same test as the skip in the first pass, so every skipped group is sized
					// here.
					if (graph.isGroup(vertex) && !graph.isGroupCollapsed(vertex) && (graph.childCount(vertex) != 0)) {
						if (!visitedGroups.contains(vertex)) {
							calcColumnsForGroup(visitedGroups, vertex);
						}
					}
				} catch (GroupRequiredException e) {
				}
			}
		}
	}

	/**
	 * Builds the chart order from the graph's order. Before each non-group vertex with a parent,
	 * its missing ancestor groups are inserted by walking its ancestry list from last to first.
	 * Groups are added once; non-group vertices are added as met.
	 */
	public static Vector<Vertex> makeChartOrderedVertices(DecisionGraph inGraph) {
		ArrayList<Vertex> alreadyAdded = new ArrayList<Vertex>();
		Vector<Vertex> vertices = new Vector<Vertex>();

		// Groups with children are added only as ancestors of a non-group; empty groups are added
		// in place, without pulling in their ancestors.
		for (Vertex vertex : inGraph.orderedVertices()) {
			if (!inGraph.isGroup(vertex)) {
				if (inGraph.parent(vertex) != null) {
					// ancestry() must return an ArrayList here, or the cast throws
					// ClassCastException.
					ArrayList<Vertex> ancestry = (ArrayList<Vertex>) inGraph.ancestry(vertex);

					for (int i = ancestry.size() - 1; i >= 0; i = i - 1) {
						Vertex ancestor = ancestry.get(i);

						if (!alreadyAdded.contains(ancestor)) {
							vertices.add(ancestor);
							alreadyAdded.add(ancestor);
						}
					}
				}

				vertices.add(vertex);
			} else {
				try {
					// alreadyAdded also keeps an empty group from being added twice.
					if ((inGraph.childCount(vertex) == 0) && !alreadyAdded.contains(vertex)) {
						vertices.add(vertex);
						alreadyAdded.add(vertex);
					}
				} catch (GroupRequiredException exception) {
				}
			}
		}

		return vertices;
	}

	/**
	 * Adds rows depth-first: each group's row is followed by its children's rows, in chart order.
	 * Vertices that are not junctors, entities or groups get no row.
	 */
	private void addChildrenOfGroup(Vertex inGroup) {
		for (Vertex vertex : chartOrderedVertices) {
			// Scans the whole chart order on each call to keep its order among siblings.
			if (graph.parent(vertex) == inGroup) {
				boolean shouldShow = shouldDisplay(vertex);

				if (shouldShow && graph.isJunctor(vertex)) {
					displayVertices.add(vertex);

					canvas.addChartRow(vertex);
				}

				else if (shouldShow && graph.isEntity(vertex)) {
					displayVertices.add(vertex);

					canvas.addChartRow(vertex);
				}

				else if (graph.isGroup(vertex)) {
					if (shouldShow) {
						displayVertices.add(vertex);

						canvas.addChartRow(vertex);
					}

					// Recursion continues even into a hidden group, but stops at a collapsed group
					// whose children are covered by its bar.
					try {
						if (!graph.isGroupCollapsed(vertex)) {
							addChildrenOfGroup(vertex);
						}
					} catch (GroupRequiredException exception) {
					}
				}
			}
		}
	}

	/**
	 * Stacks one shape per displayed vertex down the rows, then sorts edges into per-row lists and
	 * turns them into bezier shapes anchored on the row shapes.
	 */
	private void makeShapes() {
		// Each row is seed.height() tall plus a 1-pixel gap, starting at the vertical margin.
		double y = vertMargin;

		// Row height is measured once and used for every row.
		Delta2 seed = ChartRowShape.premeasure(document, canvas);

		for (Vertex vertex : displayVertices) {
			EID vertexEID = vertex.eid();
			int row = canvas.getRowIndex(vertexEID);
			int firstColumn = canvas.getRowFirstColumn(row);
			int lastColumn = canvas.getRowLastColumn(row);

			if (graph.isEntity(vertex)) {
				// Bars are centred in the row; e.g. a 20-pixel row puts the 12-pixel bar 4 pixels
				// down. x adds horizMargin to the column.
				Rect2 frame = new Rect2(firstColumn + horizMargin, y + ((seed.height() - ELEMENT_HEIGHT) / 2.0),
						lastColumn - firstColumn, ELEMENT_HEIGHT);

				ChartEntityShape shape = new ChartEntityShape(vertex.eid(), frame, document, canvas);
				shape.syncToAttributes();

				add(vertex.eid(), shape, LAYER_ENTITIES);

				canvas.setRowShape(row, shape);
			} else if (graph.isJunctor(vertex)) {
				Rect2 frame = new Rect2(firstColumn + horizMargin, y + ((seed.height() - ChartJunctorShape.SIZE.height()) / 2.0),
						lastColumn - firstColumn, ChartJunctorShape.SIZE.height());
				ChartJunctorShape shape = new ChartJunctorShape(vertex.eid(), frame, document, canvas);
				shape.syncToAttributes();

				add(vertex.eid(), shape, LAYER_JUNCTORS);

				canvas.setRowShape(row, shape);
			} else {
				boolean isCollapsed = false;

				try {
					// A group without children is drawn as a single bar, like a collapsed one.
					isCollapsed = graph.isGroupCollapsed(vertex) || (graph.childCount(vertex) == 0);
				} catch (GroupRequiredException exception) {
				}

				// The isCollapsed flag passed to ChartGroupShape is true for both collapsed and
				// empty groups.
				if (isCollapsed) {
					Rect2 frame = new Rect2(firstColumn + horizMargin, y + ((seed.height() - ELEMENT_HEIGHT) / 2.0),
							lastColumn - firstColumn, ELEMENT_HEIGHT);

					ChartGroupShape shape = new ChartGroupShape(vertex.eid(), frame, isCollapsed, document, canvas);
					shape.syncToAttributes();

					add(vertex.eid(), shape, LAYER_GROUPS);

					canvas.setRowShape(row, shape);
				} else {
					// An expanded group becomes a box 3 pixels wider on each side that spans its
					// rows. E.g. a 3-row span at height 20: 12 + 2 * 21 + 3 = 57 pixels tall.
					Rect2 frame = new Rect2(
							firstColumn - 3 + horizMargin, y + ((seed.height() - ELEMENT_HEIGHT - 2.0) / 2.0),
							(lastColumn - firstColumn) + 6,
							ELEMENT_HEIGHT + ((canvas.getRowSpan(row) - 1) * (seed.height() + 1.0)) + 3.0);

					ChartGroupShape shape = new ChartGroupShape(vertex.eid(), frame, isCollapsed, document, canvas);
					shape.syncToAttributes();

					add(vertex.eid(), shape, LAYER_GROUPS);

					canvas.setRowShape(row, shape);
				}
			}

			// Advances to the next row; getRowIndex and this y must stay in the same order as
			// displayVertices.
			y = y + seed.height() + 1.0;
		}

		// topEdgeRows is keyed by the row an edge lands on (top or bottom edge of the shape); each
		// entry holds the other row.
		HashMap<Integer, ArrayList<EdgeRow>> topEdgeRows = new HashMap<Integer, ArrayList<EdgeRow>>();
		// leftEdgeRows holds stubs drawn leftward from a row.
		HashMap<Integer, ArrayList<EdgeRow>> leftEdgeRows = new HashMap<Integer, ArrayList<EdgeRow>>();
		// rightEdgeRows is keyed by the row an edge leaves from on its right side; stubs here go
		// rightward.
		HashMap<Integer, ArrayList<EdgeRow>> rightEdgeRows = new HashMap<Integer, ArrayList<EdgeRow>>();

		{
			Iterable<Edge> edges = graph.edges();

			for (Edge edge : edges) {
				Vertex vertexStart = graph.source(edge);
				Vertex vertexEnd = graph.target(edge);
				Vertex vertexStartCollapsed = graph.collapseProxy(vertexStart);
				Vertex vertexEndCollapsed = graph.collapseProxy(vertexEnd);

				// Edges with both ends in the same collapsed group are not drawn.
				if (vertexStartCollapsed == vertexEndCollapsed) {
					continue;
				}

				// Edges with both ends outside the hoist are dropped; edges with one end outside
				// become stubs below.
				if (!shouldDisplayNotCollapsed(vertexStartCollapsed) && !shouldDisplayNotCollapsed(vertexEndCollapsed)) {
					continue;
				}

				Integer startRow = canvas.getRowIndex(vertexStartCollapsed.eid());
				Integer endRow = canvas.getRowIndex(vertexEndCollapsed.eid());

				if ((startRow != null) && (endRow != null)) {
					// A back edge is routed from its target's row to its source's row, so the two
					// maps are keyed the other way round.
					if (graph.isBackEdge(edge)) {
						ArrayList<EdgeRow> rightRowList = rightEdgeRows.computeIfAbsent(endRow, k -> new ArrayList<EdgeRow>());

						rightRowList.add(new EdgeRow(edge, startRow.intValue()));

						// Curves around when the target's right edge lies past the source's left
						// edge + 4; the offset is that overlap + 6.
						double startX = canvas.getRowShape(startRow).frame().xMin() + 4;
						double endX = canvas.getRowShape(endRow).frame().xMax();

						// E.g. target xMax 120 and source xMin 60 give an offset of 60 + 6 = 66.
						if (endX > startX) {
							rightRowList.get(rightRowList.size() - 1).mOffset = (int) (endX - canvas.getRowShape(startRow).frame().xMin())
									+ CURVE_AROUND_OFFSET;
						}

						ArrayList<EdgeRow> topRowList = topEdgeRows.computeIfAbsent(startRow, k -> new ArrayList<EdgeRow>());

						topRowList.add(new EdgeRow(edge, endRow.intValue()));
					} else {
						// Forward edge: it lands on the target row and leaves from the source
						// row's right side.
						ArrayList<EdgeRow> topRowList = topEdgeRows.computeIfAbsent(endRow, k -> new ArrayList<EdgeRow>());

						topRowList.add(new EdgeRow(edge, startRow.intValue()));

						ArrayList<EdgeRow> rightRowList = rightEdgeRows.computeIfAbsent(startRow, k -> new ArrayList<EdgeRow>());

						rightRowList.add(new EdgeRow(edge, endRow.intValue()));

						// E.g. source xMax 100 and target xMin 50 overlap, so the offset is 100 -
						// 50 + 6 = 56; a target clear to the right keeps offset 0.
						double startX = canvas.getRowShape(startRow).frame().xMax();
						double endX = canvas.getRowShape(endRow).frame().xMin();

						if (startX > endX + 4) {
							rightRowList.get(rightRowList.size() - 1).mOffset = (int) (startX - canvas.getRowShape(endRow).frame().xMin())
									+ CURVE_AROUND_OFFSET;
						}
					}
				} else {
					int cap = 0;

					// Only one end has a row: draw a stub edge whose cap depends on the kind of the other end.

					if (shouldDisplayNotCollapsed(vertexStartCollapsed)) {
						// Cap 2 marks a hidden entity target and 4 any other kind. For a collapsed
						// group the real target vertex decides.
						if (graph.isGroup(vertexEndCollapsed)) {
							if (graph.isEntity(vertexEnd)) {
								cap = 2;
							}

							else {
								cap = 4;
							}
						}

						else if (graph.isEntity(vertexEndCollapsed)) {
							cap = 2;
						}

						else {
							cap = 4;
						}

						ArrayList<EdgeRow> rightRowList;

						// A forward stub leaves to the right; a back edge's stub is drawn on the
						// left.
						if (graph.isBackEdge(edge)) {
							rightRowList = leftEdgeRows.computeIfAbsent(startRow, k -> new ArrayList<EdgeRow>());
						} else {
							rightRowList = rightEdgeRows.computeIfAbsent(startRow, k -> new ArrayList<EdgeRow>());
						}

						// For a collapsed group the cap refers to the real vertex inside it, not
						// to the group.
						rightRowList.add(new EdgeRow(edge, -1, cap, graph.isGroup(vertexEndCollapsed) ? vertexEnd.eid() : vertexEndCollapsed.eid()));
					} else {
						if (graph.isGroup(vertexStartCollapsed)) {
							if (graph.isEntity(vertexStart)) {
								cap = 1;
							}

							else {
								cap = 3;
							}
						}

						else if (graph.isEntity(vertexStartCollapsed)) {
							cap = 1;
						}

						else {
							cap = 3;
						}

						ArrayList<EdgeRow> rightRowList;

						if (graph.isBackEdge(edge)) {
							rightRowList = rightEdgeRows.computeIfAbsent(endRow, k -> new ArrayList<EdgeRow>());
						} else {
							rightRowList = leftEdgeRows.computeIfAbsent(endRow, k -> new ArrayList<EdgeRow>());
						}

						// Incoming stubs use caps 1 and 3 and land on the left, or on the right
						// for back edges.
						rightRowList.add(new EdgeRow(edge, -1, cap, graph.isGroup(vertexStartCollapsed) ? vertexStart.eid() : vertexStartCollapsed.eid()));
					}
				}
			}
		}

		// Incoming edges are ordered by source row, which fixes each edge's landing offset on its
		// target.
		for (ArrayList<EdgeRow> list : topEdgeRows.values()) {
			list.sort(topEdgeSorter);
		}

		// Outgoing lists must be sorted before drawing, because list order sets each edge's y on
		// the source's right side.
		for (ArrayList<EdgeRow> list : rightEdgeRows.values()) {
			list.sort(rightEdgeSorter);
		}

		// Outgoing lists are drawn from each row's right edge.
		for (Integer startRowIndex : rightEdgeRows.keySet()) {
			ArrayList<EdgeRow> list = rightEdgeRows.get(startRowIndex);
			int edgeRowCount = list.size();
			AbstractShape startShape = canvas.getRowShape(startRowIndex);
			// Edges are spaced 4 pixels apart around the row centre; e.g. 3 edges at centre 50
			// leave at 45, 49 and 53.
			double yy = startShape.frame().yCenter() - (2 * edgeRowCount) + 1;

			for (EdgeRow edgeRow : list) {
				int endRowIndex = edgeRow.mRow;
				Edge edge = edgeRow.mEdge;

				// Stub: a 20-pixel line off the right edge, reversed for back edges so it points
				// the edge's way.
				if (endRowIndex == -1) {
					Point2 pStart = new Point2(startShape.frame().xMax(), yy);
					Point2 pEnd = pStart.add(20.0, 0);
					Bezier2List bezierList = new Bezier2List(1);

					if (graph.isBackEdge(edge)) {
						bezierList.add(new Bezier2(new Line2(pEnd, pStart)));
					} else {
						bezierList.add(new Bezier2(new Line2(pStart, pEnd)));
					}

					ChartEdgeShape shape = new ChartEdgeShape(edge.eid(), bezierList, edgeRow.mCap, edgeRow.mCapEID, document, canvas);

					shape.setTailKey((RKey) startShape.key());
					// The head is the real target's EID, which may be a vertex with no shape of
					// its own.
					shape.setHeadKey(graph.target(edge).eid());
					shape.syncToAttributes();

					add(edge.eid(), shape, LAYER_EDGES);

					// yy only advances after an edge is drawn, keeping the spacing even.
					yy = yy + 4;

				} else {
					// A full edge is always in its partner row's top list, because both lists are
					// filled together.
					ArrayList<EdgeRow> edgeEndList = topEdgeRows.get(endRowIndex);
					int index = 0;

					for (EdgeRow inner : edgeEndList) {
						index = index + 1;

						if (inner.mEdge == edge) {
							AbstractShape endShape = canvas.getRowShape(endRowIndex);

							// set the final segment len to the end shape's outline width / number of edges coming into
							// end row, at most 4
							int finalSegmentLen = (int) ((endShape.outlineFrame().width()) / edgeEndList.size());

							// Landing step is the target width divided by its incoming count,
							// capped at 4, times the 1-based position. E.g. width 30, 3 edges and
							// index 2 give min(10, 4) * 2 = 8.
							if (finalSegmentLen >= 4) {
								finalSegmentLen = 4;
							}

							finalSegmentLen = finalSegmentLen * index;

							Bezier2List bezierList;

							// A nonzero offset means the target does not lie clear to the right,
							// so the edge makes a three-segment detour.
							if (edgeRow.mOffset != 0) {

								// Rises to just above the bar within the row's top padding, e.g.
								// (20 - 12) / 2 + 1 = 5 pixels.
								double aboveLen = ((seed.height() - ELEMENT_HEIGHT) / 2.0) + 1.0;
								Point2 pStart = new Point2(startShape.frame().xMax(), yy);
								Point2 pEnd;

								// The edge lands on the top of the target if it leaves above it,
								// otherwise on the bottom.
								if (yy < endShape.frame().yMin()) {
									pEnd = new Point2(endShape.frame().xMin() + finalSegmentLen, endShape.frame().yMin());
								} else {
									pEnd = new Point2(endShape.frame().xMin() + finalSegmentLen, endShape.frame().yMax());
								}

								// pA steps right of the source, pC is the corner above the landing
								// point, pD and pE are midpoints along the way, and pB is just
								// above the landing point.
								Point2 pA = pStart.add(CURVE_AROUND_OFFSET, 0);
								Point2 pB = pEnd.add(0, -aboveLen);
								Point2 pC = new Point2(pA.x, pB.y);
								Point2 pD = new Point2((pB.x + pA.x) / 2.0, pB.y);
								Point2 pE = new Point2(pA.x, (pC.y + pA.y) / 2.0);

								bezierList = new Bezier2List(3);

								// Back edges build the same points in reverse, so the path runs
								// from target to source in the edge's direction.
								if (graph.isBackEdge(edge)) {
									bezierList.add(new Bezier2(pEnd, pB, pB, pD));
									bezierList.add(new Bezier2(pD, pC, pC, pE));
									bezierList.add(new Bezier2(pE, pA, pA, pStart));
								} else {
									bezierList.add(new Bezier2(pStart, pA, pA, pE));
									bezierList.add(new Bezier2(pE, pC, pC, pD));
									bezierList.add(new Bezier2(pD, pB, pB, pEnd));
								}
							} else {
								Point2 pStart = new Point2(startShape.frame().xMax(), yy);
								Point2 pEnd;

								if (yy < endShape.frame().yMin()) {
									pEnd = new Point2(endShape.frame().xMin() + finalSegmentLen, endShape.frame().yMin());
								} else {
									pEnd = new Point2(endShape.frame().xMin() + finalSegmentLen, endShape.frame().yMax());
								}

								// Single elbow: both control points sit at the corner level with
								// the source and above or below the landing point.
								Point2 pA = new Point2(pEnd.x, pStart.y);

								bezierList = new Bezier2List(1);

								if (graph.isBackEdge(edge)) {
									bezierList.add(new Bezier2(pEnd, pA, pA, pStart));
								} else {
									bezierList.add(new Bezier2(pStart, pA, pA, pEnd));
								}
							}

							// Full edges carry no cap; both the tail and head keys are row shapes.
							ChartEdgeShape shape = new ChartEdgeShape(edge.eid(), bezierList, 0, null, document, canvas);

							shape.setTailKey((RKey) startShape.key());
							shape.setHeadKey((RKey) endShape.key());
							shape.syncToAttributes();

							add(edge.eid(), shape, LAYER_EDGES);

							yy = yy + 4;

							// Stops at the first match; the list holds each edge once.
							break;
						}
					}
				}
			}
		}

		// Left stubs use the same centred 4-pixel spacing as the right lists, without sorting.
		for (Integer startRowIndex : leftEdgeRows.keySet()) {
			ArrayList<EdgeRow> list = leftEdgeRows.get(startRowIndex);
			int edgeRowCount = list.size();
			AbstractShape startShape = canvas.getRowShape(startRowIndex);
			// Same spacing as on the right; e.g. one stub sits at centre - 1.
			double yy = startShape.frame().yCenter() - (2 * edgeRowCount) + 1;

			for (EdgeRow edgeRow : list) {
				Edge edge = edgeRow.mEdge;
				Point2 pStart = new Point2(startShape.frame().xMin(), yy);
				Point2 pEnd = pStart.add(-20.0, 0);

				// The line is built from pEnd to pStart. So a forward stub comes in from the left,
				// and a back edge's stub leaves the shape to the left.
				if (graph.isBackEdge(edge)) {
					Point2 tempPoint2 = pEnd;

					pEnd = pStart;
					pStart = tempPoint2;
				}

				Bezier2List bezierList = new Bezier2List(1);

				bezierList.add(new Bezier2(new Line2(pEnd, pStart)));

				ChartEdgeShape shape = new ChartEdgeShape(edge.eid(), bezierList, edgeRow.mCap, edgeRow.mCapEID, document, canvas);

				shape.setTailKey((RKey) startShape.key());
				// As with right stubs, the head is the real target vertex's EID.
				shape.setHeadKey(graph.target(edge).eid());
				shape.syncToAttributes();

				add(edge.eid(), shape, LAYER_EDGES);

				yy = yy + 4;
			}
		}
	}

	/**
	 * Returns the key of the shape found by itemHitByPoint, or null when nothing is hit.
	 */
	public RKey keyHitByPoint(Point2 inPoint) {
		RKey key = null;
		AbstractShape shape = itemHitByPoint(inPoint);

		if (shape != null) {
			key = (RKey) shape.key();
		}

		return key;
	}

	/**
	 * Like keyHitByPoint but maps the shape key to its EID.
	 */
	public EID eidHitByPoint(Point2 inPoint) {
		EID eid = null;
		AbstractShape shape = itemHitByPoint(inPoint);

		if (shape != null) {
			eid = GraphUtils.eidForKey(shape.key());
		}

		return eid;
	}

	/**
	 * If a named part was hit, returns an AID for it, cached on the shape so repeated hits return
	 * the same key. Otherwise it returns the shape's EID, or null when nothing is hit.
	 */
	public RKey eidPartHitByPoint(Point2 aPoint) {
		EID eid = null;
		AbstractShape shape = itemPartHitByPoint(aPoint);

		if (shape != null) {
			String partName = shape.lastPartHit();

			if (partName != null) {
				RKey key = (RKey) shape.getPart(partName);

				if (key != null) {
					return key;
				}

				// The AID pairs the shape's EID with the part name and is stored before returning.
				AID aid = new AID(GraphUtils.eidForKey(shape.key()), partName);

				shape.putPart(partName, aid);

				return aid;
			} else {
				eid = GraphUtils.eidForKey(shape.key());
			}
		}

		return eid;
	}

	/**
	 * Every shape touched by the rectangle is included, in any layer, not only the frontmost.
	 */
	public Set<RKey> keysHitByRect(Rect2 inRect) {
		HashSet<RKey> keys = new HashSet<RKey>();

		for (AbstractShape shape : new Iteration<>(frontToBackIterator())) {
			if (shape.isHitByRect(inRect)) {
				keys.add((RKey) shape.key());
			}
		}

		return keys;
	}

	/**
	 * EIDs go in a set, so several shapes mapping to one EID give one entry.
	 */
	public Set<EID> eidsHitByRect(Rect2 inRect) {
		HashSet<EID> eids = new HashSet<EID>();

		for (AbstractShape shape : new Iteration<>(frontToBackIterator())) {
			if (shape.isHitByRect(inRect)) {
				eids.add(GraphUtils.eidForKey(shape.key()));
			}
		}

		return eids;
	}

	/**
	 * Returns one shape per EID in a new vector, or null when the EID has no shape.
	 */
	public Vector<AbstractShape<RKey>> shapesForKey(EID inEID) {
		AbstractShape shape = get(inEID);

		if (shape == null) {
			return null;
		}

		Vector<AbstractShape<RKey>> result = new Vector<AbstractShape<RKey>>();

		result.add(shape);
		return result;
	}

	/**
	 * Group halos are turned off before the layers are drawn and drawn again by postDrawLayer once
	 * the groups layer is done.
	 */
	@Override
	public void draw(Graphics2D inGraphics, boolean aFlipX) {
		for (Iterator<AbstractShape<RKey>> layerIt = layerIterator(LAYER_GROUPS); layerIt.hasNext();) {
			AbstractShape shape = layerIt.next();

			if (shape instanceof ChartGroupShape) {
				((ChartGroupShape) shape).setSuppressHalo(true);
			}
		}
		// While highlighting, the top band up to highlightHeight is dimmed across the full canvas
		// width; a height of 0 dims nothing.
		if (SHOW_HIGHLIGHTING && canvas.isHighlighting()) {
			inGraphics.setColor(STD_DIMMING_COLOR);
			AWT.fillRect(inGraphics, new Rect2(0.0, 0.0, canvas.getUserSize().width(), highlightHeight));
		}
		super.draw(inGraphics, aFlipX);
	}

	/**
	 * Sets the height of the top band dimmed by draw.
	 */
	public void setHightlightHeight(int aHighlightHeight) {
		highlightHeight = aHighlightHeight;
	}

	/**
	 * Paints each group's area with the theme background first. A selected group whose parent is
	 * unselected, top-level or the hoist also gets its dimming area filled with the background
	 * composited with its ancestor groups' fill colours.
	 */
	@Override
	public void preDrawShape(Graphics2D inGraphics, boolean aFlipX, AbstractShape<RKey> inShape) {
		if (inShape instanceof ChartGroupShape) {
			inGraphics.setColor(document.getDisplayTheme().getChartBackgroundColor().asColor());
			inGraphics.fill(inShape.fillArea());
		}
		if (SHOW_HIGHLIGHTING && canvas.isHighlighting() && inShape instanceof ChartGroupShape) {
			EID shapeEID = GraphUtils.eidForKey(inShape.key());

			// Only the outermost selected group in a selected chain gets the repaint; its selected
			// children rely on it.
			if (selection.contains(shapeEID)) {
				Vertex vertex = graph.parent(graph.vertexForEID(shapeEID));

				if (vertex == null || vertex.eid().equals(document.getHoistKey()) || !selection.contains(vertex.eid())) {
					LinkedList<Vertex> ancestors = new LinkedList<Vertex>();

					// Collects ancestors from the parent up to, but not including, the hoisted
					// group, then orders them outermost first.
					while (vertex != null && !vertex.eid().equals(document.getHoistKey())) {
						ancestors.addFirst(vertex);
						vertex = graph.parent(vertex);
					}

					// Composites each ancestor's fill over the background in turn, from outermost
					// to innermost, to rebuild their layered colour.
					ColorRGB compositeColor = new ColorRGB(document.getDisplayTheme().getChartBackgroundColor());

					for (Vertex ancestor : ancestors) {
						ChartGroupShape shape = (ChartGroupShape) get(ancestor.eid());

						compositeColor.composite(shape.fillColor());
					}

					inGraphics.setColor(compositeColor.asColor());
					inGraphics.fill(inShape.dimmingArea());
				}
			}
		}
	}

	/**
	 * While highlighting, unselected shapes are dimmed after they are drawn.
	 */
	@Override
	public void postDrawShape(Graphics2D inGraphics, boolean aFlipX, AbstractShape<RKey> inShape) {
		if (SHOW_HIGHLIGHTING && canvas.isHighlighting() && !selection.contains(GraphUtils.eidForKey(inShape.key()))) {
			if (inShape instanceof ChartGroupShape) {
				// An unselected group is dimmed only when its parent is selected, top-level or the
				// hoist, so nested unselected groups inside dimmed groups are not dimmed again.
				Vertex vertex = graph.parent(graph.vertexForEID(GraphUtils.eidForKey(inShape.key())));

				if (vertex == null || vertex.eid().equals(document.getHoistKey()) || selection.contains(vertex.eid())) {
					inGraphics.setColor(GROUP_DIMMING_COLOR);

					inGraphics.fill(inShape.dimmingArea());
				}
			} else {
				// Non-group shapes take the stronger dimming whenever they are unselected.
				inGraphics.setColor(STD_DIMMING_COLOR);

				inGraphics.fill(inShape.dimmingArea());
			}
		}
	}

	/**
	 * After the groups layer, draws each group's halo on its own and turns halo suppression off
	 * again.
	 */
	@Override
	protected void postDrawLayer(Graphics2D inGraphics, boolean aFlipX, int inLayer) {
		if (inLayer == LAYER_GROUPS) {
			for (Iterator<AbstractShape<RKey>> layerIt = layerIterator(LAYER_GROUPS); layerIt.hasNext();) {
				AbstractShape shape = layerIt.next();

				if (shape instanceof ChartGroupShape) {
					((ChartGroupShape) shape).drawHaloOnly(inGraphics, aFlipX);
					((ChartGroupShape) shape).setSuppressHalo(false);
				}
			}
		}
	}
}
