package layout.crossing;

import java.util.ArrayList;

/**
 * The steps that the core layouter runs, in order, after its edge router.
 */
public class LayoutStages extends ArrayList<LayoutStage2> {
}
