package app.geom;

public interface EdgeLayoutCursor {
}
