package app.graph.model;

public class Graph2 {
}
