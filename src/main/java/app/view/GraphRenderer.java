package app.view;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.view.hierarchy.GraphHelper;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * Renders the elements of a realized graph that intersect the clip region.
 *
 * <h2>Painting modes</h2>
 * <ul>
 *   <li><b>Tree walk</b> (graph helper present and drawEdges, or selectionOnly
 *       when painting the selection): nodes are visited in tree order and the
 *       edges to already visited neighbors are painted along the way.</li>
 *   <li><b>Single-pass</b>: all visible elements are collected and bucketed by
 *       nesting level, then drawn in ascending level order.</li>
 *   <li><b>Batched</b>: all edges are drawn first, then all nodes.</li>
 *   <li>Otherwise nodes are drawn first, then edges.</li>
 * </ul>
 *
 * <p>While painting, the overlay is attached to the graphics as a
 * {@link RenderingHints} entry, see {@link #overlayFor}.
 */
public class GraphRenderer implements Renderer
{
    private boolean batched = false;
    private int margin = 10;
    private boolean drawLabels = true;
    private boolean drawEdges = false;
    private Overlay2 overlay = null;
    private boolean singlePass = false;
    private boolean selectionOnly = false;

    public boolean getSinglePass() { return singlePass; }
    public void setSinglePass(boolean b) { singlePass = b; }

    public void setDrawEdges(boolean b) { drawEdges = b; }

    public Overlay2 getOverlay()
    {
        return overlay;
    }

    public void setOverlay(Overlay2 ol)
    {
        overlay = ol;
    }

    public boolean getDrawEdges()
    {
        return drawEdges;
    }

    public void setBatched(boolean b)
    {
        batched = b;
    }

    public boolean getBatched()
    {
        return batched;
    }

    public void setMargin(int m)
    {
        margin = m;
    }

    public int getMargin()
    {
        return margin;
    }
    public void setDrawLabels(boolean b)
    {
        drawLabels = b;
    }

    public boolean getDrawLabels()
    {
        return drawLabels;
    }

    public void paint(Graphics2D g, RealizedGraph r)
    {
        Object old = null;
        // getClipBounds returns a new Rectangle, so growing it leaves the clip of g unchanged; it
        // returns null when no clip is set. Example: a clip of (0,0,100,50) with margin 10 becomes
        // (-10,-10,120,70).
        Rectangle rr = g.getClipBounds();
        if (rr == null)
        {
            rr = new Rectangle(g.getDeviceConfiguration().getBounds());
        }
        rr.x -= margin;
        rr.y -= margin;
        rr.width += 2 * margin;
        rr.height += 2 * margin;

		Overlay2 ol = overlay;
        if( ol != null )
        {
        	// update overlay to account for visible buffer region only
            fillOverlay( ol, r, rr );

            old = g.getRenderingHint( RenderingHintKey.hintKey );
            // overlayFor looks the overlay up under this key while renderGraph runs; the hint
            // carries r, so realizers of other graphs get null.
            g.setRenderingHint( RenderingHintKey.hintKey, RenderingHintKey.createHint( r, ol ));
        }

        renderGraph(r, g, rr, rr.x, rr.y, rr.width, rr.height, false);

        if( ol != null )
        {
            // Restoring the previous value, even null, keeps the hint from this paint from staying
            // on the graphics after it returns.
            g.setRenderingHint( RenderingHintKey.hintKey, old );
        }
    }

    private void renderGraph(RealizedGraph r, Graphics2D g, Rectangle rr, double x, double y, double width, double height, boolean onlySelected)
    {
        GraphHelper col = GraphHelper.forGraph(r);
        // The tree walk needs a helper and either drawEdges for normal painting or selectionOnly
        // for the selection pass; with batched it uses OrderedNodeVisitor, otherwise
        // BatchNodeVisitor.
        if (col != null && (!onlySelected && drawEdges || onlySelected && selectionOnly))
        {
            if (batched)
            {
                OrderedNodeVisitor bnv = new OrderedNodeVisitor(r, this, g, rr, x, y, width, height, onlySelected);
                // This marks the root visited and paints the edges of its children before the
                // walk; visit then handles the root's children again if the root is open.
                bnv.markNeighbors(col.getAnchorNode(r));
                col.visit(col.getAnchorNode(r), bnv);
            }
            else
            {
                BatchNodeVisitor bnv = new BatchNodeVisitor(r, this, g, rr, x, y, width, height, onlySelected);
                col.visit(col.getAnchorNode(r), bnv);
                // Edges still pending after the last node are painted only by this call.
                bnv.flush();
            }
        }
        else if (singlePass)
        {
            // Collect the visible elements and paint them by nesting level.
            collectAndRender(r, rr, col, g, onlySelected);
        }
        else if (batched)
        {
            // Edges first, in a single cursor pass.
        	if (onlySelected) {
	            EdgeCursor ec = r.edges();
	            while (ec.ok())
	            {
	                Edge2 e = ec.edge();
	                ShapeBase erl = r.getEdgeRealizer(e);
	                if (erl.intersects(rr, true))
	                {
	                    drawEdgeHighlight(g, erl);
	                }
	                ec.next();
	            }
        	} else {
	            EdgeCursor ec = r.edges();
	            while (ec.ok())
	            {
	                Edge2 e = ec.edge();
	                ShapeBase erl = r.getEdgeRealizer(e);
	                if (erl.intersects(rr, true))
	                {
	                    drawEdge(g, erl);
	                }
	                ec.next();
	            }
        	}

            // Then nodes.
            if (col != null && (!onlySelected || drawLabels))
            {
            	// With a helper, nodes are painted by a tree walk. The selection uses EdgeVisitor,
            	// which tests nrl.intersects instead of the grown bounds used by intersectsEdge.
            	GraphHelper.Visitor v = onlySelected ?
            			new EdgeVisitor(r, this, g, x, y, width, height)
            			: new IntersectingEdgeVisitor(r, this, g, x, y, width, height);
                col.visit(col.getAnchorNode(r), v);
            }
            else
            {
            	if (onlySelected) {
            		NodeCursor nc = r.nodes();
            		while (nc.ok())
            		{
            			Node2 n = nc.node();
            			Figure nrl = r.getNodeRealizer(n);
            			if (intersectsEdge(nrl, x, y, width, height))
            			{
            				drawNodeHighlight(g, nrl);
            			}
            			nc.next();
            		}
            	} else {
            		NodeCursor nc = r.nodes();
            		while (nc.ok())
            		{
            			Node2 n = nc.node();
            			Figure nrl = r.getNodeRealizer(n);
            			if (intersectsEdge(nrl, x, y, width, height))
            			{
            				drawNode(g, nrl);
            			}
            			nc.next();
            		}
            	}
            }
        }
        else
        {
            // Not batched, no single pass: nodes first, then edges.
            // Use a tree walk when available, graph-cursor orders otherwise

            // Nodes: tree walk for intersection culling if possible,
            // otherwise cursor pass
            if (col != null && (!onlySelected || drawLabels))
            {
            	GraphHelper.Visitor v = onlySelected ?
            			new EdgeVisitor(r, this, g, x, y, width, height)
            			: new IntersectingEdgeVisitor(r, this, g, x, y, width, height);
                col.visit(col.getAnchorNode(r), v);
            }
            else
            {
            	if (onlySelected) {
            		NodeCursor nc = r.nodes();
            		while (nc.ok())
            		{
            			Node2 n = nc.node();
            			Figure nrl = r.getNodeRealizer(n);
            			if (intersectsEdge(nrl, x, y, width, height))
            			{
            				drawNodeHighlight(g, nrl);
            			}
            			nc.next();
            		}
            	} else {
            		NodeCursor nc = r.nodes();
            		while (nc.ok())
            		{
            			Node2 n = nc.node();
            			Figure nrl = r.getNodeRealizer(n);
            			if (intersectsEdge(nrl, x, y, width, height))
            			{
            				drawNode(g, nrl);
            			}
            			nc.next();
            		}
            	}
            }

            // Edges: simple cursor pass
        	if (onlySelected) {
	            EdgeCursor ec = r.edges();
	            while (ec.ok())
	            {
	                Edge2 e = ec.edge();
	                ShapeBase erl = r.getEdgeRealizer(e);
	                if (erl.intersects(rr, true))
	                {
	                    drawEdgeHighlight(g, erl);
	                }
	                ec.next();
	            }
        	} else {
	            EdgeCursor ec = r.edges();
	            while (ec.ok())
	            {
	                Edge2 e = ec.edge();
	                ShapeBase erl = r.getEdgeRealizer(e);
	                if (erl.intersects(rr, true))
	                {
	                    drawEdge(g, erl);
	                }
	                ec.next();
	            }
        	}
        }
    }

    /**
     * Single-pass render: collect every visible element once, bucket by
     * nesting level, then draw in ascending layer order.
     *
     * <p>The collect pass culls off-screen items; the draw pass paints the
     * collected realizers.
     */
    private void collectAndRender(RealizedGraph g, Rectangle rr, GraphHelper col, Graphics2D gr, boolean onlySelected)
    {
        double x = rr.x;
        double y = rr.y;
        double width = rr.width;
        double height = rr.height;
        // This is only the initial capacity, capped at 250; an empty graph gives 0, which
        // ArrayList accepts.
        final ArrayList toDraw = new ArrayList(Math.min(250, g.edgeCount() + g.nodeCount()));

        // Collection order fixes drawing order within a layer: batched puts edges before nodes,
        // otherwise nodes come first and edges are appended below.
        if (batched)
        {
            // Batched: edges are collected before the nodes.
            EdgeCursor ec = g.edges();
            while (ec.ok())
            {
                ShapeBase e = g.getEdgeRealizer(ec.edge());
                if (e.intersects(rr, true))
                {
                    toDraw.add(e);
                }
                ec.next();
            }
        }

        if (col != null)
        {
            final RealizedGraph graph = g;
            col.visit(col.getAnchorNode(g), new GraphHelper.Visitor()
            {
                public void visit(Node2 node)
                {
                    Figure nrl = graph.getNodeRealizer(node);
                    if (intersectsEdge(nrl, x, y, width, height))
                    {
                        toDraw.add(nrl);
                    }
                }
            });
        }
        else
        {
            NodeCursor nc = g.nodes();
            while (nc.ok())
            {
                Figure nrl = g.getNodeRealizer(nc.node());
                if (intersectsEdge(nrl, x, y, width, height))
                {
                    toDraw.add(nrl);
                }
                nc.next();
            }
        }

        if (!batched)
        {
            EdgeCursor ec = g.edges();
            while (ec.ok())
            {
                ShapeBase e = g.getEdgeRealizer(ec.edge());
                if (e.intersects(rr, true))
                {
                    toDraw.add(e);
                }
                ec.next();
            }
        }

        // Both branches bucket the same way; onlySelected only chooses the highlight draw methods.
        if (onlySelected) {

	        // Bucket by nesting level, preserving insertion order within each bucket.
	        ArrayList[] layers = bucketByLayer(toDraw, g);
	
	        // Draw in ascending level order.
	        for (int i = 0; i < layers.length; i++)
	        {
	            beginLayer(gr, i, onlySelected);
	            ArrayList list = layers[i];
	            if (list != null)
	            {
	                for (int j = 0; j < list.size(); j++)
	                {
	                    Object o = list.get(j);
	                    // ShapeBase items come from the edge cursors and Figure items from node
	                    // realizers; they are handed to drawEdgeHighlightLayered and
	                    // drawNodeHighlightLayered.
	                    if (o instanceof ShapeBase)
	                    {
	                        drawEdgeHighlightLayered(gr, i, ((ShapeBase) o));
	                    }
	                    else
	                    {
	                        drawNodeHighlightLayered(gr, i, ((Figure) o));
	                    }
	                }
	            }
	            endLayer(gr, i, onlySelected);
	        }

        } else {

            // Bucket by nesting level, preserving insertion order within each bucket.
	        ArrayList[] layers = bucketByLayer(toDraw, g);
	
	        // Draw in ascending level order.
	        for (int i = 0; i < layers.length; i++)
	        {
	            beginLayer(gr, i, onlySelected);
	            ArrayList list = layers[i];
	            if (list != null)
	            {
	                for (int j = 0; j < list.size(); j++)
	                {
	                    Object o = list.get(j);
	                    if (o instanceof ShapeBase)
	                    {
	                        drawEdgeLayered(gr, i, ((ShapeBase) o));
	                    }
	                    else
	                    {
	                        drawNodeLayered(gr, i, ((Figure) o));
	                    }
	                }
	            }
	            endLayer(gr, i, onlySelected);
	        }
        }
    }


    /**
     * Called before drawing each nesting-level layer in the single-pass renderer.
     * Default implementation is a no-op.
     * @param layer the layer index about to be drawn
     */
    protected void beginLayer(Graphics2D g, int layer, boolean selectedOnly)
    {
    }

    /**
     * Called after drawing each layer in the single-pass renderer.
     * Default implementation is a no-op.
     */
    protected void endLayer(Graphics2D g, int layer, boolean selectedOnly)
    {
    }

    /**
     * Layer-aware variant of {@link #drawNode}, called by the single-pass
     * renderer with the element's nesting level.
     * The default delegates to {@link #drawNode}.
     * @param layer nesting level of this element, after beginLayer(layer)
     */
    protected void drawNodeLayered(Graphics2D g, int layer, Figure nrl)
    {
        drawNode(g, nrl);
    }

    /**
     * Layer-aware variant of {@link #drawEdge}.
     * Default delegates to {@link #drawEdge}.
     * @param layer nesting level of this element, after beginLayer(layer)
     */
    protected void drawEdgeLayered(Graphics2D g, int layer, ShapeBase erl)
    {
        drawEdge(g, erl);
    }
    
    protected void drawNodeHighlightLayered(Graphics2D g, int layer, Figure nrl)
    {
        drawNodeHighlight(g, nrl);
    }

    protected void drawEdgeHighlightLayered(Graphics2D g, int layer, ShapeBase erl)
    {
        drawEdgeHighlight(g, erl);
    }

    /**
     * Returns the nesting layer of the given edge, used to sort painting.
     * Default computes {@code max(nodeLevel(source), nodeLevel(target))}.
     */
    protected int edgeLayer(RealizedGraph g, Edge2 e)
    {
    	// Node levels are never negative, so edge layers are never negative either; an edge sits
    	// on the higher level of its two ends.
    	return Math.max(nodeLevel(g, e.source()), nodeLevel(g, e.target()));
    }

    /**
     * Buckets edge and node realizers by nesting level.
     *
     * <p>Node realizers use {@link #nodeLevel} of their node; edge realizers use
     * {@link #edgeLayer} of their edge.
     *
     * @param items list of ShapeBase and Figure objects
     * @param g     the containing graph - used for level lookups
     */
    @SuppressWarnings("unchecked")
	private ArrayList[] bucketByLayer(ArrayList items, RealizedGraph g)
    {
        int max = 0;
        int layer;
        // Two-level array: layer index -> list of realizers at that layer.
        // ArrayList objects are allocated lazily only for layers that have content.
        ArrayList[] layers = new ArrayList[10];

        for (int i = 0; i < items.size(); i++)
        {
            Object rl = items.get(i);

            // Figures are bucketed by nodeLevel; everything else is cast to ShapeBase and bucketed
            // by edgeLayer, so any other type in items throws ClassCastException.
            if (rl instanceof Figure)
            {
            	layer =	nodeLevel(g, ((Figure) rl).getNode());
            }
            else
            {
                layer = edgeLayer(g, ((ShapeBase) rl).getEdge());
            }

            max = Math.max(layer, max);

            // The array grows to layer + 5 rather than by one; a first element at layer 12 turns
            // the length-10 array into length 17.
            if (layer >= layers.length)
            {
                ArrayList[] next = new ArrayList[layer + 5];
                System.arraycopy(layers, 0, next, 0, layers.length);
                layers = next;
            }

            // Slots between occupied layers stay null; the draw loop skips their contents but
            // still calls beginLayer and endLayer for them.
            if (layers[layer] == null)
            {
                layers[layer] = new ArrayList(64);
            }

            layers[layer].add(rl);
        }
        // Trimming makes the draw loop stop at the highest occupied layer; max 2 gives length 3.
        // With no items max stays 0 and one null slot is kept, so beginLayer and endLayer still
        // run once for layer 0.
        if (max < layers.length - 1)
        {
            ArrayList[] next = new ArrayList[max + 1];
            System.arraycopy(layers, 0, next, 0, max + 1);
            layers = next;
        }

        return layers;
    }

    /**
     * Counts the ancestors of a node up to the first one with a different owner.
     */
    protected int nodeLevel(RealizedGraph g, Node2 n)
    {
    	GraphHelper c = GraphHelper.forGraph(g);
    	int i = 0;
    	Node2 x;
    	
    	if (c != null)
    	{
    		// The loop ends when the parent is null, which is counted so a root gives 1, or when
    		// the parent has a different owner than n, which is not counted. Example: node, then a
    		// parent with the same owner, then no parent gives 2. Without a helper every node is
    		// level 0.
    		while (n != null)
    		{
    			x = c.getParentNode(n);
    			if (x == null || x.getGraph() == n.getGraph())
    			{
    				i++;
    				n = x;
    			} else {
    				break;
    			}
    		}
    	}
    	
		return i;
	}

	/**
     * Fill overlay with edges.
     * This method is called when {@link #paint} is about to paint a graph.
     */
    protected void fillOverlay(Overlay2 ol, RealizedGraph g, Rectangle2D clip)
    {
        // The overlay is cleared on every paint so it holds only edges of the current clip.
        ol.clear();
        // The clip passed from paint is already grown by margin, so the region reaches 2 * margin
        // past the visible clip: with margin 10 and a visible left edge at 0, minX is -20.
        ol.setRegion(
            clip.getMinX() - margin, clip.getMinY() - margin,
            clip.getMaxX() + margin, clip.getMaxY() + margin
        );
        if( ol.size() != 0 )
        {
	        EdgeCursor ec = g.edges();
	        while (ec.ok())
	        {
	            Edge2 e = ec.edge();
	            ShapeBase erl = g.getEdgeRealizer(e);
	            if (erl.intersects(clip, true))
	            {
	                ol.add(erl);
	            }
	            ec.next();
	        }
        }
    }

    /**
     * Reads the overlay attached to the RenderingHints for graphics.
     *
     * @param er the realizer to test with the overlay
     * @param g the graphics
     *
     * @return the overlay attached to the RenderingHints of <code>g</code>
     * if the graphics <code>g</code> refers to
     * the same graph as <code>er</code> does. Returns <code>null</code>
     * if there is no such overlay.
     */
    public static Overlay2 overlayFor(ShapeBase er, Graphics2D g)
    {
        // Realizers without an edge have no graph to match, so they get no overlay.
        if( er == null || er.getEdge() == null )
        {
            return null;
        }
        RenderingHintKey.RenderHint hint = (RenderingHintKey.RenderHint)g.getRenderingHint( RenderingHintKey.hintKey );
        // The identity comparison means an overlay filled for one graph is never returned for
        // realizers of another.
        if( hint != null && hint.getGraph() == er.getEdge().getGraph() )
        {
            return hint.getOverlay();
        }
        else
        {
            return null;
        }
    }

	public boolean getSelectionOnly()
	{
		return selectionOnly;
	}

	public void setSelectionOnly(boolean b)
	{
		selectionOnly = b;
	}

	boolean intersectsEdge(Figure nrl, double x, double y, double width, double height)
	{
		SharedScratch scratch = SharedScratch.get();
		// Negative size marks the scratch bounds as empty before growing them
		scratch.bounds.height = -1;
		scratch.bounds.width = -1;
		nrl.growBounds(scratch.bounds);
		return scratch.bounds.intersects(x, y, width, height);
	}

	public void paintSelected(Graphics2D g, RealizedGraph rlg)
	{
        Rectangle rr = g.getClipBounds();
        if (rr == null)
        {
            rr = new Rectangle(g.getDeviceConfiguration().getBounds());
        }
        rr.x -= margin;
        rr.y -= margin;
        rr.width += 2 * margin;
        rr.height += 2 * margin;

		// This uses the same clip growth as paint, but sets no overlay hint, so overlayFor sees
		// whatever hint the caller left on g.
		renderGraph(rlg, g, rr, rr.x, rr.y, rr.width, rr.height, true);

	}

    /**
     * Paints a single node realizer.
     * Default: erl.paintPreservingState(g).
     */
    protected void drawNode(Graphics2D g, Figure nrl)
    {
        nrl.paintPreservingState(g);
    }

    /**
     * Paints a single edge realizer.
     * Default: erl.paint(g).
     */
    protected void drawEdge(Graphics2D g, ShapeBase erl)
    {
        erl.paint(g);
    }

    /**
     * Paints a single node realizer when painting the selection.
     * <p>
     * Default: erl.paintBox(g).
     */
    protected void drawNodeHighlight(Graphics2D g, Figure nrl)
    {
        nrl.paintBox(g);
    }

    /**
     * Paints a single edge realizer when painting the selection.
     * Default: erl.paint(g), which shows a selected shape in the selection color.
     */
    protected void drawEdgeHighlight(Graphics2D g, ShapeBase erl)
    {
        erl.paint( g );
    }

    // Rendering hint key under which the overlay is attached to the graphics
    static final class RenderingHintKey extends RenderingHints.Key
    {
        public static final RenderingHints.Key hintKey = new RenderingHintKey();

        static final class RenderHint
        {
            private final RealizedGraph graph;
            private final Overlay2 overlay;

            public RenderHint( RealizedGraph g, Overlay2 overlay )
            {
                this.graph = g;
                this.overlay = overlay;
            }

            public RealizedGraph getGraph()
            {
                return graph;
            }

            public Overlay2 getOverlay()
            {
                return overlay;
            }
        }

        protected RenderingHintKey()
        {
            super(1764);
        }

        public boolean isCompatibleValue(Object val)
        {
            // Null must stay compatible, because paint restores a possibly null previous hint
            // through setRenderingHint, and RenderingHints rejects values its key calls
            // incompatible.
            return val instanceof RenderHint || val == null;
        }

        public static Object createHint( RealizedGraph g, Overlay2 overlay )
        {
            return new RenderHint( g, overlay );
        }
    }

    static final class EdgeVisitor implements GraphHelper.Visitor
    {
    	final RealizedGraph g;
    	final GraphRenderer layer;
    	final double x, y, width, height;
    	final Graphics2D gr;
    	
    	public EdgeVisitor(RealizedGraph g, GraphRenderer layer, Graphics2D gr, double x, double y, double width, double height)
    	{
    		this.gr = gr;
    		this.g = g;
    		this.layer = layer;
    		this.x = x;
    		this.y = y;
    		this.width = width;
    		this.height = height;
    	}

		@Override
		public void visit(Node2 node)
		{
            Figure nrl = g.getNodeRealizer(node);
            // Unlike IntersectingEdgeVisitor, this tests the realizer directly rather than through
            // intersectsEdge.
            if (nrl.intersects(x, y, width, height))
            {
            	layer.drawNodeHighlight(gr, nrl);
            }
		}
    }

    static final class IntersectingEdgeVisitor implements GraphHelper.Visitor
    {
    	final RealizedGraph g;
    	final GraphRenderer layer;
    	final double x, y, width, height;
    	final Graphics2D gr;
    	
    	public IntersectingEdgeVisitor(RealizedGraph g, GraphRenderer layer, Graphics2D gr, double x, double y, double width, double height)
    	{
    		this.gr = gr;
    		this.g = g;
    		this.layer = layer;
    		this.x = x;
    		this.y = y;
    		this.width = width;
    		this.height = height;
    	}
    	
    	/**
         * Visits a node and paints it if it intersects the clip.
         *
         * @param node a node
         */
		public void visit(Node2 node)
		{
            Figure nrl = g.getNodeRealizer(node);
            if (layer.intersectsEdge(nrl, x, y, width, height))
            {
            	layer.drawNode(gr, nrl);
            }
		}
    }


    static final class OrderedNodeVisitor implements GraphHelper.Visitor
    {
    	final RealizedGraph g;
    	final GraphRenderer layer;
    	final double x, y, width, height;
    	final Graphics2D gr; 
    	final GraphHelper col;
    	final BitSet visited;
    	final Rectangle clip;
    	private final boolean onlySelected;

    	public OrderedNodeVisitor(RealizedGraph g, GraphRenderer layer, Graphics2D gr, Rectangle clip, double x, double y, double width, double height, boolean onlySelected)
    	{
    		this.onlySelected = onlySelected;
    		col = GraphHelper.forGraph(g);
    		this.gr = gr;
    		this.g = g;
    		this.layer = layer;
    		this.x = x;
    		this.y = y;
    		this.width = width;
    		this.height = height;
    		this.clip = clip;
    		// The set is indexed by node index and grows if an index exceeds the node count.
    		visited = new BitSet(g.nodeCount());
    	}

    	/**
    	 * Marks the node as visited and paints the edges of its children
    	 * whose other end lies under a visited or missing parent.
    	 */
    	public void markNeighbors(Node2 n)
    	{
    		// A null root is not marked, but its children are still scanned through childrenOf.
    		if (n != null)
    			visited.set(n.index());
    		if (onlySelected)
    		{
	    		NodeCursor nc = col.getChildren(n);
	    		while (nc.ok())
	    		{
	    			Node2 child = nc.node();
	    			for (Edge2 e = child.firstInEdge(); e != null; e = e.nextInEdge())
	    			{
	    				Node2 p = col.getParentNode(e.source());
	    				if (p == null || visited.get(p.index()) || col.isInterEdge(e)) {
	    					drawNeighborHighlight(e);
	    				}
	    			}
	    			for (Edge2 e = child.firstOutEdge(); e != null; e = e.nextOutEdge())
	    			{
	    				Node2 p = col.getParentNode(e.target());
	    				// This is the same double-paint guard as in visit: n is marked above, so
	    				// edges between two children of n are painted from the target's in-edge
	    				// loop.
	    				if ((p == null || visited.get(p.index()) || col.isInterEdge(e)) && p != n) {
	    					drawNeighborHighlight(e);
	    				}
	    			}
	    			nc.next();
	    		}
    		} else {
	    		NodeCursor nc = col.getChildren(n);
	    		while (nc.ok())
	    		{
	    			Node2 child = nc.node();
	    			for (Edge2 e = child.firstInEdge(); e != null; e = e.nextInEdge())
	    			{
	    				Node2 p = col.getParentNode(e.source());
	    				if (p == null || visited.get(p.index()) || col.isInterEdge(e)) {
	    					drawNeighbor(e);
	    				}
	    			}
	    			for (Edge2 e = child.firstOutEdge(); e != null; e = e.nextOutEdge())
	    			{
	    				Node2 p = col.getParentNode(e.target());
	    				if ((p == null || visited.get(p.index()) || col.isInterEdge(e)) && p != n) {
	    					drawNeighbor(e);
	    				}
	    			}
	    			nc.next();
	    		}
    		}
    	}
    	

    	
    	/**
         * Visits a node, paints it and, if it is open, the edges of its children.
         *
         * @param node a node
         */
		public void visit(Node2 node)
		{
            Figure nrl = g.getNodeRealizer(node);
            // This must be set before the child-edge loops below, which test visited on the
            // parents of neighbors; this node is that parent for edges between its own children.
            visited.set(node.index());
            if (layer.intersectsEdge(nrl, x, y, width, height))
            {
            	if (onlySelected)
            	{
	            	layer.drawNodeHighlight(gr, nrl);
            	} else { 
                	layer.drawNode(gr, nrl);
            	}
            }
            // Child edges are painted only below open nodes; a closed node contributes just its
            // own realizer.
            if (col.isGroupNode(node))
            {
            	if (onlySelected)
            	{
            		NodeCursor nc = col.getChildren(node);
            		while (nc.ok())
            		{
            			Node2 n = nc.node();
            			for (Edge2 e = n.firstInEdge(); e != null; e = e.nextInEdge())
            			{
            				Node2 p = col.getParentNode(e.source());
            				if (p == null || visited.get(p.index()) || col.isInterEdge(e)) {
            					drawNeighborHighlight(e);
            				}
            			}
            			for (Edge2 e = n.firstOutEdge(); e != null; e = e.nextOutEdge())
            			{
            				Node2 p = col.getParentNode(e.target());
            				// Out-edges whose target's parent is this node are skipped. The node
            				// is marked visited above, so the in-edge loop of the sibling target
            				// already paints them, and painting here too would draw them twice.
            				if ((p == null || visited.get(p.index()) || col.isInterEdge(e)) && p != node) {
            					drawNeighborHighlight(e);
            				}
            			}
            			nc.next();
            		}
            	} else {
            		NodeCursor nc = col.getChildren(node);
            		while (nc.ok())
            		{
            			Node2 n = nc.node();
            			for (Edge2 e = n.firstInEdge(); e != null; e = e.nextInEdge())
            			{
            				Node2 p = col.getParentNode(e.source());
            				if (p == null || visited.get(p.index()) || col.isInterEdge(e)) {
            					drawNeighbor(e);
            				}
            			}
            			for (Edge2 e = n.firstOutEdge(); e != null; e = e.nextOutEdge())
            			{
            				Node2 p = col.getParentNode(e.target());
            				if ((p == null || visited.get(p.index()) || col.isInterEdge(e)) && p != node) {
            					drawNeighbor(e);
            				}
            			}
            			nc.next();
            		}
            	}
            }
		}
		
		private final void drawNeighbor(Edge2 e)
		{
			ShapeBase erl = g.getEdgeRealizer(e);
			if (erl.intersects(clip, true))
			{
				layer.drawEdge(gr, erl);
			}
		}
		
		private final void drawNeighborHighlight(Edge2 e)
		{
			ShapeBase erl = g.getEdgeRealizer(e);
			if (erl.intersects(clip, true))
			{
				layer.drawEdgeHighlight(gr, erl);
			}
		}
    }

    static final class BatchNodeVisitor implements GraphHelper.Visitor
    {
    	final RealizedGraph g;
    	final GraphRenderer layer;
    	final double x, y, width, height;
    	final Graphics2D gr; 
    	final GraphHelper col;
    	// edges waiting to be painted at the next open node or the final flush
    	final ArrayList pending;
    	final BitSet visited;
    	final Rectangle clip;
    	private final boolean onlySelected;
    	
    	public BatchNodeVisitor(RealizedGraph g, GraphRenderer layer, Graphics2D gr, Rectangle clip, double x, double y, double width, double height, boolean onlySelected)
    	{
    		this.onlySelected = onlySelected;
    		this.g = g;
    		this.layer = layer;
    		this.x = x;
    		this.y = y;
    		this.width = width;
    		this.height = height;
    		this.gr = gr;
    		col = GraphHelper.forGraph(g);
    		visited = new BitSet(g.nodeCount());
    		this.clip = clip;
    	    // Capacity is at least 60, otherwise one slot per edge; the list is reused across
    	    // flushes.
    	    pending = new ArrayList(Math.max(60, g.edgeCount()));
    	}
    	
    	// Paints the pending edges and clears the list.
    	void flush()
    	{
    		if (onlySelected)
    		{
        		for (int i = 0; i < pending.size(); i++)
        		{
        			Edge2 e = (Edge2)pending.get(i);
        			ShapeBase erl = g.getEdgeRealizer(e);
        			if (erl.intersects(clip, true))
        			{
        	        	layer.drawEdgeHighlight(gr, erl);
        			}
        		}
        	} else {
	    		for (int i = 0; i < pending.size(); i++)
	    		{
	    			Edge2 e = (Edge2)pending.get(i);
	    			ShapeBase erl = g.getEdgeRealizer(e);
	    			if (erl.intersects(clip, true))
	    			{
	    	        	layer.drawEdge(gr, erl);
	    			}
	    		}
        	}
    		// Clearing prevents the same edges from being painted again at the next flush.
    		pending.clear();
    	}
    	
    	/**
         * Visits a node: queues its edges to visited nodes, then paints the node.
         * Pending edges are flushed before an open node.
         *
         * @param node a node
         */
		public void visit(Node2 node)
		{
            Figure nrl = g.getNodeRealizer(node);

            // Edges gathered so far are painted before an open node's realizer, so they lie under
            // it and under everything visited after it.
            if (col.isGroupNode(node) && !pending.isEmpty())
            {
            	flush();
            }
            
            for (Edge2 e = node.firstInEdge(); e != null; e = e.nextInEdge())
			{
				// In-edges qualify if the source was visited earlier or the edge is a bridge; the
				// out-edges below have no bridge case.
				if (visited.get(e.source().index()) || col.isInterEdge(e)) {
					pending.add(e);
				}
			}
			
			for (Edge2 e = node.firstOutEdge(); e != null; e = e.nextOutEdge())
			{
				if (visited.get(e.target().index())) {
					pending.add(e);
				}
			}
			
            // The node is marked only after queuing, so an edge from the node to itself is queued
            // by the in-edge loop only when it is a bridge, and never by the out-edge loop.
            visited.set(node.index());
			if (layer.intersectsEdge(nrl, x, y, width, height))
			{
	        	if (onlySelected)
	        	{
	            	layer.drawNodeHighlight(gr, nrl);
	        	} else { 
	            	layer.drawNode(gr, nrl);
	        	}
			}
		}
    }
    

}
