package app.layout.radial;

/** Settings of a {@link RadialLayouter}: how it picks the node at the centre. */
public class RadialSettings {
  /** The centre is a node of the highest degree. */
  public static final int SEED_DEFAULT = 0;
  /** The centre is the first node of the graph. */
  public static final int SEED_FIRST = 1;

  /**
   * -1 marks the mode as unset, so finish can tell it apart from an explicit SEED_DEFAULT.
   */
  private int seedMode = -1;

  public void setSeedMode(int seedMode) {
    this.seedMode = seedMode;
  }

  /**
   * Before finish this may return -1, which the layouter treats like the default.
   */
  int getSeedMode() {
    return seedMode;
  }

  /** Completes the settings: without a seed mode set, the default one is taken. */
  public void finish() {
    if (seedMode < 0) {
      seedMode = SEED_DEFAULT;
    }
  }
}
