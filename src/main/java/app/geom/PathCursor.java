package app.geom;

public interface PathCursor {
}
