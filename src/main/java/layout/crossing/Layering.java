package layout.crossing;

import java.util.ArrayList;

/**
 * The layers of a hierarchic layout, in order.
 */
public class Layering {
  private final ArrayList<Layer> layers = new ArrayList<>();

  /** Inserts a new empty layer of the given type at the given index. */
  public Layer addLayer(byte type, int index) {
    Layer layer = new Layer(type, this);
    // Later layers shift up by one; Layer.index() reads the position afresh, so nothing else needs
    // updating. The index may be layerCount to append.
    layers.add(index, layer);
    return layer;
  }

  public Layer layerAt(int index) {
    return layers.get(index);
  }

  int indexOf(Layer layer) {
    return layers.indexOf(layer);
  }

  public int layerCount() {
    return layers.size();
  }
}
