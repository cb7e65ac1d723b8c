package app.graph.model;

public class NodeList2 {
}
