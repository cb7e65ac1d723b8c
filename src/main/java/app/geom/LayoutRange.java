package app.geom;

public class LayoutRange {
}
