package app.layout.planar;

import java.util.List;

/** A cursor over the faces of a planar embedding. */
public class FaceCursor {
  private final List<Port> faces;
  private int pos;

  public FaceCursor(List<Port> faces) {
    this.faces = faces;
  }

  public boolean ok() {
    return pos < faces.size();
  }

  public void next() {
    pos++;
  }

  public Port face() {
    // Valid only while ok() holds. The list is GraphContext's own, so splitFace changes show here.
    return faces.get(pos);
  }
}
