package app.view;

/**
 * The user data handler of labels that keep no user data handling of their own.
 */
public class UserDataDefaults {
  private final byte mode;

  /**
   * The mode is stored as given; no range of byte values is checked.
   */
  public UserDataDefaults(byte mode) {
    this.mode = mode;
  }
}
