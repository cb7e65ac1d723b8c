package app.graph.util;

public class DataProviders {
}
