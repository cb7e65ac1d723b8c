/*
 * Tests that an editor panel built from a Model by ComponentFactory carries edits into the model's
 * options and shows the options' own changes, and that editors tied by Binder to a value of
 * another option are enabled only while that condition holds. Each test builds a Model, sets up
 * the bindings, builds the panel and then drives the "operation" editor through setValue, checking
 * isEnabled on the dependent editors after each step. The second test makes the binding only after
 * the panel exists, and the third binds single options with inverted criteria instead of a group.
 */
package app.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Iterator;
import org.junit.jupiter.api.Test;

class BinderTest {

  /**
   * Walks the panel's items and returns the editor whose side has the given name, failing the test
   * with that name when none matches; every item is cast to Element2.
   */
  private static Element2 editorOf(Group panel, String name) {
    for (Iterator it = panel.iterator(); it.hasNext(); ) {
      Element2 e = (Element2) it.next();
      if (e.getSide().getName().equals(name)) {
        return e;
      }
    }
    throw new AssertionError(name);
  }

  @Test
  void panelEditsReachTheOptionsAndBoundGroupsFollowTheirSwitch() {
    // The enum starts at index 0, "mirror", so the rotate group below starts disabled.
    Model m = new Model("transform");
    m.addEnum("operation", new Object[] {"mirror", "rotate"}, 0);
    KeyFilter rotate = new KeyFilter();
    rotate.setAttribute("OptionGroup.title", "rotate");
    rotate.addItem(m.addInt("angle", 10, -360, 360));
    rotate.addItem(m.addDouble("scale", 1.5, 0.1, 10));
    m.addBoolean("selectionOnly", false);
    // Ties the rotate group to "operation" holding "rotate".
    new Binder(m).bindFilter("operation", "rotate", rotate);

    Group panel = (Group) new ComponentFactory(new BindingContext(null), null).createEditor(m);
    assertNotNull(panel.getComponent());
    // Four options give four editors: angle and scale are found directly in the panel, not behind
    // a nested group editor.
    assertEquals(4, panel.size());
    Element2 operation = editorOf(panel, "operation");
    Element2 angle = editorOf(panel, "angle");
    Element2 scale = editorOf(panel, "scale");

    // the rotate group is enabled only while "rotate" is chosen
    assertFalse(angle.isEnabled());
    assertFalse(scale.isEnabled());
    operation.setValue("rotate");
    assertTrue(angle.isEnabled());
    // The enum option stores the chosen index, 1 for "rotate", while getString gives the chosen
    // value itself.
    assertEquals(1, m.getEnum("operation"));
    assertEquals("rotate", m.getString("operation"));

    angle.setValue(Integer.valueOf(45));
    scale.setValue(Double.valueOf(2.25));
    editorOf(panel, "selectionOnly").setValue(Boolean.TRUE);
    assertEquals(45, m.getInt("angle"));
    assertEquals(2.25, m.getDouble("scale"), 1e-9);
    assertTrue(m.getBoolean("selectionOnly"));

    // a change of the option is shown by its editor
    m.side("angle").setValue(Integer.valueOf(-90));
    assertEquals(Integer.valueOf(-90), angle.getValue());

    // Going back to "mirror" must disable the group again.
    operation.setValue("mirror");
    assertFalse(angle.isEnabled());
  }

  @Test
  void aBindingMadeAfterThePanelStillEnablesItsGroup() {
    Model m = new Model("transform");
    m.addEnum("operation", new Object[] {"mirror", "rotate"}, 0);
    KeyFilter rotate = new KeyFilter();
    rotate.addItem(m.addInt("angle", 10, -360, 360));
    Group panel = (Group) new ComponentFactory(new BindingContext(null), null).createEditor(m);
    // The binding comes after createEditor, so the panel has to pick up bindings made later.
    new Binder(m).bindFilter("operation", "rotate", rotate);

    assertFalse(editorOf(panel, "angle").isEnabled());
    editorOf(panel, "operation").setValue("rotate");
    assertTrue(editorOf(panel, "angle").isEnabled());
  }

  @Test
  void invertedCriteriaOnAPanelLookOnlyAtTheirOwnOption() {
    Model m = new Model("transform");
    m.addEnum("operation", new Object[] {"mirror", "rotate", "scale"}, 0);
    m.addInt("angle", 10, -360, 360);
    m.addBoolean("selectionOnly", false);
    Binder binder = new Binder(m);
    // angle is editable unless "rotate" is chosen; selectionOnly unless "rotate" or "scale" is
    binder.whenMatched(binder.createEquals(m.side("operation"), "rotate", true), m.side("angle"));
    binder.whenMatched(binder.createIn(m.side("operation"), Arrays.asList("rotate", "scale"), true),
        m.side("selectionOnly"));
    Group panel = (Group) new ComponentFactory(new BindingContext(null), null).createEditor(m);

    // With "mirror" chosen neither inverted criterion is blocked, so both editors start enabled.
    assertTrue(editorOf(panel, "angle").isEnabled());
    assertTrue(editorOf(panel, "selectionOnly").isEnabled());
    editorOf(panel, "operation").setValue("rotate");
    assertFalse(editorOf(panel, "angle").isEnabled());
    assertFalse(editorOf(panel, "selectionOnly").isEnabled());
    // "scale" is in the list for selectionOnly but is not "rotate", so only angle comes back on.
    editorOf(panel, "operation").setValue("scale");
    assertTrue(editorOf(panel, "angle").isEnabled());
    assertFalse(editorOf(panel, "selectionOnly").isEnabled());
  }
}
