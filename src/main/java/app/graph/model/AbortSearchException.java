package app.graph.model;

public class AbortSearchException {
}
