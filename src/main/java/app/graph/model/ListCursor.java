package app.graph.model;

public interface ListCursor {
}
