package app.graph.util.heap;

public class NodeHeap {
}
