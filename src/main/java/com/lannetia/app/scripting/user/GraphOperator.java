package com.lannetia.app.scripting.user;

import com.lannetia.app.scripting.graph.Edge;
import com.lannetia.app.scripting.graph.Entity;
import com.lannetia.app.scripting.graph.Junctor;

/**
 * What a script hands to Document.operate: it is called for each entity, junctor and edge that
 * the operation order selects. A Python class overrides the calls it wants; the rest do nothing.
 */
public class GraphOperator {

  /**
   * Empty, so a Python subclass that overrides only some kinds still works for the rest.
   */
  public void operate(Entity entity) {
  }

  public void operate(Junctor junctor) {
  }

  public void operate(Edge edge) {
  }
}
