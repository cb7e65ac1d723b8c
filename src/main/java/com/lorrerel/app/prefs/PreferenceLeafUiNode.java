package com.lorrerel.app.prefs;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A preference pane: its name and icon in the tree and the view shown when it is chosen.
 */
public class PreferenceLeafUiNode extends PreferenceUiNode {
  private static final long serialVersionUID = 1L;
  private final Icon mIcon;
  private final JComponent mView;
  /**
   * Starts false, so panes show no heading until it is set.
   */
  private boolean mShowNameInView;

  public PreferenceLeafUiNode(String name, Icon icon, JComponent view) {
    super(name);
    mIcon = icon;
    mView = view;
  }

  public Icon getIcon() {
    return mIcon;
  }

  public JComponent getView() {
    return mView;
  }

  public boolean isShowNameInView() {
    return mShowNameInView;
  }

  /** Whether the pane's name is shown as a heading above its view. */
  public void setShowNameInView(boolean showNameInView) {
    mShowNameInView = showNameInView;
  }
}
