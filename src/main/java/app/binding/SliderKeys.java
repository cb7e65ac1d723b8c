package app.binding;

/**
 * Attribute keys of the options edited by a slider.
 */
final class SliderKeys {
  /**
   * Holds only constants; the private constructor keeps it from being instantiated.
   */
  private SliderKeys() {
  }

  /** The key of the text shown at the low end of the slider. */
  static final String MIN_LABEL_KEY = "Slider.minLabel";
  /** The key of the text shown at the high end of the slider. */
  static final String MAX_LABEL_KEY = "Slider.maxLabel";
}
