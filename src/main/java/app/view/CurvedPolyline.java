package app.view;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import app.io.FormatException;
import app.graph.model.ListNode;

public class CurvedPolyline
extends ShapeBase
{
	// flatness used when flattening the curved path
	private static final double
		FLATNESS = 0.5;
		
	private final GeneralPath path =
		new GeneralPath();
	private double smoothness = 0.1;
	
	public CurvedPolyline()
	{
	}

	public CurvedPolyline(
		ShapeBase copy)
	{
		super(copy);
		if (copy instanceof CurvedPolyline) {
			setSmoothness(
				((CurvedPolyline) copy).getSmoothness());
		}
	}

	public ShapeBase copy(ShapeBase paste)
	{
		return new CurvedPolyline(paste);
	}

	public Bend insertVertex(double x, double y,
		Bend neighbour, int where)
	{
		Bend vertex = new Bend(this, x, y);
		addVertexBetween(vertex, neighbour, where);
		return vertex;
	}

	public void addVertexBetween(
		Bend vertex, Bend neighbour, int where)
	{
		if (where == 0) {
			vertices.insertAfter(vertex, vertices.findNode(neighbour));
		} else {
			vertices.insertBefore(vertex, vertices.findNode(neighbour));
		}
		updatePath();		
	}
	
	public Bend addVertexAt(double x, double y)
	{
		// The segment index names the bend where the hit segment ends, so the new vertex goes
		// before it; on the final segment idx equals vertexCount() and valueAt is asked past the
		// last bend.
		int idx = findSegment(x, y);
		if (idx >= 0) {
			Bend nb = (Bend) vertices.valueAt(idx);
			return insertVertex(x, y, nb, 1);
		}
		return null;
	}

	public boolean hitTest(double x, double y)
	{
		if (!isClosed()) {
			return super.hitTest(x, y);
		}
		return findSegment(x, y) >= 0;
	}

	public Bend removeVertex(Bend vertex)
	{
		vertices.remove(vertex);
		updatePath();		

		return vertex;
	}

	/**
	 * Returns the index of the first bend at whose end the segment under (x, y) ends, checking
	 * source-to-first-bend, then bend to bend, then last-bend-to-target; a hit means within 5
	 * units. It returns vertexCount() for the final segment and -1 for no hit.
	 */
	private int findSegment(double x, double y)
	{
		double 虚x, 虚y;
		虚x = sourceProvider().getX(sourceFigure());
		虚y = sourceProvider().getY(sourceFigure());
		int idx = 0;

		for (BendCursor c = bendCursor(); c.isValid(); c.next(), idx++)
		{
			Bend n = c.current();
			double 実x, 実y;
			実x = n.getX();
			実y = n.getY();
			if (Line2D.ptSegDist
				(虚x, 虚y, 実x, 実y, x, y) < 5d) 
			{
				return idx;
			}
			虚x = 実x;
			虚y = 実y;
		}

		if (Line2D.ptSegDist
			(虚x, 虚y, 
			targetProvider().getX(targetFigure()), 
			targetProvider().getY(targetFigure()),
			x, y) < 5d) 
		{
			return idx;
		}

		return -1;
	}

	protected byte buildPath(
		Point2D from, Point2D to)
	{
		// Without bends, or at smoothness 1, the edge is a plain polyline.
		if (vertexCount() == 0 || smoothness >= 1.0d) {
			return PathHitHelper.buildPolyline(
				this, shapePath, from, to);
		}

		int n = vertexCount();
		// curv is the share of each leg kept straight before it bends; smoothness 0.1 gives 0.45,
		// so each curve starts 45% of the way from the previous point to the bend and ends 45% of
		// the way toward the next. Smoothness 0 gives 0, and the curves then meet at leg
		// midpoints.
		float curv = smoothness == 0d ? 0f :
			(float) (1.0 - smoothness) * 0.5f;
		float curv2 = 1f - curv;

		shapePath.reset();
		path.reset();

		Figure srcFig, tgtFig;
		PointProvider pp;
		float vix, viy; // current bend
		float p虚x, p虚y; // previous point
		float n虚x, n虚y; // next point

		srcFig = sourceFigure();
		pp = sourceProvider();
		path.moveTo(
			vix = (float) pp.getX(srcFig),
			viy = (float) pp.getY(srcFig));
		p虚x = vix;
		p虚y = viy;

		// the first bend controls the first curve
		int idx = 0;
		// Assumes at least one bend, which the early return guarantees.
		BendCursor c = bendCursor();
		Bend first = c.current();
		vix = (float) first.getX();
		viy = (float) first.getY();
		c.next();
		idx++;

		// for each further bend...
		for (; idx < n; idx++)
		{
			Bend b = c.current();
			n虚x = (float) b.getX();
			n虚y = (float) b.getY();
			if (curv > 0f) {
				path.lineTo(
					p虚x*curv + vix*curv2,
					p虚y*curv + viy*curv2);
				path.quadTo(
					vix, viy,
					vix*curv2 + n虚x*curv,
					viy*curv2 + n虚y*curv);
				p虚x = vix;
				p虚y = viy;
				vix = n虚x;
				viy = n虚y;
			} else {
				path.quadTo(
					vix, viy,
					(vix+n虚x)*0.5f, 
					(viy+n虚y)*0.5f);
				vix = n虚x;
				viy = n虚y;
			}
			c.next();
		}

		tgtFig = targetFigure();
		pp = targetProvider();
		n虚x = (float) pp.getX(tgtFig);
		n虚y = (float) pp.getY(tgtFig);

		if (curv > 0f) {
			path.lineTo(
				p虚x*curv + vix*curv2,
				p虚y*curv + viy*curv2);
			path.quadTo(
				vix, viy,
				vix*curv2 + n虚x*curv,
				viy*curv2 + n虚y*curv);
			path.lineTo(n虚x, n虚y);
		} else {
			path.quadTo(
				vix, viy,
				n虚x, n虚y);
		}

		// The curve is flattened into line segments before clipping, so the stored shape holds no
		// curve segments.
		shapePath.append(path.getPathIterator(null, FLATNESS), false);

		// The flattened path is passed in as the source and shapePath is replaced by a new path
		// that receives the clipped result.
		return PathHitHelper.clipPath(
			this, shapePath, 
			shapePath = 
			new GeneralPath(
				GeneralPath.WIND_NON_ZERO, vertexCount()+4),
			from, to);
	}

	public boolean intersects(Rectangle2D r)
	{
		if (super.intersects(r))
		{
			return true;
		}
		
		// Closed shapes count every bend and both end points; open ones count only visible bends.
		if (isClosed())
		{
			for (ListNode node = vertices.firstNode();
			node != null; node = node.next())
			{
				Bend b = (Bend) node.value();
				if (r.contains(b.getX(), b.getY())) {
					return true;
				}
			}
			
			Figure srcFig = sourceFigure();
			PointProvider pp = sourceProvider();
			if (r.contains(pp.getX(srcFig), pp.getY(srcFig))) {
				return true;
			}
			
			Figure tgtFig = targetFigure();
			pp = targetProvider();
			if (r.contains(pp.getX(tgtFig), pp.getY(tgtFig))) {
				return true;
			}
		}
		else
		{
			for (ListNode node = vertices.firstNode();
			node != null; node = node.next())
			{
				Bend b = (Bend) node.value();
				if (!b.isVisible()) {
					continue;
				} 
				if (r.contains(b.getX(), b.getY())) {
					return true;
				}
			}
		}

		return false;
	}

	public void expandBounds(Rectangle2D r)
	{
		super.expandBounds(r);
		if (isClosed())
		{
			for (ListNode node = vertices.firstNode();
			node != null; node = node.next())
			{
				Bend b = (Bend) node.value();
				r.add(b.getX(), b.getY());
			}
	
			Figure fig = sourceFigure();
			PointProvider pp = sourceProvider();
			r.add(pp.getX(fig), pp.getY(fig));
			
			fig = targetFigure();
			pp = targetProvider();
			r.add(pp.getX(fig), pp.getY(fig));
		}
		else
		{
			for (ListNode node = vertices.firstNode();
			node != null; node = node.next())
			{
				Bend b = (Bend) node.value();
				if (!b.isVisible()) {
					continue;
				} 

				r.add(b.getX(), b.getY());
			}
		}
	}

	protected void drawCurve(Graphics2D g)
	{
		super.drawBends(g);
		super.drawCurve(g);
	}

	
// File I/O aid
	public void writeData(ObjectOutputStream out)
	throws IOException
	{
		// Format version 0 is the only one readData accepts; any other value throws
		// FormatException.
		out.writeByte(0); // version
		super.writeData(out);
		out.writeDouble(getSmoothness());
	}

	public void readData(ObjectInputStream in)
	throws IOException, ClassNotFoundException
	{
		switch (in.readByte()) // version
		{
			case 0:
				super.readData(in);
				setSmoothness(in.readDouble());
				break;
			default:
				throw new FormatException();
		}
	}

// attributes
	/**
	 * Defines the curvature around bends.
	 * <p>
	 * Segments are drawn as quadratic curves around bend points.
	 * Smaller values create softer curves, larger values
	 * sharper edges; a value of 1 draws straight segments.
	 * @return Returns a double in the range [0,1]
	 */
	public double getSmoothness()
	{
		return smoothness;
	}

	/**
	 * Sets the curvature around bends.
	 * @param smoothness a value in the range [0,1]
	 * @throws IllegalArgumentException if the value lies outside [0,1]
	 */
	public void setSmoothness(double smoothness)
	{
		if (smoothness < 0d || smoothness > 1d) {
			throw new IllegalArgumentException();
		}
		if (this.smoothness != smoothness) {
			this.smoothness = smoothness;
			updatePath();
		}
	}
}
