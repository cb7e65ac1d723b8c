package layout.hierarchic.incremental;

/**
 * Makes the hints of an incremental hierarchic layout. Registered per node and edge under
 * {@link HierarchicLayoutConfig#layerSequenceKey}, they mark the elements that are to be put into
 * the layout anew, while the elements without a hint keep their places.
 */
public class IncrementalHintsFactory {
  /** The hint of a node that gets its layer and its place in the layer anew. */
  public static final Object LAYER_INCREMENTALLY = "LAYER_INCREMENTALLY";
  /** The hint of an edge that gets its place in the layers it crosses anew. */
  public static final Object SEQUENCE_INCREMENTALLY = "SEQUENCE_INCREMENTALLY";

  /**
   * The node is ignored; every node gets the same shared hint object.
   */
  public Object createLayerIncrementallyHint(Object node) {
    return LAYER_INCREMENTALLY;
  }

  /**
   * The edge is ignored; every edge gets the same shared hint object.
   */
  public Object createSequenceIncrementallyHint(Object edge) {
    return SEQUENCE_INCREMENTALLY;
  }
}
