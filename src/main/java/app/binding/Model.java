package app.binding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A named set of options, with the editors made for them. Listeners hear when editors are
 * added, so that binders can wire them.
 */
public class Model {
  /** The attribute that holds the prefix of the text keys of the model. */
  public static final String I18N_PREFIX = "OptionHandler.i18nPrefix";

  private final String name;
  private final List options = new ArrayList();
  private final Map attributes = new HashMap();
  private final List nodes = new ArrayList();
  private final List listeners = new ArrayList();
  private ResourceLocator resourceLocator;

  public Model(String name) {
    this.name = name;
  }

  private Bean add(Bean option) {
    // Names are not checked for duplicates; side finds the first.
    options.add(option);
    return option;
  }

  public Bean addInt(String key, int value, int min, int max) {
    return add(new IntRangeBean(key, value, min, max));
  }

  public Bean addDouble(String key, double value, double min, double max) {
    return add(new DecimalRangeBean(key, value, min, max));
  }

  public Bean addBoolean(String key, boolean value) {
    // TRUE comes first, so getEnum gives 0 for true and 1 for false.
    return add(new ComboBean(key, new Object[] {Boolean.TRUE, Boolean.FALSE}, Boolean.valueOf(value)));
  }

  /** Adds a choice among the values; index says which is chosen. */
  public Bean addEnum(String key, Object[] values, int index) {
    // The index must lie within values, or the array access throws.
    return add(new ComboBean(key, values, values[index]));
  }

  /** The option of that name, or null. */
  public Bean side(String key) {
    for (int i = 0; i < options.size(); i++) {
      if (((Bean) options.get(i)).getName().equals(key)) {
        return (Bean) options.get(i);
      }
    }
    return null;
  }

  private Object value(String key) {
    Bean b = side(key);
    if (b == null) {
      // An unknown name throws here; side returns null instead.
      throw new IllegalArgumentException("no option " + key);
    }
    return b.getValue();
  }

  public int getInt(String key) {
    // A value that is not a Number throws ClassCastException.
    return ((Number) value(key)).intValue();
  }

  public double getDouble(String key) {
    return ((Number) value(key)).doubleValue();
  }

  public boolean getBoolean(String key) {
    return ((Boolean) value(key)).booleanValue();
  }

  /** The position of the chosen value of a choice option. */
  public int getEnum(String key) {
    // -1 when the value is not in the list.
    return ((ComboBean) side(key)).getIndex();
  }

  public String getString(String key) {
    // A null value gives "null".
    return String.valueOf(value(key));
  }

  public int getOptionCount() {
    return options.size();
  }

  public Bean getOption(int i) {
    return (Bean) options.get(i);
  }

  public int indexOf(Object option) {
    return options.indexOf(option);
  }

  public Iterator iterator() {
    return options.iterator();
  }

  public Object getAttribute(String key) {
    return attributes.get(key);
  }

  public void setAttribute(String key, Object value) {
    attributes.put(key, value);
  }

  public ResourceLocator getResourceLocator() {
    return resourceLocator;
  }

  public void setResourceLocator(ResourceLocator locator) {
    resourceLocator = locator;
  }

  /** The editors made for this model. */
  public List getNodes() {
    // A copy, so callers cannot change the model's list.
    return new ArrayList(nodes);
  }

  public void addNode(Node2 node) {
    // The node is listed before listeners hear of it. Adding it twice lists it and announces it
    // twice.
    nodes.add(node);
    Node2.Event e = new Node2.Event(node);
    for (int i = 0; i < listeners.size(); i++) {
      ((Node2.Listener) listeners.get(i)).added(e);
    }
  }

  public void addListener(Node2.Listener l) {
    listeners.add(l);
  }
}
