package layout.force;

/**
 * Called by an {@link OrganicLayoutPipeline} once the run state is set up and before its stages
 * prepare, so the node state can be adjusted.
 */
public interface LayoutCallback {
  /**
   * Runs after the start temperature, damping and friction are set; stage prepare calls run
   * afterwards and may overwrite node values set here.
   */
  void onPrepare(LayoutContext ctx, ForceLayout flt);
}
