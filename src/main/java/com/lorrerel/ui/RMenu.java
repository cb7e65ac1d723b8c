package com.lorrerel.ui;

import com.lorrerel.Res;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A menu named from a resource. Adding a null action adds a separator, a toggle action a check box
 * item, and a meta action a submenu of its sub-actions.
 */
public class RMenu extends JMenu {
  private static final long serialVersionUID = 1L;

  /**
   * An action that stands for a submenu; its sub-actions are the Action[] under "SUBACTIONS".
   */
  public static class MetaAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    public static final String KIND = "METAKIND";
    public static final String SUBACTIONS = "SUBACTIONS";

    public MetaAction(String kind, ActionResource actionResource) {
      // Set before configureAction, so the kind is already there while the action is configured.
      putValue(KIND, kind);
      actionResource.configureAction(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }
  }

  public RMenu(ActionResource actionResource) {
    super(actionResource.getViewName());
  }

  public RMenu(String name) {
    super(name);
  }

  /** Adds the action as the kind of item it calls for and returns that item, or null for a separator. */
  public JMenuItem addAction(Action action) {
    // Goes through the overridden add, so null, toggle and meta actions are handled there.
    return add(action);
  }

  /** Gives the action the look of the resource, then adds it. */
  public JMenuItem addAction(Action action, String resourceName, Res res) {
    new ActionResource(resourceName, res).configureAction(action);
    return add(action);
  }

  public void addActions(Action... actions) {
    for (Action action : actions)
      add(action);
  }

  @Override
  public JMenuItem add(Action action) {
    if (action == null) {
      addSeparator();
      return null;
    }
    if (action instanceof MetaAction) {
      // Sub-actions are added through add as well, so a meta action among them nests a further
      // submenu. Null sub-actions give an empty submenu.
      RMenu submenu = new RMenu((String) action.getValue(Action.NAME));
      // The value must be an Action[], or the cast fails.
      Action[] subactions = (Action[]) action.getValue(MetaAction.SUBACTIONS);
      if (subactions != null)
        submenu.addActions(subactions);
      return add(submenu);
    }
    if (action instanceof ToggleAction)
      return add(new RCheckBoxMenuItem((ToggleAction) action));
    // super.add builds the item with createActionComponent, so plain items are RMenuItems.
    return super.add(action);
  }

  @Override
  protected JMenuItem createActionComponent(Action action) {
    return new RMenuItem(action);
  }
}
