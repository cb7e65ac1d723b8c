package app.view;

import javax.swing.SwingUtilities;

import app.util.DefaultMap;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeList;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventObject;

/**
 * A class implementing an editing mode for typical user interactions.
 * The editing mode can be used to create and select nodes, bends and edges.
 * Clicking on the empty canvas with an empty selection creates a new node.
 * Depending on the element that has been hit, one of the embedded
 * modes is started.
 */
public class EditMode extends MouseTool
{
	private HitResult hitData;
	private boolean busy;
	private int state;

	/**
	 * The node that has been hit by the last press.
	 * This member is set by hitTest.
	 */
	protected Node2 hitNode;

	/** Hit state: nothing has been hit. */
	static final int STATE_NONE = 0;
	/** Hit state: a node that is not selected has been hit. */
	static final int STATE_NODE = 1;
	/** Hit state: a selected node has been hit. */
	static final int STATE_SELECTED_NODE = 2;
	/** Hit state: a bend that is not selected has been hit. */
	static final int STATE_BEND = 3;
	/** Hit state: a selected bend has been hit. */
	static final int STATE_SELECTED_BEND = 4;
	/** Hit state: an edge that is not selected has been hit. */
	static final int STATE_EDGE = 5;
	/** Hit state: a selected edge has been hit. */
	static final int STATE_SELECTED_EDGE = 6;
	/** Hit state: a label has been hit. */
	static final int STATE_LABEL = 7;
	/** Hit state: a section has been hit. */
	static final int STATE_SECTION = 8;
	/** Hit state: a handle of a selected node has been hit. */
	static final int STATE_HANDLE = 9;
	/** Hit state: a port has been hit. */
	static final int STATE_PORT = 10;


	//cached world coordinates of the press event
	private double pressX;
	private double pressY;

	private Cursor editCursor;


	protected MouseTool dragMode;
	protected MouseTool moveMode;
	protected MouseTool createMode;
	protected MouseTool createEdgeMode;
	protected MouseTool bendMode;
	protected MouseTool labelMode;
	protected MouseTool portMode;
	protected MouseTool activeMode;
	protected MouseTool clickHandler;
	protected MarqueeHandler marqueeHandler;

	boolean nodeCreationEnabled;
	boolean edgeCreationEnabled;
	boolean snapEnabled;
	boolean labelMoveEnabled;
	boolean moveSelectionEnabled;
	boolean nodeResizeEnabled;
	boolean dragEnabled;
	boolean portEnabled;
	boolean autoLabel;
	boolean clickEnabled;
	boolean marqueeEnabled;

	boolean showNodeTooltips;
	boolean showEdgeTooltips;

	boolean mixedSelection;

	/**
	 * The key of the data provider which declares for
	 * each edge whether it is routed orthogonally.
	 */
	public static final Object ORTHOGONAL_ROUTING_KEY = "y.view.EditMode.ORTHOGONAL_ROUTING_DPKEY";
	private DefaultMap defaultMap;
	private boolean defaultOrthogonal;

	private PropertyChangeListener graphListener;

	private MouseTool defaultMode;


	/**
	 * Creates an editing mode.
	 *
	 * @param context the context providing access to the view
	 */
	public EditMode(GridContext context)
	{
		super(context);
		this.nodeCreationEnabled = true;
		this.edgeCreationEnabled = true;
		this.snapEnabled = true;
		this.labelMoveEnabled = true;
		this.moveSelectionEnabled = true;
		this.nodeResizeEnabled = true;
		this.dragEnabled = true;
		this.portEnabled = true;
		this.autoLabel = true;
		this.clickEnabled = true;
		this.marqueeEnabled = true;

		this.showEdgeTooltips = false;
		this.showNodeTooltips = false;

		this.mixedSelection = false;

		this.defaultOrthogonal = false;

		this.editCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

		setName("EDIT_MODE");

		this.initModes();
	}


	/**
	 * Creates an editing mode.
	 */
	public EditMode()
	{
		// This constructor sets the same defaults as the one taking a context, but without calling
		// super with a context.
		this.nodeCreationEnabled = true;
		this.edgeCreationEnabled = true;
		this.snapEnabled = true;
		this.labelMoveEnabled = true;
		this.moveSelectionEnabled = true;
		this.nodeResizeEnabled = true;
		this.dragEnabled = true;
		this.portEnabled = true;
		this.autoLabel = true;
		this.clickEnabled = true;
		this.marqueeEnabled = true;

		this.showEdgeTooltips = false;
		this.showNodeTooltips = false;

		this.mixedSelection = false;
		this.defaultOrthogonal = false;


		this.editCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

		setName("EDIT_MODE");

		this.initModes();
	}


	/**
	 * Modes are created through overridable factories, so subclasses can replace any of them. Drag
	 * and active modes start as null.
	 */
	private void initModes()
	{
		this.moveMode = createMoveMode();
		this.createMode = createCreateMode();
		this.createEdgeMode = createCreateEdgeMode();
		this.bendMode = createBendMode();
		this.labelMode = createLabelMode();
		this.portMode = createPortMode();
		this.dragMode = createDragMode();
		this.activeMode = createActiveMode();
		this.clickHandler = createClickHandler();
		this.marqueeHandler = createMarqueeHandler();
	}


	protected MouseTool createMoveMode()
	{
		return new MoveMode();
	}


	protected MarqueeHandler createMarqueeHandler()
	{
		return new MarqueeHandler();
	}


	protected MouseTool createPortMode()
	{
		return new LabelKeys();
	}


	protected MouseTool createClickHandler()
	{
		return new ClickHandler();
	}


	protected MouseTool createLabelMode()
	{
		return new LabelMode();
	}


	protected MouseTool createBendMode()
	{
		return new BendMode();
	}


	protected MouseTool createCreateEdgeMode()
	{
		return new CreateEdgeMode();
	}


	protected MouseTool createCreateMode()
	{
		return new CreateMode();
	}


	protected MouseTool createDragMode()
	{
		return null;
	}


	protected MouseTool createActiveMode()
	{
		return null;
	}


	/**
	 * Activates or deactivates this editing mode.
	 * @param active true if this mode should be active; false else
	 */
	public void setActive(boolean active)
	{
		if (!active)
		{
			// The provider is removed only if it is the map this mode installed, so a provider
			// registered by other code stays on the graph.
			if (getGraph().getDataProvider(ORTHOGONAL_ROUTING_KEY) == defaultMap)
				getGraph().removeDataProvider(ORTHOGONAL_ROUTING_KEY);

			// The listener exists only if this mode installed its own map, and it is dropped so a
			// deactivated mode no longer follows graph changes.
			if (graphListener != null)
			{
				view.removePropertyChangeListener("Graph2D", graphListener);
				graphListener = null;
			}
		}
		super.setActive(active);
		if (active)
		{
			configureView(view);
			// The default map is installed only when no provider is present, so a provider already
			// on the graph takes precedence.
			if (getGraph().getDataProvider(ORTHOGONAL_ROUTING_KEY) == null)
			{
				graphListener = new PropertyChangeListener()
				{
					public void propertyChange(PropertyChangeEvent event)
					{
						// When the view switches graphs, the map moves with it: it is taken off
						// the old graph and put on the new one.
						Graph2 o = (Graph2) event.getOldValue();
						if (o != null)
							o.removeDataProvider(ORTHOGONAL_ROUTING_KEY);
						view.getGraph().setDataProvider(ORTHOGONAL_ROUTING_KEY, defaultMap);
					}
				};
				view.addPropertyChangeListener("Graph2D", graphListener);
				// The map answers false for anything that is not an edge. For edges it calls
				// isOrthogonalRouting, which ignores this map and returns defaultOrthogonal, so the
				// lookup does not recurse.
				getGraph().setDataProvider(ORTHOGONAL_ROUTING_KEY, defaultMap = new DefaultMap()
				{
					public boolean getBool(Object item)
					{
						if (item instanceof Edge2)
						{
							Edge2 edge = (Edge2) item;
							return isOrthogonalRouting(edge);
						}
						else
							return false;
					}
				});
			}
		}
	}


	/**
	 * Configures an editing view.
	 * @param view the view to configure
	 */
	protected void configureView(GridContext view)
	{
		// Applied each time the mode is activated, which resets margins and cursor on the view.
		view.setMargins(20, 30);
		view.setViewCursor(getEditCursor());
		view.update();
	}


	/**
	 * When set, releasing the pointer on a node or an edge selects it
	 * even if other elements are selected.
	 *
	 * @param mixedSelection whether the hit element is always selected
	 */
	public void setMixedSelection(boolean mixedSelection)
	{
		this.mixedSelection = mixedSelection;
	}


	/**
	 * Determines whether releasing the pointer on a node or an edge
	 * always selects it.
	 *
	 * @return whether the hit element is always selected
	 */
	public boolean isMixedSelection()
	{
		return mixedSelection;
	}


	public void setDefaultOrthogonal(boolean defaultOrthogonal)
	{
		this.defaultOrthogonal = defaultOrthogonal;
	}


	public boolean isDefaultOrthogonal()
	{
		return defaultOrthogonal;
	}


	public void setAutoLabel(boolean onOff)
	{
		autoLabel = onOff;
	}


	public void setNodeCreationEnabled(boolean onOff)
	{
		nodeCreationEnabled = onOff;
	}


	public void setClickEnabled(boolean onOff)
	{
		clickEnabled = onOff;
	}


	public void setEdgeCreationEnabled(boolean onOff)
	{
		edgeCreationEnabled = onOff;
	}


	public void setSnapEnabled(boolean onOff)
	{
		snapEnabled = onOff;
		// Keeps the abort-on-source-release setting of the default create-edge mode in step with the snap flag.
		// A create-edge mode of another type is not touched.
		if (createEdgeMode instanceof CreateEdgeMode)
		{
			((CreateEdgeMode) createEdgeMode).setAbortOnSourceRelease(snapEnabled);
		}
	}


	public void setMoveSelectionEnabled(boolean onOff)
	{
		moveSelectionEnabled = onOff;
	}


	public void setLabelMoveEnabled(boolean onOff)
	{
		labelMoveEnabled = onOff;
	}


	public void setPortEnabled(boolean onOff)
	{
		portEnabled = onOff;
	}


	public void setDragEnabled(boolean onOff)
	{
		dragEnabled = onOff;
	}


	public void setNodeResizeEnabled(boolean onOff)
	{
		nodeResizeEnabled = onOff;
	}


	public void setMarqueeEnabled(boolean onOff)
	{
		marqueeEnabled = onOff;
	}


	public boolean isNodeCreationEnabled()
	{
		return nodeCreationEnabled;
	}


	public boolean isClickEnabled()
	{
		return clickEnabled;
	}


	public boolean isEdgeCreationEnabled()
	{
		return edgeCreationEnabled;
	}


	public boolean isSnapEnabled()
	{
		return snapEnabled;
	}


	public boolean isLabelMoveEnabled()
	{
		return labelMoveEnabled;
	}


	public boolean isPortEnabled()
	{
		return portEnabled;
	}


	public boolean isMarqueeEnabled()
	{
		return marqueeEnabled;
	}


	public boolean isMoveSelectionEnabled()
	{
		return moveSelectionEnabled;
	}


	public boolean isDragAllowed()
	{
		// Dragging is allowed only while no drag mode is set, so setting one turns otherButtonDragAt
		// toward that mode.
		return dragEnabled && dragMode == null;
	}


	public boolean isNodeResizeEnabled()
	{
		return nodeResizeEnabled;
	}


	/**
	 * Enables or disables the creation of tooltips for node labels.
	 * @param onOff true if tooltips are allowed; false otherwise
	 */
	public void setShowNodeTooltips(boolean onOff)
	{
		showNodeTooltips = onOff;
		// Turning tooltips off also clears the tooltip that is currently shown.
		if (!showNodeTooltips && view != null)
			view.setToolTipText(null);
	}


	/**
	 * Determines whether tooltips are created for node labels.
	 * @return true if tooltips are created; false otherwise
	 */
	public boolean isShowNodeTooltips()
	{
		return showNodeTooltips;
	}


	/**
	 * Enables or disables the creation of tooltips for edges.
	 * @param onOff true if tooltips are allowed; false otherwise
	 */
	public void setShowEdgeTooltips(boolean onOff)
	{
		showEdgeTooltips = onOff;
		// Turning tooltips off also clears the tooltip that is currently shown.
		if (!showEdgeTooltips && view != null)
			view.setToolTipText(null);
	}


	/**
	 * Determines whether tooltips are created for edges.
	 * @return true if tooltips are created; false otherwise
	 */
	public boolean isShowEdgeTooltips()
	{
		return showEdgeTooltips;
	}


	public MouseTool getActiveMode()
	{
		return activeMode;
	}


	public void setActiveMode(MouseTool mode)
	{
		activeMode = mode;
	}


	public MouseTool getDragMode()
	{
		return dragMode;
	}


	/**
	 * Sets the drag mode. While a drag mode is set,
	 * isDragAllowed returns false.
	 * @param mode a mouse tool mode
	 */
	public void setDragMode(MouseTool mode)
	{
		dragMode = mode;
	}


	public MouseTool getBendMode()
	{
		return bendMode;
	}


	public void setBendMode(MouseTool mode)
	{
		bendMode = mode;
	}


	public MarqueeHandler getMarqueeHandler()
	{
		return marqueeHandler;
	}


	public void setMarqueeHandler(MarqueeHandler handler)
	{
		marqueeHandler = handler;
	}


	public MouseTool getCreateEdgeMode()
	{
		return createEdgeMode;
	}


	public void setCreateEdgeMode(MouseTool mode)
	{
		createEdgeMode = mode;
	}


	public MouseTool getCreateMode()
	{
		return createMode;
	}


	public void setCreateMode(MouseTool mode)
	{
		createMode = mode;
	}

	// The mouse events of the view reach the handlers below: a press records the hit (with shift
	// for a selection that is toggled on release), a drag with the left button starts the mode
	// fitting the hit and a drag with another button the click handler, a release without a
	// drag changes the selection, a move updates the cursor and a double click edits.

	public void mousePressed(double x, double y)
	{
		if (lastPressEvent != null && lastPressEvent.isShiftDown())
			shiftPressAt(snapX(toWorldX(x)), snapY(toWorldY(y)));
		else
			pressAt(toWorldX(x), toWorldY(y));
	}


	public void mouseDragged(double x, double y)
	{
		if (lastPressEvent != null && !SwingUtilities.isLeftMouseButton(lastPressEvent))
			otherButtonDragAt(toWorldX(x), toWorldY(y));
		else
			dragAt(toWorldX(x), toWorldY(y));
	}


	public void mouseReleased(double x, double y)
	{
		if (lastPressEvent != null && lastPressEvent.isShiftDown())
			shiftReleaseAt(toWorldX(x), toWorldY(y));
		else
			releaseAt(toWorldX(x), toWorldY(y));
	}


	public void mouseMoved(double x, double y)
	{
		updateCursor(toWorldX(x), toWorldY(y));
	}


	public void mouseClicked(double x, double y)
	{
		if (lastEvent != null && lastEvent.getClickCount() == 2)
			handleDoubleClick(toWorldX(x), toWorldY(y));
	}


	/**
	 * Records the hit at the given world coordinates.
	 *
	 * @param wx the world x coordinate
	 * @param wy the world y coordinate
	 */
	public void shiftPressAt(double wx, double wy)
	{
		this.recordHit(wx, wy);
	}


	/**
	 * Records the hit at the given world coordinates.
	 * @param wx the world x coordinate
	 * @param wy the world y coordinate
	 */
	public void pressAt(double wx, double wy)
	{
		this.recordHit(wx, wy);
	}

	public void releaseAt(double x, double y)
	{
		RealizedGraph realizedGraph = getGraph();
		if (!busy)
		{
			switch (state)
			{
				case STATE_NONE:
					clearSelectionOrCreateNode(realizedGraph, x, y, false);
					break;
				case STATE_NODE:
					selectNode(realizedGraph, this.hitData.getHitNode(), false, x, y, false);
					break;
				case STATE_SELECTED_NODE:
					selectNode(realizedGraph, this.hitData.getHitNode(), true, x, y, false);
					break;
				case STATE_BEND:
					selectBend(realizedGraph, this.hitData.getHitBend(), false, x, y, false);
					break;
				case STATE_SELECTED_BEND:
					selectBend(realizedGraph, this.hitData.getHitBend(), true, x, y, false);
					break;
				case STATE_EDGE:
					selectEdge(realizedGraph, this.hitData.getHitEdge(), false, x, y, false);
					break;
				case STATE_SELECTED_EDGE:
					selectEdge(realizedGraph, this.hitData.getHitEdge(), true, x, y, false);
					break;
			}
		}
	}

	public void shiftReleaseAt(double x, double y)
	{
		RealizedGraph realizedGraph = getGraph();
		if (!busy)
		{
			switch (state)
			{
				case STATE_NONE:
					clearSelectionOrCreateNode(realizedGraph, x, y, true);
					break;
				case STATE_NODE:
					selectNode(realizedGraph, this.hitData.getHitNode(), false, x, y, true);
					break;
				case STATE_SELECTED_NODE:
					selectNode(realizedGraph, this.hitData.getHitNode(), true, x, y, true);
					break;
				case STATE_BEND:
					selectBend(realizedGraph, this.hitData.getHitBend(), false, x, y, true);
					break;
				case STATE_SELECTED_BEND:
					selectBend(realizedGraph, this.hitData.getHitBend(), true, x, y, true);
					break;
				case STATE_EDGE:
					selectEdge(realizedGraph, this.hitData.getHitEdge(), false, x, y, true);
					break;
				case STATE_SELECTED_EDGE:
					selectEdge(realizedGraph, this.hitData.getHitEdge(), true, x, y, true);
					break;
			}
		}
	}


	protected void selectNode(RealizedGraph realizedGraph, Node2 node, boolean wasSelected, double x, double y, boolean doSelect)
	{
		if (doSelect)
		{
			if (wasSelected)
			{
				EdgeHelper.unselect(realizedGraph, this.hitData.getHitNode());
			}
			else
			{
				// On release, the hit element is added only if no edges are selected, unless
				// mixedSelection makes it always selected.
				if (!realizedGraph.getSelectedEdges().ok() || mixedSelection)
				{
					EdgeHelper.select(realizedGraph, this.hitData.getHitNode());
				}
			}
			realizedGraph.updateAllViews();
		}
		else
		{
			onNodeClicked(node);

			if (!wasSelected)
			{
				realizedGraph.unselectAll();
				EdgeHelper.select(realizedGraph, node);
				realizedGraph.updateAllViews();
			}

		}
	}


	protected void selectBend(RealizedGraph realizedGraph, Bend bend, boolean wasSelected, double x, double y, boolean doSelect)
	{
		if (doSelect)
		{
			if (wasSelected)
			{
				bend.setSelected(false);
			}
			else
			{
				// With edges selected, a release on an unselected bend toggles the selection of
				// its edge instead of selecting the bend.
				if (realizedGraph.getSelectedEdges().ok())
				{
					realizedGraph.setEdgeSelected(bend.getOwner().getEdge(), !realizedGraph.isEdgeSelected(bend.getOwner().getEdge()));
				}
				else
				{
					bend.setSelected(true);
				}
			}
			realizedGraph.updateAllViews();
		}
		else
		{
			if (!wasSelected)
			{
				realizedGraph.unselectAll();
				bend.setSelected(true);
				realizedGraph.updateAllViews();
			}
		}
	}


	protected void selectEdge(RealizedGraph realizedGraph, Edge2 edge, boolean wasSelected, double x, double y, boolean doSelect)
	{
		if (doSelect)
		{
			if (wasSelected)
			{
				realizedGraph.setEdgeSelected(edge, false);
			}
			else
			{
				boolean hasNodes = realizedGraph.getSelectedNodes().ok();
				boolean hasBends = realizedGraph.getSelectedBendCursor().ok();
				// With no selected nodes or bends, or with mixedSelection, the edge is selected.
				// Otherwise its bends are toggled as a group.
				if ((!hasNodes && !hasBends) || mixedSelection)
				{
					realizedGraph.setEdgeSelected(this.hitData.getHitEdge(), true);
				}
				else
				{
					// toggle the bends of the edge: unselect all if all are selected, else select all
					ShapeBase group = realizedGraph.getEdgeRealizer(edge);
					// An edge without bends is left unchanged in this branch.
					if (group.bendCount() > 0)
					{
						int count = 0;
						for (BendCursor bends = group.bendCursor(); bends.ok(); bends.next())
						{
							if (bends.bend().isSelected())
							{
								count++;
							}
						}
						// All-or-nothing toggle. For example, with 3 bends of which 3 are
						// selected, all become unselected; with 2 of 3 selected, all 3 become
						// selected.
						if (count == group.bendCount())
						{
							for (BendCursor bends = group.bendCursor(); bends.ok(); bends.next())
							{
								bends.bend().setSelected(false);
							}
						}
						else
						{
							for (BendCursor bends = group.bendCursor(); bends.ok(); bends.next())
							{
								bends.bend().setSelected(true);
							}
						}
					}
				}
			}
			realizedGraph.updateAllViews();
		}
		else
		{
			if (!wasSelected)
			{
				realizedGraph.unselectAll();
				realizedGraph.setEdgeSelected(edge, true);
				realizedGraph.updateAllViews();
			}
		}
	}


	protected void clearSelectionOrCreateNode(RealizedGraph realizedGraph, double x, double y, boolean doSelect)
	{
		// Work happens only on the drag call, not on release. A press on empty canvas first clears
		// a non-empty selection. A node is created only when the selection was already empty.
		if (!doSelect)
		{
			if (!realizedGraph.isSelectionEmpty())
			{
				realizedGraph.unselectAll();
				realizedGraph.updateAllViews();
			}
			else if (isNodeCreationEnabled())
			{
				// The creation is wrapped in the editing flag so the graph change is done as one
				// edit.
				setEditing(true);
				Node2 node = createNodeAt(realizedGraph, x, y);
				// onNodeCreated is called only when a node was actually created.
				if (node != null)
				{
					realizedGraph.updateAllViews();
					onNodeCreated(node);
				}
				setEditing(false);
			}
		}
	}


	/**
	 * Starts the mode that fits the element hit at the given world coordinates.
	 * @param wx the world x coordinate
	 * @param wy the world y coordinate
	 */
	public void dragAt(double wx, double wy)
	{
		RealizedGraph realizedGraph = getGraph();
		hitTest(wx, wy);
		boolean firstFire = !busy;
		// The first dragAt after a press sees firstFire true; later calls for the same press
		// skip the one-time selection steps, and releaseAt and shiftReleaseAt stop changing the
		// selection.
		busy = true;
		switch (state)
		{
			case STATE_NONE:
				if (getCreateMode() != null)
				{
					runMode(getCreateMode(), lastPressEvent, lastDragEvent);
				}
				break;
			case STATE_NODE:
				// A press on a selected node, which cannot start a drag, runs the create mode.
				// Otherwise the create-edge mode runs if edge creation is enabled.
				if (!canStartDrag(lastPressEvent, lastDragEvent) && getCreateMode() != null)
				{
					runMode(getCreateMode(), lastPressEvent, lastDragEvent);
				}
				else if (isEdgeCreationEnabled() && getCreateEdgeMode() != null)
				{
					runMode(getCreateEdgeMode(), lastPressEvent, lastDragEvent);
				}
				else if (!isEdgeCreationEnabled() && firstFire)
				{
					realizedGraph.unselectAll();
					EdgeHelper.select(realizedGraph, hitData.getHitNode());
					if (isMoveSelectionEnabled() && bendMode != null)
					{
						runMode(bendMode, lastPressEvent, lastDragEvent);
					}
				}
				break;
			case STATE_SELECTED_NODE:
				if (firstFire && !realizedGraph.isSelectionEmpty())
				{
					if (isMoveSelectionEnabled() && bendMode != null)
					{
						runMode(bendMode, lastPressEvent, lastDragEvent);
					}
				}
				break;
			case STATE_BEND:
				if (firstFire)
				{
					realizedGraph.unselectAllNodes();
					realizedGraph.unselectAllEdges();
					this.hitData.getHitBend().setSelected(true);
					if (isMoveSelectionEnabled() && bendMode != null)
					{
						runMode(bendMode, lastPressEvent, lastDragEvent);
					}
				}
				break;
			case STATE_SELECTED_BEND:
				if (firstFire && !realizedGraph.isSelectionEmpty())
				{
					if (isMoveSelectionEnabled() && bendMode != null)
					{
						runMode(bendMode, lastPressEvent, lastDragEvent);
					}
				}
				break;
			case STATE_EDGE:
			case STATE_SELECTED_EDGE:
				// An edge that counts as orthogonal, with moving allowed, goes to the default mode
				// and skips the snap path below.
				if (firstFire && this.hitData != null && this.hitData.getHitEdge() != null &&
					isOrthogonalRouting(this.hitData.getHitEdge()) && isMoveSelectionEnabled())
				{
					runMode(getDefaultMode(), lastPressEvent, lastDragEvent);
					break;
				}
				// Only the hit edge stays selected. A bend is selected and bendMode runs only if
				// findHitBend finds a bend at the press point.
				if (firstFire && snapEnabled)
				{
					realizedGraph.unselectAll();
					realizedGraph.updateAllViews();
					Edge2 edge = this.hitData.getHitEdge();
					realizedGraph.setEdgesSelected(new EdgeList(edge).cursor(), true);
					Bend bend = findHitBend(realizedGraph, edge, pressX, pressY);
					if (bend != null)
					{
						bend.setSelected(true);
						onBendHit(realizedGraph, edge, bend, pressX, pressY);
						if (isMoveSelectionEnabled())
						{
							// bendMode is passed on without a null check here, unlike in the other
							// cases.
							runMode(bendMode, lastPressEvent, lastDragEvent);
						}
					}
				}
				break;
			case STATE_LABEL:
				if (firstFire && isLabelMoveEnabled() && this.labelMode != null)
				{
					realizedGraph.unselectAll();
					runMode(labelMode, lastPressEvent, lastDragEvent);
				}
				break;
			case STATE_SECTION:
				if (firstFire && isLabelMoveEnabled() && this.labelMode != null)
				{
					realizedGraph.unselectAll();
					runMode(labelMode, lastPressEvent, lastDragEvent);
				}
				break;
			case STATE_HANDLE:
				if (moveMode != null)
				{
					runMode(moveMode, lastPressEvent, lastDragEvent);
				}
				break;
			case STATE_PORT:
				if (isPortEnabled() && portMode != null)
				{
					runMode(portMode, lastPressEvent, lastDragEvent);
				}
				break;
		}

	}


	protected boolean isOrthogonalRouting(Edge2 edge)
	{
		BoolDataProvider provider = getGraph().getDataProvider(ORTHOGONAL_ROUTING_KEY);
		// Only a provider other than the installed default map is consulted. With the default map
		// or no provider, every edge gets defaultOrthogonal.
		if (provider != null && provider != defaultMap)
			return provider.getBool(edge);
		else
			return defaultOrthogonal;
	}


	protected Bend findHitBend(RealizedGraph realizedGraph, Edge2 edge, double wx, double wy)
	{
		ShapeBase group = realizedGraph.getEdgeRealizer(edge);
		return group.findBend(wx, wy);
	}


	protected Node2 createNodeAt(RealizedGraph realizedGraph, double wx, double wy)
	{
		// Snapping is applied before creation, so the node is placed at the snapped point.
		wx = snapX(wx);
		wy = snapY(wy);
		Node2 node = realizedGraph.addNodeAt(wx, wy);
		if (autoLabel)
		{
			Figure nodeData = realizedGraph.getNodeRealizer(node);
			// Only an existing, empty label is filled in. For example, if the new node makes 5
			// nodes, its label becomes "5".
			if (nodeData.getLabelCount() > 0 && "".equals(realizedGraph.getNodeLabelText(node)))
			{
				realizedGraph.setNodeLabelText(node, Integer.toString(realizedGraph.nodeCount()));
			}
		}
		realizedGraph.updateAllViews();
		return node;
	}


	/**
	 * Starts the click handler if dragging is allowed, else the drag mode.
	 * @param wx the world x coordinate
	 * @param wy the world y coordinate
	 */
	public void otherButtonDragAt(double wx, double wy)
	{
		// With dragging allowed, the click handler runs. Otherwise the drag mode runs, if one is
		// set.
		if (isDragAllowed())
		{
			if (clickHandler != null)
			{
				runMode(clickHandler, lastPressEvent, null);
			}
		}
		else
		{
			MouseTool mode = getDragMode();
			if (mode != null)
			{
				runMode(mode, lastPressEvent, null);
			}
		}
	}


	public void updateCursor(double wx, double wy)
	{
		RealizedGraph realizedGraph = getGraph();
		HitResult hit = this.hitTest(wx, wy);
		NodeCursor nodes = realizedGraph.getSelectedNodes();
		MarqueeHandler pressed = getMarqueeHandler();

		// A marquee event takes over the hover. It resets the tooltip and cursor, starts the
		// marquee and skips all other cursor checks.
		if (isMarqueeEnabled() && pressed != null)
		{
			MarqueeEvent event = pressed.createEvent(view, wx, wy, hit);
			if (event != null)
			{
				pressed.handle(event);

				view.setToolTipText(null);
				view.setViewCursor(getEditCursor());

				runMode(pressed, null, null);
				pressed.mouseMoved(lastEvent);
				return;
			}
		}

		if (isShowEdgeTooltips() || isShowNodeTooltips())
		{
			String tip = null;
			if (hit.getHitNode() != null)
			{
				if (isShowNodeTooltips())
					tip = getNodeLabelText(hit.getHitNode());
			}
			else if (hit.getHitEdge() != null)
			{
				if (isShowEdgeTooltips())
					tip = getEdgeTooltip(hit.getHitEdge());
			}
			// An empty tip is turned into null so no empty tooltip is shown.
			if (tip != null && tip.length() < 1) tip = null;
			view.setToolTipText(tip);
		}

		if (isMoveSelectionEnabled())
		{
			// The selected-node cursor is shared by this loop and the handle loop below.
			while (nodes.ok())
			{
				if (realizedGraph.getNodeRealizer(nodes.node()).containsPoint(wx, wy))
				{
					view.setViewCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
					return;
				}
				nodes.next();
			}
		}

		if (isSnapEnabled() && hit.getHitEdge() != null)
		{
			view.setViewCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			return;
		}

		if (isNodeResizeEnabled())
		{
			// Rewinds the cursor, which the loop above may have run to its end.
			nodes.reset();
			while (nodes.ok())
			{
				Figure figure = realizedGraph.getNodeRealizer((Node2) nodes.current());
				if (figure.getHandleAt(wx, wy) != Figure.HANDLE_NONE)
				{
					view.setViewCursor(MoveMode.cursorForHandle(figure.getHandleAt(wx, wy)));
					return;
				}
				nodes.next();
			}
		}

		if (isPortEnabled()
				&& hit.getHitPort() != null
				&& getPortMode() instanceof LabelKeys)
		{
			view.setViewCursor(((LabelKeys) getPortMode()).getHoverCursor());
			return;
		}

		view.setViewCursor(getEditCursor());
	}


	public void handleDoubleClick(double wx, double wy)
	{
		// A double-click is handled only when clicking is enabled and the active mode exists but
		// is not running yet.
		if (clickEnabled && this.activeMode != null && !this.activeMode.isActive())
		{
			HitResult hit = this.hitTest(wx, wy);
			Node2 node = hit.getHitNode();
			if (node != null && isDoubleClick(node, lastPressEvent, lastDragEvent, lastEvent))
			{
				this.dispatchToActiveMode(node, lastEvent);
			}
		}
	}


	public boolean handleMarqueeEvent(MarqueeEvent event)
	{
		if (event != null && isMarqueeEnabled() && marqueeHandler != null)
		{
			boolean handled = marqueeHandler.handle(event);
			// The marquee handler runs as a mode only if it handled the event.
			if (handled)
			{
				runMode(marqueeHandler, null, null);
			}
			return handled;
		}

		return false;
	}


	private void recordHit(double x, double y)
	{
		this.hitData = hitTest(x, y);
		// Each new press clears busy, so releaseAt and shiftReleaseAt act again until dragAt starts
		// a mode for this press.
		this.busy = false;
		this.pressX = x;
		this.pressY = y;
		RealizedGraph realizedGraph = getGraph();
		// Hit priority is fixed: handles of selected nodes, then ports, nodes, bends, edges,
		// labels, sections. A handle of a selected node wins even if a port or another element
		// lies under the point.
		if (isNodeResizeEnabled())
		{
			// Only selected figures are asked for a handle, so a handle of an unselected node
			// never yields STATE_HANDLE.
			for (NodeCursor nodes = realizedGraph.nodes(); nodes.ok(); nodes.next())
			{
				Node2 node = nodes.node();
				Figure figure = realizedGraph.getNodeRealizer(node);
				if (figure.isSelected())
				{
					int handle = figure.getHandleAt(x, y);
					if (handle != Figure.HANDLE_NONE)
					{
						state = STATE_HANDLE;
						return;
					}
				}
			}
		}
		if (this.hitData.getHitPort() != null)
		{
			state = STATE_PORT;
			return;
		}

		// hitNode is set only when no handle or port was hit first, so after such a hit it keeps
		// the node of an earlier press.
		this.hitNode = this.hitData.getHitNode();
		if (this.hitNode != null)
		{
			if (realizedGraph.isNodeSelected(this.hitNode))
			{
				state = STATE_SELECTED_NODE;
			}
			else
			{
				state = STATE_NODE;
			}
			return;
		}
		Bend bend = this.hitData.getHitBend();
		if (bend != null)
		{
			if (bend.isSelected())
			{
				state = STATE_SELECTED_BEND;
			}
			else
			{
				state = STATE_BEND;
			}
			return;
		}
		Edge2 edge = this.hitData.getHitEdge();
		if (edge != null)
		{
			if (realizedGraph.isEdgeSelected(edge))
			{
				state = STATE_SELECTED_EDGE;
			}
			else
			{
				state = STATE_EDGE;
			}
			return;
		}
		if (this.hitData.getHitLabel() != null)
		{
			state = STATE_LABEL;
			return;
		}
		else if (this.hitData.getHitNodeLabel() != null)
		{
			state = STATE_SECTION;
			return;
		}

		state = STATE_NONE;
	}


	protected String getNodeLabelText(Node2 node)
	{
		return getGraph().getNodeLabelText(node);
	}


	protected String getEdgeTooltip(Edge2 edge)
	{
		ShapeBase group = getGraph().getEdgeRealizer(edge);
		// The first edge label serves as the tooltip. An edge without labels gives no tooltip.
		if (group.labelCount() > 0)
			return group.getLabel(0).getText();
		return null;
	}


	protected void onNodeCreated(Node2 node)
	{
	}


	protected void onBendHit(RealizedGraph realizedGraph, Edge2 edge, Bend bend, double x, double y)
	{
	}


	protected void onNodeClicked(Node2 node)
	{
	}


	public MouseTool getClickHandler()
	{
		return clickHandler;
	}


	/**
	 * Returns the default port mode used.
	 */
	public MouseTool getPortMode()
	{
		return portMode;
	}


	public void setClickHandler(MouseTool handler)
	{
		clickHandler = handler;
	}


	/**
	 * Sets the default port mode used. This can be the LabelKeys
	 * class (default).
	 */
	public void setPortMode(MouseTool mode)
	{
		portMode = mode;
	}


	public MouseTool getLabelMode()
	{
		return labelMode;
	}


	public void setLabelMode(MouseTool mode)
	{
		labelMode = mode;
	}


	/**
	 * Returns the default move mode used.
	 */
	public MouseTool getMoveMode()
	{
		return moveMode;
	}


	/**
	 * Sets the default move mode used. This can be the MoveMode class (default).
	 */
	public void setMoveMode(MouseTool mode)
	{
		moveMode = mode;
	}


	protected boolean canStartDrag(MouseEvent startPressEvent, MouseEvent lastPress)
	{
		// A drag can start only from a recorded press on a node that is not selected.
		if (hitNode != null && startPressEvent != null)
		{
			RealizedGraph realizedGraph = getGraph();
			//no drag start if the node is already selected
			if (realizedGraph.isNodeSelected(hitNode))
			{
				return false;
			}
			return true;
		}
		return false;
	}


	protected boolean isDoubleClick(Node2 node, MouseEvent pressEvent, MouseEvent dragEvent, MouseEvent relEvent)
	{
		// Only the click count of the last event counts; the node and the other events are not
		// used.
		return relEvent.getClickCount() == 2;
	}


	public Cursor getEditCursor()
	{
		return editCursor;
	}


	public void setEditCursor(Cursor cursor)
	{
		editCursor = cursor;
	}


	protected boolean dispatchToActiveMode(Node2 node, EventObject event)
	{
		if (clickEnabled && activeMode != null)
		{
			// An edge edit mode must accept the node. If edit returns false, the edit is cancelled
			// so the mode does not stay half started.
			if (activeMode instanceof EdgeEditMode)
			{
				EdgeEditMode mode = (EdgeEditMode) activeMode;
				if (mode.canEdit(node))
				{
					runMode(mode, null, null);
					if (!mode.edit(node, event))
					{
						mode.cancelEdit();
						return false;
					}
					return true;
				}
				return false;
			}
			else
			{
				// Any other active mode is started without checking the node.
				runMode(activeMode, null, null);
				return true;
			}
		}
		return false;
	}


	public MouseTool getDefaultMode()
	{
		// The default mode is created on first use. Setting null makes the next call create a new
		// one.
		if (this.defaultMode == null)
		{
			this.defaultMode = createDefaultMode();
		}
		return defaultMode;
	}


	public void setDefaultMode(MouseTool defaultMode)
	{
		this.defaultMode = defaultMode;
	}


	protected MouseTool createDefaultMode()
	{
		return new DefaultMode();
	}
}
