package app.binding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A group of options, shown together (with the title in its "OptionGroup.title" attribute) or
 * enabled together by a binder.
 */
public class KeyFilter {
  private final List items = new ArrayList();
  private final Map attributes = new HashMap();

  /** Adds the option; the option lists this group among its GROUPS. */
  public void addItem(Bean item) {
    // An option added twice is ignored, so this group is listed only once among its GROUPS.
    if (!items.contains(item)) {
      items.add(item);
      // GROUPS must hold a collection that can be added to.
      Collection groups = (Collection) item.getAttribute(Bean.GROUPS);
      if (groups == null) {
        groups = new ArrayList();
        item.setAttribute(Bean.GROUPS, groups);
      }
      // The collection is changed in place, so no event tells of groups after the first.
      groups.add(this);
    }
  }

  public boolean accepts(Bean item) {
    return items.contains(item);
  }

  public Iterator optionIterator() {
    return items.iterator();
  }

  public Object getAttribute(String key) {
    return attributes.get(key);
  }

  public void setAttribute(String key, Object value) {
    attributes.put(key, value);
  }
}
