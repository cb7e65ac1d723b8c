/*
 * Enumerates the program's preferences as PreferenceData constants, each with a label key, a value
 * type and a default in string form. Values live in the java.util.prefs user node for this package
 * under the constant's name(), not its label key. loadStringValue falls back to the default when
 * nothing is stored, getValue converts that string to the declared type, and setValue writes the
 * string form and fires an event carrying the converted old and new values. Each constant keeps
 * its own listeners.
 */
package com.lannetia.app;

import com.lannetia.display.EdgeShape;
import com.lorrerel.EnumPreference;
import com.lorrerel.app.TabbedDocumentOption;
import com.lorrerel.app.prefs.PreferenceData;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.shape.widget.Spinner;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.prefs.Preferences;

/**
 * The program's user preferences: each one is stored as a string under its name in the user
 * preference node of this package, and announces its typed value to listeners when it changes.
 */
public enum FLPreferenceData implements PreferenceData {
  AnimationSpeed("fl.pref.animation.speed", Double.class, "2.0"),
  AdaptiveAnimation("fl.pref.adaptive.animation", Boolean.class, "true"),
  AdaptiveSpeed("fl.pref.adaptive.speed", Double.class, "250.0"),
  Animation_Style("fl.pref.animation.style", AnimationStyle.class, "FixedFrameRate"),
  EdgeColors("fl.pref.edge.colors", EdgeShape.Colors.class, "RED_GRAY_BLACK"),
  SpinnerDisplay("fl.pref.spinner.display", Spinner.DisplayType.class, "SYMBOL"),
  DarkMode("fl.pref.dark.mode", Boolean.class, "false"),
  UndoLevel("fl.pref.undo.level", Integer.class, "100"),
  RecentDocsMax("fl.pref.recent.docs.max", Integer.class, "10"),
  RecentScriptsMax("fl.pref.recent.scripts.max", Integer.class, "10"),
  RecentImportsMax("fl.pref.recent.imports.max", Integer.class, "10"),
  RecentExportsMax("fl.pref.recent.exports.max", Integer.class, "10"),
  AutoeditNewEntityTitles("fl.pref.autoedit.new.entity.titles", Boolean.class, "true"),
  DisableControlAltShortcuts("fl.pref.disable.control.alt.shortcuts", Boolean.class, "false"),
  MakeBackupOnSave("fl.pref.make.backup.on.save", Boolean.class, "true"),
  AutoRecoveryEnabled("fl.pref.auto.recovery.enabled", Boolean.class, "true"),
  OpenDocumentsInTab("fl.pref.open.documents.in.tab", TabbedDocumentOption.class, "WINDOW"),
  AutoUpdateEnabled("fl.pref.auto.update.enabled", Boolean.class, "true"),
  AutoUpdateSchedule("fl.pref.auto.update.schedule", String.class, ""),
  UseProxyEnabled("fl.pref.use.proxy.enabled", Boolean.class, "false"),
  ProxyServer("fl.pref.proxy.server", String.class, ""),
  ProxyPort("fl.pref.proxy.port", Integer.class, "8080"),
  Orientation("fl.pref.orientation", LayoutEngine.Orientation.class, "LEFT_TO_RIGHT"),
  Bias("fl.pref.bias", LayoutEngine.Bias.class, "START"),
  GraphCompactness("fl.pref.graph.compactness", Settings.GraphCompactness.class, "0.5"),
  DefaultWorkHours("fl.pref.default.work.hours", Double.class, "8.0"),
  /**
   * Evaluated once when the enum is initialised, from the user.home system property at that
   * moment.
   */
  DomainDefaultPath("fl.pref.domain.default.path", String.class, System.getProperty("user.home")),
  McpServerEnabled("fl.pref.mcp.server.enabled", Boolean.class, "false"),
  McpServerPort("fl.pref.mcp.server.port", Integer.class, "47800");

  private final String mLabelKey;
  private final Class<?> mType;
  private final String mDefault;
  /**
   * One support per constant with the constant as source, so a listener added to AnimationSpeed
   * hears nothing about DarkMode.
   */
  private final PropertyChangeSupport mListeners = new PropertyChangeSupport(this);

  private FLPreferenceData(String labelKey, Class<?> type, String defaultValue) {
    mLabelKey = labelKey;
    mType = type;
    mDefault = defaultValue;
  }

  private static Preferences node() {
    // userNodeForPackage names the node after this class's package, so all constants share one
    // node and are told apart by their keys.
    return Preferences.userNodeForPackage(FLPreferenceData.class);
  }

  @Override
  public String getLabel() {
    return FLRes.r.get(mLabelKey);
  }

  @Override
  public String loadStringValue() {
    // Keyed by name(), e.g. "UndoLevel", so renaming a constant loses its stored value while
    // changing the label key does not.
    return node().get(name(), mDefault);
  }

  /** The stored value in its type: Boolean, Integer, Double, String or the enum constant. */
  public Object getValue() {
    String s = loadStringValue();
    // Boolean.valueOf gives false for anything other than "true" in any letter case.
    if (mType == Boolean.class) return Boolean.valueOf(s);
    if (mType == Integer.class) return Integer.valueOf(s);
    if (mType == Double.class) return Double.valueOf(s);
    // Enums are matched by their stored form, not by valueOf, so an EnumPreference type may store
    // a string different from its constant name.
    if (mType.isEnum()) {
      Object c = constantFor(s);
      // A stored value that names no constant reads as the default (or the first constant).
      c = c != null ? c : constantFor(mDefault);
      return c != null ? c : mType.getEnumConstants()[0];
    }
    return s;
  }

  private Object constantFor(String stored) {
    for (Object c : mType.getEnumConstants()) {
      // Compares against each constant's stored form; the first match wins.
      if (stored.equals(storedForm(c))) return c;
    }
    return null;
  }

  private static String storedForm(Object value) {
    // EnumPreference is tested before Enum because such a type is usually both and its
    // toPreferenceValue must win; other values fall back to String.valueOf, so a Boolean stores as
    // "true" and a Double as "2.0".
    return value instanceof EnumPreference ? ((EnumPreference) value).toPreferenceValue()
        : value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
  }

  @Override
  public void setValue(Object value) {
    // The old value is read before the write so listeners get both values in typed form;
    // PropertyChangeSupport fires nothing when they are equal, e.g. setting AnimationSpeed to 2.0
    // while 2.0 is stored.
    Object old = getValue();
    node().put(name(), storedForm(value));
    // The new value is read back through getValue, so listeners see the converted value rather
    // than the object that was passed in.
    mListeners.firePropertyChange(name(), old, getValue());
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    mListeners.addPropertyChangeListener(listener);
  }

  /** Adds the listener; with fireNow it is told the current value at once. */
  public void addPropertyChangeListener(PropertyChangeListener listener, boolean fireNow) {
    mListeners.addPropertyChangeListener(listener);
    if (fireNow) {
      // Delivered straight to this one listener with a null old value; the other listeners are not
      // told.
      listener.propertyChange(new PropertyChangeEvent(this, name(), null, getValue()));
    }
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    mListeners.removePropertyChangeListener(listener);
  }
}
