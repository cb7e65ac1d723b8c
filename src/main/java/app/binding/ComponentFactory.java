package app.binding;

import java.util.Map;

/**
 * Makes the editors of a model: a panel of the editors of its options, laid out by groups.
 * Choices and booleans get a combo box, numbers a slider with a text field.
 */
public class ComponentFactory {
  /** The group attribute whose value names the card panel the group is a page of. */
  public static final String HOLDER_KEY = "ComponentFactory.holder";
  /** The group attribute with the name of its card, the value of the switching option. */
  public static final String CARD_NAME = "ComponentFactory.cardName";
  /** The option attribute with the share of the left-over height its editor takes. */
  public static final String GROWTH = "ComponentFactory.growth";

  private final BindingContext context;
  /**
   * Only the slider editors get these overrides.
   */
  private final Map overrides;

  public ComponentFactory(BindingContext context, Map overrides) {
    this.context = context;
    this.overrides = overrides;
  }

  public BindingContext getContext() {
    return context;
  }

  /** The editor of one option. */
  public Element2 createComponent(Bean option) {
    // Only the two range types get sliders; every other option, including plain numbers, gets a
    // combo box.
    if (option instanceof IntRangeBean) {
      return SliderFieldEditor.create((IntRangeBean) option, overrides, context);
    }
    if (option instanceof DecimalRangeBean) {
      return SliderFieldEditor.create((DecimalRangeBean) option, overrides, context);
    }
    return new ComboField(option, context);
  }

  /** A panel editing all options of the model; the model announces it to its listeners. */
  public Node2 createEditor(Model model) {
    Node2 editor = new OptionPanelBuilder(model, this);
    // The model tells its listeners at once, so binders wire the editor before the caller gets it.
    model.addNode(editor);
    return editor;
  }
}
