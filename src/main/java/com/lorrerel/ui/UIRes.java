package com.lorrerel.ui;

import com.lorrerel.Res;

/**
 * The strings and icons of the framework's Swing components.
 */
public class UIRes extends Res {
  /**
   * The only instance, as the constructor is private.
   */
  public static final UIRes r = new UIRes();

  private UIRes() {
    super("UIRes");
  }
}
