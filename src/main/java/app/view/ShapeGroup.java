/*
 * Holds an ordered list of child figures and at most one active child, and forwards nearly every
 * property, geometry, hit-test, label and painting call to that active child, falling back to the
 * inherited StyledShape behaviour when there is none. The shape type is forwarded only when the
 * active child is itself a StyledShape. setActive re-applies the group's own node so the active
 * child reports the same node as the group. Saving writes the group's own state, then each child's
 * encoded class name and state, then the active child's index. Loading rebuilds the children by
 * reflection and restores the active child from that index.
 */
package app.view;

import app.graph.model.DoublyLinkedList;
import app.graph.model.Node2;
import app.io.FormatException;
import app.io.ShapeCodec;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
   A shape that holds child shapes. Most properties are delegated to
   the active child, or handled by this shape when there is none.
 */
public class ShapeGroup extends StyledShape
{   public ShapeGroup()
    {   children = new ArrayList<>();
        // With no active child a new group acts exactly like a plain StyledShape, since every
        // forwarding method takes its super branch.
        active = null;
    }

    /**
       Copies the given shape; if it is a group, its children are
       copied deeply and the copy of its active child becomes active.
    */
    public ShapeGroup(Figure a)
    {   super(a);
        // super(a) has already copied the styled state; for a source that is not a group, the new
        // group ends up with no children and no active child.
        children = new ArrayList<>();
        if (a instanceof ShapeGroup)
        {   ShapeGroup group = (ShapeGroup) a;
            for (int i = 0; i < group.childCount(); i++)
            {   Figure s = group.childAt(i);
                Figure t = s.copy();
                children.add(t);
                // Identity comparison picks out which copy should become active, so the active
                // position survives the copy; for example, if the second of three children was
                // active, the copy of the second child becomes active.
                if (s == group.getActive())
                    setActive(t);
            }
        }
    }

    /**
       Adds deep copies of the children of the given group.
    */
    private void copyChildren(ShapeGroup group)
    {   for (int i = 0; i < group.childCount(); i++)
        {   Figure s = group.childAt(i);
            Figure t = s.copy();
            children.add(t);
            // setActive runs inside the loop, so the group's node is passed to the new active
            // child as soon as it is chosen.
            if (s == group.getActive())
                setActive(t);
        }
    }

    /**
     * Going through the copying constructor means a group source also gets its children copied,
     * not just its style.
     */
    public Figure createCopy(Figure a) { return new ShapeGroup(a); }

    /**
     * Adding a child never changes which child is active; the list also accepts the same figure
     * more than once.
     */
    public void addChild(Figure a)
    {   children.add(a);
    }

    /**
     * If the removed figure was active, clearing it stops the group from forwarding calls to a
     * figure it no longer holds.
     */
    public void removeChild(Figure a)
    {   children.remove(a);
        if (a == active)
            setActive(null);
    }

    public int childCount() { return children.size(); }

    /**
     * Positions follow ArrayList rules, so a position outside 0 to childCount()-1 throws
     * IndexOutOfBoundsException.
     */
    public Figure childAt(int pos) { return (Figure) children.get(pos); }

    /**
     * The active child is not updated here; it keeps referring to whichever figure it held before
     * the replacement.
     */
    public void setChildAt(int pos, Figure a) { children.set(pos, a); }

    /**
        Return the active child, or null if there is none.
    */
    public Figure getActive() { return active; }

    /**
        Set the active child. Passing this shape or null clears it.
    */
    public void setActive(Figure a)
    {   if (a == this)
            active = null;
        else if (a == null)
            active = null;
        else
            active = a;
        // Calling setNode with the group's current node pushes that node down to the newly active
        // child through the override below; with no active child, only the group's own node is set
        // again.
        setNode(getNode());
    }

    /**
       Sets the node on this shape and on the active child.
    */
    void setNode(Node2 l)
    {   super.setNode(l);
        // Only the active child receives the node; the other children keep whatever node they
        // already had.
        if (active != null)
            active.setNode(l);
    }

    public void setFillColor(Color c)
    {   if (active == null)
            super.setFillColor(c);
        else
            active.setFillColor(c);
    }

    public Color getFillColor()
    {   return active == null ? super.getFillColor() : active.getFillColor();
    }

    public void setBorderColor(Color c)
    {   if (active == null)
            super.setBorderColor(c);
        else
            active.setBorderColor(c);
    }

    public Color getBorderColor()
    {   return active == null ? super.getBorderColor() : active.getBorderColor();
    }

    public void setTextColor(Color c)
    {   if (active == null)
            super.setTextColor(c);
        else
            active.setTextColor(c);
    }

    public Color getTextColor()
    {   return active == null ? super.getTextColor() : active.getTextColor();
    }

    public void setStrokeStyle(StrokeStyle s)
    {   if (active == null)
            super.setStrokeStyle(s);
        else
            active.setStrokeStyle(s);
    }

    public StrokeStyle getStrokeStyle()
    {   return active == null ? super.getStrokeStyle() : active.getStrokeStyle();
    }

    public void setLocked(boolean b)
    {   if (active == null)
            super.setLocked(b);
        else
            active.setLocked(b);
    }

    public boolean isLocked()
    {   return active == null ? super.isLocked() : active.isLocked();
    }

    /**
     * Any active child that is not a StyledShape, and the case with no active child, both leave
     * the group's own shape type in use.
     */
    public void setShapeType(byte l)
    {   if (active instanceof StyledShape)
            ((StyledShape) active).setShapeType(l);
        else
            super.setShapeType(l);
    }

    public byte getShapeType()
    {   if (active instanceof StyledShape)
            return ((StyledShape) active).getShapeType();
        else
            return super.getShapeType();
    }

    public void setText(String s)
    {   if (active == null)
            super.setText(s);
        else
            active.setText(s);
    }

    public String getText()
    {   return active == null ? super.getText() : active.getText();
    }

    /**
     * While a child is active, every label method works on that child's labels, so the group's own
     * labels are neither read nor changed.
     */
    public NodeLabel createLabel()
    {   return active == null ? super.createLabel() : active.createLabel();
    }

    public void setLabel(NodeLabel lb)
    {   if (active == null)
            super.setLabel(lb);
        else
            active.setLabel(lb);
    }

    public void addLabel(NodeLabel lb)
    {   if (active == null)
            super.addLabel(lb);
        else
            active.addLabel(lb);
    }

    public void removeLabel(NodeLabel lb)
    {   if (active == null)
            super.removeLabel(lb);
        else
            active.removeLabel(lb);
    }

    public NodeLabel getLabel()
    {   return active == null ? super.getLabel() : active.getLabel();
    }

    public NodeLabel getLabelAt(int pos)
    {   return active == null ? super.getLabelAt(pos) : active.getLabelAt(pos);
    }

    public int getLabelCount()
    {   return active == null ? super.getLabelCount() : active.getLabelCount();
    }

    /**
     * Position and size queries report the active child's geometry, so the group's own stored
     * bounds show again only after the active child is cleared.
     */
    public double getCenterX()
    {   return active == null ? super.getCenterX() : active.getCenterX();
    }

    public double getCenterY()
    {   return active == null ? super.getCenterY() : active.getCenterY();
    }

    public void setCenter(double x, double y)
    {   if (active == null)
            super.setCenter(x, y);
        else
            active.setCenter(x, y);
    }

    public void setCenterX(double x)
    {   if (active == null)
            super.setCenterX(x);
        else
            active.setCenterX(x);
    }

    public void setCenterY(double y)
    {   if (active == null)
            super.setCenterY(y);
        else
            active.setCenterY(y);
    }

    public double getX()
    {   return active == null ? super.getX() : active.getX();
    }

    public double getY()
    {   return active == null ? super.getY() : active.getY();
    }

    public void setPosition(double x, double y)
    {   if (active == null)
            super.setPosition(x, y);
        else
            active.setPosition(x, y);
    }

    public void setX(double x)
    {   if (active == null)
            super.setX(x);
        else
            active.setX(x);
    }

    public void setY(double y)
    {   if (active == null)
            super.setY(y);
        else
            active.setY(y);
    }

    /**
     * Moving and resizing act on the active child alone; the other children and the group's own
     * frame stay where they are.
     */
    public void translate(double dx, double dy)
    {   if (active == null)
            super.translate(dx, dy);
        else
            active.translate(dx, dy);
    }

    public double getWidth()
    {   return active == null ? super.getWidth() : active.getWidth();
    }

    public double getHeight()
    {   return active == null ? super.getHeight() : active.getHeight();
    }

    public void setBounds(double x, double y, double w, double h)
    {   if (active == null)
            super.setBounds(x, y, w, h);
        else
            active.setBounds(x, y, w, h);
    }

    public void setBoundsFrom(Rectangle2D r)
    {   if (active == null)
            super.setBoundsFrom(r);
        else
            active.setBoundsFrom(r);
    }

    public void setSize(double w, double h)
    {   if (active == null)
            super.setSize(w, h);
        else
            active.setSize(w, h);
    }

    public void setWidth(double w)
    {   if (active == null)
            super.setWidth(w);
        else
            active.setWidth(w);
    }

    public void setHeight(double h)
    {   if (active == null)
            super.setHeight(h);
        else
            active.setHeight(h);
    }

    public void setVisible(boolean b)
    {   if (active == null)
            super.setVisible(b);
        else
            active.setVisible(b);
    }

    public boolean isVisible()
    {   return active == null ? super.isVisible() : active.isVisible();
    }

    public void setLayer(byte l)
    {   if (active == null)
            super.setLayer(l);
        else
            active.setLayer(l);
    }

    public byte getLayer()
    {   return active == null ? super.getLayer() : active.getLayer();
    }

    public void setLayerDeep(byte l, boolean copy)
    {   if (active == null)
            super.setLayerDeep(l, copy);
        else
            active.setLayerDeep(l, copy);
    }

    /**
     * Selection state belongs to the active child while one is set, so clearing the active child
     * can change what isSelected reports.
     */
    public void setSelected(boolean b)
    {   if (active == null)
            super.setSelected(b);
        else
            active.setSelected(b);
    }

    public boolean isSelected()
    {   return active == null ? super.isSelected() : active.isSelected();
    }

    public Rectangle2D.Double getBounds()
    {   return active == null ? super.getBounds() : active.getBounds();
    }

    public byte getHandleAt(double x, double y)
    {   return active == null ? super.getHandleAt(x, y) : active.getHandleAt(x, y);
    }

    public boolean computeBorderPoint(double x1, double y1, double x2, double y2, Point2D p)
    {   return active == null ? super.computeBorderPoint(x1, y1, x2, y2, p) : active.computeBorderPoint(x1, y1, x2, y2, p);
    }

    public boolean findBoundaryPoint(double x1, double y1, double x2, double y2, Point2D p)
    {   return active == null ? super.findBoundaryPoint(x1, y1, x2, y2, p) : active.findBoundaryPoint(x1, y1, x2, y2, p);
    }

    public void growBoundsIfLayer(Rectangle2D r, byte l)
    {   if (active == null)
            super.growBoundsIfLayer(r, l);
        else
            active.growBoundsIfLayer(r, l);
    }

    public void growBounds(Rectangle2D r)
    {   if (active == null)
            super.growBounds(r);
        else
            active.growBounds(r);
    }

    /**
     * Hit tests consult only the active child, so the other children cannot be hit through the
     * group.
     */
    public boolean intersects(double x, double y, double w, double h)
    {   return active == null ? super.intersects(x, y, w, h) : active.intersects(x, y, w, h);
    }

    public boolean containsPoint(double x, double y)
    {   return active == null ? super.containsPoint(x, y) : active.containsPoint(x, y);
    }

    public boolean isCenterInside(double x, double y, double w, double h)
    {   return active == null ? super.isCenterInside(x, y, w, h) : active.isCenterInside(x, y, w, h);
    }

    public DoublyLinkedList getPortCandidates(double threshold)
    {   return active == null ? super.getPortCandidates(threshold) : active.getPortCandidates(threshold);
    }

    /**
     * Only the active child is drawn; the other children are not painted by any of the painting
     * methods here.
     */
    protected void paintContent(Graphics2D g)
    {   if (active == null)
            super.paintContent(g);
        else
            active.paintContent(g);
    }

    public void paintHandles(Graphics2D g)
    {   if (active == null)
            super.paintHandles(g);
        else
            active.paintHandles(g);
    }

    public void paintIfLayer(Graphics2D g, byte a)
    {   if (active == null)
            super.paintIfLayer(g, a);
        else
            active.paintIfLayer(g, a);
    }

    public void paintBoxIfLayer(Graphics2D g, byte a)
    {   if (active == null)
            super.paintBoxIfLayer(g, a);
        else
            active.paintBoxIfLayer(g, a);
    }

    public void paintBox(Graphics2D g)
    {   if (active == null)
            super.paintBox(g);
        else
            active.paintBox(g);
    }

    public void paintPreservingState(Graphics2D g)
    {   if (active == null)
            super.paintPreservingState(g);
        else
            active.paintPreservingState(g);
    }

    public void paintLabels(Graphics2D g)
    {   if (active == null)
            super.paintLabels(g);
        else
            active.paintLabels(g);
    }

    /**
     * Edge notifications go through the active child when one is set, rather than through the
     * group itself.
     */
    public void notifyEdges()
    {   if (active == null)
            super.notifyEdges();
        else
            active.notifyEdges();
    }

    public void writeState(ObjectOutputStream out) throws IOException
    {   final byte myVersion = 0;
        // The version byte comes first so readState can reject an unknown layout before reading
        // anything else.
        out.writeByte(myVersion);
        super.writeState(out);

        // The count is written ahead of the children so the reader knows how many name and state
        // pairs follow.
        out.writeInt(children.size());
        int a = -1;
        for (int i = 0; i < children.size(); i++)
        {   Figure c = (Figure) children.get(i);
            // Each child is stored as its encoded class name followed directly by its own state,
            // and readState reads them back in exactly this order.
            String name = ShapeCodec.encodeClassName(c.getClass().getName());
            out.writeObject(name);
            c.writeState(out);
            // The active child is saved by its index. With no active child, index -1 is written, so
            // after reading no child becomes active.
            if (c == active)
                a = i;
        }
        out.writeInt(a);
    }

    public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException
    {   final byte myVersion = 0;
        byte version = in.readByte();
        switch (version)
        {   case 0 : break;
            // Any version other than 0 stops loading with a FormatException that carries both the
            // expected and the found version.
            default : throw new FormatException(myVersion, version);
        }
        super.readState(in);

        int c = in.readInt();
        for (int i = 0; i < c; i++)
        {   try
            {   String name = (String) in.readObject();
                name = ShapeCodec.decodeClassName(name);
                // Passing false loads the class without initializing it at this point, using the
                // loader that loaded ShapeGroup.
                Class<?> cls = Class.forName(name, false, ShapeGroup.class.getClassLoader());
                // The type check runs before instantiation, so a stored name that is not a Figure
                // class is turned into an IOException.
                if (!Figure.class.isAssignableFrom(cls))
                    throw new IOException("Not a shape class: " + name);
                // This needs an accessible no-argument constructor; when creation fails, the
                // exceptions below are rethrown as IOException with only their message kept.
                Figure child = (Figure) cls.newInstance();
                // The child holds the group's node only while it reads its own state, and the node
                // is cleared afterwards; setActive at the end gives the node back to the active
                // child.
                child.setNode(getNode());
                child.readState(in);
                child.setNode(null);
                addChild(child);
            }
            catch (InstantiationException e) { throw new IOException(e.getMessage()); }
            catch (IllegalAccessException e) { throw new IOException(e.getMessage()); }
        }
        // An index outside the child range, including the -1 written for no active child, leaves
        // no child active; for example, with three children, 2 activates the third child, while 3
        // or -1 clears the active child.
        int a = in.readInt();
        // an empty group has no child to make active
        setActive(a >= 0 && a < childCount() ? childAt(a) : null);
    }

    /**
     * This is a raw list, so elements are cast to Figure when read; its order is both the save
     * order and the index space used for the active child.
     */
    private List children = new ArrayList();
    /**
     * setActive accepts any figure other than this group and does not check that it is one of the
     * children.
     */
    private Figure active;
}
