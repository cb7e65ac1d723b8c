package app.geom;

public class Line2 {
}
