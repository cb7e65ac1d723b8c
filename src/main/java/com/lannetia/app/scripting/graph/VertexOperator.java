package com.lannetia.app.scripting.graph;

/** Script-facing view of a vertex operator (how an entity or junctor combines its inputs). */
public class VertexOperator {
  private final com.lannetia.logicgraph.operator.VertexOperator operator;

  public VertexOperator(com.lannetia.logicgraph.operator.VertexOperator operator) {
    this.operator = operator;
  }

  /** The model's operator, for the document's setters. */
  public com.lannetia.logicgraph.operator.VertexOperator getOperator_() {
    return operator;
  }

  public String getName() {
    return operator.getName();
  }

  public String getAbbreviation() {
    return operator.getAbbreviation();
  }

  /** Wrappers of the same operator are equal, so scripts can compare them. */
  public boolean equals(Object o) {
    // The identity of the model operator decides equality, not its name or abbreviation.
    return o instanceof VertexOperator && ((VertexOperator) o).operator == operator;
  }

  public int hashCode() {
    // Identity hash of the same object equals compares, so equal wrappers hash alike.
    return System.identityHashCode(operator);
  }
}
