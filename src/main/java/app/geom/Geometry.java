package app.geom;

public class Geometry {
}
