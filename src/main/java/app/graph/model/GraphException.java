package app.graph.model;

public class GraphException {
}
