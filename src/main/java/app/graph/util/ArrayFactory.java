package app.graph.util;

public class ArrayFactory {
}
