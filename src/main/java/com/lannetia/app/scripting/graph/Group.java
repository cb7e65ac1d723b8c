/*
 * Gives Python scripts a view of one group in an FLDocument, found by its EID. Title, children,
 * collapsed state and colour are read from the document on each call. Changes go through the
 * document's collection setters, which take a set of EIDs, so each setter passes a set holding
 * only this group.
 */
package com.lannetia.app.scripting.graph;

import com.lorrerel.graph.EID;
import com.lorrerel.graph.GroupRequiredException;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graphics.ColorRGB;
import com.lannetia.app.FLDocument;
import com.lannetia.app.UnknownAttributeException;
import com.lannetia.app.scripting.user.Color;

import java.util.HashSet;

import org.python.core.PyList;

/** Script-facing view of one group: a titled, coloured box holding vertices, which may be collapsed. */
public class Group extends VertexElem {

  public Group(FLDocument doc, EID eid) {
    super(doc, eid);
  }

  @Override
  public boolean getIsGroup() {
    return true;
  }

  public String getTitle() {
    String title = document.titleForElement(eid);
    // A group without a title reads as an empty string, never None.
    return title != null ? title : "";
  }

  public void setTitle(String title) {
    document.setTitleForElement(title, eid);
  }

  /** The entities, junctors and groups directly inside this group. */
  public PyList getChildren() throws GroupRequiredException {
    PyList result = new PyList();
    // Each child is wrapped by its kind: the group test comes first, then the junctor test, and
    // anything else becomes an Entity.
    for (Vertex v : document.graph().children(document.groupForKey(eid))) {
      result.add(document.isGroup(v.eid()) ? new Group(document, v.eid())
          : document.isJunctor(v.eid()) ? new Junctor(document, v.eid()) : new Entity(document, v.eid()));
    }
    return result;
  }

  public boolean getCollapsed() {
    return document.isCollapsed(eid);
  }

  public void setCollapsed(boolean collapsed) {
    document.setCollectionGroupsCollapsed(eids(), true, collapsed, false);
  }

  public Color getColor() {
    return new Color(document.graph().getColor(document.groupForKey(eid)));
  }

  public void setColor(Color color) throws UnknownAttributeException {
    document.setCollectionGroupsColor(eids(), true, new ColorRGB(color.getr(), color.getg(), color.getb()));
  }

  /**
   * Builds the one-element set that the collection setters need.
   */
  private HashSet<EID> eids() {
    HashSet<EID> eids = new HashSet<>();
    eids.add(eid);
    return eids;
  }
}
