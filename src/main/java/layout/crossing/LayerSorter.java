package layout.crossing;


import java.util.Comparator;

/**
 * Sorts the nodes of every layer by a comparator; the sort is stable.
 */
class LayerSorter {
  private Comparator comparator;

  void setComparator(Comparator comparator) {
    this.comparator = comparator;
  }

  void sort(Layering layering) {
    // Each layer is sorted on its own, so nodes never move between layers.
    for (int i = 0; i < layering.layerCount(); i++) layering.layerAt(i).getNodes().sort(comparator);
  }
}
