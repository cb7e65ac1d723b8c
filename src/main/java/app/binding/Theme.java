package app.binding;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;

/**
 * Colors and font sizes of the look and feel, with fallbacks when it has none.
 */
final class Theme {
  private Theme() {
  }

  static Color getColor(String key) {
    Color c = UIManager.getColor(key);
    if (c != null) {
      return c;
    }
    // Checked in this order, case-sensitively: "disabled" or "inactive" anywhere gives gray, then
    // a "background" ending white, else black.
    return key.indexOf("disabled") >= 0 || key.indexOf("inactive") >= 0 ? Color.gray
        : key.endsWith("background") ? Color.white : Color.black;
  }

  static int getFontSize(String key) {
    Font f = UIManager.getFont(key);
    return f != null ? f.getSize() : 12;
  }

  /** The background of a field that shows no value. */
  static Color getBlankBackground() {
    return getColor("TextField.inactiveBackground");
  }
}
