/*
 * Gives scripts a view of one junctor: it reads the junctor's operator from the document and
 * writes a new one through the collection setter, using a set that holds only this junctor.
 */
package com.lannetia.app.scripting.graph;

import com.lorrerel.graph.EID;
import com.lannetia.app.FLDocument;
import com.lannetia.app.UnknownAttributeException;

import java.util.HashSet;

/** Script-facing view of one junctor: a vertex that combines its inputs with an operator. */
public class Junctor extends VertexElem {

  public Junctor(FLDocument doc, EID eid) {
    super(doc, eid);
  }

  @Override
  public boolean getIsJunctor() {
    return true;
  }

  public VertexOperator getOperator() {
    return new VertexOperator(document.junctorOperator(eid));
  }

  public void setOperator(VertexOperator op) throws UnknownAttributeException {
    HashSet<EID> eids = new HashSet<>();
    eids.add(eid);
    // The setter gets the model operator held inside the wrapper.
    document.setCollectionJunctorOperator(eids, true, op.getOperator_());
  }
}
