/*
 * Builds animated visual effects for a graph view out of small parts that plug into one another.
 * An animation is driven by calling start, then update with a progress t where 0 is the beginning
 * and 1 the end, then stop. Most animations extend StepAnimation, which runs a Step's forward at
 * start and backward at stop, or applyEnd and restore when there is no step. Drawable effects
 * implementing BitVector wrap figures, labels, edges, rendered images or transforms; an animation
 * registers them with a RealizedGraph and its AnimationListener in start and removes them in stop.
 * Scalars, points and AxisSetters carry changing values between animations and effects.
 */
package app.view;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import app.animation.Animation;
import app.geom.AxisSetter;
import app.geom.MutablePoint2;
import app.geom.MutableScalar;
import app.geom.Point2;
import app.geom.Points;
import app.geom.Progress;
import app.geom.Scalar;
import app.geom.Geometry;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;

/** A collection of primitives used to create animated visual effects.
 */
final class EffectUtil{

    /** An axis setter that ignores all values. */
    static final AxisSetter NO_OP_VIEW = new AxisSetter(){
        // Both writes are dropped, so an animation given this setter, as DualHandleTrace does for
        // its direction, can compute values that nothing receives.
        public void setX(final double value){}

        public void setY(final double value){}
    };
    /**
     * Multiplies image width and height in createScreenCompatibleImage; at 1.0 an image has
     * exactly the pixel size of the bounds it is made for.
     */
    static final double RENDER_SCALE = 1.0;

    /**
     * Only static members and nested types are used, so no instance of this holder is ever made.
     */
    private EffectUtil(){}

    /** Reports every edge of the figure's node to the listener as attached. */
    private static void attachEdges(final Figure item, final AnimationListener listener){
        // The figure's own view supplies the realizer for each edge. TranslateAnimation,
        // PositionAnimation and ColorAnimation call this after detaching the figure itself, so the
        // listener learns about every edge touching the node that is about to change.
        final RealizedGraph graph = item.getView();
        // The cursor is advanced until ok() turns false; a node with no edges reports nothing.
        final EdgeCursor cursor = item.getNode().edges();
        while(cursor.ok()){
            listener.attachEdge(graph.getEdgeRealizer(cursor.edge()));
            cursor.next();
        }
    }//end attachEdges

    /** Reports every edge of the figure's node to the listener as detached. */
    private static void detachEdges(final Figure item, final AnimationListener listener){
        // Mirrors attachEdges and is called from the same animations' stop methods, just before
        // the figure is attached again.
        final RealizedGraph graph = item.getView();
        final EdgeCursor cursor = item.getNode().edges();
        while(cursor.ok()){
            listener.detachEdge(graph.getEdgeRealizer(cursor.edge()));
            cursor.next();
        }
    }//end detachEdges

    /** A step that does nothing. */
    static class NoOpStep implements Step{
        /**
         * Neither direction changes anything. Because StepAnimation calls applyEnd and restore
         * only when its step is null, passing this step also suppresses those two hooks.
         */
        public void forward(){}

        public void backward(){}
    }

    /** Hides a {@code ShapeBase} and afterwards restores the given visibility.
     */
    static final class ShowStep implements Step{
        private final ShapeBase target;
        private final boolean value;

        /**
         * value is what backward writes back at stop; passing the shape's current visibility
         * returns it to the state it had before the animation.
         */
        ShowStep(final ShapeBase target, final boolean value){
            this.target = target;
            this.value = value;
        }

        /**
         * forward always hides, whatever value holds; value is used only on the way back.
         */
        public void forward(){
            target.setVisible(false);
        }

        public void backward(){
            target.setVisible(this.value);
        }
    }//end ShowStep

    /** Hides a {@code LabelModelBase} and afterwards restores the given visibility.
     */
    static final class WindowVisibilityStep implements Step{
        private final LabelModelBase target;
        private final boolean value;

        /**
         * value is the visibility the label receives at stop; forward ignores it and always hides.
         */
        WindowVisibilityStep(final LabelModelBase target, final boolean value){
            this.target = target;
            this.value = value;
        }

        /**
         * Hiding at start lets a LabelEffect draw the label instead, since LabelEffect forces
         * visibility only for the duration of its own paint call.
         */
        public void forward(){
            target.setVisible(false);
        }

        public void backward(){
            target.setVisible(value);
        }
    }//end WindowVisibilityStep

    /** Toggles an item's visibility.
     */
    static final class FlagStep implements Step{
        private final Figure target;
        private final boolean onValue;
        private final boolean offValue;

        /**
         * The two-argument form passes false as the value for forward and its own argument as the
         * value for backward, so forward hides the figure and backward sets the given flag.
         */
        FlagStep(final Figure target, final boolean onValue){
            this(target, false, onValue);
        }

        FlagStep(final Figure target, final boolean onValue, final boolean offValue){
            this.target = target;
            this.onValue = onValue;
            this.offValue = offValue;
        }

        /**
         * forward applies onValue when the animation starts and backward applies offValue when it
         * stops.
         */
        public void forward(){
            target.setVisible(onValue);
        }

        public void backward(){
            target.setVisible(offValue);
        }
    }//end FlagStep

    /** Sets a {@code Figure}'s visibility and afterwards removes its node from the graph.
     */
    static final class StateStep implements Step{
        private final Figure target;
        private final boolean value;

        /**
         * With the one-argument form forward hides the figure.
         */
        StateStep(final Figure target){
            this(target, false);
        }

        StateStep(final Figure target, final boolean value){
            this.target = target;
            this.value = value;
        }

        public void forward(){
            target.setVisible(value);
        }

        /**
         * Instead of restoring visibility, backward deletes the figure's node from the graph it
         * belongs to, so after stop the node is gone and its figure is no longer part of that
         * graph.
         */
        public void backward(){
            target.getView().removeNode(target.getNode());
        }
    }//end StateStep

    /** Hides an existing edge from the graph display.
     */
    static final class VisibilityStep implements Step{
        private final ShapeBase target;
        private final RealizedGraph group;

        VisibilityStep(final ShapeBase target){
            this.target = target;
            // The owner graph is read once here and used later by backward.
            group = target.getOwnerGraph();
        }
        public void forward(){
            target.setVisible(false);
        }

        public void backward(){
            target.setVisible(true);
            // After showing the shape again it is registered as the realizer of its own edge in
            // the captured graph, putting it back as that edge's drawing.
            group.setEdgeRealizer(target.getEdge(), target);
        }
    }//end VisibilityStep

    /**
     * Hides the first shape on forward. On backward it copies visibility, fill color, stroke style
     * and both arrows from the second shape onto the first, so after stop the first shape looks
     * like the second rather than like its old self.
     */
    static final class StepPair implements Step{
        private final ShapeBase first;
        private final ShapeBase second;

        public StepPair(final ShapeBase first, final ShapeBase second){
            this.first = first;
            this.second = second;
        }

        public void forward(){
            first.setVisible(false);
        }

        public void backward(){
            first.setVisible(second.isVisible());
            first.setFillColor(second.getFillColor());
            first.setStrokeStyle(second.getStrokeStyle());
            first.setSourceArrow(second.getSourceArrow());
            first.setTargetArrow(second.getTargetArrow());
        }
    }

    /** A {@link Step} performs a discrete action in an animation sequence.
     */
    static interface Step{
        /** Called at the start of the animation. */
        void forward();

        /** Called at the end of the animation. */
        void backward();
    }//end Step

    /** Creates an effect for an animation capturing the graphics of
     * the supplied drawable.
     */
    static BitVector asEffect(final GraphListener drawable){
        // A drawable that already is a BitVector is returned unchanged, not wrapped.
        if(drawable instanceof BitVector)
            return (BitVector)drawable;
        // The wrapper delegates bounds to the drawable and has no separate box rendering: paintBox
        // and paint both call the drawable's paint.
        return new BitVector(){
            @Override
            public void paintBox(final Graphics2D g){
                drawable.paint(g);
            }//end paintBox()

            @Override
            public void paint(final Graphics2D g){
                drawable.paint(g);
            }//end paint()

            @Override
            public Rectangle getBounds(){
                return drawable.getBounds();
            }//end getBounds()
        };
    }//end asEffect

    /** Paints a source effect rotated about a movable position, following a direction. */
    static final class RotatingEffect implements BitVector{
        /**
         * Limit used by getAngle when folding an angle for upright drawing.
         */
        private static final double HALF_PI = Math.PI / 2;
        private final Rectangle bounds;
        private final BitVector source;
        /**
         * When true, getAngle folds angles into [-pi/2, pi/2]. For example a direction of (-1, 0)
         * has atan2 = pi, which folds to 0, so the source is drawn unrotated even though the
         * direction points left.
         */
        private final boolean upright;
        /**
         * position starts at the center of the source's bounds, so before anything moves it the
         * source is drawn where it already is.
         */
        private MutablePoint2 position;
        private MutablePoint2 direction;

        RotatingEffect(final BitVector source, final boolean upright){
            this.source = source;
            this.upright = upright;
            final Rectangle sourceBounds = source.getBounds();
            position = Points.of(sourceBounds.getCenterX(), sourceBounds.getCenterY());
            direction = Points.create();
            // This one rectangle is overwritten by every getBounds call and returned each time, so
            // a caller holding it sees later results.
            bounds = new Rectangle(sourceBounds);
        }//end RotatingEffect

        @Override
        public Rectangle getBounds(){
            final Rectangle sourceBounds = source.getBounds();
            // The source size is rounded up to whole pixels before it is centered on position, so
            // the box is placed at position rather than at the source's own location.
            final double width = Math.ceil(sourceBounds.getWidth());
            final double height = Math.ceil(sourceBounds.getHeight());
            final double x = position.getX();
            final double y = position.getY();
            // Translate, rotate, translate back composes a rotation about (x, y), the same
            // rotation paintRotated applies.
            final AffineTransform ax = new AffineTransform();
            ax.translate(x, y);
            ax.rotate(getAngle());
            ax.translate(-x, -y);
            // The rotated rectangle and transform go to Geometry.transformRect, which writes its
            // result into the reused bounds.
            Geometry.transformRect(x - width * 0.5, y - height * 0.5, width, height, ax, bounds);
            return bounds;
        }//end getBounds()

        @Override
        public void paint(final Graphics2D g){
            paintRotated(g, false);
        }//end paint()

        @Override
        public void paintBox(final Graphics2D g){
            paintRotated(g, true);
        }//end paintBox()

        private void paintRotated(final Graphics2D g, final boolean box){
            // The caller's transform is saved and put back after painting so later drawing on the
            // same Graphics2D is not rotated.
            final AffineTransform ax = g.getTransform();
            final Rectangle sourceBounds = source.getBounds();
            g.translate(position.getX(), position.getY());
            g.rotate(getAngle());
            // Applied first to the source's coordinates, this shift moves the source's center to
            // the origin; the rotation then turns it and the first translate places it at
            // position. Example: source bounds (10, 10, 20, 10) with position (100, 50) draw
            // centered on (100, 50).
            g.translate(-sourceBounds.x - sourceBounds.getWidth() * 0.5, -sourceBounds.y - sourceBounds.getHeight() * 0.5);
            if(box)
                source.paintBox(g);
            else
                source.paint(g);
            g.setTransform(ax);
        }//end paintRotated()

        /**
         * Exposes the live point as an AxisSetter; a PathAnimation given it as its position writes
         * each frame's location here, and the next paint or getBounds reads it.
         */
        AxisSetter getPosition(){
            return position;
        }//end getPosition()

        /**
         * Writing a direction here changes the angle that the next paint and getBounds use; the
         * length of the vector does not matter, only its direction.
         */
        AxisSetter getDirection(){
            return direction;
        }//end getDirection()

        /** The direction's angle; when kept upright it is folded into [-pi/2, pi/2]. */
        private double getAngle(){
            // atan2 of (0, 0) is 0, so a zero direction draws the source unrotated.
            double angle = Math.atan2(direction.getY(), direction.getX());
            if(!upright)
                return angle;
            if(angle < -HALF_PI)
                angle += Math.PI;
            else if(angle > HALF_PI)
                angle -= Math.PI;
            return angle;
        }//end getAngle()
    }//end RotatingEffect

    /** Paints a {@code Figure} as visible regardless of its current visibility. */
    static final class FigureEffect implements BitVector{
        private final Figure figure;
        private final Rectangle bounds;

        FigureEffect(final Figure figure){
            this.figure = figure;
            bounds = new Rectangle();
        }//end FigureEffect

        @Override
        public void paintBox(final Graphics2D g){
            // Visibility is forced on only for this call and then put back, so the figure is drawn
            // even while a Step keeps it hidden in the graph.
            final boolean visible = figure.isVisible();
            figure.setVisible(true);
            figure.paintBox(g);
            figure.setVisible(visible);
        }//end paintBox()

        @Override
        public void paint(final Graphics2D g){
            final boolean visible = figure.isVisible();
            figure.setVisible(true);
            figure.paintContent(g);
            figure.setVisible(visible);
        }//end paint()

        @Override
        public Rectangle getBounds(){
            // negative size marks the rectangle as empty before accumulating
            bounds.width = -1;
            bounds.height = -1;
            // The same Rectangle is returned on each call, so callers that keep it see later
            // changes.
            figure.growBounds(bounds);
            return bounds;
        }//end getBounds()
    }//end FigureEffect

    /** Paints a {@code LabelModelBase} as visible regardless of its current visibility. */
    static final class LabelEffect implements BitVector{
        private final LabelModelBase label;
        private final Rectangle bounds;

        LabelEffect(final LabelModelBase label){
            this.label = label;
            bounds = new Rectangle();
        }//end LabelEffect

        /**
         * Labels have no box form, so box-mode painting of this effect draws nothing.
         */
        @Override
        public void paintBox(final Graphics2D g){}

        @Override
        public void paint(final Graphics2D g){
            // Visibility is forced on only for the paint call and restored afterwards, as in
            // FigureEffect.
            final boolean visible = label.isVisible();
            label.setVisible(true);
            label.paint(g);
            label.setVisible(visible);
        }//end paint()

        @Override
        public Rectangle getBounds(){
            bounds.width = -1;
            bounds.height = -1;
            final app.geom.NodeBox box = label.getBoundingBox();
            // Copies the label's bounding box into the reused rectangle; setFrame converts the
            // double coordinates to integers.
            bounds.setFrame(box.x, box.y, box.width, box.height);
            return bounds;
        }//end getBounds()
    }//end LabelEffect

    /** Paints a {@code ShapeBase} as visible regardless of its current visibility. */
    static final class EdgeEffect implements BitVector{
        private final ShapeBase shape;
        private final Rectangle bounds;

        EdgeEffect(final ShapeBase shape){
            this.shape = shape;
            bounds = new Rectangle();
        }//end EdgeEffect

        @Override
        public void paintBox(final Graphics2D g){
            // Edges have no separate box rendering: paintBox and paint draw the same shape with
            // visibility forced on for the call.
            final boolean visible = shape.isVisible();
            shape.setVisible(true);
            shape.paint(g);
            shape.setVisible(visible);
        }//end paintBox()

        @Override
        public void paint(final Graphics2D g){
            final boolean visible = shape.isVisible();
            shape.setVisible(true);
            shape.paint(g);
            shape.setVisible(visible);
        }//end paint()

        @Override
        public Rectangle getBounds(){
            bounds.width = -1;
            bounds.height = -1;
            // growBounds accumulates the shape's area into the reset rectangle, which is reused
            // across calls.
            shape.growBounds(bounds);
            return bounds;
        }//end getBounds()
    }//end EdgeEffect

    /** A temporary graph whose edges are painted as an effect. */
    static final class EffectGroup extends RealizedGraph implements BitVector{
        EffectGroup(){
            // Blank node prototypes draw nothing and let edges meet at their centers. Only the
            // edges are painted, through this group's paint methods.
            setNodeModel(new EffectGroup.BlankFigure());
            setEdgeModel(new BlankShape());
        }//end EffectGroup

        @Override
        public void paint(final Graphics2D g){
            // Walks the group's edges and paints each realizer; nodes are not painted, so only the
            // trace edges appear.
            final EdgeCursor cursor = edges();
            while(cursor.ok()){
                getEdgeRealizer(cursor.edge()).paint(g);
                cursor.next();
            }
        }//end paint()

        @Override
        public void paintBox(final Graphics2D g){
            // Box painting draws the same edges as paint.
            final EdgeCursor cursor = edges();
            while(cursor.ok()){
                getEdgeRealizer(cursor.edge()).paint(g);
                cursor.next();
            }
        }//end paintBox()

        @Override
        public Rectangle getBounds(){
            // Bounds come from the graph's own computeBounds, so they follow the handles as they
            // move.
            return computeBounds();
        }//end getBounds()

        Node2 findNode(final Point2D point){
            // Builds a HitResult for the point against this group and returns its hit node.
            return new HitResult(this, point.getX(), point.getY()).getHitNode();
        }//end findNode()

        static final class BlankFigure extends Figure{
            BlankFigure(){}

            BlankFigure(final Figure source){
                super(source);
            }

            /**
             * Copies made through this prototype are again BlankFigures, keeping the blank
             * behavior.
             */
            @Override
            public Figure createCopy(final Figure source){
                return new EffectGroup.BlankFigure(source);
            }

            @Override
            public boolean findBoundaryPoint(final double x1, final double y1, final double x2, final double y2,
                                            final Point2D result){
                // When (x1, y1) lies inside the figure, the center is reported and true returned;
                // otherwise the inherited boundary search decides. With the 1x1 handles of
                // DualHandleTrace this makes trace edges join at handle centers.
                if(containsPoint(x1, y1)){
                    result.setLocation(getCenterX(), getCenterY());
                    return true;
                }
                return super.findBoundaryPoint(x1, y1, x2, y2, result);
            }

            /**
             * Empty content keeps the helper nodes invisible even when they are painted.
             */
            @Override
            protected void paintContent(final Graphics2D g){}
        }//end BlankFigure

        static final class BlankShape extends PolylineShape{
            BlankShape(){}

            BlankShape(final ShapeBase source){
                super(source);
            }

            @Override
            public ShapeBase cloneShape(final ShapeBase source){
                // Copies keep the BlankShape type, so edges created from the prototype stay plain
                // polylines.
                return new BlankShape(source);
            }
        }//end BlankShape
    }//end EffectGroup

    /** Traces an edge's path, moving bends from one trace edge to the other as the animation advances.
     */
    static final class DualHandleTrace extends PathAnimation{
        /**
         * Two fixed handles sit at the path's ends; one more handle at index HANDLE_COUNT moves
         * along the path, so the handle array holds HANDLE_COUNT + 1 figures.
         */
        private static final int HANDLE_COUNT = 2;
        private final ShapeBase shape;
        private final ShapeBase startEdge;
        private final ShapeBase endEdge;
        private final AnimationListener listener;
        private final EffectGroup group;
        private final boolean reversed;
        private final int startIndex;
        private final int endIndex;
        /**
         * Nodes of the private group: index startIndex is where the trace begins, endIndex where
         * it ends, and HANDLE_COUNT the moving tip.
         */
        private final Figure[] handles;
        /**
         * trace[startIndex] runs from the start handle to the moving tip and grows;
         * trace[endIndex] runs from the tip to the end handle and shrinks.
         */
        private final ShapeBase[] trace;
        private RealizedGraph graph;
        /**
         * Number of bends already moved from the shrinking edge to the growing one, compared with
         * segmentIndex in update.
         */
        private int drawn;
        private boolean wasVisible;

        DualHandleTrace(final ShapeBase shape, final ShapeBase startEdge, final ShapeBase endEdge, final boolean reversed, final Step step,
                        final long duration, final AnimationListener listener){
            // No path is given because getPath reads it from the shape. The path is walked in the
            // opposite order to this class's flag, the position writes into a PointerAdapter whose
            // target is set below, and the direction is dropped.
            super(null, !reversed, new PointerAdapter(null), NO_OP_VIEW, step, duration);
            this.shape = shape;
            // Style is taken from these copies; start swaps arrows on them, not on the edges
            // passed in.
            this.startEdge = startEdge.copy();
            this.endEdge = endEdge.copy();
            this.listener = listener;
            group = new EffectGroup();
            this.reversed = reversed;
            // Not reversed puts the start at handle 1 and the end at handle 0; reversed swaps the
            // two, and the trace indices follow the same mapping.
            startIndex = reversed ? 0 : 1;
            endIndex = reversed ? 1 : 0;
            handles = new Figure[HANDLE_COUNT + 1];
            for(int i = 0; i < handles.length; i++){
                final Node2 node = group.addNode();
                handles[i] = group.getNodeRealizer(node);
                // Each handle is one unit square, small enough that edges meet essentially at a
                // point.
                handles[i].setSize(1d, 1d);
            }
            ((PointerAdapter)position).setTarget(handles[HANDLE_COUNT]);
            trace = new ShapeBase[HANDLE_COUNT];
            // Both trace edges share the moving handle, so together they always form one
            // continuous line from start to end.
            trace[startIndex] = group.getEdgeRealizer(group.addEdge(handles[startIndex].getNode(), handles[HANDLE_COUNT].getNode()));
            trace[endIndex] = group.getEdgeRealizer(group.addEdge(handles[HANDLE_COUNT].getNode(), handles[endIndex].getNode()));
        }//end DualHandleTrace

        @Override
        protected GeneralPath getPath(){
            // Both arrows are cleared while the path is copied and then set back, so the copy
            // reflects the shape with no arrows set; when neither arrow is set the path is copied
            // directly.
            if(shape.getSourceArrow() != ArrowType.NONE || shape.getTargetArrow() != ArrowType.NONE){
                final ArrowType a1 = shape.getSourceArrow();
                final ArrowType a2 = shape.getTargetArrow();
                shape.setSourceArrow(ArrowType.NONE);
                shape.setTargetArrow(ArrowType.NONE);
                final GeneralPath p = new GeneralPath(shape.getPath());
                this.path = p;
                shape.setSourceArrow(a1);
                shape.setTargetArrow(a2);
                return p;
            }
            this.path = new GeneralPath(shape.getPath());
            return path;
        }//end getPath()

        @Override
        public void start(){
            // A path without a current point has nothing to trace; points then stays null, so
            // update does nothing and stop only calls super.stop.
            final Point2D start = getPath().getCurrentPoint();
            if(start == null)
                return;
            // The real edge is hidden while the trace stands in for it, and stop puts its former
            // visibility back.
            wasVisible = shape.isVisible();
            if(wasVisible)
                shape.setVisible(false);
            // Not reversed here means PathAnimation walks the points backwards, from the shape's
            // path end to its start, so trace edges point the opposite way to the shape; swapping
            // source and target arrows compensates.
            if(!reversed){
                ArrowType ns = startEdge.getSourceArrow();
                startEdge.setSourceArrow(startEdge.getTargetArrow());
                startEdge.setTargetArrow(ns);
                ns = endEdge.getSourceArrow();
                endEdge.setSourceArrow(endEdge.getTargetArrow());
                endEdge.setTargetArrow(ns);
            }
            copyStyle(startEdge, trace[startIndex]);
            copyStyle(endEdge, trace[endIndex]);
            // super.start flattens the path into points, places the moving handle at points[0]
            // through the position setter and runs the step or applyEnd; the handle placement
            // below depends on those points.
            super.start();
            handles[startIndex].setCenter(points[0].getX(), points[0].getY());
            handles[endIndex].setCenter(points[points.length - 1].getX(), points[points.length - 1].getY());
            // The moving handle begins on top of the start handle, so the growing edge starts with
            // zero length.
            handles[HANDLE_COUNT].setCenter(handles[startIndex].getCenterX(),
                    handles[startIndex].getCenterY());
            // Interior points become bends of the shrinking edge, so the full path is shown from
            // the start. Example: 5 points give 3 bends, points 1 to 3, while the end points are
            // handles.
            final int last = points.length - 1;
            for(int i = 1; i < last; i++)
                trace[endIndex].addBend(points[i].getX(), points[i].getY());
            drawn = 0;
            // The owner graph is kept so stop can unregister the group from the same graph.
            graph = shape.getOwnerGraph();
            graph.addGraphListener(group);
            if(listener != null)
                listener.attachPaint(group);
        }//end start()

        @Override
        public void update(final double t){
            if(points == null)
                return;
            super.update(t);
            if(t < 1){
                Bend b;
                // Each time segmentIndex passes a point, the first remaining bend moves from the
                // shrinking edge to the end of the growing one. Example: if segmentIndex jumps
                // from 0 to 2 in one frame, points 1 and 2 move and drawn becomes 2.
                while(drawn < segmentIndex){
                    b = trace[endIndex].removePoint(trace[endIndex].getControlPoint(0));
                    trace[startIndex].addBend(b.getX(), b.getY());
                    drawn++;
                }
            }else
                while(trace[endIndex].bendCount() > 0){
                    final Bend b = trace[endIndex].removePoint(trace[endIndex].getControlPoint(0));
                    trace[startIndex].addBend(b.getX(), b.getY());
                }
        }//end update()

        @Override
        public void stop(){
            if(points == null){
                super.stop();
                return;
            }
            // Undoes start in reverse: the real edge's visibility returns, then the group is
            // removed from the listener and the graph.
            shape.setVisible(wasVisible);
            if(listener != null)
                listener.detachPaint(group);
            graph.removeGraphListener(group);
            graph = null;
            // Each trace edge is cleared, so the next start adds bends to empty edges.
            for(final ShapeBase swishSegment : trace)
                swishSegment.clear();
            super.stop();
        }//end stop()

        /**
         * Copies fill, stroke, both arrows and visibility; the geometry of the target edge is not
         * touched.
         */
        private static void copyStyle(final ShapeBase source, final ShapeBase target){
            target.setFillColor(source.getFillColor());
            target.setStrokeStyle(source.getStrokeStyle());
            target.setSourceArrow(source.getSourceArrow());
            target.setTargetArrow(source.getTargetArrow());
            target.setVisible(source.isVisible());
        }

    }//end DualHandleTrace

    /**
     * Moves a position and a direction setter along a GeneralPath. start flattens the path into
     * points, cumulative length fractions and unit tangents; update maps t to a segment and
     * interpolates inside it.
     */
    static class PathAnimation extends StepAnimation{
        /**
         * When true the flattened points are stored end first, so t = 0 is the path's last point.
         */
        final boolean reversed;
        final AxisSetter position;
        final AxisSetter direction;
        /**
         * Scratch buffer of six doubles, the most any PathIterator segment writes.
         */
        final double[] coords;
        Point2[] points;
        Point2[] tangents;
        /**
         * lengths[i] is the fraction of the total path length reached at point i, from 0 at the
         * first point to 1 at the last.
         */
        double[] lengths;
        /**
         * Index of the segment currently holding the position. It is reset in start and only grows
         * in update, so update assumes t does not decrease within a run; a smaller t is clamped to
         * the start of the current segment.
         */
        int segmentIndex;
        GeneralPath path;

        PathAnimation(final GeneralPath path, final boolean reversed, final AxisSetter position, final AxisSetter direction,
                      final Step step, final long duration){
            super(step, duration);
            this.path = path;
            this.reversed = reversed;
            this.position = position;
            this.direction = direction;
            coords = new double[6];
        }//end PathAnimation

        @Override
        public void start(){
            final GeneralPath path = getPath();
            // With no path or an empty one, points is set to null, no step runs and update does
            // nothing until the next successful start.
            if(path == null || path.getCurrentPoint() == null){
                points = null;
                return;
            }
            segmentIndex = 0;
            double length = 0;
            double sum = 0;
            Point2 lastPoint = null;
            Point2 first = null;
            final List<Point2> buf = new ArrayList<>();
            // The flattening iterator with flatness 0.5 replaces curves with line segments, so
            // only move, line and close segments arrive.
            final PathIterator iterator = path.getPathIterator(null, 0.5);
            while(!iterator.isDone()){
                final int s = iterator.currentSegment(coords);
                // Distance from the previous point is added to the total; after a second move
                // segment the jump between subpaths also counts toward the length.
                if(!buf.isEmpty())
                    sum += hypot(coords[0] - lastPoint.getX(),
                            coords[1] - lastPoint.getY());
                // Reversed order is built by inserting each point at the front, so the list ends
                // up last point first.
                if(!reversed)
                    buf.add(lastPoint = Points.fromArray(coords));
                else
                    buf.add(0, lastPoint = Points.fromArray(coords));
                if(PathIterator.SEG_MOVETO == s)
                    first = lastPoint;
                else if(PathIterator.SEG_CLOSE == s){
                    sum += distance(first, lastPoint);
                    if(!reversed)
                        buf.add(first);
                    else
                        buf.add(0, first);
                    lastPoint = first;// the closed subpath ends at its start point
                }
                iterator.next();
            }
            lengths = new double[buf.size()];
            lengths[0] = 0;
            // A path with a current point yields at least one point, so points and lengths are
            // never empty here.
            points = buf.toArray(new Point2[buf.size()]);
            if(points.length > 1)
                tangents = new Point2[points.length - 1];
            else{
                // A single point gets one zero tangent so tangents[0] can always be read.
                tangents = new Point2[1];
                tangents[0] = Points.of(0, 0);
            }
            for(int i = 1; i < points.length; i++){
                final MutablePoint2 diff = difference(points[i], points[i - 1]);
                final double len = length(diff);
                length += len;
                // Cumulative length divided by the total gives the fraction; clamping keeps
                // rounding from leaving [0, 1]. Example: points (0,0), (3,4), (3,10) have segments
                // 5 and 6, total 11, giving fractions 0, 0.4545 and 1 and tangents (0.6, 0.8) and
                // (0, 1).
                lengths[i] = length / sum;
                if(0d > lengths[i])
                    lengths[i] = 0d;
                else if(1d < lengths[i])
                    lengths[i] = 1d;
                // A zero-length segment keeps a (0, 0) tangent instead of dividing by zero.
                if(0d < len){
                    diff.setX(diff.getX() / len);
                    diff.setY(diff.getY() / len);
                }
                tangents[i - 1] = diff;
            }
            // The last fraction is forced to exactly 1, so for any t below 1 the segment search in
            // update stops before running past the last point.
            lengths[lengths.length - 1] = 1d;
            // The start state is written before the step runs: position at the first point and
            // direction toward the second, not normalized; one point gives a zero direction.
            if(points.length > 0){
                position.setX(points[0].getX());
                position.setY(points[0].getY());
                if(points.length == 1){
                    direction.setX(0d);
                    direction.setY(0d);
                }else{
                    direction.setX(points[1].getX() - points[0].getX());
                    direction.setY(points[1].getY() - points[0].getY());
                }
            }
            super.start();
        }//end start()

        /**
         * Source of the path used by start; DualHandleTrace overrides it to read the path from its
         * shape.
         */
        protected GeneralPath getPath(){
            return path;
        }//end getPath()

        @Override
        public void stop(){
            // Clearing points makes later update calls do nothing until start runs again.
            points = null;
            super.stop();
        }//end stop()

        @Override
        public void update(final double t){
            if(points == null)
                return;
            // A one-point path keeps the position there with a zero direction for every t.
            if(points.length == 1){
                position.setX(points[0].getX());
                position.setY(points[0].getY());
                direction.setX(0d);
                direction.setY(0d);
            }else{
                if(0d < t && 1d > t){
                    // Advances to the first segment whose end fraction is at least t.
                    while(t > lengths[segmentIndex + 1])
                        segmentIndex++;
                    // rt is t's fraction inside the current segment. With the example fractions
                    // above, t = 0.7 lands in segment 1 with rt = (0.7 - 0.4545) / 0.5455 = 0.45,
                    // giving position (3, 4 + 0.45 * 6) = (3, 6.7).
                    double rt = (t - lengths[segmentIndex]) / (lengths[segmentIndex + 1] - lengths[segmentIndex]);
                    if(0d > rt)
                        rt = 0d;
                    else if(rt > 1d)
                        rt = 1d;
                    final double st = 1d - rt;
                    position.setX(st * points[segmentIndex].getX() + rt * points[segmentIndex + 1].getX());
                    position.setY(st * points[segmentIndex].getY() + rt * points[segmentIndex + 1].getY());
                    // Strictly inside a segment the direction is that segment's tangent.
                    if(0d < rt && 1d > rt){
                        direction.setX(tangents[segmentIndex].getX());
                        direction.setY(tangents[segmentIndex].getY());
                    }else if(0d == rt){
                        if(0 < segmentIndex){
                            final Point2 tan = midpoint(tangents[segmentIndex],
                                    tangents[segmentIndex - 1]);
                            direction.setX(tan.getX());
                            direction.setY(tan.getY());
                        }else{
                            direction.setX(tangents[0].getX());
                            direction.setY(tangents[0].getY());
                        }
                    }else if(1d == rt){
                        if(tangents.length > segmentIndex + 1){
                            final Point2 tan = midpoint(tangents[segmentIndex + 1],
                                    tangents[segmentIndex]);
                            direction.setX(tan.getX());
                            direction.setY(tan.getY());
                        }else{
                            direction.setX(tangents[tangents.length - 1].getX());
                            direction.setY(tangents[tangents.length - 1].getY());
                        }
                    }
                }else if(0d >= t){
                    position.setX(points[0].getX());
                    position.setY(points[0].getY());
                    direction.setX(tangents[0].getX());
                    direction.setY(tangents[0].getY());
                }else if(1d <= t){
                    position.setX(points[points.length - 1].getX());
                    position.setY(points[points.length - 1].getY());
                    direction.setX(tangents[tangents.length - 1].getX());
                    direction.setY(tangents[tangents.length - 1].getY());
                }
            }
        }//end update()

        /**
         * The average of two unit tangents is not renormalized, so at a sharp corner it is shorter
         * than 1 and opposite tangents give (0, 0).
         */
        private static MutablePoint2 midpoint(final Point2 a, final Point2 b){
            return Points.of((a.getX() + b.getX()) * 0.5d, (a.getY() + b.getY()) * 0.5d);
        }//end midpoint

        private static MutablePoint2 difference(final Point2 a, final Point2 b){
            return Points.of(a.getX() - b.getX(), a.getY() - b.getY());
        }//end difference

        private static double length(final Point2 point){
            return hypot(point.getX(), point.getY());
        }//end length

        private static double hypot(final double x, final double y){
            return Math.sqrt(x * x + y * y);
        }//end hypot

        private static double distance(final Point2 a, final Point2 b){
            return hypot(a.getX() - b.getX(), a.getY() - b.getY());
        }//end distance
    }//end PathAnimation

    /** Moves the center of a {@code GridContext} to a target point.
     */
    static final class MoveAnimation extends StepAnimation{

        /**
         * GridContext whose center is moved; onChange is ticked after every update so the view can
         * repaint.
         */
        private final GridContext target;
        private final Point2 endPoint;
        private final AnimationListener onChange;
        private Point2 startPoint;

        public MoveAnimation(final Point2 endPoint, final GridContext target, final Step step, final long duration,
                             final AnimationListener onChange){
            super(step, duration);
            this.target = target;
            this.endPoint = endPoint;
            this.onChange = onChange;
        }//end MoveAnimation

        public void start(){
            // The center is copied before the step runs, so a later change to the context does not
            // alter the starting point.
            startPoint = Points.fromPoint(target.getCenter());
            super.start();
        }//end start()

        public void update(final double t){
            // Linear blend of start and end center. Example: from (0, 0) to (100, 40), t = 0.25
            // gives (25, 10).
            final double accu = 1 - t;
            target.setCenter(accu * startPoint.getX() + t * endPoint.getX(),
                    accu * startPoint.getY() + t * endPoint.getY());
            if(onChange != null)
                onChange.tick();
        }//end update()

        public void stop(){
            // super.stop runs first because, without a step, it calls restore, which reads
            // startPoint; clearing startPoint before it would leave restore without a point.
            super.stop();
            startPoint = null;
        }//end stop()

        @Override
        void restore(){
            target.setCenter(startPoint.getX(), startPoint.getY());
        }//end restore()
    }//end MoveAnimation

    /** Animates the color of a {@code ShapeBase} between two extremes, to produce
     * a gradual fade out or in.
     */
    static final class FadeColorAnimation extends StepAnimation{
        /**
         * The alpha of the shape's fill follows color's value while the red, green and blue of the
         * fill captured in start stay fixed.
         */
        private final ShapeBase target;
        private final Scalar color;
        private final Progress scale;
        private final AnimationListener onChange;
        private Color startColor;
        private boolean startOpaque;

        public FadeColorAnimation(final ShapeBase item, final Scalar color,
                                  final Progress scale, final Step step, final long duration, final AnimationListener l){
            super(step, duration);
            target = item;
            this.color = color;
            this.scale = scale;
            onChange = l;
            // Start color and visibility are captured here and read again in start, so a restore
            // after a restart returns to the newer state.
            startColor = item.getFillColor();
            startOpaque = item.isVisible();
        }

        public void start(){
            startColor = target.getFillColor();
            startOpaque = target.isVisible();
            // The shape is reported to the listener as an attached edge for the duration and
            // detached in stop.
            if(onChange != null)
                onChange.attachEdge(target);
            super.start();
        }

        public void update(final double t){
            // scale receives t, then color is read. The alpha changes with t only when color
            // depends on scale, for instance one ToggleScalar passed as both. Example:
            // ToggleScalar(false) at t = 0.25 has value 0.75, giving alpha (int)(0.75 * 255) =
            // 191. The value must stay within 0 to 1, as Color rejects components outside 0 to
            // 255.
            scale.setProgress(t);
            target.setFillColor(new Color(startColor.getRed(), startColor.getGreen(), startColor.getBlue(), (int)(color.getValue() * 255.0)));
        }

        public void stop(){
            if(onChange != null)
                onChange.detachEdge(target);
            super.stop();
        }

        /**
         * Used only when there is no step: the fill becomes fully transparent and the shape is
         * shown, so the fade starts from nothing.
         */
        @Override
        void applyEnd(){
            target.setFillColor(new Color(startColor.getRed(), startColor.getGreen(), startColor.getBlue(), 0));
            target.setVisible(true);
        }

        @Override
        void restore(){
            // Without a step, stop puts back the exact start color, alpha included, and the start
            // visibility.
            target.setFillColor(startColor);
            target.setVisible(startOpaque);
        }
    }

    /** Slides a {@code Figure} to an absolute location in a graph. */
    static final class TranslateAnimation extends StepAnimation{
        private final Figure target;
        private final Point2 destination;
        private final AnimationListener onChange;
        private double startX;
        private double startY;

        /**
         * destination is used as the target center, not as an offset. For example, from (0,0) to
         * (10,20), t = 0.25 gives (2.5, 5).
         */
        TranslateAnimation(final Figure target, final Point2 destination, final Step step, final long duration,
                           final AnimationListener onChange){
            super(step, duration);
            this.target = target;
            this.destination = destination;
            this.onChange = onChange;
        }

        public void start(){
            // The start center is read before the step runs; the figure is then detached from the
            // listener and its edges attached, and stop reverses both.
            startX = target.getCenterX();
            startY = target.getCenterY();
            if(onChange != null){
                onChange.detachItem(target);
                attachEdges(target, onChange);
            }
            super.start();
        }

        public void update(final double t){
            // Linear blend between the captured start center and the destination.
            final double s = 1d - t;
            target.setCenter(s * startX + t * destination.getX(),
                    s * startY + t * destination.getY());
        }

        public void stop(){
            if(onChange != null){
                detachEdges(target, onChange);
                onChange.attachItem(target);
            }
            super.stop();
        }

        @Override
        void restore(){
            // Without a step, stop returns the figure to the captured center.
            target.setCenter(startX, startY);
        }
    }

    /** Base for animations that resize a Figure from its starting size. */
    private abstract static class PositionAnimation extends StepAnimation{
        final Figure target;
        /**
         * Interpreted by subclasses: an absolute size in SlideAnimation, factors of the start size
         * in ScaleSlideAnimation.
         */
        final Point2 endSize;
        double startWidth;
        double startHeight;
        private final AnimationListener onChange;

        PositionAnimation(final Figure target, final Point2 endSize, final Step step, final long duration,
                          final AnimationListener onChange){
            super(step, duration);
            this.target = target;
            this.endSize = endSize;
            this.onChange = onChange;
            // Provisional values; start reads the size again.
            startWidth = target.getWidth();
            startHeight = target.getHeight();
        }

        public void start(){
            // The size is read after super.start, so a size set by the step's forward becomes the
            // starting size.
            super.start();
            startWidth = target.getWidth();
            startHeight = target.getHeight();
            if(onChange != null){
                onChange.detachItem(target);
                attachEdges(target, onChange);
            }
        }//end start()

        public void stop(){
            if(onChange != null){
                detachEdges(target, onChange);
                onChange.attachItem(target);
            }
            super.stop();
        }//end stop()

        @Override
        void restore(){
            // Without a step, stop resizes the figure back to the size read at start.
            target.setSize(startWidth, startHeight);
        }//end restore()
    }

    /** Scales a Figure to an absolute size from its current starting
     * dimensions.
     */
    static final class SlideAnimation extends PositionAnimation{

        public SlideAnimation(final Figure target, final Point2 endSize, final Step step, final long duration,
                              final AnimationListener onChange){
            super(target, endSize, step, duration, onChange);
        }//end SlideAnimation

        public void update(final double t){
            // Example: from 40x20 to an end size of (100, 50), t = 0.5 gives 70x35.
            final double s = 1d - t;
            target.setSize(s * startWidth + t * endSize.getX(),
                    s * startHeight + t * endSize.getY());
        }//end update()
    }

    /** Scales a Figure relative to its current starting dimensions.
     */
    static final class ScaleSlideAnimation extends PositionAnimation{
        public ScaleSlideAnimation(final Figure target, final Point2 endSize, final Step step, final long duration,
                                   final AnimationListener onChange){
            super(target, endSize, step, duration, onChange);
        }

        public void update(final double t){
            // The end size is taken as factors of the start size. Example: 40x20 with factors (2,
            // 0.5) gives 60x15 at t = 0.5 and 80x10 at t = 1.
            final double s = 1d - t;
            target.setSize(s * startWidth + t * (endSize.getX() * startWidth),
                    s * startHeight + t * (endSize.getY() * startHeight));
        }
    }

    /** Animates a Figure's center, size and colors towards those of another Figure.
     */
    static final class ColorAnimation extends StepAnimation{

        private final Figure fromStyle;
        private final Figure toStyle;
        private final Figure target;
        private ColorRange[] colorRanges;
        private final AnimationListener onChange;

        public ColorAnimation(final Figure from, final Figure to, final Step step, final long duration,
                              final AnimationListener onChange){
            super(step, duration);
            this.onChange = onChange;
            // A copy of from keeps the starting geometry and colors, while from itself is the
            // figure being changed; to is read live on each update.
            fromStyle = from.copy();
            toStyle = to;
            target = from;
            colorRanges = null;
        }//end ColorAnimation()

        public void start(){
            final Color fillA = fromStyle.getFillColor();
            final Color textA = fromStyle.getTextColor();
            final Color fillB = toStyle.getFillColor();
            final Color textB = toStyle.getTextColor();
            // Text color falls back to the fill when missing, and is null whenever the fill is
            // null, so text only fades along with a fill.
            final Color text1 = fillA == null ? null : textA == null ? fillA : textA;
            final Color text2 = fillB == null ? null : textB == null ? fillB : textB;
            // Three ranges for fill, text and border; a slot is null only when both of its colors
            // are null, and update then leaves that color alone.
            colorRanges = new ColorRange[]{
                    ColorRange.of(fillA, fillB),
                    ColorRange.of(text1, text2),
                    ColorRange.of(fromStyle.getBorderColor(), toStyle.getBorderColor())
            };
            if(onChange != null){
                onChange.detachItem(target);
                attachEdges(target, onChange);
            }
            super.start();
        }//end start()

        public void update(final double t){
            // Center and size blend linearly from the snapshot toward the live destination figure.
            target.setCenterX(((1d - t) * fromStyle.getCenterX() + t * toStyle.getCenterX()));
            target.setCenterY(((1d - t) * fromStyle.getCenterY() + t * toStyle.getCenterY()));
            target.setWidth(((1d - t) * fromStyle.getWidth() + t * toStyle.getWidth()));
            target.setHeight(((1d - t) * fromStyle.getHeight() + t * toStyle.getHeight()));
            if(null != colorRanges[0]){
                final Color c = colorRanges[0].colorAt(t);
                target.setFillColor(c);
            }
            if(null != colorRanges[1]){
                final Color c = colorRanges[1].colorAt(t);
                target.setTextColor(c);
            }
            if(null != colorRanges[2]){
                final Color c = colorRanges[2].colorAt(t);
                target.setBorderColor(c);
            }
        }//end update()

        public void stop(){
            if(onChange != null){
                detachEdges(target, onChange);
                onChange.attachItem(target);
            }
            // Ranges are dropped so the next start builds them from current colors.
            colorRanges = null;
            super.stop();
        }//end stop()

        @Override
        void restore(){
            // Without a step, stop returns every property animated here to the snapshot taken at
            // construction.
            target.setCenterX(fromStyle.getCenterX());
            target.setCenterY(fromStyle.getCenterY());
            target.setWidth(fromStyle.getWidth());
            target.setHeight(fromStyle.getHeight());
            target.setFillColor(fromStyle.getFillColor());
            target.setTextColor(fromStyle.getTextColor());
            target.setBorderColor(fromStyle.getBorderColor());
        }//end restore()

        static final class ColorRange{
            static final int RED_INDEX = 0;
            static final int GREEN_INDEX = 1;
            static final int BLUE_INDEX = 2;
            static final int ALPHA_INDEX = 3;
            final int[] fromRgba;
            final int[] toRgba;

            public ColorRange(final Color from, final Color to){
                // Channels are stored in red, green, blue, alpha order as the index constants
                // give.
                fromRgba = new int[]{from.getRed(), from.getGreen(), from.getBlue(), from.getAlpha()};
                toRgba = new int[]{to.getRed(), to.getGreen(), to.getBlue(), to.getAlpha()};
            }//end ColorRange()

            public Color colorAt(final double t){
                // Each channel blends linearly and is truncated. Example: opaque red to opaque
                // blue at t = 0.5 gives (127, 0, 127, 255). A t outside 0 to 1 can push a channel
                // outside 0 to 255, which Color rejects.
                final double s = 1d - t;
                return new Color((int)(s * fromRgba[RED_INDEX] + t * toRgba[RED_INDEX]),
                        (int)(s * fromRgba[GREEN_INDEX] + t * toRgba[GREEN_INDEX]),
                        (int)(s * fromRgba[BLUE_INDEX] + t * toRgba[BLUE_INDEX]),
                        (int)(s * fromRgba[ALPHA_INDEX] + t * toRgba[ALPHA_INDEX]));
            }//end colorAt()

            static ColorRange of(final Color from, final Color to){
                // A missing end is replaced by a transparent copy of the other, so a color fades
                // in or out rather than jumping; both missing gives null.
                if(null != from){
                    if(null != to)
                        return new ColorRange(from, to);
                    final Color transparent = transparentOf(from);
                    return new ColorRange(from, transparent);
                }else if(null != to){
                    final Color transparent = transparentOf(to);
                    return new ColorRange(transparent, to);
                }
                return null;
            }//end of

            private static Color transparentOf(final Color source){
                return new Color(source.getRed(), source.getGreen(), source.getBlue(), 0);
            }//end transparentOf
        }//end ColorRange
    }//end ColorAnimation

    /** Zooms a GridContext to an absolute zoom level, interpolating
     * on a logarithmic scale from its current starting zoom.
     */
    static final class ZoomAnimation extends StepAnimation{
        private static final double LN_2 = Math.log(2);
        private final GridContext target;
        private final double endScale;
        private final AnimationListener onChange;
        private final double logEndScale;
        private double startScale;
        private double logStartScale;

        public ZoomAnimation(final GridContext target, final double scale,
                             final Step step, final long duration, final AnimationListener onChange){
            super(step, duration);
            this.target = target;
            endScale = scale;
            this.onChange = onChange;
            // Zoom is interpolated between the base-2 logarithms of the start and end zoom, so
            // each equal step in t multiplies the zoom by the same factor. For example, zooming
            // from 1 to 4 uses exponents 0 and 2, and t = 0.5 gives 2^1 = 2. scale must be
            // positive, or its logarithm is not finite.
            logEndScale = Math.log(scale) / LN_2;
            // Provisional; start reads the zoom again and computes its logarithm there, which
            // requires a positive zoom.
            startScale = target.getZoom();
        }

        public void start(){
            startScale = target.getZoom();
            logStartScale = Math.log(startScale) / LN_2;
            super.start();
        }

        public void update(final double t){
            // Below 1 the zoom follows the exponential blend; exactly 1 sets the end value
            // directly so rounding in pow cannot leave it slightly off; above 1 nothing is set.
            if(t < 1)
                target.setZoom(Math.pow(2, (1d - t) * logStartScale + t * logEndScale));
            else if(t == 1)
                target.setZoom(endScale);
            if(onChange != null)
                onChange.tick();
        }

        @Override
        void restore(){
            target.setZoom(startScale);
        }
    }//end ZoomAnimation

    /** Flashes an item's color and grows it briefly.
     */
    static final class ShakeAnimation implements Animation{
        /**
         * Implements Animation directly, so no Step runs; start and stop always change and restore
         * the figure themselves.
         */
        private final Figure target;
        private final long duration;
        private final AnimationListener onChange;
        private Color color;
        private double startWidth;
        private double startHeight;
        private int offsetB;
        private int offsetG;
        private int offsetR;

        ShakeAnimation(final Figure item, final long duration, final AnimationListener onChange){
            target = item;
            this.duration = duration;
            this.onChange = onChange;
        }

        public void start(){
            startWidth = target.getWidth();
            startHeight = target.getHeight();
            color = target.getFillColor();
            final int r = color.getRed();
            final int g = color.getGreen();
            final int b = color.getBlue();
            // Each channel is pushed 100 toward the far side of the range: channels above 128 go
            // down, the others go up. Example: red 200 gets -100 and green 50 gets +100.
            if(r > 128)
                offsetR = -100;
            else
                offsetR = 100;
            if(g > 128)
                offsetG = -100;
            else
                offsetG = 100;
            if(b > 128)
                offsetB = -100;
            else
                offsetB = 100;
            if(onChange != null)
                onChange.detachItem(target);
        }

        public void update(double t){
            // t is folded so the effect rises until 0.5 and falls back to 0 at 1, peaking at half
            // the offset. Example: red 200 at t = 0.5 becomes 150, and the figure grows by 5 in
            // each dimension.
            if(0.5 <= t)
                t = 1d - t;
            // The three-argument Color is opaque, so during the shake any alpha of the fill is
            // dropped; stop puts the original color back. clamp keeps each channel within 0 to
            // 255.
            final Color c = new Color(clamp(color.getRed() + (int)(t * offsetR)),
                    clamp(color.getGreen() + (int)(t * offsetG)),
                    clamp(color.getBlue() + (int)(t * offsetB)));
            target.setFillColor(c);
            target.setSize(startWidth + t * 10, startHeight + t * 10);
        }

        public void stop(){
            if(onChange != null)
                onChange.attachItem(target);
            // Color and size return to what start captured; the figure is reattached first.
            target.setFillColor(color);
            target.setSize(startWidth, startHeight);
        }

        @Override
        public long getDuration(){
            return duration;
        }//end getDuration()

        private int clamp(final int i){
            if(i < 0)
                return 0;
            else if(i > 255)
                return 255;
            return i;
        }
    }//end ShakeAnimation

    /** Breaks a drawable's rendered image into pieces that fly apart or together. */
    static final class ExplodeAnimation extends StepAnimation{
        private final BitVector source;
        private final RealizedGraph group;
        private final boolean reversed;
        private final AnimationListener onChange;
        /**
         * Built fresh in start from a new rendering and dropped in stop.
         */
        private ParticleField particles;

        public ExplodeAnimation(final BitVector source, final RealizedGraph group, final boolean reversed,
                                final Step step, final long duration, final AnimationListener onChange){
            super(step, duration);
            this.source = source;
            this.group = group;
            this.reversed = reversed;
            this.onChange = onChange;
        }//end ExplodeAnimation

        @Override
        public void start(){
            final Rectangle bounds = new Rectangle(source.getBounds());
            // A 10-pixel margin is added on each side before rendering.
            bounds.grow(10, 10);
            // The grid size is the larger bounds dimension divided by 4, capped at 16. Example:
            // 100x40 gives 16, 20x20 gives 5; create may halve it further.
            particles = ParticleField.create(createRenderedImageEffect(source, bounds), bounds,
                    Math.min(16, Math.max((int)Math.rint(bounds.getWidth() / 4d), (int)Math.rint(bounds.getHeight() / 4d)))
                    , reversed);
            // The field is registered with the graph and the listener until stop removes it.
            group.addGraphListener(particles);
            if(onChange != null)
                onChange.attachPaint(particles);
            super.start();
        }//end start()

        @Override
        public void update(final double t){
            particles.setProgress(t);
        }//end update()

        @Override
        public void stop(){
            if(onChange != null)
                onChange.detachPaint(particles);
            group.removeGraphListener(particles);
            particles = null;
            super.stop();
        }//end stop()

        static final class ParticleField implements GraphListener{
            /**
             * Column indices into each piece's parameter row: top-left offset from the center,
             * velocity, and the progress at which its fade begins.
             */
            private static final int OFFSET_X = 0;
            private static final int OFFSET_Y = 1;
            private static final int VELOCITY_X = 2;
            private static final int VELOCITY_Y = 3;
            private static final int FADE_AT = 4;
            private final Rectangle bounds;
            private final BufferedImage[] images;
            private final double[][] params;
            private final boolean reversed;
            /**
             * One unseeded generator shared by every field, so each explosion scatters
             * differently.
             */
            private static final Random RANDOM = new Random();
            private double progress;


            ParticleField(final Rectangle bounds, final BufferedImage[] images, final double[][] params, final boolean reversed){
                this.bounds = bounds;
                this.images = images;
                this.params = params;
                this.reversed = reversed;
                progress = 0;
            }//end ParticleField

            public double getProgress(){
                return progress;
            }//end getProgress()

            public void setProgress(final double progress){
                this.progress = progress;
            }//end setProgress()

            @Override
            public void paint(final Graphics2D g){
                final double centerX = bounds.getCenterX();
                final double centerY = bounds.getCenterY();
                // Reversed runs the spread from full to none, so the pieces fly together.
                final double exp = reversed ? 1 - progress : progress;
                final double limit = 55d;
                // Spread distance reaches 55 at full progress and multiplies each velocity.
                final double pos = exp * limit;
                int dx;
                int dy;
                for(int i = 0; i < images.length; i++){
                    // Offsets were measured from the box's half size, so at spread 0 each piece
                    // lands on its original spot: center + startX - width/2 equals bounds.x +
                    // startX.
                    dx = (int)(centerX + (pos * params[i][VELOCITY_X] + params[i][OFFSET_X]));
                    dy = (int)(centerY + (pos * params[i][VELOCITY_Y] + params[i][OFFSET_Y]));
                    final AffineTransform af = g.getTransform();
                    // Each piece turns about its own center by 0.035 radians per unit of spread,
                    // up to 1.925 radians.
                    g.rotate(0.035 * pos,
                            dx + images[i].getWidth() * 0.5d,
                            dy + images[i].getHeight() * 0.5d);
                    final Composite comp = g.getComposite();
                    if(!reversed){
                        // Forward, alpha falls linearly from 1 at the fade point to 0 at progress
                        // 1. Example: fade point 0.8 and progress 0.9 give 0.5. A fade point of
                        // exactly 1 gives 0 rather than dividing by zero.
                        if(progress >= params[i][FADE_AT])
                            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                                    1d > params[i][FADE_AT] ? (float)((1 - progress) / (1 - params[i][FADE_AT])) : 0));
                    }else{
                        // Reversed, alpha rises from 0 to 1 until progress reaches the fade point;
                        // a fade point of 0 gives full alpha rather than dividing by zero.
                        if(progress <= params[i][FADE_AT])
                            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                                    0 < params[i][FADE_AT] ? (float)(progress / params[i][FADE_AT]) : 1f));
                    }
                    g.drawImage(images[i], dx, dy, null);
                    // Composite and transform are restored after each piece so rotations and
                    // alphas do not pile up.
                    g.setComposite(comp);
                    g.setTransform(af);
                }
            }//end paint()

            @Override
            public Rectangle getBounds(){
                final Rectangle view = new Rectangle();
                final double centerX = bounds.getCenterX();
                final double centerY = bounds.getCenterY();
                final double exp = reversed ? 1 - progress : progress;
                final double limit = 55d;
                final double pos = exp * limit;
                int dx;
                int dy;
                int maxX;
                int maxY;
                for(int i = 0; i < images.length; i++){
                    // Positions are computed as in paint, shifted by 10 on both axes; view is
                    // stretched to reach each piece's far corner.
                    dx = (int)(centerX + (pos * params[i][VELOCITY_X] + params[i][OFFSET_X])) + 10;
                    dy = (int)(centerY + (pos * params[i][VELOCITY_Y] + params[i][OFFSET_Y])) + 10;
                    if(dx < view.x)
                        view.x = dx;
                    if(dy < view.y)
                        view.y = dy;
                    maxX = dx + images[i].getWidth();
                    if(maxX > view.x + view.width)
                        view.width = view.width + (maxX - view.x - view.width);
                    maxY = dy + images[i].getHeight();
                    if(maxY > view.y + view.height)
                        view.height = view.height + (maxY - view.y - view.height);
                }
                return view;
            }//end getBounds()

            static ParticleField create(final ImageEffect image, final Rectangle boundingBox, final int sections, final boolean reversed){
                final int picWidth = image.getImageWidth();
                final int picHeight = image.getImageHeight();
                int splitCount = sections;
                // The grid is halved until every piece is at least one pixel wide and high.
                // Example: a 6-pixel-wide image goes from 16 to 8 to 4 pieces across.
                while(0 == picWidth / splitCount || 0 == picHeight / splitCount)
                    splitCount = splitCount / 2;
                final int splitWidth = picWidth / splitCount;
                // Leftover pixels go one each to the first columns and rows. Example: width 50 in
                // 16 columns gives 3 pixels each with 2 left over, so the first two columns are 4
                // wide.
                final int extraWidth = picWidth % splitCount;
                final int splitHeight = picHeight / splitCount;
                final int extraHeight = picHeight % splitCount;
                final double centerX = boundingBox.getWidth() * 0.5d;
                final double centerY = boundingBox.getHeight() * 0.5d;
                final BufferedImage[] images = new BufferedImage[splitCount * splitCount];
                final double[][] params = new double[images.length][5];
                final BufferedImage source = image.image;
                for(int startX, width, startY = 0, y = 0; y < splitCount; y++){
                    final int height = y < extraHeight ? splitHeight + 1 : splitHeight;
                    startX = 0;
                    for(int x = 0; x < splitCount; x++){
                        width = x < extraWidth ? splitWidth + 1 : splitWidth;
                        final int index = y * splitCount + x;
                        // getSubimage shares pixel data with the rendered image instead of copying
                        // it.
                        images[index] = source.getSubimage(startX, startY, width, height);
                        params[index][OFFSET_X] = startX - centerX;
                        params[index][OFFSET_Y] = startY - centerY;
                        for(int i = 0; i < 2; i++){
                            // Velocity is a random fraction of the piece's offset, so pieces fly
                            // outward and farther pieces move faster. Example: an offset of -30
                            // gives a velocity between -30 and 0. A piece exactly on a center line
                            // gets 1 or -1 so it still moves.
                            params[index][i + 2] = RANDOM.nextDouble() * params[index][i];
                            if(0 == params[index][i])
                                params[index][i + 2] = RANDOM.nextBoolean() ? 1 : -1;
                        }
                        // The fade point is drawn from [0, 0.5); forward it is flipped to (0.5,
                        // 1], so forward pieces fade late and reversed pieces appear early.
                        params[index][FADE_AT] = RANDOM.nextDouble() * 0.5d;
                        if(!reversed)
                            params[index][FADE_AT] = 1 - params[index][FADE_AT];
                        startX += width;
                    }
                    startY += height;
                }
                return new ParticleField(boundingBox, images, params, reversed);
            }//end create()

            static double hypot(final double x, final double y){
                return Math.sqrt(x * x + y * y);
            }//end hypot
        }//end ParticleField
    }//end ExplodeAnimation

    static final class BlurAnimation extends ImageAnimationBase{
        private final boolean reversed;
        private BufferedImage cachedImage;

        BlurAnimation(final BitVector source, final RealizedGraph group, final Scalar alpha, final Progress progress,
                      final boolean reversed, final Step step, final long duration, final AnimationListener onChange){
            // Rotation and shear are fixed at zero and scale at one, so only alpha and blur
            // change.
            super(source, group, alpha, ConstantScalar.ZERO, ConstantPoint.ZERO, ConstantPoint.ONE, progress, step, duration, onChange);
            this.reversed = reversed;
        }//end BlurAnimation

        @Override
        public void start(){
            final Rectangle bounds = new Rectangle(source.getBounds());
            // A 20-pixel margin on each side; ConvolveOp zero-fills edges by default, at most 7
            // pixels deep for the widest 15-pixel kernel.
            bounds.grow(20, 20);
            // The sharp rendering is kept as the input for every frame's blur.
            cachedImage = renderToImage(source, bounds);
            // A blank image of the same size receives the blurred result each frame.
            final ImageEffect image = createImageEffect(source, bounds);
            imageEffect = new TransformEffect(image);
            applyMatrix(imageEffect);
            group.addGraphListener(imageEffect);
            if(onChange != null)
                onChange.attachPaint(imageEffect);
            super.start();
        }//end start()

        @Override
        public void update(final double t){
            super.update(t);
            // t picks one of the ten kernel levels. Example: t = 0.5 gives rint(4.5) = 4; reversed
            // gives 9 - 4 = 5.
            int size = (int)Math.rint(t * (BlurKernels.GAUSS_1D_KERNELS.length - 1));
            if(reversed)
                size = BlurKernels.GAUSS_1D_KERNELS.length - 1 - size;
            // The horizontal pass writes into a new image, the vertical pass then writes into the
            // image the effect paints.
            BlurKernels.GAUSS_1D_KERNELS[size][1].filter(
                    BlurKernels.GAUSS_1D_KERNELS[size][0].filter(cachedImage, null),
                    ((ImageEffect)imageEffect.source).image);

        }//end update()

        @Override
        public void stop(){
            super.stop();
            cachedImage = null;
        }//end stop()
    }//end BlurAnimation

    static final class BlurKernels{
        /**
         * Ten blur levels; each row of the 1D table holds a horizontal and a vertical pass of the
         * same Gaussian, and the 2D table the combined kernel.
         */
        static ConvolveOp[][] GAUSS_1D_KERNELS;
        static ConvolveOp[] GAUSS_2D_KERNELS;

        static{
            // Kernel sizes and sigmas by level; wider kernels accompany larger sigmas.
            final int[] sizes = new int[]{5, 7, 9, 9, 11, 11, 13, 13, 15, 15};
            final double[] sigmas = new double[]{0.5, 1.0, 1.5, 2.0, 2.33d, 2.660, 3.0, 3.33d, 3.66d, 4.0};
            GAUSS_1D_KERNELS = new ConvolveOp[sizes.length][2];
            GAUSS_2D_KERNELS = new ConvolveOp[sizes.length];
            for(int i = 0; i < GAUSS_1D_KERNELS.length; i++){
                GAUSS_1D_KERNELS[i][0] = new ConvolveOp(new Kernel(sizes[i], 1, kernel1D(sigmas[i], sizes[i])));
                GAUSS_1D_KERNELS[i][1] = new ConvolveOp(new Kernel(1, sizes[i], kernel1D(sigmas[i], sizes[i])));
                GAUSS_2D_KERNELS[i] = new ConvolveOp(new Kernel(sizes[i], sizes[i], kernel2D(sigmas[i], sizes[i])));
            }
        }//end static

        static double gaussian1D(final double sigma, final double x){
            // Averages the Gaussian at samples spaced 0.1 across the pixel, from x - 0.5 up to
            // about x + 0.5, and divides by 11.
            final double a = 1d / (Math.sqrt(2 * Math.PI) * sigma);
            double b = 0;
            for(double i = x - 0.5d; i < x + 0.6d; i += 0.1)
                b += a * Math.pow(Math.E, -i * i / (2d * sigma * sigma));
            return b / 11.0d;
        }//end gaussian1D()

        static double gaussian2D(final double sigma, final double x, final double y){
            // Averages the 2D Gaussian over a grid of samples spaced 0.1 across the pixel in both
            // axes, dividing by 121.
            final double a = 1d / (2d * Math.PI * sigma * sigma);
            double b = 0;
            for (double i = y - 0.5d; i < y + 0.6d; i += 0.1d)
                for (double j = x - 0.5d; j < x + 0.6d; j += 0.1d)
                    b += a * Math.pow(Math.E, -(j * j + i * i) / (2d * sigma * sigma));
            return b / 121d;
        }//end gaussian2D()

        static float[] kernel1D(final double sigma, final int dim){
            final float[] data = new float[dim];
            float sum = 0;
            // Samples sit at offsets i - dim/2, for example -2.5 to 1.5 for dim 5; dividing by the
            // sum makes the weights total 1 so blurring keeps overall brightness.
            for(int i = 0; i < dim; i++)
                sum += data[i] = (float)gaussian1D(sigma, i - dim * 0.5d);
            for(int i = 0; i < data.length; i++)
                data[i] /= sum;
            return data;
        }//end kernel1D

        static float[] kernel2D(final double sigma, final int dim){
            final float[] data = new float[dim * dim];
            float sum = 0;
            for(int y = 0; y < dim; y++)
                for(int x = 0; x < dim; x++)
                    sum += data[x + y * dim] = (float)gaussian2D(sigma,
                            x - dim * 0.5d, y - dim * 0.5d);
            // Normalized like the 1D kernel, so the weights total 1.
            for(int i = 0; i < data.length; i++)
                data[i] /= sum;
            return data;
        }//end kernel2D
    }//end BlurKernels

    static class ImageMoveAnimation extends ImageAnimationBase{

        ImageMoveAnimation(final BitVector source, final RealizedGraph group, final ImageAnimationParams params,
                           final Step step, final long duration, final AnimationListener onChange){
            // params is both the source of the transform values and the Progress, so its
            // setProgress drives the same alpha, rotation, shear and scale objects that
            // applyMatrix reads.
            this(source, group,
                    params.alpha, params.rotation, params.shear, params.scale,
                    params, step, duration, onChange);
        }//end ImageMoveAnimation

        ImageMoveAnimation(final BitVector source, final RealizedGraph group, final Scalar alpha, final Scalar rotation,
                           final Point2 shear, final Point2 scale, final Progress progress,
                           final Step step, final long duration, final AnimationListener onChange){
            super(source, group, alpha, rotation, shear, scale, progress, step, duration, onChange);
        }//end ImageMoveAnimation

        @Override
        public void start(){
            final Rectangle bounds = new Rectangle(source.getBounds());
            bounds.grow(10, 10);// buffer
            // The source is rendered once; the image then follows the source's bounds center, so
            // later appearance changes are not shown but movement is.
            final ImageEffect image = createRenderedImageEffect(source, bounds);
            imageEffect = new TransformEffect(image);
            applyMatrix(imageEffect);
            group.addGraphListener(imageEffect);
            if(onChange != null)
                onChange.attachPaint(imageEffect);
            super.start();
        }//end start()
    }//end ImageMoveAnimation

    static class ImageFadeAnimation extends ImageAnimationBase{
        ImageFadeAnimation(final BitVector source, final RealizedGraph group, final ImageAnimationParams params,
                           final Step step, final long duration, final AnimationListener onChange){
            // Same wiring as ImageMoveAnimation: params drives the values it also supplies.
            this(source, group,
                    params.alpha, params.rotation, params.shear, params.scale,
                    params, step, duration, onChange);
        }//end ImageFadeAnimation

        ImageFadeAnimation(final BitVector source, final RealizedGraph group, final Scalar alpha, final Scalar rotation,
                           final Point2 shear, final Point2 scale, final Progress progress,
                           final Step step, final long duration, final AnimationListener onChange){
            super(source, group, alpha, rotation, shear, scale, progress, step, duration, onChange);
        }//end ImageFadeAnimation

        @Override
        public void start(){
            // The source is painted live through the transform instead of from a snapshot.
            imageEffect = new TransformEffect(source);
            applyMatrix(imageEffect);
            group.addGraphListener(imageEffect);
            if(onChange != null)
                onChange.attachPaint(imageEffect);
            super.start();
        }//end start()
    }//end ImageFadeAnimation

    static BufferedImage createScreenCompatibleImage(final Rectangle bounds){
        // The passed rectangle's size is changed in place; at scale 1.0 it stays the same.
        bounds.width *= RENDER_SCALE;
        bounds.height *= RENDER_SCALE;
        // A translucent image compatible with the default screen; in a headless environment
        // getDefaultScreenDevice throws HeadlessException.
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().
                getDefaultConfiguration().createCompatibleImage(bounds.width, bounds.height, Transparency.TRANSLUCENT);
    }//end createScreenCompatibleImage()

    static BufferedImage renderToImage(final BitVector source, final Rectangle bounds){
        final BufferedImage image = createScreenCompatibleImage(bounds);
        final Graphics2D g = image.createGraphics();
        try{
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.scale(1.0f, 1.0f);
            // The shift puts the top-left of bounds at pixel (0, 0), so the source's drawing
            // within bounds fills the image.
            g.translate(-bounds.x, -bounds.y);
            source.paint(g);
        }finally{
            // The graphics context is disposed even if painting throws.
            g.dispose();
        }
        return image;
    }//end renderToImage()

    static ImageEffect createImageEffect(final BitVector source, final Rectangle bounds){
        // The image is left blank for the caller to fill, as BlurAnimation does each frame.
        final BufferedImage image = createScreenCompatibleImage(bounds);
        return new ImageEffect(source, image, bounds);
    }//end createImageEffect()

    static ImageEffect createRenderedImageEffect(final BitVector source, final Rectangle bounds){
        // The source is painted into the image once, now.
        return new ImageEffect(source, renderToImage(source, bounds), bounds);
    }//end createRenderedImageEffect()

    /** Paints a buffered image of a source effect, centered on the source's current bounds. */
    static class ImageEffect implements BitVector{
        private final BitVector source;
        private final BufferedImage image;
        private final Rectangle bounds;
        private final Point2 halfSize;
        private Point2 center;

        ImageEffect(final BitVector source, final BufferedImage image, final Rectangle bounds){
            this.source = source;
            this.image = image;
            // A copy, so later changes to the caller's rectangle do not move the effect.
            this.bounds = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
            // Half size is fixed at construction and subtracted from the live center.
            halfSize = Points.of(bounds.getWidth() * 0.5, bounds.getHeight() * 0.5);
            // Reads the source's current bounds on every access.
            center = new BoundsCenter(source);
        }//end ImageEffect()

        /**
         * Equal to the image's pixel size while RENDER_SCALE is 1.
         */
        int getImageWidth(){
            return bounds.width;
        }//end getImageWidth()

        int getImageHeight(){
            return bounds.height;
        }//end getImageHeight()

        @Override
        public void paint(final Graphics2D g){
            // getBounds moves x and y to the source's current center before drawing. Example: a
            // 60x40 image whose source is centered at (200, 100) is drawn at (170, 80).
            getBounds();
            g.drawImage(image, bounds.x, bounds.y, null);
        }//end paint()

        @Override
        public void paintBox(final Graphics2D g){
            // Box painting shows the live source, not the image.
            source.paintBox(g);
        }//end paintBox()

        @Override
        public Rectangle getBounds(){
            bounds.x = (int)(center.getX() - halfSize.getX());
            bounds.y = (int)(center.getY() - halfSize.getY());
            return bounds;
        }//end getBounds()
    }//end ImageEffect

    /**
     * Combines a readable point with progress driving, so one object can serve as a shear or scale
     * value and be advanced by ImageAnimationParams.
     */
    interface Point3 extends Point2, Progress{}

    /**
     * Paints a source with alpha and a rotation, shear and scale about the source's center, taking
     * the six values from matrix.
     */
    static final class TransformEffect implements BitVector{
        private final BitVector source;
        private final double[] matrix;
        private final Rectangle bounds;
        static final int TRANSFORM_ALPHA = 0;// 0
        static final int TRANSFORM_ROTATION = 1;// 1
        static final int TRANSFORM_SHEAR_X = 2;// 2
        static final int TRANSFORM_SHEAR_Y = 3;// 3
        static final int TRANSFORM_SCALE_X = 4;// 4
        static final int TRANSFORM_SCALE_Y = 5;// 5

        public TransformEffect(final BitVector source){
            this.source = source;
            // Scale starts at zero, so nothing is painted until applyMatrix sets it; every start
            // in this holder calls applyMatrix right after construction.
            matrix = new double[]{1f, 0d, 1d, 1d, 0d, 0d};
            bounds = new Rectangle(source.getBounds());
        }//end TransformEffect()

        @Override
        public Rectangle getBounds(){
            final Rectangle sourceBounds = source.getBounds();
            final double originX = sourceBounds.getCenterX();
            final double originY = sourceBounds.getCenterY();
            final AffineTransform ax = new AffineTransform();
            // Applied to a point, the last call acts first: scale, then shear, then rotate, all
            // about the center. Example: scale 2 alone maps a 20x10 box at (40, 45) to 40x20 at
            // (30, 40).
            ax.translate(originX, originY);
            ax.rotate(matrix[TRANSFORM_ROTATION]);
            ax.shear(matrix[TRANSFORM_SHEAR_X], matrix[TRANSFORM_SHEAR_Y]);
            ax.scale(matrix[TRANSFORM_SCALE_X], matrix[TRANSFORM_SCALE_Y]);
            ax.translate(-originX, -originY);
            Geometry.transformRect(sourceBounds.getX(), sourceBounds.getY(), sourceBounds.width, sourceBounds.height, ax, bounds);
            return bounds;
        }//end getBounds()

        @Override
        public void paint(final Graphics2D g){
            paintTransformed(g, false);
        }//end paint()

        @Override
        public void paintBox(final Graphics2D g){
            paintTransformed(g, true);
        }//end paintBox()

        private void paintTransformed(final Graphics2D g, final boolean box){
            // A zero scale on either axis skips painting entirely.
            if(0d != matrix[TRANSFORM_SCALE_X] && 0d != matrix[TRANSFORM_SCALE_Y]){
                final AffineTransform ax = g.getTransform();
                final Composite comp = g.getComposite();
                // AlphaComposite.getInstance rejects an alpha outside 0 to 1 with
                // IllegalArgumentException.
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)matrix[TRANSFORM_ALPHA]));
                final Rectangle sourceBounds = source.getBounds();
                final double originX = sourceBounds.getCenterX();
                final double originY = sourceBounds.getCenterY();
                final AffineTransform af = new AffineTransform();
                af.translate(originX, originY);
                af.rotate(matrix[TRANSFORM_ROTATION]);
                af.shear(matrix[TRANSFORM_SHEAR_X], matrix[TRANSFORM_SHEAR_Y]);
                af.scale(matrix[TRANSFORM_SCALE_X], matrix[TRANSFORM_SCALE_Y]);
                af.translate(-originX, -originY);
                // The transform is appended to the current one and both transform and composite
                // are restored after painting.
                g.transform(af);
                if(box)
                    source.paintBox(g);
                else
                    source.paint(g);
                g.setComposite(comp);
                g.setTransform(ax);
            }
        }//end paintTransformed()
    }//end TransformEffect

    static final class ImageAnimationParams implements Progress{
        private final MutableScalar alpha;
        private final MutableScalar rotation;
        private final Point3 shear;
        private final Point3 scale;

        public ImageAnimationParams(final boolean collapsing){
            // Only alpha changes: with true it rises from 0 to 1 as progress grows, with false it
            // falls from 1 to 0; rotation, shear and scale stay constant.
            this(new ToggleScalar(collapsing),
                    ConstantScalar.ZERO,
                    ConstantPoint.ZERO,
                    ConstantPoint.ONE
            );
        }//end ImageAnimationParams

        public ImageAnimationParams(final MutableScalar alpha, final MutableScalar rotation, final Point3 shear, final Point3 scale){
            this.alpha = alpha;
            this.rotation = rotation;
            this.shear = shear;
            this.scale = scale;
        }//end ImageAnimationParams()

        public void setProgress(final double progress){
            // The same progress goes to every value; constant ones ignore it. A ScaledScalar
            // rotation would turn progress into an angle.
            alpha.setValue(progress);
            rotation.setValue(progress);
            shear.setProgress(progress);
            scale.setProgress(progress);
        }//end setProgress()
    }//end ImageAnimationParams

    private abstract static class ImageAnimationBase extends StepAnimation{
        final BitVector source;
        final RealizedGraph group;
        final Scalar alpha;
        final Scalar rotation;
        final Point2 shear;
        final Point2 scale;
        final Progress progress;
        final AnimationListener onChange;
        TransformEffect imageEffect;
        boolean visible;

        ImageAnimationBase(final BitVector source, final RealizedGraph group,
                           final Scalar alpha, final Scalar rotation,
                           final Point2 shear, final Point2 scale,
                           final Progress progress,
                           final Step step, final long duration, final AnimationListener onChange){
            super(step, duration);
            this.source = source;
            this.group = group;
            this.alpha = alpha;
            this.rotation = rotation;
            this.shear = shear;
            // The wrapper reads the passed point on every call, so values changed through progress
            // show up at the next applyMatrix.
            this.scale = new Point2(){
                @Override
                public double getX(){
                    return scale.getX() / 1d;
                }//end getX()

                @Override
                public double getY(){
                    return scale.getY() / 1d;
                }//end getY()
            };
            this.progress = progress;
            this.onChange = onChange;
            visible = true;
        }//end ImageAnimationBase

        public void update(final double t){
            // Progress must be set first so applyMatrix reads this frame's values.
            progress.setProgress(t);
            applyMatrix(imageEffect);
        }//end update()

        public void stop(){
            if(onChange != null)
                onChange.detachPaint(imageEffect);
            // Undoes start's registration before super.stop runs the step's backward or restore.
            group.removeGraphListener(imageEffect);
            imageEffect = null;
            super.stop();
        }//end stop()

        /**
         * Fills the transform slots by index: alpha, rotation, the two shear factors and the
         * two scale factors. The values are read fresh on every call.
         */
        void applyMatrix(final TransformEffect e){
            e.matrix[0] = alpha.getValue();
            e.matrix[1] = rotation.getValue();
            e.matrix[2] = shear.getX();
            e.matrix[3] = shear.getY();
            e.matrix[4] = scale.getX();
            e.matrix[5] = scale.getY();
        }//end applyMatrix
    }//end ImageAnimationBase

    /** Base for animations that run an optional {@link Step} when started and stopped;
     * without a step, {@link #applyEnd()} and {@link #restore()} are called instead.
     */
    private abstract static class StepAnimation implements Animation{

        Step step;
        /**
         * Returned by getDuration; the class does not use it to time anything itself.
         */
        long duration;

        StepAnimation(final Step step, final long duration){
            this.step = step;
            this.duration = duration;
        }//end StepAnimation

        /**
         * Default does nothing; FadeColorAnimation overrides it to set its end state at start.
         */
        void applyEnd(){
        }//end applyEnd()

        /**
         * Default does nothing; subclasses put back what they captured in start.
         */
        void restore(){
        }//end restore()

        public long getDuration(){
            return duration;
        }

        /**
         * Subclasses that override start choose where to call this: before capturing their start
         * state, as PositionAnimation does, or after, as most others do.
         */
        public void start(){
            if(step != null)
                step.forward();
            else
                applyEnd();
        }

        public void stop(){
            if(step != null)
                step.backward();
            else
                restore();
        }
    }//end StepAnimation

    /** Sets the x or y coordinate of a GridContext's center. */
    static final class ViewCenterSetter implements AxisSetter{
        private final GridContext context;

        ViewCenterSetter(final GridContext context){
            this.context = context;
        }//end ViewCenterSetter

        /**
         * Each setter reads the current center and replaces one coordinate, so moving to a new
         * point takes two center updates.
         */
        public void setX(final double x){
            context.setCenter(x, context.getCenter().getY());
        }//end setX()

        public void setY(final double y){
            context.setCenter(context.getCenter().getX(), y);
        }//end setY()
    }//end ViewCenterSetter

    /** Moves the center of a replaceable target Figure. */
    static final class PointerAdapter implements AxisSetter{
        /**
         * Starts null in DualHandleTrace; a target must be set before setX or setY is called.
         */
        private Figure target;

        public PointerAdapter(final Figure target){
            this.target = target;
        }//end PointerAdapter

        public void setX(final double x){
            target.setCenterX(x);
        }//end setX()

        public void setY(final double y){
            target.setCenterY(y);
        }//end setY()

        public Figure getTarget(){
            return target;
        }//end getTarget()

        public void setTarget(final Figure target){
            this.target = target;
        }//end setTarget()
    }//end PointerAdapter

    /** The center of a drawable's current bounds. */
    static final class BoundsCenter implements Point2{
        private final GraphListener drawable;

        BoundsCenter(final GraphListener drawable){
            this.drawable = drawable;
        }//end BoundsCenter

        @Override
        public double getX(){
            // Bounds are recomputed on each read, so the center follows the drawable as it moves.
            return drawable.getBounds().getCenterX();
        }//end getX()

        @Override
        public double getY(){
            return drawable.getBounds().getCenterY();
        }//end getY()
    }//end BoundsCenter

    /**
     * A fixed value for both coordinates; setters and setProgress are ignored. ZERO and ONE serve
     * as neutral shear and scale.
     */
    static final class ConstantPoint implements MutablePoint2, Point3{
        public static final ConstantPoint ZERO = new ConstantPoint(0);
        public static final ConstantPoint ONE = new ConstantPoint(1);
        private final double value;

        public ConstantPoint(final double value){
            this.value = value;
        }//end ConstantPoint()

        @Override
        public void setProgress(final double progress){
        }//end setProgress()

        @Override
        public void setX(final double value){
        }//end setX()

        @Override
        public void setY(final double value){
        }//end setY()

        @Override
        public double getX(){
            return value;
        }//end getX()

        @Override
        public double getY(){
            return value;
        }//end getY()
    }//end ConstantPoint

    static final class LerpPoint implements Point3{
        private final double from;
        private final double to;
        private double t;

        public LerpPoint(final double from, final double to){
            t = 0d;
            this.from = from;
            this.to = to;
        }//end LerpPoint

        @Override
        public void setProgress(final double progress){
            t = progress;
        }//end setProgress()

        @Override
        public double getX(){
            // Both coordinates share one blend. Example: from 1 to 3 at progress 0.25 gives 1.5.
            return (1d - t) * from + t * to;
        }//end getX

        @Override
        public double getY(){
            return (1d - t) * from + t * to;
        }//end getY
    }//end LerpPoint

    static final class ScaledScalar implements MutableScalar{
        private final double scale;
        private double t;

        public ScaledScalar(final double scale){
            this.scale = scale;
        }//end ScaledScalar

        @Override
        public double getValue(){
            // The stored progress times the factor. Example: ScaledScalar(Math.PI) after
            // setValue(0.5) returns pi/2.
            return t * scale;
        }//end getValue()

        @Override
        public void setValue(final double value){
            t = value;
        }//end setValue()
    }//end ScaledScalar

    static final class ToggleScalar implements MutableScalar, Progress{
        private final boolean invert;
        private double value;

        public ToggleScalar(final boolean invert){
            this.invert = invert;
            // Starts at the value that progress 0 produces, so reads before the first update match
            // the start.
            value = invert ? 0d : 1d;
        }//end ToggleScalar

        @Override
        public double getValue(){
            return value;
        }//end getValue()

        @Override
        public void setValue(final double value){
            // Without inversion the value runs 1 - progress, for example 0.25 gives 0.75; inverted
            // it equals progress.
            this.value = invert ? value : 1d - value;
        }//end setValue()

        /** Progress sets the value, so one instance can be read and driven. */
        public void setProgress(final double progress){
            setValue(progress);
        }//end setProgress()
    }//end ToggleScalar

    /**
     * A fixed value; setValue is ignored, so a progress push leaves it unchanged.
     */
    static final class ConstantScalar implements MutableScalar{
        public static final ConstantScalar ZERO = new ConstantScalar(0);
        public static final ConstantScalar ONE = new ConstantScalar(1);
        private final double value;

        public ConstantScalar(final double value){
            this.value = value;
        }//end ConstantScalar

        @Override
        public double getValue(){
            return value;
        }//end getValue()

        @Override
        public void setValue(final double value){
        }//end setValue()
    }//end ConstantScalar

}//end EffectUtil
