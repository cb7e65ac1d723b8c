/*
 * Runs a core layouter with group nodes out of the way. Nodes whose group-key flag is true are
 * hidden through a DegreeTracker and the grouping providers are detached, the core lays out what
 * remains, then the providers are reattached, the hidden nodes return, and a GroupNodeLayouter
 * with no core fits group nodes around their contents. prepareLayout and finishLayout split these
 * steps so other work can run between them; they must be paired, as the tracker and saved
 * providers stay in fields between the calls.
 */
package app.layout.grouping;

import app.graph.layout.AbstractLayouter2;
import app.graph.layout.Core;
import app.graph.layout.Graph2;
import app.graph.model.BoolDataProvider;
import app.graph.model.NodeCursor;
import app.graph.model.Node2;
import app.util.DegreeTracker;

public class GroupingLayouter extends AbstractLayouter2 {
  private GroupNodeLayouter groupNodeLayouter;
  /**
   * Non-null only while group nodes are hidden; restoreGroupNodes sets it back to null.
   */
  private DegreeTracker groupingHelper;
  private BoolDataProvider savedGroupKey;
  private BoolDataProvider savedNodeIdKey;
  private BoolDataProvider savedParentIdKey;

  public GroupingLayouter() {
    this.groupNodeLayouter = new GroupNodeLayouter();
  }

  public GroupingLayouter(final Core layouter) {
    this();
    this.setCore(layouter);
  }

  public void prepareLayout(final Graph2 graph) {
    this.hideGroupNodes(graph);
    this.saveGroupingKeys(graph);
  }

  public void finishLayout(final Graph2 graph) {
    this.restoreGroupingKeys(graph);
    this.restoreGroupNodes();
  }

  /**
   * With no group-key provider nothing is hidden and no tracker is created.
   */
  void hideGroupNodes(final Graph2 graph) {
    final BoolDataProvider groupKeyMap = graph.getDataProvider(EdgeGroupKeys.groupKey);
    if (groupKeyMap != null) {
      this.groupingHelper = new DegreeTracker(graph);
      final NodeCursor cursor = graph.nodes();
      while (cursor.ok()) {
        final Node2 node = cursor.node();
        if (groupKeyMap.getBool(node)) {
          this.groupingHelper.hide(node);
        }
        cursor.next();
      }
    }
  }

  /**
   * After the nodes return, the core-less GroupNodeLayouter only resizes group nodes from the
   * positions the core left.
   */
  void restoreGroupNodes() {
    if (this.groupingHelper != null) {
      this.groupingHelper.restore();
      this.groupNodeLayouter.doLayout((Graph2) this.groupingHelper.getGraph());
      this.groupingHelper = null;
    }
  }

  public void setBoundsCalculator(final NodeBoundsCalculator boundsCalculator) {
    this.groupNodeLayouter.setBoundsCalculator(boundsCalculator);
  }

  public NodeBoundsCalculator getBoundsCalculator() {
    return this.groupNodeLayouter.getBoundsCalculator();
  }

  /**
   * Only providers that exist are removed, so restoreGroupingKeys puts back exactly those.
   */
  void saveGroupingKeys(final Graph2 graph) {
    this.savedGroupKey = graph.getDataProvider(EdgeGroupKeys.groupKey);
    this.savedNodeIdKey = graph.getDataProvider(EdgeGroupKeys.nodeIdKey);
    this.savedParentIdKey = graph.getDataProvider(EdgeGroupKeys.parentNodeIdKey);
    if (this.savedGroupKey != null) {
      graph.removeDataProvider(EdgeGroupKeys.groupKey);
    }
    if (this.savedNodeIdKey != null) {
      graph.removeDataProvider(EdgeGroupKeys.nodeIdKey);
    }
    if (this.savedParentIdKey != null) {
      graph.removeDataProvider(EdgeGroupKeys.parentNodeIdKey);
    }
  }

  void restoreGroupingKeys(final Graph2 graph) {
    if (this.savedGroupKey != null) {
      graph.setDataProvider(EdgeGroupKeys.groupKey, this.savedGroupKey);
    }
    if (this.savedNodeIdKey != null) {
      graph.setDataProvider(EdgeGroupKeys.nodeIdKey, this.savedNodeIdKey);
    }
    if (this.savedParentIdKey != null) {
      graph.setDataProvider(EdgeGroupKeys.parentNodeIdKey, this.savedParentIdKey);
    }
    this.savedGroupKey = null;
    this.savedNodeIdKey = null;
    this.savedParentIdKey = null;
  }

  /**
   * With a core, this runs the whole hide-and-restore cycle, so the group-node resizing in
   * restoreGroupNodes also happens here.
   */
  public boolean canLayout(final Graph2 graph) {
    boolean layoutable = true;
    if (this.getCore() != null) {
      this.hideGroupNodes(graph);
      this.saveGroupingKeys(graph);
      layoutable = this.getCore().canLayout(graph);
      this.restoreGroupingKeys(graph);
      this.restoreGroupNodes();
    }
    return layoutable;
  }

  public void doLayout(final Graph2 graph) {
    if (this.getCore() == null) {
      return;
    }
    // Providers are reattached before group nodes return, so the GroupNodeLayouter sees the
    // grouping.
    this.hideGroupNodes(graph);
    this.saveGroupingKeys(graph);
    this.getCore().doLayout(graph);
    this.restoreGroupingKeys(graph);
    this.restoreGroupNodes();
  }
}
