package app.geom;

public class Dimension2 {
}
