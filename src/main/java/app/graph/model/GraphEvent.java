package app.graph.model;

public class GraphEvent {
}
