package app.graph.util.heap;

public interface MinPriorityQueue {
}
