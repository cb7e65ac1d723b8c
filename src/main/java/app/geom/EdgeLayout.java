package app.geom;

public class EdgeLayout {
}
