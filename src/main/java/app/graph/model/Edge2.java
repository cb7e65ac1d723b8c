package app.graph.model;

public class Edge2 {
}
