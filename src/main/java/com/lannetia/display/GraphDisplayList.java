/*
 * Lays out a decision graph and turns the result into a five-layer display list of shapes.
 * performLayout copies each displayable vertex into a fresh layout graph and adds extra vertices
 * for edge decorations and hoist caps. It then runs the layout engine and builds shapes from the
 * frames and polylines the engine returns. The map, decorationMap and layoutGraph fields are
 * filled there, and the lookup, hit-test and highlighting methods read them afterwards. If a
 * previous display list is given, the layout is incremental: vertices kept from the last layout
 * reuse their old frames.
 */
package com.lannetia.display;

import com.lorrerel.Iteration;
import com.lorrerel.Pair;
import com.lorrerel.RKey;
import com.lorrerel.geom.Bezier2List;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.GeometryUtils;
import com.lorrerel.geom.Insets2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.Graph;
import com.lorrerel.graph.GraphUtils;
import com.lorrerel.graph.GroupCycleException;
import com.lorrerel.graph.GroupNotAllowedException;
import com.lorrerel.graph.GroupRequiredException;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.AbstractDisplayList;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.shape.SplineShape;
import com.lorrerel.shape.StaticDisplayList;
import com.lannetia.app.FLDocument;
import com.lannetia.decisiongraph.DecisionGraph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

public class GraphDisplayList extends StaticDisplayList<RKey> {
	/**
	 * Layer indexes passed to add. LAYER_COUNT is handed to the superclass constructor as the
	 * number of layers.
	 */
	public static final int LAYER_GROUPS = 0;
	public static final int LAYER_EDGES = 1;
	public static final int LAYER_EDGE_DECORATIONS = 2;
	public static final int LAYER_JUNCTORS = 3;
	public static final int LAYER_ENTITIES = 4;
	public static final int LAYER_COUNT = 5;

	/**
	 * Suffixes used in AID keys to tell apart the decoration vertices and edge segments that stand
	 * for one graph edge. buildDisplayList and the fragment lookups compare against these exact
	 * strings. COLOR instead names a vertex attribute in the source graph.
	 */
	public static final String WEIGHT = "weight";
	public static final String ANNOTATION = "annotation";
	public static final String UDAS = "udas";
	public static final String ENTITY_HOIST_CAP = "entityhoistcap";
	public static final String JUNCTOR_HOIST_CAP = "junctorhoistcap";
	public static final String TAIL = "tail";
	public static final String MIDDLE = "middle";
	public static final String MIDDLE2 = "middle2";
	public static final String COLOR = "color";

	public static final String DOCUMENT_UDAS = "udas";

	/**
	 * Translucent black. The standard colour dims the whole canvas and unselected non-group
	 * shapes; the lighter one dims groups.
	 */
	private static final Color STD_DIMMING_COLOR = new Color(0f, 0f, 0f, 0.3f);
	private static final Color GROUP_DIMMING_COLOR = new Color(0f, 0f, 0f, 0.2f);

	private DecisionGraph graph;
	private LayoutEngine<RKey> layoutEngine;
	private Graph layoutGraph;
	private Set<EID> selection;
	private FLDocument document;
	private GraphComponent canvas;
	/**
	 * Maps a source-graph EID to its layout vertex. When an edge crosses the hoist boundary, the
	 * EID of the outside endpoint is remapped to that edge's cap vertex, so the last such edge
	 * wins.
	 */
	private HashMap<EID, Vertex> map;
	private AbstractDisplayList<RKey> prevDisplayList;
	private boolean isIncremental;
	private Vertex hoistGroup;
	/**
	 * Maps each hoist-cap AID to the source vertex the cap depicts. getOrder reads it, and
	 * buildDisplayList uses it to create cap shapes.
	 */
	private HashMap<AID, Vertex> decorationMap;
	
	/**
	 * Orders edges by the transient:order attribute of the source vertex. The comparator below
	 * does the same using the target vertex.
	 */
	private Comparator<Edge> sortInEdgesComparator = new Comparator<Edge>() {
		@Override
		public int compare(Edge e1, Edge e2) {
			return getOrder(layoutGraph.source(e1)).compareTo(getOrder(layoutGraph.source(e2)));
		};
	};

	private Comparator<Edge> sortOutEdgesComparator = new Comparator<Edge>() {
		@Override
		public int compare(Edge e1, Edge e2) {
			return getOrder(layoutGraph.target(e1)).compareTo(getOrder(layoutGraph.target(e2)));
		};
	};

	private static final boolean SHOW_HIGHLIGHTING = true;

	/**
	 * prevDisplayList, when not null, must be a GraphDisplayList, because buildLayoutGraph casts
	 * it. The hoist key becomes hoistGroup only if it resolves to a group vertex; otherwise
	 * nothing is hoisted.
	 */
	public GraphDisplayList(DecisionGraph graph, LayoutEngine<RKey> layoutEngine, FLDocument document, AbstractDisplayList<RKey> prevDisplayList, GraphComponent canvas) {
		super(LAYER_COUNT);
		this.graph = graph;
		this.layoutEngine = layoutEngine;
		this.document = document;
		this.selection = document.selection();
		Vertex v = graph.groupForEID(document.getHoistKey());
		this.hoistGroup = (v != null && graph.isGroup(v)) ? v : null;
		this.prevDisplayList = prevDisplayList;
		this.isIncremental = this.prevDisplayList != null;
		this.canvas = canvas;
	}

	protected Graph getLayoutGraph() {
		return layoutGraph;
	}

	protected Vertex getVertexForEID(EID eid) {
		return map.get(eid);
	}

	/**
	 * The order matters. Building the graph gives the engine its keys, sizes, insets and seed
	 * frames, and buildDisplayList then reads the frames and polylines the layout produced.
	 */
	public void performLayout() {
		buildLayoutGraph();
		layoutEngine.performLayout(isIncremental);
		buildDisplayList();
	}

	/**
	 * A vertex hidden inside a collapsed group is never shown. Any other vertex is shown when
	 * nothing is hoisted, or when it descends from the hoist group; a GroupRequiredException
	 * counts as not descending.
	 */
	private boolean shouldDisplay(Vertex v) {
		if (graph.isHiddenInCollapse(v)) return false;
		return shouldDisplayNotCollapsed(v);
	}

	private boolean shouldDisplayNotCollapsed(Vertex v) {
		if (hoistGroup == null) return true;

		try {
			return graph.vertexDescendsFromGroup(v, hoistGroup);
		}
		catch (GroupRequiredException e) {
			return false;
		}
	}

	private void buildLayoutGraph() {
		// Seed frames come from the previous list's layout graph, which is looked up through that
		// list's own map.
		Graph prevLayoutGraph = isIncremental ? ((GraphDisplayList) prevDisplayList).getLayoutGraph() : null;

		map = new HashMap<EID, Vertex>();
		decorationMap = new HashMap<AID, Vertex>();
		layoutGraph = new Graph();

		layoutEngine.setGraph(layoutGraph);

		for (Vertex v1 : graph.vertices()) {
			if (shouldDisplay(v1)) {
				Vertex v2 = layoutGraph.addVertex(null);

				// The key links the layout vertex back to its source EID. buildDisplayList picks
				// the shape class from the key's type.
				layoutEngine.setKey(v2, v1.eid());

				Delta2 delta = null;

				if (graph.isEntity(v1)) {
					delta = EntityShape.premeasure(document, v1.eid());
					layoutEngine.setDebugString(v2, graph.getTitle(v1));
				}
				else if (graph.isJunctor(v1)) {
					delta = JunctorShape.premeasure(document, v1.eid());
					layoutEngine.setDebugString(v2, "_junctor_");
				}
				else if (graph.isGroup(v1)) {
					// A group's premeasure returns its size plus the insets that the layout
					// reserves around its children.
					Pair<Delta2, Insets2> pair = GroupShape.premeasure(document, v1.eid());
					delta = pair.a;
					layoutEngine.setInsets(v2, pair.b);
					layoutEngine.setDebugString(v2, graph.getTitle(v1) == null ? "_group_" : graph.getTitle(v1));
				}

				// Each displayable vertex must be an entity, a junctor or a group; otherwise delta
				// stays null.
				assert delta != null;
				layoutEngine.setSize(v2, delta);

				if (isIncremental) {
					// Vertices added incrementally, or missing from the previous layout, are
					// flagged for fresh placement. All others are pinned to their previous frame.
					if (document.isIncrementallyAdded(v1.eid())) {
						layoutEngine.setIncremental(v2, true);
					}
					else {
						Vertex v0 = ((GraphDisplayList) prevDisplayList).getVertexForEID(v1.eid());

						if (v0 != null) {
							assert prevLayoutGraph != null;
							layoutEngine.setFrame(v2, LayoutEngine.<RKey> getFrame(prevLayoutGraph, v0));
						}
						else {
							layoutEngine.setIncremental(v2, true);
						}
					}
				}

				map.put(v1.eid(), v2);
			}
		}

		// Runs as a second pass so that every child's layout vertex is already in map. A collapsed
		// group stays a group but gets no children. The try encloses the whole loop, so a
		// GroupNotAllowedException or GroupRequiredException stops the remaining groups.
		try {
			for (Vertex v1 : graph.groups()) {
				if (shouldDisplay(v1)) {
					Vertex v2 = map.get(v1.eid());

					layoutGraph.makeGroup(v2, null);

					if (!graph.isGroupCollapsed(v1)) {
						for (Vertex v : graph.children(v1)) {
							Vertex w2 = map.get(v.eid());
							try {
								layoutGraph.setParent(w2, v2, null);
							}
							catch (GroupCycleException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		catch (GroupNotAllowedException e1) {
			e1.printStackTrace();
		}
		catch (GroupRequiredException e) {
			e.printStackTrace();
		}

		// Each end is replaced by its collapse proxy, so an edge into a collapsed group attaches
		// to that group. Edges inside a single proxy are dropped, and so are edges with both ends
		// outside the hoist group.
		for (Edge e : graph.edges()) {
			Vertex headVertex = graph.source(e);
			Vertex tailVertex = graph.target(e);
			Vertex headProxy = graph.collapseProxy(headVertex);
			Vertex tailProxy = graph.collapseProxy(tailVertex);
			if (headProxy == tailProxy) continue;
			if (!shouldDisplayNotCollapsed(headProxy) && !shouldDisplayNotCollapsed(tailProxy)) continue;
			Vertex h = map.get(headProxy.eid());
			Vertex t = map.get(tailProxy.eid());
			// Text of the form "title -> title", set as the connect attribute on every segment of
			// this edge.
			String connect = graph.getTitle(headProxy) + " -> " + graph.getTitle(tailProxy);
			EID eid = e.eid();
			boolean hasEdgeWeight = document.isEdgeWeightVisibleForEID(eid)
					&& graph.getEdgeWeight(e) != null;
			boolean hasAnnotation = document.isEdgeAnnotationVisibleForEID(eid);
			boolean hasUdas = document.isUserDefinedAttributesVisible(eid)
					&& document.getUserDefinedAttributesNoPrefix(eid) != null;
			// a is the head-side start of the chain and b its current far end. Each decoration
			// vertex is linked to b and then becomes the new b. For example, with all three
			// decorations the chain is h -> udas -> weight -> annotation -> t.
			Vertex a = h;
			Vertex b = t;

			// One end lies outside the hoisted group: a cap vertex stands in for it
			if (!shouldDisplayNotCollapsed(headProxy) || !shouldDisplayNotCollapsed(tailProxy)) {
				Vertex cap = layoutGraph.addVertex(null);
				String capKey;
				Delta2 size;

				// When the head is inside the hoist group, the tail gets the cap. The cap's kind
				// and size follow the real endpoint when the proxy is a collapsed group, and the
				// proxy itself otherwise.
				if (shouldDisplayNotCollapsed(headProxy)) {
					if (graph.isGroup(tailProxy)) {
						if (graph.isEntity(tailVertex)) {
							capKey = ENTITY_HOIST_CAP;
							size = EntityShape.hoistEdgeCapSize(document, tailVertex.eid());
						}
						else {
							capKey = JUNCTOR_HOIST_CAP;
							size = JunctorShape.hoistEdgeCapSize();
						}
					}
					else {
						if (graph.isEntity(tailProxy)) {
							capKey = ENTITY_HOIST_CAP;
							size = EntityShape.hoistEdgeCapSize(document, tailProxy.eid());
						}
						else {
							capKey = JUNCTOR_HOIST_CAP;
							size = JunctorShape.hoistEdgeCapSize();
						}
					}
					AID aid = new AID(eid, capKey);
					layoutEngine.setKey(cap, aid);
					layoutEngine.setSize(cap, size);
					// Records which vertex the cap draws for, matching the choice made for its
					// kind.
					decorationMap.put(aid, graph.isGroup(tailProxy) ? tailVertex : tailProxy);
					map.put(tailProxy.eid(), cap);
					b = cap;
				}
				else {
					if (graph.isGroup(headProxy)) {
						if (graph.isEntity(headVertex)) {
							capKey = ENTITY_HOIST_CAP;
							size = EntityShape.hoistEdgeCapSize(document, headVertex.eid());
						}
						else {
							capKey = JUNCTOR_HOIST_CAP;
							size = JunctorShape.hoistEdgeCapSize();
						}
					}
					else {
						if (graph.isEntity(headProxy)) {
							capKey = ENTITY_HOIST_CAP;
							size = EntityShape.hoistEdgeCapSize(document, headProxy.eid());
						}
						else {
							capKey = JUNCTOR_HOIST_CAP;
							size = JunctorShape.hoistEdgeCapSize();
						}
					}
					AID aid = new AID(eid, capKey);
					layoutEngine.setKey(cap, aid);
					layoutEngine.setSize(cap, size);
					decorationMap.put(aid, graph.isGroup(headProxy) ? headVertex : headProxy);
					map.put(headProxy.eid(), cap);
					a = cap;
				}
			}

			// The first decoration inserted touches the real target. Its segment keeps the plain
			// EID, so it becomes the edge-head shape.
			if (hasAnnotation) {
				Vertex v1 = layoutGraph.addVertex(null);
				layoutEngine.setKey(v1, new AID(eid, ANNOTATION));
				layoutEngine.setSize(v1, AnnotationShape.premeasure(document, eid));
				
				try {
					// The decoration shares the head side's group, so the layout keeps it inside
					// that group.
					layoutGraph.setParent(v1, layoutGraph.parent(a), null);
				}
				catch (GroupCycleException | GroupRequiredException e1) {
					e1.printStackTrace();
				}
				Edge e1 = layoutGraph.addEdge(v1, b, null);
				layoutGraph.setAttribute(e1, "connect", connect, null);
				layoutEngine.setKey(e1, eid);
				if (graph.isBackEdge(e)) {
					layoutGraph.setAttribute(e1, "backEdge", true, null);
				}
				b = v1;
			}
			if (hasEdgeWeight) {
				Vertex v1 = layoutGraph.addVertex(null);
				layoutEngine.setKey(v1, new AID(eid, WEIGHT));
				layoutEngine.setSize(v1, EdgeWeightShape.SIZE);
				
				try {
					layoutGraph.setParent(v1, layoutGraph.parent(a), null);
				}
				catch (GroupCycleException | GroupRequiredException e1) {
					e1.printStackTrace();
				}
				Edge e1 = layoutGraph.addEdge(v1, b, null);
				layoutGraph.setAttribute(e1, "connect", connect, null);
				// The key is MIDDLE only if an annotation segment already holds the plain EID.
				layoutEngine.setKey(e1, hasAnnotation ? new AID(eid, MIDDLE) : eid);
				if (graph.isBackEdge(e)) {
					layoutGraph.setAttribute(e1, "backEdge", true, null);
				}
				b = v1;
			}
			if (hasUdas) {
				Vertex v1 = layoutGraph.addVertex(null);
				layoutEngine.setKey(v1, new AID(eid, UDAS));
				layoutEngine.setSize(v1, UserDefinedAttrsShape.premeasure(document, eid).a);
				
				try {
					layoutGraph.setParent(v1, layoutGraph.parent(a), null);
				}
				catch (GroupCycleException | GroupRequiredException e1) {
					e1.printStackTrace();
				}
				Edge e1 = layoutGraph.addEdge(v1, b, null);
				layoutGraph.setAttribute(e1, "connect", connect, null);
				// For example, with an annotation and no weight, this segment is keyed MIDDLE2 and
				// the annotation's segment keeps the EID.
				layoutEngine.setKey(e1, !hasAnnotation && !hasEdgeWeight ? eid : new AID(eid, MIDDLE2));
				if (graph.isBackEdge(e)) {
					layoutGraph.setAttribute(e1, "backEdge", true, null);
				}
				b = v1;
			}

			// The closing segment from the head side keeps the plain EID only if there are no
			// decorations; otherwise it is keyed TAIL.
			Edge e1 = layoutGraph.addEdge(a, b, null);
			layoutGraph.setAttribute(e1, "connect", connect, null);
			layoutEngine.setKey(e1, !hasAnnotation && !hasEdgeWeight && !hasUdas ? eid : new AID(eid, TAIL));
			if (graph.isBackEdge(e)) {
				layoutGraph.setAttribute(e1, "backEdge", true, null);
			}
		}

		layoutEngine.setSortEdges(false);
	}

	/**
	 * Resolves a layout vertex to a source vertex: cap AIDs through decorationMap, EIDs directly.
	 * It then returns that vertex's transient:order attribute as an Integer.
	 */
	private Integer getOrder(Vertex v) {
		RKey k = layoutEngine.getKey(v);
        Vertex v1;
        if (k instanceof AID) {
        	v1 = decorationMap.get(k);
        }
        else {
        	v1 = graph.vertexForEID((EID) k);
        }
		assert v1 != null;
		return (Integer) graph.getAttribute(v1, "transient:order");
	}

	/**
	 * Each shape is stored under the same RKey as its layout vertex or edge, so keys from the
	 * engine and from the display list match.
	 */
	private void buildDisplayList() {
		for (Vertex v : layoutGraph.orderedGroups()) {
			Rect2 frame = layoutEngine.getFrame(v);
			RKey key = layoutEngine.getKey(v);

			if (key instanceof EID) {
				EID eid = (EID) key;
				Vertex v2 = graph.vertexForEID((EID) key);

				// Entities and junctors take the COLOR attribute as their fill only when it is
				// set. Otherwise the shape keeps the fill it got from makeShape.
				if (graph.isEntity(v2)) {
					EntityShape shape = (EntityShape) EntityShape.makeShape(eid, frame, document, canvas);
					ColorRGB color = (ColorRGB) graph.getAttribute(v2, COLOR);
					
					if (color != null) {
						shape.setFillColor(color);
					}
					
					shape.setLabel(graph.getTitle(v2));
					shape.setLabelFontSize(18);
					shape.syncToAttributes();
					add(key, shape, LAYER_ENTITIES);
				}
				else if (graph.isJunctor(v2)) {
					JunctorShape shape = (JunctorShape) JunctorShape.makeShape(eid, frame, document, canvas);
					ColorRGB color = (ColorRGB) graph.getAttribute(v2, COLOR);
					
					if (color != null) {
						shape.setFillColor(color);
					}
					
					shape.syncToAttributes();
					add(key, shape, LAYER_JUNCTORS);
				}
				else if (graph.isGroup(v2)) {
					GroupShape shape = (GroupShape) GroupShape.makeShape(eid, frame, document.isCollapsed((EID) key), document, canvas);
					shape.syncToAttributes();
					add(key, shape, LAYER_GROUPS);
				}
				else {
					throw new RuntimeException("Unknown vertex type.");
				}
			}
			else if (key instanceof AID) {
				AID aid = (AID) key;
				if (aid.key().equals(ANNOTATION)) {
					AnnotationShape shape = new AnnotationShape(aid, frame, document, canvas);
					shape.syncToAttributes();
					add(key, shape, LAYER_EDGE_DECORATIONS);
				}
				else if (aid.key().equals(UDAS)) {
					UserDefinedAttrsShape shape = new UserDefinedAttrsShape(aid, frame, document, canvas);
					shape.syncToAttributes();
					add(key, shape, LAYER_EDGE_DECORATIONS);
				}
				else if (aid.key().equals(ENTITY_HOIST_CAP)) {
					Vertex v2 = decorationMap.get(aid);
					AbstractShape<RKey> shape = EntityShape.makeHoistEdgeCapShape(aid, v2.eid(), frame, document);
					add(key, shape, LAYER_EDGE_DECORATIONS);
				}
				else if (aid.key().equals(JUNCTOR_HOIST_CAP)) {
					Vertex v2 = decorationMap.get(aid);
					AbstractShape<RKey> shape = JunctorShape.makeHoistEdgeCapShape(aid, v2.eid(), frame, document);
					add(key, shape, LAYER_EDGE_DECORATIONS);
				}
				else {
					EdgeWeightShape shape = new EdgeWeightShape(aid, frame, document, canvas);
					shape.syncToAttributes();
					add(key, shape, LAYER_EDGE_DECORATIONS);
				}
			}
			else {
				throw new RuntimeException("Unknown key type.");
			}
		}

		// The polyline from the layout becomes splines. The segment with a plain EID key becomes
		// the edge-head shape and every other segment an edge-segment shape. The tail key is the
		// source vertex's key and the head key is the target's.
		for (Edge e : layoutGraph.edges()) {
			RKey key = layoutEngine.getKey(e);
			Bezier2List splines = GeometryUtils.splineFromPolyline(layoutEngine.getPolyline(e));
			SplineShape<RKey> shape;
			if (key instanceof EID) {
				shape = new EdgeHeadShape((EID) key, splines, document);
			}
			else if (key instanceof AID) {
				shape = new EdgeSegmentShape((AID) key, splines, document);
			}
			else {
				throw new RuntimeException("Unknown key type.");
			}
			Vertex v1 = layoutGraph.source(e);
			Vertex v2 = layoutGraph.target(e);
			shape.setTailKey(layoutEngine.getKey(v1));
			shape.setHeadKey(layoutEngine.getKey(v2));
			((GraphShape) shape).syncToAttributes();
			add(key, shape, LAYER_EDGES);
		}

		// reapply selection halos

		for (AbstractShape<RKey> shape : new Iteration<AbstractShape<RKey>>(backToFrontIterator())) {
			if (selection.contains(GraphUtils.eidForKey(shape.key()))) {
				shape.setHaloColor(GraphComponent.SELECTION_HALO_COLOR);
			}
		}
	}

	/**
	 * True only for AIDs with the given suffix; a plain EID never matches.
	 */
	public static boolean keyIsEditableAnnotation(RKey key) {
		return key instanceof AID && ((AID) key).key().equals(ANNOTATION);
	}

	public static boolean keyIsEdgeWeight(RKey key) {
		return key instanceof AID && ((AID) key).key().equals(WEIGHT);
	}

	public static boolean keyIsUserDefinedAttrs(RKey key) {
		return key instanceof AID && ((AID) key).key().equals(UDAS);
	}

	/**
	 * Scans front to back and returns the first AID shape with this EID and suffix, or null if
	 * there is none.
	 */
	private AbstractShape<RKey> edgeShapeFragmentForEID(EID eid, String key) {
		for (AbstractShape<RKey> shape : new Iteration<AbstractShape<RKey>>(frontToBackIterator())) {
			RKey k = shape.key();
			if (k instanceof AID && ((AID) k).eid().equals(eid) && ((AID) k).key().equals(key)) {
				return shape;
			}
		}
		return null;
	}

	public AbstractShape<RKey> userDefinedAttrsShapeForEID(EID eid) {
		return edgeShapeFragmentForEID(eid, UDAS);
	}

	public AbstractShape<RKey> edgeWeightShapeForEID(EID eid) {
		return edgeShapeFragmentForEID(eid, WEIGHT);
	}

	public AbstractShape<RKey> annotationShapeForEID(EID eid) {
		return edgeShapeFragmentForEID(eid, ANNOTATION);
	}

	public AbstractShape<RKey> middleEdgeShapeForEID(EID eid) {
		return edgeShapeFragmentForEID(eid, MIDDLE);
	}

	public AbstractShape<RKey> middle2EdgeShapeForEID(EID eid) {
		return edgeShapeFragmentForEID(eid, MIDDLE2);
	}

	public AbstractShape<RKey> tailEdgeShapeForEID(EID eid) {
		return edgeShapeFragmentForEID(eid, TAIL);
	}

	/**
	 * Matches a cap of either kind, since each crossing edge carries exactly one cap.
	 */
	public AbstractShape<RKey> hoistEdgeCapShapeForEID(EID eid) {
		for (AbstractShape<RKey> shape : new Iteration<AbstractShape<RKey>>(frontToBackIterator())) {
			RKey k = shape.key();
			if (k instanceof AID && ((AID) k).eid().equals(eid) && (((AID) k).key().equals(ENTITY_HOIST_CAP) || ((AID) k).key().equals(JUNCTOR_HOIST_CAP))) {
				return shape;
			}
		}
		return null;
	}

	/**
	 * Returns null when no shape has this EID. For an edge shape, it also adds every fragment
	 * found: middle2, middle, tail, weight, annotation, udas and cap, in that order.
	 */
	public Vector<AbstractShape<RKey>> shapesForKey(EID key) {
		AbstractShape<RKey> shape = get(key);
		if (shape == null) return null;
		Vector<AbstractShape<RKey>> shapes = new Vector<AbstractShape<RKey>>();
		shapes.add(shape);
		if (shape instanceof EdgeShape) {
			AbstractShape<RKey> s = middle2EdgeShapeForEID(key);
			if (s != null) shapes.add(s);
			s = middleEdgeShapeForEID(key);
			if (s != null) shapes.add(s);
			s = tailEdgeShapeForEID(key);
			if (s != null) shapes.add(s);
			s = edgeWeightShapeForEID(key);
			if (s != null) shapes.add(s);
			s = annotationShapeForEID(key);
			if (s != null) shapes.add(s);
			s = userDefinedAttrsShapeForEID(key);
			if (s != null) shapes.add(s);
			s = hoistEdgeCapShapeForEID(key);
			if (s != null) shapes.add(s);
		}
		return shapes;
	}

	public RKey keyHitByPoint(Point2 p) {
		RKey key = null;
		AbstractShape<RKey> shape = itemHitByPoint(p);
		if (shape != null) {
			key = shape.key();
		}
		return key;
	}
	
	public EID eidHitByPoint(Point2 p) {
		EID key = null;
		AbstractShape<RKey> shape = itemHitByPoint(p);
		if (shape != null) {
			key = GraphUtils.eidForKey(shape.key());
		}
		return key;
	}
	
	/**
	 * If the hit shape reports a named part, the method returns an AID built from the shape's EID
	 * and the part name. That AID is cached on the shape, so later hits return the same key
	 * object; otherwise the shape's EID is returned.
	 */
	public RKey eidPartHitByPoint(Point2 p) {
		EID key = null;
		AbstractShape<RKey> shape = itemPartHitByPoint(p);
		if (shape != null) {
			String name = shape.lastPartHit();
			if (name != null) {
				RKey k = (RKey) shape.getPart(name);
				if (k != null) {
					return k;
				}
				else {
					k = new AID(GraphUtils.eidForKey(shape.key()), name);
					shape.putPart(name, k);
					return k;
				}
			}
			key = GraphUtils.eidForKey(shape.key());
		}
		return key;
	}

	/**
	 * Keeps each hit shape's full key, so decorations come back as AIDs.
	 */
	public Set<RKey> keysHitByRect(Rect2 r) {
		Set<RKey> set = new HashSet<RKey>();
		for (AbstractShape<RKey> shape : new Iteration<AbstractShape<RKey>>(frontToBackIterator())) {
			if (shape.isHitByRect(r)) {
				RKey key = shape.key();
				set.add(key);
			}
		}
		return set;
	}

	/**
	 * Reduces keys to EIDs, so all fragments of one edge collapse into a single entry.
	 */
	public Set<EID> eidsHitByRect(Rect2 r) {
		Set<EID> set = new HashSet<EID>();
		for (AbstractShape<RKey> shape : new Iteration<AbstractShape<RKey>>(frontToBackIterator())) {
			if (shape.isHitByRect(r)) {
				set.add(GraphUtils.eidForKey(shape.key()));
			}
		}
		return set;
	}

	@Override
	public void draw(Graphics2D g, boolean forPrinting) {
		for (AbstractShape<RKey> shape : new Iteration<AbstractShape<RKey>>(layerIterator(LAYER_GROUPS))) {
			if (shape instanceof GroupShape) {
				((GroupShape) shape).setSuppressHalo(true);
			}
		}
		if (SHOW_HIGHLIGHTING && canvas.isHighlighting()) {
			g.setColor(STD_DIMMING_COLOR);
			AWT.fillRect(g, new Rect2(0, 0, canvas.getUserSize()));
		}
		super.draw(g, forPrinting);
	}

	@Override
	public void preDrawShape(Graphics2D g, boolean forPrinting, AbstractShape<RKey> shape) {
		if (shape instanceof GroupShape) {
			g.setColor(document.getDisplayTheme().getBackgroundColor().asColor());
			g.fill(shape.fillArea());
		}
		// Only for a selected group whose parent is absent, is the hoist, or is unselected. The
		// dimming area is filled with the colour it would have undimmed: the background composited
		// with the fill of each ancestor below the hoist, outermost first. For example, group G in
		// unselected P in Q, with nothing hoisted, gives list [Q, P], so the colour is background
		// plus Q plus P.
		if (SHOW_HIGHLIGHTING && canvas.isHighlighting() && shape instanceof GroupShape) {
			EID eid = GraphUtils.eidForKey(shape.key());
			if (selection.contains(eid)) {
				Vertex v = graph.parent(graph.vertexForEID(eid));
				if (v == null || v.eid().equals(document.getHoistKey()) || !selection.contains(v.eid())) {
					LinkedList<Vertex> list = new LinkedList<Vertex>();

					while (v != null && !v.eid().equals(document.getHoistKey())) {
						list.addFirst(v);
						v = graph.parent(v);
					}

					ColorRGB rgb = new ColorRGB(document.getDisplayTheme().getBackgroundColor().asColor());
					for (Vertex w : list) {
						GroupShape gs = (GroupShape) get(w.eid());
						rgb.composite(gs.fillColor());
					}

					g.setColor(rgb.asColor());
					g.fill(shape.dimmingArea());
				}
			}
		}

		// The bracketer is optional; beforeDraw here pairs with afterDraw in postDrawShape.
		ShapeBracketer bracketer = canvas.getShapeBracketer();
		if (bracketer != null) {
			bracketer.beforeDraw(g, shape);
		}
	}

	@Override
	public void postDrawShape(Graphics2D g, boolean forPrinting, AbstractShape<RKey> shape) {
		ShapeBracketer bracketer = canvas.getShapeBracketer();
		if (bracketer != null) {
			bracketer.afterDraw(g, shape);
		}

		// While highlighting, each unselected shape is dimmed after it is drawn. A group gets the
		// lighter dimming only if it is top-level, directly under the hoist, or inside a selected
		// parent.
		if (SHOW_HIGHLIGHTING && canvas.isHighlighting() && !selection.contains(GraphUtils.eidForKey(shape.key()))) {
			if (shape instanceof GroupShape) {
				Vertex v = graph.parent(graph.vertexForEID(GraphUtils.eidForKey(shape.key())));
				if (v == null || v.eid().equals(document.getHoistKey()) || selection.contains(v.eid())) {
					g.setColor(GROUP_DIMMING_COLOR);
					g.fill(shape.dimmingArea());
				}
			}
			else {
				g.setColor(STD_DIMMING_COLOR);
				g.fill(shape.dimmingArea());
			}
		}
	}

	@Override
	protected void postDrawLayer(Graphics2D g, boolean forPrinting, int layer) {
		// Runs once the group layer is done, so halos are drawn over every group fill and under
		// edges and entities.
		if (layer == LAYER_GROUPS) {
			for (AbstractShape<RKey> shape : new Iteration<AbstractShape<RKey>>(layerIterator(LAYER_GROUPS))) {
				if (shape instanceof GroupShape) {
					((GroupShape) shape).drawHaloOnly(g, forPrinting);
					((GroupShape) shape).setSuppressHalo(false);
				}
			}
		}
	}
}
