package com.lorrerel.app.prefs;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A named entry in the tree of preference panes.
 */
public class PreferenceUiNode extends DefaultMutableTreeNode {
  private static final long serialVersionUID = 1L;

  public PreferenceUiNode(String name) {
    super(name);
  }

  public String getName() {
    // The name is the node's user object, as given to the constructor.
    return (String) getUserObject();
  }
}
