package layout.kandinsky;

/** The placement a Kandinsky layout uses unless it is given another one. */
public class DefaultPlacementStrategy implements PlacementStrategy {
}
