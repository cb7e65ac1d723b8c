package app.view;

import java.util.HashMap;
import java.util.Map;

/**
 * The named label configurations. A configuration given as a map of hooks is completed with the
 * registry's defaults.
 */
public class LabelRegistry {
  private final Map defaults;
  private final Map sets = new HashMap();

  public LabelRegistry(Map defaults) {
    this.defaults = defaults;
  }

  public void register(String name, Map hooks) {
    // Registered sets have no parent, so lookup ends at the registry defaults. Registering a name
    // again replaces the earlier set.
    sets.put(name, new LabelModelSet(hooks, defaults, null));
  }

  /** Gives the label the configuration of that name; an unknown name leaves it on its defaults. */
  public void applyTo(LabelModelBase label, String name) {
    // An unknown name stores null as the label's painterSet.
    label.painterSet = (LabelModelSet) sets.get(name);
    label.configuration = name;
    // The layout is refreshed before the label is invalidated, so the repaint follows the new
    // configuration.
    label.refreshLayout();
    label.invalidateLabel();
  }
}
