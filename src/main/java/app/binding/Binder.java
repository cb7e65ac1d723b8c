/*
 * Keeps a model's elements in step with one another by attaching property-change listeners that
 * enable or disable elements, or run updaters, when watched values change. Each bind or
 * whenMatched call builds a Visitor, adds it to the binding list and runs it at once over every
 * node already in the model. The model listener registered in the constructor later runs every
 * stored Visitor over each node that is added. For a node, visitNode gathers its Element2 leaves
 * into a side-to-element map, calls begin, visits the leaves depth-first, and the caller then
 * calls end. Criteria objects from the create methods decide which sides a binding listens on and
 * when a node matches.
 */
package app.binding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Binder {

  final Model model;
  /**
   * Visitors in registration order. dispatch runs them over each added node in this order, and the
   * code shown only ever adds to this list.
   */
  final List bindings;

  public Binder(Model model) {
    this.model = model;
    // Every node the model reports as added is run through all bindings. Removal events are not
    // handled here.
    this.model.addListener(new Node2.Listener() {
      public void added(Node2.Event event) {
        dispatch(event.getNode());
      }

      public void removed(Node2.Event event) {}
    });

    this.bindings = new ArrayList();
  }

  /** Returns the model associated with this binder. */
  public Model getModel() {
    return model;
  }

  /**
   * Resolves both names through model.side and binds without inversion: the element of side s2 is
   * enabled while the element of side s1 holds a value equal to object.
   */
  public void bindProperty(String s1, Object object, String s2) {
    bindProperty(s1, object, s2, false);
  }

  public void bindProperty(String s1, Object object, String s2, boolean invert) {
    bindFields(model.side(s1), object, model.side(s2), invert);
  }

  /**
   * Adds a collect binding for one side with enableOnMatch set to true, so each matching node's
   * side element gets its state set from the criteria result.
   */
  public void whenMatched(Criteria criteria, Bean side) {
    addBinding(criteria, true, side);
  }

  /**
   * Like whenMatched, but every element the key filter accepts, not just one side, gets its
   * enabled state from the criteria. A null argument makes this a no-op.
   */
  public void whenMatchedFiltered(Criteria criteria, KeyFilter keyFilter) {
    if (criteria == null || keyFilter == null)
      return;
    CollectBinding collectBinding = new CollectBinding(criteria, true, keyFilter);
    bindings.add(collectBinding);
    List nodes = model.getNodes();
    if (!nodes.isEmpty()) {
      // Applies the new binding to nodes already present. end runs after each node so that
      // per-node state does not carry into the next one.
      for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
        Node2 node = (Node2)iterator.next();
        visitNode(collectBinding, node);
        collectBinding.end();
      }

    }
  }

  /**
   * flag becomes the CollectBinding's enableOnMatch. A null criteria or side makes this a no-op.
   */
  private void addBinding(Criteria criteria, boolean flag, Bean side) {
    if (criteria == null || side == null)
      return;
    CollectBinding collectBinding = new CollectBinding(criteria, flag, side);
    bindings.add(collectBinding);
    List nodes = model.getNodes();
    if (!nodes.isEmpty()) {
      for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
        Node2 node = (Node2)iterator.next();
        visitNode(collectBinding, node);
        collectBinding.end();
      }

    }
  }

  /**
   * Equality criteria on the side named s, without inversion.
   */
  public Criteria createCondition(String s, Object object) {
    return createEquals(getModel().side(s), object, false);
  }

  public Criteria createEquals(Bean side, Object object) {
    return createEquals(side, object, false);
  }

  /**
   * Matches a node that is, or contains at any depth, an element of exactly this side (compared by
   * identity) whose value equals value; null equals only null. Elements of other sides count as
   * non-matching, and invert flips the overall answer.
   */
  public Criteria createEquals(final Bean side, final Object value, final boolean invert) {
    return new Criteria(new Matcher2() {
      public boolean matches(Node2 node) {
        // A group matches if any of its children matches; the recursive call already applies the
        // inversion, so its result is compared with invert to take it off again.
        if (node instanceof Group) {
          Group group = (Group)node;
          for (int i = 0; i < group.size(); i++)
            if (matches(group.get(i)) != invert)
              return !invert;
            return invert;
        }

        if (node instanceof Element2 && ((Element2)node).getSide() == side) {
          Object object = ((Element2)node).getValue();
          return (object == value || object != null && object.equals(value)) ^ invert;
        }
        return invert;
      }

      public void collectFields(Collection collection) {
        collection.add(side);
      }

    });
  }

  public Criteria createIn(String s, Collection collection) {
    return createIn(getModel().side(s), collection, false);
  }

  public Criteria createIn(Bean side, Collection collection) {
    return createIn(side, collection, false);
  }

  public Criteria createIn(String s, Object[] aobj) {
    return createIn(getModel().side(s), aobj);
  }

  /**
   * The array is copied into a HashSet, so membership uses equals and hashCode, and duplicates
   * collapse.
   */
  public Criteria createIn(Bean side, Object[] aobj) {
    return createIn(side, new HashSet(Arrays.asList(aobj)), false);
  }

  /**
   * Like createEquals, but the element's value must be in values. The collection is kept by
   * reference and queried with contains on every evaluation.
   */
  public Criteria createIn(final Bean side, final Collection values, final boolean invert) {
    return new Criteria(new Matcher2() {
      public boolean matches(Node2 node) {
        if (node instanceof Group) {
          Group group = (Group)node;
          for (int i = 0; i < group.size(); i++)
            if (matches(group.get(i)) != invert)
              return !invert;
            return invert;
        }

        if (node instanceof Element2 && ((Element2)node).getSide() == side) {
          Object object = ((Element2)node).getValue();
          return values.contains(object) ^ invert;
        }
        return invert;
      }

      public void collectFields(Collection collection) {
        collection.add(side);
      }

    });
  }

  /**
   * Matches when any element of side item inside the node, at any depth, passes check. check
   * receives the node given to matches as well as that element, so it can look at the other
   * leaves. There is no inversion here.
   */
  public Criteria createTest(final Bean item, final Check check) {
    return new Criteria(new Matcher2() {

      public boolean matches(Node2 node) {
        // The top-level node is kept in a field for the recursive test calls. It is cleared in
        // finally, so it is not retained after matching, even if check throws.
        this.node = node;

        try {
          return test(node);
        }
        finally {
          this.node = null;
        }
      }

      private final boolean test(Node2 node) {
        if (node instanceof Group) {
          Group group = (Group)node;
          for (int i = 0; i < group.size(); i++)
            if (test(group.get(i)))
              return true;
          return false;
        }
        if (node instanceof Element2 && ((Element2)node).getSide() == item) {
          return check.check(this.node, (Element2)node);
        }
        return false;
      }

      public void collectFields(Collection collection) {
        collection.add(item);
      }

      private Node2 node;

    });
  }

  public void bindFields(Bean side, Object object, Bean side1) {
    bindFields(side, object, side1, false);
  }

  /**
   * In each node, the element of side side1 is enabled while the element of side side holds a
   * value equal to value (flipped by invert). A null side1 makes this a no-op.
   */
  public void bindFields(Bean side, Object value, Bean side1, boolean invert) {
    if (side1 == null) {
        return;
    }

    PairBinding pairBinding = new PairBinding(value, side, side1, invert);
    bindings.add(pairBinding);
    List nodes = model.getNodes();
    if (!nodes.isEmpty()) {
      for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
        Node2 node = (Node2)iterator.next();
        visitNode(pairBinding, node);
        pairBinding.end();
      }
    }
  }

  public void bindFilter(String s, Object value, KeyFilter keyFilter) {
    bindFilter(s, value, keyFilter, false);
  }

  public void bindFilter(String s, Object value, KeyFilter keyFilter, boolean invert) {
    bindFilter(model.side(s), value, keyFilter, invert);
  }

  public void bindFilter(Bean side, Object obj, KeyFilter keyFilter) {
    bindFilter(side, obj, keyFilter, false);
  }

  /**
   * Within each node, every element the key filter accepts is enabled while the element of side
   * side holds a value equal to value, flipped when invert is set. A null side or filter makes
   * this a no-op.
   */
  public void bindFilter(Bean side, Object value, KeyFilter keyFilter, boolean invert) {
    if (side == null || keyFilter == null)
      return;
    ValueBinding valueBinding = new ValueBinding(value, side, keyFilter, invert);
    bindings.add(valueBinding);
    List nodes = model.getNodes();
    if (!nodes.isEmpty()) {
      for (Iterator iterator = nodes.iterator(); iterator.hasNext(); ) {
        Node2 node = (Node2)iterator.next();
        visitNode(valueBinding, node);
        valueBinding.end();
      }
    }
  }

  /** Binds the update object to the side as an action. */
  public void bindAction(Updater updater, Bean side) {
    if (updater == null || side == null)
        return;
    // The updater runs on each later change of the side element's value, not once now.
    ObserverBinding observerBinding = new ObserverBinding(getModel(), updater, side);
    bindings.add(observerBinding);
    List nodes = model.getNodes();
    if (!nodes.isEmpty()) {
      for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
        Node2 node = (Node2)iterator.next();
        visitNode(observerBinding, node);
      }
    }
  }

  /** Binds an update object to an entire group matching the criteria. */
  public void bindGroupAction(Updater updater, Criteria criteria) {
    if (updater == null || criteria == null)
        return;
    // The updater runs each time the criteria turns from not matching to matching for a node. It
    // is checked after a property change on any element whose side the criteria uses.
    GroupBinding groupBinding = new GroupBinding(getModel(), updater, criteria);
    bindings.add(groupBinding);
    List nodes = model.getNodes();
    if (!nodes.isEmpty()) {
      for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
        Node2 node = (Node2)iterator.next();
        visitNode(groupBinding, node);
        groupBinding.end();
      }

    }
  }

  /**
   * Each binding gets begin, its visits and end for the node before the next binding starts.
   */
  protected void dispatch(Node2 node) {
    for (Iterator iterator = bindings.iterator(); iterator.hasNext();) {
      Visitor visitor = (Visitor)iterator.next();
      visitNode(visitor, node);
      visitor.end();
    }
  }

  /**
   * The leaf map is built before begin, so bindings that keep it see every element of the node,
   * including those visited later. If two leaves share a side, the one met last in iteration order
   * wins. The map is passed on read-only.
   */
  private static void visitNode(Visitor visitor, Node2 node) {
    HashMap map = new HashMap();
    collectLeaves(node, map);
    visitor.begin(node, Collections.unmodifiableMap(map));
    visitLeaves(visitor, node);
  }

  /**
   * Walks depth-first in each group's iteration order. Nodes that are neither elements nor groups
   * are skipped.
   */
  private static void visitLeaves(Visitor visitor, Node2 node) {
    if (node instanceof Element2)
      visitor.visit((Element2)node);
    else
    if (node instanceof Group) {
      for (Iterator iterator = ((Group)node).iterator(); iterator.hasNext();)
        visitLeaves(visitor, (Node2)iterator.next());

    }
  }

  /**
   * Fills the side-to-element map in the same depth-first order as visitLeaves.
   */
  private static void collectLeaves(Node2 node, Map map) {
    if (node instanceof Element2)
      map.put(((Element2)node).getSide(), node);
    else
    if (node instanceof Group) {
      for (Iterator iterator = ((Group)node).iterator(); iterator.hasNext();)
        collectLeaves((Node2)iterator.next(), map);

    }
  }

  /**
   * Runs an updater when the criteria for a node turns from false to true. The node is held
   * weakly; once it has been collected, the next event makes this listener try to detach from its
   * source. matched starts as the criteria result taken at construction.
   */
  private static final class ConditionBinding implements PropertyChangeListener {

    private final WeakReference ref;
    private final Criteria criteria;
    private boolean matched;
    private final Map leaves;
    private final Updater updater;
    private Model model;

    public ConditionBinding(Model model, Node2 node, Criteria criteria2, Updater updater2, Map map) {
      this.model = model;
      this.leaves = map;
      ref = new WeakReference(node);
      criteria = criteria2;
      updater = updater2;
      matched = criteria2.matches(node);
    }

    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
      Node2 node = (Node2)ref.get();
      if (node != null) {
        evaluate(node);
      } else {
        Object obj = propertyChangeEvent.getSource();
        if (obj instanceof Bindable)
          ((Bindable)obj).removePropertyChangeListener(this);
      }
    }

    /**
     * A true-to-false change only records matched, so the updater fires again only after the node
     * stops matching and then matches anew.
     */
    public void evaluate(Node2 node) {
      boolean flag = criteria.matches(node);
      if (flag != matched) {
        if (flag)
          updater.update(model, node, leaves);
        matched = flag;
      }
    }

  }

  /**
   * Runs the updater on every property event it receives, with no condition, passing the same
   * model and leaf map each time. The node is held weakly, as in ConditionBinding.
   */
  private static final class ActionBinding implements PropertyChangeListener {

    private final Updater updater;
    private final WeakReference ref;
    private final Model model;
    private final Map leaves;

    ActionBinding(Updater updater2, Node2 node, Model model2, Map map) {
      updater = updater2;
      model = model2;
      leaves = map;
      ref = new WeakReference(node);
    }

    public void propertyChange(PropertyChangeEvent evt) {
      Node2 node = (Node2)ref.get();
      if (node != null) {
        apply(node);
      } else {
        Object object = evt.getSource();
        if (object instanceof Bindable)
          ((Bindable)object).removePropertyChangeListener(this);
      }
    }

    /** Runs the updater for the node. */
    public void apply(Node2 node) {
      updater.update(model, node, leaves);
    }

  }

  /**
   * Keeps an element's enabled state equal to the criteria result for its node, inverted when
   * negate is set. Node and element are both held weakly. If the element is gone, the listener
   * detaches from the source's value property; if only the node is gone, the event is ignored.
   */
  private static final class CheckBinding implements PropertyChangeListener {

    private final WeakReference nodeRef;
    private final WeakReference elementRef;
    private final Criteria criteria;
    private final boolean negate;

    public CheckBinding(Node2 node, Element2 element, Criteria criteria2, boolean negate2) {
      nodeRef = new WeakReference(node);
      elementRef = new WeakReference(element);
      criteria = criteria2;
      negate = negate2;
    }

    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
      Element2 element = (Element2)elementRef.get();
      if (element == null) {
        Object obj = propertyChangeEvent.getSource();
        if (obj instanceof Bindable)
          ((Bindable)obj).removePropertyChangeListener("value", this);
      } else {
        Node2 node = (Node2)nodeRef.get();
        if (node != null)
          evaluate(node, element);
      }
    }

    public void evaluate(Node2 node, Element2 element) {
      boolean flag = criteria.matches(node);
      element.setEnabled(negate ? !flag : flag);
    }

  }

  /**
   * Enables the element when the source's new value equals the stored value, and flips that
   * result when negate is set. For example, with value "A", a new value "B" and negate false,
   * the element is disabled.
   */
  private static final class NegatedValueListener implements PropertyChangeListener {

    public NegatedValueListener(Element2 element, Object value, boolean negate) {
      this.elementRef = new WeakReference(element);
      this.value = value;
      this.negate = negate;
    }

    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
      Element2 element = (Element2)elementRef.get();
      if (element == null) {
        Object source = propertyChangeEvent.getSource();
        if (source instanceof Bindable)
          ((Bindable)source).removePropertyChangeListener("value", this);
      } else {
        boolean flag = !ObjectUtil.differs(propertyChangeEvent.getNewValue(), value);
        element.setEnabled(negate ? !flag : flag);
      }
    }

    private final WeakReference elementRef;
    private final Object value;
    private final boolean negate;

  }

  /**
   * Per node, remembers the last element of the watched side as target and gathers every element
   * the filter accepts. end then makes each gathered element follow the target's value. The target
   * itself is a candidate if the filter accepts its side.
   */
  private static final class ValueBinding implements Visitor {

    public ValueBinding(Object value, Bean side2, KeyFilter keyFilter, boolean negate) {
      this.value = value;
      this.side = side2;
      this.filter = keyFilter;
      this.negate = negate;
      target = null;
      candidates = new ArrayList();
    }

    public void begin(Node2 node, Map map) { }

    public void visit(Element2 element) {
      if (side.equals(element.getSide()))
        target = element;
      if (filter.accepts(element.getSide()))
        candidates.add(element);
    }

    public void end() {
      // Nothing is bound when the node has no element of the side or no accepted element, or when
      // the target cannot take listeners.
      if (target != null && !candidates.isEmpty() && target instanceof Bindable) {
        for (Iterator iterator = candidates.iterator(); iterator.hasNext();) {
          Element2 element = (Element2)iterator.next();
          PropertyChangeListener propertychangelistener = new NegatedValueListener(element, value, negate);
          ((Bindable)target).addPropertyChangeListener("value", propertychangelistener);
          // The synthetic event carries the current value, so each candidate gets its initial
          // enabled state without waiting for a change.
          propertychangelistener.propertyChange(new PropertyChangeEvent(target, "value", null, target.getValue()));
        }
      }
      // Cleared on every end so that the next node starts empty.
      target = null;
      candidates.clear();
    }

    private Element2 target;
    private Collection candidates;
    private final Object value;
    private final Bean side;
    private final KeyFilter filter;
    private final boolean negate;

  }

  /**
   * Attaches an ActionBinding to each Bindable element of the given side, carrying the node and
   * leaf map recorded by begin. end drops both so they are not held between nodes.
   */
  private static final class ObserverBinding implements Visitor {

    public ObserverBinding(Model model, Updater updater2, Bean side2) {
      this.model = model;
      side = side2;
      this.updater = updater2;
    }

    public void begin(Node2 node, Map map) {
      this.node = node;
      leaves = map;
    }

    public void visit(Element2 element) {
      if (side.equals(element.getSide()) && element instanceof Bindable) {
        ActionBinding actionBinding = new ActionBinding(updater, node, model, leaves);
        ((Bindable)element).addPropertyChangeListener("value", actionBinding);
      }
    }

    public void end() {
      node = null;
      leaves = null;
    }

    private final Model model;
    private Map leaves;
    private final Bean side;
    private Node2 node;
    private Updater updater;

  }

  /**
   * Pairs elements in visit order. Once an element of the first side and one of the second side
   * have both been seen, the second follows the first's value and both slots reset, so repeated
   * sides in one node can yield several pairs. For example, the visits A1, B1, A2, B2 bind (A1,B1)
   * and (A2,B2).
   */
  private static final class PairBinding implements Visitor {

    public void begin(Node2 node, Map map) { }

    public PairBinding(Object value, Bean side, Bean side2, boolean negate) {
      this.value = value;
      this.firstSide = side;
      this.secondSide = side2;
      this.negate = negate;
      first = null;
      second = null;
    }

    public void visit(Element2 element) {
      if (firstSide.equals(element.getSide()))
        first = element;
      if (secondSide.equals(element.getSide()))
        second = element;
      if (first != null && second != null && first instanceof Bindable) {
        PropertyChangeListener propertychangelistener = new NegatedValueListener(second, value, negate);
        ((Bindable)first).addPropertyChangeListener("value", propertychangelistener);
        // Fires once with the current value so that the second element's enabled state is set
        // immediately.
        propertychangelistener.propertyChange(new PropertyChangeEvent(first, "value", null, first.getValue()));
        first = null;
        second = null;
      }
    }

    public void end() {
      first = null;
      second = null;
    }

    private Element2 first;
    private Element2 second;
    private final Object value;
    private final Bean firstSide;
    private final Bean secondSide;
    private final boolean negate;

  }

  /**
   * Gathers elements whose side the criteria uses. As soon as their count equals the number of
   * criteria sides, it attaches one ConditionBinding to all of them as a listener for every
   * property, then resets.
   */
  private static final class GroupBinding implements Visitor {

    public void begin(Node2 node, Map map) {
      this.node = node;
      leaves = map;
    }

    public GroupBinding(Model model, Updater updater, Criteria criteria) {
      matched = new ArrayList();
      this.updater = updater;
      fields = new HashSet();
      this.criteria = criteria;
      this.model = model;
      // The sides are collected once. or, and, xor and not report the sides of both operands.
      criteria.matcher.collectFields(fields);
    }

    public void visit(Element2 element) {
      if (fields.contains(element.getSide()))
        matched.add(element);
      if (matched != null && matched.size() == fields.size()) {
        ConditionBinding conditionBinding = new ConditionBinding(model, node, criteria, updater, leaves);
        for (Iterator iterator = matched.iterator(); iterator.hasNext();) {
          Object obj = iterator.next();
          if (obj instanceof Bindable)
            ((Bindable)obj).addPropertyChangeListener(conditionBinding);
        }

        // The constructor has just stored criteria.matches(node), so this call runs the updater
        // only if a second evaluation of the same node disagrees with the first.
        conditionBinding.evaluate(node);
        // Clearing here lets a later set of matching elements in the same node get its own
        // ConditionBinding.
        end();
      }
    }

    public void end() {
      matched.clear();
    }

    private final Model model;
    private Map leaves;
    private Node2 node;
    private final Set fields;
    private final Criteria criteria;
    private List matched;
    private Updater updater;

  }

  /**
   * Per node, gathers elements of the criteria's sides (matched) and elements the key filter
   * accepts (filtered). end ties each filtered element's enabled state to the criteria through a
   * CheckBinding.
   */
  private static final class CollectBinding implements Visitor {

    public void begin(Node2 node2, Map map) {
      node = node2;
    }

    public CollectBinding(Criteria criteria2, boolean enableOnMatch2, Bean side) {
      this(criteria2, enableOnMatch2, sideFilter(side));
    }

    public CollectBinding(Criteria criteria2, boolean enableOnMatch2, KeyFilter keyFilter) {
      matched = new ArrayList();
      enableOnMatch = enableOnMatch2;
      fields = new HashSet();
      criteria = criteria2;
      criteria2.matcher.collectFields(fields);
      filter = keyFilter;
      filtered = new ArrayList(5);
    }

    /**
     * Builds a KeyFilter holding the single given side, for the whenMatched path.
     */
    static KeyFilter sideFilter(Bean side) {
      KeyFilter keyFilter = new KeyFilter();
      keyFilter.addItem(side);
      return keyFilter;
    }

    public void visit(Element2 element) {
      if (fields.contains(element.getSide()))
        matched.add(element);
      if (filter.accepts(element.getSide()))
        filtered.add(element);
    }

    /**
     * Binds only when every criteria field was found in the node and at least one filtered element
     * exists. Matched and filtered elements are cleared afterwards in either case.
     */
    public void end() {
      if (matched != null && matched.size() == fields.size() && !filtered.isEmpty()) {
        for (Iterator iterator = filtered.iterator(); iterator.hasNext();) {
          Element2 element = (Element2)iterator.next();
          // Passes !enableOnMatch, so with enableOnMatch true (as in whenMatched) an element's
          // state is exactly the criteria result.
          CheckBinding checkBinding = new CheckBinding(node, element, criteria, !enableOnMatch);
          // One CheckBinding listens on every matched element, so a value change on any side the
          // criteria uses re-evaluates the whole node.
          for (Iterator iterator1 = matched.iterator(); iterator1.hasNext();) {
            Object obj = iterator1.next();
            if (obj instanceof Bindable)
              ((Bindable)obj).addPropertyChangeListener("value", checkBinding);
          }

          // Sets the element's initial state straight away.
          checkBinding.evaluate(node, element);
        }

      }
      matched.clear();
      filtered.clear();
    }

    private final Set fields;
    private final Criteria criteria;
    private List matched;
    private Collection filtered;
    private Node2 node;
    private final KeyFilter filter;
    private final boolean enableOnMatch;

  }

  private static interface Visitor {

    /** Called before a node's fields are visited. */
    void begin(Node2 node, Map leaves);

    /** Invoked for each field in the node. */
    void visit(Element2 element);

    /** Invoked after all the fields have been visited. */
    void end();
  }

  interface Matcher2 {

    boolean matches(Node2 node);

    /** Adds the sides this matcher depends on to the collection. */
    void collectFields(Collection collection);
  }

  /**
   * Wraps a Matcher2. The combinators build new Criteria without changing this one and report the
   * sides of both operands, so bindings listen on every side involved. or and and skip the second
   * operand when the first decides the result.
   */
  public static final class Criteria {

    Criteria(Matcher2 matcher2) {
      matcher = matcher2;
    }

    public boolean matches(Node2 node) {
      return matcher.matches(node);
    }

    public Criteria or(final Criteria other) {
      return new Criteria(new Matcher2() {
          public boolean matches(Node2 node) {
            return matcher.matches(node) || other.matcher.matches(node);
          }
          public void collectFields(Collection collection) {
            matcher.collectFields(collection);
            other.matcher.collectFields(collection);
          }
        });
    }

    public Criteria not() {
      return new Criteria(new Matcher2() {
          public boolean matches(Node2 node) {
            return !matcher.matches(node);
          }
          public void collectFields(Collection collection) {
            matcher.collectFields(collection);
          }
        });
    }

    public Criteria and(final Criteria other) {
      return new Criteria(new Matcher2() {
          public boolean matches(Node2 node) {
            return matcher.matches(node) && other.matcher.matches(node);
          }
          public void collectFields(Collection collection) {
            matcher.collectFields(collection);
            other.matcher.collectFields(collection);
          }
        });
    }

    public Criteria xor(final Criteria other) {
      return new Criteria(new Matcher2() {
          public boolean matches(Node2 node) {
            return matcher.matches(node) ^ other.matcher.matches(node);
          }
          public void collectFields(Collection collection) {
            matcher.collectFields(collection);
            other.matcher.collectFields(collection);
          }
        });
    }

    /**
     * Read directly by GroupBinding and CollectBinding to gather the sides to listen on.
     */
    final Matcher2 matcher;
  }

  /**
   * Its result becomes the match result for an element of the tested side. node is the node being
   * matched, which may be a group holding that element.
   */
  public static interface Check {

    public abstract boolean check(Node2 node, Element2 field);
  }

  public static interface Updater {

    /** Called when a bound value changes or a condition becomes true. */
    public abstract void update(Model model, Node2 node, Map map);
  }

}
