package app.binding;

/**
 * An editor that lays out the groups of the options it edits.
 */
public interface OptionGroupListener {
}
