package com.lannetia.app.export;

/**
 * What a document adds to its XML for one export through a stylesheet: the extended document
 * information always, and optionally each element's frame and each edge's path.
 */
public class ExtendedXMLExportSettings {
  private boolean wantFrames;
  private boolean wantEdgePaths;

  /**
   * Always true: an export through a stylesheet always gets the extended document information.
   * Only frames and edge paths can be turned off.
   */
  public boolean getWantExtendedOutput() {
    return true;
  }

  public boolean getWantFrames() {
    return wantFrames;
  }

  public void setWantFrames(boolean wantFrames) {
    this.wantFrames = wantFrames;
  }

  public boolean getWantEdgePaths() {
    return wantEdgePaths;
  }

  public void setWantEdgePaths(boolean wantEdgePaths) {
    this.wantEdgePaths = wantEdgePaths;
  }
}
