package com.lannetia.app.print;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import com.lorrerel.geom.Delta2i;

/**
 * A view that prints over several pages: the scaling is set from the number of pages wanted
 * across and down, and each page is printed with header and footer lines (left, middle, right).
 * The print options set before a preview or print are undone by resetPrintOptions.
 */
public interface MultiPagePrintable extends Printable {
  /** Puts into pages the number of pages across (width) and down (height) at the current scaling. */
  void calcNumPages(Dimension pages, PageFormat pageFormat, String[] header, String[] footer);

  /** Scales to fit the pages across and down; gives the pages the scaling then takes. */
  Delta2i setPrintScalingFromPages(PageFormat pageFormat, int numPagesWide, int numPagesHigh, String[] header, String[] footer);

  /** Scales to fit the pages across; gives the number of pages down. */
  int setPrintScalingFromPagesWide(PageFormat pageFormat, int numPagesWide, String[] header, String[] footer);

  /** Scales to fit the pages down; gives the number of pages across. */
  int setPrintScalingFromPagesHigh(PageFormat pageFormat, int numPagesHigh, String[] header, String[] footer);

  /**
   * Prints one page of the view, as Printable.print does, with the header and footer lines on it;
   * the two flags choose whether the selection halo is drawn and whether ink is saved.
   */
  int print(Graphics g, PageFormat pageFormat, int pageIndex, String[] header, String[] footer, boolean includeSelectionHalo, boolean saveInk);

  /**
   * Set before a preview or print; resetPrintOptions must be called afterwards to undo these
   * settings.
   */
  void setPrintOptions(int settings);

  void resetPrintOptions();

  String[] getPrintOptions();
}
