package app.binding;

/**
 * The values an editor offers, looked up by position.
 */
class OptionList {
  private Object[] options;

  OptionList(Object[] options) {
    this.options = options;
  }

  Object[] getOptions() {
    return options;
  }

  void setOptions(Object[] options) {
    this.options = options;
  }

  /** The value at the position, or null outside the list. */
  Object getOption(int index) {
    return options != null && index >= 0 && index < options.length ? options[index] : null;
  }

  /**
   * The first position whose option ObjectUtil.differs finds equal to the value; -1 if none
   * matches or there are no options.
   */
  int indexOf(Object value) {
    for (int i = 0; options != null && i < options.length; i++) {
      if (!ObjectUtil.differs(options[i], value)) {
        return i;
      }
    }
    return -1;
  }
}
