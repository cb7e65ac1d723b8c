/*
 * Builds Animation objects for a graph view: effects on painted overlays, on node figures, on edge
 * shapes and their labels, and on the view's center and zoom. Each public factory checks the
 * duration, wraps its subject in an EffectUtil effect or step, and returns an animation that draws
 * on the view's RealizedGraph and gets the optional AnimationListener. The quality field picks
 * ImageMoveAnimation when it is SMOOTH and ImageFadeAnimation otherwise for most image-based
 * effects. The HandlerFactory constants supply the Step that settles the subject's final state.
 * staggerIn and staggerOut combine these pieces into one concurrent group whose per-element delays
 * come from a PositionMapper.
 */
package app.view;

import app.animation.Animation;
import app.animation.AnimationGroup;
import app.animation.Animations;
import app.animation.AnimationRunner;
import app.graph.model.EdgeCursor;
import app.graph.model.IntNodeMap;
import app.graph.model.NodeCursor;
import app.geom.AxisSetter;
import app.geom.Point2;
import app.geom.Progress;
import app.geom.Scalar;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

public class AnimationBuilder {
	/**
	 * Never null, because both constructors set NORMAL and setQuality rejects null. Every test of
	 * it in this class compares against SMOOTH alone.
	 */
	Quality quality;
	/**
	 * Supplies the drawing that every effect paints on, through getRoot, and is the target of
	 * moveViewTo, animatePathTracked and zoomTo.
	 */
	GridContext view;
	/**
	 * Null when built from a GridContext. Every method call made on this field here is guarded by
	 * a null check, while the animations receive it unchanged, null included.
	 */
	AnimationListener context;

	public AnimationBuilder(GridContext view_) {
		view = view_;
		context = null;
		quality = NORMAL;
	}

	public AnimationBuilder(AnimationListener context_) {
		// The view is read from the listener once, at construction; a listener passed as null
		// fails here.
		view = context_.getView();
		context = context_;
		quality = NORMAL;
	}

	public Quality getQuality() {
		return quality;
	}

	public void setQuality(Quality quality_) {
		if (quality_ == null)
			throw new IllegalArgumentException("quality = null");
		quality = quality_;
	}

	public GridContext getView() {
		return view;
	}

	public AnimationListener getContext() {
		return context;
	}

	/**
	 * Asks the view on each call rather than caching the drawing.
	 */
	private RealizedGraph getRoot() {
		return view.getGraph();
	}

	/**
	 * One ToggleScalar serves as both scalar arguments, and the true flag marks the inward blur.
	 * blurOutPaint differs only in passing false to both, and neither supplies a finishing step.
	 */
	public Animation blurInPaint(GraphListener pa, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		EffectUtil.ToggleScalar scale = new EffectUtil.ToggleScalar(true);
		return new EffectUtil.BlurAnimation(EffectUtil.asEffect(pa), getRoot(),
				scale, scale, true, null, preferredDuration, context);
	}

	public Animation blurOutPaint(GraphListener pa, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		EffectUtil.ToggleScalar scale = new EffectUtil.ToggleScalar(false);
		return new EffectUtil.BlurAnimation(EffectUtil.asEffect(pa), getRoot(),
				scale, scale, false, null, preferredDuration, context);
	}

	/**
	 * Only SMOOTH uses ImageMoveAnimation; DRAFT and NORMAL both reach ImageFadeAnimation.
	 * fadeOutPaint mirrors this with a false params flag.
	 */
	public Animation fadeInPaint(GraphListener pa, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		EffectUtil.ImageAnimationParams params = new EffectUtil.ImageAnimationParams(
				true);
		if (quality == SMOOTH)
			return new EffectUtil.ImageMoveAnimation(
					EffectUtil.asEffect(pa), getRoot(), params, null,
					preferredDuration, context);
		else
			return new EffectUtil.ImageFadeAnimation(
					EffectUtil.asEffect(pa), getRoot(), params, null,
					preferredDuration, context);
	}

	public Animation fadeOutPaint(GraphListener pa, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		EffectUtil.ImageAnimationParams params = new EffectUtil.ImageAnimationParams(
				false);
		if (quality == SMOOTH)
			return new EffectUtil.ImageMoveAnimation(
					EffectUtil.asEffect(pa), getRoot(), params, null,
					preferredDuration, context);
		else
			return new EffectUtil.ImageFadeAnimation(
					EffectUtil.asEffect(pa), getRoot(), params, null,
					preferredDuration, context);
	}

	/**
	 * The true flag selects implosion and explodePaint passes false. Neither method consults
	 * quality.
	 */
	public Animation implodePaint(GraphListener pa, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		return new EffectUtil.ExplodeAnimation(EffectUtil.asEffect(pa),
				getRoot(), true, null, preferredDuration, context);
	}

	public Animation explodePaint(GraphListener pa, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		return new EffectUtil.ExplodeAnimation(EffectUtil.asEffect(pa),
				getRoot(), false, null, preferredDuration, context);
	}

	/**
	 * These params combine a ToggleScalar, a ScaledScalar, a zero ConstantPoint and a LerpPoint
	 * from 0.0 to 1.0. whirlOutPaint mirrors them with false and a LerpPoint from 1.0 to 0.0.
	 */
	public Animation whirlInPaint(GraphListener pa, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		EffectUtil.ImageAnimationParams params = new EffectUtil.ImageAnimationParams(
				new EffectUtil.ToggleScalar(true),
				new EffectUtil.ScaledScalar(31.41592653589793),
				EffectUtil.ConstantPoint.ZERO,
				new EffectUtil.LerpPoint(0.0, 1.0));
		if (quality == SMOOTH) {
			return new EffectUtil.ImageMoveAnimation(
					EffectUtil.asEffect(pa), getRoot(), params, null,
					preferredDuration, context);
		} else {
			return new EffectUtil.ImageFadeAnimation(
					EffectUtil.asEffect(pa), getRoot(), params, null,
					preferredDuration, context);
		}
	}

	public Animation whirlOutPaint(GraphListener pa, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		EffectUtil.ImageAnimationParams params = new EffectUtil.ImageAnimationParams(
				new EffectUtil.ToggleScalar(false),
				new EffectUtil.ScaledScalar(31.41592653589793),
				EffectUtil.ConstantPoint.ZERO,
				new EffectUtil.LerpPoint(1.0, 0.0));
		if (quality == SMOOTH) {
			return new EffectUtil.ImageMoveAnimation(
					EffectUtil.asEffect(pa), getRoot(), params, null,
					preferredDuration, context);
		} else {
			return new EffectUtil.ImageFadeAnimation(
					EffectUtil.asEffect(pa), getRoot(), params, null,
					preferredDuration, context);
		}
	}

	/**
	 * Each null argument falls back to a default: alpha ONE, rotation ZERO, shear point ZERO and
	 * scale point ONE.
	 */
	private Animation buildTransition(GraphListener pa,
			Scalar alpha, Scalar rotation,
			Point2 shear, Point2 scale,
			Progress easing, long preferredDuration) {
		if (alpha == null)
			alpha = EffectUtil.ConstantScalar.ONE;
		if (rotation == null)
			rotation = EffectUtil.ConstantScalar.ZERO;
		if (shear == null)
			shear = EffectUtil.ConstantPoint.ZERO;
		if (scale == null)
			scale = EffectUtil.ConstantPoint.ONE;

		// With the defaults above, a caller that passes only a rotation keeps alpha at ONE, shear
		// at ZERO and scale at ONE.
		if (quality == SMOOTH) {
			return new EffectUtil.ImageMoveAnimation(
					EffectUtil.asEffect(pa), getRoot(), alpha, rotation,
					shear, scale, easing, null,
					preferredDuration, context);
		} else {
			return new EffectUtil.ImageFadeAnimation(
					EffectUtil.asEffect(pa), getRoot(), alpha, rotation,
					shear, scale, easing, null,
					preferredDuration, context);
		}
	}

	public Animation animatePath(final GeneralPath path,
			boolean reversed, GraphListener pa, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		// Delegates with showDirection and upright both false, so only the position channel
		// reaches the wrapper.
		return animatePathWithWrapper(path, reversed, pa, false, false,
				preferredDuration);
	}

	public Animation animatePathWithWrapper(final GeneralPath path,
			boolean reversed, GraphListener pa, final boolean showDirection,
			boolean upright, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		// The single wrapper feeds both handlers and is also the object the step registers, so the
		// listener that gets positions is the one being painted.
		final EffectUtil.RotatingEffect wrapper = new EffectUtil.RotatingEffect(EffectUtil
				.asEffect(pa), upright);
		return new EffectUtil.PathAnimation(path, reversed,
				wrapper.getPosition(), (showDirection ? wrapper.getDirection()
						: EffectUtil.NO_OP_VIEW), new EffectUtil.Step() {
					// The wrapper joins the drawing's listeners only for the duration of the path.
					// backward() undoes both registrations in reverse order.
					public void forward() {
						getRoot().addGraphListener(wrapper);
						if (context != null)
							context.attachPaint(wrapper);
					}

					public void backward() {
						if (context != null)
							context.detachPaint(wrapper);
						getRoot().removeGraphListener(wrapper);
					}
				}, preferredDuration);
	}

	public Animation animateItem(Figure item, Point2 target,
			HandlerFactory handlerFactory,
			long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		// defaultHandler() supplies the finishing step: CENTERED_EDGE returns null here, while
		// INWARD_EDGE and SNAP_EDGE return their own shared NoOpStep.
		return new EffectUtil.TranslateAnimation(item, target, handlerFactory
				.defaultHandler(), preferredDuration, context);
	}

	public Animation animateItems(Figure[] figures,
			Point2[] positions, HandlerFactory handlerFactory,
			long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		// Mismatched lengths are rejected before anything is built. Two empty arrays give an empty
		// concurrent group.
		if (figures.length != positions.length)
			throw new IllegalArgumentException("array lengths do not match");
		AnimationGroup group = Animations.concurrent();
		// Each pair gets its own TranslateAnimation with the full duration and the concurrent
		// group starts them together, so figures[i] moves to positions[i] alongside the others.
		// defaultHandler() is called again for each figure.
		for (int i = 0; i < figures.length; ++i) {
			group.add(
					new EffectUtil.TranslateAnimation(figures[i],
							positions[i],
							handlerFactory.defaultHandler(), preferredDuration, context));
		}
		return group;
	}

	public Animation animateBetween(Figure startItem,
			Figure endItem, HandlerFactory handlerFactory,
			long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		// Both figures go to ColorAnimation; the finishing step follows the same factory rule as
		// animateItem.
		return new EffectUtil.ColorAnimation(startItem, endItem, handlerFactory
				.defaultHandler(), preferredDuration, context);
	}

	public Animation resizeItem(Figure item, Point2 size,
			HandlerFactory handlerFactory,
			long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		// The size target goes to SlideAnimation; scaleItem instead hands a factor to
		// ScaleSlideAnimation.
		return new EffectUtil.SlideAnimation(item, size, handlerFactory
				.defaultHandler(), preferredDuration, context);
	}

	public Animation scaleItem(Figure item, Point2 factor,
			HandlerFactory handlerFactory,
			long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		return new EffectUtil.ScaleSlideAnimation(item, factor, handlerFactory
				.defaultHandler(), preferredDuration, context);
	}

	public Animation blinkItem(Figure item, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		// Takes no handler factory, so the animation gets no finishing step from one.
		return new EffectUtil.ShakeAnimation(item, preferredDuration, context);
	}

	public Animation blurInItem(Figure item, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		EffectUtil.ToggleScalar scale = new EffectUtil.ToggleScalar(true);
		// Inward item effects end with FlagStep(item, true). The outward ones take
		// handlerFor(item) from the factory, so the caller decides how the item is left.
		return new EffectUtil.BlurAnimation(new EffectUtil.FigureEffect(item),
				getRoot(), scale, scale, true,
				new EffectUtil.FlagStep(item, true), preferredDuration, context);
	}

	public Animation blurOutItem(Figure item,
			HandlerFactory handlerFactory, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		EffectUtil.ToggleScalar scale = new EffectUtil.ToggleScalar(false);
		// handlerFor(item) runs now, at build time, so CENTERED_EDGE records the item's visibility
		// as it is before the animation plays.
		return new EffectUtil.BlurAnimation(new EffectUtil.FigureEffect(item),
				getRoot(), scale, scale, false,
				handlerFactory.handlerFor(item), preferredDuration, context);
	}

	public Animation implodeItem(Figure item, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		return new EffectUtil.ExplodeAnimation(new EffectUtil.FigureEffect(item),
				getRoot(), true,
				new EffectUtil.FlagStep(item, true), preferredDuration, context);
	}

	public Animation explodeItem(Figure item,
			HandlerFactory handlerFactory, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		return new EffectUtil.ExplodeAnimation(new EffectUtil.FigureEffect(item),
				getRoot(), false,
				handlerFactory.handlerFor(item), preferredDuration, context);
	}

	public Animation fadeInItem(Figure item, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		EffectUtil.ImageAnimationParams params = new EffectUtil.ImageAnimationParams(
				true);
		// Same SMOOTH switch as fadeInPaint, with a FigureEffect in place of the painted listener
		// and FlagStep(item, true) as the step.
		if (quality == SMOOTH) {
			return new EffectUtil.ImageMoveAnimation(new EffectUtil.FigureEffect(
					item), getRoot(),
					params, new EffectUtil.FlagStep(item, true), preferredDuration,
					context);
		} else {
			return new EffectUtil.ImageFadeAnimation(new EffectUtil.FigureEffect(
					item), getRoot(),
					params, new EffectUtil.FlagStep(item, true), preferredDuration,
					context);
		}
	}

	public Animation fadeOutItem(Figure item,
			HandlerFactory handlerFactory, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		EffectUtil.ImageAnimationParams params = new EffectUtil.ImageAnimationParams(
				false);
		if (quality == SMOOTH) {
			return new EffectUtil.ImageMoveAnimation(new EffectUtil.FigureEffect(
					item), getRoot(),
					params, handlerFactory.handlerFor(item), preferredDuration, context);
		} else {
			return new EffectUtil.ImageFadeAnimation(new EffectUtil.FigureEffect(
					item), getRoot(),
					params, handlerFactory.handlerFor(item), preferredDuration, context);
		}
	}

	public Animation whirlInItem(Figure item, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		EffectUtil.ImageAnimationParams params = new EffectUtil.ImageAnimationParams(
				new EffectUtil.ToggleScalar(true),
				new EffectUtil.ScaledScalar(31.41592653589793),
				EffectUtil.ConstantPoint.ZERO,
				new EffectUtil.LerpPoint(0.0, 1.0));
		// Always ImageMoveAnimation whatever the quality, unlike whirlInPaint, which switches on
		// SMOOTH; whirlOutItem does the same.
		return new EffectUtil.ImageMoveAnimation(new EffectUtil.FigureEffect(
				item), getRoot(), params,
				new EffectUtil.FlagStep(item, true), preferredDuration, context);
	}

	public Animation whirlOutItem(Figure item,
			HandlerFactory handlerFactory, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		EffectUtil.ImageAnimationParams params = new EffectUtil.ImageAnimationParams(
				new EffectUtil.ToggleScalar(false),
				new EffectUtil.ScaledScalar(31.41592653589793),
				EffectUtil.ConstantPoint.ZERO,
				new EffectUtil.LerpPoint(1.0, 0.0));
		return new EffectUtil.ImageMoveAnimation(new EffectUtil.FigureEffect(
				item), getRoot(), params,
				handlerFactory.handlerFor(item), preferredDuration, context);
	}

	private Animation buildItemTransition(Figure item,
			Scalar alpha, Scalar rotation,
			Point2 shear, Point2 scale,
			Progress easing, long preferredDuration) {
		// Same null defaults as buildTransition. The FlagStep below keeps the visibility the item
		// has when this method runs.
		if (alpha == null)
			alpha = EffectUtil.ConstantScalar.ONE;
		if (rotation == null)
			rotation = EffectUtil.ConstantScalar.ZERO;
		if (shear == null)
			shear = EffectUtil.ConstantPoint.ZERO;
		if (scale == null)
			scale = EffectUtil.ConstantPoint.ONE;

		if (quality == SMOOTH) {
			return new EffectUtil.ImageMoveAnimation(new EffectUtil.FigureEffect(
					item), getRoot(), alpha,
					rotation, shear, scale, easing,
					new EffectUtil.FlagStep(item, item.isVisible()), preferredDuration,
					context);
		} else {
			return new EffectUtil.ImageFadeAnimation(new EffectUtil.FigureEffect(
					item), getRoot(), alpha,
					rotation, shear, scale, easing,
					new EffectUtil.FlagStep(item, item.isVisible()), preferredDuration,
					context);
		}
	}

	public Animation animateItemPath(final GeneralPath path, boolean reversed,
			final Figure item, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		// PointerAdapter feeds path positions to the item and NO_OP_VIEW drops the direction
		// channel. forward() detaches the item from the listener and backward() attaches it again,
		// and both do nothing without a listener.
		return new EffectUtil.PathAnimation(path, reversed,
				new EffectUtil.PointerAdapter(item), EffectUtil.NO_OP_VIEW, new EffectUtil.Step() {
					public void forward() {
						if (context != null)
							context.detachItem(item);
					}

					public void backward() {
						if (context != null)
							context.attachItem(item);
					}
				}, preferredDuration);
	}

	public Animation blurInElement(ShapeBase edge, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		EffectUtil.ToggleScalar scale = new EffectUtil.ToggleScalar(true);
		// Edge effects mirror the item ones, with EdgeEffect and ShowStep(edge, true) in place of
		// FigureEffect and FlagStep.
		return new EffectUtil.BlurAnimation(
				new EffectUtil.EdgeEffect(edge),
				getRoot(), scale, scale, true,
				new EffectUtil.ShowStep(edge, true), preferredDuration, context);
	}

	public Animation blurOutElement(ShapeBase edge,
			HandlerFactory handlerFactory, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		EffectUtil.ToggleScalar scale = new EffectUtil.ToggleScalar(false);
		return new EffectUtil.BlurAnimation(new EffectUtil.EdgeEffect(edge),
				getRoot(), scale, scale, false,
				handlerFactory.handlerFor(edge), preferredDuration, context);
	}

	public Animation implodeElement(ShapeBase edge, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		return new EffectUtil.ExplodeAnimation(new EffectUtil.EdgeEffect(edge),
				getRoot(), true,
				new EffectUtil.ShowStep(edge, true), preferredDuration, context);
	}

	public Animation explodeElement(ShapeBase edge,
			HandlerFactory handlerFactory, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		return new EffectUtil.ExplodeAnimation(new EffectUtil.EdgeEffect(edge),
				getRoot(), false,
				handlerFactory.handlerFor(edge), preferredDuration, context);
	}

	public Animation fadeInElement(ShapeBase edge, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		// SMOOTH paints the edge as an image effect. Every other quality animates the edge's own
		// fill color through FadeColorAnimation with the step below.
		if (quality == SMOOTH) {
			EffectUtil.ImageAnimationParams params = new EffectUtil.ImageAnimationParams(
					true);
			return new EffectUtil.ImageMoveAnimation(new EffectUtil.EdgeEffect(edge),
					getRoot(), params, new EffectUtil.ShowStep(edge, true),
					preferredDuration, context);
		} else {
			EffectUtil.ToggleScalar scale = new EffectUtil.ToggleScalar(true);
			return new EffectUtil.FadeColorAnimation(edge, scale, scale,
					new EffectUtil.Step() {
				// The color is read when the animation is built. backward() restores this value, not
				// whatever the edge has at forward().
				private final Color color = edge.getFillColor();

				// start from a fully transparent copy of the line color
				public void forward() {
					edge.setFillColor(
							new Color(color.getRed(), color.getGreen(),
									color.getBlue(), 0));
					edge.setVisible(true);
				}

				public void backward() {
					edge.setFillColor(color);
					edge.setVisible(true);
				}
			}, preferredDuration, context);
		}
	}

	public Animation fadeOutElement(ShapeBase edge,
			HandlerFactory handlerFactory,
			long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		if (quality == SMOOTH) {
			EffectUtil.ImageAnimationParams params = new EffectUtil.ImageAnimationParams(
					false);
			return new EffectUtil.ImageMoveAnimation(new EffectUtil.EdgeEffect(edge),
					getRoot(), params, handlerFactory.handlerFor(edge),
					preferredDuration, context);
		} else {
			EdgeHandler handler;
			// The handler is picked by identity against the constants. Any other factory,
			// SNAP_EDGE included, takes the last branch, which removes the edge from the drawing.
			if (handlerFactory == CENTERED_EDGE) {
				handler = new EdgeHandler(this, edge) {
					// Read when fadeOutElement runs, so backward() restores the visibility the
					// edge had then.
					private final boolean visible =
							edge.isVisible();

					public void backward() {
						edge.setFillColor(savedColor);
						edge.setVisible(visible);
					}
				};
			} else if (handlerFactory == INWARD_EDGE) {
				handler = new EdgeHandler(this, edge) {
					public void backward() {
						edge.setFillColor(savedColor);
						edge.setVisible(false);
					}
				};
			} else {
				handler = new EdgeHandler(this, edge) {
					// The drawing is fixed when the handler is built. backward() removes the edge from
					// that drawing even if the view's drawing has changed since.
					private final RealizedGraph drawing = getRoot();

					public void backward() {
						edge.setFillColor(savedColor);
						drawing.removeEdge(edge.getEdge());
					}
				};
			}
			EffectUtil.ToggleScalar scale = new EffectUtil.ToggleScalar(false);
			return new EffectUtil.FadeColorAnimation(edge, scale, scale,
					handler, preferredDuration, context);
		}
	}

	public Animation pulseElement(ShapeBase edge, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		// Two copies of the edge are traced with the direction flag true: a visible one passed
		// second and a hidden one passed third. ShowStep(edge, true) is the finishing step.
		ShapeBase highlighted = edge.copy();
		highlighted.setVisible(true);
		ShapeBase reverse = edge.copy();
		reverse.setVisible(false);
		return new EffectUtil.DualHandleTrace(edge, highlighted, reverse,
				true, new EffectUtil.ShowStep(edge, true),
				preferredDuration, context);
	}

	public Animation pulseElementWith(ShapeBase edge,
			HandlerFactory handlerFactory,
			long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		// Here the hidden copy comes second and the edge itself third, with the flag false, and
		// the finishing step comes from the factory.
		ShapeBase reverse = edge.copy();
		reverse.setVisible(false);
		return new EffectUtil.DualHandleTrace(edge, reverse, edge,
				false, handlerFactory.handlerFor(edge),
				preferredDuration, context);
	}

	public Animation moveElement(ShapeBase edge, ShapeBase hiddenEdge,
			HandlerFactory handlerFactory,
			long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		// The copy loses both arrow heads before being traced. edge and hiddenEdge go to the
		// two-shape handlerFor, which CENTERED_EDGE answers with null.
		ShapeBase highlighted = edge.copy();
		highlighted.setSourceArrow(ArrowType.NONE);
		highlighted.setTargetArrow(ArrowType.NONE);
		return new EffectUtil.DualHandleTrace(edge, hiddenEdge, highlighted, true,
				handlerFactory.handlerFor(
						edge, hiddenEdge),
				preferredDuration, context);
	}

	public Animation moveElementTo(ShapeBase edge, ShapeBase hiddenEdge,
			ShapeBase toEdge, boolean backwards,
			HandlerFactory handlerFactory,
			long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		// Like moveElement, except that the caller supplies the third shape and the direction
		// flag.
		return new EffectUtil.DualHandleTrace(edge, hiddenEdge, toEdge, backwards,
				handlerFactory.handlerFor(
						edge, hiddenEdge),
				preferredDuration, context);
	}

	public Animation animatePathWithHandlers(GeneralPath path,
			boolean reversed,
			AxisSetter positionHandler,
			AxisSetter directionHandler,
			long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		// Passes a null step, unlike the other path builders, so nothing is registered or restored
		// around the path.
		return new EffectUtil.PathAnimation(path, reversed, positionHandler,
				directionHandler, null, preferredDuration);
	}

	public Animation moveViewTo(final Point2 destination, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		// Only backward() is overridden. It sets the view center exactly to destination.
		return new EffectUtil.MoveAnimation(destination, view, new EffectUtil.NoOpStep() {
			public void backward() {
				view.setCenter(destination.getX(), destination.getY());
			}
		},
				preferredDuration, context);
	}

	public Animation animatePathTracked(GeneralPath path,
			long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		// Each coordinate write goes to a ViewCenterSetter and then ticks the listener, so a point
		// that sets both axes ticks twice.
		AxisSetter handler = new AxisSetter() {
			private final AxisSetter inner =
					new EffectUtil.ViewCenterSetter(view);

			public void setX(double xpos) {
				inner.setX(xpos);
				if (context != null)
					context.tick();
			}

			public void setY(double ypos) {
				inner.setY(ypos);
				if (context != null)
					context.tick();
			}
		};
		// The path is never reversed and the direction channel is dropped.
		return new EffectUtil.PathAnimation(path, false, handler, EffectUtil.NO_OP_VIEW,
				new EffectUtil.NoOpStep(), preferredDuration);
	}

	public Animation zoomTo(final double newZoom,
			HandlerFactory handlerFactory,
			long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		// Zero passes this check; only negative factors are rejected.
		if (newZoom < 0)
			throw new IllegalArgumentException(
					"specified zoom factor < 0: " + newZoom);
		EffectUtil.NoOpStep handler;
		// With CENTERED_EDGE backward() does nothing. With any other factory it sets the zoom to
		// newZoom.
		if (handlerFactory == CENTERED_EDGE) {
			handler = new EffectUtil.NoOpStep();
		} else {
			handler = new EffectUtil.NoOpStep() {
				public void backward() {
					view.setZoom(newZoom);
				}
			};
		}
		return new EffectUtil.ZoomAnimation(view, newZoom, handler,
				preferredDuration, context);
	}

	/**
	 * Its constructor is private, so only classes nested in AnimationBuilder can subclass it; the
	 * three constants below are those subclasses. The single-shape forms serve the blur, explode
	 * and fade builders, the two-shape form serves moveElement and moveElementTo, and
	 * defaultHandler serves the item move, color, resize and scale builders.
	 */
	public static abstract class HandlerFactory {
		private HandlerFactory() {
		}

		abstract EffectUtil.Step handlerFor(ShapeBase edge);

		abstract EffectUtil.Step handlerFor(ShapeBase edge, ShapeBase hiddenEdge);

		abstract EffectUtil.Step handlerFor(Figure item);

		abstract EffectUtil.Step defaultHandler();
	}

	/**
	 * An identity token. The private constructor means only the three constants declared in this
	 * class exist.
	 */
	public static final class Quality {
		private Quality() {
		}
	}

	/**
	 * Steps from this factory keep the state read when handlerFor is called: for a visible item,
	 * handlerFor(item) yields FlagStep(item, true). Its two-shape and default handlers are null.
	 */
	public static final HandlerFactory CENTERED_EDGE = new HandlerFactory() {
		EffectUtil.Step handlerFor(ShapeBase edge) {
			return new EffectUtil.ShowStep(edge, edge.isVisible());
		}

		EffectUtil.Step handlerFor(ShapeBase edge, ShapeBase hiddenEdge) {
			return null;
		}

		EffectUtil.Step handlerFor(Figure item) {
			return new EffectUtil.FlagStep(item, item.isVisible());
		}

		EffectUtil.Step defaultHandler() {
			return null;
		}
	};

	public static final HandlerFactory INWARD_EDGE = new HandlerFactory() {
		// One NoOpStep, shared by every defaultHandler() call on this factory.
		private final EffectUtil.NoOpStep noOp =
				new EffectUtil.NoOpStep();

		// Single-shape steps always hide: ShowStep and FlagStep with false.
		EffectUtil.Step handlerFor(ShapeBase edge) {
			return new EffectUtil.ShowStep(edge, false);
		}

		EffectUtil.Step handlerFor(ShapeBase edge, ShapeBase hiddenEdge) {
			return new EffectUtil.StepPair(edge, hiddenEdge);
		}

		EffectUtil.Step handlerFor(Figure item) {
			return new EffectUtil.FlagStep(item, false);
		}

		EffectUtil.Step defaultHandler() {
			return noOp;
		}
	};

	public static final HandlerFactory SNAP_EDGE = new HandlerFactory() {
		private final EffectUtil.NoOpStep noOp =
				new EffectUtil.NoOpStep();

		// Uses VisibilityStep and StateStep instead of fixing a visibility value.
		EffectUtil.Step handlerFor(ShapeBase edge) {
			return new EffectUtil.VisibilityStep(edge);
		}

		EffectUtil.Step handlerFor(ShapeBase edge, ShapeBase hiddenEdge) {
			return new EffectUtil.StepPair(edge, hiddenEdge);
		}

		EffectUtil.Step handlerFor(Figure item) {
			return new EffectUtil.StateStep(item);
		}

		EffectUtil.Step defaultHandler() {
			return noOp;
		}
	};

	/**
	 * Only SMOOTH changes behavior in this class; DRAFT and NORMAL reach the same branches.
	 */
	public static final Quality SMOOTH = new Quality();

	public static final Quality DRAFT = new Quality();

	public static final Quality NORMAL = new Quality();

	public Animation staggerIn(RealizedGraph drawing, PositionMapper mapper,
			boolean reverse, double speedFactor, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		// Direction true means growing in; staggerOut passes false to shrink out.
		return buildStagger(drawing, true, mapper, reverse, speedFactor, preferredDuration);
	}

	public Animation staggerOut(RealizedGraph drawing, PositionMapper mapper,
			boolean reverse, double speedFactor, long preferredDuration) {
		if (preferredDuration < 0)
			throw new IllegalArgumentException("preferredDuration  = "
					+ preferredDuration + " < 0");
		return buildStagger(drawing, false, mapper, reverse, speedFactor, preferredDuration);
	}

	/**
	 * Builds a concurrent group in which every visible node (and then every
	 * visible edge) starts after a delay derived from its position.
	 */
	private Animation buildStagger(RealizedGraph drawing, final boolean direction,
			PositionMapper mapper,
			boolean reverse, double speedFactor,
			long preferredDuration) {
		// Holds each visible node's start delay as a Long so the edge loop can read it. It is
		// released with disposeNodeMap before returning.
		IntNodeMap map = drawing.createNodeMap();
		// Works on a copy so recordBounds does not overwrite the bounds held by a shared constant
		// such as HORIZONTAL_FORWARD. copy() carries over only the reversed flag.
		mapper = mapper.copy();
		mapper.recordBounds(drawing);

		// walktime is each element's own animation length and latestStart is what remains for
		// delays. For example, 2000 ms with speedFactor 0.5 gives walktime 1000 and latestStart
		// 1000. With speedFactor 1.5, walktime is 3000 and latestStart clamps to 0, so every node
		// starts at once.
		long walktime = (long) (preferredDuration * speedFactor);
		AnimationGroup group = Animations.concurrent();
		// This one pause instance is appended to every subsequence in the group.
		Animation waitForCompletion = Animations.pause(1);
		long latestStart = Math.max(0, preferredDuration - walktime);
		{
			NodeCursor nc = drawing.nodes();
			for (; nc.ok(); nc.next()) {
				Figure item =
						drawing.getNodeRealizer(nc.node());
				if (item.isVisible()) {
					// The mapper's position scales the delay: with latestStart 1000, a node at
					// position 0.25 starts at 250 ms.
					long start = (long) (mapper.position(item) * latestStart);
					EffectUtil.SlideAnimation animation;
					if (direction) {
						// Grows from zero to the size captured at construction. forward() collapses
						// and shows the node, and backward() restores the exact original size.
						final class Grow implements Point2, EffectUtil.Step {
							private final double width, height;
							private final Figure figure;

							Grow(Figure item) {
								width = item.getWidth();
								height = item.getHeight();
								figure = item;
							}

							public double getX() {
								return width;
							}

							public double getY() {
								return height;
							}

							public void forward() {
								figure.setSize(0.0, 0.0);
								figure.setVisible(true);
							}

							public void backward() {
								figure.setSize(width, height);
							}
						}
						Grow grow = new Grow(item);
						animation = new EffectUtil.SlideAnimation(item, grow, grow, walktime, context);
						// The node is hidden only after Grow has read its size. It stays hidden
						// until Grow.forward() runs after the node's delay.
						item.setVisible(false);
					} else {
						// Shrinks towards (0, 0). backward() puts the original size back before hiding,
						// so the node keeps its dimensions when it is shown again later.
						final class Shrink extends EffectUtil.NoOpStep
						implements Point2 {
							private final double width, height;
							private final Figure figure;

							Shrink(Figure item) {
								width = item.getWidth();
								height = item.getHeight();
								figure = item;
							}

							public double getX() {
								return 0.0;
							}

							public double getY() {
								return 0.0;
							}

							public void backward() {
								figure.setSize(width, height);
								figure.setVisible(false);
							}
						}
						Shrink shrink = new Shrink(item);
						animation = new EffectUtil.SlideAnimation(item, shrink, shrink, walktime, context);
					}

					AnimationGroup nodeGroup = Animations.sequential();
					// remember each node's start so edges can be timed from it
					map.set(nc.node(), new Long(start));
					// A zero delay adds no pause, so a node at position 0 starts immediately.
					if (0 < start)
						nodeGroup.add(Animations.pause(start));
					nodeGroup.add(animation);
					nodeGroup.add(waitForCompletion);
					group.add(nodeGroup);

					// Each visible label with text gets an image animation that lasts walktime and
					// starts with its node. Hidden or empty labels are skipped and left as they
					// are.
					for (int lc = item.getLabelCount(), i = 0; i < lc; ++i) {
						final LabelModelBase label = item.getLabelAt(i);
						if (!label.isVisible() || label.getText().length() < 1)
							continue;
						EffectUtil.ImageAnimationParams params = new EffectUtil.ImageAnimationParams(direction);
						EffectUtil.ImageMoveAnimation labelAnimation = new EffectUtil.ImageMoveAnimation(
								new EffectUtil.LabelEffect(label), getRoot(), params,
								new EffectUtil.WindowVisibilityStep(label, direction),
								walktime, context);
						// Hidden before a fade-in, so it appears only when its step runs; on a
						// fade-out it is set visible.
						label.setVisible(!direction);
						AnimationGroup labelGroup = Animations.sequential();
						labelGroup.add(Animations.pause(start));
						labelGroup.add(labelAnimation);
						labelGroup.add(waitForCompletion);
						group.add(labelGroup);
					}
				}
			}
		}
		{
			EdgeCursor nc = drawing.edges();
			for (; nc.ok(); nc.next()) {
				Figure source = drawing.getNodeRealizer(
						nc.edge().source());
				Figure target = drawing.getNodeRealizer(
						nc.edge().target());
				ShapeBase edge = drawing.getEdgeRealizer(nc.edge());
				if (edge.isVisible()) {
					ShapeBase dummy = edge.copy();
					dummy.setVisible(direction);
					ShapeBase hiddenEdge = edge.copy();
					hiddenEdge.setVisible(!direction);
					// Both endpoints' delays come from the map filled by the node loop.
					long sstart = ((Long) map.get(source.getNode())).longValue();
					long tstart = ((Long) map.get(target.getNode())).longValue();
					// The trace runs from source to target when reverse is set or the source
					// starts no later than the target. For example, sstart 250 and tstart 750 give
					// straight true.
					boolean straight = reverse || sstart <= tstart;
					// A fade-in waits out the earlier endpoint's walktime. A fade-out subtracts
					// it, so start can go negative and the pause check below then adds no pause.
					// With sstart 250 and walktime 1000 this gives 1250 in and -750 out.
					long start = (straight ? sstart : tstart) + (direction ? walktime : -walktime);
					// edges take at least 250 ms to trace
					long time = Math.max(straight ? tstart - sstart : sstart - tstart, 250);
					// dummy is visible when fading in and hiddenEdge when fading out. The gap
					// between the endpoint delays sets the trace length, for example 750 - 250 =
					// 500 ms.
					EffectUtil.DualHandleTrace animation = new EffectUtil.DualHandleTrace(edge,
							dummy, hiddenEdge, straight,
							new EffectUtil.StepPair(edge, dummy), time, context);
					// The real edge is hidden for a fade-in and stays visible for a fade-out,
					// until its trace runs.
					edge.setVisible(!direction);

					AnimationGroup edgeGroup = Animations.sequential();
					if (0 < start)
						edgeGroup.add(Animations.pause(start));
					edgeGroup.add(animation);
					edgeGroup.add(waitForCompletion);
					group.add(edgeGroup);

					for (int lc = edge.labelCount(), i = 0; i < lc; ++i) {
						final LabelModelBase label = edge.getLabel(i);
						if (!label.isVisible() || label.getText().length() < 1)
							continue;
						EffectUtil.ImageAnimationParams params = new EffectUtil.ImageAnimationParams(direction);
						EffectUtil.ImageMoveAnimation labelAnimation = new EffectUtil.ImageMoveAnimation(
								new EffectUtil.LabelEffect(label), getRoot(), params,
								new EffectUtil.WindowVisibilityStep(label, direction),
								walktime, context);
						label.setVisible(!direction);
						AnimationGroup labelGroup = Animations.sequential();
						// Edge labels wait until the trace's end time, for example 1250 + 500 =
						// 1750 ms.
						labelGroup.add(Animations.pause(start + time));
						labelGroup.add(labelAnimation);
						labelGroup.add(waitForCompletion);
						group.add(labelGroup);
					}
				}
			}
		}
		drawing.disposeNodeMap(map);

		return group;
	}

	/**
	 * Shared mapper instances. buildStagger copies whichever one it is given before recording
	 * bounds.
	 */
	public static final PositionMapper HORIZONTAL_FORWARD =
			new LinearPosition();

	public static final PositionMapper HORIZONTAL_REVERSE =
			new LinearPosition(true);

	public static final PositionMapper RADIAL_FORWARD =
			new RadialPosition();

	public static final PositionMapper RADIAL_REVERSE =
			new RadialPosition(true);

	public static GraphListener paintItem(Figure item) {
		// Wraps the result of item.copy() rather than the item itself.
		return new EffectUtil.FigureEffect(item.copy());
	}

	public static GraphListener paintElement(ShapeBase edge) {
		EffectUtil.EffectGroup eg = new EffectUtil.EffectGroup();
		// Blank nodes at the centers of the end figures hold a copy of the edge, whose ports keep
		// their offsets from those centers.
		Figure s = edge.getSourceFigure(), t = edge.getTargetFigure();
		eg.addEdge(eg.addNodeAt(s.getCenterX(), s.getCenterY()),
				eg.addNodeAt(t.getCenterX(), t.getCenterY()), edge.copy());
		return eg;
	}

	public static GraphListener renderToPaint(final LabelModelBase renderable) {
		// A Rectangle with negative width and height counts as empty, so the first add takes the
		// label box's rounded-out bounds. For example, a box at x 10.5 with width 30 becomes x 10,
		// width 31, and grow(1, 1) turns that into x 9, width 33.
		final Rectangle bounds = new Rectangle(-1, -1);
		app.geom.NodeBox box = renderable.getBoundingBox();
		bounds.add(new java.awt.geom.Rectangle2D.Double(box.x, box.y, box.width, box.height).getBounds());
		bounds.grow(1, 1);

		// The label is painted once, here. Later changes to it do not reach the returned paint.
		final BufferedImage image = EffectUtil.createScreenCompatibleImage(bounds);
		final Graphics2D graphics = image.createGraphics();
		try {
			graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			// Moves the margin's top-left corner to the image origin. paint below undoes the shift
			// by drawing the image at bounds.x, bounds.y.
			graphics.translate(-bounds.x, -bounds.y);
			renderable.paint(graphics);
		} finally {
			graphics.dispose();
		}

		// paintBox draws nothing. getBounds hands out a new Rectangle on each call, so callers
		// cannot alter the captured bounds.
		return new BitVector() {
			public void paintBox(Graphics2D gfx) {
			}

			public void paint(Graphics2D gfx) {
				gfx.drawImage(image, bounds.x, bounds.y, null);
			}

			public Rectangle getBounds() {
				return new Rectangle(bounds);
			}
		};
	}

	public AnimationRunner createSequence() {
		AnimationRunner result = new AnimationRunner();
		// The context's view is this view, so a runner for either redraws the same view.
		result.setView(view);
		return result;
	}

	/**
	 * Orders nodes by their angle around the drawing's center. recordBounds must set that center
	 * first; until then it is (0, 0).
	 */
	private static final class RadialPosition
	extends PositionMapper {
		private final boolean reversed;
		private double cx = 0, cy = 0;

		public RadialPosition() {
			this(false);
		}

		public RadialPosition(boolean reversed_) {
			super();
			reversed = reversed_;
		}

		public void recordBounds(RealizedGraph root) {
			// computeBounds is called once for each coordinate.
			cx = root.computeBounds().getCenterX();
			cy = root.computeBounds().getCenterY();
		}

		// angle around the center, normalized to [0, 1]
		public double position(Figure item) {
			// For a node directly right of the center, atan2 returns 0, so both branches give
			// 4.71238898038469 / 6.283185307179586 = 0.75. The reversed branch negates the angle,
			// so the two orders turn opposite ways.
			if (!reversed)
				return (4.71238898038469
						+ Math.atan2(item.getCenterY() - cy, item.getCenterX() - cx)) / 6.283185307179586;
			else
				return (4.71238898038469
						- Math.atan2(item.getCenterY() - cy, item.getCenterX() - cx)) / 6.283185307179586;
		}

		public PositionMapper copy() {
			return new RadialPosition(reversed);
		}
	}

	private static final class LinearPosition
	extends PositionMapper {
		private final boolean reversed;
		/**
		 * The tiny default width keeps the division in position finite before recordBounds runs,
		 * and recordBounds keeps it for drawings of zero width.
		 */
		private double minx = 0, width = 1.0e-16, maxx = minx + width;

		public LinearPosition() {
			this(false);
		}

		public LinearPosition(boolean reversed_) {
			super();
			reversed = reversed_;
		}

		public void recordBounds(RealizedGraph root) {
			minx = root.computeBounds().getX();
			width = root.computeBounds().getWidth();

			if (width == 0)
				width = 1.0e-16;
			maxx = minx + width;
		}

		/**
		 * Uses the node's getX, not its center. For example, minx 100 and width 400 place a node
		 * at x 200 at 0.25, or at (500 - 200) / 400 = 0.75 when reversed.
		 */
		public double position(Figure item) {
			if (!reversed)
				return (item.getX() - minx) / width;
			else
				return (maxx - item.getX()) / width;
		}

		public PositionMapper copy() {
			return new LinearPosition(reversed);
		}
	}

	/**
	 * recordBounds must run before position; buildStagger does both on a copy. The private
	 * constructor limits subclasses to those nested in this class.
	 */
	public static abstract class PositionMapper {
		private PositionMapper() {
		}

		abstract void recordBounds(RealizedGraph root);

		abstract double position(Figure item);

		abstract PositionMapper copy();
	}
}
