package app.graph.model;

public class EdgeList {
}
