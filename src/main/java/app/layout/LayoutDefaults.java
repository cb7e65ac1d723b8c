package app.layout;

import app.graph.layout.AbstractLayouter;
import app.graph.layout.Core;
import app.graph.layout.Graph2;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout made of steps that run one after the other on the graph. The first step that is a
 * layouter is the sub-layouter; the steps after it are the first stage, the second stage and so on.
 */
public class LayoutDefaults implements Core {
  private final List<Core> stages = new ArrayList<>();

  public void addStage(Core stage) {
    stages.add(stage);
  }

  public Core getSubLayouter() {
    for (Core stage : stages) {
      if (stage instanceof AbstractLayouter) {
        return stage;
      }
    }
    return null;
  }

  public Core getFirstStage() {
    return stageAfterLayouter(1);
  }

  public Core getSecondStage() {
    return stageAfterLayouter(2);
  }

  /**
   * Gives the stage k places after the sub-layouter. Without a sub-layouter, indexOf gives -1, i
   * is k - 1, and the result is null. For stages [L, A, B], k 1 gives A.
   */
  private Core stageAfterLayouter(int k) {
    int i = stages.indexOf(getSubLayouter()) + k;
    return i >= k && i < stages.size() ? stages.get(i) : null;
  }

  public boolean canLayout(Graph2 graph) {
    for (Core stage : stages) {
      if (!stage.canLayout(graph)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Stages run in the order they were added; canLayout is not checked first.
   */
  public void doLayout(Graph2 graph) {
    for (Core stage : stages) {
      stage.doLayout(graph);
    }
  }
}
