/*
 * Runs a spring-embedder engine as a view layout algorithm. createSettings builds a settings Model
 * seeded from the engine's current values, and performLayout copies those settings back into the
 * engine before each run. It then applies the engine through execute, bracketed by an UpdateGuard
 * begin and end.
 */
package app.layout;

import app.graph.layout.spring.SpringEmbedderEngine;
import app.view.UpdateGuard;
import app.binding.Model;

/**
 * A spring embedder algorithm from GRIP.
 *
 */
public class SpringEmbedderLayout extends ViewLayoutAlgorithm
{
  private static final String ALGORITHM_ID = "GRIP";

  private static final String DETERMINISTIC_MODE_OPTION        = "DETERMINISTIC_MODE";
  private static final String SMART_PLACEMENT_OPTION           = "SMART_INITIAL_PLACEMENT";
  private static final String USE_NODE_SIZES_OPTION            = "USE_NODE_SIZES";
  private static final String INITIAL_TEMPERATURE_OPTION       = "INITIAL_TEMPERATURE";
  private static final String FINAL_ROUNDS_OPTION              = "FINAL_ROUNDS";
  private static final String INITIAL_ROUNDS_OPTION            = "INITIAL_ROUNDS";
  private static final String PREFERRED_EDGE_LENGTH_OPTION     = "PREFERRED_EDGE_LENGTH";

  /**
   * One engine per instance: its current values become the setting defaults, and each run
   * overwrites them from the settings.
   */
  private SpringEmbedderEngine engine;

  /**
   * Constructor.
   */
  public SpringEmbedderLayout() {
    super(ALGORITHM_ID, 
          "Alice Example, Bob Sample, Carol Placeholder",
          "Springembedder based layout");
    engine = new SpringEmbedderEngine();
  }

  /**
   * Reached through getSettings on its first call; each int option is given the engine's current
   * value plus a lower and upper bound, such as 5 and 300 for the preferred edge length.
   */
  public Model createSettings() {
    Model settings = new Model(getName());

    settings.addInt(PREFERRED_EDGE_LENGTH_OPTION,
                       engine.getPreferredEdgeLength(),
                       5, 300);
    settings.addInt(INITIAL_ROUNDS_OPTION,
                       engine.getInitialRounds(),
                       5, 50);
    settings.addInt(FINAL_ROUNDS_OPTION,
                       engine.getFinalRounds(),
                       0, 100);
    settings.addInt(INITIAL_TEMPERATURE_OPTION,
                       engine.getInitialTemperature(),
                       5, 30);
    settings.addBoolean(USE_NODE_SIZES_OPTION,
                        engine.isUseNodeSizes());
    settings.addBoolean(DETERMINISTIC_MODE_OPTION,
                        engine.isDeterministicMode());
    return settings;
  }


  public void performLayout() {
    // getSettings builds the settings on first use, so this works even if they were never
    // requested before the layout.
    Model settings = getSettings();

    engine.setPreferredEdgeLength(settings.getInt(PREFERRED_EDGE_LENGTH_OPTION));
    engine.setInitialRounds(settings.getInt(INITIAL_ROUNDS_OPTION));
    engine.setFinalRounds(settings.getInt(FINAL_ROUNDS_OPTION));
    engine.setInitialTemperature(settings.getInt(INITIAL_TEMPERATURE_OPTION));
    // Smart placement is switched on for every run rather than read from the settings.
    engine.setSmartPlacement(true);
    engine.setUseNodeSizes(settings.getBoolean(USE_NODE_SIZES_OPTION));
    engine.setDeterministicMode(settings.getBoolean(DETERMINISTIC_MODE_OPTION));

    // end is called in the finally block, so it runs even when execute throws.
    UpdateGuard undo = new UpdateGuard(getGraph());
    try {
      undo.begin();
      execute(engine);
    }
    finally {
      undo.end();
    }
  }
}
