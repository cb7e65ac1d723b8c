package app.binding;

/**
 * An editor as seen from the options: its name, its properties and whether it holds others.
 */
public interface Mapper {
  String getName();

  Object getProperty(String key);

  boolean isCompound();

  boolean isLeaf();
}
