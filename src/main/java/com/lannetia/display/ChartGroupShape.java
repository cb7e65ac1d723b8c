/*
 * Draws a chart group as a rectangle whose fill and outline alphas depend on whether it is
 * collapsed and how deeply it is nested, tinted with the document's color for the group or a
 * default blue. setTheme does all the color setup; it runs from the constructor and on each
 * syncToAttributes, but only acts when the theme differs. setColor turns the chosen bright color
 * into the actual fill using the stored alpha, so setTheme sets the alphas first. Drawing
 * substitutes white in save-ink mode or a toned-down highlight color, and setInterpolation blends
 * colors between two snapshots.
 */
package com.lannetia.display;

import com.lorrerel.MathUtils;
import com.lorrerel.ObjectUtils;
import com.lorrerel.RKey;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.shape.RectShape;
import com.lannetia.app.FLDocument;

import java.awt.Graphics2D;
import java.awt.Shape;

import javax.swing.SwingUtilities;

public class ChartGroupShape extends RectShape<RKey> implements GraphShape {
   private static final double OUTLINE_WIDTH = 1.0;
   private static final double EXPANDED_OUTLINE_ALPHA = 0.0;
   private static final double EXPANDED_FILL_ALPHA = 0.1;
   private static final double COLLAPSED_OUTLINE_ALPHA = 0.50;
   private static final double COLLAPSED_FILL_ALPHA = 0.1;
   private static final double COLLAPSED_DESATURATE_FRACTION = 0.50;
   /**
    * Base of the nesting formula in setTheme; because it is above 1, deeper levels push alphas
    * toward 1 and the result is clamped.
    */
   private static final double COLOR_BASE = 1.06;
   private static final ColorRGB EXPANDED_OUTLINE_COLOR = null;
   public static final ColorRGB EXPANDED_FILL_COLOR_DEFAULT = ColorRGB.BLUE;
   public static final ColorRGB[] EXPANDED_FILL_COLORS = new ColorRGB[] {
      ColorRGB.RED, ColorRGB.ORANGE, ColorRGB.YELLOW,
      ColorRGB.GREEN, ColorRGB.BLUE, ColorRGB.VIOLET
   };
   public static final String[] EXPANDED_FILL_COLOR_NAMES = new String[] {
      "fl.inspector.red", "fl.inspector.orange", "fl.inspector.yellow",
      "fl.inspector.green", "fl.inspector.blue", "fl.inspector.purple"
   };
   private static final ColorRGB COLLAPSED_OUTLINE_COLOR = ColorRGB.BLACK;
   private static final ColorRGB MONOCHROME_FILL_COLOR = ColorRGB.WHITE;
   private FLDocument document;
   private CanvasComponent.DisplayTheme theme;
   private boolean isCollapsed;
   private CanvasComponent.DisplayTheme mTheme;
   /**
    * Refreshed on each syncToAttributes and exposed through getNestingDepth.
    */
   private int nestingDepth;
   private double fillColorAlpha;
   private double outlineColorAlpha;
   private ColorRGB brightFillColor;
   private ColorRGB brightOutlineColor;
   private boolean suppressHalo = false;

   public ChartGroupShape(EID eid, Rect2 frame, boolean isCollapsed,
                          FLDocument document, ChartComponent canvas) {
      super(eid, frame.integral());
      this.document = document;
      this.isCollapsed = isCollapsed;
      setTheme(document.getDisplayTheme());
      setOutlineWidth(OUTLINE_WIDTH);
   }

   @Override
   public boolean setTheme(CanvasComponent.DisplayTheme theme) {
      boolean changed = false;
      if (ObjectUtils.different(this.theme, theme)) {
         this.theme = theme;
         setLabelColor(theme.getGroupTitleColor());
         if (isCollapsed) {
            brightOutlineColor = theme.getVertexBorderColor();
            fillColorAlpha = COLLAPSED_FILL_ALPHA;
            outlineColorAlpha = COLLAPSED_OUTLINE_ALPHA;
         }
         else {
            brightOutlineColor = EXPANDED_OUTLINE_COLOR;
            fillColorAlpha = theme.getGroupFillAlpha();
            outlineColorAlpha = EXPANDED_OUTLINE_ALPHA;
         }
         // With a null document the level is 1, which leaves the alphas unchanged.
         int level = 1 + (document != null ? document.groupNestingLevel(document.groupForKey(key())) : 0);
         // Adjust color alphas based on nesting level
         outlineColorAlpha = MathUtils.clamp(COLOR_BASE - Math.pow(COLOR_BASE - outlineColorAlpha, level), 0.0, 1.0);
         fillColorAlpha = MathUtils.clamp(COLOR_BASE - Math.pow(COLOR_BASE - fillColorAlpha, level), 0.0, 1.0);
         setOutlineColor(brightOutlineColor != null ? brightOutlineColor.setA(outlineColorAlpha) : null);
         ColorRGB colorToUse = document != null ? document.colorForElement((EID)key()) : ChartGroupShape.EXPANDED_FILL_COLOR_DEFAULT;
         if (colorToUse == null) colorToUse = ChartGroupShape.EXPANDED_FILL_COLOR_DEFAULT;
         brightFillColor = null; // Cleared so that setColor always applies the new fill color
         setColor(colorToUse);
         invalidateCachedImage();
         changed = true;
      }
      return changed;
   }

   @Override
   public void invalidateCache(boolean stale) {
      // With assertions enabled, a call off the Swing event thread throws AssertionError.
      assert SwingUtilities.isEventDispatchThread();
      super.invalidateCache(stale);
   }

   public void setSuppressHalo(boolean flag) {
      suppressHalo = flag;
   }

   @Override
   public void drawHalo(Graphics2D g, boolean antialiasing) {
      // Only this method honours suppressHalo; drawHaloOnly always draws the halo.
      if (!suppressHalo) super.drawHalo(g, antialiasing);
   }

   public void drawHaloOnly(Graphics2D g, boolean antialiasing) {
      super.drawHalo(g, antialiasing);
   }

   @Override
   public void drawFill(Graphics2D g, boolean antialiasing) {
      ColorRGB fillColorToUse;
      // Priority order: save-ink white, then the highlight color desaturated and darkened by 25%
      // at half alpha (collapsed groups are desaturated a further 50%), then the stored fill.
      if (GraphComponent.getSaveInk()) {
         fillColorToUse = MONOCHROME_FILL_COLOR;
      }
      else {
         ColorRGB highlightColor = highlightColor();
         if (highlightColor != null) {
            fillColorToUse = highlightColor.desaturate(0.25).darken(0.25).setA(0.5);
            if (document.isCollapsed((EID)key())) fillColorToUse = fillColorToUse.desaturate(COLLAPSED_DESATURATE_FRACTION);
         }
         else {
            fillColorToUse = fillColor();
         }
      }
      AWT.setColor(g, fillColorToUse);
      Shape fillShape = fillArea();
      g.fill(fillShape);
   }

   public ColorRGB getColor() {
      return brightFillColor;
   }

   public boolean setColor(ColorRGB colorRGB) {
      // Returns true only when the bright color changes, so a new alpha alone is not reapplied.
      // Expanded groups need a non-null theme, because the fill comes from the theme's group fill
      // color.
      boolean changed = false;
      if (ObjectUtils.different(colorRGB, this.brightFillColor)) {
         this.brightFillColor = colorRGB;
         ColorRGB boostedColor;
         if (isCollapsed) {
            boostedColor = colorRGB.desaturate(COLLAPSED_DESATURATE_FRACTION);
         }
         else {
            boostedColor = theme.getGroupFillColor(colorRGB);
         }
         setFillColor(boostedColor.setA(fillColorAlpha));
         changed = true;
      }
      return changed;
   }

   public double getFillColorAlpha() {
      return fillColorAlpha;
   }

   public int getNestingDepth() {
      return nestingDepth;
   }

   @Override
   public boolean syncToAttributes() {
      boolean changed = false;
      EID eid = (EID)key();
      // The nesting depth is recomputed on every call, but setTheme only redoes the colors when
      // the theme differs.
      nestingDepth = document.groupNestingLevel(document.graph().vertexForEID(eid));
      changed |= setTheme(document.getDisplayTheme());
      return changed;
   }

   @Override
   public void setInterpolation(AbstractShape shapeA, AbstractShape shapeB, double t) {
      super.setInterpolation(shapeA, shapeB, t);
      ChartGroupShape shapeA2 = (ChartGroupShape)shapeA;
      ChartGroupShape shapeB2 = (ChartGroupShape)shapeB;
      ColorRGB colorA = shapeA2.getColor();
      ColorRGB colorB = shapeB2.getColor();
      // Collapsed groups blend only the bright color and keep their alpha. Expanded groups blend
      // both the bright color and the alpha, and build the fill by blending the theme fill colors
      // of A and B. They apply it only when either value differs from the current one.
      if (isCollapsed) {
         setColor(colorA.interpolate(colorB, t));
      }
      else {
         ColorRGB color = colorA.interpolate(colorB, t);
         double alpha = MathUtils.denormalize(t, shapeA2.getFillColorAlpha(), shapeB2.getFillColorAlpha());
         if (ObjectUtils.different(color, this.brightFillColor) ||
            ObjectUtils.different(alpha, this.fillColorAlpha)) {
            brightFillColor = color;
            fillColorAlpha = alpha;
            setFillColor(
               theme.getGroupFillColor(colorA).interpolate(theme.getGroupFillColor(colorB), t).
                  setA(fillColorAlpha)
            );
         }
      }
   }
}
