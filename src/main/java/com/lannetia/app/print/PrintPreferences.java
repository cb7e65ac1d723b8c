package com.lannetia.app.print;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;

/**
 * A document's paper settings: the page format, the paper size's name and whether it is measured
 * in millimetres. They are saved as strings: the size as "width,height" and the margins as
 * "left,top,right,bottom", both in points, and the orientation as "portrait", "landscape" or
 * "reverse-landscape".
 */
public class PrintPreferences implements Cloneable {
  private PageFormat mPageFormat;
  private String mSizeName;
  private boolean mMillimeters;
  private boolean mDefaults = true;

  /** The printer job's default page, or the platform's when there is no job. */
  public PrintPreferences(PrinterJob job) {
    // The platform's default page stands in when there is no printer job.
    mPageFormat = job != null ? job.defaultPage() : new PageFormat();
  }

  /**
   * The stored settings laid over base (or over the default page when base is null). Null or
   * empty strings, and strings that cannot be read, keep the base's value.
   */
  public PrintPreferences(PrintPreferences base, String sizeName, String size, String orientation, String margins) {
    // The base's page format is cloned so that the changes below never reach the base.
    mPageFormat = base != null ? (PageFormat) base.mPageFormat.clone() : new PageFormat();
    mSizeName = base != null ? base.mSizeName : null;
    mMillimeters = base != null && base.mMillimeters;
    // The result stays at the defaults only if the base was at the defaults and none of the
    // strings below is used.
    mDefaults = base == null || base.mDefaults;
    // PageFormat.getPaper gives a copy, so the changes to paper take effect only through setPaper
    // below.
    Paper paper = mPageFormat.getPaper();
    double[] s = numbers(size, 2);
    if (s != null) {
      paper.setSize(s[0], s[1]);
      mDefaults = false;
    }
    double[] m = numbers(margins, 4);
    if (m != null) {
      // The margins are distances from each edge, measured against the size set just above, so
      // size must be applied first. With 612 wide and margins of 72 left and right, the imageable
      // width is 468.
      paper.setImageableArea(m[0], m[1], paper.getWidth() - m[0] - m[2], paper.getHeight() - m[1] - m[3]);
      mDefaults = false;
    }
    mPageFormat.setPaper(paper);
    if (orientation != null && !orientation.isEmpty()) {
      mPageFormat.setOrientation("landscape".equals(orientation) ? PageFormat.LANDSCAPE
          : "reverse-landscape".equals(orientation) ? PageFormat.REVERSE_LANDSCAPE : PageFormat.PORTRAIT);
      mDefaults = false;
    }
    if (sizeName != null && !sizeName.isEmpty()) {
      mSizeName = sizeName;
      mDefaults = false;
    }
  }

  /**
   * Null when text is null, has the wrong number of parts, or a part is not a number. String.split
   * drops trailing empty parts, so "1,2," still counts as two numbers, while "" is one part.
   */
  private static double[] numbers(String text, int count) {
    if (text == null) {
      return null;
    }
    String[] parts = text.split(",");
    if (parts.length != count) {
      return null;
    }
    double[] result = new double[count];
    try {
      for (int i = 0; i < count; i++) {
        // Trimming allows spaces after the commas.
        result[i] = Double.parseDouble(parts[i].trim());
      }
    } catch (NumberFormatException e) {
      return null;
    }
    return result;
  }

  public void set(Paper paper, int orientation, String sizeName, boolean millimeters) {
    mPageFormat.setPaper(paper);
    mPageFormat.setOrientation(orientation);
    mSizeName = sizeName;
    mMillimeters = millimeters;
    mDefaults = false;
  }

  public PageFormat getPageFormat() {
    return mPageFormat;
  }

  /** True until a setting has been stored or chosen. */
  public boolean isDefaults() {
    return mDefaults;
  }

  public boolean isMillimeters() {
    return mMillimeters;
  }

  public String getSizeName() {
    return mSizeName;
  }

  public String getPageSizeString() {
    Paper p = mPageFormat.getPaper();
    // Written in the same "width,height" form that the constructor reads.
    return p.getWidth() + "," + p.getHeight();
  }

  public String getOrienationString() {
    int o = mPageFormat.getOrientation();
    return o == PageFormat.LANDSCAPE ? "landscape" : o == PageFormat.REVERSE_LANDSCAPE ? "reverse-landscape" : "portrait";
  }

  public String getMarginsString() {
    Paper p = mPageFormat.getPaper();
    // The right and bottom margins are worked out from the imageable area, so they are in the same
    // form as the constructor's margins.
    return p.getImageableX() + "," + p.getImageableY() + "," + (p.getWidth() - p.getImageableX() - p.getImageableWidth())
        + "," + (p.getHeight() - p.getImageableY() - p.getImageableHeight());
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    PrintPreferences copy = (PrintPreferences) super.clone();
    // super.clone would share the page format, so it is copied to keep the two objects apart.
    copy.mPageFormat = (PageFormat) mPageFormat.clone();
    return copy;
  }
}
