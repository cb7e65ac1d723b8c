/*
 * Checks that the document updater rewrites a version 4 document into version 5.0 and leaves any
 * other version as it is. A root element carrying the given major version and minor version 2
 * wraps a fixed body. That body holds one vertex with an entity-class attribute and an assignment
 * attribute, plus an alteredBuiltinDomain element. update() rewrites the parsed DOM, and
 * didUpdate() reports whether it changed anything.
 */
package com.lannetia.app.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetia.app.project.ResourceAssignment;
import com.lorrerel.xml.XML;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class UpdateManagerTest {
  /**
   * The body has an entity class named Old, an assignment given as fixed effort duration, and one
   * alteredBuiltinDomain element. Each of these is something the version 4 migration rewrites or
   * removes.
   */
  private static final String BODY =
      "<vertex><attribute key=\"entityClass\"><entityClass name=\"Old\" uuid=\"cf3b2595-f1eb-39fa-9809-078a5fd682f3\"/></attribute>"
      + "<attribute key=\"assignment\">ResourceAssignment.fixedeffortduration</attribute></vertex>"
      + "<alteredBuiltinDomain domainName=\"General\" entityClass=\"1965f3ae-2cf9-3d91-b6ee-78e9aa10bbff\"/>";

  private static UpdateManager update(int majorVersion) throws Exception {
    // Only the major version changes between tests. The minor version 2 shows whether the
    // migration resets it.
    Document dom = XML.parseDocument("<lanneTia majorVersion=\"" + majorVersion + "\" minorVersion=\"2\">" + BODY + "</lanneTia>");
    UpdateManager manager = new UpdateManager(dom);
    manager.update();
    return manager;
  }

  @Test
  void version4DocumentIsMigratedToVersion5() throws Exception {
    UpdateManager manager = update(4);
    assertTrue(manager.didUpdate());
    Element root = manager.getDom().getDocumentElement();
    assertEquals("5", root.getAttribute("majorVersion"));
    // The migration resets the minor version from 2 to 0.
    assertEquals("0", root.getAttribute("minorVersion"));
    Element entityClass = (Element) root.getElementsByTagName("entityClass").item(0);
    assertEquals("White", entityClass.getAttribute("name"));
    assertEquals("3935e3d4-ea6e-43ee-aadf-9e2941c334a3", entityClass.getAttribute("uuid"));
    // item(1) is the second attribute element in document order, the assignment one. Its fixed
    // effort duration text becomes the fixed-units attribute name.
    assertEquals(ResourceAssignment.ASSIGN_FIXED_UNITS.toAttributeName(),
        ((Element) root.getElementsByTagName("attribute").item(1)).getTextContent());
    assertEquals(0, root.getElementsByTagName("alteredBuiltinDomain").getLength());
  }

  @Test
  void otherVersionsPassUnchanged() throws Exception {
    UpdateManager manager = update(5);
    // At version 5, update() changes nothing, so the minor version, the class name and the domain
    // element all stay.
    assertFalse(manager.didUpdate());
    Element root = manager.getDom().getDocumentElement();
    assertEquals("2", root.getAttribute("minorVersion"));
    assertEquals("Old", ((Element) root.getElementsByTagName("entityClass").item(0)).getAttribute("name"));
    assertEquals(1, root.getElementsByTagName("alteredBuiltinDomain").getLength());
  }
}
