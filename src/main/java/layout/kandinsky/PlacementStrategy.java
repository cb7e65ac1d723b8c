package layout.kandinsky;

/** The way a Kandinsky layout places the nodes; handed on to the edge router. */
public interface PlacementStrategy {
}
