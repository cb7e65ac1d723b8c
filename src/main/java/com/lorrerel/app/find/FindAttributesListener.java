package com.lorrerel.app.find;

/**
 * Told when the options of a find dialog change and when the dialog closes.
 */
public interface FindAttributesListener {
  /**
   * Both methods get the dialog's options as they stand at that moment.
   */
  void change(FindAttributes attributes);

  void closing(FindAttributes attributes);
}
