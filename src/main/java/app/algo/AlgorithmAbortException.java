package app.algo;

/**
 * Ends a running algorithm at once, for instance when the user stops a layout.
 */
public class AlgorithmAbortException extends RuntimeException {
}
