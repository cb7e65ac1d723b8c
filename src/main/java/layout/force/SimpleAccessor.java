package layout.force;

/**
 * Writes the node positions to the graph after every round, so the graph shows the run as it goes.
 */
public class SimpleAccessor extends Stage {
  @Override
  protected void constrain(ForceLayout layout) {
    // Writes after every stage added before this one has restricted the nodes; stages added later
    // act after it.
    layout.writeBack();
  }
}
