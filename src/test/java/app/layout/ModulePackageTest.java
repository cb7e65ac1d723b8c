/*
 * Reads a module package from XML held in memory and checks that its module can be found by its
 * simple class name.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import org.junit.jupiter.api.Test;

class ModulePackageTest {
  @Test
  void modulesAfterAClassPackageAreReadAndLoadByTheirShortName() {
    String xml = "<PACKAGE name=\"root\">"
        + "<PACKAGE class=\"no.such.Package\"></PACKAGE>"
        + "<MODULE class=\"app.layout.ShuffleLayouter\"/>"
        + "</PACKAGE>";
    // The nested package names a class that does not exist, yet reading goes on to the module
    // after it, which gives exactly one module.
    ModulePackage p = new ModulePackage(new ByteArrayInputStream(xml.getBytes()));

    assertEquals(1, p.getModules().size());
    assertTrue(p.getModule("ShuffleLayouter") instanceof ShuffleLayouter);
  }
}
