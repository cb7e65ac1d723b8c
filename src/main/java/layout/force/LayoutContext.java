package layout.force;

/**
 * The context that runs a force-directed layout and hands itself to its {@link LayoutCallback}.
 */
public interface LayoutContext {
}
