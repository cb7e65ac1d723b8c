package app.geom;

public class Polyline {
}
