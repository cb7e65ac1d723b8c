package app.geom;

public class Point2 {
}
