package app.geom;

public class Point3 {
}
