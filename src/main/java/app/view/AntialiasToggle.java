package app.view;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Keeps an antialiasing level in a rendering hint of a {@link Graphics2D}.
 * <p>
 * Calls of {@link #raiseAntialiasLevel(Graphics2D)} and
 * {@link #lowerAntialiasLevel(Graphics2D)} move this level one step up or down.
 * Antialiasing is switched on when a raise leaves the level above zero and
 * switched off when a lowering leaves it at zero or below.
 * <p>
 * Values for the levels -8..7 are cached; other levels get new value objects.
 */
public final class AntialiasToggle {

  /** Shared scratch buffers. */
  public static float[] scratchFloat2 = new float[2];
  public static float[] scratchFloat6 = new float[6];
  public static double[] scratchDouble2 = new double[2];
  public static Point2D scratchPoint = new Point2D.Double();
  public static AffineTransform scratchTransform = new AffineTransform();

  /** Epsilon for inexact comparisons of doubles ({@value}). */
  public final static double EPSILON = 1e-6;
  /**
   * The private key keeps the nesting level on the Graphics2D itself, so nested raise and lower
   * calls need no outside counter.
   */
  private final static RenderingHints.Key antialiasKey = new AntialiasToggle.HintKey();
  /**
   * Slot i holds level i-8, so the cache covers levels -8 to 7.
   */
  private final static AntialiasToggle.HintKey.HintValue[] hintLevels = new AntialiasToggle.HintKey.HintValue[16];

  static {
    for (int i = 0; i < hintLevels.length; ++i) {
      hintLevels[i] = new AntialiasToggle.HintKey.HintValue(i - 8);
    }
  }

  private AntialiasToggle() {
  }

  /**
   * Raises the antialiasing level by one.
   * This operation is balanced with {@link #lowerAntialiasLevel(Graphics2D)}
   */
  public static void raiseAntialiasLevel(Graphics2D g) {
    AntialiasToggle.HintKey.HintValue value = (AntialiasToggle.HintKey.HintValue) g.getRenderingHint(antialiasKey);
    // With no level stored yet, the first raise yields level 1, in slot 9.
    if (value == null) {
      value = hintLevels[9];
      g.setRenderingHint(antialiasKey, value);
    } else {
      // Level n moves to slot n+9, which is level n+1. Level 7 has no slot above it, so a new
      // value object is made from there upward.
      if (value.level < hintLevels.length - 9) {
        value = hintLevels[value.level + 9];
      } else {
        value = new AntialiasToggle.HintKey.HintValue(value.level + 1);
      }
      g.setRenderingHint(antialiasKey, value);
    }
    // The hints are switched on only when the level is positive. A raise that stays at zero or
    // below leaves the antialiasing hints as they were.
    if (value.level > 0) {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
          RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }
  }

  /**
   * Lowers the antialiasing level by one.
   * This operation is balanced with {@link #raiseAntialiasLevel(Graphics2D)}
   */
  public static void lowerAntialiasLevel(Graphics2D g) {
    AntialiasToggle.HintKey.HintValue value = (AntialiasToggle.HintKey.HintValue) g.getRenderingHint(antialiasKey);
    if (value == null) {
      // With no level stored yet, the first lowering yields level -1, in slot 7.
      value = hintLevels[7];
      g.setRenderingHint(antialiasKey, value);
    } else {
      // Level n moves to slot n+7, which is level n-1. From level -7 downward, new objects are
      // made, so the cached -8 value is never returned here.
      if (value.level > -hintLevels.length + 9) {
        value = hintLevels[value.level + 7];
      } else {
        value = new AntialiasToggle.HintKey.HintValue(value.level - 1);
      }
      g.setRenderingHint(antialiasKey, value);
    }
    // Any level of zero or below turns antialiasing off. Only balanced raise and lower pairs
    // restore the previous state.
    if (value.level <= 0) {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_OFF);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
          RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }
  }

  static final class HintKey extends RenderingHints.Key {

    HintKey() {
      // The number only identifies the key. Keys with the same number in the same class count as
      // one key.
      super(443556);
    }

    /**
     * A Graphics2D accepts only HintValue objects under this key, so the casts in the callers
     * match what was stored.
     */
    public final boolean isCompatibleValue(Object val) {
      return val instanceof HintValue;
    }

    static final class HintValue {
      final int level;

      HintValue(int n) {
        this.level = n;
      }
    }
  }
}
