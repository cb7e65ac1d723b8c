package com.lannetia.app.animation;

import com.lorrerel.graphics.ColorRGB;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Timer;

/**
 * Flashes a component's background: it jumps to the start colour and fades to the end colour,
 * moving the given fraction of the way on each tick of a timer running at the given frame rate.
 */
public class BackgroundColorChangeAnimation {
	private final Component mComponent;
	private final ColorRGB mStartColor;
	private ColorRGB mEndColor;
	private final double mStep;
	private final Timer mTimer;
	private double mFraction;

	public BackgroundColorChangeAnimation(int framesPerSecond, Component component, ColorRGB startColor, ColorRGB endColor, double step) {
		mComponent = component;
		mStartColor = startColor;
		mEndColor = endColor;
		mStep = step;
		// The delay is in whole milliseconds: 30 frames per second gives 1000 / 30 = 33 ms. Zero
		// frames per second divides by zero.
		mTimer = new Timer(1000 / framesPerSecond, event -> tick());
	}

	public void setEndColor(ColorRGB endColor) {
		mEndColor = endColor;
	}

	public void resetAndStart() {
		// Stopping first lets a restart during a fade begin again from the start colour.
		mTimer.stop();
		mFraction = 0.0;
		mComponent.setBackground(mStartColor.asColor());
		mTimer.start();
	}

	private void tick() {
		// The fraction is clamped at 1, so the last tick lands exactly on the end colour. With a
		// step of 0.3 the fractions are 0.3, 0.6, 0.9 and 1.0.
		mFraction = Math.min(1.0, mFraction + mStep);
		// A null end colour fades to the parent's background, or to white without a parent. It is
		// read again on every tick.
		ColorRGB end = mEndColor != null ? mEndColor : new ColorRGB(mComponent.getParent() != null ? mComponent.getParent().getBackground() : Color.WHITE);
		double f = mFraction;
		mComponent.setBackground(new ColorRGB(
				mStartColor.r + (end.r - mStartColor.r) * f,
				mStartColor.g + (end.g - mStartColor.g) * f,
				mStartColor.b + (end.b - mStartColor.b) * f).asColor());
		if (mFraction >= 1.0) {
			mTimer.stop();
		}
	}
}
