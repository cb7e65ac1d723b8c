/*
 * Forwards every label painting, layout and bounds call unchanged to the shared default label
 * handler, so one object can be installed as painter, layout and bounds provider at once. A
 * subclass can override a single method to change one aspect while the rest keeps the default
 * behaviour.
 */
package app.view;

import app.geom.Point3;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

public class DefaultRealizerDelegate implements LabelModelBase.Painter, LabelModelBase.Layout, LabelModelBase.BoundsProvider
{
	/**
	 * Held once for the whole class, so every instance forwards to the same handler and holds no
	 * state of its own.
	 */
	private static final LabelModelBase.DefaultHandler delegate = LabelModelBase.DefaultHandler.INSTANCE;

	public void calculateUnionRect(LabelModelBase owner, Rectangle2D bounds)
	{
		delegate.calculateUnionRect(owner, bounds);
	}


	public void paintContent(LabelModelBase owner, Graphics2D gfx)
	{
		delegate.paintContent(owner, gfx);
	}

	public void paintBackground(LabelModelBase owner, Graphics2D gfx, double yPos, double yOffsetLabel,
								double yLabelHeight, double yTotalWidth)
	{
		delegate.paintBackground(owner, gfx, yPos, yOffsetLabel, yLabelHeight, yTotalWidth);
	}

	public void paintForeground(LabelModelBase owner, Graphics2D gfx, double xPos, double xOffsetLabel,
								double xLabelWidth, double xTotalWidth)
	{
		delegate.paintForeground(owner, gfx, xPos, xOffsetLabel, xLabelWidth, xTotalWidth);
	}

	public Point3 getLocation(LabelModelBase owner)
	{
		return delegate.getLocation(owner);
	}

	public Point3 getContentLocation(LabelModelBase owner)
	{
		return delegate.getContentLocation(owner);
	}

	public void calculateSize(LabelModelBase owner, FontRenderContext fontenderContext)
	{
		delegate.calculateSize(owner, fontenderContext);
	}

	public boolean contains(LabelModelBase owner, double px, double py)
	{
		return delegate.contains(owner, px, py);
	}
}
