package com.lorrerel.ui;

import com.lorrerel.Res;

import javax.swing.AbstractAction;

/**
 * An action that takes its name, shortcut and tool tip from a resource bundle.
 */
public abstract class ResAction extends AbstractAction {
  private static final long serialVersionUID = 1L;
  private final ActionResource mActionResource;

  public ResAction(ActionResource actionResource) {
    mActionResource = actionResource;
    // Runs before any subclass constructor body, so nothing this triggers can rely on subclass
    // fields being set.
    actionResource.configureAction(this);
  }

  public ResAction(String resourceName, Res res) {
    this(new ActionResource(resourceName, res));
  }

  public ActionResource getActionResource() {
    return mActionResource;
  }
}
