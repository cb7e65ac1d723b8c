package app.geom;

/**
 * Something that takes up a rectangular area, for overlap searches.
 */
public interface Item {
  /**
   * The box whose area stands for this object in overlap searches.
   */
  NodeBox getItem();
}
