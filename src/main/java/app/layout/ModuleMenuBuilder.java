package app.layout;

import app.graph.model.BendCursor;
import app.view.GridContext;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Builds the menu of a {@link ModulePackage}: an item for each module, which runs the module on
 * the graph of the view, and a sub menu for each nested package.
 */
public class ModuleMenuBuilder {
  private final ModulePackage modulePackage;
  private final GridContext view;

  public ModuleMenuBuilder(ModulePackage modulePackage, GridContext view) {
    this.modulePackage = modulePackage;
    this.view = view;
  }

  /** A new menu named after the package. */
  public JMenu build() {
    JMenu menu = new JMenu(modulePackage.getName());
    populate(menu);
    return menu;
  }

  /** Adds the items and sub menus of the package to the menu. */
  public void populate(JMenu menu) {
    for (BendCursor c = modulePackage.getModuleNames(); c.ok(); c.next()) {
      final String name = (String) c.current();
      JMenuItem item = new JMenuItem(name);
      // The module is looked up by name when the item is chosen, not when the menu is built. A
      // name without a module then does nothing.
      item.addActionListener(e -> {
        LayoutAlgorithm module = modulePackage.getModule(name);
        if (module != null) module.layoutSync(view.getGraph());
      });
      menu.add(item);
    }
    for (BendCursor c = modulePackage.getSubPackages(); c.ok(); c.next()) {
      // Each nested package becomes a sub menu built the same way with the same view, after the
      // module items.
      menu.add(new ModuleMenuBuilder((ModulePackage) c.current(), view).build());
    }
  }
}
