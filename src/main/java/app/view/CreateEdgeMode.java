package app.view;

import javax.swing.SwingUtilities;

import app.geom.Point3;
import app.graph.model.BendCursor;
import app.graph.model.Edge2;
import app.graph.model.Node2;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;

public class CreateEdgeMode extends MouseTool
{
	private Node2 hitNode;

	private boolean overSource;
	private boolean ready = true;
	private boolean selfLoopPreview = false;
	private boolean bendCreation = true;
	private boolean allowSelfLoops = true;
	private boolean pressed = false;

	private KeyListener keyListener;
	private int cancelKeyCode = KeyEvent.VK_ESCAPE;

	private PreviewGraph previewGraph = new PreviewGraph();
	private Node2 dummyTarget;
	private Node2 dummySource;
	private Edge2 edge;
	private boolean active = false;

	private boolean targetChanged;
	private boolean orthogonal;
	private boolean abortOnSourceRelease = true;

	public CreateEdgeMode(GridContext tc)
	{
		super(tc);
	}

	public CreateEdgeMode()
	{
	}

	// The mouse events of the view reach the handlers below in world coordinates: the left button
	// starts an edge at a node and finishes it at the target, the pointer moves the preview, and
	// a release of another button takes back the last bend.

	public void mousePressed(double x, double y)
	{
		if (lastPressEvent == null || SwingUtilities.isLeftMouseButton(lastPressEvent))
		{
			if (isModifierPressed(lastPressEvent))
				pressForced(toWorldX(x), toWorldY(y));
			else
				press(toWorldX(x), toWorldY(y));
		}
	}

	public void mouseDragged(double x, double y)
	{
		moveTo(toWorldX(x), toWorldY(y));
	}

	public void mouseMoved(double x, double y)
	{
		moveTo(toWorldX(x), toWorldY(y));
	}

	public void mouseReleased(double x, double y)
	{
		if (lastReleaseEvent != null && !SwingUtilities.isLeftMouseButton(lastReleaseEvent))
			release(toWorldX(x), toWorldY(y));
		else if (lastReleaseEvent != null && isModifierPressed(lastReleaseEvent))
			dragFreely(toWorldX(x), toWorldY(y));
		else
			dragTo(toWorldX(x), toWorldY(y));
	}

	public void reset()
	{
		ready = true;
	}

	public void setBendCreation(boolean bendCreation)
	{
		this.bendCreation = bendCreation;
	}

	public boolean getBendCreation()
	{
		return bendCreation;
	}

	public void setAllowSelfLoops(boolean allowSelfLoops)
	{
		this.allowSelfLoops = allowSelfLoops;
	}

	public boolean getAllowSelfLoops()
	{
		return allowSelfLoops;
	}

	public void press(double x, double y)
	{
		pressed = true;
		startEdgeAt(x, y, false);
	}

	/**
	 * Begins a new edge at the given coordinates and snaps the offset of its
	 * source port.
	 */
	public void pressForced(double x, double y)
	{
		pressed = true;
		startEdgeAt(x, y, true);
	}

	void startEdgeAt(double x, double y, boolean portAtMouse)
	{
		if (ready)
		{
			RealizedGraph graph = getGraph();
			hitNode = hitTest(x, y).getHitNode();
			if (hitNode == null)
			{
				return;
			}

			if (!acceptsSource(hitNode, x, y))
			{
				// not a proper source
				onSourceRejected(hitNode, x, y);
				return;
			}

			// A negative cancelKeyCode disables keyboard cancellation, and the listener is only
			// installed once per edit.
			if (keyListener == null && cancelKeyCode >= 0)
			{
				keyListener = new KeyListener()
				{
					public void keyTyped(KeyEvent e)
					{

					}

					public void keyPressed(KeyEvent e)
					{

					}

					public void keyReleased(KeyEvent e)
					{
						// A cancel key release right after a press is ignored; the listener then
						// unregisters itself once the edit is no longer active.
						if(!pressed)
						{
							if (active && e.getKeyCode() == cancelKeyCode)
							{
								abortEdit();
							}
						}
						if (!active)
						{
							view.removeKeyListener(this);
							keyListener = null;
						}
					}
				};

				view.addKeyListener(keyListener);
			}


			previewGraph.clear();
			view.addDrawable(previewGraph);

			setEditing(true);

			// The source is copied into the preview graph so the preview edge can be drawn without
			// touching the real graph.
			dummySource = previewGraph.addNodeFromModel(copyOf(graph.getNodeRealizer(hitNode)));
			dummyTarget = previewGraph.addNodeFromModel(createDummyNode(x, y));
			edge = previewGraph.addEdge(dummySource, dummyTarget, createEdgeRealizer());
			selfLoopPreview = false;

			graph.setAllLayers((byte) 1);

			view.setViewCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

			overSource = true;
			ready = false;
			active = true;
			targetChanged = false;

			// place the source port
			Figure n1 = previewGraph.getNodeRealizer(dummySource);
			// The offset is taken relative to the copy's center; for a node centered at (100,50)
			// and a click at (110,45), the offset is (10,-5) before snapping.
			double xOffset = x - n1.getCenterX();
			double yOffset = y - n1.getCenterY();
			Point3 p = computeSourcePoint(portAtMouse, hitNode, xOffset, yOffset);
			previewGraph.getEdgeRealizer(edge).getSourceProvider().setOffsets(p.x, p.y);
		}
	}

	/**
	 * Computes the offset of the source port. If <code>portAtMouse</code> is set,
	 * the given coordinates are snapped; otherwise the port is at the node's center.
	 * <p/>
	 * The given coordinates are relative to the source node.
	 * @return the offset relative to the source node.
	 */
	protected Point3 computeSourcePoint(boolean portAtMouse, Node2 node, double xOffset, double yOffset)
	{
		if (portAtMouse)
		{
			Figure n1 = getGraph().getNodeRealizer(node);
			double xc = n1.getCenterX() + xOffset;
			double yc = n1.getCenterY() + yOffset;
			// Snapping acts on absolute coordinates and the result is converted back to an offset,
			// so the port lands on the grid and not on the node's own origin.
			double xs = snapX(xc) - n1.getCenterX();
			double ys = snapY(yc) - n1.getCenterY();
			return new Point3(xs, ys);
		}
		else
		{
			return Point3.ORIGIN;
		}
	}

	/**
	 * Creates a new realizer for the edge preview.
	 * <p/>
	 * The default implementation takes it from the defaults of the current
	 * graph.
	 */
	protected ShapeBase createEdgeRealizer()
	{
		return getGraph().getEdgeModel().copy();
	}

	/**
	 * Returns the edge realizer that is used to preview the current new edge.
	 */
	protected ShapeBase currentEdgeRealizer()
	{
		// These accessors fail until startEdgeAt has created the preview edge.
		if (previewGraph == null || previewGraph.edgeCount() < 1)
		{
			throw new IllegalStateException("EdgeRealizer not yet created!");
		}
		return previewGraph.getEdgeRealizer(edge);
	}

	/**
	 * Creates a copy of the given source node.
	 * <p/>
	 * The copy is used to simulate the node when previewing an edge.
	 * @return a copy of the given node.
	 */
	protected Figure copyOf(Figure node)
	{
		return node.copy();
	}

	/**
	 * Creates a dummy node to simulate the target of a new edge. This node will
	 * be assigned to the current position of the mouse.
	 * <p/>
	 * The default implementation uses a very small shape node.
	 * @return the node created.
	 */
	protected Figure createDummyNode(double x, double y)
	{
		StyledShape n = new StyledShape();
		// The tiny unfilled size keeps the dummy target practically invisible and treats it almost
		// as a point.
		n.setSize(0.1d, 0.1d);
		n.setFillColor(null);
		n.setCenter(x, y);
		n.setShapeType((byte) 0);
		return n;
	}

	/**
	 * Returns the source node used in the preview graph.
	 */
	protected Figure getSourceNode()
	{
		if (previewGraph == null || previewGraph.edgeCount() < 1)
		{
			throw new IllegalStateException("Edge not yet created!");
		}
		return previewGraph.getNodeRealizer(edge.source());
	}

	/**
	 * Returns the dummy target used in the preview graph.
	 */
	protected Figure getTargetNode()
	{
		if (previewGraph == null || previewGraph.edgeCount() < 1)
		{
			throw new IllegalStateException("Edge not yet created!");
		}
		return previewGraph.getNodeRealizer(edge.target());
	}


	public void release(double x, double y)
	{
		pressed = false;
		if (!active)
		{
			return;
		}
		RealizedGraph graph = getGraph();

		ShapeBase edgeRealizer = previewGraph.getEdgeRealizer(edge);
		// remove last added dummy bend
		int nob = edgeRealizer.bendCount();
		// Each release drops the latest bend, one at a time; once only the minimum bends are left,
		// the next release ends the edit without creating an edge.
		if (nob > edgeRealizer.minBendCount())
		{
			removeBend(edgeRealizer, nob - 1);
			view.update();
		}
		else
		{
			// stop mode and return to initial state
			abortEdit();
			graph.updateAllViews();
			cancel();
		}
	}

	/**
	 * Removes the bendnr'th bend from the given edge realizer.
	 */
	protected void removeBend(ShapeBase er, int bendnr)
	{

		er.removePoint(er.getControlPoint(bendnr));
		// removing the first bend of an orthogonal edge aborts the edit
		if (bendnr == 0 && isOrthogonal())
		{
			abortEdit();
		}
		else
		{
			//update adjacent segments.
			refreshBend(er);
		}
	}

	/**
	 * Keeps the edge orthogonal after its bends have changed.
	 */
	private void refreshBend(ShapeBase er)
	{
		Figure target = er.getTargetFigure();
		PointProvider last = er.getTargetProvider();
		double newX = last.getAnchorX(target);
		double newY = last.getAnchorY(target);
		orthogonalize(newX, newY, er);
	}

	public void dragTo(double x, double y)
	{
		pressed = false;
		updateDrag(x, y, true);
	}

	public void dragFreely(double x, double y)
	{
		pressed = false;
		updateDrag(x, y, false);
	}

	void updateDrag(double x, double y, boolean portAtMouse)
	{
		if (!active)
		{
			return;
		}

		Point2D.Double mouse = new Point2D.Double(x, y);

		double bendX = snapX(mouse.x);
		double bendY = snapY(mouse.y);

		RealizedGraph graph = getGraph();
		HitResult hr = new HitResult(graph, mouse.x, mouse.y, HitResult.NODES, true);
		Node2 hitNode = hr.getHitNode();
		ShapeBase er = previewGraph.getEdgeRealizer(edge);

		// By default acceptsBend is true only when no node is hit, so dragging over empty space
		// adds a bend and dragging onto a node finishes the edge.
		if (acceptsBend(this.hitNode, hitNode, mouse.x, mouse.y))
		{
			if (bendCreation)
			{
				// create a bend
				addBend(er, bendX, bendY);

				moveTo(x, y);
				graph.updateAllViews();
			}
		}
		else
		{
			// the mouse has not left the source node yet
			if (!targetChanged)
			{
				if (isAbortOnSourceRelease())
				{
					abortEdit();
				}
				return;
			}
			if (this.hitNode == hitNode && !allowSelfLoops)
			{
				return;
			}

			// a self-loop preview ends at the source node
			Node2 targetNode = selfLoopPreview ? this.hitNode : hitNode;
			if (isValidTarget(targetNode, mouse.x, mouse.y))
			{
				view.removeDrawable(previewGraph);
				if (isOrthogonal())
				{
					OrthogonalEdges.normalize(er);
				}

				// The preview edge is removed before the real edge is created, and er is handed to
				// createEdge, so the realizer passes from the preview graph to the graph.
				previewGraph.removeEdge(edge);

				graph.setAllLayers((byte) 0);

				// set mode to default again
				view.setViewCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));

				Edge2 newEdge = createEdge(graph, this.hitNode, targetNode, er);
				if (newEdge != null)
				{
					ShapeBase ac = graph.getEdgeRealizer(newEdge);

					Figure targetNodeImpl = graph.getNodeRealizer(targetNode);
					// The target port offset is computed against the real target node, relative to
					// its center, the same way the source port was.
					Point3 p = computeTargetPoint(portAtMouse, targetNode, mouse.x
							- targetNodeImpl.getCenterX(), mouse.y
							- targetNodeImpl.getCenterY());
					PointProvider pc = ac.getTargetProvider();
					pc.setOffsets(p.x, p.y);
					refreshEdge(newEdge);
					onEdgeCreated(newEdge);
				}
				setEditing(false);
				graph.updateAllViews();

				// stop mode
				cancel();
			}
			else
			{
				onTargetInvalid(targetNode, mouse.x, mouse.y);
			}
		}
	}

	private void refreshEdge(Edge2 edge)
	{
		ShapeBase er = getGraph().getEdgeRealizer(edge);
		PointProvider last = er.getTargetProvider();
		Figure target = er.getTargetFigure();
		double newX = last.getAnchorX(target);
		double newY = last.getAnchorY(target);
		orthogonalize(newX, newY, er);
	}

	/**
	 * Adds a new bend to the edge preview at the given coordinates.
	 */
	protected void addBend(ShapeBase er, double x, double y)
	{
		er.addBend(x, y);
	}

	/**
	 * Computes the offset of the target port.
	 *
	 * @param portAtMouse
	 *          whether the port is at the snapped mouse position or at the node's center
	 * @param targetNode
	 *          that is currently used as a target
	 * @param xt
	 *          relative X coordinate to the target node's x coordinate
	 * @param yt
	 *          relative Y coordinate to the target node's y coordinates
	 */
	protected Point3 computeTargetPoint(boolean portAtMouse, Node2 targetNode, double xt, double yt)
	{
		if (portAtMouse)
		{
			Figure targetNodeImpl = getGraph().getNodeRealizer(targetNode);
			double xc = targetNodeImpl.getCenterX() + xt;
			double yc = targetNodeImpl.getCenterY() + yt;
			double xs = snapX(xc) - targetNodeImpl.getCenterX();
			double ys = snapY(yc) - targetNodeImpl.getCenterY();
			return new Point3(xs, ys);
		}
		else
		{
			return Point3.ORIGIN;
		}
	}

	/**
	 * Creates a new edge in the graph.
	 */
	protected Edge2 createEdge(RealizedGraph graph, Node2 v1,
														 Node2 v2, ShapeBase er)
	{
		return graph.addEdge(v1, v2, er);
	}

	/**
	 * Provides a hook to determine the acceptability of the current target
	 * candidate when the edge ends.
	 * <p/>
	 * Default: returns <code>true</code>.
	 *
	 * @param node
	 *          the node that was used as target candidate
	 * @param xt
	 *          the x coordinate of the mouse
	 * @param yt
	 *          the y coordinate of the mouse
	 * @return <code>true</code> if the mouse is over a valid target;
	 *         <code>false</code> otherwise.
	 */
	protected boolean isValidTarget(Node2 node, double xt, double yt)
	{
		return true;
	}

	public void hover(double x, double y)
	{
		if (!active)
		{
			return;
		}

		RealizedGraph graph = getGraph();

		Point2D.Double mouse = new Point2D.Double(x, y);


		Node2 hoverNode = findSourceNodeAt(graph, mouse.x, mouse.y);
		// Once the mouse is over anything other than the source node, targetChanged stays true for
		// the rest of the edit.
		if (hoverNode != this.hitNode)
		{
			targetChanged = true;
		}
		mouse.x = snapX(mouse.x);
		mouse.y = snapY(mouse.y);

		ShapeBase er = currentEdgeRealizer();
		if (hoverNode == this.hitNode && allowSelfLoops)
		{
			// over the source node
			// preview a self-loop.
			if (!overSource)
			{
				overSource = true;
				// A self-loop preview replaces the edge only while no bends have been added, so
				// existing bends are never dropped by hovering over the source.
				if (er.bendCount() == er.minBendCount())
				{
					previewGraph.removeEdge(edge);
					edge = previewGraph.addEdge(dummySource, dummySource, er);
					selfLoopPreview = true;
				}
			}
		}
		else
		{
			// lead the edge to the dummy target again.
			if (overSource)
			{
				overSource = false;
				if (selfLoopPreview)
				{
					previewGraph.removeEdge(edge);
					// The bends of the self-loop preview belong to a loop, so they are cleared
					// before the edge is led back to the dummy target.
					er.clearBends();
					edge = previewGraph.addEdge(dummySource, dummyTarget, er);
					selfLoopPreview = false;
				}
			}
		}

		// move dummy target to the mouse position
		previewGraph.getNodeRealizer(dummyTarget).setCenter(mouse.x, mouse.y);
		orthogonalizeTo(mouse);
		onTargetMoved(mouse.x, mouse.y);

		view.update();
	}

	/**
	 * Keeps the current edge orthogonal towards the given point.
	 */
	private void orthogonalizeTo(Point2D.Double pt)
	{
		orthogonalize(pt.x, pt.y, currentEdgeRealizer());
	}

	/**
	 * Checks whether the source node lies at the given pair of coordinates.
	 *
	 * @return the source node if it is found at that position;
	 *         <code>null</code> otherwise.
	 */
	protected Node2 findSourceNodeAt(RealizedGraph g, double x, double y)
	{
		Node2 fn = null;

		// Only the source node is ever returned, even when other nodes overlap the point.
		if (hitNode != null && g.getNodeRealizer(hitNode).containsPoint(x, y))
		{
			fn = hitNode;
		}
		return fn;
	}

	public void moveTo(double x, double y)
	{
		hover(x, y);
	}

	public void cancel()
	{
		// Cancel may run after abortEdit has already removed the listener, so the null check
		// prevents a second removal.
		if (keyListener != null)
		{
			view.removeKeyListener(keyListener);
			keyListener = null;
		}
		active = false;
		ready = true;
		stop();
	}

	public boolean isOrthogonal()
	{
		return orthogonal;
	}

	public void setOrthogonal(boolean flag)
	{
		orthogonal = flag;
	}

	public boolean isAbortOnSourceRelease()
	{
		return abortOnSourceRelease;
	}

	public void setAbortOnSourceRelease(boolean abortOnSourceRelease)
	{
		this.abortOnSourceRelease = abortOnSourceRelease;
	}

	/**
	 * Hook that is called after the dummy target was moved to the given
	 * coordinates.
	 */
	protected void onTargetMoved(double targetX, double targetY)
	{
	}

	/**
	 * Adjusts a point in the given edge realizer, to ensure an orthogonal edge.
	 */
	private void orthogonalize(double targetX, double targetY, ShapeBase er)
	{
		if (!isOrthogonal())
		{
			return;
		}
		Point2D.Double p = new Point2D.Double(targetX, targetY);

		if (er.bendCount() == 0)
		{
			Figure source = er.getSourceFigure();
			double sx = er.getSourceProvider().getAnchorX(source);
			double sy = er.getSourceProvider().getAnchorY(source);

			boolean revOrder = false;
			// Whichever of the press and drag events is newer decides whether the modifier
			// reverses the axis order.
			if (lastPressEvent != null && lastDragEvent != null)
			{
				if (lastDragEvent.getWhen() > lastPressEvent.getWhen())
				{
					revOrder = isModifierPressed(lastDragEvent);
				}
				else
				{
					revOrder = isModifierPressed(lastPressEvent);
				}
			}
			double diffx = (p.x - sx);
			double diffy = (p.y - sy);
			// The XOR lets a held modifier swap the axis: with source (0,0) and mouse (30,10), the
			// plain rule routes along x to (30,0), and the modifier routes along y to (0,10).
			if (Math.abs(diffx) > Math.abs(diffy) ^ revOrder)
			{
				p.x = sx + diffx;
				p.y = sy;
			}
			else
			{
				p.x = sx;
				p.y = sy + diffy;
			}

			if (targetX != p.x || targetY != p.y)
			{
				// A bend is inserted only when the snapped corner differs from the target, so an
				// already axis-aligned edge gets no extra bend.
				er.addBend(p.x, p.y);
			}
		}
		else
		{
			Bend last = er.getControlPoint(er.bendCount() - 1);
			double x;
			double y;
			if (er.size() > 1)
			{
				Point3 lastb = er.pointAt(er.size() - 2);
				x = lastb.x;
				y = lastb.y;
			}
			else
			{
				Figure source = er.getSourceFigure();
				x = er.getSourceProvider().getAnchorX(source);
				y = er.getSourceProvider().getAnchorY(source);
			}
			double diffx = (p.x - x);
			double diffy = (p.y - y);

			boolean revOrder = false;
			// The modifier is considered only while the edge has a single bend; later segments
			// follow the alternation rule instead.
			if (er.getControlPoint(0) == last && lastPressEvent != null && lastDragEvent != null)
			{
				if (lastDragEvent.getWhen() > lastPressEvent.getWhen())
				{
					revOrder = isModifierPressed(lastDragEvent);
				}
				else
				{
					revOrder = isModifierPressed(lastPressEvent);
				}
			}
			// With two or more bends the new segment turns against the direction of the previous
			// one, which keeps consecutive segments alternating between horizontal and vertical.
			if (er.bendCount() > 1)
			{
				Bend lastb = er.getControlPoint(er.bendCount() - 2);
				double difflx = last.getX() - lastb.getX();
				double diffly = last.getY() - lastb.getY();
				if (Math.abs(difflx) > Math.abs(diffly))
				{
					p.x = x + diffx;
					p.y = y;
				}
				else
				{
					p.x = x;
					p.y = y + diffy;
				}
			}
			else
			{
				if (Math.abs(diffx) > Math.abs(diffy) ^ revOrder)
				{
					p.x = x + diffx;
					p.y = y;
				}
				else
				{
					p.x = x;
					p.y = y + diffy;
				}
			}
			last.moveTo(p.x, p.y);
		}
	}

	/**
	 * Whenever an edit is finished, you can do anything with the new edge here.
	 */
	protected void onEdgeCreated(Edge2 e)
	{
	}

	/**
	 * Allow to reset the mode's state - e.g. when canceling an edit with the
	 * cancel key.
	 */
	protected void abortEdit()
	{
		previewGraph.clear();
		if (keyListener != null)
		{
			view.removeKeyListener(keyListener);
			keyListener = null;
		}
		getGraph().setAllLayers((byte) 0);
		view.setViewCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
		view.removeDrawable(previewGraph);
		view.update();
		setEditing(false);
		cancel();
	}

	/**
	 * Checks whether or not the given node is a valid source node for a new
	 * edge.
	 * <p/>
	 * Default: returns <code>true</code>.
	 *
	 * @return <code>true</code> if the node may be used as source;
	 * <code>false</code> otherwise.
	 */
	protected boolean acceptsSource(Node2 node, double xs, double ys)
	{
		return true;
	}

	/**
	 * Hook that shall be called, whenever {@link #acceptsSource(Node2, double, double)}
	 * returns false.
	 */
	protected void onSourceRejected(Node2 node, double xs, double ys)
	{
	}

	/**
	 * Decides whether the current mouse position adds a bend to the edge
	 * instead of ending it.
	 * <p/>
	 * Default: returns <code>true</code> if there is no target candidate.
	 *
	 * @return <code>true</code> if a bend is added; <code>false</code>
	 * otherwise.
	 * @see #isValidTarget(Node2, double, double)
	 */
	protected boolean acceptsBend(Node2 sourceNode, Node2 targetNode, double xt, double yt)
	{
		return targetNode == null;
	}

	/**
	 * Should be called, whenever {@link #isValidTarget(Node2, double, double)}
	 * returns false.
	 */
	protected void onTargetInvalid(Node2 node, double xt, double yt)
	{
	}

	public int getCancelKeyCode()
	{
		return cancelKeyCode;
	}

	public void setCancelKeyCode(int cancelKeyCode)
	{
		this.cancelKeyCode = cancelKeyCode;
	}

	public void cancelEdit() throws UnsupportedOperationException
	{
		if (isActive())
		{
			abortEdit();
		}
	}

	static class PreviewGraph extends RealizedGraph implements GraphListener
	{
		public void paint(Graphics2D gfx)
		{
			ShapeBase edgeRealizer = getEdgeRealizer(firstEdge());
			edgeRealizer.paint(gfx);
		}

		public Rectangle getBounds()
		{
			return computeBounds();
		}
	}
}
