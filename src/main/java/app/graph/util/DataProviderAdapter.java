package app.graph.util;

public class DataProviderAdapter {
}
