package app.graphml.io;

/**
 * An inter-edge to be written: the paths of its real ends and the id of the edge that stands for it.
 */
public class EdgeId {
  final String sourcePath;
  final String targetPath;
  final int representative;

  /**
   * Keeps the arguments as given; writeInterEdge writes them as sourcePath, targetPath and
   * representative.
   */
  public EdgeId(String sourcePath, String targetPath, int representative) {
    this.sourcePath = sourcePath;
    this.targetPath = targetPath;
    this.representative = representative;
  }
}
