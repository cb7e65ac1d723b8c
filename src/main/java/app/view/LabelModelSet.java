package app.view;

import java.util.Map;

/**
 * A label configuration: the hook objects (painter, layout, bounds provider …) of a label,
 * keyed by their interface. A hook missing here is taken from the defaults, then from the parent.
 */
public class LabelModelSet {
  private final Map hooks;
  private final Map defaults;
  private final LabelModelSet parent;

  public LabelModelSet(Map hooks, Map defaults, LabelModelSet parent) {
    this.hooks = hooks;
    this.defaults = defaults;
    this.parent = parent;
  }

  /** The hook for the given interface, or null. */
  public Object get(Class type) {
    // Own hooks win over the defaults and the defaults over the parent. A hook mapped to null
    // counts as missing. The hooks map itself must not be null.
    Object h = hooks.get(type);
    if (h == null && defaults != null) {
      h = defaults.get(type);
    }
    if (h == null && parent != null) {
      h = parent.get(type);
    }
    return h;
  }
}
