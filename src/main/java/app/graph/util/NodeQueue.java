package app.graph.util;

public class NodeQueue {
}
