package app.routing.order;

/**
 * The settings of a planar embedder.
 */
public interface EmbedderSettings {
  /** Whether the edges are routed once more after the embedding is found. */
  void setRerouteEnabled(boolean enabled);

  /** The most rounds of rerouting; -1 for no bound. */
  void setRerouteBound(int bound);

  /** Whether the orientation may order nodes of equal standing at random. */
  void setRandomized(boolean randomized);

  /** How many node orders the orientation tries. */
  void setRerouteIterations(int iterations);
}
