package app.view;

import java.awt.Color;

/**
 * A step of an edge animation that keeps the line color the edge has when the animation starts,
 * so that the end can put it back.
 */
abstract class EdgeHandler implements EffectUtil.Step {
  final ShapeBase edge;
  Color savedColor;

  EdgeHandler(AnimationBuilder builder, ShapeBase edge) {
    this.edge = edge;
  }

  public void forward() {
    // Called when the step runs forward; keeps the edge's fill color of that moment.
    savedColor = edge.getFillColor();
  }
}
