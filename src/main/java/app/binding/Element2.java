package app.binding;

/**
 * An editor of one option.
 */
public interface Element2 extends Node2 {
  /** The option edited. */
  Bean getSide();

  Object getValue();

  void setValue(Object value);

  /**
   * The editor's own state; BaseField copies the option's enabled state into it.
   */
  boolean isEnabled();

  void setEnabled(boolean enabled);
}
