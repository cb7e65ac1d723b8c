/*
 * Moves or extends the document's selection in response to arrow keys, stepping between vertices,
 * edges and groups of the logic graph. modifySelection maps the key to one of four directions and,
 * from the document's orientation, to a quarter-turn rotation. Forward and backward moves then
 * follow graph edges, while sideways moves search canvas geometry in a rotated frame where left
 * means smaller x and right larger x. Inner-to-outer and outer-to-inner layouts instead pick
 * neighbours by the angle from a shape's center. Canvas, graph and an edge-outline cache are
 * refreshed on each call, and the last element reached sideways is remembered between calls so
 * that a repeated step starts from the part of it that was hit.
 */
package com.lannetia.app;

import com.lorrerel.RKey;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.GroupRequiredException;
import com.lorrerel.graph.Vertex;
import com.lorrerel.shape.AbstractShape;
import com.lannetia.display.CanvasComponent;
import com.lannetia.display.EdgeHeadShape;
import com.lannetia.display.EdgeSegmentShape;
import com.lannetia.display.EdgeShape;
import com.lannetia.logicgraph.LogicGraph;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SelectionModifier {
	/**
	 * Directions are numbered clockwise from forward, so adding a quarter-turn count and masking
	 * with 3 rotates a direction. The same values index _bestClosenessToDirection and serve as
	 * rotation codes in mRotation.
	 */
	private static final int MOVE_FORWARD = 0;
	private static final int MOVE_RIGHT = 1;
	private static final int MOVE_BACKWARD = 2;
	private static final int MOVE_LEFT = 3;
	
	private FLDocument mDocument;
	private CanvasComponent mCanvasComponent;
	private LogicGraph mGraph;
	/**
	 * Element reached by the last sideways or single inner/outer move. It is kept across calls and
	 * cleared by other moves, and bestLeftRightSelection reuses lastMoveSelectionRect only when
	 * the current single selection is that same edge.
	 */
	private EID lastMoveSelection;
	/**
	 * Region of lastMoveSelection that the move landed on; bestLeftRightSelection passes it
	 * through rotateRect instead of recomputing the edge's minimal rect.
	 */
	private Rect2 lastMoveSelectionRect;
	/**
	 * Quarter-turn code (a MOVE_* value) set from the orientation on each modifySelection call;
	 * rotateRect and rotationTransform turn geometry by it so the sideways search only has to
	 * compare x values.
	 */
	private int mRotation;
	/**
	 * Per-call cache of merged edge outlines, created afresh in modifySelection so that shapes
	 * moved since the previous key are measured anew.
	 */
	private HashMap<EID, CompositeEdge> mCompositeEdgeFrames;

	/**
	 * Union of the outline areas of every shape drawn for one edge key, together with its bounding
	 * box; shapes without an outline are skipped.
	 */
	private class CompositeEdge {
		public Area outline;
		public Rect2 frame;
		
		public CompositeEdge(EID eid) {
			outline = new Area();
			
			Iterator<AbstractShape<RKey>> it = mCanvasComponent.shapesForKey(eid).iterator();
			while (it.hasNext() == true) {
				AbstractShape normalShape = (AbstractShape)it.next();
				
				Area area = normalShape.outlineArea();
				if (area != null) {
					outline.add(area);
				}
			}
			
			// Area.getBounds returns whole-number bounds enclosing the union, so the frame can be
			// slightly larger than the outline.
			frame = new Rect2(outline.getBounds());
		}
	}

	/**
	 * Non-edges use their single shape's frame; edges use the merged bounds of all their shapes,
	 * built once per key press and then read from mCompositeEdgeFrames.
	 */
	private Rect2 frameForEID(EID eid) {
		Rect2 frame = null;
		if (mDocument.isEdge(eid) == false) {
			frame = mCanvasComponent.shapeForKey(eid).frame();
		} else {
			CompositeEdge compositeEdge = (CompositeEdge)mCompositeEdgeFrames.get(eid);
			if (compositeEdge == null) {
				compositeEdge = new CompositeEdge(eid);
				mCompositeEdgeFrames.put(eid, compositeEdge);
			}
			
			frame = compositeEdge.frame;
		}
		
		return frame;
	}
	
	/**
	 * Same lookup as frameForEID but returns the outline. For edges this is the cached Area
	 * itself, so callers must not change it in place; bestLeftRightSelection transforms it into a
	 * copy first.
	 */
	private Area outlineAreaForEID(EID eid) {
		Area outlineArea = null;
		if (mDocument.isEdge(eid) == false) {
			outlineArea = mCanvasComponent.shapeForKey(eid).outlineArea();
		} else {
			CompositeEdge compositeEdge = (CompositeEdge)mCompositeEdgeFrames.get(eid);
			if (compositeEdge == null) {
				compositeEdge = new CompositeEdge(eid);
				mCompositeEdgeFrames.put(eid, compositeEdge);
			}
			
			outlineArea = compositeEdge.outline;
		}
		
		return outlineArea;
	}
	
	/**
	 * True when exactly one argument is true, e.g. xor(true, false) is true and xor(true, true) is
	 * false.
	 */
	private boolean xor(boolean a, boolean b) {
		return (a == true && b == false) || (a == false && b == true);
	}

	/**
	 * Maps a vertex to the element the user can select: a vertex hidden inside collapsed groups
	 * becomes its outermost collapsed ancestor group, and anything outside the hoist becomes null.
	 * Null in gives null out.
	 */
	private Vertex selectableVertex(Vertex vertex) {
		if (vertex != null) {
			if (mDocument.isHiddenInCollapse(vertex) == true) {
				Vertex greatestCollapsedAncestorVertex = mGraph.internalGraph().greatestCollapsedAncestorGroup(vertex);
				vertex = greatestCollapsedAncestorVertex;
			}
			
			// if the vertex isn't in the hoist, then we don't return it. 
			if (mDocument.inHoist(vertex) == false) {
				vertex = null;
			}
		}
		
		return vertex;
	}

	/**
	 * Shrinks the edge's bounding box about its center to a box whose diagonal is 40, keeping its
	 * aspect ratio, so a long edge is represented by a small patch at its middle. For bounds 300
	 * by 400 the diagonal is 500, giving 24 by 32. The caps stop short edges from growing: bounds
	 * 12 by 16 would scale to 24 by 32 and are held at 12 by 16.
	 */
	private Rect2 minimalRectForEdge(EID eid) {
		Rectangle2D bounds = outlineAreaForEID(eid).getBounds();
		double width = Math.abs(bounds.getWidth());
		double height = Math.abs(bounds.getHeight());
		double len = Math.sqrt((width * width) + (height * height));
		width = width * 40/len;
		height = height * 40/len;
		double x = bounds.getCenterX();
		double y = bounds.getCenterY();
		
		if (width > Math.abs(bounds.getWidth())) {
			width = Math.abs(bounds.getWidth());
		}
		if (height > Math.abs(bounds.getHeight())) {
			height = Math.abs(bounds.getHeight());
		}
		
		return new Rect2(x - width/2, y - height/2, width, height);
	}
	
	/**
	 * Rotates a rectangle about the origin by mRotation. MOVE_RIGHT maps (x, y) to (-y, x), so the
	 * rect at (10, 20) sized 30 by 5 becomes origin (-25, 10) sized 5 by 30. MOVE_LEFT maps (x, y)
	 * to (y, -x), MOVE_BACKWARD maps it to (-x, -y), and MOVE_FORWARD leaves the rect as is.
	 */
	private Rect2 rotateRect(Rect2 rect) {
		Rect2 rotatedRect = rect;
		
		switch (mRotation) {
			case MOVE_RIGHT :
				rotatedRect = new Rect2(new Point2(-rect.origin.y - rect.size.height(), rect.origin.x), new Delta2(rect.size.height(), rect.size.width()));
				break;
				
			case MOVE_LEFT :
				rotatedRect = new Rect2(new Point2(rect.origin.y, -rect.origin.x - rect.size.width()), new Delta2(rect.size.height(), rect.size.width()));
				break;
			
			case MOVE_BACKWARD :
				rotatedRect = new Rect2(new Point2(-rect.origin.x - rect.size.width(), -rect.origin.y - rect.size.height()), rect.size);
				break;
				
			default:
				break;
		}
		
		return rotatedRect;
	}

	/**
	 * Same quarter turn as rotateRect, expressed as a transform for outline areas. PI2 maps (x, y)
	 * to (-y, x), matching MOVE_RIGHT, so rotated areas and rotated rects share one coordinate
	 * frame.
	 */
	private AffineTransform rotationTransform() {
		double theta = 0.0;
		
		switch (mRotation) {
			case MOVE_RIGHT :
				theta = PI2;
				break;
				
			case MOVE_LEFT :
				theta = -PI2;
				break;
			
			case MOVE_BACKWARD :
				theta = PI2*2;
				break;
				
			default:
				break;
		}

		return AffineTransform.getRotateInstance(theta);
	}

	/**
	 * Adds neighbours to the current selection without dropping anything already selected. Forward
	 * and backward follow graph structure; right and left add the nearest element found by the
	 * sideways geometric search.
	 */
	private void extendSelection(int direction) {
		Set<EID> selection = new HashSet<EID>();
		
		// Extending ends any run of repeated sideways moves, so the remembered edge patch is
		// forgotten.
		lastMoveSelection = null;
		
		switch (direction) {
		
		case MOVE_FORWARD:
		case MOVE_BACKWARD:
			for (EID eid: mDocument.selection()) {
				assert(mDocument.isHiddenInCollapse(eid) == false);
				selection.add(eid);
				
				if ((mDocument.isEntity(eid) == true) || (mDocument.isJunctor(eid) == true)) {
					Vertex vertex =  mGraph.vertexForEID(eid);
					
					// Outgoing edges when moving forward, incoming when moving backward; back
					// edges are left for the pass below.
					Iterable<Edge> edges = (direction == MOVE_FORWARD) ? mGraph.outEdges(vertex) : mGraph.inEdges(vertex);
					for (Edge edge : edges) {
						if (mGraph.isBackEdge(edge) == false) {
							selection.add(edge.eid());
						}
					}
				} else if (mDocument.isEdge(eid) == true) {
					// Extend with the next vertex: the target when moving forward, the source when moving backward.
					// Back edges are skipped.
					
					Edge edge = mGraph.edgeForEID(eid);
					if (mGraph.isBackEdge(edge) == false) {
						Vertex vertex = (direction == MOVE_FORWARD) ? mGraph.target(edge) : mGraph.source(edge);
						// The end vertex may be hidden by a collapse or lie outside the hoist, in
						// which case it is replaced or dropped.
						vertex = selectableVertex(vertex);
						if (vertex != null) {
							selection.add(vertex.eid());
						}
					}
				} else if (mDocument.isGroup(eid) == true) {
					// For a group, only edges that cross its border are added: an edge of a child
					// whose far end does not descend from the group. A GroupRequiredException
					// abandons the group's edges, but the group itself stays selected.
					try {
						Vertex vertex =  mGraph.vertexForEID(eid);
						
						Iterable<Vertex> childrenVertices = mGraph.children(vertex);
						for (Vertex childVertex : childrenVertices) {
							Iterable<Edge> edges = (direction == MOVE_BACKWARD) ? mGraph.inEdges(childVertex) : mGraph.outEdges(childVertex);
							for (Edge edge : edges) {
								if ((mDocument.isBackEdge(edge.eid()) == false) && (mGraph.vertexDescendsFromGroup(direction == MOVE_BACKWARD ? mGraph.source(edge) : mGraph.target(edge), vertex) == false)) {
									selection.add(edge.eid());
								}
							}
						}
					} catch (GroupRequiredException e1) { }
				} 
			}
			
			// Back edges are not followed above; a back edge is added only when the vertices at both of its ends are in the selection.
			
			Set<EID> imaginedBackEdges = new HashSet<EID>();
			Iterator<EID> it = selection.iterator();
			while (it.hasNext() == true) {
				EID eid = it.next();
				
				if (mDocument.isEntity(eid) == true || mDocument.isJunctor(eid) == true) {
					Vertex vertex =  mDocument.vertexForKey(eid);

					// An incoming back edge counts when its source is selected, and an outgoing
					// one when its target is; only entity and junctor ends are examined.
					for (Edge edge : mGraph.inEdges(vertex)) {
						if (mDocument.isBackEdge(edge.eid()) == true && selection.contains(mGraph.source(edge).eid()) == true) {
							imaginedBackEdges.add(edge.eid());
						}
					}

					for (Edge edge : mGraph.outEdges(vertex)) {
						if (mDocument.isBackEdge(edge.eid()) == true && selection.contains(mGraph.target(edge).eid()) == true) {
							imaginedBackEdges.add(edge.eid());
						}
					}
				}
			}
			
			selection.addAll(imaginedBackEdges);
			
			mDocument.setSelection(selection);
			mCanvasComponent.reveal();
			break;
			
		case MOVE_RIGHT:
		case MOVE_LEFT:
			for (EID eid: mDocument.selection()) {
				assert(mDocument.isHiddenInCollapse(eid) == false);
				
				selection.add(eid);
				
				// Each selected element contributes at most one sideways neighbour; false means
				// edges are measured by their minimal middle patch.
				Object[] result = bestLeftRightSelection(direction, eid, false);
				if (result != null) {
					EID nextEID = (EID)result[0];

					selection.add(nextEID);
				}
			}
			
			mDocument.setSelection(selection);
			mCanvasComponent.reveal();
			break;
			
		default:
			break;
		}
	}

	/**
	 * Finds the nearest element beside eid in the rotated frame, where left means smaller x. It
	 * builds eid's extent, casts a band 10,000,000 units wide from it in the direction with the
	 * same vertical span, and scans every graph element that is visible, inside the hoist and not
	 * eid itself. Returns {EID, Rect2} with the winner and its rect in rotated coordinates, or
	 * null when nothing lies that way.
	 */
	private Object[] bestLeftRightSelection(int direction, EID eid, boolean useLastMoveSelection) {
		Vertex scopeVertex = mDocument.isGroup(eid) == true ? mGraph.vertexForEID(eid) : null;
		// only candidates inside an expanded group are considered when starting from that group
		boolean restrictToScope = false;
		
		AffineTransform rotationTransform = rotationTransform();
		EID nextEID = null;
		
		Rect2 horizontalExtent = null;
		Rect2 testRect = null;
		Rectangle2D.Double searchArea = null;
		
		// A repeated sideways move from the same edge starts from the patch that was hit last
		// time, not from the edge's middle, so the next step is measured from where the previous
		// one landed.
		if (mDocument.isEdge(eid) == true) {
			if ((useLastMoveSelection == false) || (eid.equals(lastMoveSelection) == false)) {
				horizontalExtent = rotateRect(minimalRectForEdge(eid));
			} else {
				horizontalExtent = rotateRect(lastMoveSelectionRect);
			}
		} else if (scopeVertex == null || mDocument.isCollapsed(eid)) {
			AbstractShape shape = mCanvasComponent.shapeForKey(eid);
			horizontalExtent = rotateRect(shape.frame());
		} else {
			// An expanded group starts from a strip 2 wide at its trailing side, so the search
			// crosses its interior and is limited to its descendants. Moving left from a group
			// spanning x 100 to 300, the strip runs from 300 to 302, and anything inside the group
			// ending left of 300 qualifies.
			AbstractShape shape = mCanvasComponent.shapeForKey(eid);
			Rect2 rect = rotateRect(shape.frame());
			horizontalExtent = new Rect2(direction == MOVE_LEFT ? rect.xMax() : rect.xMin(), rect.yMin(), 2.0, rect.height());
			restrictToScope = true;
		}
		
		// The band starts at the extent's near side and runs 10,000,000 units outward; it is only
		// used to clip edge outlines.
		searchArea = new Rectangle2D.Double(direction == MOVE_LEFT ? (horizontalExtent.xMin() - 10000000) : horizontalExtent.xMax(), horizontalExtent.yMin(), 10000000, horizontalExtent.height());
		
		Iterator it = mGraph.elements().iterator();
		while (it.hasNext() == true) {
			GraphElement ge = (GraphElement)it.next();
			
			EID eidFromGraph = (EID)ge.eid();

			// the body of the following block is just a test of whether to consider this glyph a candidate of the best next glyph.
			
			if (eidFromGraph.equals(eid) == false) {
				if (mDocument.isHiddenInCollapse(ge) == false && mDocument.inHoist(ge) == true) {
					boolean pass = true;
					try {
						// When restricted, an edge needs both ends inside the group and a vertex
						// must descend from it. The exception is thrown before pass is set to
						// false, so a GroupRequiredException leaves the candidate accepted.
						if (restrictToScope == true) {
							if (mDocument.isEdge(eidFromGraph) == true) {
								Edge edge = (Edge)ge;
								
								if (mGraph.vertexDescendsFromGroup(mGraph.source(edge), scopeVertex) == false || mGraph.vertexDescendsFromGroup(mGraph.target(edge), scopeVertex) == false) {
									pass = false;
								}
							} else {
								Vertex vertex = (Vertex)ge;
								
								if (mGraph.vertexDescendsFromGroup(vertex, scopeVertex) == false) {
									pass = false;
								}
							}
						}
					} catch (GroupRequiredException e) { }
					
					if (pass == true) {
						// here we test that the candidate glyph's horizontal extent actually overlaps vertically with the actual given eid.
						
						Rect2 testRectCandidate = rotateRect(frameForEID(eidFromGraph));
						// Inclusive vertical-overlap test against eid's extent; for edges this
						// first test uses the whole merged bounds.
						if (testRectCandidate.yMax() >= horizontalExtent.yMin() && testRectCandidate.yMin() <= horizontalExtent.yMax()) {
							if (mDocument.isEdge(eidFromGraph) == true) {
								Area areaForEID = outlineAreaForEID(eidFromGraph);
								// Edges are judged only by the part of their outline inside the
								// band: the rotated copy is clipped and its bounds replace the
								// candidate rect, so a long diagonal edge is placed where it
								// crosses eid's row. Only the copy is clipped, so the cached
								// outline stays intact.
								Area workingArea = areaForEID.createTransformedArea(rotationTransform);
								
								if (workingArea.intersects(searchArea) == true) {
									workingArea.intersect(new Area(searchArea));
									
									Rectangle2D bounds = workingArea.getBounds2D();
									
									testRectCandidate = new Rect2(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
								} else {
									testRectCandidate = null;
								}
							}
							
							if (testRectCandidate != null) {
								// Strict comparisons: a candidate must lie wholly beyond the
								// extent, and ties keep the first element found in iteration
								// order.
								if (direction == MOVE_LEFT) {
									if (testRectCandidate.xMax() < horizontalExtent.xMin()) {
										// Left keeps the candidate with the largest right side,
										// the closest one; right keeps the one with the smallest
										// left side.
										if (testRect == null || testRectCandidate.xMax() > testRect.xMax()) {
											nextEID = eidFromGraph;
											testRect = testRectCandidate;
										}
									}
								} else {
									if (testRectCandidate.xMin() > horizontalExtent.xMax()) {
										if (testRect == null || testRectCandidate.xMin() < testRect.xMin()) {
											nextEID = eidFromGraph;
											testRect = testRectCandidate;
										}
									}
								}
							}						
						}
					}
				}
			}
		}
		
		Object[] result = null;
		if (nextEID != null) {
			result = new Object[2];
			result[0] = nextEID;
			result[1] = testRect;
		}
		
		return result;
	}

	/**
	 * Replaces the selection with a single element one step in the direction. With several
	 * elements selected it collapses the selection to the one furthest that way; with one it steps
	 * along the graph (forward/backward) or geometrically (right/left), and may beep when no step
	 * is possible.
	 */
	private void moveSelection(int direction) {
		EID nextEID = null;
		Rect2 bestRect = null;
		boolean bestRectTopCandidateIsGroup = false;
		
		// Expanded groups lose to any other element, and hidden elements are skipped.
		if (mDocument.selection().size() > 1) {
			lastMoveSelection = null;
			
			// here we reduce the selection into a single eid by finding an extreme in the given direction.
			
			Iterator<EID> it = mDocument.selection().iterator();
			while (it.hasNext() == true) {
			EID eid = it.next();
				if (mDocument.isHiddenInCollapse(eid) == true) {
					continue;
				}
				
				AbstractShape shape = mCanvasComponent.shapeForKey(eid);
				Rect2 candidateRect = rotateRect(shape.frame());
				
				boolean candidateIsGroup = mDocument.isGroup(eid) == true && mDocument.isCollapsed(eid) == false;
				if (nextEID == null) {
					nextEID = eid;
					bestRect = candidateRect;
					bestRectTopCandidateIsGroup = candidateIsGroup;
				} else {
					if (bestRectTopCandidateIsGroup == true && candidateIsGroup == false) {
						nextEID = eid;
						bestRect = candidateRect;
						bestRectTopCandidateIsGroup = candidateIsGroup;
						continue;
					} else if (bestRectTopCandidateIsGroup == false && candidateIsGroup == true) {
						continue;
					}
					
					boolean isBestCandidate = false;
					
					switch (direction) {
					// Extremes in the rotated frame: forward takes the smallest yMin, backward the
					// largest yMax, right the largest xMax and left the smallest xMin; ties keep
					// the earlier element.
					case MOVE_FORWARD: isBestCandidate = bestRect.yMin() > candidateRect.yMin(); break;
					case MOVE_BACKWARD: isBestCandidate = bestRect.yMax() < candidateRect.yMax(); break;
					case MOVE_RIGHT: isBestCandidate = bestRect.xMax() < candidateRect.xMax(); break;
					case MOVE_LEFT: isBestCandidate = bestRect.xMin() > candidateRect.xMin(); break;
					}
					
					if (isBestCandidate == true) {
						nextEID = eid;
						bestRect = candidateRect;
						bestRectTopCandidateIsGroup = candidateIsGroup;
					}
				}
			}
			
			if (nextEID != null) {
				mDocument.setSelection(nextEID);
				mCanvasComponent.reveal();
			}
		} else {
			// Exactly one element is selected here, since modifySelection returns early on an
			// empty selection.
			EID eid = (EID)mDocument.selection().iterator().next();
			
			switch (direction) {
			
			case MOVE_FORWARD:
			case MOVE_BACKWARD:
				lastMoveSelection = null;
				
				if (mDocument.isEdge(eid) == true) {
					Edge edge = mGraph.edgeForEID(eid);
					// Forward goes to the target and backward to the source, swapped for a back
					// edge: moving forward on a back edge gives xor(false, true), which is true,
					// so the source is chosen. A vertex that selectableVertex drops leaves the
					// selection unchanged without a beep.
					Vertex vertex = xor((direction == MOVE_BACKWARD), mDocument.isBackEdge(eid)) ? mGraph.source(edge) : mGraph.target(edge);
					if (vertex != null) {
						vertex = selectableVertex(vertex);
						if (vertex != null) {
							mDocument.setSelection(vertex.eid());
							mCanvasComponent.reveal();
						}
					} else {
						Toolkit.getDefaultToolkit().beep();
					}
				} else if ((mDocument.isEntity(eid) == true) || (mDocument.isJunctor(eid) == true)) {
					ArrayList<EID> edgeList = new ArrayList<EID>();

					Set<Edge> edges = (direction == MOVE_BACKWARD) ? mGraph.internalGraph().inEdges(mGraph.vertexForEID(eid)) : mGraph.internalGraph().outEdges(mGraph.vertexForEID(eid));
					for (Edge edge : edges) {
						if (mDocument.isBackEdge(edge.eid()) == false) {
							edgeList.add(edge.eid());
						}
					}
					
					if (edgeList.size() > 0) {
						// Edges are ordered by rotated x center and the middle one is taken; with
						// four edges the index is 2, the later of the two middle ones.
						Collections.sort(edgeList, xCenterComparator);
						mDocument.setSelection(edgeList.get(edgeList.size() / 2));
						mCanvasComponent.reveal();
					} else {
						Toolkit.getDefaultToolkit().beep();
					}
				} else {
					// The remaining case is handled as a group: its border-crossing non-back edges
					// are gathered as in extendSelection, and the middle one by x center is
					// chosen.
					ArrayList<EID> edgeList = new ArrayList<EID>();
					
					try {
						Vertex vertex =  mGraph.vertexForEID(eid);
						
						Iterable<Vertex> childrenVertices = mGraph.children(vertex);
						for (Vertex childVertex : childrenVertices) {
							Iterable<Edge> edges = (direction == MOVE_BACKWARD) ? mGraph.inEdges(childVertex) : mGraph.outEdges(childVertex);
							for (Edge edge : edges) {
								if ((mDocument.isBackEdge(edge.eid()) == false) && (mGraph.vertexDescendsFromGroup(direction == MOVE_BACKWARD ? mGraph.source(edge) : mGraph.target(edge), vertex) == false)) {
									edgeList.add(edge.eid());
								}
							}
						}
					} catch (GroupRequiredException e) { }
					
					if (edgeList.size() > 0) {
						Collections.sort(edgeList, xCenterComparator);
						mDocument.setSelection(edgeList.get(edgeList.size() / 2));
						mCanvasComponent.reveal();
					} else {
						Toolkit.getDefaultToolkit().beep();
					}
				}
	
				break;
				
			case MOVE_RIGHT:
			case MOVE_LEFT:
				Object[] result = bestLeftRightSelection(direction, eid, true);
				
				// The call above reads lastMoveSelection, so it is cleared only afterwards.
				lastMoveSelection = null;
				if (result != null) {
					nextEID = (EID)result[0];
					Rect2 lastRect = (Rect2)result[1];
					
					mDocument.setSelection(nextEID);
					mCanvasComponent.reveal();
					
					// When an edge was selected, remember it and the part of it that was hit, rotated back to unrotated coordinates.
					if (mDocument.isEdge(nextEID) == true) {
						lastMoveSelection = nextEID;
						// Inverting the quarter turn (1 and 3 swap, 0 and 2 stay) lets rotateRect
						// map the hit rect back to canvas coordinates, which
						// bestLeftRightSelection rotates again when it reads the stored rect.
						// mRotation stays inverted for the rest of this call; modifySelection sets
						// it afresh on the next key.
						mRotation = (4 - mRotation) % 4;
						lastMoveSelectionRect = rotateRect(lastRect);
					}
				} else {
					Toolkit.getDefaultToolkit().beep();
				}

				break;
			}
		}
	}

	/**
	 * Orders EIDs by the x center of their rotated frames. Equal centers compare as 0, and since
	 * Collections.sort is stable they keep their incoming order.
	 */
	private Comparator<EID> xCenterComparator = new Comparator<EID>() {
		public int compare(EID eid1, EID eid2) {
			double x1 = rotateRect(frameForEID(eid1)).xCenter();
			double x2 = rotateRect(frameForEID(eid2)).xCenter();
			
			int value = 0;
			if (x1 != x2) {
				value = x1 < x2 ? -1 : 1; 
			}
			
			return value;
		}
		
		public boolean equals(Object o) {
			return o == this;
		}
	};
	
	/**
	 * Picks the end point of an edge used for angle tests. With headPreferred it takes the
	 * headPoint of the segment shape keyed "tail", falling back to the head shape when no such
	 * segment exists; otherwise it takes the tailPoint of the head shape. A back edge swaps the
	 * preference. A matching shape must exist, or edgeShape stays null.
	 */
	private Point2 farPointOfEdge(Edge edge, boolean headPreferred) {
		EdgeShape edgeShape = null;
		
		if (mDocument.isBackEdge(edge.eid()) == true) {
			headPreferred = !headPreferred;
		}
		
		Iterator<AbstractShape<RKey>> it = mCanvasComponent.shapesForKey(edge.eid()).iterator();
		while (it.hasNext() == true) {
			AbstractShape shape = it.next();
			if (headPreferred) {
				if (shape instanceof EdgeSegmentShape) {
					RKey r = (RKey)shape.key();
					assert(r instanceof AID);
					if (((AID)r).key().equals("tail")) {
						edgeShape = (EdgeShape)shape;
						break;
					}
				} else if (shape instanceof EdgeHeadShape) {
					edgeShape = (EdgeShape)shape;
				}
			} else {
				if (shape instanceof EdgeHeadShape) {
					edgeShape = (EdgeShape)shape;
					break;
				}
			}
		}
		assert(edgeShape != null);
		
		Point2 farPoint = headPreferred ? edgeShape.headPoint() : edgeShape.tailPoint();
		return farPoint;
	}
	
	private static final double PI2 = Math.PI/2;
	/**
	 * Half-width of the right sector, 3π/8, so right spans 3π/4 like the other sectors.
	 */
	private static final double CLOSENESS_ARC =  Math.PI * 3/8;
	
	/**
	 * Tests whether an angle from getTheta falls in the sector for a direction. Each sector spans
	 * 3π/4, and neighbouring sectors overlap by π/4: θ = -π/4 lies both in the forward range
	 * (-7π/8, -π/8) and in the right range (-3π/8, 3π/8). Forward means negative dy and backward
	 * positive dy.
	 */
	private boolean isInDirection(double theta, int direction) {
		boolean isInDirection = false;
			
		switch (direction) {
		case MOVE_FORWARD: 	isInDirection = (theta < -Math.PI/8 && theta > -Math.PI * 7/8); break;
		case MOVE_BACKWARD: isInDirection = (theta > Math.PI/8 && theta < Math.PI * 7/8); break;
		case MOVE_RIGHT: isInDirection = (theta < CLOSENESS_ARC && theta > -CLOSENESS_ARC); break;
		case MOVE_LEFT: isInDirection = (theta > Math.PI * 5/8  || theta < -Math.PI * 5/8); break;
		}
		
		return isInDirection;
	}

	/**
	 * Ideal angle for each direction, indexed by the MOVE_* value, so the order must match the
	 * constants.
	 */
	private static final double _bestClosenessToDirection[] = new double[]{
		-PI2,		// MOVE_FORWARD
		0.0,		// MOVE_RIGHT
		PI2,		// MOVE_BACKWARD
		Math.PI		// MOVE_LEFT
	};
	
	/**
	 * Distance from theta to the direction's ideal angle. Left's ideal is π or -π, matched to
	 * theta's sign so the wrap at ±π is not crossed: for θ = -3π/4 it measures to -π and gives
	 * π/4.
	 */
	private double closenessToDirection(double theta, int direction) {
		double bestCloseness = _bestClosenessToDirection[direction];
		double closeness;
		
		if (direction == MOVE_LEFT) {
			closeness = Math.abs(theta - (theta > 0 ? bestCloseness : -bestCloseness));
		} else {
			closeness = Math.abs(theta - bestCloseness);
		}
		
		return closeness;
	}
	
	
	/**
	 * Adds neighbours of eid lying in the direction by angle, and returns a rect for the one
	 * picked. With includeAllMatchingDirection every match is added and no rect is returned unless
	 * the fallback runs; otherwise only the match closest to the ideal angle is added. Entities
	 * and junctors look at all their edges, back edges included; groups look at non-back edges
	 * crossing their border; edges look at their two selectable end vertices. eid itself is never
	 * added.
	 */
	private Rect2 mayAppendEIDInnerOuter(int direction, EID eid, Set<EID> selection, boolean includeAllMatchingDirection) {
		Rect2 selectedRect = null;
			
		// Starts at 2π, larger than the closeness of any angle that passes isInDirection.
		double bestCloseness = Math.PI * 2;
		boolean addedSomething = false;

		if (mDocument.isEntity(eid) == true || mDocument.isJunctor(eid) == true) {
			AbstractShape nodeShape = mCanvasComponent.shapeForKey(eid);
			Point2 nodeCenterPoint = nodeShape.frame().center();
			
			Vertex vertex =  mDocument.vertexForKey(eid);

			Edge bestEdge = null;
				
			for (Edge edge : mGraph.inEdges(vertex)) {
				// Angles run from the node's center to the edge's far point: the tail side for
				// incoming edges and the head side for outgoing ones.
				Point2 tailPoint =  farPointOfEdge(edge, false);
				double theta = getTheta(nodeCenterPoint, tailPoint);

				if (isInDirection(theta, direction) == true) {
					if (includeAllMatchingDirection == true) {
						selection.add(edge.eid());
						addedSomething = true;
					} else {
						double closeness = closenessToDirection(theta, direction);
						if (closeness < bestCloseness) {
							bestCloseness = closeness;
							bestEdge = edge;
						}
					}
				}
			}

			for (Edge edge : mGraph.outEdges(vertex)) {
				Point2 headPoint = farPointOfEdge(edge, true);
				double theta = getTheta(nodeCenterPoint, headPoint);

				if (isInDirection(theta, direction) == true) {
					if (includeAllMatchingDirection == true) {
						selection.add(edge.eid());
						addedSomething = true;
					} else {
						double closeness = closenessToDirection(theta, direction);
						if (closeness < bestCloseness) {
							bestCloseness = closeness;
							bestEdge = edge;
						}
					}
				}
			}

			if (bestEdge != null) {
				selection.add(bestEdge.eid());
				addedSomething = true;

				// The returned rect is the edge's middle patch in canvas coordinates.
				selectedRect = minimalRectForEdge(bestEdge.eid());
			}
		} else if (mDocument.isGroup(eid) == true) {
			ArrayList<Edge> edgeList = new ArrayList<Edge>();
			
			AbstractShape nodeShape = mCanvasComponent.shapeForKey(eid);
			Point2 nodeCenterPoint = nodeShape.frame().center();
			Edge bestEdge = null;
			
			try {
				Vertex vertex =  mGraph.vertexForEID(eid);
				
				Iterable<Vertex> childrenVertices = mGraph.children(vertex);
				for (Vertex childVertex : childrenVertices) {
					for (Edge edge : mGraph.inEdges(childVertex)) {
						if ((mDocument.isBackEdge(edge.eid()) == false) && (mGraph.vertexDescendsFromGroup(mGraph.source(edge), vertex) == false)) {
							edgeList.add(edge);
						}
					}
					
					for (Edge edge : mGraph.outEdges(childVertex)) {
						if ((mDocument.isBackEdge(edge.eid()) == false) && (mGraph.vertexDescendsFromGroup(mGraph.target(edge), vertex) == false)) {
							edgeList.add(edge);
						}
					}	
				}
			
				for (Edge edge : edgeList) {
					// Both incoming and outgoing crossing edges use the head-preferred point here.
					Point2 edgePoint = farPointOfEdge(edge, true);
					double theta = getTheta(nodeCenterPoint, edgePoint);
		
					if (isInDirection(theta, direction) == true) {
						if (includeAllMatchingDirection == true) {
							selection.add(edge.eid());
							addedSomething = true;
						} else {
							double closeness = closenessToDirection(theta, direction);
							if (closeness < bestCloseness) {
								bestCloseness = closeness;
								bestEdge = edge;
							}
						}
					}
				}
		
				if (bestEdge != null) {
					selection.add(bestEdge.eid());
					addedSomething = true;

					selectedRect = minimalRectForEdge(bestEdge.eid());
				}
			} catch (GroupRequiredException e) { }
			
		} else if (mDocument.isEdge(eid) == true) {
			Edge edge = mGraph.edgeForEID(eid);

			Rect2 edgeFrame = frameForEID(eid);
			Point2 edgeCenterPoint = edgeFrame.center();
			Vertex bestVertex = null;
			// For an edge, angles run from the center of its merged bounds to each end vertex's
			// center; the target replaces the source when it is closer.
			Vertex vertex = selectableVertex(mGraph.source(edge));
			if (vertex != null) {
				AbstractShape shape = mCanvasComponent.shapeForKey(vertex.eid());
				Rect2 rect = shape.frame();
				Point2 vertexPoint = rect.center();
				
				double theta = getTheta(edgeCenterPoint, vertexPoint);
				if (isInDirection(theta, direction) == true) {
					if (includeAllMatchingDirection == true) {
						selection.add(vertex.eid());
						addedSomething = true;
					} else {
						double closeness = closenessToDirection(theta, direction);
						if (closeness < bestCloseness) {
							bestCloseness = closeness;
							bestVertex = vertex;
							selectedRect = rect;
						}
					}
				}
			}
			
			vertex = selectableVertex(mGraph.target(edge));
			if (vertex != null) {
				AbstractShape shape = mCanvasComponent.shapeForKey(vertex.eid());
				Rect2 rect = shape.frame();
				Point2 vertexPoint = rect.center();
				
				double theta = getTheta(edgeCenterPoint, vertexPoint);
				if (isInDirection(theta, direction) == true) {
					if (includeAllMatchingDirection == true) {
						selection.add(vertex.eid());
						addedSomething = true;
					} else {
						double closeness = closenessToDirection(theta, direction);
						if (closeness < bestCloseness) {
							closeness = closeness;
							bestVertex = vertex;
							selectedRect = rect;
						}
					}
				}
			}

			if (bestVertex != null) {
				selection.add(bestVertex.eid());
				addedSomething = true;
			}
		}
		
		// Nothing matched by angle, so fall back to the sideways search. Forward and backward are
		// first turned a quarter: with mRotation set to MOVE_RIGHT, forward (0) becomes right (1)
		// and backward (2) becomes left (3). Both are restored afterwards, and the returned rect
		// is in that rotated frame.
		if (addedSomething == false) {
			// Nothing found in the direction: fall back to a left/right search, turning forward/backward moves by a quarter turn.

			if (direction == MOVE_FORWARD || direction == MOVE_BACKWARD) {
				mRotation = MOVE_RIGHT;
				direction = direction + 1;
			}
			
			Object[] result = bestLeftRightSelection(direction, eid, true);
			
			if (mRotation == MOVE_RIGHT) {
				mRotation = MOVE_FORWARD;
				direction = direction - 1;
			}

			if (result == null) {
				selectedRect = null;
			} else {
				selection.add((EID)result[0]);
				selectedRect = (Rect2)result[1];
			}
		}
	
		return selectedRect;
	}
	
	/**
	 * For every selected element, adds all its neighbours in the direction by angle, keeping the
	 * existing selection.
	 */
	private void extendSelectionInnerOuter(int direction) {
		Set<EID> selection = new HashSet<EID>();
		
		lastMoveSelection = null;
		
		Iterator<EID> it = mDocument.selection().iterator();
		while (it.hasNext() == true) {
			EID eid = it.next();
			selection.add(eid);
			
			mayAppendEIDInnerOuter(direction, eid, selection, true);
		}

		mDocument.setSelection(selection);
		mCanvasComponent.reveal();
	}
	
	/**
	 * Moves to a single neighbour chosen by angle. mayAppendEIDInnerOuter adds at most one element
	 * here, and that element becomes lastMoveSelection. eid itself is not kept, so an empty set
	 * means nothing was found.
	 */
	private void moveSelectionInnerOuter(int direction) {
		if (mDocument.selection().size() > 1) {
			moveSelection(direction);	// use default for more than one element.
			return;
		}
		
		Set<EID> selection = new HashSet<EID>();
		EID eid = (EID)mDocument.selection().iterator().next();
		Rect2 selectedRect = mayAppendEIDInnerOuter(direction, eid, selection, false);
			
		if (selection.size() == 0) {
			Toolkit.getDefaultToolkit().beep();
		} else {
			lastMoveSelection = (EID)selection.iterator().next();
			lastMoveSelectionRect = selectedRect;
			
			mDocument.setSelection(selection);
			mCanvasComponent.reveal();
		}
	}
	
	/**
	 * Angle in radians, from -π to π, of the vector from centerPoint to edgePoint, as used by
	 * isInDirection.
	 */
	private double getTheta(Point2 centerPoint, Point2 edgePoint) {
		double dx = edgePoint.x - centerPoint.x;
		double dy = edgePoint.y - centerPoint.y;
		return Math.atan2(dy,dx);
	}

	/**
	 * Only the document is stored; canvas, graph and cache are fetched on each modifySelection
	 * call.
	 */
	public SelectionModifier(FLDocument document) {
		mDocument = document;
	}
	
	/**
	 * Entry point for an arrow key: keyCode picks the direction, and extend chooses adding to the
	 * selection over replacing it. An empty selection is ignored.
	 */
	public void modifySelection(int keyCode, boolean extend) {
		if (mDocument.selection().isEmpty() == true) {
			return;
		}

		mCanvasComponent = mDocument.getCanvasComponent();
		mGraph = mDocument.graph();
		mCompositeEdgeFrames = new HashMap<EID, CompositeEdge>();
		int direction;
		
		// Any key other than up, right and down is handled as left.
		switch (keyCode) {
			case KeyEvent.VK_UP: direction = MOVE_FORWARD; break;
			case KeyEvent.VK_RIGHT:  direction = MOVE_RIGHT; break;
			case KeyEvent.VK_DOWN:  direction = MOVE_BACKWARD; break;
	
			/* going left is default */
			
			case KeyEvent.VK_LEFT: 
			default:
				direction = MOVE_LEFT; break;
		}
		
		// The orientation sets the quarter turn and shifts the direction by the same amount. In a
		// left-to-right layout, right (1) plus 3 gives 4, which the mask below turns into forward
		// (0).
		switch (mDocument.getOrientation()) {
		case BOTTOM_TO_TOP:
			mRotation = MOVE_FORWARD;
			break;
			
		case TOP_TO_BOTTOM:
			mRotation = MOVE_BACKWARD;
			direction += 2;
			break;
			
		case LEFT_TO_RIGHT:
			mRotation = MOVE_LEFT;
			direction += 3;
			break;
			
		case RIGHT_TO_LEFT:
			mRotation = MOVE_RIGHT;
			direction += 1;
			break;
		
		case INNER_TO_OUTER:
		case OUTER_TO_INNER:
			// Angle-based layouts need no rotation and no shift; the direction is used as the key
			// gave it.
			mRotation = MOVE_FORWARD;
			if (extend == true) {
				extendSelectionInnerOuter(direction);
			} else {
				moveSelectionInnerOuter(direction);
			}
			return;
		}
		
		// Brings the shifted direction back into the range 0 to 3.
		direction = direction & 3;
		
		if (extend == true) {
			extendSelection(direction);
		} else {
			moveSelection(direction);
		}
	}
}
