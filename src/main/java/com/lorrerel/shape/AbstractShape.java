package com.lorrerel.shape;

import com.lorrerel.DebugUtils;
import com.lorrerel.MathUtils;
import com.lorrerel.ObjectUtils;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Point2i;
import com.lorrerel.geom.Rect2;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.BufferedImagePool;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.graphics.RBufferedImage;

import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.SwingUtilities;

/**
 * K is the key type: key() returns the identity given at construction, and part names map to
 * further keys of the same type.
 */
public abstract class AbstractShape<K> implements Cloneable, Interpolable<K>, Drawable {

  public static final double DEFAULT_OPACITY = 1.0;
  public static final double DEFAULT_OUTLINE_WIDTH = 1.0;
  public static final double DEFAULT_LABEL_FONT_SIZE = 12.0;
  /**
   * This one instance is assigned to every new shape; it shifts the shadow 5 units along y with no
   * x shift.
   */
  public static final Delta2 DEFAULT_SHADOW_OFFSET = new Delta2(0.0, 5.0);
  public static final double DEFAULT_BLUR_RADIUS = 3.0;
  public static final double DEFAULT_HALO_WIDTH = 4.0;
  public static final String DEFAULT_LABEL_FONT_NAME = "SansSerif";
  /**
   * applyHighlightColor(color) passes this fraction when the caller gives none.
   */
  public static final double DEFAULT_HIGHLIGHT_BLEND_FRACTION = 0.5;
  public static final double DEFAULT_EXTERIOR_WIDTH = 10.0;

  /**
   * Shared by all shapes; compositeCachedImage acquires its off-screen images here and hands back
   * the previous one.
   */
  private static BufferedImagePool imagePool = BufferedImagePool.defaultBufferedImagePool();
  /**
   * A global switch read by hasHalo; changing it clears no caches, so haloShape and haloArea keep
   * returning what was already cached until the next invalidation.
   */
  private static boolean halosVisible = true;

  private K key;
  /**
   * Putting the same part name twice replaces the earlier key.
   */
  private HashMap<String, K> partKeys = new HashMap<String, K>();
  /**
   * Changed only through setPartColor, together with partColor.
   */
  private String part;
  private ColorRGB fillColor;
  private ColorRGB outlineColor;
  private ColorRGB haloColor;
  private ColorRGB highlightColor;
  private ColorRGB partColor;
  private double outlineWidth;
  private double haloWidth;
  private String label;
  private double labelFontSize;
  private ColorRGB labelColor;
  private int labelStyle;
  private String labelFontName;
  private ColorRGB shadowColor;
  private Delta2 shadowOffset;
  private double shadowBlurRadius;
  private double opacity;

  /**
   * The image object outlives invalidation so it can be passed back to the pool; only
   * cacheImageValid marks it stale.
   */
  private RBufferedImage cacheImage;
  private boolean cacheImageValid;
  /**
   * Null means not yet computed; for optional layers it also stays null while the layer is absent,
   * so the matching has* test is re-run on every access.
   */
  private Shape cacheFillShape;
  private Shape cacheOutlineShape;
  private Shape cacheHaloShape;
  private Shape cachePartShape;
  private Shape cacheShadowShape;
  private Area cacheFillArea;
  private Area cacheOutlineArea;
  private Area cacheHaloArea;
  private Area cacheDimmingArea;
  private Area cachePartArea;
  private Area cacheShadowArea;
  private Rect2 cacheFrame;
  private Rect2 cacheOutlineFrame;
  private Rect2 cacheHaloFrame;
  private Rect2 cachePartFrame;
  private Rect2 cacheShadowFrame;
  private Rect2 cacheDrawFrame;
  private Rect2i cacheScreenFrame;
  private Font cacheLabelFont;

  /**
   * Label, halo, highlight, part and shadow colours start null, so those layers stay off until
   * set; fill starts white and outline black at width 1.
   */
  public AbstractShape(K key) {
    super();
    this.key = key;
    outlineWidth = DEFAULT_OUTLINE_WIDTH;
    labelFontSize = DEFAULT_LABEL_FONT_SIZE;
    labelFontName = DEFAULT_LABEL_FONT_NAME;
    shadowOffset = DEFAULT_SHADOW_OFFSET;
    shadowBlurRadius = DEFAULT_BLUR_RADIUS;
    opacity = DEFAULT_OPACITY;
    haloWidth = DEFAULT_HALO_WIDTH;
    fillColor = ColorRGB.WHITE;
    outlineColor = ColorRGB.BLACK;
    labelColor = ColorRGB.BLACK;
    labelStyle = Font.PLAIN;
  }

  /**
   * Shared by both invalidation methods, so after the first report neither one checks the thread
   * again.
   */
  private static boolean invalidateCacheInWrongThreadReported = false;

  /**
   * Clears every derived shape, area, frame and font cache; with false the cached image keeps its
   * valid flag, and compositeCachedImage keeps blitting the old bitmap while frames are
   * recomputed.
   */
  public void invalidateCache(boolean alsoInvalidateCacheImage) {
    if (alsoInvalidateCacheImage) {
      cacheImageValid = false;
    }
    cacheFillShape = null;
    cacheOutlineShape = null;
    cacheHaloShape = null;
    cachePartShape = null;
    cacheShadowShape = null;
    cacheFillArea = null;
    cacheOutlineArea = null;
    cacheHaloArea = null;
    cacheDimmingArea = null;
    cachePartArea = null;
    cacheShadowArea = null;
    cacheFrame = null;
    cacheOutlineFrame = null;
    cacheHaloFrame = null;
    cachePartFrame = null;
    cacheShadowFrame = null;
    cacheDrawFrame = null;
    cacheScreenFrame = null;
    cacheLabelFont = null;
    // Report only once when invalidated off the event dispatch thread
    if (!invalidateCacheInWrongThreadReported) {
      // The assert runs only when assertions are enabled; its error is caught and passed to
      // DebugUtils rather than thrown, so clearing has already finished either way.
      try {
        assert (SwingUtilities.isEventDispatchThread());
      } catch (AssertionError e) {
        invalidateCacheInWrongThreadReported = true;
        DebugUtils.setPendingThrowableToReport(e);
      }
    }
  }

  public final void invalidateCache() {
    invalidateCache(true);
  }

  /**
   * Marks only the bitmap stale; geometry, frames and font stay cached.
   */
  public final void invalidateCachedImage() {
    cacheImageValid = false;
    if (!invalidateCacheInWrongThreadReported) {
      try {
        assert (SwingUtilities.isEventDispatchThread());
      } catch (AssertionError e) {
        invalidateCacheInWrongThreadReported = true;
        DebugUtils.setPendingThrowableToReport(e);
      }
    }
  }

  public abstract void addOffset(Delta2 delta);

  @Override
  public abstract boolean isHitByPoint(Point2 p);

  /**
   * By default the whole shape counts as the part, so this gives the same answer as isHitByPoint.
   */
  public boolean isPartHitByPoint(Point2 p) {
    return isHitByPoint(p);
  }

  /**
   * Null here means no part was identified by the last hit test.
   */
  public String lastPartHit() {
    return null;
  }

  public abstract double distanceFromPoint(Point2 p);

  public abstract Shape generateFillShape();

  public abstract Shape generateOutlineShape();

  public abstract Shape generateHaloShape();

  /**
   * Returning null leaves partShape null even when a part colour is set, so containsInPart is then
   * false.
   */
  public Shape generatePartShape() {
    return null;
  }

  public abstract Shape generateShadowShape();

  public abstract boolean usesOpacityForDraw();

  public abstract boolean usesOpacityForComposite();

  public abstract boolean usesCachedImage();

  public abstract void draw(Graphics2D g, boolean clipped);

  /**
   * Tests only the bounding frame, so a rectangle touching an empty corner of the frame still
   * counts as a hit.
   */
  public boolean isHitByRect(Rect2 r) {
    return frame().intersects(r);
  }

  public abstract Point2 closestPoint(Point2 point);

  public static boolean getHalosVisible() {
    return halosVisible;
  }

  public static void setHalosVisible(boolean halosVisible) {
    AbstractShape.halosVisible = halosVisible;
  }

  @Override
  public K key() {
    return key;
  }

  public void putPart(String partName, K partShapeHandle) {
    partKeys.put(partName, partShapeHandle);
  }

  public K getPart(String partName) {
    return partKeys.get(partName);
  }

  public String part() {
    return part;
  }

  public boolean canHaveRelatedShapes() {
    return false;
  }

  public ColorRGB fillColor() {
    return fillColor;
  }

  public ColorRGB outlineColor() {
    return outlineColor;
  }

  public double outlineWidth() {
    return outlineWidth;
  }

  public String label() {
    return label;
  }

  public double labelFontSize() {
    return labelFontSize;
  }

  public String labelFontName() {
    return labelFontName;
  }

  public ColorRGB labelColor() {
    return labelColor;
  }

  public int labelStyle() {
    return labelStyle;
  }

  public ColorRGB shadowColor() {
    return shadowColor;
  }

  public Delta2 shadowOffset() {
    return shadowOffset;
  }

  public double shadowBlurRadius() {
    return shadowBlurRadius;
  }

  public double opacity() {
    return opacity;
  }

  public ColorRGB haloColor() {
    return haloColor;
  }

  public double haloWidth() {
    return haloWidth;
  }

  public ColorRGB partColor() {
    return partColor;
  }

  public ColorRGB highlightColor() {
    return highlightColor;
  }

  /**
   * When no highlight colour is set the input colour comes back unchanged; otherwise fraction is
   * passed to ColorRGB.interpolate toward the highlight.
   */
  public ColorRGB applyHighlightColor(ColorRGB color, double fraction) {
    ColorRGB highlightColor = highlightColor();
    if (highlightColor != null) {
      return color.interpolate(highlightColor, fraction);
    }
    return color;
  }

  public ColorRGB applyHighlightColor(ColorRGB color) {
    return applyHighlightColor(color, DEFAULT_HIGHLIGHT_BLEND_FRACTION);
  }

  public boolean containsInFill(Point2 p) {
    return fillShape().contains(p.asPoint2DDouble());
  }

  public boolean containsInOutline(Point2 p) {
    return outlineShape().contains(p.asPoint2DDouble());
  }

  public boolean containsInHalo(Point2 p) {
    return haloShape().contains(p.asPoint2DDouble());
  }

  /**
   * Null-safe: with no part colour or no part geometry the answer is false.
   */
  public boolean containsInPart(Point2 p) {
    Shape partShape = partShape();
    return partShape != null && partShape.contains(p.asPoint2DDouble());
  }

  /**
   * Setters follow one pattern: an equal value leaves the caches alone, and a different one clears
   * them along with the cached image. Double-valued setters use !=, so a NaN argument always
   * counts as a change.
   */
  public void setFillColor(ColorRGB newFillColor) {
    if (ObjectUtils.different(newFillColor, fillColor)) {
      fillColor = newFillColor;
      invalidateCache();
    }
  }

  public void setOutlineColor(ColorRGB newOutlineColor) {
    if (ObjectUtils.different(newOutlineColor, outlineColor)) {
      outlineColor = newOutlineColor;
      invalidateCache();
    }
  }

  public void setOutlineWidth(double newOutlineWidth) {
    if (newOutlineWidth != outlineWidth) {
      outlineWidth = newOutlineWidth;
      invalidateCache();
    }
  }

  public void setLabel(String newLabelText) {
    if (ObjectUtils.different(newLabelText, label)) {
      label = newLabelText;
      invalidateCache();
    }
  }

  public void setLabelFontSize(double newLabelFontSize) {
    if (newLabelFontSize != labelFontSize) {
      labelFontSize = newLabelFontSize;
      invalidateCache();
    }
  }

  public void setLabelFontName(String newLabelFontName) {
    if (ObjectUtils.different(newLabelFontName, labelFontName)) {
      labelFontName = newLabelFontName;
      invalidateCache();
    }
  }

  public void setLabelColor(ColorRGB newLabelColor) {
    if (ObjectUtils.different(newLabelColor, labelColor)) {
      labelColor = newLabelColor;
      invalidateCache();
    }
  }

  public void setLabelStyle(int newLabelStyle) {
    if (newLabelStyle != labelStyle) {
      labelStyle = newLabelStyle;
      invalidateCache();
    }
  }

  public void setShadowColor(ColorRGB newShadowColor) {
    if (ObjectUtils.different(newShadowColor, shadowColor)) {
      shadowColor = newShadowColor;
      invalidateCache();
    }
  }

  /**
   * Compares by calling equals on the new offset, not through ObjectUtils.different as the colour
   * setters do.
   */
  public void setShadowOffset(Delta2 newShadowOffset) {
    if (!newShadowOffset.equals(shadowOffset)) {
      shadowOffset = newShadowOffset;
      invalidateCache();
    }
  }

  public void setShadowBlurRadius(double newShadowBlurRadius) {
    if (newShadowBlurRadius != shadowBlurRadius) {
      shadowBlurRadius = newShadowBlurRadius;
      invalidateCache();
    }
  }

  /**
   * Clears the caches only if the subclass bakes opacity into draw; otherwise opacity is applied
   * as an alpha composite when blitting, and the cached image stays valid.
   */
  public void setOpacity(double newOpacity) {
    if (newOpacity != opacity) {
      opacity = newOpacity;
      if (usesOpacityForDraw()) {
        invalidateCache();
      }
    }
  }

  public void setHaloColor(ColorRGB newHaloColor) {
    if (ObjectUtils.different(newHaloColor, haloColor)) {
      haloColor = newHaloColor;
      invalidateCache();
    }
  }

  public void setHaloWidth(double newHaloWidth) {
    if (newHaloWidth != haloWidth) {
      haloWidth = newHaloWidth;
      invalidateCache();
    }
  }

  /**
   * newPart must be null or a String, since the cast throws otherwise; a null part also forces
   * partColor to null, so setPartColor(null, c) turns the part layer off whatever c is.
   */
  public void setPartColor(Object newPart, ColorRGB newPartColor) {
    if (ObjectUtils.different(newPartColor, partColor)
        || ObjectUtils.different(newPart, part)) {
      partColor = (newPart != null) ? newPartColor : null;
      part = (String) newPart;
      invalidateCache();
    }
  }

  public void setHighlightColor(ColorRGB newHighlightColor) {
    if (ObjectUtils.different(newHighlightColor, highlightColor)) {
      highlightColor = newHighlightColor;
      invalidateCache();
    }
  }

  /**
   * A zero or negative width counts as no outline even when a colour is set.
   */
  public boolean hasOutline() {
    return outlineColor() != null && outlineWidth() > 0.0;
  }

  /**
   * Also false whenever the global halosVisible switch is off.
   */
  public boolean hasHalo() {
    return halosVisible && haloColor() != null && haloWidth() > 0.0;
  }

  public boolean hasPart() {
    return partColor() != null;
  }

  public boolean hasFill() {
    return fillColor() != null;
  }

  public boolean hasLabel() {
    return label() != null;
  }

  public boolean hasHighlight() {
    return highlightColor() != null;
  }

  public boolean hasShadow() {
    return shadowColor() != null && shadowOffset() != null;
  }

  public Area generateFillArea() {
    return new Area(fillShape());
  }

  /**
   * Subtracting the fill leaves only the band outside the fill, so the two areas do not overlap.
   */
  public Area generateOutlineArea() {
    Area a = new Area(outlineShape());
    a.subtract(fillArea());
    return a;
  }

  /**
   * Subtracts the outline shape, or the fill shape when there is no outline, leaving the ring
   * outside the innermost drawn layer.
   */
  public Area generateHaloArea() {
    Area a = new Area(haloShape());
    Shape innermostShape = outlineShape();
    if (innermostShape == null) {
      innermostShape = fillShape();
    }
    a.subtract(new Area(innermostShape));
    return a;

  }

  /**
   * Like the halo area, it keeps only the part of the shadow lying outside the shape itself.
   */
  public Area generateShadowArea() {
    Area a = new Area(shadowShape());
    Shape innermostShape = outlineShape();
    if (innermostShape == null) {
      innermostShape = fillShape();
    }
    a.subtract(new Area(innermostShape));
    return a;
  }

  /**
   * Picks the outermost layer that exists (halo, then outline, then fill); null when none does.
   */
  public Area generateDimmingArea() {
    Shape s = haloShape();
    if (s == null) s = outlineShape();
    if (s == null) s = fillShape();

    if (s != null) {
      return new Area(s);
    }

    return null;
  }

  public Area generatePartArea() {
    Shape s = partShape();
    if (s == null) return null;
    return new Area(s);
  }

  /**
   * Font takes an integer size, so a fractional size is applied again with deriveFont: 12.5 builds
   * a 12-point font and derives 12.5f, while 12.0 keeps the integer font.
   */
  public Font generateLabelFont() {
    double fontSize = labelFontSize();
    int fontSizeInteger = (int) fontSize;
    Font result = new Font(labelFontName, labelStyle, fontSizeInteger);
    if (fontSize != fontSizeInteger) {
      result = result.deriveFont((float) fontSize);
    }
    return result;
  }

  public Font labelFont() {
    if (cacheLabelFont == null) {
      cacheLabelFont = generateLabelFont();
    }
    return cacheLabelFont;
  }

  public Area fillArea() {
    if (cacheFillArea == null) {
      cacheFillArea = generateFillArea();
    }
    return cacheFillArea;
  }

  /**
   * When the outline is absent this returns null and caches nothing; the halo, shadow and part
   * accessors behave the same way.
   */
  public Area outlineArea() {
    if (cacheOutlineArea == null) {
      if (hasOutline()) {
        cacheOutlineArea = generateOutlineArea();
      }
    }
    return cacheOutlineArea;
  }

  public Area haloArea() {
    if (cacheHaloArea == null) {
      if (hasHalo()) {
        cacheHaloArea = generateHaloArea();
      }
    }
    return cacheHaloArea;
  }

  public Area shadowArea() {
    if (cacheShadowArea == null) {
      if (hasShadow()) {
        cacheShadowArea = generateShadowArea();
      }
    }
    return cacheShadowArea;
  }

  public Area dimmingArea() {
    if (cacheDimmingArea == null) {
      cacheDimmingArea = generateDimmingArea();
    }
    return cacheDimmingArea;
  }

  public Area partArea() {
    if (cachePartArea == null) {
      if (hasPart()) {
        cachePartArea = generatePartArea();
      }
    }
    return cachePartArea;
  }

  /**
   * Unlike the other layers, the fill shape is generated without checking hasFill.
   */
  public Shape fillShape() {
    if (cacheFillShape == null) {
      cacheFillShape = generateFillShape();
    }
    return cacheFillShape;
  }

  public Shape outlineShape() {
    if (cacheOutlineShape == null) {
      if (hasOutline()) {
        cacheOutlineShape = generateOutlineShape();
      }
    }
    return cacheOutlineShape;
  }

  public Shape haloShape() {
    if (cacheHaloShape == null) {
      if (hasHalo()) {
        cacheHaloShape = generateHaloShape();
      }
    }
    return cacheHaloShape;
  }

  public Shape partShape() {
    if (cachePartShape == null) {
      if (hasPart()) {
        cachePartShape = generatePartShape();
      }
    }
    return cachePartShape;
  }

  public Shape shadowShape() {
    if (cacheShadowShape == null) {
      if (hasShadow()) {
        cacheShadowShape = generateShadowShape();
      }
    }
    return cacheShadowShape;
  }

  public Rect2 frame() {
    if (cacheFrame == null) {
      cacheFrame = generateFrame();
    }
    return cacheFrame;
  }

  protected abstract Rect2 generateFrame();

  public Rect2 outlineFrame() {
    if (cacheOutlineFrame == null) {
      cacheOutlineFrame = generateOutlineFrame();
    }
    return cacheOutlineFrame;
  }

  /**
   * A negative inset grows the frame; with the defaults the outline frame grows by 1 and the halo
   * frame by a further 4.
   */
  protected Rect2 generateOutlineFrame() {
    return frame().inset(-outlineWidth());
  }

  public Rect2 haloFrame() {
    if (cacheHaloFrame == null) {
      cacheHaloFrame = generateHaloFrame();
    }
    return cacheHaloFrame;
  }

  protected Rect2 generateHaloFrame() {
    return outlineFrame().inset(-haloWidth());
  }

  public Rect2 partFrame() {
    if (cachePartFrame == null) {
      cachePartFrame = generatePartFrame();
    }
    return cachePartFrame;
  }

  protected Rect2 generatePartFrame() {
    return Rect2.ZERO;
  }

  public Rect2 shadowFrame() {
    if (cacheShadowFrame == null) {
      cacheShadowFrame = generateShadowFrame();
    }
    return cacheShadowFrame;
  }

  /**
   * Without a shadow colour this is Rect2.ZERO; otherwise the outline frame grows by the blur
   * radius (3 by default) and moves by the offset (0, 5 by default).
   */
  protected Rect2 generateShadowFrame() {
    if (shadowColor() == null) {
      return Rect2.ZERO;
    } else {
      return outlineFrame().inset(-shadowBlurRadius()).add(shadowOffset());
    }
  }

  public Rect2 drawFrame() {
    if (cacheDrawFrame == null) {
      cacheDrawFrame = generateDrawFrame();
    }
    return cacheDrawFrame;
  }

  /**
   * The halo frame is built from the outline and halo widths even when those layers are off, so
   * the draw frame always includes that margin.
   */
  protected Rect2 generateDrawFrame() {
    return shadowFrame().unionWithEmpty(haloFrame().unionWithEmpty(partFrame()));
  }

  @Override
  public Rect2i screenFrame() {
    if (cacheScreenFrame == null) {
      cacheScreenFrame = generateScreenFrame();
    }
    return cacheScreenFrame;
  }

  /**
   * Rounds the draw frame out to whole units and widens it by one before converting to integers;
   * this sets the size and position of the cached image.
   */
  protected Rect2i generateScreenFrame() {
    return drawFrame().integral().inset(-1.0).asRect2i();
  }

  /**
   * Only opacity and the fill, outline and halo colours are blended; each is set only when the two
   * endpoints differ, so an equal pair leaves this shape's own value in place.
   */
  @Override
  public void setInterpolation(AbstractShape<K> shape0, AbstractShape<K> shape1,
                               double fraction) {
    double startOpacity = shape0.opacity();
    double endOpacity = shape1.opacity();
    if (startOpacity != endOpacity) {
      setOpacity(MathUtils
          .denormalize(fraction, startOpacity, endOpacity));
    }

    ColorRGB startFillColor = shape0.fillColor();
    ColorRGB endFillColor = shape1.fillColor();
    if (ObjectUtils.different(startFillColor, endFillColor)) {
      setFillColor(ColorRGB.interpolate(startFillColor, endFillColor,
          fraction, true));
    }

    ColorRGB startOutlineColor = shape0.outlineColor();
    ColorRGB endOutlineColor = shape1.outlineColor();
    if (ObjectUtils.different(startOutlineColor, endOutlineColor)) {
      setOutlineColor(ColorRGB.interpolate(startOutlineColor,
          endOutlineColor, fraction, true));
    }

    ColorRGB startHaloColor = shape0.haloColor();
    ColorRGB endHaloColor = shape1.haloColor();
    if (ObjectUtils.different(startHaloColor, endHaloColor)) {
      setHaloColor(ColorRGB.interpolate(startHaloColor, endHaloColor,
          fraction, true));
    }
  }

  /**
   * The copy is shallow and shares cache fields with this shape, except the cached image, which it
   * acquires afresh; the label change then clears the copy's caches.
   */
  @Override
  public AbstractShape<K> makeTransitionShape(
      AbstractShape<K> toShape) {
    try {
      @SuppressWarnings("unchecked")
      AbstractShape<K> result = (AbstractShape<K>) clone();
      result.cacheImage = null;
      result.cacheImageValid = false;
      // The transition copy takes the target's label at once instead of blending it.
      result.setLabel(toShape.label());
      return result;
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  public AbstractShape<K> makeTerminalShape(Point2 point) {
    try {
      @SuppressWarnings("unchecked")
      AbstractShape<K> result = (AbstractShape<K>) clone();
      // At zero opacity drawOrComposite skips the copy entirely.
      result.setOpacity(0.0);
      return result;
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * The forComposite flag goes to draw as its clipped argument; zero or negative opacity draws
   * nothing.
   */
  @Override
  public void drawOrComposite(Graphics2D g, boolean forComposite) {
    if (opacity() > 0.0) {
      if (forComposite || !usesCachedImage()) {
        draw(g, forComposite);
      } else {
        compositeCachedImage(g);
      }
    }
  }

  /**
   * Redraws into the off-screen image only while cacheImageValid is false, then blits it to g.
   */
  private void compositeCachedImage(Graphics2D g) {
    Rect2i screenFrame = screenFrame();
    if (!cacheImageValid) {
      // Requests the screen-frame size and 1.5 times that size, and passes back the old image with
      // the pixel type.
      cacheImage = imagePool.acquire(screenFrame.size,
          screenFrame.size.multiply(1.5), BufferedImage.TYPE_4BYTE_ABGR,
          cacheImage);
      Graphics2D imageGraphics = cacheImage.getContext();

      // Moves the screen frame's origin to the image's (0, 0), so draw can use shape coordinates
      // and still land inside the image.
      imageGraphics.translate(-screenFrame.origin.x, -screenFrame.origin.y);

      AWT.setHighQualityRenderingHints(imageGraphics);

      draw(imageGraphics, false);
      cacheImageValid = true;
    }

    Composite oldComposite = null;

    // The composite is replaced only for opacity below 1 and restored after the blit, so g leaves
    // in the state it came in.
    if (usesOpacityForComposite()) {
      double opacity = opacity();
      if (opacity < 1.0) {
        oldComposite = g.getComposite();
        g.setComposite(AWT.alphaCompositeForAlpha(opacity));
      }
    }

    Point2i frameOrigin = frame().origin.asPoint2i();

    // The sum works out to the screen-frame origin: frame origin (10, 20) with screen origin (8,
    // 18) gives 10 + (8 - 10) = 8 and 20 + (18 - 20) = 18.
    Point2i destOrigin = frameOrigin.add(screenFrame.origin
        .subtract(frameOrigin));

    // Copies only the top-left screen-frame-sized region, since the pooled image may be larger
    // than requested.
    g.drawImage(cacheImage, destOrigin.x, destOrigin.y, destOrigin.x
            + screenFrame.size.dx, destOrigin.y + screenFrame.size.dy, 0, 0,
        screenFrame.size.dx, screenFrame.size.dy, null);

    if (oldComposite != null) {
      g.setComposite(oldComposite);
    }
  }

}
