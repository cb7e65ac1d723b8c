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
extends PolylineShape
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

	public ShapeBase cloneShape(ShapeBase paste)
	{
		return new CurvedPolyline(paste);
	}

	public Bend insertPoint(double x, double y,
		Bend neighbour, int where)
	{
		Bend vertex = new Bend(this, x, y);
		linkPoint(vertex, neighbour, where);
		return vertex;
	}

	public void linkPoint(
		Bend vertex, Bend neighbour, int where)
	{
		if (where == 0) {
			bends.insertAfter(vertex, bends.findNode(neighbour));
		} else {
			bends.insertBefore(vertex, bends.findNode(neighbour));
		}
		invalidate();		
	}
	
	public Bend addPointAt(double x, double y)
	{
		// The segment index names the bend where the hit segment ends, so the new vertex goes
		// before it; on the final segment idx equals bendCount() and valueAt is asked past the
		// last bend.
		int idx = findSegment(x, y);
		if (idx >= 0) {
			Bend nb = (Bend) bends.valueAt(idx);
			return insertPoint(x, y, nb, 1);
		}
		return null;
	}

	public boolean hitTest(double x, double y)
	{
		if (!isSmoothBends()) {
			return super.hitSegment(x, y) > 0;
		}
		return findSegment(x, y) >= 0;
	}

	public Bend removePoint(Bend vertex)
	{
		bends.remove(vertex);
		invalidate();		

		return vertex;
	}

	/**
	 * Returns the index of the first bend at whose end the segment under (x, y) ends, checking
	 * source-to-first-bend, then bend to bend, then last-bend-to-target; a hit means within 5
	 * units. It returns bendCount() for the final segment and -1 for no hit.
	 */
	private int findSegment(double x, double y)
	{
		double prevX, prevY;
		prevX = getSourceProvider().getAnchorX(getSourceFigure());
		prevY = getSourceProvider().getAnchorY(getSourceFigure());
		int idx = 0;

		for (BendCursor c = bendCursor(); c.ok(); c.next(), idx++)
		{
			Bend n = c.bend();
			double bendX, bendY;
			bendX = n.getX();
			bendY = n.getY();
			if (Line2D.ptSegDist
				(prevX, prevY, bendX, bendY, x, y) < 5d) 
			{
				return idx;
			}
			prevX = bendX;
			prevY = bendY;
		}

		if (Line2D.ptSegDist
			(prevX, prevY, 
			getTargetProvider().getAnchorX(getTargetFigure()), 
			getTargetProvider().getAnchorY(getTargetFigure()),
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
		if (bendCount() == 0 || smoothness >= 1.0d) {
			return PathHitHelper.computeEdgePath(
				this, super.path, from, to);
		}

		int n = bendCount();
		// curv is the share of each leg kept straight before it bends; smoothness 0.1 gives 0.45,
		// so each curve starts 45% of the way from the previous point to the bend and ends 45% of
		// the way toward the next. Smoothness 0 gives 0, and the curves then meet at leg
		// midpoints.
		float curv = smoothness == 0d ? 0f :
			(float) (1.0 - smoothness) * 0.5f;
		float curv2 = 1f - curv;

		super.path.reset();
		path.reset();

		Figure srcFig, tgtFig;
		PointProvider pp;
		float vix, viy; // current bend
		float prevX, prevY; // previous point
		float nextX, nextY; // next point

		srcFig = getSourceFigure();
		pp = getSourceProvider();
		path.moveTo(
			vix = (float) pp.getAnchorX(srcFig),
			viy = (float) pp.getAnchorY(srcFig));
		prevX = vix;
		prevY = viy;

		// the first bend controls the first curve
		int idx = 0;
		// Assumes at least one bend, which the early return guarantees.
		BendCursor c = bendCursor();
		Bend first = c.bend();
		vix = (float) first.getX();
		viy = (float) first.getY();
		c.next();
		idx++;

		// for each further bend...
		for (; idx < n; idx++)
		{
			Bend b = c.bend();
			nextX = (float) b.getX();
			nextY = (float) b.getY();
			if (curv > 0f) {
				path.lineTo(
					prevX*curv + vix*curv2,
					prevY*curv + viy*curv2);
				path.quadTo(
					vix, viy,
					vix*curv2 + nextX*curv,
					viy*curv2 + nextY*curv);
				prevX = vix;
				prevY = viy;
				vix = nextX;
				viy = nextY;
			} else {
				path.quadTo(
					vix, viy,
					(vix+nextX)*0.5f, 
					(viy+nextY)*0.5f);
				vix = nextX;
				viy = nextY;
			}
			c.next();
		}

		tgtFig = getTargetFigure();
		pp = getTargetProvider();
		nextX = (float) pp.getAnchorX(tgtFig);
		nextY = (float) pp.getAnchorY(tgtFig);

		if (curv > 0f) {
			path.lineTo(
				prevX*curv + vix*curv2,
				prevY*curv + viy*curv2);
			path.quadTo(
				vix, viy,
				vix*curv2 + nextX*curv,
				viy*curv2 + nextY*curv);
			path.lineTo(nextX, nextY);
		} else {
			path.quadTo(
				vix, viy,
				nextX, nextY);
		}

		// The curve is flattened into line segments before clipping, so the stored shape holds no
		// curve segments.
		super.path.append(path.getPathIterator(null, FLATNESS), false);

		// The flattened path is passed in as the source and shapePath is replaced by a new path
		// that receives the clipped result.
		return PathHitHelper.trimPathEnds(
			this, super.path, 
			super.path = 
			new GeneralPath(
				GeneralPath.WIND_NON_ZERO, bendCount()+4),
			from, to);
	}

	public boolean intersects(Rectangle2D r, boolean withLabels)
	{
		if (super.intersects(r, withLabels))
		{
			return true;
		}
		
		// With smoothed bends, every bend and both end points count; otherwise only visible bends do.
		if (isSmoothBends())
		{
			for (ListNode node = bends.firstNode();
			node != null; node = node.next())
			{
				Bend b = (Bend) node.value();
				if (r.contains(b.getX(), b.getY())) {
					return true;
				}
			}
			
			Figure srcFig = getSourceFigure();
			PointProvider pp = getSourceProvider();
			if (r.contains(pp.getAnchorX(srcFig), pp.getAnchorY(srcFig))) {
				return true;
			}
			
			Figure tgtFig = getTargetFigure();
			pp = getTargetProvider();
			if (r.contains(pp.getAnchorX(tgtFig), pp.getAnchorY(tgtFig))) {
				return true;
			}
		}
		else
		{
			for (ListNode node = bends.firstNode();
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

	public void growBounds(Rectangle2D r)
	{
		super.growBounds(r);
		if (isSmoothBends())
		{
			for (ListNode node = bends.firstNode();
			node != null; node = node.next())
			{
				Bend b = (Bend) node.value();
				r.add(b.getX(), b.getY());
			}
	
			Figure fig = getSourceFigure();
			PointProvider pp = getSourceProvider();
			r.add(pp.getAnchorX(fig), pp.getAnchorY(fig));
			
			fig = getTargetFigure();
			pp = getTargetProvider();
			r.add(pp.getAnchorX(fig), pp.getAnchorY(fig));
		}
		else
		{
			for (ListNode node = bends.firstNode();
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

	public void paint(Graphics2D g)
	{
		super.paintBends(g);
		super.paint(g);
	}

	
// File I/O aid
	public void writeState(ObjectOutputStream out)
	throws IOException
	{
		// Format version 0 is the only one readData accepts; any other value throws
		// FormatException.
		out.writeByte(0); // version
		super.writeState(out);
		out.writeDouble(getSmoothness());
	}

	public void readState(ObjectInputStream in)
	throws IOException, ClassNotFoundException
	{
		switch (in.readByte()) // version
		{
			case 0:
				super.readState(in);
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
			invalidate();
		}
	}
}
