package app.layout.engine.core;

/**
 * Distances of the force engine, as multiples of the room two nodes need: the length edges pull
 * towards (spacing) and the range up to which nodes push each other apart (distance).
 */
public class LayoutSettings {
  /**
   * For a pair needing 20, edges pull towards 30 and the push stops at 60.
   */
  double spacing = 1.5;
  double distance = 3.0;

  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  public void setDistance(double distance) {
    this.distance = distance;
  }
}
