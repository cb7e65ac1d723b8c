package app.graph.util;

public class IndexedQueue {
}
