package app.graph.util;

public class EdgeComparators {
}
