package app.graph.util;

public class ArcMaps {
}
