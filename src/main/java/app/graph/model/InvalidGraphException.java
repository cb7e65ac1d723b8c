package app.graph.model;

public class InvalidGraphException {
}
