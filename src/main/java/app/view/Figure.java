/*
 * Holds the box geometry, colors, stroke, labels, visibility, layer and selection state of a
 * node's drawn figure. The shape drawing and copying are left to subclasses through paintContent
 * and createCopy. Every geometry setter updates posX/posY/width/height (the top-left corner plus
 * size), then calls notifyEdges and onGeometryChanged, so attached edges recompute their shapes
 * and subclasses can react. Hit testing, border clipping and port candidate generation all work on
 * that same box, mostly through containsPoint. Once setNode attaches the figure, it reaches its
 * graph for repaints, selection events and edge layers, and writeState/readState store the fields
 * in a versioned stream layout.
 */
package app.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import app.geom.Point3;
import app.graph.model.DoublyLinkedList;
import app.io.FormatException;

/**
 * 图形-形象元素
 */
public abstract class Figure implements app.graph.layout.Bounds
{
    /**
     * Initial value of flags, assigned by initDefaults; no method here tests this bit.
     */
    private static final int FLAG_DEFAULT = 0x0002;
    /**
     * Set while the figure is hidden; isVisible reports true exactly when this bit is clear.
     */
    private static final int FLAG_HIDDEN = 0x0004;

    private static final Color defaultFillColor = new Color(0xcc, 0xcc, 0xff);
    /**
     * Handle codes returned by getHandleAt, one per compass point of the selection frame that
     * paintHandles draws.
     */
    public final static byte HANDLE_NW = 0;
    public final static byte HANDLE_N = 1;
    public final static byte HANDLE_NE = 2;
    public final static byte HANDLE_SW = 3;
    public final static byte HANDLE_S = 4;
    public final static byte HANDLE_SE = 5;
    public final static byte HANDLE_W = 6;
    public final static byte HANDLE_E = 7;
    /**
    * Constant indicating that no handle was hit during a call to getHandleAt().
    */
    public final static byte HANDLE_NONE = 8;

    private Color textColor;
    /**
     * May be null; paintBox then leaves an unselected box unfilled, and a null border color
     * likewise skips the outline.
     */
    private Color fillColor;
    private Color borderColor;
    private StrokeStyle strokeStyle;
    private boolean locked;
    /**
     * Labels in order, where index 0 is the main label used by getLabel, getText and setText;
     * those calls need at least one label, since get(0) on an empty list throws.
     */
    private java.util.ArrayList labels;
    private boolean selected;
    /**
     * Bit set holding the visibility flag; initDefaults overwrites it completely.
     */
    private int flags;
    /**
     * Drawing layer; paintIfLayer, paintBoxIfLayer and growBoundsIfLayer act only when their layer
     * argument equals it.
     */
    private byte layer;

    /**
     * Static, so the handle and selection colors are shared by every figure and changed for all at
     * once by the static setters.
     */
    private static Color handleColor = Color.lightGray;
    private static Color selectedColor = Color.gray;
    /**
     * Top-left corner of the box; centers are derived as posX + width / 2 and posY + height / 2.
     */
    protected double posX;
    protected double posY;
    protected double width;
    protected double height;
    
    /**
     * Owning node, assigned only through setNode; while it is null, notifyEdges and syncViewBounds
     * do nothing and getView returns null.
     */
    app.graph.model.Node2 node;

    //S 构造器

        public Figure() {
            this(0d, 0d, "");
        }
        public Figure(double x, double y) {
            this(x, y, "");
        }
        /**
         * Centers a 30×30 box on (x, y): Figure(100, 100) gives posX = posY = 85. The text goes
         * into a label made by the overridable createLabel, which becomes label 0.
         */
        public Figure(double x, double y, String text) {
            fillColor = defaultFillColor;
            locked = false;
            strokeStyle = StrokeStyle.SOLID_1;
            borderColor = Color.black;
            width = 30d;
            height = 30d;
            posX = x - width / 2d;
            posY = y - height / 2d;
            labels = new java.util.ArrayList(1);
            NodeLabel label = createLabel();
            label.setLabelText (text);
            setLabel (label);
            // Runs last so flags start at FLAG_DEFAULT and layer at 0.
            initDefaults();
        }
        public Figure(Figure r)
        {
            // copy()
            fillColor = r.fillColor;
            textColor = r.textColor;
            locked = r.locked;
            borderColor = r.borderColor;
            width = r.width;
            height = r.height;
            posX = r.posX;
            posY = r.posY;
            strokeStyle = r.strokeStyle;
            // flags is reset by initDefaults below, so only the second setVisible call after it
            // actually keeps the source's visibility.
            setVisible (r.isVisible());
            int lc = r.getLabelCount();
            labels = new java.util.ArrayList(lc);
            // Each label is cloned, so the copy does not share label objects, and addLabel makes
            // this figure their owner; node is not copied, so the copy starts detached.
            for (int i = 0; i < lc; i++)
                addLabel ((NodeLabel) r.getLabelAt (i).clone());
            selected = r.isSelected();
            initDefaults();
            setVisible (r.isVisible());
            layer = r.layer;
        }

    //E 构造器

    public Figure copy() {
        // Delegates to the subclass's createCopy, passing this figure as the source.
        return createCopy(this);
    }

    public abstract Figure createCopy(Figure realizer);
    
    public app.graph.model.Node2 getNode() { return node; }

    public void setFillColor(Color c) { fillColor = c; }
    public Color getFillColor() { return fillColor; }
    public void setTextColor(Color c) { textColor = c; }
    public Color getTextColor() { return textColor; }
    public void setBorderColor(Color c) { borderColor = c; }
    public Color getBorderColor() { return borderColor; }
    public void setStrokeStyle(StrokeStyle a) { strokeStyle = a; }
    public StrokeStyle getStrokeStyle() { return strokeStyle; }
    public void setLocked(boolean l) { locked = l; }
    public boolean isLocked() { return locked; }
    public void setText(String text) { (getLabel()).setLabelText(text); }
    
    /**
     * Asks the graph to repaint the figure's current bounds, only when the figure belongs to a
     * node whose graph is a RealizedGraph.
     */
    public void syncViewBounds() {
        // 刷新view中区域
        app.graph.model.Node2 gp = getNode();
        if (gp != null) {
            app.graph.model.Graph2 g = gp.getGraph();
            if (g instanceof RealizedGraph) {
                java.awt.geom.Rectangle2D.Double upd = getBounds();
                ((RealizedGraph)g).repaintViewsRegion(
                upd.getX(),
                upd.getY(), 
                upd.getWidth(), 
                upd.getHeight());
            }
        }
    }
    
    public String getText() { return (getLabel()).getText(); }

    public NodeLabel createLabel() { return new NodeLabel(); }

    /**
     * Replaces label 0, or adds it when the list is empty; in both cases the label's owner becomes
     * this figure.
     */
    public void setLabel(NodeLabel label) { 
        if (labels.size() == 0)
            labels.add(label);
        else
            labels.set(0, label);
        label.setOwner(this);
    }
    public void addLabel(NodeLabel label) {
        labels.add(label);
        label.setOwner(this);
    }
    /**
     * The removed label keeps its owner; removing label 0 makes the next label the main one.
     */
    public void removeLabel(NodeLabel label) {
        labels.remove(label);
    }
    public NodeLabel getLabel() {
        return (NodeLabel) labels.get(0);
    }
    public NodeLabel getLabelAt(int idx) {
        return (NodeLabel) labels.get(idx);
    }
    public int getLabelCount() {
        return labels.size();
    }
    
    //E base.graph.

    //S group.bounds.


        //S group.bounds.center.

                public double getCenterX() { return posX + width / 2d; }        
                public double getCenterY() { return posY + height / 2d; }          
                /**
                 * Keeps the size and moves the corner so the center is (x, y); unlike setPosition
                 * it notifies even when the center does not change.
                 */
                public void setCenter(double x, double y) {
                    posX = x - width / 2d;
                    posY = y - height / 2d;
                    notifyEdges();
                    onGeometryChanged();
                }
                /**
                 * Goes through setCenter, so a change on one axis still notifies edges and the
                 * geometry hook.
                 */
                public void setCenterX(double x) { 
                    setCenter(x, getCenterY());
                }
                public void setCenterY(double y) {
                    setCenter(getCenterX(), y);
                }
        //E group.bounds.center.

        //S group.bounds.position.

                public double getX() { return posX; }
                public double getY() { return posY; }
                
                public void setPosition(double x, double y) {
                    // Returns early when the corner is unchanged, so repeated calls with equal
                    // values cause no edge invalidation.
                    if (posX == x && posY == y) {
                        return;
                    }
                    else
                        {
                        posX = x; posY = y;
                        notifyEdges();
                        onGeometryChanged();
                        }
                }
                public void setX(double x) { setPosition(x, posY); }
                public void setY(double y) { setPosition(posX, y); }                
                /**
                 * Notifies edges and the hook even for a zero offset.
                 */
                public void translate (double dx, double dy) {
                    posX += dx;
                    posY += dy;
                    notifyEdges();
                    onGeometryChanged();
                }
        //E group.bounds.position.

        //S group.bounds.size.

                public double getWidth() { return width; }        
                public double getHeight() { return height; }  
                
                // size then position.
                public void setBounds (double x, double y, double width, double height) {
                     // setSize shifts the corner to keep the center, so the position must be set
                     // second for the final top-left corner to be exactly (x, y).
                     setSize (width, height);
                     setPosition (x, y);
                 }
                 
                 public void setBoundsFrom (Rectangle2D rect) {
                    setSize (rect.getWidth(), rect.getHeight());
                    setPosition (rect.getX(), rect.getY());
                 }

                // keep the center position
                public void setSize (double w, double h) {
                    // keep center...
                    double dx = (width - w) / 2d;
                    // Half the size change is added to the corner so the center stays fixed:
                    // widening from 30 to 50 gives dx = -10, moving posX 10 units left.
                    double dy = (height - h) / 2d;
                    posX += dx;
                    posY += dy;
                     width = w; height = h;
                    // Every label is invalidated after the size changes, then attached edges and
                    // the hook are notified.
                    for (int i = 0; i < labels.size(); i++)
                        getLabelAt(i).invalidateLabel();
                    notifyEdges();
                    onGeometryChanged();
                }
                
                /**
                 * Hook called after each change made by setCenter, setPosition, translate and
                 * setSize; empty by default.
                 */
                protected void onGeometryChanged() {
                }
                
                public void setWidth(double w) { setSize (w, height); }
                public void setHeight(double h) { setSize (width, h); }

        //E group.bounds.size.

    //E group.bounds.

    //S group.states.

        public void setVisible(boolean v) {
            // Only the FLAG_HIDDEN bit is touched; other bits in flags are left as they are.
            if (!v)
                flags |= FLAG_HIDDEN;
            else
                flags &= ~FLAG_HIDDEN;
        }
        public boolean isVisible() {
            return (flags & FLAG_HIDDEN) == 0;
        }
        public void setLayer(byte l) {
            layer = l;
        }
        public byte getLayer() {
            return layer;
        }
        /**
         * With deep set and a node present, every edge at the node is also moved to layer l
         * through the graph's edge realizers; the node's graph must be a RealizedGraph or the cast
         * throws.
         */
        public void setLayerDeep(byte l, boolean deep) {
	if (deep && getNode() != null) {
	    RealizedGraph g = (RealizedGraph) getNode().getGraph();
	    app.graph.model.EdgeCursor ec = getNode().edges();
	    while (ec.ok()) {
		g.getEdgeRealizer(ec.edge()).setLayer(l);
		ec.next();
	    }
        }
        setLayer(l);
        }
        /**
         * Fires a change event with the node only when the state really changes and the figure is
         * attached.
         */
        public void setSelected(boolean s) {
            if (s != selected) {
                selected = s;
                RealizedGraph gp = getView();
                if (gp != null)
                    (gp).fireUserObjectChanged((Object) getNode());
            }
        }
        public boolean isSelected() { return selected; }

        public static void setHandleColor(Color c) { handleColor = c; }
        public static Color getHandleColor() { return handleColor; }
        public static void setSelectedColor(Color c) { selectedColor = c; }
        public static Color getSelectedColor() { return selectedColor; }
        
        
        // group.states

    //E group.states.

    
    //S group.hittest.
    
            // 返回矩形
            // note: return new Rectangle2D.Double !!!
            public Rectangle2D.Double getBounds() 
            {
                return new Rectangle2D.Double (posX, posY, width, height);
            }
            /**
             * Only a selected figure has handles. The hit zone is a ring reaching 6 units left/up
             * and 7 units right/down, matching the 5×5 squares of paintHandles. Points inside the
             * box never hit a handle.
             */
            public byte getHandleAt(double x, double y) {
                if (!isSelected())
                    return HANDLE_NONE;
                if (x < posX - 6d || x > posX + width + 7d || y < posY - 6d || y > posY + height + 7d)
                    return HANDLE_NONE;
                if (x >= posX && x <= posX + width && y >= posY && y <= posY + height)
                    return HANDLE_NONE;
                // For box (0, 0, 30, 30): (33, 16) has x > 30 and y in [12, 18), giving HANDLE_E;
                // (33, -3) gives HANDLE_NE; (33, 25) is beside the box but outside the middle band
                // and gives HANDLE_NONE.
                if (x > posX + width) 
                    {
                    if (y < posY) 
                        return HANDLE_NE;
                    else 
                    if (y > posY + height) 
                        return HANDLE_SE;
                    else 
                    if (y >= posY + height / 2d - 3d && y < posY + height / 2d + 3d) 
                        return HANDLE_E;
                    }
                else 
                if (x < posX) 
                    {
                    if (y < posY) 
                        return HANDLE_NW;
                    else 
                    if (y > posY + height) 
                        return HANDLE_SW;
                    else 
                    if (y >= posY + height / 2d - 3d && y < posY + height / 2d + 3d) 
                        return HANDLE_W;
                    }
                else 
                if (x > posX + width / 2d - 3d && x < posX + width / 2d + 3d) {
                    if (y > posY + height) 
                        return HANDLE_S;
                    else 
                    if (y < posY) 
                        return HANDLE_N;
                    }
                return HANDLE_NONE;
            }

            /**
             * Intersects the ray from the center toward (qx, qy) with the box outline and writes
             * the result into p. Returns false without touching p unless (px, py) equals the
             * center exactly; a box under 1e-6 wide or high yields the center itself.
             */
            public boolean computeBorderPoint (double px, double py, double qx, double qy, Point2D p) {
                // start must be the center
                if (getCenterX() != px || getCenterY() != py) 
                    return false; 

                double dx = qx - getCenterX();
                double dy = qy - getCenterY();
                if (height < 1.0E-6 || width < 1.0E-6) 
                    {
                    p.setLocation(getCenterX(), getCenterY());
                    return true;
                    }
                // dfdy is where the ray meets the top or bottom edge; within half the width, that
                // edge is used, otherwise a side edge. For a 40×20 box centered at (50, 50): q =
                // (55, 70) gives dfdy = 2.5 and point (52.5, 60); q = (90, 60) gives dfdy = 40 ≥
                // 20, then dfdx = 5 and point (70, 55). With dy = 0 and dx ≠ 0, dfdy is infinite,
                // so the side branch is taken.
                double sy = dy > 0d ? 1d : -1d;
                double dfdy = height / 2d * dx / (sy * dy);
                if (Math.abs(dfdy) < width / 2d) 
                    {
                    p.setLocation (getCenterX() + dfdy, 
                    getCenterY() + sy * (height / 2d));
                    } 
                else 
                    {
                    double sx = dx > 0d ? 1d : -1d;
                    double dfdx = width / 2d * (sy * (sy * dy)) / (sx * dx);
                    p.setLocation (getCenterX() + sx * (width / 2d), 
                    getCenterY() + dfdx);
                    }
                return true;
            }
            
            // 保证找到了p
            public boolean findBoundaryPoint (
                    double p1X,
                    double p1Y,
                    double p2X,
                    double p2Y,
                    Point2D p) {
                // Both ends inside returns p2; both outside returns p1. Only when the ends lie on
                // different sides does the bisection below run. It always returns true.
                if (containsPoint(p1X, p1Y)) {
                    if (containsPoint(p2X, p2Y)) {
                        p.setLocation (p2X, p2Y);
                        return true;
                    }
                } else if (!containsPoint(p2X, p2Y)) {
                    p.setLocation (p1X, p1Y);
                    return true;
                }
                double h = Math.sqrt((p2X - p1X) * (p2X - p1X) + (p2Y - p1Y) * (p2Y - p1Y));
                // A NaN or infinite length, such as from infinite coordinates, ends the search at
                // p1.
                if (Double.isNaN(h) || Double.isInfinite(h)) 
                    {
                    p.setLocation (p1X, p1Y);
                    return true;
                    }
                // Bisection starting at the midpoint: each pass halves the step, moves toward p2
                // while inside and back toward p1 while outside, and stops once h is at most 0.1.
                // A segment 1.6 long takes four passes (h = 0.8, 0.4, 0.2, 0.1).
                double dx = (p2X - p1X) / 2d;
                double dy = (p2Y - p1Y) / 2d;
                double x = p1X + dx;
                double y = p1Y + dy;
                while (h > 0.1)
                    {
                    h /= 2d;
                    dx /= 2d;
                    dy /= 2d;
                    if (containsPoint(x, y))           
                        {
                        x += dx;
                        y += dy;
                        } 
                    else                               
                        {
                        x -= dx;
                        y -= dy;
                        }
                }
                p.setLocation(x, y);
                return true;
            }

            /**
             * Lets a caller collect bounds for one layer at a time.
             */
            public void growBoundsIfLayer(Rectangle2D b, byte l) {
                if (l == getLayer())
                    growBounds(b);
            }

            /**
             * A rectangle with width ≤ 0 counts as empty and is replaced by this box, otherwise it
             * becomes the union: box (0, 0, 30, 30) grown into (20, 20, 40, 10) gives (0, 0, 60,
             * 30). Labels then add their own extents.
             */
            public void growBounds(Rectangle2D b) {
                if (b.getWidth() <= 0d)
                    (b).setFrame(posX, posY, width, height);
                else {
                    double x0 = Math.min(posX, b.getX());
                    double x1 = Math.max(posX + width, b.getX() + b.getWidth());
                    double y0 = Math.min(posY, b.getY());
                    double y1 = Math.max(posY + height, b.getY() + b.getHeight());
                    (b).setFrame(x0, y0, x1 - x0, y1 - y0);
                }
                for (int i = labels.size() - 1; i >= 0; i--)
                    ((NodeLabel) labels.get(i)).addToBounds(b);
            }

            /**
             * Edges are inclusive, so a rectangle that only touches the box counts as
             * intersecting.
             */
            public boolean intersects(double rx, double ry, double rw, double rh) {
                return rx + rw >= posX && rx <= posX + width && ry + rh >= posY && ry <= posY + height;
            }

            public boolean containsPoint(double x, double y) {
                return x >= posX && x <= posX + width && y >= posY && y <= posY + height;
            }

            /**
             * True when the center lies in the rectangle, border included; the non-short-circuit |
             * evaluates all four tests.
             */
            public boolean isCenterInside(double x, double y, double w, double h) {
                return !(getCenterX() > x + w 
                        | getCenterX() < x 
                        | getCenterY() > y + h 
                        | getCenterY() < y);
            }
            
    //E group.hittest.

    public DoublyLinkedList getPortCandidates (double prange) {
        // Column positions are the center minus the largest multiple of prange within half the
        // width, stepping by prange. Width 30 and prange 4 give 15 / 4 → 3, so columns run from
        // center − 12 to center + 12. prange must be positive for the loops to advance.
        double rx = getCenterX() - (int) (getWidth() / 2d / prange) * prange;
        double ry = getCenterY() - (int) (getHeight() / 2d / prange) * prange;
        DoublyLinkedList points = new DoublyLinkedList();
        Point2D p = new Point2D.Double();
        // Vertical scan step is a tenth of the height, and samples start 1 unit inside the top
        // edge.
        double stx = getHeight()/10;
        while (rx < posX + width) {
            double sty = getY() + 1;
            // The first sample from the top that containsPoint accepts is bisected toward a point
            // one step above it, giving the top boundary for this column; the scan from the bottom
            // gives the bottom one.
            while (sty < getY() + getHeight()) {
                if (containsPoint (rx, sty)) {
                    findBoundaryPoint(rx, sty, rx, sty - stx, p);
                    points.add (new Point3 (p.getX(), p.getY()));
                    break;
                }
                sty += stx;
            }
            sty = (getY() + getHeight()) - 1;
            while (sty > getY()) {
                if (containsPoint (rx, sty)) {
                    findBoundaryPoint(rx, sty, rx, sty + stx, p);
                    points.add (new Point3 (p.getX(), p.getY()));
                    break;
                }
                sty -= stx;
            }
            rx += prange;
        }
        // Rows are scanned the same way for left and right boundary points. The center is appended
        // last, so the list is never empty.
        while (ry < posY + height) {
            double stw = getWidth()/10;
            double rrx = getX() + 1;
            while (rrx < getX() + getWidth()) {
                if (containsPoint (rrx, ry)) {
                    findBoundaryPoint(rrx, ry, rrx - stw, ry, p);
                    points.add (new Point3 (p.getX(), p.getY()));
                    break;
                }
                rrx += stw;
            }
            rrx = (getX() + getWidth()) - 1;
            while (rrx > getX()) {
                if (containsPoint (rrx, ry)) {
                    findBoundaryPoint(rrx, ry, rrx + 10, ry, p);
                    points.add (new Point3 (p.getX(), p.getY()));
                    break;
                }
                rrx -= stw;
            }
            ry += prange;
        }
        points.add(new Point3(getCenterX(), getCenterY()));
        return points;
    }
    
    protected abstract void paintContent(Graphics2D gfx);
    
    /**
     * Draws eight 5×5 squares just outside the box in the handle color, in the order NW, W, SW, S,
     * N, NE, E, SE, changing one coordinate between fills. The scratch rectangle from
     * SharedScratch is overwritten.
     */
    public void paintHandles(Graphics2D gfx) {
        gfx.setColor(handleColor);
        double hlfw = width / 2d;
        double hlfh = height / 2d;
        Rectangle2D.Double sq = SharedScratch.get().rect;
        sq.height = 5d;
        sq.width = 5d;
        sq.x = posX - 6d;
        sq.y = posY - 6d;
        gfx.fill (sq);
        sq.y = posY + hlfh - 2d;
        gfx.fill (sq);
        sq.y = posY + height + 2d;
        gfx.fill (sq);
        sq.x = posX + hlfw - 2d;
        gfx.fill (sq);
        sq.y = posY - 6d;
        gfx.fill (sq);
        sq.x = posX + width + 2d;
        gfx.fill (sq);
        sq.y = posY + hlfh - 2d;
        gfx.fill (sq);
        sq.y = posY + height + 2d;
        gfx.fill (sq);
    }

    /**
     * Saves and restores graphics state via paintPreservingState, only for figures on layer l.
     */
    public void paintIfLayer(Graphics2D gfx, byte l) {
        if (l == getLayer())
            paintPreservingState(gfx);
    }

    public void paintBoxIfLayer(Graphics2D gfx, byte l) {
        if (l == getLayer())
            paintBox(gfx);
    }

    /**
     * Draws the plain box with coordinates truncated to int: the selection color replaces the fill
     * color, and the border follows when borderColor is non-null. Hidden or zero-width figures
     * draw nothing.
     */
    public void paintBox(Graphics2D gfx) {
        if (width <= 0d || !isVisible()) return;
        if (isSelected()) {
        gfx.setColor(selectedColor);
        gfx.fillRect((int) posX, (int) posY, (int) width, (int) height);
        } 
        else 
        if (fillColor != null) {
        gfx.setColor(fillColor);
        gfx.fillRect((int) posX, (int) posY, (int) width, (int) height);
        }
        if (borderColor != null) {
        gfx.setColor(borderColor);
        gfx.drawRect((int) posX, (int) posY, (int) width, (int) height);
        }
    }

    /**
     * Saves the graphics color and stroke around the subclass's paintContent so its changes do not
     * carry over to later drawing.
     */
    public void paintPreservingState(Graphics2D gfx) {
        if (width <= 0d || !isVisible()) return;
        Color color = gfx.getColor();
        Stroke stroke = gfx.getStroke();
        paintContent(gfx);
        gfx.setColor(color);
        gfx.setStroke(stroke);
    }

    /**
     * Paints labels in list order, so later labels are drawn on top.
     */
    public void paintLabels(Graphics2D gfx) {
        for (int i = 0; i < labels.size(); i++)
            getLabelAt(i).paint(gfx);
    }

    /**
     * Invalidates the shape of every incoming and outgoing edge of the node so edge paths are
     * recomputed against the new box. Each edge is cast to RealizedEdge, and edges without a shape
     * are skipped.
     */
    public void notifyEdges() {
        if (node == null)
            return;
        for (app.graph.model.Edge2 h = node.firstInEdge(); h != null; h = h.nextInEdge()) {
         ShapeBase r = ((RealizedEdge) h).shape;
         if (r != null)
          r.invalidate();
        }
        for (app.graph.model.Edge2 h = node.firstOutEdge(); h != null; h = h.nextOutEdge()) {
         ShapeBase r = ((RealizedEdge) h).shape;
         if (r != null)
          r.invalidate();
        }
    }
    
    //S group.state

        public void writeState(ObjectOutputStream out)
            throws IOException {
            // Layout 4: label count and labels, fill, border and text colors, size then position
            // as floats (double precision is lost), locked flag, stroke style and visibility.
            // readState reads these in the same order.
            out.writeByte(0x04);
            out.writeInt(getLabelCount());
            for (int i = 0; i < getLabelCount(); i++)
                getLabelAt(i).writeExternal(out);
            out.writeObject(fillColor);
            out.writeObject(borderColor);
            out.writeObject(textColor);
            out.writeFloat((float) width);
            out.writeFloat((float) height);
            out.writeFloat((float) posX);
            out.writeFloat((float) posY);
            out.writeBoolean(locked);
            StrokeStyle.writeStyle(out, strokeStyle);
            out.writeBoolean(isVisible());
        }

        public void readState(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
            // Runs first, so layer returns to 0 and layouts without a visibility field load as
            // visible.
            initDefaults();
            // The leading byte picks the layout: 0 has one label and no text color, 1 adds the
            // text color, 2 stores a label count, 3 reads the stroke with readStyle instead of two
            // bytes, and 4 adds visibility. Any other byte throws FormatException.
            switch (in.readByte()) {
                case 0x00:
                labels = new java.util.ArrayList(1);
                NodeLabel label = createLabel();
                label.readExternal(in);
                setLabel(label);
                fillColor = (Color) in.readObject();
                borderColor = (Color) in.readObject();
                // Arguments are evaluated left to right, so width is read before height and x
                // before y; calling setSize before setPosition leaves the stored corner exact.
                setSize(in.readFloat(), in.readFloat());
                setPosition(in.readFloat(), in.readFloat());
                locked = in.readBoolean();
                strokeStyle = StrokeStyle.getStandard(in.readByte(), in.readByte());
                break;

                case 0x01:
                labels = new java.util.ArrayList(1);
                NodeLabel nl = createLabel();
                nl.readExternal(in);
                setLabel(nl);
                fillColor = (Color) in.readObject();
                borderColor = (Color) in.readObject();
                textColor = (Color) in.readObject();
                setSize(in.readFloat(), in.readFloat());
                setPosition(in.readFloat(), in.readFloat());
                locked = in.readBoolean();
                strokeStyle = StrokeStyle.getStandard(in.readByte(), in.readByte());
                break;

                case 0x02:
                int lc = in.readInt();
                labels = new java.util.ArrayList(lc);
                for (int i = 0; i < lc; i++) {
                    // Each label is added, and so gets its owner, before it reads its own data.
                    label = createLabel();
                    addLabel(label);
                    label.readExternal(in);
                }
                fillColor = (Color) in.readObject();
                borderColor = (Color) in.readObject();
                textColor = (Color) in.readObject();
                setSize(in.readFloat(), in.readFloat());
                setPosition(in.readFloat(), in.readFloat());
                locked = in.readBoolean();
                strokeStyle = StrokeStyle.getStandard(in.readByte(), in.readByte());
                break;

                case 0x03:
                lc = in.readInt();
                labels = new java.util.ArrayList(lc);
                for (int i = 0; i < lc; i++) {
                    label = createLabel();
                    addLabel(label);
                    label.readExternal(in);
                }
                fillColor = (Color) in.readObject();
                borderColor = (Color) in.readObject();
                textColor = (Color) in.readObject();
                setSize(in.readFloat(), in.readFloat());
                setPosition(in.readFloat(), in.readFloat());
                locked = in.readBoolean();
                strokeStyle = StrokeStyle.readStyle (in);
                break;

                case 0x04:
                lc = in.readInt();
                labels = new java.util.ArrayList(lc);
                for (int i = 0; i < lc; i++) {
                    label = createLabel();
                    addLabel(label);
                    label.readExternal(in);
                }
                fillColor = (Color) in.readObject();
                borderColor = (Color) in.readObject();
                textColor = (Color) in.readObject();
                setSize(in.readFloat(), in.readFloat());
                setPosition(in.readFloat(), in.readFloat());
                locked = in.readBoolean();
                strokeStyle = StrokeStyle.readStyle (in);
                setVisible(in.readBoolean());
                break;

                default:
                throw new FormatException();
            }
        }    
    //E group.state.

    //S base.other.
        private void initDefaults() {
            flags = FLAG_DEFAULT;
            layer = 0;
        }
        /**
         * Also invalidates the new node's edges so they are reshaped against this figure.
         */
        void setNode(app.graph.model.Node2 node) { 
            this.node = node; 
            notifyEdges(); 
        }
        /**
         * The node's graph is cast to RealizedGraph without a check.
         */
        RealizedGraph getView() { 
            if (node != null) 
                return (RealizedGraph) node.getGraph();
            return null;
        }
    //E base.other.

}

 

/* End Of File */
