package app.binding;

/**
 * An option whose editor takes the height left over in a panel.
 */
public interface GrowableOption {
}
