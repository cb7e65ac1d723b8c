package app.layout.orthogonal.stages;

import app.layout.orthogonal.core.RoutingStage;

/**
 * The grid routing stage of the tree and radial styles: compaction 1 bends each edge twice
 * halfway between its nodes, 0 once. The passes are the space between grid lines in grid units.
 */
public class BendCompactor extends RoutingStage {
  public void setCompaction(short compaction) {
    // Every compaction other than 1 gives one bend.
    twoBends = compaction == 1;
  }

  public void setPasses(int passes) {
    // The pass count is used as the grid spacing itself.
    spacing = passes;
  }
}
