package app.util;

import java.util.Random;

/**
 * A source of pseudo-random numbers; a given seed gives the same sequence every run.
 */
public class RandomSource extends Random {
  /**
   * Without a seed the sequence differs from run to run.
   */
  public RandomSource() {
  }

  public RandomSource(long seed) {
    super(seed);
  }
}
