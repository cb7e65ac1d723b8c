package com.lannetia.app;

import com.lorrerel.Res;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * The program's resources: the fl.* texts and settings (FLRes.properties) and the icons beside
 * this class.
 */
public class FLRes extends Res {
  public static final FLRes r = new FLRes();

  private FLRes() {
    super("FLRes");
  }

  public static FLRes getInstance() {
    return r;
  }

  /** Plain text as an HTML label text: markup characters escaped, line breaks kept. */
  public static String makeHtml(String text) {
    // Text that already starts with <html> is treated as markup and returned unchanged.
    if (text.startsWith("<html>")) {
      return text;
    }
    // & is replaced first so the entities added afterwards are not escaped again. Example: "a<b"
    // becomes "<html>a&lt;b</html>".
    String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    return "<html>" + escaped + "</html>";
  }

  /** The image named, looked up beside the given class; null when there is none. */
  public static ImageIcon getIcon(String name, Class<?> owner) {
    URL url = owner.getResource(name);
    return url == null ? null : new ImageIcon(url);
  }
}
