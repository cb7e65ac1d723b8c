/*
 * Holds image export settings in a string-keyed map, with unit choices as enum values and flags as
 * Booleans, and moves them to and from a java.util.prefs node. The constructor fills in defaults,
 * and saveToPreferences writes each unit as its attribute-name string and each flag as a boolean,
 * then syncs. loadFromPreferences builds a new map from the node and refreshFromPreferences
 * updates an existing one, both with the same fallbacks the constructor uses. Unit strings are
 * parsed by fromAttributeName, which also accepts older names. WIDTH, HEIGHT and RESOLUTION get no
 * default here and are not read or written by these methods.
 */
package com.lannetia.app.export;

import com.lorrerel.EnumPreference;
import com.lorrerel.RRuntimeException;
import com.lannetia.app.FLRes;

import java.util.HashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ImageExportAttributes extends HashMap<String, Object> {
  public static final String WIDTH = "Width";
  public static final String HEIGHT = "Height";
  /**
   * These key strings serve both as map keys and as preference keys, so renaming one orphans
   * values already stored under the old key.
   */
  public static final String WIDTHUNITS = "ExportWidthUnits";
  public static final String HEIGHTUNITS = "ExportHeightUnits";
  public static final String RESOLUTION = "Resolution";
  public static final String RESOLUTIONUNITS = "ExportResolutionUnits";
  public static final String DRAWSELECTION = "ExportDrawSelection";
  public static final String INCLUDEHEADERFOOTER = "ExportIncludeHeaderFooter";
  public static final String SAVEINK = "ExportSaveInk";
  public static final String EMBEDFONTS = "EmbedFonts";

  // ====================================================================================================
  // DocSizeUnits enum
  // ====================================================================================================

  public static enum DocSizeUnits implements EnumPreference {
    /**
     * The first string is the current attribute name, which is also the bundle key for the display
     * text; the second is an older name that is accepted only when parsing.
     */
    PIXELS("fl.units.pixels", "resolution.units.pixels"), // $NON-NLS-2$ $NON-NLS-3$
    INCHES("fl.units.inches", "resolution.units.inches"), // $NON-NLS-2$ $NON-NLS-3$
    CM("fl.units.cm", "resolution.units.cm"), // $NON-NLS-2$ $NON-NLS-3$
    PERCENT("fl.units.percent", "resolution.units.percent"); // $NON-NLS-2$ $NON-NLS-3$

    private final String displayName;
    private final String attributeName;
    private final String legacyAttributeName;

    private DocSizeUnits(final String attributeName, final String legacyAttributeName) {
      // The display text is looked up once, when the enum class is first initialized, so it stays
      // fixed for the rest of the run.
      displayName = FLRes.getInstance().getBundle().getString(attributeName);
      this.attributeName = attributeName;
      this.legacyAttributeName = legacyAttributeName;
    }

    @Override
    public String toString() {
      return displayName;
    }

    public String toAttributeName() {
      return attributeName;
    }

    @Override
    public String toPreferenceValue() {
      // The stored value is the current attribute name, so a value written by saveToPreferences
      // parses back to the same constant.
      return attributeName;
    }

    /**
     * Each constant matches on either of its names, so "resolution.units.inches" and
     * "fl.units.inches" both give INCHES. A null argument fails on v.equals, and any other string
     * throws RRuntimeException, which then propagates out of loadFromPreferences and
     * refreshFromPreferences.
     */
    public static DocSizeUnits fromAttributeName(final String v) {
      if (v.equals(PIXELS.attributeName) || v.equals(PIXELS.legacyAttributeName)) {
        return PIXELS;
      } else if (v.equals(INCHES.attributeName) || v.equals(INCHES.legacyAttributeName)) {
        return INCHES;
      } else if (v.equals(CM.attributeName) || v.equals(CM.legacyAttributeName)) {
        return CM;
      } else if (v.equals(PERCENT.attributeName) || v.equals(PERCENT.legacyAttributeName)) {
        return PERCENT;
      } else {
        throw new RRuntimeException("Unknown DocUnitSize: " + v); // $NON-NLS-1$
      }
    }
  }

  // ====================================================================================================
  // ResolutionUnits enum
  // ====================================================================================================

  public static enum ResolutionUnits implements EnumPreference {
    PIXELS_PER_INCH("fl.units.pixels.per.inch", "resolution.units.ppin"), // $NON-NLS-2$ $NON-NLS-3$
    PIXELS_PER_CM("fl.units.pixels.per.cm", "resolution.units.ppcm"); // $NON-NLS-2$ $NON-NLS-3$

    private final String displayName;
    private final String attributeName;
    private final String legacyAttributeName;

    private ResolutionUnits(final String attributeName, final String legacyAttributeName) {
      displayName = FLRes.getInstance().getBundle().getString(attributeName);
      this.attributeName = attributeName;
      this.legacyAttributeName = legacyAttributeName;
    }

    @Override
    public String toString() {
      return displayName;
    }

    /**
     * Returns the same string as toPreferenceValue.
     */
    public String toAtributeName() {
      return attributeName;
    }

    @Override
    public String toPreferenceValue() {
      return attributeName;
    }

    /**
     * Uses the same matching rule as DocSizeUnits.fromAttributeName: either name is accepted and
     * anything else throws.
     */
    public static ResolutionUnits fromAttributeName(final String v) {
      if (v.equals(PIXELS_PER_INCH.attributeName) || v.equals(PIXELS_PER_INCH.legacyAttributeName)) {
        return PIXELS_PER_INCH;
      } else if (v.equals(PIXELS_PER_CM.attributeName) || v.equals(PIXELS_PER_CM.legacyAttributeName)) {
        return PIXELS_PER_CM;
      } else {
        throw new RRuntimeException("Unknown ResolutionUnits: " + v);
      }
    }
  }

  // ====================================================================================================
  // ImageExportAttributes
  // ====================================================================================================

  public ImageExportAttributes() {
    // These defaults must stay in step with the fallback values passed to prefs.get and
    // prefs.getBoolean in loadFromPreferences and refreshFromPreferences.
    put(WIDTHUNITS, DocSizeUnits.PIXELS);
    put(HEIGHTUNITS, DocSizeUnits.PIXELS);
    put(RESOLUTIONUNITS, ResolutionUnits.PIXELS_PER_INCH);
    put(DRAWSELECTION, true);
    put(INCLUDEHEADERFOOTER, false);
    put(SAVEINK, false);
    put(EMBEDFONTS, false);
  }

  /**
   * Each of the seven keys must be present and hold the expected type. A missing entry causes a
   * NullPointerException on the method call or the unboxing, and a wrong type causes a
   * ClassCastException.
   */
  public static void saveToPreferences(final Preferences prefs, final ImageExportAttributes attrs) {
    prefs.put(WIDTHUNITS, ((DocSizeUnits) attrs.get(WIDTHUNITS)).toPreferenceValue());
    prefs.put(HEIGHTUNITS, ((DocSizeUnits) attrs.get(HEIGHTUNITS)).toPreferenceValue());
    prefs.put(RESOLUTIONUNITS, ((ResolutionUnits) attrs.get(RESOLUTIONUNITS)).toPreferenceValue());
    prefs.putBoolean(DRAWSELECTION, (Boolean) attrs.get(DRAWSELECTION));
    prefs.putBoolean(INCLUDEHEADERFOOTER, (Boolean) attrs.get(INCLUDEHEADERFOOTER));
    prefs.putBoolean(SAVEINK, (Boolean) attrs.get(SAVEINK));
    prefs.putBoolean(EMBEDFONTS, (Boolean) attrs.get(EMBEDFONTS));
    // sync pushes the writes to the backing store; a failure is only printed, so the caller is not
    // told that the values may not have persisted.
    try {
      prefs.sync();
    } catch (final BackingStoreException e) {
      e.printStackTrace();
    }
  }

  public static ImageExportAttributes loadFromPreferences(final Preferences prefs) {
    // The constructor's defaults are overwritten right away, so the returned map holds exactly the
    // seven keys taken from the node.
    final ImageExportAttributes attrs = new ImageExportAttributes();
    attrs.put(WIDTHUNITS,
              DocSizeUnits.fromAttributeName(prefs.get(WIDTHUNITS, DocSizeUnits.PIXELS.toPreferenceValue())));
    attrs.put(HEIGHTUNITS,
              DocSizeUnits.fromAttributeName(prefs.get(HEIGHTUNITS, DocSizeUnits.PIXELS.toPreferenceValue())));
    attrs.put(RESOLUTIONUNITS, ResolutionUnits.fromAttributeName(prefs.get(RESOLUTIONUNITS,
                                                                           ResolutionUnits.PIXELS_PER_INCH
                                                                           .toPreferenceValue())));
    attrs.put(DRAWSELECTION, prefs.getBoolean(DRAWSELECTION, true));
    attrs.put(INCLUDEHEADERFOOTER, prefs.getBoolean(INCLUDEHEADERFOOTER, false));
    attrs.put(SAVEINK, prefs.getBoolean(SAVEINK, false));
    attrs.put(EMBEDFONTS, prefs.getBoolean(EMBEDFONTS, false));
    return attrs;
  }

  /**
   * Updates the given map in place and leaves any other entries, such as WIDTH, untouched. Because
   * the puts run in order, an unparsable HEIGHTUNITS throws after WIDTHUNITS has already been
   * replaced, leaving the map partly refreshed.
   */
  public static void refreshFromPreferences(final Preferences prefs, final ImageExportAttributes attrs) {
    attrs.put(WIDTHUNITS,
              DocSizeUnits.fromAttributeName(prefs.get(WIDTHUNITS, DocSizeUnits.PIXELS.toPreferenceValue())));
    attrs.put(HEIGHTUNITS,
              DocSizeUnits.fromAttributeName(prefs.get(HEIGHTUNITS, DocSizeUnits.PIXELS.toPreferenceValue())));
    attrs.put(RESOLUTIONUNITS, ResolutionUnits.fromAttributeName(prefs.get(RESOLUTIONUNITS,
                                                                           ResolutionUnits.PIXELS_PER_INCH
                                                                           .toPreferenceValue())));
    attrs.put(DRAWSELECTION, prefs.getBoolean(DRAWSELECTION, true));
    attrs.put(INCLUDEHEADERFOOTER, prefs.getBoolean(INCLUDEHEADERFOOTER, false));
    attrs.put(SAVEINK, prefs.getBoolean(SAVEINK, false));
    attrs.put(EMBEDFONTS, prefs.getBoolean(EMBEDFONTS, false));
  }
}
