package app.view;

import app.geom.NodeBox;
import app.graph.model.ListNode;
import app.io.FormatException;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
   A shape drawn as straight segments from the source point through
   its bends to the target point. Its bends can be smoothed.
*/
public class PolylineShape extends ShapeBase
{   public PolylineShape() { smoothBends = false; }

    public PolylineShape(ShapeBase a)
    {   super(a);
        if (a instanceof PolylineShape)
            smoothBends = ((PolylineShape) a).isSmoothBends();
        else
            smoothBends = false;
    }

    public ShapeBase cloneShape(ShapeBase a) { return new PolylineShape(a); }

    /**
       Round the bends if flag is true; otherwise, draw them as sharp corners.
    */
    public void setSmoothBends(boolean b)
    {   if (b != smoothBends)
        {   smoothBends = b;
            // The cached path and bounds are marked stale only when the flag actually changes.
            invalidate();
        }
    }

    /**
       Return true if the bends are rounded; otherwise, return false.
    */
    public boolean isSmoothBends() { return smoothBends; }

    public Bend insertPoint(double x, double y, Bend obj, int loc)
    {   Bend p = new Bend(this, x, y);
        linkPoint(p, obj, loc);
        return p;
    }

    /**
       Inserts a bend after (loc 0) or before (otherwise) another bend.
    */

    public void linkPoint(Bend p, Bend obj, int loc)
    {   if (loc == 0)
        {   if (bends.size() > 0 && obj == bends.getLast())
                bends.insertAfter(p, bends.lastNode());
            else
                bends.insertAfter(p, bends.findNode(obj));
        }
        else
        {   if (bends.size() > 0 && obj == bends.getFirst())
                bends.insertBefore(p, bends.firstNode());
            else
                bends.insertBefore(p, bends.findNode(obj));
        }
        invalidate();
    }


    /**
      Adds a bend at the given location on the segment that is hit
      there; if no segment is hit, a bend is added anyway.
    */
    public Bend addPointAt(double x, double y)
    {   int i = hitSegment(x, y);
        // Segment i runs from bend i-1 to bend i, so the new bend goes before bend i-1. A hit on
        // the last segment (i = size + 1), or on no segment at all, appends a bend at the end.
        if (i > 0 && i <= bends.size())
            return insertPoint(x, y, (Bend) bends.valueAt(i-1), 1);
        else
            return addBend(x, y);
    }

    /**
       Removes a bend from the polyline.
    */

    public Bend removePoint(Bend c)
    {   bends.remove(c);
        invalidate();
        return c;
    }

    /**
       Returns which segment the specifed location is located on. A value of 0 indicates no segment was hit.
    */

    public int hitSegment(double x, double y)
    {   if (getEdge().isLoop() && bendCount() < 2)
            return super.hitSegment(x, y);
        if (isDirty())
            updatePath();
        Point2D a = getSourcePoint();
        double x1 = a.getX();
        double y1 = a.getY();
        // Segments are counted from 1 starting at the source point, so 0 can stand for no hit.
        // With two bends there are segments 1 to 3.
        int off = 1;
        ListNode c = bends.firstNode();
        while (c != null)
        {   Bend l = (Bend) c.value();
            double x2 = l.getX();
            double y2 = l.getY();

            // A squared distance below 25 means the point is within 5 units of the segment.
            if (Line2D.ptSegDistSq(x1, y1, x2, y2, x, y) < 25)
                return off;
            x1 = x2;
            y1 = y2;
            off++;
            c = c.next();
        }
        a = getTargetPoint();
        if (Line2D.ptSegDistSq(x1, y1, a.getX(), a.getY(), x, y) < 25)
            return off;
        return 0;
    }

    Rectangle2D.Float computeBounds(Rectangle2D.Float b)
    {   if (getEdge().isLoop() && bendCount() < 2)
        {   Rectangle2D.Float r = super.computeBounds(b);
            if (bendCount() == 1)
            {   Bend p = (Bend) bends.getFirst();
                r.add(p.getX(), p.getY());
            }
            return r;
        }
        // The box starts as a 1 by 1 rectangle at the target point and is then grown to take in
        // each bend and both ports.
        Point2D a = getTargetPoint();
        if (b != null)
            b.setFrame(a.getX(), a.getY(), 1, 1);
        else
            b = new Rectangle2D.Float((float) a.getX(), (float) a.getY(), 1, 1);
        for (ListNode c = bends.firstNode(); c != null; c = c.next())
        {   Bend p = (Bend) c.value();
            b.add(p.getX(), p.getY());
        }
        PointProvider h = getSourceProvider();
        PointProvider v = getTargetProvider();
        h.growBounds(b, getSourceFigure());
        v.growBounds(b, getTargetFigure());
        double left = b.getX();
        double right = left + b.getWidth();
        double top = b.getY();
        double bottom = top + b.getHeight();
        // include the boxes of visible labels that show text or an icon
        for (int i = labelCount() - 1; i >= 0; i--)
        {   TextShape l = getLabel(i);
            if (l.isVisible() && (l.getText().length() != 0 || l.getIcon() != null))
            {   NodeBox r = l.getBoundingBox();
                right = Math.max(r.x + r.width, right);
                left = Math.min(r.x, left);
                bottom = Math.max(r.y + r.height, bottom);
                top = Math.min(r.y, top);
            }
        }
        b.setFrame(left, top, right - left, bottom - top);
        return b;
    }

    /**
     * The cached bounds can rule out a hit quickly, but only when they are up to date.
     */
    public boolean intersects(Rectangle2D r, boolean l)
    {   if (!isDirty() && bounds != null)
        {   if (!bounds.intersects(r))
                return false;
        }
        if (bends.size() > 0)
            for (ListNode c = bends.firstNode(); c != null; c = c.next())
            {   Bend p = (Bend) c.value();
                if (r.contains(p.getX(), p.getY()))
                    return true;
            }
        Point2D end = getTargetPoint();
        if (r.contains(end))
            return true;
        Point2D a = getSourcePoint();
        if (r.contains(a))
            return true;

        if (l)
            for (int i = labelCount() - 1; i >= 0; i--)
            {   TextShape lb = getLabel(i);
                if (lb.isVisible() && (lb.getText().length() != 0 || lb.getIcon() != null))
                {   NodeBox r2 = lb.getBoundingBox();
                    if (r.intersects(r2.x, r2.y, r2.width, r2.height))
                        return true;
                }
            }

        // Check the segments from the source point through the bends
        // to the target point.
        double x1 = a.getX();
        double y1 = a.getY();
        if (bends.size() > 0)
            for (ListNode c = bends.firstNode(); c != null; c = c.next())
            {   Bend p = (Bend) c.value();
                if (r.intersectsLine(x1, y1, p.getX(), p.getY()))
                    return true;
                x1 = p.getX();
                y1 = p.getY();
            }

        return r.intersectsLine(x1, y1, end.getX(), end.getY());
    }

    /**
       Builds the path between the given points. A self-loop without
       bends first gets a bend placed 10 units above its source shape.
     */
    protected byte buildPath(Point2D start, Point2D end)
    {   boolean inRotate = false;
        if (getEdge().isLoop())
        {   if (bendCount() == 0)
            {   Figure s = getSourceFigure();
                // The first bend of a self-loop goes 10 units above the source shape's full height
                // from the port, which gives the loop room to be drawn.
                addBend(getSourceProvider().getAnchorX(s), getSourceProvider().getAnchorY(s) - 10 - s.getHeight());
                inRotate = true;
            }
            else
               if (bendCount() == 1)
                    inRotate = true;
        }

        if (inRotate)
            return PathHitHelper.buildLoopPath(this, path, start, end);
        else
            if (smoothBends)
                return PathHitHelper.smoothPath(this, path, start, end);
            else
                return PathHitHelper.computeEdgePath(this, path, start, end);
    }

    public void appendPath(PathSink b)
    {   b.append(getPath().getPathIterator(null));
    }

    //
    // Persistence
    //

    public void writeState(ObjectOutputStream out) throws IOException
    {   final byte myVersion = 1;
        out.writeByte(myVersion);
        super.writeState(out);
        out.writeBoolean(smoothBends);
    }

    public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException
    {   byte version = in.readByte();
        switch (version)
        {   case 0 :
                super.readState(in);
                // Version 0 data stored no smoothBends flag, so such shapes are read back with sharp bends.
                smoothBends = false;
                break;
            case 1 :
                super.readState(in);
                smoothBends = in.readBoolean();
                break;
            default : throw new FormatException();
        }
    }

    private boolean smoothBends;
}
