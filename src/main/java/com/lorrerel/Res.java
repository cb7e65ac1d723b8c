package com.lorrerel;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

/**
 * A named resource bundle (a .properties file on the classpath) and the icons beside it. A name
 * without a dot is looked up in the package of the Res class (or subclass) itself, so
 * <code>new Res("build") {}</code> written in com.example reads com/example/build.properties.
 * A missing bundle reads as empty, and a missing key reads as the key itself.
 */
public class Res {
  private final ResourceBundle mBundle;

  public Res(String name) {
    // A name with a dot is used as the full base name.
    String baseName = name.indexOf('.') >= 0 || getClass().getPackage() == null ? name : getClass().getPackage().getName() + "." + name;
    ResourceBundle bundle;
    try {
      // getClass() is the runtime class, so a subclass reads bundles from its own package through
      // its own class loader; FORMAT_PROPERTIES looks only for .properties files.
      bundle = ResourceBundle.getBundle(baseName, Locale.getDefault(), getClass().getClassLoader(),
          ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    } catch (MissingResourceException e) {
      // An empty bundle stands in, so every key reads as itself rather than failing later.
      bundle = new ResourceBundle() {
        @Override
        protected Object handleGetObject(String key) {
          return null;
        }

        @Override
        public Enumeration<String> getKeys() {
          return Collections.emptyEnumeration();
        }
      };
    }
    mBundle = bundle;
  }

  public ResourceBundle getBundle() {
    return mBundle;
  }

  /** The text for the key, or the key itself when the bundle has none. */
  public String get(String key) {
    return getString(key, key);
  }

  /** The text for the key with {0}, {1}… filled in from the arguments. */
  public String get(String key, Object... arguments) {
    // A missing key becomes the pattern itself, so its braces are filled in too. Example: get("n
    // {0}", 3) with no entry gives "n 3".
    return MessageFormat.format(get(key), arguments);
  }

  /** The text for the key, or defaultValue when the bundle has none. */
  public String getString(String key, String defaultValue) {
    // containsKey is tested first because getString throws MissingResourceException for an absent
    // key; a null key gets the default.
    return key != null && mBundle.containsKey(key) ? mBundle.getString(key) : defaultValue;
  }

  /** The image with the name beside the Res class, or null when there is none. */
  public ImageIcon getIcon(String name) {
    // A name without a leading slash is looked up in the runtime class's package.
    URL url = getClass().getResource(name);
    return url == null ? null : new ImageIcon(url);
  }

  /** The SVG image with the name beside the Res class, drawn size pixels wide; null when there is none. */
  public ImageIcon getSVGIcon(String name, float size) {
    return getSVGIcon(name, size, null, false);
  }

  /**
   * The SVG image drawn size pixels wide, in the one colour given (its shape kept), and greyed out
   * as Swing draws a disabled icon when disabled is true.
   */
  public ImageIcon getSVGIcon(String name, float size, Color color, boolean disabled) {
    URL url = name == null ? null : getClass().getResource(name);
    if (url == null) {
      return null;
    }
    // A one-slot array lets the anonymous transcoder hand its image back out.
    final BufferedImage[] image = new BufferedImage[1];
    ImageTranscoder transcoder = new ImageTranscoder() {
      @Override
      public BufferedImage createImage(int width, int height) {
        // ARGB keeps the SVG's transparency, which the recolouring below depends on.
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      }

      @Override
      public void writeImage(BufferedImage img, TranscoderOutput output) {
        image[0] = img;
      }
    };
    // Only the width is set; the height follows from the SVG's proportions.
    transcoder.addTranscodingHint(ImageTranscoder.KEY_WIDTH, size);
    try {
      // No output is needed because writeImage keeps the image instead of writing it.
      transcoder.transcode(new TranscoderInput(url.toString()), null);
    } catch (TranscoderException e) {
      return null;
    }
    // result is the same image, so recolouring it in place below changes result too.
    Image result = image[0];
    if (color != null) {
      for (int y = 0; y < image[0].getHeight(); y++) {
        for (int x = 0; x < image[0].getWidth(); x++) {
          // Keeps each pixel's alpha and puts the colour's RGB under it, so the shape and soft
          // edges stay. Example: 0x80123456 with red becomes 0x80ff0000.
          image[0].setRGB(x, y, (image[0].getRGB(x, y) & 0xff000000) | (color.getRGB() & 0xffffff));
        }
      }
    }
    if (disabled) {
      // Greying comes after recolouring, so a coloured icon can be shown disabled.
      result = GrayFilter.createDisabledImage(result);
    }
    return new ImageIcon(result);
  }
}
